package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the downloader library: what a client asks of the download service.
 */
public interface IDownloaderService {

    /** Lets the download go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void onClientUpdated(Messenger aClient);

    void setDownloadFlags(int aFlags);

    void requestContinueDownload();
}
