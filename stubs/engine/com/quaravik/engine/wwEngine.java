/*
 * Stand-in for the game's native engine (not part of this project): it holds the NativeActivity
 * that the host hands the engine when its library loads, and records every call that the Java
 * side makes into the engine through its `native` Jni* methods, by method name, with arguments.
 * The engine's frame loop (wwUtil.dispatchPendingRunnables) is left to the runs and tests.
 */
package com.quaravik.engine;

import android.app.NativeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class wwEngine
{
    /** The activity recorded by NativeActivity.onCreate, as the engine receives it. */
    public static NativeActivity activity;

    private static final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

    public static void record( String name, Object... args )
    {
        calls.add( new Object[] { name, args } );
    }

    /** The argument arrays of each call made to the named Jni method, in order. */
    public static List<Object[]> calls( String name )
    {
        List<Object[]> found = new ArrayList<Object[]>();
        for ( Object[] call : calls )
        {
            if ( call[0].equals( name ) )
                found.add( (Object[]) call[1] );
        }
        return found;
    }

    /** The arguments of the last call made to the named Jni method, or null. */
    public static Object[] last( String name )
    {
        List<Object[]> found = calls( name );
        return found.isEmpty() ? null : found.get( found.size() - 1 );
    }

    public static void reset()
    {
        calls.clear();
    }
}
