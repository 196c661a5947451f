/*
 * Stand-in for the Google Play in-app billing helper: not the real billing library; no store is
 * reached. It answers UNPAID: a purchase finishes as a failure with no Purchase. Only tests may
 * set s_paid; then a purchase succeeds and the sku is owned until consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished( IabResult result );
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished( IabResult result, Inventory inventory );
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished( IabResult result, Purchase purchase );
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished( Purchase purchase, IabResult result );
    }

    // Set to true by tests alone; the store answers unpaid
    public static boolean s_paid = false;

    // The skus the user owns, kept by the store for every helper
    private static final Set<String> s_owned = new LinkedHashSet<String>();

    // The billing service answers on the main thread after the call returns
    private final Handler m_handler = new Handler( Looper.getMainLooper() );
    private boolean m_setupDone = false;
    private boolean m_debug = false;
    private int m_requestCode;
    private String m_sku;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    public IabHelper( Context context, String publicKey )
    {
    }

    private void debug( String message )
    {
        if ( m_debug )
            Log.d( "IabHelper", message );
    }

    public void enableDebugLogging( boolean enable )
    {
        m_debug = enable;
    }

    public void startSetup( final OnIabSetupFinishedListener listener )
    {
        m_handler.post( () -> {
            m_setupDone = true;
            debug( "Setup successful." );
            listener.onIabSetupFinished( new IabResult( true, "Setup successful." ) );
        } );
    }

    public boolean isSetupDone()
    {
        return m_setupDone;
    }

    public void queryInventoryAsync( final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener )
    {
        m_handler.post( () -> {
            List<Purchase> purchases = new ArrayList<Purchase>();
            for ( String sku : s_owned )
                purchases.add( new Purchase( sku ) );
            Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
            if ( querySkuDetails )
            {
                for ( String sku : skus )
                    details.put( sku, new SkuDetails( sku ) );
            }
            listener.onQueryInventoryFinished( new IabResult( true, "Inventory refresh successful." ), new Inventory( purchases, details ) );
        } );
    }

    public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener )
    {
        m_handler.post( () -> {
            boolean owned = s_owned.remove( purchase.getSku() );
            listener.onConsumeFinished( purchase, new IabResult( owned, owned ? "Consumed " + purchase.getSku() : "Not owned: " + purchase.getSku() ) );
        } );
    }

    // Opens the store's purchase screen; its result comes back through handleActivityResult
    public void launchPurchaseFlow( Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload )
    {
        m_requestCode = requestCode;
        m_sku = sku;
        m_purchaseListener = listener;
        debug( "Purchase flow: " + sku );
        activity.startActivityForResult( new Intent( "com.android.vending.billing.PURCHASE" ).putExtra( "sku", sku ), requestCode );
    }

    public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
    {
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        if ( requestCode != m_requestCode || null == listener )
            return false;
        m_purchaseListener = null;
        if ( s_paid && Activity.RESULT_OK == resultCode )
        {
            s_owned.add( m_sku );
            listener.onIabPurchaseFinished( new IabResult( true, "Purchased " + m_sku ), new Purchase( m_sku ) );
        }
        else
        {
            listener.onIabPurchaseFinished( new IabResult( false, "Not paid: " + m_sku ), null );
        }
        return true;
    }

    public void dispose()
    {
        m_setupDone = false;
        m_purchaseListener = null;
    }
}
