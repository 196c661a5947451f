/*
 * Stand-in for the Play expansion downloader library: not the real library. Names and finds the
 * expansion files in <external storage>/Android/obb/<package>/.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
    }

    // A fileSize of 0 asks only whether the file is there; any other size must match.
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File f = new File(generateSaveFileName(c, fileName));
        if (f.isFile() && (fileSize == 0 || f.length() == fileSize))
        {
            return true;
        }
        if (deleteFileOnMismatch)
        {
            f.delete();
        }
        return false;
    }

    public static void deleteFile(String path)
    {
        new File(path).delete();
    }
}
