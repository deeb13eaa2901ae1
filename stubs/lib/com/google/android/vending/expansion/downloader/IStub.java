package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the downloader library: a client's connection to the download service.
 */
public interface IStub {

    Messenger getMessenger();

    void connect(Context aContext);

    void disconnect(Context aContext);
}
