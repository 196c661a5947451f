/*
 * Broadcast receiver that posts a status-bar notification when a scheduled alarm fires. It reads
 * the description and ID from the extras that wwNotificationUtil.SetNotification puts on the alarm
 * intent. It builds an auto-cancelling notification with a fixed title and small icon, and tapping
 * it brings the game activity to the front.
 */
package com.quaravik.wwlibandroid;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class wwInvaderNotificationReceiver extends BroadcastReceiver
{

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive (Context pContext, Intent pIntent)
    {
        
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(pContext);
        int iconID = pContext.getResources().getIdentifier("small_notification_icon", "drawable", pContext.getPackageName() );
        if (iconID == 0)
            iconID = pContext.getApplicationInfo().icon;
        nBuilder.setSmallIcon(com.quaravik.jetrun.R.drawable.notification);
        nBuilder.setContentTitle("Jet Run: City Defender");
        
        String description = pIntent.getStringExtra("Jet_Run_Notification_description");
        nBuilder.setContentText(description);
        wwUtil.Trace("wwActivity::SetNotification in receiver: " + " ID: " + pIntent.getIntExtra("Jet_Run_Notification", 5) + ". " + pIntent.getStringExtra("Jet_Run_Notification_description"));
        nBuilder.setAutoCancel(true);
        Intent notificationIntent;
        notificationIntent = new Intent().setClassName("com.quaravik.jetrun", "com.quaravik.jetrun.wwInvadersActivity");
        // SINGLE_TOP with CLEAR_TOP reuses a running instance of the target activity and removes
        // any activities above it, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(pContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        nBuilder.setContentIntent(contentIntent);

        NotificationManager nManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID extra defaults to 5 when absent; posting with an ID that is already shown
        // replaces that notification rather than adding another.
        nManager.notify(pIntent.getIntExtra("Jet_Run_Notification", 5), nBuilder.build());
        
    }
}
