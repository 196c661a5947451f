/*
 * Routes in-app purchase calls from native code to one store implementation chosen on first use,
 * and carries results back through two native callbacks. getIAPImp picks a Google Play
 * implementation when wwActivity reports it enabled, otherwise a plain wwIAP, and keeps that
 * choice for the rest of the process. Store startup, loading, showing and purchasing are posted to
 * the activity's UI thread. Lifecycle hooks, activity results and configuration calls run on the
 * caller's thread. The outcomes reported here reach native code through JniPurchaseDone, invoked
 * via wwUtil.runOnMainThread.
 */
package com.quaravik.wwlibandroid;

import android.app.NativeActivity;
import android.content.Intent;

import com.quaravik.wwlibandroid.iap.wwIAP;
import com.quaravik.wwlibandroid.iap.wwIAPGooglePlay;

import java.util.ArrayList;
import java.util.List;

/** In-App Purchase utilities */
public class wwInAppPurchaseUtil
{

    private static final String m_classTAG = "wwInAppPurchaseUtil";
   
    // request code for purchase-related messages
    public static final int REQUEST_PURCHASE = 1234590;

    // In-App Purchase module
    private static wwIAP m_IAPImp = null;

    // true if the store has been queried for non-consumed purchase items
    private static boolean m_isPurchaseRecoredLoaded = false;

    private static List<String> purchasedSkuList = new ArrayList<String>();
    /**
     * Appends without checking, so the same sku added twice appears twice; the list is static and
     * lives as long as the process.
     */
    public static void AddPurchasedItem(String sku) {
        purchasedSkuList.add(sku);
    }
    // simple AndroidJNI structure of product info
    public static class wwProductInfo
    {
        /**
         * Filled by native code or the store; price and currency are kept as strings exactly as
         * supplied.
         */
        public String id;
        public String currency;
        public String price;
        public String title;
        public String description;
        public boolean hasPurchased;

        /**
         * Leaves every string null and hasPurchased false.
         */
        public wwProductInfo ()
        {
        }

        public wwProductInfo (String idI,String currencyI,String priceI,String titleI,String descriptionI)
        {
            id=idI;
            currency=currencyI;
            price=priceI;
            title=titleI;
            description=descriptionI;
            // A newly described product always starts as not purchased.
            hasPurchased = false;
        }
    }

    // simple AndroidJNI structure for product index elements
    public static class wwProductIndex
    {
        public String id;
        /**
         * Carried through to the implementation's LoadStore together with the id.
         */
        public boolean isConsumable;
    }

    ///////////////////////////////////////////////
    public static void GrandProductForAmazon(final String productId)
    {
        // Grants without contacting any store: native code receives a successful purchase for
        // productId on the main thread.
        wwUtil.Trace("wwInAppPurchaseUtil " + "Granding product for Amazon IAP Purchase: " + productId);
        // call native for purchase results
        wwUtil.runOnMainThread( new Runnable()
            {
                public void run()
                {
                    JniPurchaseDone(true, productId);
                }
            }
        );
    }

    ///////////////////////////////////////////////
    /// native method to call once purchase task is complete (call must be made on main thread)
    ///////////////////////////////////////////////
    public static native void JniPurchaseDone( boolean wasSuccesful, String productId);
    
    ///////////////////////////////////////////////
    /// native method to call once inventory query task is complete (call must be made on main thread)
    ///////////////////////////////////////////////
    public static native void JniQueryInventoryFinished(boolean wasSuccesful, wwProductInfo[] productInfoAry);
    
    
    /////////////////////////////////////////////////
    ///  call after Load Purchase record has finished
    ///////////////////////////////////////////////
    public static void LoadPurchaseRecordFinished()
    {
        // Only ever set to true; nothing in this class resets it.
        m_isPurchaseRecoredLoaded = true;
    }

    /////////////////////////////////////////////////
    ///  Setup products in store
    ///////////////////////////////////////////////
    public static void setProducts (wwProductInfo[] productsToAdd)
    {
        // Runs on the caller's thread and, like every method here, creates the implementation
        // first if none exists yet.
        getIAPImp().setProducts(productsToAdd);
    }
    
    /////////////////////////////////////////////////
    /// load the store's page
    ///////////////////////////////////////////////
    public static void LoadStore( final NativeActivity nativeActivity, final wwProductIndex[] productIds )
    {
        // The store work runs later on the UI thread and captures productIds by reference, so
        // changes to the array before then are seen.
        wwUtil.Trace("wwInAppPurchaseUtil" + "function called: LoadStore");
        // call onto native activity
        nativeActivity.runOnUiThread( new Runnable()
        {
           public void run()
           {
               getIAPImp().LoadStore(nativeActivity, productIds);
           }
        } );
    }

    ///////////////////////////////////////////////
    /// process this activity's results.
    ///////////////////////////////////////////////
    public static void OnActivityResult( final int requestCode, final int resultCode, final Intent responseIntent )
    {
        // Forwards every result unfiltered, whatever its requestCode.
        getIAPImp().OnActivityResult(requestCode, resultCode, responseIntent);
    }

    ///////////////////////////////////////////////
    /// release resources associated with this step
    ///////////////////////////////////////////////
    public static void OnDestroy( final NativeActivity nativeActivity )
    {
        // call onto native activity
        nativeActivity.runOnUiThread( new Runnable()
        {
           public void run()
           {
               // If OnDestroy is called on the UI thread, runOnUiThread runs this at once.
               // Otherwise it is queued behind any store work already posted by Startup, LoadStore
               // or StartPurchase.
               getIAPImp().OnDestroy(nativeActivity);

           }
        } );
    }

    ///////////////////////////////////////////////
    /// suspend billing service
    ///////////////////////////////////////////////
    public static void OnPause( final NativeActivity nativeActivity )
    {
        // Unlike OnDestroy, pause and resume run immediately on the caller's thread.
        getIAPImp().OnPause(nativeActivity);

    }

    ///////////////////////////////////////////////
    /// resume billing service
    ///////////////////////////////////////////////
    public static void OnResume( final NativeActivity nativeActivity )
    {
        getIAPImp().OnResume(nativeActivity);
    }

    /////////////////////////////////////////////////
    /// Start the store's page
    ///////////////////////////////////////////////
    public static void ShowStorePage(final NativeActivity nativeActivity)
    {
        // launch on UI thread
        nativeActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                getIAPImp().ShowStorePage(nativeActivity);
            }
        } );
    }

    ///////////////////////////////////////////////
    /// stop handling In-App Purchases.
    ///////////////////////////////////////////////
    public static void Shutdown()
    {
        // Runs directly, and calling it first still creates an implementation just to shut it
        // down.
        getIAPImp().Shutdown();
    }

    ///////////////////////////////////////////////
    /// initiate this purchase
    ///////////////////////////////////////////////
    public static void StartPurchase(final NativeActivity nativeActivity, final String productId)
    {
        wwUtil.Trace("wwInAppPurchaseUtil" + "function called: StartPurchase. Item: " + productId);
        // launch on UI thread

            nativeActivity.runOnUiThread( new Runnable()
            {
               public void run()
               {
                   getIAPImp().StartPurchase(nativeActivity,productId);
               }
            } );
    }

    ///////////////////////////////////////////////
    /// this product does not exist: report the purchase as failed.
    ///////////////////////////////////////////////
    public static void TerminatePurchaseForNonexistItem(final String productId)
    {
        // Native code receives a failed purchase for productId; no store is contacted.
        wwUtil.Trace("wwInAppPurchaseUtil" + "Error:The item does not exist, purchase terminated. ID: " + productId);
        // call native for purchase results
        wwUtil.runOnMainThread( new Runnable()
        {
           public void run()
           {
               JniPurchaseDone(false, productId);
           }
        } );
    }

    ///////////////////////////////////////////////
    /// start InApp Purchase service.
    ///////////////////////////////////////////////
    public static void Startup( final NativeActivity nativeActivity )
    {
        // create InApp Purchase on main thread of native activity
        nativeActivity.runOnUiThread( new Runnable()
        {
           // Queued like LoadStore, so Startup followed by LoadStore from the same non-UI thread
           // keeps that order on the UI thread.
           public void run()
           {
               // get IAP to startup
               getIAPImp().Startup( nativeActivity );
           }
        } );
    }
    
    
    public static void setPublicKey(String publicKey)
    {
      // Runs directly on the caller's thread. Called off the UI thread, it takes effect before any
      // Startup still waiting in the queue.
      getIAPImp().setPublicKey(publicKey);
    }

    /////////////////////////////////////////////////
    /// create the IAP implementation on first use
    ///////////////////////////////////////////////
    private static synchronized wwIAP getIAPImp()
    {
        if (m_IAPImp == null)
        {
            // The flag is read only on the first call; later changes do not switch
            // implementations.
            if (wwActivity.GooglePlayIAPEnabled())
            {
                wwUtil.Trace("wwIAP" + ": use Google Play");
                m_IAPImp = new wwIAPGooglePlay();
            }
            else
            {
                wwUtil.Trace("wwIAP" + ": No IAP");
                m_IAPImp = new wwIAP();
            }
        }
        return m_IAPImp;
    }
};
