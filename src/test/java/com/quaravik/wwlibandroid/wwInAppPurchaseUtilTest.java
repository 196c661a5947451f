/*
 * Tests wwInAppPurchaseUtil's store loading and purchase flow. Its results reach the engine as
 * JniQueryInventoryFinished records (success, products) and JniPurchaseDone records (success, id),
 * and the test reads them after frame() has drained the queues. The static IabHelper.s_paid flag
 * decides whether a purchase succeeds; the paid test turns it on and always restores it. A
 * purchase starts a screen for result with request code 1234590, and purchase() answers it with
 * RESULT_OK. The last test drives a plain wwIAP directly, because Google Play IAP stays selected
 * for the process once it is on.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;
import com.quaravik.wwlibandroid.iap.wwIAP;
import com.quaravik.wwlibandroid.wwInAppPurchaseUtil.wwProductIndex;
import com.quaravik.wwlibandroid.wwInAppPurchaseUtil.wwProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class wwInAppPurchaseUtilTest
{
    private NativeActivity a;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(wwInvadersActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        a = wwEngine.activity;
        // Runs after setup, so engine calls made while the activity started are not counted by
        // last() or calls().
        wwEngine.reset();
    }

    // The store's answers, then the engine's frames
    private static void frame()
    {
        // Three rounds, so work that one queue hands to the other still runs before the test reads
        // its results.
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            wwUtil.dispatchPendingRunnables();
        }
    }

    /**
     * The order is kept: index 0 is the consumable and index 1 is not, which is why the tests read
     * p[0] and p[1].
     */
    private static wwProductIndex[] index(String consumable, String other)
    {
        wwProductIndex c = new wwProductIndex();
        c.id = consumable;
        c.isConsumable = true;
        wwProductIndex n = new wwProductIndex();
        n.id = other;
        return new wwProductIndex[] { c, n };
    }

    private wwProductInfo[] loadStore(wwProductIndex[] ids)
    {
        wwInAppPurchaseUtil.LoadStore(a, ids);
        frame();
        Object[] r = wwEngine.last("JniQueryInventoryFinished");
        assertEquals(true, r[0]);
        return (wwProductInfo[]) r[1];
    }

    private Object[] purchase(String id)
    {
        wwInAppPurchaseUtil.StartPurchase(a, id);
        IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1234590, screen.requestCode);
        // Hands RESULT_OK and an empty intent back to the purchase request, as if the store screen
        // had finished.
        shadowOf(a).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        frame();
        return wwEngine.last("JniPurchaseDone");
    }

    @Test
    public void loadStoreWaitsForSetupAndReportsDetails()
    {
        // Shutdown and then Startup begin setup from scratch, so the load below is issued while
        // setup is still pending.
        wwInAppPurchaseUtil.Shutdown();
        wwInAppPurchaseUtil.Startup(a);
        wwInAppPurchaseUtil.LoadStore(a, index("gem", "map"));
        // Nothing is reported before the queues run, so the load waits for setup rather than
        // failing early.
        assertNull(wwEngine.last("JniQueryInventoryFinished"));
        frame();
        Object[] r = wwEngine.last("JniQueryInventoryFinished");
        assertEquals(true, r[0]);
        wwProductInfo[] p = (wwProductInfo[]) r[1];
        assertEquals(2, p.length);
        assertEquals("gem", p[0].id);
        // Here the title equals the id, "gem".
        assertEquals("gem", p[0].title);
        assertEquals("map", p[1].id);
        assertFalse(p[1].hasPurchased);

        wwInAppPurchaseUtil.LoadStore(a, new wwProductIndex[0]);
        frame();
        // An empty product list reports failure with no products.
        assertArrayEquals(new Object[] { false, null }, wwEngine.last("JniQueryInventoryFinished"));
    }

    @Test
    public void unpaidPurchaseFails()
    {
        wwInAppPurchaseUtil.Startup(a);
        loadStore(index("gem", "map"));
        // s_paid is false by default, so the purchase fails and the engine gets the product id
        // with false.
        assertArrayEquals(new Object[] { false, "gem" }, purchase("gem"));
    }

    @Test
    public void paidPurchaseConsumesConsumableAndOwnsTheOther()
    {
        // The flag is static, so the finally block resets it and later tests see unpaid purchases.
        IabHelper.s_paid = true;
        try
        {
            wwInAppPurchaseUtil.Startup(a);
            loadStore(index("coin", "ship"));
            assertArrayEquals(new Object[] { true, "coin" }, purchase("coin"));
            assertArrayEquals(new Object[] { true, "ship" }, purchase("ship"));
            // Both asked as non-consumables: only what is still owned shows as purchased
            wwProductIndex[] ids = index("coin", "ship");
            // Asking for coin as a non-consumable shows it is no longer owned, because it was
            // consumed after purchase. The ship was not consumed, so it stays purchased.
            ids[0].isConsumable = false;
            wwProductInfo[] p = loadStore(ids);
            assertFalse(p[0].hasPurchased);
            assertTrue(p[1].hasPurchased);
        }
        finally
        {
            IabHelper.s_paid = false;
        }
    }

    @Test
    public void directAnswersAndShutdown()
    {
        // Needs no Startup: each call only sends its answer to the engine, which frame() then
        // delivers.
        wwInAppPurchaseUtil.GrandProductForAmazon("gift");
        frame();
        assertArrayEquals(new Object[] { true, "gift" }, wwEngine.last("JniPurchaseDone"));
        wwInAppPurchaseUtil.TerminatePurchaseForNonexistItem("none");
        frame();
        assertArrayEquals(new Object[] { false, "none" }, wwEngine.last("JniPurchaseDone"));

        wwInAppPurchaseUtil.Startup(a);
        frame();
        wwInAppPurchaseUtil.Shutdown();
        wwInAppPurchaseUtil.StartPurchase(a, "gem");
        frame();
        IntentForResult last = shadowOf(a).getNextStartedActivityForResult();
        // After Shutdown, no purchase screen is started. The null case maps to 0 so an empty queue
        // also passes.
        assertNotEquals(1234590, null == last ? 0 : last.requestCode);
        // The only two results are the direct answers above, so the purchase after Shutdown
        // reported nothing.
        assertEquals(2, wwEngine.calls("JniPurchaseDone").size());
    }

    // Google Play IAP, once on, stays chosen for the process: the plain wwIAP is driven directly
    @Test
    public void plainIAPReportsItsCatalogueAndFailsPurchases()
    {
        wwIAP iap = new wwIAP();
        wwProductIndex[] ids = index("gem", "map");
        iap.LoadStore(a, ids);
        // Without a catalogue, the load fails straight away; no frame() is needed before reading
        // the result.
        assertArrayEquals(new Object[] { false, null }, wwEngine.last("JniQueryInventoryFinished"));
        wwProductInfo[] catalogue = { new wwProductInfo("gem", "EUR", "0.99", "Gem", "A gem") };
        iap.setProducts(catalogue);
        iap.LoadStore(a, ids);
        // The same array set through setProducts is the one reported.
        assertArrayEquals(new Object[] { true, catalogue }, wwEngine.last("JniQueryInventoryFinished"));
        iap.StartPurchase(a, "gem");
        frame();
        assertArrayEquals(new Object[] { false, "gem" }, wwEngine.last("JniPurchaseDone"));
    }
}
