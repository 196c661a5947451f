/*
 * Does the same job as wwInvaderNotificationReceiver, but looks up both icons by resource name: a
 * small icon named mid and a large icon named project. Each falls back to the application icon
 * when the name is absent. It then posts an auto-cancelling notification with the alarm's
 * description as text, and a tap brings the game activity forward.
 */
package com.quaravik.wwlibandroid;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class wwNotificationReceiver extends BroadcastReceiver
    {

        @SuppressLint("InlinedApi")
        @Override
        public void onReceive (Context pContext, Intent pIntent)
        {
            
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(pContext);
            // getIdentifier returns 0 when no drawable has that name; the fallback keeps
            // setSmallIcon from receiving an invalid ID.
            int iconID = pContext.getResources().getIdentifier("mid", "drawable", pContext.getPackageName() );
            if (iconID == 0)
                iconID = pContext.getApplicationInfo().icon;
            int LargeIconID = pContext.getResources().getIdentifier("project", "drawable", pContext.getPackageName() );
            if (LargeIconID == 0)
                LargeIconID = pContext.getApplicationInfo().icon;
            // Decoded on every broadcast, because the builder takes a Bitmap for the large icon
            // rather than a resource ID.
            final Bitmap largeIconBitmap = BitmapFactory.decodeResource(pContext.getResources(), LargeIconID);
            nBuilder.setLargeIcon(largeIconBitmap);
            nBuilder.setSmallIcon(iconID);
            nBuilder.setContentTitle("Jet Run: City Defender");
            
            String description = pIntent.getStringExtra("Jet_Run_Notification_description");
            nBuilder.setContentText(description);
            wwUtil.Trace("wwActivity::SetNotification in receiver: " + " ID: " + pIntent.getIntExtra("Jet_Run_Notification", 5) + ". " + pIntent.getStringExtra("Jet_Run_Notification_description"));
            nBuilder.setAutoCancel(true);
            Intent notificationIntent;
            notificationIntent = new Intent().setClassName("com.quaravik.jetrun", "com.quaravik.jetrun.wwInvadersActivity");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent, updated in place each time.
            PendingIntent contentIntent = PendingIntent.getActivity(pContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            nBuilder.setContentIntent(contentIntent);

            NotificationManager nManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The ID defaults to 5 when the extra is missing, and reusing a shown ID replaces that
            // notification.
            nManager.notify(pIntent.getIntExtra("Jet_Run_Notification", 5), nBuilder.build());
            
        }
    }
