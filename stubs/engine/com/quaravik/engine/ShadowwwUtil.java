/*
 * Engine stand-in: the engine answers wwUtil with the activity it was handed.
 */
package com.quaravik.engine;

import android.app.NativeActivity;

import com.quaravik.wwlibandroid.wwUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements( wwUtil.class )
public class ShadowwwUtil
{
    @Implementation
    protected static NativeActivity JniGetNativeActivity()
    {
        return wwEngine.activity;
    }
}
