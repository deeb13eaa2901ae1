/*
 * Gives the common downloader service the full class name of this package's AlarmReceiver, so each
 * of the two names the other.
 */
package com.brararia.astwo;

import com.brararia.sige.CommonDownloaderService;

public class DownloaderService extends CommonDownloaderService {
    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
