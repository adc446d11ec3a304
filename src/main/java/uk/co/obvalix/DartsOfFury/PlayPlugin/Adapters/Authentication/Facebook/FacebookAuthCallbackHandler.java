/*
 * Implements the Facebook callback interface by passing each outcome to the Glue static method of
 * the matching name, with its arguments unchanged. It keeps no state and makes no checks, so one
 * instance can serve FacebookAuthService for both sign-in and reauthorisation.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Glue;

public class FacebookAuthCallbackHandler implements CallbackHandler {
    @Override
    public void reauthoriseOnSuccess(final String accessToken) {
        Glue.FacebookAuth_ReauthoriseOnSuccess(accessToken);
    }

    @Override
    public void reauthoriseOnCancel() {
        Glue.FacebookAuth_ReauthoriseOnCancel();
    }

    @Override
    public void reauthoriseOnError(String error, int code) {
        Glue.FacebookAuth_ReauthoriseOnError(error, code);
    }

    @Override
    public void signInOnSuccess(String accessToken) {
        Glue.FacebookAuth_SignInOnSuccess(accessToken);
    }

    @Override
    public void signInOnError(String error, int code) {
        Glue.FacebookAuth_SignInOnError(error, code);
    }

    @Override
    public void signInOnCancel() {
        Glue.FacebookAuth_SignInOnCancel();
    }
}
