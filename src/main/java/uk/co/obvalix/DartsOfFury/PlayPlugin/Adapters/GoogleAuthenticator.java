package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

public class GoogleAuthenticator implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/*** Constants ****************************************************************************************************************************************************************************************************/
	private final int RC_SIGN_IN = 6221; // Simply a unique identifier for the sign-in task.

	/*** Private Members **********************************************************************************************************/
	private Activity activity;
	private GoogleApiClient mGoogleApiClient;
	private GoogleSignInAccount curGoogleAccount;  // Not null if signed in.

	/*** Public Methods ***********************************************************************************************************/
	public GoogleAuthenticator(Activity activityIn)
	{
		activity = activityIn;
		// Looks up the web client ID by name at runtime. If the string resource is missing,
		// getString throws Resources.NotFoundException.
		int resourceId = activity.getResources().getIdentifier("@string/default_web_client_id", null, activity.getPackageName());
		String webclient_id_string = activity.getString(resourceId);

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(webclient_id_string).requestEmail().build();

		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		mGoogleApiClient = new GoogleApiClient.Builder(activityIn).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	/**
	 * Returns the account's ID token, or null when not signed in.
	 */
	public String getAccessToken() { return curGoogleAccount == null ? null : curGoogleAccount.getIdToken(); }

	public String getCurrentPhotoUrl()
	{
		String s = null;
		if (curGoogleAccount != null)
		{
			Uri uri = curGoogleAccount.getPhotoUrl();
			if (uri != null) s = uri.toString();
		}
		return s;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes are ignored here.
		if (requestCode == RC_SIGN_IN)
		{
			// Cleared before the result is read, so a failed result never leaves a stale account
			// behind.
			curGoogleAccount = null;

			// The signed in account is stored in the result.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			if (result.isSuccess())
			{
				curGoogleAccount = result.getSignInAccount();
				if (curGoogleAccount == null)
					TellUnity("Google_Error", "Succeeded but could not get Sign In Account.");
				else
					TellUnity("Google_Success", curGoogleAccount.getIdToken());
			}
			else
			{
				// Unity receives "code: message". For example, code 7 with no message gives "7:
				// null".
				String status = result.getStatus().getStatusMessage();
				int code = result.getStatus().getStatusCode();
				TellUnity("Google_Error", code + ": " + status);
			}
		}
	}

	public void signIn()
	{
		curGoogleAccount = null; // In case the sign-in fails, make sure it is null.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		activity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	public void signOut()
	{
		// Only the cached account is cleared; no call is made to the Google sign-in API.
		curGoogleAccount = null;
	}

	/*** Private Methods **********************************************************************************************************/
	private void TellUnity(String message, String args) { Y.SendMessageToUnityHandler(AuthAdapter.target, message, args); }

	/**
	 * Connection events are only logged (when DEBUG) and change no state.
	 */
	@Override
	public void onConnected(Bundle bundle) { Y.Log("Connected"); }

	@Override
	public void onConnectionSuspended(int i) { Y.Log("Suspended"); }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { Y.Log("Failed"); }
}
