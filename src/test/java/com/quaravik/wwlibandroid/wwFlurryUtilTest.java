/*
 * Checks that wwFlurryUtil records events inside an open Flurry session, and that ending and
 * restoring a session keeps the key it was started with. The tests read Flurry's log lines under
 * the "FlurryAgent" tag. Each test starts a fresh activity and uses the engine's activity.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.assertEquals;

import android.app.NativeActivity;
import android.content.Intent;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class wwFlurryUtilTest
{
    private ActivityController<wwInvadersActivity> c;
    private NativeActivity a;

    @Before
    public void setUp()
    {
        c = Robolectric.buildActivity(wwInvadersActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        a = wwEngine.activity;
    }

    private static List<String> log()
    {
        // Only the messages are kept, in log order.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    @Test
    public void eventIsLoggedInsideTheSession()
    {
        wwFlurryUtil.StartSession(a, "KEY1");
        // Pairs become the event's parameters, and the trailing "x" with no value is dropped.
        wwFlurryUtil.RegisterAnalyticsData("level", new String[] { "n", "3", "mode", "hard", "x" });
        assertEquals(Arrays.asList("session start KEY1", "event level {mode=hard, n=3} in session"), log());
    }

    @Test
    public void stopAndRestartRestoresTheSession()
    {
        wwFlurryUtil.m_sessionID = ""; // as in a new process: no id stored yet
        // With no stored id, restoring starts nothing and logs nothing.
        wwFlurryUtil.RestoreSession(a);
        assertEquals(0, log().size());

        wwFlurryUtil.StartSession(a, "KEY2");
        c.pause().stop();
        // Closes the session after stop. The next resume opens it again with the key from
        // StartSession, so RestoreSession then finds it already open.
        wwFlurryUtil.EndSession(a);
        c.restart().start().resume();
        wwFlurryUtil.RestoreSession(a); // already open: not started twice
        wwFlurryUtil.RegisterAnalyticsData("e", new String[0]);
        assertEquals(Arrays.asList("session start KEY2", "session end", "session start KEY2", "event e {} in session"), log());
    }
}
