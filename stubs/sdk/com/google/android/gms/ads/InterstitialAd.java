/*
 * Stand-in for the Mobile Ads SDK's interstitial: not the real SDK and it reaches no ad server.
 * loadAd loads an ad when an ad unit id is set and fails with ERROR_CODE_INVALID_REQUEST when not;
 * show() on a loaded ad opens and closes it, after which it is no longer loaded. The listener is
 * called on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

    public void setAdListener(AdListener adListener) { mAdListener = adListener; }

    public void loadAd(AdRequest adRequest)
    {
        final boolean valid = mAdUnitId != null;
        mMainHandler.post(new Runnable() {
            public void run() {
                if (valid)
                {
                    mLoaded = true;
                    mAdListener.onAdLoaded();
                }
                else
                {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoaded() { return mLoaded; }

    public void show()
    {
        if (!mLoaded) return;
        mLoaded = false;
        // two posts, so the ad is on screen between them
        mMainHandler.post(new Runnable() {
            public void run() { mAdListener.onAdOpened(); }
        });
        mMainHandler.post(new Runnable() {
            public void run() { mAdListener.onAdClosed(); }
        });
    }
}
