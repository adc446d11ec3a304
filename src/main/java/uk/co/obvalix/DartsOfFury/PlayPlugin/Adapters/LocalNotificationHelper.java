package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Names shared by LocalNotificationsAdapter, which schedules a notification, and
 * AlarmBroadcastReceiver, which posts it.
 */
public class LocalNotificationHelper
{
	/*** Constants *****************************************************************************************************/
	/** The keys of the alarm intent's extras. */
	public static final String Id = "id";
	public static final String Title = "title";
	public static final String Text = "text";
	public static final String LargeIconResourceName = "largeIconResourceName";

	/** The channel every notification is posted on. */
	public static final String Dof_channel_01 = "Dof_channel_01";

	/*** Public Methods ***********************************************************************************************************/
	/**
	 * Registers the channel; from Android 8 on no notification is shown without it.
	 */
	public static void CreateChannel(Context context)
	{
		NotificationManagerCompat.from(context).createNotificationChannel(
				new NotificationChannelCompat.Builder(Dof_channel_01, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Notifications").build());
	}
}
