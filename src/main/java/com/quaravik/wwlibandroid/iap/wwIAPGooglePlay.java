/*
 * Implements in-app purchases on Google Play through IabHelper. setPublicKey must come before
 * Startup, which creates the helper and starts an asynchronous setup. The public LoadStore records
 * the product list, and whichever of setup or that call finishes last runs the private LoadStore
 * inventory query. The query consumes owned consumables, flags owned non-consumables and reports
 * product details to native code on the main thread. StartPurchase runs the purchase flow, which
 * completes only if the host forwards activity results to OnActivityResult.
 */
package com.quaravik.wwlibandroid.iap;

import android.app.NativeActivity;
import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.quaravik.wwlibandroid.wwActivity;
import com.quaravik.wwlibandroid.wwInAppPurchaseUtil;
import com.quaravik.wwlibandroid.wwInAppPurchaseUtil.wwProductIndex;
import com.quaravik.wwlibandroid.wwInAppPurchaseUtil.wwProductInfo;
import com.quaravik.wwlibandroid.wwUtil;

import java.util.ArrayList;
import java.util.List;

public class wwIAPGooglePlay extends wwIAP {

	/**
	 * Null until Startup runs with a public key, and again after Shutdown; while it is null every
	 * other public method does nothing.
	 */
	private IabHelper m_helper = null;
	/**
	 * True from startSetup until its callback runs, so the public LoadStore does not start a
	 * second setup while one is pending.
	 */
	private boolean m_isStartuping = false;
	private List<wwProductIndex> m_productIds = null;
	
	/**
	 * Setup and the product list can arrive in either order, so both the setup callback and the
	 * public LoadStore test this before querying.
	 */
	private boolean IsReadyToLoadStore()
	{
		return (null != m_helper) && m_helper.isSetupDone() && (null != m_productIds);
	}
	
	/**
	 * Callers reach this only after IsReadyToLoadStore, so m_productIds is non-null here.
	 */
	private void LoadStore(final NativeActivity activity)
	{
		if (null != m_helper)
		{// Make sure the android native calling event called after all system initialization
			// skuIds keeps the order of product_list, so skuIds.get(0) is the first product
			// requested.
			final List<String> skuIds = new ArrayList<String>();
			for (wwProductIndex item : m_productIds)
			{
				skuIds.add(item.id);
			}
			
			// We are adding the IabHelper.QueryInventoryFinishedListener() anonymously here.
			m_helper.queryInventoryAsync(true, skuIds, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                	// Holds only owned non-consumables; owned consumables are consumed instead, so
                	// they are reported as not purchased.
                	List<String> s_productPurchased = new ArrayList<String>();
                	
                    if (result.isSuccess() && (null != inventory)) 
                	{
                    	wwUtil.Trace("onQueryInventoryFinished:purchases" + inventory.getAllPurchases());
                		for (Purchase purchase: inventory.getAllPurchases())
                    	{
                    		// Purchases whose SKU matches no listed id by exact string equality
                    		// are ignored.
                    		for (wwProductIndex item : m_productIds)
                    		{
                    			if (item.id.compareTo(purchase.getSku()) == 0)
                    			{
                    				if (item.isConsumable)
                    				{
	                    				// The consume result is only traced and does not change
	                    				// what native code receives.
	                    				m_helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
	            							@Override
	            							public void onConsumeFinished(Purchase purchase, IabResult result) {
	            								wwUtil.Trace("Loadstore>>onConsumeFinished:" + purchase + ">>>" + result);
	            							}// Consume event finished
                    					});
                    					// Only the first entry with a matching id is handled, so a
                    					// duplicate id in the list does nothing more.
                    					break;
                    				}
                    				else
                    				{
                    					s_productPurchased.add(item.id);
                    					break;
                    				}
                    			}
                    		}
                    	}
                	}
                	
                    if (result.isSuccess() && (null != inventory)) 
                    {
                    	// Details for the first requested SKU stand in for all of them: with ids
                    	// "a","b" and details only for "b", the whole load is reported as failed,
                    	// and an empty list also fails.
                    	if (skuIds.size() > 0 && inventory.hasDetails(skuIds.get(0)))
                    	{
                    		wwUtil.Trace("onQueryInventoryFinished:skus" + inventory.getAllSkus());
                    		List<SkuDetails> s = inventory.getAllSkus();
                    		
                            // One entry per returned SKU detail, in getAllSkus order rather than
                            // request order.
                            final wwProductInfo products[] = new wwProductInfo[s.size()];
                            int itemIndex = 0;
                            for (SkuDetails s1:s)
                            {
                            	products[itemIndex] = new wwProductInfo();
                            	products[itemIndex].id = s1.getSku();
                            	products[itemIndex].currency = s1.getCurrency();
                            	products[itemIndex].price = s1.getPrice();
                            	products[itemIndex].title = s1.getTitle();
                            	products[itemIndex].description = s1.getDescription();
                            	products[itemIndex].hasPurchased = false;
                            	// If s_productPurchased holds "gold", only the "gold" entry gets
                            	// hasPurchased true.
                            	for (String productId:s_productPurchased)
                            	{
                            		if (productId.compareTo(products[itemIndex].id) == 0)
                            		{
                            			products[itemIndex].hasPurchased = true;
                            			break;
                            		}
                            	}
                            	++itemIndex;
                            }

                            wwUtil.runOnMainThread(new Runnable() {
                                public void run() {// We should call c++ function in Main Thread only
                                    wwInAppPurchaseUtil.JniQueryInventoryFinished(true, products);//c++ function called
                                }
                            });
                    	}
                    	else
                    	{
                    		wwUtil.runOnMainThread(new Runnable() {
                                public void run() {// We should call c++ function in Main Thread only
                                    wwInAppPurchaseUtil.JniQueryInventoryFinished(false, null);//c++ function called
                                }
                            });
                    	}
                    }
                    else
                    {
                        // Reached when the query failed or returned no inventory.
                        wwUtil.runOnMainThread(new Runnable() {
                            public void run() {// We should call c++ function in Main Thread only
                                wwInAppPurchaseUtil.JniQueryInventoryFinished(false, null);//c++ function called
                            }
                        });
                    }
                }// Query inventory event finished
            });
		}
	}
	
	@Override
	public void LoadStore(final NativeActivity activity, wwProductIndex[] product_list) 
	{
		// With no helper, because no key was set or after Shutdown, the call is dropped and no
		// callback is sent.
		if (null != m_helper)
		{
			// Covers callers who skipped Startup; m_isStartuping stops a pending setup from being
			// restarted.
			if (!m_helper.isSetupDone() && !m_isStartuping)
			{	//Not set up successfully yet. call Startup() here.
				Startup(activity);
			}
			
			// Each call replaces the previous list rather than adding to it.
			m_productIds = new ArrayList<wwProductIndex>();
			for (wwProductIndex item : product_list)
			{
				m_productIds.add(item);
			}
			
			if (IsReadyToLoadStore())
			{ //False until setup has finished; the setup callback loads the store then.
				LoadStore(activity);
			}	
		}
		
	}
	 
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (null != m_helper)//Make sure the android native calling event called after all system initiallzation
		{
			// launchPurchaseFlow's listener fires only after the activity result is handed to the
			// helper here.
			m_helper.handleActivityResult(requestCode, resultCode, data);
		}
		
	}

	@Override
	public void Startup(final NativeActivity activity) 
	{
		// Without a public key nothing is created, so m_helper stays null and later calls are
		// dropped.
		if (null != m_publicKey)
		{
			m_isStartuping = true;
			// An existing helper is reused, so a repeated Startup runs startSetup on it again.
			if (null == m_helper)
				m_helper = new IabHelper(activity, m_publicKey);
			
			if (wwActivity.TraceEnabled())
				m_helper.enableDebugLogging(true);
			
			m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
				public void onIabSetupFinished(IabResult result) {	
					// Cleared before the result is checked, so after a failure a later LoadStore
					// can start setup again.
					m_isStartuping = false;
					// A setup failure is reported as a failed inventory query, so native code
					// waiting on the store still gets an answer.
					if (!result.isSuccess()) {
						wwUtil.runOnMainThread(new Runnable() {
                            public void run() {// We should call c++ function in Main Thread only
                                wwInAppPurchaseUtil.JniQueryInventoryFinished(false, null);//c++ function called
                            }
                        });
						return;
					}
					else
					{
						// If the product list has not arrived yet, the later public LoadStore call
						// runs the query instead.
						if (IsReadyToLoadStore())
						{
							LoadStore(activity);
						}
					}
				}});
		}
	}

	@Override
	public void Shutdown() 
	{
		if (null != m_helper)
		{
			m_helper.dispose();
			// Cleared so later calls hit the null checks; a new Startup then builds a fresh
			// helper.
			m_helper = null;
		}
	}

	@Override
	public void StartPurchase(final NativeActivity activity, final String productId) 
	{
		if (null != m_helper)
		{
			wwUtil.Trace("StartPurchase:"+productId);
			final String productId2 = productId;
			// The payload is the product id, "_wwpl_" and the current time in milliseconds, and
			// the callback below does not check it.
			String payload = productId2 + "_wwpl_" + System.currentTimeMillis();
			// handleActivityResult, reached through OnActivityResult, routes the matching activity
			// result to this listener.
			m_helper.launchPurchaseFlow(activity, productId2, 1234590, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
				{
					wwUtil.Trace("onIabPurchaseFinished:"+result+">>>"+purchase);
					// On success a consumable is consumed, but success is reported without waiting
					// for the consume to finish.
					if (!result.isFailure())
					{
						// A purchased SKU missing from m_productIds is not consumed, yet success
						// is still reported.
						for (wwProductIndex item : m_productIds)
	                    {
	                        if (item.id.compareTo(purchase.getSku()) != 0)
	                        	continue;
	                        if (item.isConsumable)
	                        {
	                            m_helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
	                            @Override
	                            public void onConsumeFinished(Purchase purchase, IabResult result) {
	                                wwUtil.Trace("Purchase and consume cunsumable product>>>onConsumeFinished:" + purchase +">>>" + result);
	                                
	                            }// Consume event finished
	                            });
	                        }
	                        break;
	                    }
						
	                    wwUtil.runOnMainThread(new java.lang.Runnable() {
	                		public void run() {// We should call c++ function in Main Thread only
	            	        	// Reports the requested productId, not the SKU on the returned
	            	        	// purchase.
	            	        	wwInAppPurchaseUtil.JniPurchaseDone(true, productId);//c++ function called
	                		}
	                	});
	                    return;
					}
					// Any failed result reports the purchase as not done.
					wwUtil.runOnMainThread(new java.lang.Runnable() {
                		public void run() {// We should call c++ function in Main Thread only
                        	wwInAppPurchaseUtil.JniPurchaseDone(false, productId);//c++ function called
                		}
                	});	
				}}, payload);
		}
	}
}
