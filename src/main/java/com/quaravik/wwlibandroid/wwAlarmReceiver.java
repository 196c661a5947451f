/*
 * Receives the expansion downloader's alarm and restarts the download service, wwDownloadUtil,
 * through the downloader library; the library starts it only while the main expansion file is
 * still missing.
 */
package com.quaravik.wwlibandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class wwAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        wwUtil.Trace("wwAlarmReceiver::onReceive");
        try
        {
            // The alarm carries no notification intent, so none is handed on.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(pContext, null, wwDownloadUtil.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            wwUtil.Trace("wwAlarmReceiver::onReceive - ERROR: " + e);
        }
    }
}
