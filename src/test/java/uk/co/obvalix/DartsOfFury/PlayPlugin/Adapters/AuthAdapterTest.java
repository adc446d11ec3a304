/*
 * Drives the static AuthAdapter through Facebook and Google sign-in inside the started game, with
 * SignInScreens answering the login screens. Each test checks the message sent to Unity's
 * AuthenticationAdapter target and what the getters hold afterwards. The Facebook cases cover a
 * token result, a cancel and an error; the Google cases cover a signed-in account, a failed Status
 * and sign-out.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.EXPIRES;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.ID_TOKEN;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.PHOTO;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.answerFacebook;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.answerGoogle;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.facebookToken;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.googleAccount;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.google.android.gms.common.api.Status;

import org.junit.Test;

import uk.co.obvalix.DartsOfFury.PlayPlugin.StartedGame;

public class AuthAdapterTest extends StartedGame
{
	private static final String TARGET = "AuthenticationAdapter";
	/**
	 * The request code under which answerGoogle delivers the result, so AuthAdapter's Google flow
	 * has to recognise it.
	 */
	private static final int GOOGLE_REQUEST = 6221;

	@Test
	public void facebookSignInGivesTheToken()
	{
		AuthAdapter.SignInToFacebook();
		// The login screen returns a token that holds both permissions.
		answerFacebook(activity, request -> LoginClient.Result.createTokenResult(request, facebookToken("fb-token", EXPIRES, "public_profile", "email")));

		assertLastSent(TARGET, "Facebook_Success", "fb-token");
		assertEquals("fb-token", AuthAdapter.GetFacebookAccessToken());
		// Expiry is reported in whole seconds, so the Date's milliseconds are divided by 1000.
		assertEquals(EXPIRES.getTime() / 1000, AuthAdapter.GetFacebookAccessTokenExpiry());
	}

	@Test
	public void facebookSignInCancelledOrFailedReachesUnity()
	{
		AuthAdapter.SignInToFacebook();
		// Answering with no result is expected to reach Unity as a cancel with no argument.
		answerFacebook(activity, null);
		assertLastSent(TARGET, "Facebook_Cancel", null);

		AuthAdapter.SignInToFacebook();
		answerFacebook(activity, request -> LoginClient.Result.createErrorResult(request, "Login failed", null));
		assertLastSent(TARGET, "Facebook_Error", "Login failed");
	}

	@Test
	public void facebookSignOutForgetsTheToken()
	{
		// The token is set directly, without a login flow, so that sign-out is tested on its own.
		AccessToken.setCurrentAccessToken(facebookToken("fb-token", EXPIRES, "email"));

		AuthAdapter.SignOutOfFacebook();

		assertNull(AuthAdapter.GetFacebookAccessToken());
		assertEquals(65432106L, AuthAdapter.GetFacebookAccessTokenExpiry());
	}

	@Test
	public void googleSignInGivesTheIdTokenAndPhoto()
	{
		AuthAdapter.SignInToGoogle();
		answerGoogle(activity, GOOGLE_REQUEST, googleAccount(), null);

		assertLastSent(TARGET, "Google_Success", ID_TOKEN);
		assertEquals(ID_TOKEN, AuthAdapter.GetGoogleAccessToken());
		assertEquals(PHOTO, AuthAdapter.GetGooglePhotoUrl());
	}

	@Test
	public void googleSignInFailureGivesCodeAndMessage()
	{
		AuthAdapter.SignInToGoogle();
		answerGoogle(activity, GOOGLE_REQUEST, null, new Status(7, "Network error"));

		// The error argument joins the status code and message, so 7 and "Network error" give "7:
		// Network error".
		assertLastSent(TARGET, "Google_Error", "7: Network error");
		assertNull(AuthAdapter.GetGoogleAccessToken());
		// A failed sign-in leaves neither a token nor a photo behind.
		assertNull(AuthAdapter.GetGooglePhotoUrl());
	}

	@Test
	public void signOutOfGoogleOrOfAllForgetsTheAccounts()
	{
		AuthAdapter.SignInToGoogle();
		answerGoogle(activity, GOOGLE_REQUEST, googleAccount(), null);
		AuthAdapter.SignOutOfGoogle();
		assertNull(AuthAdapter.GetGoogleAccessToken());

		AuthAdapter.SignInToGoogle();
		answerGoogle(activity, GOOGLE_REQUEST, googleAccount(), null);
		AccessToken.setCurrentAccessToken(facebookToken("fb-token", EXPIRES, "email"));
		// One call clears both the Google account and the Facebook token.
		AuthAdapter.SignOutFromAllProviders();
		assertNull(AuthAdapter.GetGoogleAccessToken());
		assertNull(AuthAdapter.GetFacebookAccessToken());
	}
}
