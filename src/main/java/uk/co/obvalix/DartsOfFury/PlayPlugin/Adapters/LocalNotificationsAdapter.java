/*
 * Schedules and cancels local notifications by setting one-shot AlarmManager alarms that broadcast
 * to AlarmBroadcastReceiver, each keyed by an integer id. InitialiseFromJava must run first to
 * fetch the alarm and notification services. The id doubles as the PendingIntent request code, so
 * scheduling the same id again replaces the earlier alarm. Cancel with that id removes both the
 * pending alarm and any notification already shown.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.LocalNotifications.AlarmBroadcastReceiver;

public class LocalNotificationsAdapter
{
	/*** Private Members **********************************************************************************************************/
	@SuppressLint("StaticFieldLeak")
	private static Context context;

	private static NotificationManager notificationManager;
	private static AlarmManager alarmManager;

	/*** Public Methods ***********************************************************************************************************/
	public static void InitialiseFromJava(Context c)
	{
		context = c;
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void Cancel(int id)
	{
		Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
		// The same receiver class and request code match the PendingIntent built in
		// ScheduleWithReplace, because extras are not part of the match; this is what lets
		// alarmManager.cancel find that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		notificationManager.cancel(id);
	}

	public static void ScheduleWithReplace(int id, String title, String message, int inSeconds, String largeIconResourceName)
	{
		// Clears any pending alarm and any displayed notification with this id before the new
		// alarm is set.
		Cancel(id);

		Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
		alarmIntent.putExtra(LocalNotificationHelper.Id, id);
		alarmIntent.putExtra(LocalNotificationHelper.Title, title);
		alarmIntent.putExtra(LocalNotificationHelper.Text, message);
		alarmIntent.putExtra(LocalNotificationHelper.LargeIconResourceName, largeIconResourceName);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// long arithmetic, so delays above 2,147,483 seconds (about 24.8 days) do not overflow.
		long triggerAt = System.currentTimeMillis() + inSeconds * 1000L;
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due; for example,
		// inSeconds 3600 sets triggerAt to now plus 3,600,000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
	}
}
