/*
 * Each answer goes into Engine.answers before the helper that asks for it is set up, and the main
 * looper is idled after each step so posted callbacks run first.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brararia.ad.fyber.FyberHelper;
import com.brararia.astwo.DownloaderService;
import com.brararia.astwo.GameActivity;
import com.brararia.iap.gpm.Purchases;
import com.brararia.sige.APKExpansionHelper;
import com.brararia.sige.AlertHelper;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example: does the host's part. It launches GameActivity under Robolectric with the
 * engine's stand-in, then makes the engine's startup calls into the helpers, printing the
 * engine's log. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName() + " " + activity.getVersion());

        // Expansion files: none are on this device, and the user has granted storage.
        Engine.answers.put("activityClass", GameActivity.class.getName());
        Engine.answers.put("downloadServiceClass", DownloaderService.class.getName());
        // Keyed by the whole call as Engine.answer writes it: [false] trimmed to false gives
        // expansionFileVersion(false), so only the main file's query gets the version code.
        Engine.answers.put("expansionFileVersion(false)", activity.getVersionCode());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<DownloaderService> service = Host.downloaderService(activity.getApplication());
        Constructor<APKExpansionHelper> expansionHelper = APKExpansionHelper.class.getDeclaredConstructor(Activity.class);
        expansionHelper.setAccessible(true);
        expansionHelper.newInstance(activity).setup();
        idle();
        service.startCommand(0, 1);
        idle();

        // Billing: the device has the store, and the engine takes its key.
        PackageInfo store = new PackageInfo();
        store.packageName = OpenIabHelper.GOOGLE_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(store);
        Engine.answers.put("checkPK", true);
        Purchases purchases = new Purchases(activity);
        purchases.setup("{\"com.google.play\": {\"key\": \"KEY\", \"mapping\": {\"coins\": \"store.coins\"}}}");
        idle();
        purchases.registerPurchase("coins");
        purchases.requestInfo();
        idle();

        FyberHelper ads = new FyberHelper(activity);
        ads.setup("{\"app_id\": \"1234\"}");
        ads.addAdvertisement("interstitial", "{}");
        ads.addAdvertisement("rewarded", "{\"revardedVideo\": true, \"currency\": \"coins\", \"ammount\": 10}");
        idle();
        ads.cache("interstitial");
        ads.cache("rewarded");
        idle();
        System.out.println("ads available: " + ads.contentAvailable("interstitial") + ", " + ads.contentAvailable("rewarded"));

        AlertHelper alert = new AlertHelper(activity);
        alert.show("Welcome", "The engine has started.");
        idle();
        alert.close();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
