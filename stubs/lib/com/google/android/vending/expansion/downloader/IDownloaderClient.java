package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the downloader library: what the download service reports to its client.
 */
public interface IDownloaderClient {

    /** The licence server refused the download. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger aService);

    void onDownloadStateChanged(int aNewState);

    void onDownloadProgress(DownloadProgressInfo aProgress);
}
