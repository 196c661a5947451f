/*
 * Engine stand-in: records wwActivity's call into the engine.
 */
package com.quaravik.engine;

import com.quaravik.wwlibandroid.wwActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements( wwActivity.class )
public class ShadowwwActivity extends ShadowNativeActivity
{
    /**
     * No native engine code runs here; the two arguments are only stored in wwEngine.
     */
    @Implementation
    protected static void JniSetShowingAd( int adBeginningDisplay, int adDidNotDisplay )
    {
        wwEngine.record( "JniSetShowingAd", adBeginningDisplay, adDidNotDisplay );
    }
}
