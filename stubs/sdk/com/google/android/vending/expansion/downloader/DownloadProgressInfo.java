/*
 * Stand-in for the Play expansion downloader library: not the real library. One progress report:
 * bytes in all, bytes done, milliseconds left and speed in bytes per millisecond.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
