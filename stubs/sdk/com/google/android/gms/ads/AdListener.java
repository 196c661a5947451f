/*
 * Stand-in for the Mobile Ads SDK's ad listener: not the real SDK. Its callbacks do nothing until
 * overridden; the stand-in ads call them on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed() { }

    public void onAdFailedToLoad(int errorCode) { }

    public void onAdLeftApplication() { }

    public void onAdLoaded() { }

    public void onAdOpened() { }
}
