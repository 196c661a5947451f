/*
 * Checks, under Robolectric, how wwGooglePlayServicesUtil's static sign-in state drives what it
 * does across the launcher activity's lifecycle. Each test builds wwInvadersActivity with start(),
 * reads the activity back from wwEngine.activity, and then inspects ShadowActivity's queue of
 * started intents. The sign-in state outlives single calls, so the order of steps inside a test
 * matters. Scores, unlocks and screens are dropped while signed out and take effect after SignIn.
 * A stop disconnects and a later start signs in again, unless SignOut came first. The last test
 * covers the alert dialogs and the store link, with and without a resolvable market app.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class wwGooglePlayServicesUtilTest
{
    /**
     * setup() carries the activity through creation, start and resume. The controller is returned
     * so a test can later drive pause, stop and restart on the same activity.
     */
    private static ActivityController<wwInvadersActivity> start()
    {
        return Robolectric.buildActivity(wwInvadersActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @Test
    public void startAttemptsSilentSignInThatFails()
    {
        // The silent sign-in runs during setup and fails in this environment, so the test expects
        // it to be enabled and attempted but not signed in.
        start();
        assertTrue(wwGooglePlayServicesUtil.IsEnabled());
        assertTrue(wwGooglePlayServicesUtil.SignInAttempted());
        assertFalse(wwGooglePlayServicesUtil.IsSignedIn());
    }

    @Test
    public void signedInScoresAndUnlocksShowOnTheirScreens()
    {
        ActivityController<wwInvadersActivity> c = start();
        NativeActivity a = wwEngine.activity;
        ShadowActivity sa = shadowOf(a);
        // Takes the permission request that setup started off the queue, so the null checks below
        // see only what the util itself launched.
        sa.getNextStartedActivityForResult(); // the start's permission request
        // signed out: dropped, no screens
        wwGooglePlayServicesUtil.ReportLeaderboardScore("lb", 900);
        wwGooglePlayServicesUtil.UnlockAchievement("early");
        wwGooglePlayServicesUtil.ShowLeaderboardUi(a, "lb");
        wwGooglePlayServicesUtil.ShowAchievementUi(a);
        // None of the four signed-out calls started a screen.
        assertNull(sa.getNextStartedActivityForResult());

        wwGooglePlayServicesUtil.SignIn(a);
        assertTrue(wwGooglePlayServicesUtil.IsSignedIn());
        wwGooglePlayServicesUtil.ReportLeaderboardScore("lb", 500);
        wwGooglePlayServicesUtil.ReportLeaderboardScore("lb", 300);
        wwGooglePlayServicesUtil.UnlockAchievement("first");
        // A null activity starts no screen, even when signed in.
        wwGooglePlayServicesUtil.ShowLeaderboardUi(null, "lb");
        wwGooglePlayServicesUtil.ShowAchievementUi(null);
        assertNull(sa.getNextStartedActivityForResult());
        wwGooglePlayServicesUtil.ShowLeaderboardUi(a, "lb");
        ShadowActivity.IntentForResult lb = sa.getNextStartedActivityForResult();
        // Request code 2 marks the leaderboard screen and 1 the achievement screen.
        assertEquals(2, lb.requestCode);
        assertEquals("lb", lb.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        // Expects 500, not the later 300, so a lower report does not replace the best one; the
        // signed-out 900 is also absent.
        assertEquals(500, lb.intent.getLongExtra(Games.EXTRA_SCORE, 0));
        wwGooglePlayServicesUtil.ShowAchievementUi(a);
        ShadowActivity.IntentForResult ach = sa.getNextStartedActivityForResult();
        assertEquals(1, ach.requestCode);
        // Only "first" is listed, because "early" was unlocked while signed out.
        assertEquals(Arrays.asList("first"), ach.intent.getStringArrayListExtra(Games.EXTRA_ACHIEVEMENTS));

        // the stop disconnects, the next start signs in silently
        c.pause().stop();
        assertFalse(wwGooglePlayServicesUtil.IsSignedIn());
        c.restart();
        assertTrue(wwGooglePlayServicesUtil.IsSignedIn());
        // signed out, the player stays out over a stop and start
        wwGooglePlayServicesUtil.SignOut();
        assertFalse(wwGooglePlayServicesUtil.IsSignedIn());
        // After SignOut, a full stop and restart must not bring back the silent sign-in.
        c.stop().restart();
        assertFalse(wwGooglePlayServicesUtil.IsSignedIn());
    }

    @Test
    public void alertsAndStorePage()
    {
        start();
        wwGooglePlayServicesUtil.ShowAlert("Saved");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Saved", shadowOf(d).getMessage());
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        wwGooglePlayServicesUtil.ShowAlert("Title", "Text");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Title", shadowOf(d).getTitle());
        assertEquals("Text", shadowOf(d).getMessage());

        ShadowActivity sa = shadowOf(wwEngine.activity);
        wwGooglePlayServicesUtil.OpenAppInGooglePlay("com.quaravik.jetrun");
        // With no activity checking, the market: URI is started directly.
        assertEquals("market://details?id=com.quaravik.jetrun", sa.getNextStartedActivity().getDataString());
        // no store app: the web page
        String web = "http://play.google.com/store/apps/details?id=com.quaravik.jetrun";
        // checkActivities(true) makes startActivity fail for any intent with no resolver. Only the
        // web URL gets one, so the market intent fails and the util must fall back to the web
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        wwGooglePlayServicesUtil.OpenAppInGooglePlay("com.quaravik.jetrun");
        assertEquals(web, sa.getNextStartedActivity().getDataString());
    }
}
