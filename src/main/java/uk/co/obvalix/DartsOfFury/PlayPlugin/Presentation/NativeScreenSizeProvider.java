/*
 * Caches the display's pixel size from a WindowManager and returns it as a width-height pair.
 * InitializeFromJava must run first, since the metrics field is null until then.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Presentation;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class NativeScreenSizeProvider {

    private static DisplayMetrics displayMetrics;

    public static void InitializeFromJava(WindowManager windowManager){
        displayMetrics = new DisplayMetrics();
        // From API 17 the real metrics include system decoration areas; older devices report only
        // the app-usable size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    public static int[] GetNativeScreenSize(){
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }
}
