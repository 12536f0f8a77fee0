/*
 * Exercises DMNotifications against Robolectric's alarm and notification services. Alarms post to
 * the tray while the game is paused and reach the game while it is active. A tapped notification
 * starts the activity and is delivered on resume. Cancelling clears alarms and posted
 * notifications, and pending notifications outlive a restart. fireNextAlarm() and tick() step the
 * alarms and the shadow clock, so each case runs in order without real waits.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elritia.game.GameNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.List;

public class NotificationsTest extends PhoenixTestCase {
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager)context().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager tray() {
        return shadowOf((NotificationManager)context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void fireNextAlarm() {
        // Fires the earliest scheduled alarm, then idles the game so the delivery is processed.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        GameNative.idle();
    }

    // Each schedule takes the clock's milliseconds as its alarm's ID: the next one takes another.
    private static void tick() {
        // Advancing the main looper by one millisecond also moves the clock that the schedules
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    // The game, paused, has a notification for "daily" posted in the tray.
    private DMNotifications startWithDailyInTray() throws Exception {
        start();
        DMNotifications notifications = GameNative.component(DMNotifications.class);
        mController.pause();
        notifications.showNotificationDelayed("daily", 60, "Your reward is ready", "gift");
        fireNextAlarm();
        return notifications;
    }

    private static List<Object[]> received() {
        return GameNative.calls("nativeReceiveLocalNotification");
    }

    @Test
    public void alarmPostsToTheTrayOrReachesTheActiveGame() throws Exception {
        start();
        DMNotifications notifications = GameNative.component(DMNotifications.class);
        mController.pause();
        notifications.showNotificationDelayed("daily", 60, "Your reward is ready", "gift");
        // A delay of 60 seconds puts the alarm 60 × 1000 = 60000 milliseconds after the current
        // clock.
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarms().peekNextScheduledAlarm().triggerAtTime);

        fireNextAlarm();
        // The notification is posted with its identifier as the tag and 0 as the ID.
        Notification notification = tray().getNotification("daily", 0);
        assertEquals("Phoenix", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // While paused, the game is not told of it; only the tray gets it.
        assertTrue(received().isEmpty());

        mController.resume();
        // The absolute time is given in whole seconds, with a fixed offset taken off the clock,
        // and falls 600 seconds ahead.
        notifications.showNotificationAtTime("weekly", ShadowSystem.currentTimeMillis() / 1000 - 978307200L + 600, "A new week", "chest");
        fireNextAlarm();
        // The tray still holds only "daily": while the game is resumed, "weekly" goes to the game
        // as its identifier and user data instead of being posted.
        assertEquals(1, tray().getAllNotifications().size());
        assertArrayEquals(new Object[]{ "weekly", "chest" }, received().get(0));
    }

    @Test
    public void tappedNotificationStartsTheGameWhichReceivesItOnResume() throws Exception {
        DMNotifications notifications = startWithDailyInTray();
        // A later notification in the tray leaves the tap on the earlier one as it was.
        notifications.showNotificationDelayed("weekly", 600, "A new week", "chest");
        fireNextAlarm();
        assertEquals(2, tray().getAllNotifications().size());
        mController.close();
        // Cleared so the shared teardown does not close the activity a second time.
        mController = null;

        // This is the tap intent of the earlier notification, which the later post must not have
        // overwritten.
        PendingIntent tap = tray().getNotification("daily", 0).contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(PhoenixUnityActivity.class.getName(), intent.getComponent().getClassName());

        GameNative.reset(false);
        mController = Robolectric.buildActivity(PhoenixUnityActivity.class, intent).create().start();
        GameNative.finishInitialisation();
        // The launch intent alone does not deliver the notification; the game receives the tapped
        // one only when the activity resumes.
        assertTrue(received().isEmpty());
        mController.resume();
        assertArrayEquals(new Object[]{ "daily", "gift" }, received().get(0));
    }

    @Test
    public void cancellingRemovesAlarmsAndPostedNotifications() throws Exception {
        DMNotifications notifications = startWithDailyInTray();
        // Two identifiers scheduled in the same millisecond keep an alarm each.
        notifications.showNotificationDelayed("weekly", 600, "A new week", null);
        notifications.showNotificationDelayed("monthly", 6000, "A new month", null);
        // Scheduled again, an identifier keeps only its new alarm.
        tick();
        notifications.showNotificationDelayed("weekly", 900, "A new week", null);
        // "daily" has already fired, "weekly" replaced its first alarm and "monthly" keeps its
        // own, which leaves 2.
        assertEquals(2, alarms().getScheduledAlarms().size());

        notifications.cancelNotification("daily");
        notifications.cancelNotification("weekly");
        assertEquals(0, tray().getAllNotifications().size());
        // Cancelling "daily" removes its post and cancelling "weekly" removes its alarm, leaving
        // only the "monthly" alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());

        notifications.cancelAllNotifications();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void pendingNotificationsSurviveARestart() throws Exception {
        start();
        DMNotifications notifications = GameNative.component(DMNotifications.class);
        notifications.showNotificationDelayed("soon", 60, "Soon", "early");
        tick();
        notifications.showNotificationDelayed("later", 3600, "Later", "late");
        // Read after the tick, so it matches the clock that the "later" alarm was scheduled with.
        long laterTime = ShadowSystem.currentTimeMillis() + 3600000;
        mController.close();
        mController = null;
        // The device restarts two minutes later: its alarms are gone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager)context().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        GameNative.reset(false);
        // Two minutes pass, so "soon" (60 s) is overdue while "later" (3600 s) is still ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        start();
        assertEquals(1, received().size());
        assertArrayEquals(new Object[]{ "soon", "early" }, received().get(0));
        // On start, the overdue notification goes to the game once, and the future one is
        // scheduled again at its original time.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(laterTime, alarms().peekNextScheduledAlarm().triggerAtTime);

        // A second DMNotifications, as the alarm receiver creates when no game is running, must
        // not deliver "soon" again.
        new DMNotifications(context());
        assertEquals(1, received().size());
    }
}
