/*
 * Engine stand-in: records wwInAppPurchaseUtil's calls into the engine.
 */
package com.quaravik.engine;

import com.quaravik.wwlibandroid.wwInAppPurchaseUtil;
import com.quaravik.wwlibandroid.wwInAppPurchaseUtil.wwProductInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native engine code runs; purchase and inventory outcomes are only stored, not acted on.
 */
@Implements( wwInAppPurchaseUtil.class )
public class ShadowwwInAppPurchaseUtil
{
    @Implementation
    public static void JniPurchaseDone( boolean wasSuccesful, String productId )
    {
        wwEngine.record( "JniPurchaseDone", wasSuccesful, productId );
    }

    @Implementation
    public static void JniQueryInventoryFinished( boolean wasSuccesful, wwProductInfo[] productInfoAry )
    {
        wwEngine.record( "JniQueryInventoryFinished", wasSuccesful, productInfoAry );
    }
}
