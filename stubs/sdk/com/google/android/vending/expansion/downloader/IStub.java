/*
 * Stand-in for the Play expansion downloader library: not the real library. The client's end of the
 * binding to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    // The messenger that the service's reports arrive at.
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
