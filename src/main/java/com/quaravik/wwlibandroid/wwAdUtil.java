/*
 * Static facade that game code uses for ads: it forwards interstitial create, query, show and
 * shutdown calls to a wwActivity and keeps two process-wide flags, child-directed and spender.
 */
package com.quaravik.wwlibandroid;

public class wwAdUtil 
{
	/**
	 * Ads start out child-directed and the user as a non-spender. The setters below only flip each
	 * flag one way, and nothing here resets them.
	 */
	private static boolean mHandleAsChildDirected = true;
	private static boolean mHandleAsSpender = false;

	private wwAdUtil() 
	{
	    // Throwing stops even a reflective call from making an instance, since every member is
	    // static.
	    throw new AssertionError();
	}

	public static boolean IsChildDirected()
	{
		return mHandleAsChildDirected;
	}			

	public static void HandleAsNotChildDirected()
	{
		mHandleAsChildDirected = false;
	}

	public static boolean IsSpender()
	{
		return mHandleAsSpender;
	}			

	public static void HandleAsSpender()
	{
		mHandleAsSpender = true;
	}

    public static void Startup()
	{
	}

	public static void Shutdown( final wwActivity activity )
	{
		activity.DestroyInterstitial();
	}
	
	public static void StartClient( final wwActivity activity, final String sessionID )
	{
	    // Only posts a trace to the UI thread.
	    activity.runOnUiThread(new Runnable() 
	    {
	        public void run() 
	        {
				wwUtil.Trace( "wwUtil::wwAdUtil - StartClient activity:" + activity );
	        }
	    });		
	}

	public static boolean IsInterstitialAdCached( wwActivity activity )
	{	
		wwUtil.Trace( "wwUtil::IsInterstitialAdCached - returning " + activity.HasCachedInterstitial() );
		return activity.HasCachedInterstitial();
	}			

	public static boolean IsShowingInterstitialAd( wwActivity activity )
	{
		return activity.isShowingInterstitial();
	}			

	public static void CreateInterstitial( wwActivity activity, String tagUrl, String dfpInterstitialPlacementId, String admobInterstitialPlacementId )
	{
		wwUtil.Trace( "wwUtil::wwAdUtil - CreateInterstitial activity:" + activity );
		activity.CreateInterstitial( tagUrl, dfpInterstitialPlacementId, admobInterstitialPlacementId );
	}			

	public static void CacheInterstitialAd( wwActivity activity )
	{	
	}			

	public static void ShowInterstitialAd( wwActivity activity, int adLocation )
	{	
		// With no cached interstitial the request is silently ignored. CacheInterstitialAd does
		// nothing, so caching depends entirely on wwActivity.
		if( activity.HasCachedInterstitial() )
		{
			activity.ShowInterstitial( adLocation );
		}
	}			
}
