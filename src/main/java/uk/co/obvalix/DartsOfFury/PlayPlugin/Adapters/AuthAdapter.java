/*
 * Static bridge that forwards sign-in, sign-out and token queries to one Facebook and one Google
 * authenticator stored by InitialiseFromJava. Every other method uses those stored objects without
 * a null check, so InitialiseFromJava must run first. Sign-in results do not come back from these
 * calls; the authenticators report them later as Unity messages addressed to the handler named by
 * target.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.annotation.SuppressLint;

public class AuthAdapter
{
	/*** Private Members **********************************************************************************************************/
	@SuppressLint("StaticFieldLeak")
	private static FacebookAuthenticator facebookAuthenticator;

	@SuppressLint("StaticFieldLeak")
	private static GoogleAuthenticator googleAuthenticator;

	/*** Public Members **********************************************************************************************************/
	public static String target = "AuthenticationAdapter";

	/*** Public Methods ***********************************************************************************************************/
	public static void InitialiseFromJava(FacebookAuthenticator facebookAuthenticator, GoogleAuthenticator googleAuthenticator)
	{
		AuthAdapter.facebookAuthenticator = facebookAuthenticator;
		AuthAdapter.googleAuthenticator = googleAuthenticator;
	}

	public static String GetFacebookAccessToken() { return facebookAuthenticator.getAccessToken(); }
	/**
	 * Returns seconds, not milliseconds, as computed by the Facebook authenticator.
	 */
	public static long GetFacebookAccessTokenExpiry() { return facebookAuthenticator.getAccessTokenExpiry(); }
	public static void SignInToFacebook() { facebookAuthenticator.signIn(); }
	public static void SignOutOfFacebook() { facebookAuthenticator.signOut(); }

	public static String GetGoogleAccessToken() { return googleAuthenticator.getAccessToken(); }
	public static String GetGooglePhotoUrl() { return googleAuthenticator.getCurrentPhotoUrl(); }
	public static void SignInToGoogle() { googleAuthenticator.signIn(); }

	/**
	 * Signs out of Facebook and then Google; the Facebook sign-out catches its own exceptions, so
	 * the Google sign-out always runs.
	 */
	public static void SignOutFromAllProviders()
	{
		facebookAuthenticator.signOut();
		googleAuthenticator.signOut();
	}

	public static void SignOutOfGoogle()
	{
		googleAuthenticator.signOut();
	}
}
