/*
 * Collects small checks of wwUtil and its neighbours on a started wwInvadersActivity: preference
 * round trips, the language code, percent decoding, network state, the URL viewer intent, device
 * memory, the main-thread job queue, the video dialog and screen density. Each test takes the
 * activity from wwEngine.activity after setup. The job-queue test shows that each
 * dispatchPendingRunnables call runs at most five jobs, in the order they were queued.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class wwUtilTest
{
    private NativeActivity activity;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(wwInvadersActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = wwEngine.activity;
    }

    @Test
    public void sharedPreferencesSetThenGet()
    {
        wwSharedPreferencesUtil.SetInt("level", 7);
        wwSharedPreferencesUtil.SetString("name", "ace");
        wwSharedPreferencesUtil.SetBool("sound", true);
        wwSharedPreferencesUtil.SetFloat("volume", 0.5f);
        // 1L << 40 does not fit in an int, so this checks that a long keeps its full value.
        wwSharedPreferencesUtil.SetLong("score", 1L << 40);
        assertEquals(7, wwSharedPreferencesUtil.GetInt("level", 0));
        assertEquals("ace", wwSharedPreferencesUtil.GetString("name", null));
        assertTrue(wwSharedPreferencesUtil.GetBool("sound", false));
        assertEquals(0.5f, wwSharedPreferencesUtil.GetFloat("volume", 0f), 0f);
        assertEquals(1L << 40, wwSharedPreferencesUtil.GetLong("score", 0L));
        // A missing key returns the caller's default.
        assertEquals(3, wwSharedPreferencesUtil.GetInt("missing", 3));
        assertEquals("none", wwSharedPreferencesUtil.GetString("missing", "none"));
    }

    @Test
    public void languageCodeKeepsRegionForChineseOnly()
    {
        // Locale's default is global to the JVM, so it is restored in finally to keep it from
        // leaking into other tests.
        Locale old = Locale.getDefault();
        try
        {
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            // Chinese keeps its region with an underscore, as "zh_TW", while Canadian French
            // becomes just "fr".
            assertEquals("zh_TW", wwUtil.GetLanguageCode());
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("fr", wwUtil.GetLanguageCode());
        }
        finally
        {
            Locale.setDefault(old);
        }
    }

    @Test
    public void percentDecoding()
    {
        // %20 and + both become spaces, and %E2%82%AC is the UTF-8 encoding of the euro sign,
        // which decodes to a single character.
        assertEquals("a b c\u20ac", wwUtil.ConvertToUnicodeStringUsingPercentEscapes("a%20b+c%E2%82%AC"));
        // A malformed escape yields an empty string, not the "100" before it.
        assertEquals("", wwUtil.ConvertToUnicodeStringUsingPercentEscapes("100%zz"));
    }

    @Test
    public void connectivity()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State[] states = { NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED };
        for (int i = 0; i < 3; i++)
        {
            // Each round sets a Wi-Fi network that is available, in the state being tested.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, states[i]));
            // CONNECTED satisfies both checks, CONNECTING only the "or connecting" one, and
            // DISCONNECTED neither.
            assertEquals(i == 0, wwUtil.HasNetworkConnectivity(activity));
            assertEquals(i < 2, wwUtil.HasNetworkConnectivityOrConecting(activity));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, both checks are false.
        assertFalse(wwUtil.HasNetworkConnectivity(activity) || wwUtil.HasNetworkConnectivityOrConecting(activity));
    }

    @Test
    public void openUrlStartsViewer()
    {
        wwUtil.OpenURL(activity, "http://example.com/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://example.com/page"), intent.getData());
        // The flags must match exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND, intent.getFlags());
    }

    @Test
    public void totalDeviceMemoryIsMemTotalInBytes() throws Exception
    {
        // Robolectric runs on the host JVM, so this reads the host's /proc/meminfo and expects a
        // Linux machine.
        Matcher m = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(new String(Files.readAllBytes(Paths.get("/proc/meminfo"))));
        assertTrue(m.find());
        // An int, as the engine takes it: capped, not wrapped, above 2 GB.
        assertEquals(Math.min(Long.parseLong(m.group(1)) * 1024, Integer.MAX_VALUE), wwUtil.GetTotalDeviceMemory());
    }

    @Test
    public void jobQueueRunsFivePerDispatchInOrder()
    {
        // Drains any jobs queued during setup. At five per dispatch, 20 calls clear up to 100.
        for (int i = 0; i < 20; i++)
            wwUtil.dispatchPendingRunnables();
        final List<Integer> ran = new ArrayList<Integer>();
        for (int i = 0; i < 6; i++)
        {
            final int job = i;
            wwUtil.runOnMainThread(new Runnable()
            {
                public void run()
                {
                    ran.add(job);
                    // Job 0 queues job 99 while the first dispatch is running. 99 lands behind job
                    // 5, so it runs on the second dispatch, after 5.
                    if (job == 0)
                        wwUtil.runOnMainThread(new Runnable() { public void run() { ran.add(99); } });
                }
            });
        }
        wwUtil.dispatchPendingRunnables();
        // The first dispatch stops after five jobs.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), ran);
        wwUtil.dispatchPendingRunnables();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 99), ran);
    }

    @Test
    public void videoBoxDialogShowsLayoutAndCloses()
    {
        FrameLayout layout = ((wwActivity) activity).videoHolder;
        assertNotNull(layout);
        // Shows the dialog twice, so the layout must go into the dialog again after closing it the
        // first time.
        for (int show = 0; show < 2; show++)
        {
            wwVideoBoxDialog.ShowEditBoxDialog(activity, layout);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof wwVideoBoxDialog && dialog.isShowing());
            ViewGroup parent = (ViewGroup) layout.getParent();
            // The dialog's container holds the video layout first and a text view second.
            assertSame(layout, parent.getChildAt(0));
            assertEquals("Interstital...", ((TextView) parent.getChildAt(1)).getText().toString());
            wwVideoBoxDialog.closeDialog();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void screenDensityAndDpi()
    {
        assertEquals(2.0f, ((wwActivity) activity).GetScreenDensity(), 0f);
        assertEquals(320, ((wwActivity) activity).GetScreenDpi());
    }
}
