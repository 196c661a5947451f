/*
 * Serves as the base in-app purchase handler: its lifecycle hooks do nothing, a store load
 * succeeds only if a product array was given to setProducts first, and every purchase is reported
 * as failed. Native callbacks from callPurchaseDone are posted to the main thread.
 */
package com.quaravik.wwlibandroid.iap;

import android.app.NativeActivity;
import android.content.Intent;

import com.quaravik.wwlibandroid.wwInAppPurchaseUtil;
import com.quaravik.wwlibandroid.wwUtil;

public class wwIAP {

	String m_classTAG = "wwIAP";
	/**
	 * Stays null until setProducts runs; LoadStore treats null as a failed load.
	 */
	wwInAppPurchaseUtil.wwProductInfo[] m_products = null;
	
	public void Startup(NativeActivity activity)
	{
		
	}
	
	public void Shutdown()
	{
		
	}
	
	public void LoadStore(NativeActivity activity, wwInAppPurchaseUtil.wwProductIndex[] product_list)
	{
		wwUtil.Trace(m_classTAG + "LoadStore Function Called");
		for (int i=0; i < product_list.length; i++)
		{
			wwUtil.Trace(m_classTAG + "Loading Products: i" + product_list[i].id + ";");
		}
		boolean result = false;
		// Only m_products decides the result; product_list is traced but ignored.
		if (null == m_products)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		wwInAppPurchaseUtil.JniQueryInventoryFinished(result, m_products);
	}
	
	public void ShowStorePage(NativeActivity activity)
	{
		
	}
	
	public void StartPurchase(NativeActivity activity, String productId)
	{
		// No store exists here, so every purchase fails at once.
		callPurchaseDone(false, productId);
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
	public void OnResume(NativeActivity activity)
	{
		
	}
	
	public void OnPause(NativeActivity activity)
	{
		
	}
	
	public void OnDestroy(NativeActivity activity)
	{
		
	}
	
	public void setPublicKey(String k)
	{
		m_publicKey = k;
	}
	
	/**
	 * prds must be non-null, since its length is read immediately.
	 */
	public void setProducts(wwInAppPurchaseUtil.wwProductInfo[] prds)
	{
		m_products = prds;
		for (int i=0; i < m_products.length; i++)
		{
			wwUtil.Trace(m_classTAG + "Loading Products: i" + m_products[i].id + "/n");
		}
		
	}
	
	String m_publicKey;
	
	/**
	 * Both parameters are final so the Runnable can capture them for the later main-thread call.
	 */
	void callPurchaseDone(final boolean result, final String id)
	{
		wwUtil.Trace("wwIAP:PurchaseDone id=" + id + ",result=" + result);
		wwUtil.runOnMainThread(new java.lang.Runnable() {
			public void run() {// We should call c++ function in Main Thread only
				wwInAppPurchaseUtil.JniPurchaseDone(result,id);//c++ function called
			}
		});
		
	}
}
