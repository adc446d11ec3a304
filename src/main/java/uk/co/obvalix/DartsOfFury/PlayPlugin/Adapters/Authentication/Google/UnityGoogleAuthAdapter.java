/*
 * Methods GoogleAuthService implements; sign-in results arrive through its CallbackHandler, not
 * return values.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google;

public interface UnityGoogleAuthAdapter {
    String getIdToken();
    void signIn();
    void signOut();
}
