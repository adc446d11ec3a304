/*
 * Checks what starting the game's activity sets up for Unity, then single plug-in calls: message
 * JSON, pause and resume, exit, screen size and gzip. Messages are judged from the printed lines
 * that StartedGame captures and parses, so each test sees only the output since its own start.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ComponentName;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.AuthAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.CompressionUtilityAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.GeneralAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.LocalNotificationHelper;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.PointOfSaleAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.TextureLoaderAdapter;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Presentation.NativeScreenSizeProvider;

public class GameStartTest extends StartedGame
{
	@Test
	public void launcherStartsTheGameWithEverythingInitialised() throws Exception
	{
		ComponentName launched = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent();
		// The launcher entry must resolve to dofPlayOverridingActivity, the class StartedGame
		// builds.
		assertEquals(dofPlayOverridingActivity.class.getName(), launched.getClassName());

		assertTrue(FacebookSdk.isInitialized());
		assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(LocalNotificationHelper.Dof_channel_01));
		assertNotNull(NativeScreenSizeProvider.GetNativeScreenSize());
		assertTrue(TextureLoaderAdapter.Load("board.png").Success);
		// A fresh start has no signed-in Facebook or Google account, so each token getter gives
		// null.
		assertNull(AuthAdapter.GetFacebookAccessToken());
		assertNull(AuthAdapter.GetGoogleAccessToken());
		assertNull(activity.getGoogleAuthAdapter().getIdToken());
		assertFalse(activity.getFacebookAuthAdapter().hasPermission("email"));
		PointOfSaleAdapter.InitialiseFromUnity(new String[] { "dart_pack" });
		// Initialised but never told to Connect, the adapter reports no connection.
		assertFalse(PointOfSaleAdapter.IsConnected());

		Y.SendMessageToUnityHandler("Started", "Hello");
		assertLastSent("Started", "Hello", null);
	}

	@Test
	public void messagesReachUnityAsJson()
	{
		Y.SendMessageToUnityHandler("PointOfSaleAdapter", "PricesRetrieved", "[]");
		assertLastSent("PointOfSaleAdapter", "PricesRetrieved", "[]");
		// Without args the JSON has no args key.
		Y.SendMessageToUnityHandler("AuthenticationAdapter", "Facebook_Cancel", null);
		// Index 1 holds only because startup sends nothing, which leaves the PricesRetrieved
		// message at index 0.
		assertEquals(message("AuthenticationAdapter", "Facebook_Cancel", null), sent().get(1));
		// A raw text check as well, so a literal null args value also fails.
		assertFalse(printed().contains("\"args\":null"));
	}

	@Test
	public void pauseAndResumeReachThePlayer()
	{
		Y.PauseUnity();
		Y.ResumeUnity();
		// The paused line must be directly followed by the resumed line.
		assertTrue(printed().contains("Unity player paused\nUnity player resumed\n"));
	}

	@Test
	public void nothingReachesUnityBeforeThePlayerIsHandedOver()
	{
		// Initialise(null) drops the player the activity handed over, so the next two calls must
		// print nothing at all.
		Y.Initialise(null);
		Y.SendMessageToUnityHandler("Started", "Hello");
		Y.PauseUnity();
		assertEquals("", printed());
	}

	@Test
	public void exitAppFinishesTheActivity()
	{
		GeneralAdapter.ExitApp();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void screenSizeIsTheDisplaysRealSize()
	{
		// 360 x 640 dp at xhdpi's density of 2 gives 720 x 1280 pixels, width first.
		assertArrayEquals(new int[] { 720, 1280 }, NativeScreenSizeProvider.GetNativeScreenSize());
	}

	@Test
	public void gzipIsDecompressed() throws Exception
	{
		String text = "treble twenty, ".repeat(200);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// Closing the stream through try-with-resources writes the gzip trailer before
		// toByteArray; without it the input would be truncated.
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) { gzip.write(text.getBytes(StandardCharsets.UTF_8)); }

		assertEquals(text, new String(CompressionUtilityAdapter.decompressFromGzip(zipped.toByteArray()), StandardCharsets.UTF_8));
	}

	@Test
	public void gzipGivesNullForNullEmptyOrBrokenInput()
	{
		assertNull(CompressionUtilityAdapter.decompressFromGzip(null));
		assertNull(CompressionUtilityAdapter.decompressFromGzip(new byte[0]));
		// Each bad input gives null rather than an exception.
		assertNull(CompressionUtilityAdapter.decompressFromGzip("not gzip".getBytes(StandardCharsets.UTF_8)));
	}
}
