/*
 * Keeps the Activity passed in at start-up so that ExitApp can finish it; ExitApp does nothing
 * until InitialiseFromJava has stored a non-null Activity.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.app.Activity;

public class GeneralAdapter
{
	/*** Private Members **********************************************************************************************************/
	private static Activity context;

	/*** Public Methods ***********************************************************************************************************/
	public static void InitialiseFromJava(Activity context)
	{
		GeneralAdapter.context = context;
	}

	public static void ExitApp()
	{
		if (context != null) context.finish();
	}
}
