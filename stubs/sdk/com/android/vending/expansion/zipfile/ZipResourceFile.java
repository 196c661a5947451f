/*
 * Stand-in for the expansion zip library: not the real library. Reads an expansion file through
 * java.util.zip, so stored and deflated entries both read.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
    public static class ZipEntryRO
    {
        private final String mZipFileName;
        public final String mFileName;
        // -1 when the zip does not hold the entry's CRC.
        public final long mCRC32;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry)
        {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName()
        {
            return mZipFileName;
        }
    }

    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException
    {
        mZip = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries()
    {
        ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (Enumeration<? extends ZipEntry> e = mZip.entries(); e.hasMoreElements(); )
        {
            entries.add(new ZipEntryRO(mZip.getName(), e.nextElement()));
        }
        return entries.toArray(new ZipEntryRO[entries.size()]);
    }

    public InputStream getInputStream(String assetPath) throws IOException
    {
        return mZip.getInputStream(mZip.getEntry(assetPath));
    }
}
