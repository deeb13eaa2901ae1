package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.brararia.astwo.DownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out: the download service that the app binds to is
 * created, and its binder is what a bind gets. The caller runs its start command once the app has
 * started it.
 */
public final class Host {

    public static ServiceController<DownloaderService> downloaderService(Application aApplication) {
        ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class).create();
        shadowOf(aApplication).setComponentNameAndServiceForBindService(
            new ComponentName(aApplication, DownloaderService.class), service.get().onBind(null));
        return service;
    }
}
