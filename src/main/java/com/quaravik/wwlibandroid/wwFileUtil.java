/*
 * File helpers for the expansion files: the app's internal files folder as a path, and the bytes
 * free there. Expansion unpacking writes its pak files into that folder.
 */
package com.quaravik.wwlibandroid;

import android.content.Context;
import android.os.StatFs;

public class wwFileUtil
{
    public static String GetInternalStorageDir(Context context)
    {
        return context.getFilesDir().getAbsolutePath();
    }

    public static long GetAvailableInternalMemorySize()
    {
        // Measured on the files folder of the activity that native code runs in.
        StatFs stat = new StatFs(GetInternalStorageDir(wwUtil.GetNativeActivity()));
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
