/*
 * Passes each Google sign-in outcome to the Glue static method of the matching name, with its
 * arguments unchanged. It keeps no state and adds no checks, so the service's codes arrive as
 * given.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Glue;

public class GoogleAuthCallbackHandler implements CallbackHandler {
    @Override
    public void signInOnSuccess(final String idToken) {
        Glue.GoogleAuth_SignInOnSuccess(idToken);
    }

    @Override
    public void signInOnError(final String message, final int messageId, final int statusCode) {
        Glue.GoogleAuth_SignInOnError(message, messageId, statusCode);
    }

    @Override
    public void signInOnCancel() {
        Glue.GoogleAuth_SignInOnCancel();
    }
}
