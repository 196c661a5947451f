/*
 * Stand-in for the Play expansion downloader library: not the real library. The requests a client
 * sends the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    // Names the messenger that the service reports state and progress to.
    void onClientUpdated(Messenger clientMessenger);
}
