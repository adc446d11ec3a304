/*
 * Tests the Facebook and Google sign-in services returned by the activity's getters, checking the
 * message each outcome sends to Unity's AuthenticationAdapter target. Facebook sign-in and
 * reauthorisation answer at once when the current token is unexpired and holds every permission
 * asked for; otherwise they go through the login flow, answered by SignInScreens. Errors carry a
 * negative code before the message. Google outcomes follow the Status handed to answerGoogle.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.EXPIRES;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.ID_TOKEN;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.answerFacebook;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.answerGoogle;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.facebookToken;
import static uk.co.obvalix.DartsOfFury.PlayPlugin.SignInScreens.googleAccount;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.google.android.gms.common.api.Status;

import org.junit.Test;

import java.util.Date;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook.UnityFacebookAuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google.UnityGoogleAuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.StartedGame;

/**
 * The sign-in services that the activity hands Unity; their results reach Unity through Glue's
 * native entry points.
 */
public class AuthServicesTest extends StartedGame
{
	private static final String TARGET = "AuthenticationAdapter";
	/**
	 * The request code under which answerGoogle delivers results for these services' Google flow.
	 */
	private static final int GOOGLE_REQUEST = 9001;
	/**
	 * One hour either side of the time the class loads: LATER gives an unexpired token and EARLIER
	 * an expired one.
	 */
	private static final Date LATER = new Date(System.currentTimeMillis() + 3_600_000);
	private static final Date EARLIER = new Date(System.currentTimeMillis() - 3_600_000);

	/**
	 * Read on each call, so they return the instances the activity built in onCreate.
	 */
	private UnityFacebookAuthAdapter facebook() { return activity.getFacebookAuthAdapter(); }
	private UnityGoogleAuthAdapter google() { return activity.getGoogleAuthAdapter(); }

	@Test
	public void facebookSignInWithATokenHoldingEveryPermissionIsAnsweredAtOnce()
	{
		AccessToken.setCurrentAccessToken(facebookToken("fb-token", LATER, "public_profile", "email"));

		facebook().signInWith("public_profile,email");

		// No activity was started, so the answer came from the existing token without a login
		// screen.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertLastSent(TARGET, "FacebookAuth_SignInOnSuccess", "fb-token");
	}

	@Test
	public void facebookSignInWithoutEveryPermissionOrWithAnExpiredTokenGoesThroughTheLoginFlow()
	{
		// The token lacks email, so asking for public_profile,email has to open the login screen.
		AccessToken.setCurrentAccessToken(facebookToken("old-token", LATER, "public_profile"));

		facebook().signInWith("public_profile,email");
		answerFacebook(activity, request -> LoginClient.Result.createTokenResult(request, facebookToken("fb-token", LATER, "public_profile", "email")));

		assertLastSent(TARGET, "FacebookAuth_SignInOnSuccess", "fb-token");
		assertTrue(facebook().hasPermission("email"));
		assertEquals("fb-token", facebook().getAccessToken());
		assertEquals(EXPIRES.getTime() / 1000, facebook().getAccessTokenExpiry());

		// The test treats this token as expired even though it holds email, so the login flow runs
		// again and hands back the fresh token.
		AccessToken.setCurrentAccessToken(facebookToken("expired-token", EARLIER, LATER, "email"));
		facebook().signInWith("email");
		answerFacebook(activity, request -> LoginClient.Result.createTokenResult(request, facebookToken("fresh-token", LATER, "email")));
		assertLastSent(TARGET, "FacebookAuth_SignInOnSuccess", "fresh-token");
	}

	@Test
	public void facebookSignInCancelledOrFailedReachesUnity()
	{
		facebook().signInWith("email");
		answerFacebook(activity, null);
		assertLastSent(TARGET, "FacebookAuth_SignInOnCancel", null);

		facebook().signInWith("email");
		answerFacebook(activity, request -> LoginClient.Result.createErrorResult(request, "Login failed", null));
		// The error argument is a negative code, a colon and the SDK's message.
		assertLastSent(TARGET, "FacebookAuth_SignInOnError", "-10103: Login failed");
	}

	@Test
	public void activeDataAccessIsReauthorisedAtOnce()
	{
		AccessToken.setCurrentAccessToken(facebookToken("fb-token", LATER, "email"));

		assertTrue(facebook().hasDataAccess());
		// The token is unexpired, so reauthorising reports success straight away, with no login
		// screen.
		facebook().reauthoriseDataAccess();

		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertLastSent(TARGET, "FacebookAuth_ReauthoriseOnSuccess", "fb-token");
	}

	@Test
	public void expiredDataAccessIsReauthorisedThroughTheLoginFlow()
	{
		AccessToken.setCurrentAccessToken(facebookToken("old-token", EARLIER, "email"));
		assertFalse(facebook().hasDataAccess());

		facebook().reauthoriseDataAccess();
		answerFacebook(activity, request -> LoginClient.Result.createTokenResult(request, facebookToken("new-token", LATER, "email")));
		assertLastSent(TARGET, "FacebookAuth_ReauthoriseOnSuccess", "new-token");

		AccessToken.setCurrentAccessToken(facebookToken("old-token", EARLIER, "email"));
		facebook().reauthoriseDataAccess();
		// The login returns a token that has still expired, so reauthorisation is reported as an
		// error rather than a success.
		answerFacebook(activity, request -> LoginClient.Result.createTokenResult(request, facebookToken("same-token", EARLIER, "email")));
		assertLastSent(TARGET, "FacebookAuth_ReauthoriseOnError", "-10107: Couldn't extend Facebook data access.");

		facebook().reauthoriseDataAccess();
		// A cancelled login during reauthorisation gets its own cancel message, with no argument.
		answerFacebook(activity, null);
		assertLastSent(TARGET, "FacebookAuth_ReauthoriseOnCancel", null);
	}

	@Test
	public void facebookSignOutForgetsTheToken()
	{
		AccessToken.setCurrentAccessToken(facebookToken("fb-token", LATER, "email"));

		facebook().signOut();

		assertNull(facebook().getAccessToken());
		assertEquals(65432106L, facebook().getAccessTokenExpiry());
		// Sign-out drops the permissions as well as the token.
		assertFalse(facebook().hasPermission("email"));
	}

	@Test
	public void googleSignInGivesTheIdTokenAndSignOutForgetsIt() throws InterruptedException
	{
		google().signIn();
		answerGoogle(activity, GOOGLE_REQUEST, googleAccount(), null);
		assertLastSent(TARGET, "GoogleAuth_SignInOnSuccess", ID_TOKEN);
		assertEquals(ID_TOKEN, google().getIdToken());

		google().signOut();
		// The ID token clears only later on the main thread, so the loop runs the main thread
		// until it is gone.
		runMainThreadUntil(() -> google().getIdToken() == null);
		assertNull(google().getIdToken());
	}

	@Test
	public void googleSignInCancelFailureAndOtherErrorsReachUnityWithTheirCodes()
	{
		google().signIn();
		// The test expects 12501 as a cancel, 12500 as an error with the platform's status text,
		// and others such as 7 as an unrecognised error that names the status.
		answerGoogle(activity, GOOGLE_REQUEST, null, new Status(12501));
		assertLastSent(TARGET, "GoogleAuth_SignInOnCancel", null);

		google().signIn();
		answerGoogle(activity, GOOGLE_REQUEST, null, new Status(12500));
		assertLastSent(TARGET, "GoogleAuth_SignInOnError", "-10102: 12500: A non-recoverable sign in failure occurred");

		google().signIn();
		answerGoogle(activity, GOOGLE_REQUEST, null, new Status(7));
		assertLastSent(TARGET, "GoogleAuth_SignInOnError", "-10103: 7: Unrecognised error in google auth sign: NETWORK_ERROR");

		// A sign-in already in progress is only logged.
		google().signIn();
		answerGoogle(activity, GOOGLE_REQUEST, null, new Status(12502));
		// The count stays at three, one for each earlier outcome.
		assertEquals(3, sent().size());
		assertNull(google().getIdToken());
	}
}
