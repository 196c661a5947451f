/*
 * Static helpers that connect native code to Android: device and locale queries, memory size,
 * connectivity checks, opening a URL, traced logging and a job queue. The activity comes from
 * native code through JniGetNativeActivity. runOnMainThread only enqueues a job. Jobs run in FIFO
 * order on whatever thread calls dispatchPendingRunnables, at most five per call.
 */
package com.quaravik.wwlibandroid;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class wwUtil 
{
    private static final int RUNNABLES_PER_FRAME = 5;
    private static ConcurrentLinkedQueue<Runnable> jobs = new ConcurrentLinkedQueue<Runnable>();

    private wwUtil() {
        throw new AssertionError();
    }

    /**
     * Percent escapes are decoded as UTF-8, and "+" becomes a space. If decoding fails, the method
     * returns an empty string instead of throwing.
     */
    public static String ConvertToUnicodeStringUsingPercentEscapes(String val) 
    {
        String res = "";
        try 
        {
            res = URLDecoder.decode(val, "UTF-8");
        } 
        catch (Exception e)
        {
        }
        
        return res;
    }

    public static String GetDeviceModel()
    {
        return Build.MODEL;
    }

    public static String GetDeviceProduct()
    {
        return Build.PRODUCT;
    }

    public static String GetDeviceSdk()
    {
        return Build.VERSION.SDK;
    }

    public static int GetDeviceSdkId()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String GetDeviceType()
    {
        return Build.DEVICE;
    }
    
    public static wwExpansionActivity GetExpansionActivity()
    {
        // Throws ClassCastException if the activity supplied by native code is not a
        // wwExpansionActivity.
        return (wwExpansionActivity) JniGetNativeActivity();
    }

    public static String GetLanguageCode()
    {
        String s = Locale.getDefault().getLanguage();
        // For Chinese, the full locale, such as zh_CN, is returned so that regional variants can
        // be told apart. Every other language returns only its language code.
        if (s.equals("zh"))
        {
            return Locale.getDefault().toString();
        }
        return Locale.getDefault().getLanguage();
    }

    public static NativeActivity GetNativeActivity()
    {
        return JniGetNativeActivity();
    }
    
    /**
     * Reads the first line of /proc/meminfo and takes the second whitespace-separated field, which
     * is in kB, then converts it to bytes. For example, 377604 kB becomes 386666496. The method
     * returns 0 if the file cannot be read.
     */
    public static int GetTotalDeviceMemory()
    {
      int total = 0;
      try
      {
          // /proc/meminfo has something like: MemTotal:        377604 kB
          FileReader fstream = new FileReader("/proc/meminfo");
          BufferedReader in = new BufferedReader(fstream, 8192);
          String load = in.readLine();

          // Get the Number value from the string
          String[] splitStr = load.split("\\s+");
          total = Integer.valueOf(splitStr[1]);
          // The engine takes an int: above 2 GB the byte count is capped rather than wrapped.
          total = (int) Math.min(total * 1024L, Integer.MAX_VALUE);
          in.close();
      }
      catch (IOException ex)
      {
          // Invalid file/Bad values
      }
      return total;
    }

    public static boolean HasNetworkConnectivity(NativeActivity p_activity)
    {
        ConnectivityManager connMgr = (ConnectivityManager) p_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no connectivity.
        if (connMgr == null)
        {
            return false;
        }
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if ((activeNetwork != null) && activeNetwork.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // This will return if the Network is connected / connecting OR not.
    public static boolean HasNetworkConnectivityOrConecting(NativeActivity p_activity)
    {
        ConnectivityManager connMgr = (ConnectivityManager) p_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
        {
            return false;
        }
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // Unlike HasNetworkConnectivity, this also returns true while a connection is still being
        // set up.
        if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static native NativeActivity JniGetNativeActivity();

    public static void OpenURL(NativeActivity p_activity, String url)
    {
        // With FLAG_ACTIVITY_NO_HISTORY, the viewer is dropped from the back stack once the user
        // leaves it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
        p_activity.startActivity(browserIntent);
    }

    public static void SuspendNativeActivity(NativeActivity p_activity)
    {
        // Passing true moves the whole task to the back, even if this activity is not the task's
        // root.
        p_activity.moveTaskToBack(true);
    }

    public static void Trace(String message)
    {
        // Logging is gated on wwActivity.TraceEnabled, and everything is written under the tag
        // "wwTRACE".
        if (wwActivity.TraceEnabled())
        {
            Log.d("wwTRACE", message);
        }
    }

    public static void TraceError(String message)
    {
        if (wwActivity.TraceEnabled())
        {
            Log.e("wwTRACE", message);
        }
    }
    
    public static void dispatchPendingRunnables()
    {
        // The cap of five bounds the work done per call. Jobs beyond that, including any queued by
        // the jobs being run, wait for the next call.
        int counter = RUNNABLES_PER_FRAME;
        while (counter > 0)
        {
            Runnable r = jobs.poll();
            if (r == null) break;
            r.run();
            counter--;
        }
    }
    
    public static void runOnMainThread(Runnable runnable)
    {
        // The queue is an unbounded lock-free queue, so adding never blocks and can be done from
        // any thread.
        jobs.add(runnable);
    }
}
