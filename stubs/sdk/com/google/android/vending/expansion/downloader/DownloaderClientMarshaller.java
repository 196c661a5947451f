/*
 * Stand-in for the Play expansion downloader library: not the real library. Starts the download
 * service when the main expansion file is missing, and joins client and service through Messengers:
 * the client stub binds the service, and the service's reports reach the client through the stub's
 * messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    // The service checks the licence before anything is fetched, so a start always needs that check.
    // This stand-in shows no download notification, so notificationClient is not used.
    public static int startDownloadServiceIfRequired(Context c, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException
    {
        int versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        if (Helpers.doesFileExist(c, Helpers.getExpansionAPKFileName(c, true, versionCode), 0, false))
        {
            return NO_DOWNLOAD_REQUIRED;
        }
        c.startService(new Intent(c, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub()
        {
            private boolean mBound;

            // The service's reports arrive here on the main thread and go on to the client.
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                    else if (msg.what == MSG_ONDOWNLOADPROGRESS)
                    {
                        long[] p = msg.getData().getLongArray("progress");
                        client.onDownloadProgress(new DownloadProgressInfo(p[0], p[1], p[2], msg.getData().getFloat("speed")));
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            };

            @Override
            public Messenger getMessenger()
            {
                return mMessenger;
            }

            @Override
            public void connect(Context c)
            {
                if (!mBound)
                {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c)
            {
                if (mBound)
                {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    // The service's end: each report becomes a message to the client stub's messenger.
    public static IDownloaderClient CreateProxy(final Messenger clientMessenger)
    {
        return new IDownloaderClient()
        {
            @Override
            public void onServiceConnected(Messenger m)
            {
            }

            @Override
            public void onDownloadStateChanged(int newState)
            {
                DownloaderServiceMarshaller.send(clientMessenger, Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress)
            {
                Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                msg.getData().putLongArray("progress", new long[] {progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining});
                msg.getData().putFloat("speed", progress.mCurrentSpeed);
                DownloaderServiceMarshaller.send(clientMessenger, msg);
            }
        };
    }
}
