/*
 * Runs a native game activity and adds Android services on top of it: feature switches,
 * interstitial ads, forwarding of lifecycle events to helper utilities, and full-screen immersive
 * mode. The static switches are shared by the whole process and are read through the static
 * *Enabled queries. Subclasses turn them on with the Enable* methods, and EnableChartboost has to
 * run before onCreate reads the Chartboost credentials. Ads are built on the UI thread by
 * CreateInterstitial. HasCachedInterstitial checks them from a calling thread by polling a flag,
 * and ShowInterstitial shows them, trying Chartboost first, then DFP, then AdMob. Immersive mode
 * is set in onCreate and applied again on resume, on focus gain and on some key presses: once
 * right away and once 500 ms later.
 */
package com.quaravik.wwlibandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every ad object and listener is created or shown inside runOnUiThread runnables, while the
 * public ad methods may be called from another thread.
 */
public class wwActivity extends NativeActivity {
    private static final String TAG = "Chartboost";
    /**
     * These switches are static, so every instance shares them. The Enable* methods only ever set
     * them to true and nothing here sets them back, so the initial values (Flurry, Facebook,
     * Chartboost and Amazon start true) hold until an Enable* call changes them.
     */
    private static boolean wwGOOGLEPLAYIAP_ENABLED = false;
    private static boolean wwIAP_CHINAUNICOM_ENABLED = false;
    private static boolean wwIAP_CHINATELECOM_ENABLED = false;
    private static boolean wwIAP_CHINAMOBILE_ENABLED = false;
    private static boolean wwTRACE_ENABLED = false;
    private static boolean wwTERMS_ENABLED = false;
    private static boolean wwOFFERS_ENABLED = false;
    private static boolean wwFLURRY_ENABLED = true;
    private static boolean wwGOOGLEPLAYSERVICES_ENABLED = false;
    private static boolean wwFACEBOOK_ENABLED = true;
    private static boolean wwCHARTBOOST_ENABLED = true;
    private static boolean wwAMAZON_IAP_ENABLED = true;
    /**
     * Set only by SetImmersiveMode. While it is false, restoreTranslucentBarsDelayed,
     * restoreTransparentBars and onWindowFocusChanged leave the system bars alone.
     */
    private static boolean isApplicationInImmersiveMode = false;
    /**
     * Becomes true only on a Samsung device whose home launcher matches IsUsingTouchWiz. It makes
     * restoreTransparentBars use flags that do not hide the navigation bar.
     */
    private static boolean useTouchWizSettings = false;

    /**
     * Gives the anonymous runnables and listeners a reference to the activity. CreateInterstitial
     * and ShowInterstitial set it before they post their work.
     */
    wwActivity g_activity;
    public FrameLayout videoHolder;
    /**
     * Both stay null until the runnables posted by CreateInterstitial run on the UI thread, and
     * again after DestroyInterstitial. HasCachedInterstitial and ShowInterstitial therefore check
     * for null before using them.
     */
    public InterstitialAd interstitial = null;
    public PublisherInterstitialAd DFPinterstitial = null;
    /**
     * Filled in by EnableChartboost and read only once, in onCreate. Chartboost is started only
     * when both the id and the signature are non-null at that point.
     */
    private String chartboostAppId = null;
    private String chartboostAppSignature = null;

    protected String tagUrl = null;
    /**
     * The ad-state flags: isAdLoaded decides whether CreateInterstitial calls requestAd and
     * whether ShowInterstitial detaches videoHolder. playVideo sets contentStarted, and
     * pauseResumeAd reads isAdStarted and isAdPlaying.
     */
    protected boolean contentStarted = false;
    protected boolean isAdStarted = false;
    protected boolean isAdPlaying = false;
    protected boolean isAdLoaded = false;

    protected boolean m_showingInterstitial = false;
    public boolean isShowingInterstitial()
    {
        return m_showingInterstitial;
    }

    /**
     * Reports Chartboost interstitial outcomes to native code. The delegate passes (0, 1) when a
     * load fails and (0, 0) when an ad is closed or clicked.
     */
    private static native void JniSetShowingAd(int adBeginningDisplay, int adDidNotDisplay);

    // returns true if Amazon in app purchase is enabled
    public static boolean AmazonIAPEnabled()
    {
        return wwAMAZON_IAP_ENABLED;
    }

    // returns true if chartboost is enabled
    public static boolean ChartboostEnabled()
    {
        return wwCHARTBOOST_ENABLED;
    }

    // returns true if chillingo offers is enabled
    public static boolean ChillingoOffersEnabled()
    {
        return wwOFFERS_ENABLED;
    }

    // returns true if chillingo terms is enabled
    public static boolean ChillingoTermsEnabled()
    {
        return wwTERMS_ENABLED;
    }

    // returns true if facebook is enabled
    public static boolean FacebookEnabled()
    {
        return wwFACEBOOK_ENABLED;
    }

    // returns true if flurry is enabled
    public static boolean FlurryEnabled()
    {
        return wwFLURRY_ENABLED;
    }

    // returns true if Google Play in app purchase is enabled
    public static boolean GooglePlayIAPEnabled()
    {
        return wwGOOGLEPLAYIAP_ENABLED;
    }

    // returns true if GooglePlayServices is enabled
    public static boolean GooglePlayServicesEnabled()
    {
        return wwGOOGLEPLAYSERVICES_ENABLED;
    }

    // returns true if China Mobile in app purchase is enabled
    public static boolean IAPChinaMobileEnabled()
    {
        return wwIAP_CHINAMOBILE_ENABLED;
    }

    // returns true if China Telecom in app purchase is enabled
    public static boolean IAPChinaTelecomEnabled()
    {
        return wwIAP_CHINATELECOM_ENABLED;
    }

    // returns true if China Unicom in app purchase is enabled
    public static boolean IAPChinaUnicomEnabled()
    {
        return wwIAP_CHINAUNICOM_ENABLED;
    }

    // returns true if trace logging is enabled
    public static boolean TraceEnabled()
    {
    	return wwTRACE_ENABLED;
    }

    // moves the task of the current native activity to the background
    public static void moveToBackground()
    {
        // Calls moveTaskToBack with true, which moves the whole task to the back even if the
        // activity is not the task root. The activity comes from wwUtil, which is why this method
        // can be static.
        wwUtil.GetNativeActivity().moveTaskToBack(true);
    }

    /**
     * Stores the tag URL, then posts up to three UI-thread jobs: requestAd when no ad is loaded,
     * an AdMob interstitial when its id is non-null, and a DFP interstitial in every case. Each
     * request carries the "spender" and "lang" extras and the child-directed flag. Calling this
     * again replaces both ad objects with new ones.
     */
    public void CreateInterstitial(String p_tagUrl, final String p_dfpInterstitialPlacementIdAndroid_h, final String p_admobInterstitialPlacementIdAndroid_h)
    {
        wwUtil.Trace("wwActivity::CreateInterstitial " + p_tagUrl + " " + p_dfpInterstitialPlacementIdAndroid_h + " " + p_admobInterstitialPlacementIdAndroid_h);
        tagUrl = p_tagUrl;
        if (!isAdLoaded) {
            runOnUiThread(new Runnable() {
                public void run() {
                    wwUtil.Trace("IMA CreateInterstitial requestAd()\n");
                    requestAd();
                }
            });
        }

        // Assigned before the runnables below are posted, because those runnables run later on the
        // UI thread and read g_activity.
        g_activity = this;
        if( p_admobInterstitialPlacementIdAndroid_h == null )
        {
            wwUtil.Trace("wwCatapultKingActivity interstitialZoneID3 == null");
        }
        else
        {
		    if(p_admobInterstitialPlacementIdAndroid_h != null)
		    {
		        runOnUiThread(new Runnable() {

		            @Override
		            public void run() {

		                // The ad is built inside the runnable, so construction, listener setup and
		                // loading all happen on the UI thread.
		                interstitial = new InterstitialAd(g_activity);
		                interstitial.setAdUnitId(p_admobInterstitialPlacementIdAndroid_h);

		                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		                Bundle extras = new Bundle();
		                // The spender state is sent as the string "1" or "0" and the language as a
		                // code from wwUtil. Both travel to the ad network inside AdMobExtras.
		                extras.putString("spender", wwAdUtil.IsSpender() ? "1" : "0");
		                extras.putString("lang", wwUtil.GetLanguageCode());
				        adRequestBuilder.addNetworkExtras(new AdMobExtras(extras));
                        adRequestBuilder.tagForChildDirectedTreatment(wwAdUtil.IsChildDirected());

                        interstitial.setAdListener(new AdListener() {
			                @Override
			                public void onAdFailedToLoad(int errorCode) {
			                    // Each known error code gets a trace line. Any other code falls
			                    // through the switch and logs nothing.
			                    switch (errorCode)
			                    {
			                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			                                wwUtil.Trace("ERROR_CODE_INTERNAL_ERROR");
			                            break;
			                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
			                                wwUtil.Trace("ERROR_CODE_INVALID_REQUEST");
			                            break;
			                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
			                                wwUtil.Trace("ERROR_CODE_NETWORK_ERROR");
			                            break;
			                        case AdRequest.ERROR_CODE_NO_FILL:
			                                wwUtil.Trace("ERROR_CODE_NO_FILL");
			                            break;
			                    }
                            }

		                  	@Override
		                  	public void onAdLoaded()
		                  	{
                              wwUtil.Trace("onAdLoaded");
		                  	}

		                  	@Override
		                  	public void onAdOpened()
		                  	{
		                  	    m_showingInterstitial = true;
		                  	}

		                  	@Override
		                  	public void onAdLeftApplication()
		                  	{
		                  	}

			                @Override
			                public void onAdClosed() {
             				    wwUtil.Trace("onAdClosed");
             				    m_showingInterstitial = false;

			                  // request the next interstitial
			                  Bundle extras = new Bundle();
			                  // A new request is built every time an ad closes, so the next load
			                  // uses the spender, language and child-directed values current at
			                  // that moment.
			                  extras.putString("spender", wwAdUtil.IsSpender() ? "1" : "0");
			                  extras.putString("lang", wwUtil.GetLanguageCode());
			                  AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                              AdRequest adRequest = adRequestBuilder.tagForChildDirectedTreatment(wwAdUtil.IsChildDirected())
                                            .addNetworkExtras(new AdMobExtras(extras))
                                            .build();

			                  // The next ad starts loading as soon as this one closes, so a loaded
			                  // ad is usually ready for the next ShowInterstitial.
			                  interstitial.loadAd(adRequest);
                          	  wwUtil.Trace("interstitial.loadAd");
			                }
			            });

		                // The first load is issued only after the listener is attached, so
		                // callbacks from this load are caught.
		                AdRequest adRequest = adRequestBuilder.build();

		                interstitial.loadAd(adRequest);
		            	wwUtil.Trace("interstitial.loadAd");
		            }
		        });
            }
        }

        runOnUiThread(new Runnable() {

		    @Override
		    public void run() {

  			    //DFP Interstitial
			    DFPinterstitial = new PublisherInterstitialAd(g_activity);
			    // The DFP ad is created and loaded whatever ids were passed. Its listener reloads
			    // it after it closes, just like the AdMob path.
			    DFPinterstitial.setAdUnitId(p_dfpInterstitialPlacementIdAndroid_h);
			    // Create an ad request.
				Bundle extras = new Bundle();
                extras.putString("spender", wwAdUtil.IsSpender() ? "1" : "0");
		        extras.putString("lang", wwUtil.GetLanguageCode());
  			    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().tagForChildDirectedTreatment(wwAdUtil.IsChildDirected()).addNetworkExtras(new AdMobExtras(extras)).build();

			    DFPinterstitial.setAdListener(new DFPInterstitialAdListener());
			    // Begin loading your interstitial.
			    DFPinterstitial.loadAd(adRequest);
                wwUtil.Trace("DFPinterstitial.loadAd");
            }
        });
    }

    /**
     * An inner class, so it reaches the enclosing DFPinterstitial field. It traces every event and
     * asks for a new ad when one closes.
     */
    public class DFPInterstitialAdListener extends AdListener {

        /**
         * Turns a load error code into readable text. Any code not listed gives "Unknown error";
         * for example, 99 produces "DFPInterstitialAdListener onAdFailedToLoad (Unknown error)".
         */
        private String getErrorReason(int errorCode) {
          String errorReason = "";
          switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
              errorReason = "Internal error";
              break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
              errorReason = "Invalid request";
              break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
              errorReason = "Network Error";
              break;
            case AdRequest.ERROR_CODE_NO_FILL:
              errorReason = "No fill";
              break;
            default:
              errorReason = "Unknown error";
              break;
          }
          return errorReason;
        }

        @Override
        public void onAdClosed() {
        	wwUtil.Trace("DFPInterstitialAdListener onAdClosed");
        	m_showingInterstitial = false;
			Bundle extras = new Bundle();
            extras.putString("spender", wwAdUtil.IsSpender() ? "1" : "0");
            extras.putString("lang", wwUtil.GetLanguageCode());
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().tagForChildDirectedTreatment(wwAdUtil.IsChildDirected()).addNetworkExtras(new AdMobExtras(extras)).build();

            // Loads through the field rather than a captured object, so after CreateInterstitial
            // replaces DFPinterstitial, the reload goes to the new ad.
            DFPinterstitial.loadAd(adRequest);
            wwUtil.Trace("DFPInterstitial.loadAd");
        }

        @Override
        public void onAdFailedToLoad(int error) {
			wwUtil.Trace(String.format("DFPInterstitialAdListener onAdFailedToLoad (%s)",
                  getErrorReason(error)));
        }

        @Override
        public void onAdLeftApplication() {
          wwUtil.Trace("DFPInterstitialAdListener onAdLeftApplication");
        }

        @Override
        public void onAdLoaded() {
          wwUtil.Trace("DFPInterstitialAdListener onAdLoaded");
        }

        @Override
        public void onAdOpened() {
          wwUtil.Trace("DFPInterstitialAdListener onAdOpened");
          m_showingInterstitial = true;
        }
      }

    public void DestroyInterstitial()
    {
        if(wwActivity.TraceEnabled())
        {
            wwUtil.Trace("wwActivity::DestroyInterstitial");
        }
        interstitial = null;
        DFPinterstitial = null;
    }

    @SuppressLint("NewApi")
    public void SetImmersiveMode()
    {
        // onCreate calls this before super.onCreate. It logs the manufacturer, checks for TouchWiz
        // only on Samsung devices, then turns immersive mode on and applies the bar flags at once.
        if(TraceEnabled()) wwUtil.Trace("Manufacturer is " + android.os.Build.MANUFACTURER);

        // The manufacturer string is matched in exactly two spellings. Any other capitalisation
        // skips the TouchWiz check.
        if(android.os.Build.MANUFACTURER.equals("Samsung") ||
            android.os.Build.MANUFACTURER.equals("samsung"))
        {
            // samsung device test if it uses touchwiz
            if(TraceEnabled()) wwUtil.Trace("Manufacturer is samsung check for touch wiz");
            if(IsUsingTouchWiz())
            {
                if(TraceEnabled()) wwUtil.Trace("Touch wiz detected");
                useTouchWizSettings = true;
            }
        }

        isApplicationInImmersiveMode = true;
        restoreTransparentBars();
    }

    /**
     * Asks the package manager which activity handles the HOME intent and compares its package
     * with two launcher package names. If the answer is the "android" package itself, or has no
     * activityInfo, the result is false.
     */
    public boolean IsUsingTouchWiz()
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo == null) {
            return false;
        }
        // If HOME resolves to the "android" package, there is no single launcher to inspect, so
        // the method goes straight to returning false.
        if (!"android".equals(res.activityInfo.packageName)) {
            if(TraceEnabled()) wwUtil.Trace("res.activityInfo.packageName = " + res.activityInfo.packageName);
            if ("com.android.launcher".equals(res.activityInfo.packageName)) {
                return true;
            }
            else if ("com.sec.android.app.launcher".equals(res.activityInfo.packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the display's scale factor, which is dpi divided by 160. A 320 dpi screen, for
     * example, gives 2.0.
     */
    public float GetScreenDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }

    /**
     * Returns the density bucket in dots per inch, such as 320 on a screen whose density factor is
     * 2.0.
     */
    public int GetScreenDpi()
    {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.densityDpi;
    }

    protected void initUi() {
        // Create the video holder to contain the child video view in run time.
        createVideoHolderFrameLayout();
    }

    /**
     * The Facebook helper must be created before it receives the saved state, so these two calls
     * have to stay in this order.
     */
    protected void EnableFacebook(Bundle savedInstanceState)
	{
        wwFACEBOOK_ENABLED = true;
		wwFacebookUtil.CreateUiLifecycleHelper(this);
		wwFacebookUtil.OnActivityCreate(savedInstanceState);
	}

    /**
     * The Amazon and Google Play enable methods both pass their key to
     * wwInAppPurchaseUtil.setPublicKey, so if both are called, the later key is the one kept.
     */
    protected void EnableAmazonIAP(String publicKey)
    {
        wwAMAZON_IAP_ENABLED = true;

        wwInAppPurchaseUtil.setPublicKey(publicKey);
    }

    /**
     * The values stored here are read only in onCreate. A call made after onCreate turns the
     * switch on but does not start Chartboost.
     */
    protected void EnableChartboost(String chartBoostAppID, String chartBoostAppSig)
    {
        wwCHARTBOOST_ENABLED = true;
        chartboostAppId = chartBoostAppID;
        chartboostAppSignature = chartBoostAppSig;
    }

    protected void EnableChillingoOffers()
    {
        wwOFFERS_ENABLED = true;
    }

    protected void EnableFlurry()
    {
    	wwFLURRY_ENABLED = true;
    }

    protected void EnableGooglePlayServices(int clientsToUse)
    {
        wwGOOGLEPLAYSERVICES_ENABLED = true;
        // Starts the Google Play Services helper with the clients passed in. The same helper later
        // receives onStart, onStop and activity results.
        wwGooglePlayServicesUtil.Startup(this, clientsToUse);
    }

    protected void EnableGooglePlayIAP(String publicKey)
    {
    	wwGOOGLEPLAYIAP_ENABLED = true;

    	wwInAppPurchaseUtil.setPublicKey(publicKey);
    }

    protected void EnableIAPChinaMobile()
    {
    	wwIAP_CHINAMOBILE_ENABLED = true;
    }

    protected void EnableIAPChinaTelecom()
    {
    	wwIAP_CHINATELECOM_ENABLED = true;
    }

    protected void EnableIAPChinaUnicom()
    {
    	wwIAP_CHINAUNICOM_ENABLED = true;
    }


    // enables trace logging
    protected void EnableTrace()
    {
        wwTRACE_ENABLED = true;
    }

    /**
     * Passes a result between HasCachedInterstitial's calling thread and the UI thread.
     * g_functionRunning stays true from the moment the check is posted until the UI runnable
     * finishes.
     */
    volatile boolean g_retVal;
    final AtomicBoolean g_functionRunning = new AtomicBoolean(false);

    /**
     * When the Chartboost switch is on, this returns true without asking Chartboost about its
     * cache. Otherwise, if either ad object exists, it posts a check to the UI thread and blocks
     * the caller until the check is done. It returns false when neither object exists or when
     * another check is already in progress.
     */
    public boolean HasCachedInterstitial()
    {
        if(wwActivity.TraceEnabled()) {
            wwUtil.Trace("wwActivity::HasCachedInterstitial");
        }
        boolean hasCachedInterstitial = false;
        if(wwActivity.ChartboostEnabled())
        {
            if(wwActivity.TraceEnabled())
                wwUtil.Trace("wwActivity::HasCachedInterstitial ChartboostEnabled returning true");
            hasCachedInterstitial = true;
        }
        else
        if(interstitial != null || DFPinterstitial != null)
        {
            // A second caller that arrives while a check is running gets false immediately instead
            // of waiting for that check.
            if (g_functionRunning.compareAndSet(false, true)) // this is to make sure 2 threads aren't running at the same time.
            {
                // The result is reset before posting, so a failed or skipped check never returns a
                // value left over from an earlier call.
                g_retVal = false;
            	runOnUiThread(new Runnable() {
	                @Override
	             	public void run() {
		                // ad state has to be queried on the UI thread
						if(DFPinterstitial != null)
						{
		                    g_retVal = DFPinterstitial.isLoaded();
						}
						// AdMob is consulted only when DFP is missing or not loaded. For example,
						// DFP not loaded and AdMob loaded sets g_retVal to false, then to true.
						if((g_retVal == false) && interstitial != null)
						{
		                    g_retVal = interstitial.isLoaded();
		                }
		                g_functionRunning.set(false);
	                } 
	            });

	            // wait for the UI thread to finish the check
	            while (g_functionRunning.get())
		        {
		            try
		            {
		                // Checks the flag every 100 ms. Any exception, including an interrupt, is
		                // ignored and the loop keeps waiting.
		                Thread.sleep(100);
		            }
		            catch (Exception e)
		            {
		            }
		        }

                hasCachedInterstitial = g_retVal;
            }
        }

        return hasCachedInterstitial;
    }

    protected void createVideoHolderFrameLayout() {
        // Builds a frame that fills its parent's width, is 180 pixels high and has layout weight
        // 1. The params are LinearLayout params because ShowInterstitial expects the holder's
        // parent to be a LinearLayout.
        videoHolder = new FrameLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 180, 1);
        videoHolder.setLayoutParams(layoutParams);
    }

    protected void createAdsLoader() {
    }

    public void ShowInterstitial(final int adLocation)
    {
        // With Chartboost on, the call is made directly on the calling thread. Otherwise the DFP
        // and AdMob checks are posted to the UI thread, and nothing reports back whether an ad was
        // shown.
        if(wwActivity.TraceEnabled())  wwUtil.Trace("wwActivity::ShowInterstitial at location " + adLocation);

        g_activity = this;

        if(ChartboostEnabled())
        {
		    // Maps location codes to named locations: 0 is "Main Menu", 3 is "Game Over", 4 is
		    // "IAP Store" and 5 is "Game Screen". Every other code, such as 1 or 2, falls back to
		    // "Main Menu".
		    if (adLocation == 0)
		    {
		        Chartboost.showInterstitial("Main Menu");
		    }
		    else if (adLocation == 3)
		    {
		        Chartboost.showInterstitial("Game Over");
		    }
		    else if (adLocation == 4)
		    {
		        Chartboost.showInterstitial("IAP Store");
		    }
		    else if (adLocation == 5)
		    {
		        Chartboost.showInterstitial("Game Screen");
		    }
		    else
		    {
		        // just show main menu default for all others
		        Chartboost.showInterstitial("Main Menu");
		    }
        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checks the switch again when the runnable runs. Since switches only ever
                    // turn on, the "Default" location is used only if Chartboost was enabled
                    // between posting and running.
                    if(wwActivity.ChartboostEnabled()) {
                        Chartboost.showInterstitial("Default");
                    }
                    else
                    {
                    	// if an ad was loaded, remove the video holder from its parent
                    	if(isAdLoaded)
                    	{
		                    // The parent is cast to LinearLayout, so a parent of any other
		                    // ViewGroup type would throw ClassCastException. A holder with no
		                    // parent is left alone.
		                    LinearLayout oldParent =(LinearLayout)g_activity.videoHolder.getParent();
		                    if (oldParent != null) 
		                    {
		                        oldParent.removeView(g_activity.videoHolder);
		                    }
                        }

						// Ensures at most one ad is shown: a DFP ad that shows stops the AdMob
						// check. If neither ad is loaded, nothing is shown.
						boolean interstitialShown = false;

				        // DFP first, AdMob as fallback
	                    if(DFPinterstitial != null)
						{            
		                    if(interstitialShown == false && DFPinterstitial.isLoaded()) 
			                {
  				                DFPinterstitial.show(); 
  				                interstitialShown = true;
			                }
						}
                    	if(interstitial != null)
						{            
		                    if(interstitialShown == false && interstitial.isLoaded()) 
			                {
  		                        interstitial.show(); 
			                }
						}
                    }
                }
            });
        }
    }

    // IMA API calls
    /** Marks the content video as started. */
    protected void playVideo() 
    {
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                wwUtil.Trace("IMA Playing video");
                // Set on the UI thread, because the runnable runs there.
                contentStarted = true;
            }
        });
    }

    protected void requestAd() 
    {
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
    		}
        });
    }

    /** Logs whether the ad would be paused or resumed. */
    protected void pauseResumeAd() 
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only writes a trace line. Which message appears depends on isAdStarted and then
                // isAdPlaying; for example, started and playing gives "IMA Pausing video".
                if (isAdStarted) 
                {
                    if (isAdPlaying) 
                    {
                    	wwUtil.Trace("IMA Pausing video");
                    } 
                    else 
                    {
                    	wwUtil.Trace("IMA Resuming video");
                    }
                }
                else
                {
                	wwUtil.Trace("IMA isAdStarted false");
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onDestroy");
    	// The Facebook helper is told before the platform's onDestroy runs, and Chartboost and the
    	// purchase helper are told after it. The purchase helper is called whatever the switches
    	// say.
    	if(wwActivity.FacebookEnabled()) wwFacebookUtil.OnActivityDestroy();
        super.onDestroy();
        if(wwActivity.ChartboostEnabled()){ Chartboost.onDestroy(this); }
        wwInAppPurchaseUtil.OnDestroy(this);
    }

    @Override
    protected void onPause()
    {
        if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onPause");
    	super.onPause();
    	if(wwActivity.FacebookEnabled()) wwFacebookUtil.OnActivityPause();
        if(wwActivity.ChartboostEnabled()){  Chartboost.onPause(this); }
        // The purchase helper receives pause and resume unconditionally, unlike the services
        // guarded by switches.
        wwInAppPurchaseUtil.OnPause(this);
    }

    @Override
    protected void onRestart()
    {
    	if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onRestart");
        super.onRestart();
        // Pairs with onStop, which ends the Flurry session. A restart after a stop restores it.
        if(wwActivity.FlurryEnabled()) wwFlurryUtil.RestoreSession(this);
    }

    @Override
    protected void onResume()
    {
        if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onResume");
    	super.onResume();
        // Returning to the foreground applies immersive mode again, now and after a 500 ms delay.
        restoreTranslucentBarsDelayed();
    	if(wwActivity.FacebookEnabled()) wwFacebookUtil.OnActivityResume();
        if(wwActivity.ChartboostEnabled()){ Chartboost.onResume(this); }
        wwInAppPurchaseUtil.OnResume(this);
    }

    @Override
    public void onBackPressed()
    {
        // Back presses go to Chartboost first. The activity's default back behaviour runs only
        // when Chartboost reports that it did not handle the press.
        if (!Chartboost.onBackPressed())
            super.onBackPressed();
    }

    /**
     * Registered with Chartboost in onCreate. Every should* callback returns true, so this
     * delegate never blocks a request or display. Only the interstitial fail, close and click
     * callbacks reach native code; display and dismiss set m_showingInterstitial; the rest just
     * log under TAG.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() {

         /*
         * Chartboost delegate methods
         */

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            Log.i(TAG, "SHOULD DISPLAY INTERSTITIAL '" + (location == null ? "null" : location));
            return true;
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            Log.i(TAG, "SHOULD REQUEST INTERSTITIAL '" + (location == null ? "null" : location));
            return true;
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
			Log.i(TAG, "SHOULD DISPLAY MORE APPS: " +  (location == null ? "null" : location));
			return true;
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            Log.i(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", (location == null ? "null" : location)));
            return true;
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
			Log.i(TAG, "SHOULD REQUEST MORE APPS: " +  (location == null ? "null" : location));
			return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            Log.i(TAG, "DID CACHE INTERSTITIAL '" + (location == null ? "null" : location));
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            Log.i(TAG, String.format("DID CACHE REWARDED VIDEO: '%s'",(location == null ? "null" : location)));
        }
                
        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Log.i(TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",(location == null ? "null" : location), error.name()));
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            Log.i(TAG, "DID FAIL TO LOAD INTERSTITIAL '" + (location == null ? "null" : location) + " Error: " + error.name());
            // The only callback that passes 1 as the second argument, which tells native code that
            // the interstitial did not display.
            wwActivity.JniSetShowingAd(0, 1);
        }
        
        @Override
        public void didDismissInterstitial(String location) {
            Log.i(TAG, "DID DISMISS INTERSTITIAL: " + (location == null ? "null" : location));
            m_showingInterstitial = false;
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            Log.i(TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", (location == null ? "null" : location) ));
        }

        @Override
        public void didCloseInterstitial(String location) {
            Log.i(TAG, "DID CLOSE INTERSTITIAL: " + (location == null ? "null" : location));
            // Closing and clicking both send (0, 0), so native code sees a click the same way it
            // sees a close.
            wwActivity.JniSetShowingAd(0, 0);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Log.i(TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", (location == null ? "null" : location)));
        }
          
        @Override
        public void didClickInterstitial(String location) {
            Log.i(TAG, "DID CLICK INTERSTITIAL: " + (location == null ? "null" : location));
            wwActivity.JniSetShowingAd(0, 0);
        } 

        @Override
        public void didClickRewardedVideo(String location) {
            Log.i(TAG, String.format("DID CLICK REWARDED VIDEO '%s'", (location == null ? "null" : location)));
        }
          
        @Override
        public void didDisplayInterstitial(String location) {
            Log.i(TAG, "DID DISPLAY INTERSTITIAL: " + (location == null ? "null" : location));
            m_showingInterstitial = true;
        }

        @Override
        public void didCacheMoreApps(String location) {
            Log.i(TAG, "DID CACHE MORE APPS: " +  (location == null ? "null" : location));
        }

        @Override
        public void didDisplayMoreApps(String location) {
			Log.i(TAG, "DID DISPLAY MORE APPS: " +  (location == null ? "null" : location));
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            Log.i(TAG, String.format("DID DISPLAY REWARDED VIDEO: '%s'", (location == null ? "null" : location)));
        }
		
        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            Log.i(TAG, "DID FAIL TO LOAD MOREAPPS " + (location == null ? "null" : location) + " Error: " + error.name());
        }
		
        @Override
        public void didCloseMoreApps(String location) {
			Log.i(TAG, "DID CLOSE MORE APPS: " +  (location == null ? "null" : location));
        }

        @Override
        public void didDismissMoreApps(String location) {
			Log.i(TAG, "DID DISMISS MORE APPS " +  (location == null ? "null" : location));
        }

        @Override
        public void didClickMoreApps(String location) {
			Log.i(TAG, "DID CLICK MORE APPS: " +  (location == null ? "null" : location));
        }
		
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Log.i(TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", (location == null ? "null" : location), reward));
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            Log.i(TAG, "DID FAILED TO RECORD CLICK " + (uri == null ? "null" : uri) + ", error: " + error.name());
        }        
      };

    @Override
    public void onNewIntent(Intent newIntent)
    {
    	if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onNewIntent - newIntent:" + newIntent);

        // A deep link is forwarded only when both the local Facebook switch and wwFacebookUtil
        // report enabled. A null or empty data string is skipped.
        if(FacebookEnabled() && wwFacebookUtil.IsEnabled())
        {
            String deepLink = newIntent.getDataString();
            if(deepLink != null && !deepLink.isEmpty())
            {
            	wwFacebookUtil.ReceiveDeeplink(deepLink);
            }

            super.onNewIntent(newIntent);

            // clear out so it is only received once
            newIntent.setData(null);
        }
        else
        {
            super.onNewIntent(newIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + intent);

        if(wwActivity.FacebookEnabled()) wwFacebookUtil.OnActivityResult(requestCode, resultCode, intent);
        if(wwActivity.GooglePlayServicesEnabled()) wwGooglePlayServicesUtil.OnActivityResult(requestCode, resultCode, intent);
        // Activity results go to the Facebook and Play Services helpers for every request code.
        // The purchase helper receives them only when Google Play IAP is on and the code is
        // 1234590.
        if(wwActivity.GooglePlayIAPEnabled() && requestCode == 1234590)
        {
            wwInAppPurchaseUtil.OnActivityResult(requestCode, resultCode, intent);
        }

        // picture requests
        if(requestCode == wwPictureUtil.REQUEST_IMAGE_CAPTURE || requestCode == wwPictureUtil.REQUEST_IMAGE_PICK || requestCode == wwPictureUtil.REQUEST_IMAGE_CROP)
        {
            wwPictureUtil.onActivityResult(requestCode, resultCode, intent, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
		// The Facebook helper writes its state into the bundle before the platform saves the rest.
		if(wwActivity.FacebookEnabled()) wwFacebookUtil.OnActivitySaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
    	if(wwActivity.TraceEnabled())
    	{
    		wwUtil.Trace("wwActivity::onStart getIntent(): " + getIntent());
    		if(getIntent() != null && getIntent().getExtras() != null) wwUtil.Trace("wwActivity::onStart getIntent().getExtras(): " + getIntent().getExtras());
    	}
    	
    	// The deep link is read from the launch intent before super.onStart. Because onStart runs
    	// again after every stop, the data is cleared further down so the same link is not
    	// delivered twice.
    	if(wwActivity.FacebookEnabled() && getIntent() != null)
    	{
    		String deepLink = getIntent().getDataString();
            // This trace runs whether or not trace logging is enabled.
            wwUtil.Trace("wwActivity::onStart getIntent().getDataString(): " + deepLink);
    		if(deepLink != null && !deepLink.isEmpty()) wwFacebookUtil.ReceiveDeeplink(deepLink);
    	}
     	
    	super.onStart();
        if(wwActivity.GooglePlayServicesEnabled()) wwGooglePlayServicesUtil.OnStart(this);

        // clear out so it is only received once
        if(getIntent() != null) getIntent().setData(null);

        if(wwActivity.ChartboostEnabled()){ Chartboost.onStart(this); }
    }

    @Override
    protected void onStop()
    {
        if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onStop");
    	super.onStop();
        if(wwActivity.FlurryEnabled()) wwFlurryUtil.EndSession(this);
        if(wwActivity.GooglePlayServicesEnabled()) wwGooglePlayServicesUtil.OnStop();
        if(wwActivity.ChartboostEnabled()){ Chartboost.onStop(this); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        wwUtil.Trace("wwActivity( " + this + ")::onCreate - savedInstanceState:" + savedInstanceState + " getIntent():" + getIntent());
        try {
            // Loads and initialises the AsyncTask class on the thread running onCreate. If the
            // class cannot be found, only a stack trace is printed.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Immersive mode is configured before the platform's onCreate runs.
        SetImmersiveMode();
        super.onCreate(savedInstanceState);
        initUi();

        wwUtil.Trace("chartboostid = " + chartboostAppId + " chartboost sig = " + chartboostAppSignature);
        // Chartboost is started only here, so EnableChartboost must supply both values before this
        // method reaches this line. The delegate is attached and ads are set to cache
        // automatically before onCreate is forwarded to Chartboost.
        if(chartboostAppId != null && chartboostAppSignature != null) {
            Chartboost.startWithAppId(this, chartboostAppId,
                                      chartboostAppSignature);

            Chartboost.setDelegate(delegate);
            Chartboost.setAutoCacheAds(true);
            Chartboost.setImpressionsUseActivities(true);
            Chartboost.onCreate(this);
        }

        if( !isTaskRoot() )
        {
            /*
             * Android launched another instance of the root activity into an existing task
             *  so just quietly finish and go away, dropping the user back into the activity
             *  at the top of the stack.
             */
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only a launcher intent with ACTION_MAIN makes a non-root instance finish. Any other
            // intent still opens this extra instance. Chartboost setup above has already run by
            // the time finish is called.
            if( intent.hasCategory( Intent.CATEGORY_LAUNCHER ) && intentAction != null && intentAction.equals( Intent.ACTION_MAIN ) )
            {
                finish();
            }
        }
    }

    public void restoreTranslucentBarsDelayed()
    {
        // Does nothing until SetImmersiveMode has run. Each call applies the flags now and posts
        // one more run 500 ms later, so several quick calls queue several delayed runs.
        if(wwActivity.isApplicationInImmersiveMode)
        {
            if(wwActivity.TraceEnabled())  wwUtil.Trace("restoreTranslucentBarsDelayed called");

            restoreTransparentBars();

            // delay 500 ms
            mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 500);
        }
    }

    /**
     * Created during field initialisation, which happens on the main thread, so the posted
     * runnable runs on the UI thread where the window can be changed.
     */
    private Handler mRestoreImmersiveModeHandler = new Handler();
    private Runnable restoreImmersiveModeRunnable = new Runnable() {
        @Override
        public void run() {
            restoreTransparentBars();
        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void restoreTransparentBars() {
        if(wwActivity.TraceEnabled())  wwUtil.Trace("restoreTransparentBars called");
        // Acts only in immersive mode, and only when the SDK is older than 14 or the decor view
        // does not already hide the navigation bar. If HIDE_NAVIGATION is already set, nothing
        // changes.
        if (wwActivity.isApplicationInImmersiveMode && (Build.VERSION.SDK_INT < 14 || ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 )))
        {
            try
            {
                // The TouchWiz flags never include hide-navigation, so for those devices the check
                // above always passes and the flags are reapplied. API 19 and up adds sticky
                // immersive mode, API 16 to 18 gets stable fullscreen layout, and API 14 to 15
                // sets nothing.
                if(useTouchWizSettings)
                {
                    if (Build.VERSION.SDK_INT >= 19)
                        getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    else if (Build.VERSION.SDK_INT >= 16)
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
                    else if (Build.VERSION.SDK_INT >= 14)
                    {
                    }
                }
                else
                {
                    // Outside TouchWiz, nothing is set on API 23 and up. API 19 to 22 hides both
                    // bars with sticky immersive mode, API 16 to 18 hides only the status bar, and
                    // API 14 to 15 hides only the navigation bar. Any exception from setting the
                    // flags is ignored.
                    if (Build.VERSION.SDK_INT < 23) {
                        if (Build.VERSION.SDK_INT >= 19)
                            getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        else if (Build.VERSION.SDK_INT >= 16)
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        else if (Build.VERSION.SDK_INT >= 14)
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            }
            catch( Exception e )
            {
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if(wwActivity.TraceEnabled()) wwUtil.Trace("wwActivity::onWindowFocusChanged - hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is reapplied only when focus returns, not when it is lost.
        if (isApplicationInImmersiveMode && hasFocus)
        {
            restoreTranslucentBarsDelayed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and volume keys trigger the delayed reapply. The event is still passed to super, so
        // the key's normal action happens as well.
        if( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP )
        {
            if (wwActivity.TraceEnabled()) wwUtil.Trace("onKeyDown called");
            restoreTranslucentBarsDelayed();
        }

        return super.onKeyDown(keyCode, event);
    }
}
