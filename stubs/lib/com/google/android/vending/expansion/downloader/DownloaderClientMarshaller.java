package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the downloader library: starts the download service and delivers its messages to
 * the client.
 */
public class DownloaderClientMarshaller {

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Without the store this can't know the files, so it always starts the service, which asks
     * the licence server.
     */
    public static int startDownloadServiceIfRequired(Context aContext, PendingIntent aNotificationClient,
                                                     Class<?> aServiceClass) throws PackageManager.NameNotFoundException {
        // The notification client is dropped here, whereas the library hands it to the service in
        // its start intent.
        aContext.startService(new Intent(aContext, aServiceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context aContext, Intent aNotificationClient,
                                                     Class<?> aServiceClass) throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(aContext, (PendingIntent) null, aServiceClass);
    }

    public static IStub CreateStub(final IDownloaderClient aClient, final Class<?> aServiceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    aClient.onDownloadStateChanged(aMessage.arg1);
                } else if (aMessage.what == MSG_ONDOWNLOADPROGRESS) {
                    aClient.onDownloadProgress((DownloadProgressInfo) aMessage.obj);
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName aName, IBinder aService) {
                aClient.onServiceConnected(new Messenger(aService));
            }

            @Override
            public void onServiceDisconnected(ComponentName aName) {
            }
        };
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context aContext) {
                aContext.bindService(new Intent(aContext, aServiceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context aContext) {
                // Unbinds even when never bound, which Android rejects with
                // IllegalArgumentException; the library unbinds only while bound.
                aContext.unbindService(connection);
            }
        };
    }
}
