/*
 * Runs the Unity player and, in onCreate, sets up in a fixed order the Facebook SDK, the Y bridge,
 * the notification channel and the static adapters. It then builds the two authenticators for
 * AuthAdapter and the two sign-in services that Unity reaches through the getters.
 * onActivityResult passes every result, whatever its request code, to the point-of-sale adapter
 * and to all four sign-in objects. The sign-in fields are set only in onCreate, so the getters and
 * result forwarding depend on it having run.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayerActivity;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.AuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook.FacebookAuthCallbackHandler;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook.FacebookAuthService;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Facebook.UnityFacebookAuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google.GoogleAuthCallbackHandler;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google.GoogleAuthService;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.Authentication.Google.UnityGoogleAuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.FacebookAuthenticator;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.GeneralAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.GoogleAuthenticator;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.LocalNotificationHelper;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.LocalNotificationsAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.PointOfSaleAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.TextureLoaderAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Presentation.NativeScreenSizeProvider;

/**
 * The game's activity. Unity runs in it; it sets every adapter going before Unity calls them, and
 * hands each activity result on to the parts that wait for one.
 */
public class dofPlayOverridingActivity extends UnityPlayerActivity
{
	/*** Private Members ***********************************************************************************************/
	private FacebookAuthenticator facebookAuthenticator;
	/**
	 * These are kept for the activity's life so that each result reaches the same instance that
	 * started its flow.
	 */
	private GoogleAuthenticator googleAuthenticator;
	private FacebookAuthService facebookAuthService;
	private GoogleAuthService googleAuthService;

	/*** Public Methods ***********************************************************************************************************/
	/**
	 * Unity reaches the sign-in services through these.
	 */
	public UnityFacebookAuthAdapter getFacebookAuthAdapter() { return facebookAuthService; }
	/**
	 * Both return null until onCreate has run.
	 */
	public UnityGoogleAuthAdapter getGoogleAuthAdapter() { return googleAuthService; }

	/*** Protected Methods ********************************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Unity's own setup comes first because it creates mUnityPlayer, which Y needs next.
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialised before any Facebook sign-in object below is built.
		FacebookSdk.sdkInitialize(getApplicationContext());
		Y.Initialise(mUnityPlayer);
		// The channel is registered before any adapter set up below can post a notification.
		LocalNotificationHelper.CreateChannel(this);

		GeneralAdapter.InitialiseFromJava(this);
		NativeScreenSizeProvider.InitializeFromJava(getWindowManager());
		TextureLoaderAdapter.InitialiseFromJava(getAssets());
		LocalNotificationsAdapter.InitialiseFromJava(this);
		PointOfSaleAdapter.InitialiseFromJava(this);

		facebookAuthenticator = new FacebookAuthenticator(this);
		googleAuthenticator = new GoogleAuthenticator(this);
		// AuthAdapter gets the same instances whose onActivityResult is called below.
		AuthAdapter.InitialiseFromJava(facebookAuthenticator, googleAuthenticator);

		facebookAuthService = new FacebookAuthService(this, new FacebookAuthCallbackHandler());
		googleAuthService = new GoogleAuthService(this, new GoogleAuthCallbackHandler());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to all five handlers regardless of request code, so each has to ignore
		// codes it did not start. PointOfSaleService, for one, returns early unless the code is
		// RC.BUY.
		PointOfSaleAdapter.onActivityResult(requestCode, resultCode, data);
		facebookAuthenticator.onActivityResult(requestCode, resultCode, data);
		googleAuthenticator.onActivityResult(requestCode, resultCode, data);
		facebookAuthService.onActivityResult(requestCode, resultCode, data);
		googleAuthService.onActivityResult(requestCode, resultCode, data);
	}
}
