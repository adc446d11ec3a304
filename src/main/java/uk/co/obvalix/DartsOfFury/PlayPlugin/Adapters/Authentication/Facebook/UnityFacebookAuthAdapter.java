/*
 * Methods FacebookAuthService implements; sign-in and reauthorisation report their results through
 * its CallbackHandler rather than return values.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook;

public interface UnityFacebookAuthAdapter {
    String getAccessToken();
    long getAccessTokenExpiry();
    boolean hasDataAccess();
    boolean hasPermission(String name);
    void reauthoriseDataAccess();
    void signInWith(String permissions);
    void signOut();
}
