/*
 * Checks that wwNotificationUtil.SetNotification schedules RTC_WAKEUP alarms, each with a
 * PendingIntent whose action starts with "com.quaravik.jetrun.", and that firing an alarm shows a
 * notification. The alarm() helper finds an alarm by its action suffix. assertAt() bounds the
 * trigger time between the clock before the call plus the offset and the clock now plus the
 * offset. The test shows that ids 1 and 4 share the START_ALARM action, so a later call replaces
 * the earlier pending alarm instead of adding one. CancelAllNotifications must clear both the
 * alarms and any notifications already shown.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class wwNotificationUtilTest
{
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(wwInvadersActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        alarms = shadowOf((AlarmManager) wwEngine.activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) wwEngine.activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ScheduledAlarm alarm(String action)
    {
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getAction().equals("com.quaravik.jetrun." + action))
                return a;
        return null;
    }

    private void assertAt(ScheduledAlarm a, long before, long offset)
    {
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        // The window absorbs the time the call takes, since the code reads the clock somewhere
        // inside it.
        assertTrue(a.triggerAtTime >= before + offset && a.triggerAtTime <= Calendar.getInstance().getTimeInMillis() + offset);
    }

    @Test
    public void setNotificationSchedulesAlarmsThatShowNotifications() throws Exception
    {
        long before = Calendar.getInstance().getTimeInMillis();
        // The expected offset below is 1 x 24 h + 2 h + 90 min + 30 s, which is 27 h 30 min 30 s,
        // so the arguments after the id read as seconds, minutes, hours and days.
        wwNotificationUtil.SetNotification(3, 30, 90, 2, 1, "Three");
        wwNotificationUtil.SetNotification(1, 5, 0, 0, 0, "One");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Id 3 gets the action suffix START_ALARM3, while id 1 below uses plain START_ALARM.
        assertAt(alarm("START_ALARM3"), before, ((27 * 60 + 30) * 60 + 30) * 1000L);
        assertAt(alarm("START_ALARM"), before, 5000L);

        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            a.operation.send();
        // Sending only queues the broadcast; idling the main looper lets the receiver run and post
        // the notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown.size());
        for (int id : new int[] { 3, 1 })
        {
            Notification n = shown.getNotification(id);
            assertEquals("Jet Run: City Defender", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(id == 3 ? "Three" : "One", n.extras.getString(Notification.EXTRA_TEXT));
            // Auto-cancel removes the notification when tapped, and its content intent opens
            // wwInvadersActivity.
            assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            assertTrue(shadowOf(n.contentIntent).isActivity());
            assertEquals(wwInvadersActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }

        before = Calendar.getInstance().getTimeInMillis();
        wwNotificationUtil.SetNotification(4, 0, 10, 0, 0, "Four");
        // Still two alarms: id 4 took over the START_ALARM slot from id 1.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // 10 minutes is 600000 ms.
        assertAt(alarm("START_ALARM"), before, 600000L);
        // The pending alarm now carries ID 4 and its description.
        alarm("START_ALARM").operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Four", shown.getNotification(4).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelAllNotificationsRemovesAlarmsAndNotifications() throws Exception
    {
        for (int id = 0; id < 4; id++)
            wwNotificationUtil.SetNotification(id, 0, 1, 0, 0, "N" + id);
        alarm("START_ALARM2").operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // All four alarms stay scheduled, and only the one that was fired has shown a
        // notification.
        assertEquals(4, alarms.getScheduledAlarms().size());
        assertEquals(1, shown.size());

        wwNotificationUtil.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
    }
}
