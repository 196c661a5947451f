/*
 * Engine stand-in: the host's part of android.app.NativeActivity.onCreate. The real one loads the
 * engine's native library and hands it the activity; here the activity is recorded in wwEngine
 * and Activity.onCreate runs (Robolectric's own NativeActivity.onCreate fails on its class loader).
 */
package com.quaravik.engine;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements( NativeActivity.class )
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate( Bundle savedInstanceState )
    {
        wwEngine.activity = realNativeActivity;
        reflector( ActivityReflector.class, realNativeActivity ).onCreate( savedInstanceState );
    }

    @ForType( Activity.class )
    interface ActivityReflector
    {
        @Direct
        void onCreate( Bundle savedInstanceState );
    }
}
