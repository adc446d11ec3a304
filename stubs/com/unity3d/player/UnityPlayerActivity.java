/*
 * Stand-in for Unity's UnityPlayerActivity, the activity a Unity game runs in, which only the Unity
 * engine ships. It creates the player it holds.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer();
	}
}
