/*
 * Stand-in for the Flurry analytics SDK: not the real SDK; nothing is sent. It keeps whether a
 * session is open and writes each session start, end and event to the Android log under the tag
 * "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";
    private static String s_apiKey = null;
    private static boolean s_sessionOpen = false;

    private FlurryAgent()
    {
    }

    // Crash reports are not collected by this stand-in
    public static void setCaptureUncaughtExceptions( boolean capture )
    {
    }

    public static void init( Context context, String apiKey )
    {
        s_apiKey = apiKey;
    }

    public static void onStartSession( Context context )
    {
        onStartSession( context, s_apiKey );
    }

    public static void onStartSession( Context context, String apiKey )
    {
        s_sessionOpen = true;
        Log.i( TAG, "session start " + apiKey );
    }

    public static void onEndSession( Context context )
    {
        s_sessionOpen = false;
        Log.i( TAG, "session end" );
    }

    public static void logEvent( String eventId, Map<String, String> parameters )
    {
        Log.i( TAG, "event " + eventId + " " + new TreeMap<String, String>( parameters ) + ( s_sessionOpen ? " in session" : " outside session" ) );
    }
}
