/*
 * Static helpers shared by the plugin: logging under the Unity tag, a null-tolerant equality test,
 * pause and resume of the stored UnityPlayer, and the path every adapter uses to message Unity.
 * Each message is packed as a JSON object with target, message and optional args keys. It is
 * delivered to the NativePluginCallback method of the EntryPoint object, so the Unity side must
 * route it by the target field.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Y
{
	/*** Constants *****************************************************************************************************/
	public static final String TAG = "Unity";
	/**
	 * While this is false, Log, LogWarning and LogError do nothing, including the notes that
	 * SendMessageToUnityHandler logs.
	 */
	private static final boolean DEBUG = false;

	/*** Private Members ***********************************************************************************************/
	@SuppressLint("StaticFieldLeak")
	private static UnityPlayer unityPlayer;

	/*** Public Methods ***********************************************************************************************************/
	public static void Initialise(UnityPlayer unityPlayer_)
	{
		unityPlayer = unityPlayer_;
	}

	public static boolean equals(Object objA, Object objB)
	{
		// Two nulls are equal and null never equals a non-null value; for example, equals(null,
		// "a") is false without calling equals on null.
		return (objA == objB) || (objA != null && objB != null && objA.equals(objB));
	}

	public static void Log(String msg) { if (DEBUG) Log.i(TAG, msg); }
	public static void LogWarning(String msg) { if (DEBUG) Log.w(TAG, msg); }
	public static void LogError(String msg) { if (DEBUG) Log.e(TAG, msg); }

	public static void SendMessageToUnityHandler(String target, String message) { SendMessageToUnityHandler(target, message, null); }
	public static void SendMessageToUnityHandler(String target, String message, String args)
	{
		Map<String, String> map = new HashMap<>();
		map.put("target", target);
		map.put("message", message);
		// A null args is left out of the map, so Unity sees no args key at all.
		if (args != null) map.put("args", args);

		String json = new Gson().toJson(map);
		// Without Initialise the JSON is only logged, not sent; the send itself is the static
		// UnitySendMessage, so the stored player only decides whether a send happens.
		if (unityPlayer == null)
			Log("Would have sent the following to Unity: " + json);
		else
		{
			Log("Sending: [" + json + "]");
			UnityPlayer.UnitySendMessage("EntryPoint", "NativePluginCallback", json);
		}
	}

	public static void PauseUnity() {if (unityPlayer != null) unityPlayer.pause();}
	public static void ResumeUnity() {if (unityPlayer != null) unityPlayer.resume();}

	/*** Private Methods **********************************************************************************************************/
	private static String GetTimestamp()
	{
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		return dateFormat.format(new Date());
	}
}
