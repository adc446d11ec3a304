/*
 * Receives the outcome of Facebook sign-in and data-access reauthorisation: success gets the
 * access token, errors get a message and numeric code.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook;

public interface CallbackHandler {
    void reauthoriseOnSuccess(final String accessToken);
    void reauthoriseOnCancel();
    void reauthoriseOnError(final String error, final int code);

    void signInOnSuccess(final String accessToken);
    void signInOnError(final String error, final int code);
    void signInOnCancel();
}
