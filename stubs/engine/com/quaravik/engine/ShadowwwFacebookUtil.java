/*
 * Engine stand-in: records wwFacebookUtil's calls into the engine.
 */
package com.quaravik.engine;

import com.quaravik.wwlibandroid.wwFacebookUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method here only stores its name and arguments in wwEngine, and no native engine code runs,
 * so nothing answers or acts on these session, Graph, dialog and user calls.
 */
@Implements( wwFacebookUtil.class )
public class ShadowwwFacebookUtil
{
    @Implementation
    protected static void JniSessionStateChanged( int sessionState )
    {
        wwEngine.record( "JniSessionStateChanged", sessionState );
    }

    @Implementation
    protected static void JniHandleGraphGetComplete( int sessionIndex, String data, int error_code )
    {
        wwEngine.record( "JniHandleGraphGetComplete", sessionIndex, data, error_code );
    }

    @Implementation
    protected static void JniHandleDeeplink( String deeplink )
    {
        wwEngine.record( "JniHandleDeeplink", deeplink );
    }

    @Implementation
    protected static void JniHandleRequestMessageComplete( boolean success, String[] requestUserIdArray )
    {
        wwEngine.record( "JniHandleRequestMessageComplete", success, requestUserIdArray );
    }

    @Implementation
    protected static void JniHandlePermissionRequestComplete( boolean success )
    {
        wwEngine.record( "JniHandlePermissionRequestComplete", success );
    }

    @Implementation
    protected static void JniHandlePublishMessageComplete( boolean success )
    {
        wwEngine.record( "JniHandlePublishMessageComplete", success );
    }

    @Implementation
    protected static void JniHandleRequestNotificationComplete( String[] notinfo )
    {
        wwEngine.record( "JniHandleRequestNotificationComplete", (Object) notinfo );
    }

    @Implementation
    protected static void JniHandleFriendSelectorComplete()
    {
        wwEngine.record( "JniHandleFriendSelectorComplete" );
    }

    @Implementation
    protected static void JniSetUserInfo( String[] userinfo )
    {
        wwEngine.record( "JniSetUserInfo", (Object) userinfo );
    }

    @Implementation
    protected static void JniAddSelectedFriendUserInfo( String[] userinfo )
    {
        wwEngine.record( "JniAddSelectedFriendUserInfo", (Object) userinfo );
    }
}
