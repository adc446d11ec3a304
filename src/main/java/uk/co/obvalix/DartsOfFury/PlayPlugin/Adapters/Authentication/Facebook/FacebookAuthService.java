/*
 * Wraps the Facebook Login SDK. Token queries read the SDK's current access token. signInWith and
 * reauthoriseDataAccess either answer at once from that token or start a login flow and register a
 * callback that reports through the CallbackHandler given to the constructor. Those callbacks only
 * fire once the host activity forwards its results to onActivityResult, which feeds the shared
 * CallbackManager. Errors carry the negative codes declared at the top, one set for sign-in and
 * one for reauthorisation.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook;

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

public class FacebookAuthService implements UnityFacebookAuthAdapter {
    /**
     * Codes passed with signInOnError: missing token, missing user ID, and an SDK error.
     */
    private static final int ERROR_AUTHENTICATION_MISSING_TOKEN = -10101;
    private static final int ERROR_AUTHENTICATION_MISSING_USER_ID = -10102;
    private static final int ERROR_AUTHENTICATION_UNKNOWN = -10103;

    /**
     * Codes passed with reauthoriseOnError: missing token, data access still expired after the
     * flow, and an SDK error.
     */
    private static final int ERROR_REAUTHORISE_MISSING_TOKEN = -10106;
    private static final int ERROR_REAUTHORISE_DATA_NOT_EXTENDED = -10107;
    private static final int ERROR_REAUTHORISE_UNKNOWN = -10108;

    private final Activity activity;
    /**
     * Created once per service and shared by both login flows; it only dispatches results that
     * onActivityResult hands it.
     */
    private final CallbackManager callbackManager;
    private final CallbackHandler callbackHandler;

    public FacebookAuthService(Activity activity, CallbackHandler callbackHandler) {
        this.activity = activity;
        this.callbackHandler = callbackHandler;
        this.callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public String getAccessToken() {
        // Returns null when the SDK has no current token, so callers must handle a missing token.
        return AccessToken.getCurrentAccessToken() == null
                ? null
                : AccessToken.getCurrentAccessToken().getToken();
    }

    @Override
    public long getAccessTokenExpiry() {
        // Converts the expiry from milliseconds to whole seconds by integer division, e.g.
        // 12,345,678 ms becomes 12,345; with no current token the fixed value 65432106 is returned
        // instead.
        return AccessToken.getCurrentAccessToken() == null
                ? 65432106
                : AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;
    }

    @Override
    public boolean hasDataAccess() { return AccessToken.isDataAccessActive(); }

    @Override
    public boolean hasPermission(String name) {
        // Without a current token every permission reports false; otherwise the name must match an
        // entry in the token's granted set exactly.
        return AccessToken.getCurrentAccessToken() == null
                ? false
                : AccessToken.getCurrentAccessToken().getPermissions().contains(name);
    }

    @Override
    public void reauthoriseDataAccess() {
        // Active data access short-circuits the flow: success is reported synchronously with the
        // current token and no login UI opens.
        if(hasDataAccess()) {
            callbackHandler.reauthoriseOnSuccess(AccessToken.getCurrentAccessToken().getToken());
            return;
        }

        final LoginManager loginManager = LoginManager.getInstance();

        loginManager.reauthorizeDataAccess(activity);

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if(loginResult != null && loginResult.getAccessToken() != null) {
                    final AccessToken accessToken = loginResult.getAccessToken();
                    // A completed flow can still leave data access expired, which is reported as
                    // an error rather than success.
                    if(accessToken.isDataAccessExpired()){
                        callbackHandler.reauthoriseOnError("Couldn't extend Facebook data access.", ERROR_REAUTHORISE_DATA_NOT_EXTENDED);
                    } else {
                        Y.Log(String.format("Facebook Data Access extended til: %s", accessToken.getDataAccessExpirationTime()));
                        callbackHandler.reauthoriseOnSuccess(accessToken.getToken());
                    }
                } else {
                    callbackHandler.reauthoriseOnError("Couldn't get the Facebook access token.", ERROR_REAUTHORISE_MISSING_TOKEN);
                }
            }

            @Override
            public void onCancel() { callbackHandler.reauthoriseOnCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Y.LogError(String.format("Facebook Error reauthorising data access: %s", error.getMessage()));
                callbackHandler.reauthoriseOnError(error.getMessage(), ERROR_REAUTHORISE_UNKNOWN);
            }
        });
    }

    @Override
    public void signInWith(String permissions){
        final LoginManager loginManager = LoginManager.getInstance();
        // The list is split on commas without trimming, so "email, public_profile" yields "
        // public_profile" with a leading space, which hasPermission then looks up as written.
        final List<String> permList = Arrays.asList(permissions.split(","));

        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        // Skip the login UI when the current token is unexpired and holds every requested permission.
        if(currentToken != null && !currentToken.isExpired()){
            boolean tokenHasAllPerms = true;
            for(int i=0;i<permList.size();i++){
                if(!hasPermission(permList.get(i))){
                    tokenHasAllPerms = false;
                    break;
                }
            }
            if(tokenHasAllPerms){
                callbackHandler.signInOnSuccess(AccessToken.getCurrentAccessToken().getToken());
                return;
            }
        }

        // Reached when there is no token, it has expired, or any requested permission is missing;
        // all requested permissions are asked for again, not just the missing ones.
        loginManager.logInWithReadPermissions(activity, permList);

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                if(loginResult != null && loginResult.getAccessToken() != null) {

                    // A token without a user ID is treated as a failed sign-in, not a success.
                    if(loginResult.getAccessToken().getUserId() == null){
                        callbackHandler.signInOnError("Facebook authentication has missing userID.", ERROR_AUTHENTICATION_MISSING_USER_ID);
                    } else {
                        final String accessToken = loginResult.getAccessToken().getToken();
                        Y.Log("Signed in to Facebook.");
                        callbackHandler.signInOnSuccess(accessToken);
                    }
                } else {
                    callbackHandler.signInOnError("Couldn't get the Facebook access token.", ERROR_AUTHENTICATION_MISSING_TOKEN);
                }
            }

            @Override
            public void onCancel() { callbackHandler.signInOnCancel(); }

            @Override
            public void onError(FacebookException exception) {
                Y.LogError("Sign in to Facebook failed." + exception.getMessage());
                callbackHandler.signInOnError(exception.getMessage(), ERROR_AUTHENTICATION_UNKNOWN);
            }
        });
    }

    @Override
    public void signOut(){
        try {
            // Any exception from logout is caught and printed, so callers never see a sign-out
            // failure.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; without it neither login flow ever
     * reaches the callback it registered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
