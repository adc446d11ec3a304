/*
 * Stand-in for Unity's player, which only the Unity engine ships. It holds the members the plug-in
 * uses: pause, resume, and UnitySendMessage, which prints each message so that a run shows what
 * reached Unity.
 */
package com.unity3d.player;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
	}

	public void pause() { System.out.println("Unity player paused"); }
	public void resume() { System.out.println("Unity player resumed"); }
}
