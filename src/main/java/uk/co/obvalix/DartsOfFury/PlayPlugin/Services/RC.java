/*
 * Defines one public static integer constant, BUY, with value 1001.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services;

public class RC {
    public static final int BUY = 1001;
}
