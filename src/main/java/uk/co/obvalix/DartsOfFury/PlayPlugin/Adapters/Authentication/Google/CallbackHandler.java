/*
 * Receives Google sign-in outcomes: an ID token, a cancel, or a message with plugin code and
 * status code.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google;

public interface CallbackHandler {
    void signInOnSuccess(final String idToken);
    void signInOnError(final String message, final int messageId, final int statusCode);
    void signInOnCancel();
}
