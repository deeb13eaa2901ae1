/*
 * When its broadcast arrives, asks the expansion downloader library to start the download service
 * named by the subclass's downloadServiceClass(), if the library finds that the download is still
 * needed.
 */
package com.brararia.sige;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts the expansion download when the downloader's alarm fires. Subclasses name their
 * download service.
 */
public abstract class CommonAlarmReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(CommonAlarmReceiver.class);

    public abstract Class<?> downloadServiceClass();

    @Override
    public void onReceive(Context aContext, Intent aIntent) {

        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(aContext, aIntent, downloadServiceClass());
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException from the package lookup is logged and dropped, so onReceive
            // returns normally.
            LOG.error("Can't restart the download service.");
        }
    }
}
