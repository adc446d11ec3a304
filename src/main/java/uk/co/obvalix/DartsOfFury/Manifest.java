/*
 * Holds the app's custom C2D_MESSAGE permission name as a nested string constant.
 */
package uk.co.obvalix.DartsOfFury;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "uk.co.obvalix.DartsOfFury.permission.C2D_MESSAGE";
	}
}
