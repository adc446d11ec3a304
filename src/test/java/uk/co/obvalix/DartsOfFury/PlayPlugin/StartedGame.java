package uk.co.obvalix.DartsOfFury.PlayPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as Android would before each test, and reads what reaches the Unity stand-in,
 * which prints each message.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedGame
{
	private static final String SENT = "Unity <- EntryPoint.NativePluginCallback: ";

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;
	protected dofPlayOverridingActivity activity;

	@Before
	public void startGame()
	{
		stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		activity = Robolectric.buildActivity(dofPlayOverridingActivity.class).setup().get();
	}

	@After
	public void restoreOutput() { System.setOut(stdout); }

	protected String printed() { return printed.toString(); }

	/** Each message Unity received, in order, as its JSON fields. */
	protected List<Map<String, String>> sent()
	{
		List<Map<String, String>> messages = new ArrayList<>();
		for (String line : printed().split("\n"))
			if (line.startsWith(SENT))
				messages.add(new Gson().<Map<String, String>>fromJson(line.substring(SENT.length()), Map.class));
		return messages;
	}

	protected static Map<String, String> message(String target, String message, String args)
	{
		Map<String, String> map = new HashMap<>();
		map.put("target", target);
		map.put("message", message);
		if (args != null) map.put("args", args);
		return map;
	}

	protected void assertLastSent(String target, String message, String args)
	{
		List<Map<String, String>> sent = sent();
		assertEquals(message(target, message, args), sent.get(sent.size() - 1));
	}

	/** Runs the main thread's queued work, and what background tasks post to it, until done or five seconds have passed. */
	protected static void runMainThreadUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected void awaitSent(int count) throws InterruptedException
	{
		runMainThreadUntil(() -> sent().size() >= count);
		assertEquals(count, sent().size());
	}
}
