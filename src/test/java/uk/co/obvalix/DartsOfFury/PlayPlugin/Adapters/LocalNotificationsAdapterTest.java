/*
 * Checks LocalNotificationsAdapter against Robolectric's alarm and notification managers.
 * Scheduling sets an RTC_WAKEUP alarm, and firing it and then idling the main looper lets the
 * notification be posted. posted checks the channel, title, text, small icon and tap target that
 * every notification carries. Further cases cover replacing by id, cancelling both pending alarms
 * and shown notifications, and a delay given in seconds.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import uk.co.obvalix.DartsOfFury.PlayPlugin.R;
import uk.co.obvalix.DartsOfFury.PlayPlugin.StartedGame;
import uk.co.obvalix.DartsOfFury.PlayPlugin.dofPlayOverridingActivity;

public class LocalNotificationsAdapterTest extends StartedGame
{
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void lookUpServices()
	{
		// The alarm manager is held as its shadow so that alarms can be listed and fired by hand.
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = activity.getSystemService(NotificationManager.class);
	}

	@Test
	public void scheduledNotificationsArePostedWhenTheirAlarmsFire()
	{
		long before = System.currentTimeMillis();
		LocalNotificationsAdapter.ScheduleWithReplace(1, "Daily bonus", "Your free darts are ready", 60, "ic_notification");
		// An icon name with no matching resource still schedules and posts, but without a large
		// icon.
		LocalNotificationsAdapter.ScheduleWithReplace(2, "Tournament", "It starts soon", 120, "no_such_icon");

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ScheduledAlarm alarm : scheduled)
		{
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// Firing sends the alarm's broadcast; the notification appears only once the main
			// looper is idled below.
			alarms.fireAlarm(alarm);
		}
		shadowOf(Looper.getMainLooper()).idle();

		Notification first = posted(1, "Daily bonus", "Your free darts are ready");
		// The notification's time is no earlier than the moment scheduling began.
		assertTrue(first.getWhen() >= before);
		// The named large icon is shown: ic_notification's blue, not ic_notification_large's orange.
		Bitmap largeIcon = ((BitmapDrawable) first.getLargeIcon().loadDrawable(activity)).getBitmap();
		assertEquals(0xFF2196F3, largeIcon.getPixel(largeIcon.getWidth() / 2, largeIcon.getHeight() / 2));
		assertNull(posted(2, "Tournament", "It starts soon").getLargeIcon());
	}

	@Test
	public void schedulingTheSameIdAgainReplacesTheFirst()
	{
		LocalNotificationsAdapter.ScheduleWithReplace(5, "First", "Gone", 60, "ic_notification_large");
		// The same id 5 with a null icon name replaces the first alarm instead of adding a second.
		LocalNotificationsAdapter.ScheduleWithReplace(5, "Second", "Kept", 90, null);

		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		// The second schedule is the one posted, with its title and no large icon.
		assertNull(posted(5, "Second", "Kept").getLargeIcon());
		assertEquals(1, notifications.getActiveNotifications().length);
	}

	@Test
	public void cancelRemovesTheAlarmAndAShownNotification()
	{
		// Id 7 is fired at once, giving a shown notification, while id 8 stays pending.
		LocalNotificationsAdapter.ScheduleWithReplace(7, "Shown", "Already", 10, null);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		LocalNotificationsAdapter.ScheduleWithReplace(8, "Waiting", "Later", 600, null);

		LocalNotificationsAdapter.Cancel(7);
		LocalNotificationsAdapter.Cancel(8);

		// Cancel removes whatever exists for an id: the pending alarm for 8 and the shown
		// notification for 7.
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	public void aThirtyDayDelayIsSetThirtyDaysAhead()
	{
		long thirtyDays = 30L * 24 * 60 * 60 * 1000;
		long before = System.currentTimeMillis();
		// The delay is in seconds: 30 × 24 × 60 × 60 = 2,592,000 s, which must become
		// 2,592,000,000 ms ahead, bounded by the clock read before and after the call.
		LocalNotificationsAdapter.ScheduleWithReplace(9, "Come back", "We miss you", 30 * 24 * 60 * 60, null);
		long after = System.currentTimeMillis();

		long triggerAt = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(triggerAt >= before + thirtyDays && triggerAt <= after + thirtyDays);
	}

	/** The notification shown with this id, checked for what every one carries. */
	private Notification posted(int id, String title, String text)
	{
		// Looked up by the id given to ScheduleWithReplace, so the notification id equals the
		// scheduling id.
		Notification notification = shadowOf(notifications).getNotification(id);
		assertEquals(LocalNotificationHelper.Dof_channel_01, notification.getChannelId());
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
		// Tapping the notification opens the game's activity, checked through the intent saved in
		// its content PendingIntent.
		assertEquals(dofPlayOverridingActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		return notification;
	}
}
