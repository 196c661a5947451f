/*
 * Stand-in for the Play expansion downloader library's service: not the real library. It checks the
 * licence with its subclass's key and salt against a licence server stand-in that always refuses, so
 * the client is told STATE_FAILED_UNLICENSED and no download starts. Clients bind it and talk to it
 * through its Messenger.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService
{
    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient mClient;
    private int mState = IDownloaderClient.STATE_IDLE;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    // The receiver that a download's restart alarm goes to; no download starts here, so none is set.
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        checkLicence();
        return START_NOT_STICKY;
    }

    // Stand-in for the licence server: it refuses every key and salt.
    private static boolean isLicensed(String publicKey, byte[] salt)
    {
        return false;
    }

    // The licence comes before any download; what a granted licence would start is not part of this stand-in.
    private void checkLicence()
    {
        if (!isLicensed(getPublicKey(), getSALT()))
        {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    private void setState(int newState)
    {
        mState = newState;
        if (mClient != null)
        {
            mClient.onDownloadStateChanged(newState);
        }
    }

    @Override
    public void requestPauseDownload()
    {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload()
    {
        checkLicence();
    }

    // The flags only steer how a download fetches, and none starts here.
    @Override
    public void setDownloadFlags(int flags)
    {
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient.onDownloadStateChanged(mState);
    }
}
