/*
 * Engine stand-in: records wwHttpUtil's calls into the engine.
 */
package com.quaravik.engine;

import com.quaravik.wwlibandroid.wwHttpUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native engine code runs: each download or HTTP outcome is only stored in wwEngine, never
 * handled.
 */
@Implements( wwHttpUtil.class )
public class ShadowwwHttpUtil
{
    @Implementation
    protected static void JniHandleDownloadComplete( int sessionIndex, byte[] binaryData, String errorMsg )
    {
        wwEngine.record( "JniHandleDownloadComplete", sessionIndex, binaryData, errorMsg );
    }

    @Implementation
    protected static void JniHandleDownloadError( int sessionIndex, int statusCode )
    {
        wwEngine.record( "JniHandleDownloadError", sessionIndex, statusCode );
    }

    @Implementation
    protected static void JniHandleHttpComplete( int sessionIndex, String dataResult )
    {
        wwEngine.record( "JniHandleHttpComplete", sessionIndex, dataResult );
    }

    @Implementation
    protected static void JniHandleHttpError( int sessionIndex, int statusCode )
    {
        wwEngine.record( "JniHandleHttpError", sessionIndex, statusCode );
    }
}
