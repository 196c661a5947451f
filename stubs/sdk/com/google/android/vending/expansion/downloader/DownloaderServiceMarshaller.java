/*
 * Stand-in for the Play expansion downloader library: not the real library. Carries the client's
 * requests to the download service as messages to the service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    // The client's end: each request becomes a message to the service's messenger.
    public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
    {
        return new IDownloaderService()
        {
            @Override
            public void requestPauseDownload()
            {
                send(serviceMessenger, Message.obtain(null, MSG_REQUEST_PAUSE_DOWNLOAD));
            }

            @Override
            public void requestContinueDownload()
            {
                send(serviceMessenger, Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void setDownloadFlags(int flags)
            {
                send(serviceMessenger, Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                send(serviceMessenger, msg);
            }
        };
    }

    // The service's messenger: requests arrive on the main thread and become calls on the service.
    public static Messenger CreateStub(final IDownloaderService service)
    {
        // Returns the service's Messenger itself, whereas the real library's CreateStub returns an
        // IStub that hands out the Messenger through getMessenger.
        return new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        service.requestPauseDownload();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        service.requestContinueDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        service.setDownloadFlags(msg.arg1);
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        service.onClientUpdated(msg.replyTo);
                        break;
                }
            }
        });
    }

    static void send(Messenger to, Message msg)
    {
        try
        {
            to.send(msg);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
