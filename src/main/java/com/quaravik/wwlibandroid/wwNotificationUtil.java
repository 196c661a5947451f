/*
 * Schedules one-shot alarms that later fire a broadcast carrying a notification ID and text, for a
 * receiver such as wwNotificationReceiver to turn into a notification. The delay is given as day,
 * hour, minute and second offsets from the current time. The no-argument SetNotification only
 * writes a trace.
 */
package com.quaravik.wwlibandroid;

import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class wwNotificationUtil
{
    
    /// private constructor: class not creatable
    private wwNotificationUtil()
    {
        // assert(false) - class not instantiable
        throw new AssertionError();
    }

    public static void SetNotification( )
    {
        wwUtil.Trace( "wwActivity::SetNotification" );
    }
    
    public static void CancelAllNotifications( )
    {
        wwUtil.Trace( "wwActivity::CancelAllNotifications" );
        Context context = wwUtil.GetNativeActivity().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The four actions of SetNotification; a PendingIntent equal to the one set cancels its alarm.
        for (String suffix : new String[] { "", "1", "2", "3" })
        {
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent("com.quaravik.jetrun.START_ALARM" + suffix), 0));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
    
    public static void SetNotification( int ID, int second, int min, int hour, int day, String description )
    {
        wwUtil.Trace( "wwActivity::SetNotification from C++ :" + ID + ". " + description );
        wwUtil.Trace( "Day = " + day + "; Hour = " + hour + "; Min = " + min + "; sec = " + second );
        
        NativeActivity currentSource = wwUtil.GetNativeActivity();
        Context context = currentSource.getApplicationContext();
        PendingIntent pendingIntent;
        String ActionName = "com.quaravik.jetrun.START_ALARM";
        // IDs 3, 2 and 0 get their own actions, and every other ID uses the default action.
        // PendingIntents match on action and ignore extras, and AlarmManager.set replaces an alarm
        // with an equal PendingIntent. So IDs 1 and 4 share one alarm, and a later call resets its
        // time and, through FLAG_UPDATE_CURRENT, its extras.
        if (ID == 3) {
            ActionName = "com.quaravik.jetrun.START_ALARM3";
        }else  if (ID == 2) {
            ActionName = "com.quaravik.jetrun.START_ALARM2";
        }else  if (ID == 0) {
            ActionName = "com.quaravik.jetrun.START_ALARM1";
        }
        
        AlarmManager alarmManager =  (AlarmManager) currentSource.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ActionName);
        intent.putExtra("Jet_Run_Notification_description", description);
        intent.putExtra("Jet_Run_Notification",ID);
        pendingIntent = PendingIntent.getBroadcast ( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar time = Calendar.getInstance();
        // Offsets are added to now, and Calendar carries any overflow. Day 1, hour 2, min 90 and
        // second 30 gives now plus 1 day, 3 hours, 30 minutes and 30 seconds.
        time.add(Calendar.DAY_OF_YEAR, day);
        time.add(Calendar.HOUR_OF_DAY, hour);
        time.add(Calendar.MINUTE, min);
        time.add(Calendar.SECOND, second);
        // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        
        wwUtil.Trace("wwNotificationReceiver: Alarm Set in wwActivity.");
    }
}
