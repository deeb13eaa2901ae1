package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the downloader library: the progress over all files being downloaded.
 */
public class DownloadProgressInfo {

    public long mOverallTotal;
    public long mOverallProgress;
}
