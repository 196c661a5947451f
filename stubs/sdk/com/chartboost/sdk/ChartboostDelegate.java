/*
 * Stand-in for the Chartboost SDK's delegate: not the real SDK; holds only the callbacks that
 * wwActivity's delegate overrides. The stand-in Chartboost calls the interstitial ones.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * An interface here, so an implementer must define every callback; the Chartboost SDK's delegate
 * is an abstract class whose callbacks all have default bodies.
 */
public interface ChartboostDelegate
{
    boolean shouldDisplayInterstitial(String location);
    boolean shouldRequestInterstitial(String location);
    boolean shouldDisplayMoreApps(String location);
    boolean shouldDisplayRewardedVideo(String location);
    boolean shouldRequestMoreApps(String location);
    void didCacheInterstitial(String location);
    void didCacheRewardedVideo(String location);
    void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error);
    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);
    void didDismissInterstitial(String location);
    void didDismissRewardedVideo(String location);
    void didCloseInterstitial(String location);
    void didCloseRewardedVideo(String location);
    void didClickInterstitial(String location);
    void didClickRewardedVideo(String location);
    void didDisplayInterstitial(String location);
    void didCacheMoreApps(String location);
    void didDisplayMoreApps(String location);
    void didDisplayRewardedVideo(String location);
    void didFailToLoadMoreApps(String location, CBError.CBImpressionError error);
    void didCloseMoreApps(String location);
    void didDismissMoreApps(String location);
    void didClickMoreApps(String location);
    void didCompleteRewardedVideo(String location, int reward);
    void didFailToRecordClick(String uri, CBError.CBClickError error);
}
