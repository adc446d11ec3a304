/*
 * Wraps the Facebook login SDK for one Activity. signIn starts a login that asks for public
 * profile and email, then registers a callback that reports success, cancel or error to Unity
 * through Y under the AuthAdapter target. The host Activity must pass its results to
 * onActivityResult, which feeds them to the shared CallbackManager so that the callback fires.
 * Token queries read the SDK's current access token rather than any stored state.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

public class FacebookAuthenticator
{
	/*** Private Members ****************************************************************************************************************************************************************************************/
	private Activity activity;
	/**
	 * Created once per authenticator; the same manager receives the activity results and holds the
	 * login callback.
	 */
	private CallbackManager callbackManager;

	/*** Public Methods *****************************************************************************************************************************************************************************************/
	public FacebookAuthenticator(Activity a)
	{
		activity = a;
		callbackManager = CallbackManager.Factory.create();
	}

	public String getAccessToken() { return AccessToken.getCurrentAccessToken() == null ? null : AccessToken.getCurrentAccessToken().getToken(); }
	/**
	 * Divides the expiry Date's milliseconds by 1000, so 1,700,000,000,000 ms becomes
	 * 1,700,000,000 seconds; with no current token it returns the fixed value 65432106.
	 */
	public long getAccessTokenExpiry() { return AccessToken.getCurrentAccessToken() == null ? 65432106L : AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000L; }
	public void onActivityResult(int requestCode, int resultCode, Intent data) { callbackManager.onActivityResult(requestCode, resultCode, data); }

	public void signIn()
	{
		LoginManager loginManager = LoginManager.getInstance();
		List<String> perms = Arrays.asList("public_profile", "email");
		loginManager.logInWithReadPermissions(activity, perms);
		// Registered after the login is launched; it runs when onActivityResult passes the result
		// to callbackManager.
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResults)
			{
				// A success that carries no token is reported to Unity as Facebook_Error.
				if (loginResults == null || loginResults.getAccessToken() == null)
					TellUnity("Facebook_Error", "Couldn't get the Facebook access token.");
				else
				{
					String accessToken = loginResults.getAccessToken().getToken();
					Y.Log("Signed in to Facebook.");
					TellUnity("Facebook_Success", accessToken);
				}
			}

			@Override
			public void onCancel()
			{
				// Passes null args, so the JSON sent to Unity has only the target and message
				// keys.
				TellUnity("Facebook_Cancel", null);
			}

			@Override
			public void onError(FacebookException e)
			{
				Y.LogError("Sign in to Facebook failed." + e.getMessage());
				TellUnity("Facebook_Error", e.getMessage());
			}

			private void TellUnity(String message, String args) { Y.SendMessageToUnityHandler(AuthAdapter.target, message, args); }
		});
	}

	/**
	 * Any exception from logOut is printed and swallowed, so sign-out never throws to AuthAdapter.
	 */
	public void signOut()
	{
		try
		{
			LoginManager.getInstance().logOut();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
