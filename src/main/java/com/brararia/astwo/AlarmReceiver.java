/*
 * Supplies this package's DownloaderService as the service class the common alarm receiver asks
 * for.
 */
package com.brararia.astwo;

import com.brararia.sige.CommonAlarmReceiver;

public class AlarmReceiver extends CommonAlarmReceiver {
    @Override
    public Class<?> downloadServiceClass() {
        return DownloaderService.class;
    }
}
