package com.brararia.sige;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Base of the game's expansion download service. Subclasses give getAlarmReceiverClassName().
 */
public abstract class CommonDownloaderService extends DownloaderService {
}
