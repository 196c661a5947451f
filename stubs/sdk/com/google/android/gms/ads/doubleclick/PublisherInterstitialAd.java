/*
 * Stand-in for the Mobile Ads SDK's DFP interstitial: not the real SDK; it loads and shows just
 * as the stand-in InterstitialAd does.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd
{
    public PublisherInterstitialAd(Context context) { super(context); }
}
