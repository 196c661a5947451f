/*
 * Stand-in for the Chartboost SDK: not the real SDK and it reaches no ad server. A session starts
 * when an app id and signature are given; showInterstitial then "displays" an interstitial at the
 * named location when the device has a network connection, and the back key closes it. Every
 * outcome goes to the delegate, on the calling thread.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

public class Chartboost
{
    private static Activity sActivity;
    private static boolean sStarted;
    private static ChartboostDelegate sDelegate;
    private static boolean sAutoCacheAds;
    private static boolean sImpressionsUseActivities;
    // the last lifecycle call forwarded, e.g. "resumed"
    private static String sLifecycle;
    // location of the interstitial on screen, or null
    private static String sShowing;

    public static void startWithAppId(Activity activity, String appId, String appSignature)
    {
        sActivity = activity;
        sStarted = appId != null && appSignature != null;
        if (sStarted) Log.i("Chartboost", "session started with app id " + appId);
    }

    public static void setDelegate(ChartboostDelegate delegate) { sDelegate = delegate; }

    public static void setAutoCacheAds(boolean autoCacheAds) { sAutoCacheAds = autoCacheAds; }

    public static void setImpressionsUseActivities(boolean impressionsUseActivities) { sImpressionsUseActivities = impressionsUseActivities; }

    public static void onCreate(Activity activity) { sActivity = activity; sLifecycle = "created"; }

    public static void onStart(Activity activity) { sActivity = activity; sLifecycle = "started"; }

    public static void onResume(Activity activity) { sActivity = activity; sLifecycle = "resumed"; }

    public static void onPause(Activity activity) { sLifecycle = "paused"; }

    public static void onStop(Activity activity) { sLifecycle = "stopped"; }

    public static void onDestroy(Activity activity) { sLifecycle = "destroyed"; }

    public static void showInterstitial(String location)
    {
        if (!sStarted)
        {
            if (sDelegate != null) sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetwork() == null)
        {
            sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INTERNET_UNAVAILABLE);
        }
        else if (sDelegate.shouldRequestInterstitial(location) && sDelegate.shouldDisplayInterstitial(location))
        {
            sShowing = location;
            sDelegate.didDisplayInterstitial(location);
        }
    }

    // closes a shown interstitial; false when none is shown
    public static boolean onBackPressed()
    {
        if (sShowing == null) return false;
        String location = sShowing;
        sShowing = null;
        sDelegate.didDismissInterstitial(location);
        sDelegate.didCloseInterstitial(location);
        return true;
    }
}
