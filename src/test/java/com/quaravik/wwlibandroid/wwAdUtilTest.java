/*
 * Checks wwAdUtil's interstitial handling on a started wwInvadersActivity: making the DFP and
 * AdMob ads and reloading each after it closes, showing an ad at each screen code until back
 * closes it, the refusal without a network, and shutdown. Each test starts from a freshly set-up
 * activity taken from the engine's static field. The engine's call record is cleared first, so the
 * asserts see only calls the test itself caused. Main-looper tasks are run by hand, because the ad
 * callbacks are posted there.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class wwAdUtilTest
{
    private wwActivity mActivity;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(wwInvadersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The cast needs wwInvadersActivity to be a wwActivity, whose interstitial and
        // DFPinterstitial fields the tests read directly.
        mActivity = (wwActivity) wwEngine.activity;
        // Drops the calls the start-up made.
        wwEngine.reset();
    }

    /**
     * Runs every task on the main looper, including tasks posted while it runs.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createInterstitialLoadsAdsAndReloadsEachAfterClose()
    {
        // without an AdMob id only the DFP ad is made
        wwAdUtil.CreateInterstitial(mActivity, "tag", "dfp-unit", null);
        idle();
        assertNull(mActivity.interstitial);
        assertTrue(mActivity.DFPinterstitial.isLoaded());

        // With both unit ids given, both ad fields hold a loaded ad.
        wwAdUtil.CreateInterstitial(mActivity, "tag", "dfp-unit", "admob-unit");
        idle();
        // Each ad goes through the same open, close and reload cycle in turn.
        for (InterstitialAd ad : new InterstitialAd[] { mActivity.interstitial, mActivity.DFPinterstitial })
        {
            assertTrue(ad.isLoaded());
            ad.show();
            // Runs only the opening callback, so the showing flag can be seen set before the close
            // runs.
            shadowOf(Looper.getMainLooper()).runOneTask(); // onAdOpened
            assertTrue(wwAdUtil.IsShowingInterstitialAd(mActivity));
            idle(); // onAdClosed, then the next ad loads
            assertFalse(wwAdUtil.IsShowingInterstitialAd(mActivity));
            assertTrue(ad.isLoaded());
        }
    }

    @Test
    public void showInterstitialAtEachLocationUntilBackClosesIt()
    {
        // Each screen code is paired with the name Chartboost logs for it; code 7 logs the same
        // name as code 0.
        int[] codes = { 0, 3, 4, 5, 7 };
        String[] names = { "Main Menu", "Game Over", "IAP Store", "Game Screen", "Main Menu" };
        for (int i = 0; i < codes.length; i++)
        {
            // Must hold on every pass, so closing one ad has to leave another cached for the next
            // show.
            assertTrue(wwAdUtil.IsInterstitialAdCached(mActivity));
            wwAdUtil.ShowInterstitialAd(mActivity, codes[i]);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Chartboost");
            // The newest Chartboost log line names the screen where the ad was shown.
            assertEquals("DID DISPLAY INTERSTITIAL: " + names[i], logs.get(logs.size() - 1).msg);
            assertTrue(wwAdUtil.IsShowingInterstitialAd(mActivity));

            // Back closes the open interstitial instead of leaving the activity, and the engine is
            // then sent (0, 0).
            mActivity.onBackPressed();
            assertFalse(wwAdUtil.IsShowingInterstitialAd(mActivity));
            assertArrayEquals(new Object[] { 0, 0 }, wwEngine.last("JniSetShowingAd"));
        }
        // Makes exactly one JniSetShowingAd call per pass, five in all.
        assertEquals(codes.length, wwEngine.calls("JniSetShowingAd").size());
    }

    @Test
    public void showInterstitialWithoutNetworkTellsEngineNotShown()
    {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the show is refused at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        wwAdUtil.ShowInterstitialAd(mActivity, 3);
        assertFalse(wwAdUtil.IsShowingInterstitialAd(mActivity));
        // The second argument is 1 here, unlike the 0 sent after a normal close.
        assertArrayEquals(new Object[] { 0, 1 }, wwEngine.last("JniSetShowingAd"));
    }

    @Test
    public void shutdownReleasesBothAds()
    {
        wwAdUtil.CreateInterstitial(mActivity, "tag", "dfp-unit", "admob-unit");
        idle();
        assertNotNull(mActivity.interstitial);
        // Both ad fields are cleared to null, so any later create starts from nothing.
        wwAdUtil.Shutdown(mActivity);
        assertNull(mActivity.interstitial);
        assertNull(mActivity.DFPinterstitial);
    }
}
