/*
 * Builds the Facebook and Google sign-in values that tests feed in, and answers the screen each
 * SDK started for a result through Robolectric's receiveResult, so the activity gets the result as
 * it would from that screen. Each answer method takes the next started-for-result intent and
 * checks its class and request code, so it must follow the start of that screen and be called once
 * per screen.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/**
 * Plays the sign-in screens, which are Android's part: each answers the activity that the SDK
 * started with the result that screen gives.
 */
public final class SignInScreens
{
	/**
	 * Request code that answerFacebook requires the Facebook screen to have been started with.
	 */
	public static final int FACEBOOK_REQUEST = 64206;
	/**
	 * Shared expiry: in milliseconds for Facebook tokens, and in seconds for googleAccount.
	 */
	public static final Date EXPIRES = new Date(1_900_000_000_000L);
	public static final String ID_TOKEN = "google-id-token";
	public static final String PHOTO = "https://photos.example/me.png";

	private SignInScreens() {}

	public static AccessToken facebookToken(String token, Date dataAccessExpires, String... permissions)
	{
		return facebookToken(token, EXPIRES, dataAccessExpires, permissions);
	}

	public static AccessToken facebookToken(String token, Date expires, Date dataAccessExpires, String... permissions)
	{
		List<String> granted = Arrays.asList(permissions);
		// User id "1234" matches googleAccount's; there are no declined or expired permissions,
		// and the last refresh is now.
		return new AccessToken(token, FacebookSdk.getApplicationId(), "1234", granted, Collections.emptyList(), Collections.emptyList(),
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, new Date(), dataAccessExpires);
	}

	/** Answers the started FacebookActivity: result builds the screen's result from the login request, or null for a cancelled screen. */
	public static void answerFacebook(Activity activity, Function<LoginClient.Request, LoginClient.Result> result)
	{
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// If no screen was started for a result, started is null and the line above throws; a
		// wrong target or request code fails these assertions.
		assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
		assertEquals(FACEBOOK_REQUEST, started.requestCode);
		// The result function gets the login request as the SDK packed it into the intent.
		LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
		LoginClient.Result answer = result == null ? null : result.apply(request);
		// A null answer cancels with no data; otherwise RESULT_OK carries the result under
		// RESULT_KEY.
		shadowOf(activity).receiveResult(started.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				answer == null ? null : new Intent().putExtra(LoginFragment.RESULT_KEY, answer));
	}

	/** Answers the started SignInHubActivity with an account, or with the failure status when account is null. */
	public static void answerGoogle(Activity activity, int requestCode, GoogleSignInAccount account, Status failure)
	{
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// On failure only the status goes in; on success the account goes in with RESULT_SUCCESS.
		Intent data = account == null
				? new Intent().putExtra("googleSignInStatus", failure)
				: new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
		// The result code follows account alone, so any failure status answers RESULT_CANCELED.
		shadowOf(activity).receiveResult(started.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	public static GoogleSignInAccount googleAccount()
	{
		// Expiry is EXPIRES in seconds (milliseconds / 1000), with ID_TOKEN, PHOTO and no scopes.
		return GoogleSignInAccount.zaa("1234", ID_TOKEN, "player@mail.example", "Player One", "Player", "One", Uri.parse(PHOTO),
				EXPIRES.getTime() / 1000, "1234", new HashSet<Scope>());
	}
}
