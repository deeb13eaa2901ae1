package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the downloader library: sends a client's requests to the download service as
 * messages.
 */
public class DownloaderServiceMarshaller {

    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;

    public static IDownloaderService CreateProxy(final Messenger aService) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger aClient) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, aClient);
            }

            @Override
            public void setDownloadFlags(int aFlags) {
                send(MSG_SET_DOWNLOAD_FLAGS, aFlags, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            private void send(int aWhat, int aArg, Messenger aReplyTo) {
                // Flags go in arg1 and the client messenger in replyTo, whereas the library packs
                // both into the message's data Bundle.
                Message message = Message.obtain(null, aWhat, aArg, 0);
                message.replyTo = aReplyTo;
                try {
                    aService.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
