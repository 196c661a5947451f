/*
 * Gives native code typed get and set access to one private SharedPreferences file,
 * "MyPreferences", taken from the activity that wwUtil.GetNativeActivity returns. Every call
 * fetches the preferences object again, so that activity must be available whenever any method
 * runs. Setters commit synchronously, so a value is on disk when the call returns and a following
 * getter sees it. Getters return the supplied default when the key is absent. Reading a key as a
 * different type than it was stored as throws ClassCastException.
 */
package com.quaravik.wwlibandroid;

import android.app.Activity;
import android.content.SharedPreferences;

public class wwSharedPreferencesUtil
{
    /**
     * Throwing here blocks instantiation, even through reflection; the class is used only through
     * its static methods.
     */
    private wwSharedPreferencesUtil()
    {
        throw new AssertionError();
    }

    public static boolean GetBool(String key, boolean defaultValue)
    {
        // The file name must be identical in every method; changing it in only one place would
        // split the stored values across two files.
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static float GetFloat(String key, float defaultValue)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        return settings.getFloat(key, defaultValue);
    }

    public static int GetInt(String key, int defaultValue)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static long GetLong(String key, long defaultValue)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    public static String GetString(String key, String defaultValue)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    public static void SetBool(String key, boolean value)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean(key, value);
        // commit blocks the calling thread until the write finishes. Its success result is
        // discarded.
        preferencesEditor.commit();
    }

    public static void SetFloat(String key, float value)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putFloat(key, value);
        preferencesEditor.commit();
    }

    public static void SetInt(String key, int value)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putInt(key, value);
        preferencesEditor.commit();
    }

    public static void SetLong(String key, long value)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putLong(key, value);
        preferencesEditor.commit();
    }

    public static void SetString(String key, String value)
    {
        SharedPreferences settings = wwUtil.GetNativeActivity().getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.commit();
    }
}
