/*
 * Engine stand-in: records wwPictureUtil's call into the engine.
 */
package com.quaravik.engine;

import com.quaravik.wwlibandroid.wwImageUtil;
import com.quaravik.wwlibandroid.wwPictureUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The picked image reaches no native engine code here.
 */
@Implements( wwPictureUtil.class )
public class ShadowwwPictureUtil
{
    @Implementation
    protected static void JniPicturePicked( wwImageUtil.wwRawImageData rawData )
    {
        wwEngine.record( "JniPicturePicked", rawData );
    }
}
