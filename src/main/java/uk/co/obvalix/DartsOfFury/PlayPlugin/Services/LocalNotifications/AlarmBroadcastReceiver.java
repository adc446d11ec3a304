/*
 * Turns a broadcast carrying an id, title, text and optional large-icon resource name into a
 * notification posted on one fixed channel. onReceive reads the extras and builds a notification
 * whose tap opens dofPlayOverridingActivity. It lets trySetLargeIcon attach a bitmap when the name
 * resolves, then posts the result under the received id.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services.LocalNotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.LocalNotificationHelper;
import uk.co.obvalix.DartsOfFury.PlayPlugin.R;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;
import uk.co.obvalix.DartsOfFury.PlayPlugin.dofPlayOverridingActivity;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra defaults to 0, and notify replaces any shown notification with the
        // same id, so broadcasts without an id overwrite one another.
        final int notificationId = intent.getIntExtra(LocalNotificationHelper.Id, 0);
        String title = intent.getStringExtra(LocalNotificationHelper.Title);
        String text = intent.getStringExtra(LocalNotificationHelper.Text);
        String largeIconResourceName = intent.getStringExtra(LocalNotificationHelper.LargeIconResourceName);

        String channelId = LocalNotificationHelper.Dof_channel_01;

        final Intent notifyIntent = new Intent(context, dofPlayOverridingActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is updated in place. Apps targeting API 31 or later must state
        // mutability, hence FLAG_IMMUTABLE.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(title).setContentText(text).setPriority(NotificationCompat.PRIORITY_DEFAULT).setColor(0xff2196f3)
                .setAutoCancel(true).setSmallIcon(R.drawable.ic_notification).setContentIntent(pendingIntent);

        trySetLargeIcon(context, largeIconResourceName, notificationBuilder);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Leaves the builder unchanged on a null or empty name, on a lookup or decode exception (which
     * is logged), and when decoding yields no bitmap.
     */
    private void trySetLargeIcon(Context context, String largeIconResourceName, NotificationCompat.Builder notificationBuilder) {
        if (largeIconResourceName == null || largeIconResourceName.equals("")) {
            return;
        }

        Bitmap largeIcon = null;

        try {
            Resources res = context.getResources();
            // An unknown name gives id 0, which decodes to no bitmap, so no large icon is set.
            int largeIconId = res.getIdentifier(largeIconResourceName, "drawable", context.getPackageName());
            largeIcon = BitmapFactory.decodeResource(res, largeIconId);
        }
        catch (Exception ex) {
            Y.LogError("Could not load large icon resource: " + largeIconResourceName);
            Y.LogError(ex.toString());
            return;
        }

        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }
    }
}
