package uk.co.obvalix.DartsOfFury.PlayPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.AuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.PointOfSaleAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.TextureDto;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.TextureLoaderAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Presentation.NativeScreenSizeProvider;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.RC;

/**
 * The start, run by the README's start command: Android launches the game's activity, then Unity
 * calls the plug-in as a game would. Each line "Unity <- ..." is a message that reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample
{
	@Test
	public void startTheGame() throws Exception
	{
		// Android's part: Google Play's billing service is there to bind, and the launcher starts the game.
		Map<String, String> prices = new LinkedHashMap<>();
		prices.put("dart_pack", "0.99");
		prices.put("gold_flights", "1.99");
		PlayStore store = new PlayStore(RuntimeEnvironment.getApplication(), prices);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), store);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println("Android launches " + launch.getComponent().getClassName());
		dofPlayOverridingActivity game = Robolectric.buildActivity(dofPlayOverridingActivity.class, launch).setup().get();

		// Unity's part.
		System.out.println("Screen size: " + Arrays.toString(NativeScreenSizeProvider.GetNativeScreenSize()));
		TextureDto board = TextureLoaderAdapter.Load("board.png");
		System.out.println("Texture board.png: " + board.Width + "x" + board.Height + ", " + board.Channels + " channels, loaded " + board.Success);
		System.out.println("Facebook token: " + AuthAdapter.GetFacebookAccessToken());
		Y.SendMessageToUnityHandler("EntryPoint", "PluginReady");

		PointOfSaleAdapter.InitialiseFromUnity(prices.keySet().toArray(new String[0]));
		PointOfSaleAdapter.Connect();
		runMainThread();
		PointOfSaleAdapter.RetrievePrices();
		runMainThread();
		PointOfSaleAdapter.Purchase("dart_pack", "order-1");
		// Android's part: the store's buy screen ends the flow it was started for.
		ActivityResult bought = store.finishBuyFlow(shadowOf(game).getNextStartedActivity());
		shadowOf(game).callOnActivityResult(RC.BUY, bought.getResultCode(), bought.getResultData());
		Y.PauseUnity();
	}

	/** Runs what the main thread has queued, and what background tasks post to it, for half a second. */
	private static void runMainThread() throws InterruptedException
	{
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
