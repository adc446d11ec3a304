/*
 * Runs Google Sign-In, requesting an ID token for the configured web client plus the user's email.
 * signIn launches the sign-in activity, and the host activity must pass its result to
 * onActivityResult. That method caches the returned account and reports success, cancel or an
 * error code through the CallbackHandler. The cached account also backs getIdToken and is cleared
 * by signOut.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

public class GoogleAuthService implements UnityGoogleAuthAdapter {
    /**
     * Request code linking the activity launched by signIn to onActivityResult; results with any
     * other code are ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    private Activity activity;

    private CallbackHandler callbackHandler;

    private final GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mGoogleAccount;

    public GoogleAuthService(Activity activity, CallbackHandler callbackHandler){
        this.activity = activity;
        this.callbackHandler = callbackHandler;
        // The web client ID is looked up by resource name at runtime; if the string resource is
        // absent, getIdentifier returns 0 and getString throws, so construction fails.
        final int resIdentifier = activity.getResources().getIdentifier("@string/default_web_client_id", null, activity.getPackageName());
        final String webClientId = activity.getString(resIdentifier);
        // Configure sign-in to request the user's ID token, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        // Seeds the cache from a previous session so getIdToken can return a token before signIn
        // is called.
        mGoogleAccount = GoogleSignIn.getLastSignedInAccount(activity);
    }

    public String getIdToken() {
        // Reads only the cached account without refreshing it, yielding null when no account is
        // cached.
        return mGoogleAccount != null ? mGoogleAccount.getIdToken() : null;
    }

    public void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        this.activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void signOut(){
        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(
                task -> mGoogleAccount = null
                );
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == RC_SIGN_IN) {
            try {
                mGoogleAccount = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);

                if(mGoogleAccount == null){
                    // A null account uses plugin code -10101 with status 0, since there is no
                    // ApiException to supply one.
                    callbackHandler.signInOnError("Null Google Account from sign in.", -10101, 0);
                    return;
                }

                callbackHandler.signInOnSuccess(mGoogleAccount.getIdToken());
            } catch (ApiException e) {
                switch (e.getStatusCode()) {
                    case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                        callbackHandler.signInOnError(
                                GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()),
                                -10102,
                                e.getStatusCode());
                        break;
                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                        callbackHandler.signInOnCancel();
                        break;
                    // An in-progress sign-in calls no handler method; only Y.Log receives the
                    // status string, so this attempt produces no callback.
                    case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                        Y.Log(GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
                        break;
                    // Any other status becomes code -10103, with the status string wrapped in a
                    // longer message.
                    default:
                        callbackHandler.signInOnError(
                                String.format("Unrecognised error in google auth sign: %s",
                                        GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode())),
                                -10103,
                                e.getStatusCode());
                        break;
                }
            }
        }
    }
}
