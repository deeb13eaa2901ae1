package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the downloader library's service: it takes its client's messenger and flags, and
 * on start or "continue" asks the store's licence server for the files' locations. The licence
 * server's stand-in always refuses, so the client is told STATE_FAILED_UNLICENSED.
 */
public abstract class DownloaderService extends Service {

    private Messenger m_client = null;
    private int m_flags = 0;
    private int m_state = 0;

    private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message aMessage) {
            switch (aMessage.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    m_client = aMessage.replyTo;
                    report();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // Flags are kept but never read, so allowing FLAGS_DOWNLOAD_OVER_CELLULAR
                    // changes nothing in this stub, unlike the library, whose service holds back a
                    // download on a mobile network until that flag is set.
                    m_flags = aMessage.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestFiles();
                    break;
                default:
                    break;
            }
        }
    });

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent aIntent) {
        return m_messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        requestFiles();
        return START_NOT_STICKY;
    }

    private void requestFiles() {
        if (!licensed()) {
            m_state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        }
        report();
    }

    /**
     * The store's licence server's stand-in: it always refuses.
     */
    private boolean licensed() {
        return false;
    }

    private void report() {
        if (m_client == null || m_state == 0) {
            return;
        }
        try {
            m_client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, m_state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
