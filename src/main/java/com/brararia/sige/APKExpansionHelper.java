/*
 * Makes sure the app's main and patch expansion files are present and valid before the opened zip
 * is handed to native code, and downloads them through the expansion downloader library when they
 * are not. setup() must run first: it fills both ExpansionInfo slots and loads the service and
 * activity classes named by native code. It then connects the client stub and either calls
 * ready(), starts the download, or first asks for storage permission on API 23 and later.
 * Permission answers come back through the PermissionsHelper.IListener methods. Download progress
 * and state arrive through the IDownloaderClient callbacks, which end in ready() or a
 * downloadStopped() code sent to native code.
 */
package com.brararia.sige;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Messenger;
import android.provider.Settings;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APKExpansionHelper implements IDownloaderClient, PermissionsHelper.IListener {

    private static final Logger LOG = LoggerFactory.getLogger(APKExpansionHelper.class);

    // 1 - SIZE 10 - CRC
    private static int ValidationSize = 1;
    /**
     * Both values are passed to validateExpansionFile as aValidation. The size level is used for
     * files already on disk, and the CRC level is used after a download completes or when the
     * service reports that nothing needs downloading.
     */
    private static int ValidationCRC  = 10;

    private Activity m_activity;

    private IDownloaderService m_remoteService       = null;
    private IStub              m_downloaderClientStub= null;

    private Class<?> m_downloadServiceClass;
    private Class<?> m_activityClass;

    private int m_currentDownloadIndex = -1;

    /**
     * Per-file state. A version of 0 means no file of this kind is expected, fileName is the path
     * where the downloader saves the file, and ready holds the latest validation result.
     */
    private class ExpansionInfo {

        public int     version = 0;
        public boolean patch   = false;

        public String  fileName = "";
        public boolean ready    = false;
    }

    APKExpansionHelper(Activity aActivity) {

        m_activity = aActivity;
    }

    /**
     * Slot 0 is the main file and slot 1 is the patch. Both stay null until setup() creates them,
     * so every method that reads this array depends on setup() having run.
     */
    private ExpansionInfo[] m_expansions = new ExpansionInfo[2];

    /**
     * Opens the main and patch files as one ZipResourceFile, passing each slot's version (0 for a
     * kind that is not expected), and hands it to native code. An IOException is only logged, and
     * resourceReady() is then not called.
     */
    public void ready() {

        try {

            ZipResourceFile file = APKExpansionSupport.getAPKExpansionZipFile(
                m_activity, m_expansions[0].version, m_expansions[1].version);

            resourceReady(file);

        } catch (IOException exc) {
            LOG.error("Can't open zip expansion file.");
        }
    }

    private void downloadExpansion() {

        LOG.debug("Try to download expansions");

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    // Build an Intent to start this activity from the Notification
                    Intent notifierIntent = new Intent(m_activity, m_activityClass);
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take
                    // this intent's data, so the download notification reopens m_activityClass.
                    PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Start the download service (if required)
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                        m_activity, pendingIntent, m_downloadServiceClass);

                    // Native code is told the download started before the result is checked, so it
                    // hears this even when no download turns out to be needed.
                    downloadStarted();

                    // Download has started; progress is reported through the client callbacks
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // Any other result means the service is now fetching files, and the flow
                        // continues in onDownloadStateChanged().
                        return;
                    }

                    // With NO_DOWNLOAD_REQUIRED the files should already be on disk, so they are
                    // checked at the CRC level; if that check fails, the activity is finished.
                    if (!expansionFilesDelivered(ValidationCRC)) { // should never get called
                        LOG.error("Logic error. We try to download expansion files but file doesn't exists.");
                        m_activity.finish();
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Thrown by the start call when the package lookup fails; the activity is
                    // finished because no download can be started.
                    LOG.error("Cannot find own package! MAYDAY!");
                    m_activity.finish();
                }
            }
        });
    }

    /**
     * Makes the same choice as setup() minus the permission branch: it opens the files if they are
     * valid at the size level and downloads them otherwise.
     */
    private void checkAndDownload() {

        if (expansionFilesDelivered(ValidationSize)) {
            ready();
        } else {
            downloadExpansion();
        }
    }

    @Override
    public void onPermissionGranted(String permission) {

        LOG.debug("onPermissionGranted");

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                checkAndDownload();
            }
        });
    }

    @Override
    public void onPermissionDenied(String permission) {

        LOG.debug("onPermissionDenied");

        downloadStopped(STATE_NO_PERMISSIONS);
    }

    /**
     * Created only in setup(), on API 23 and later when the files are not valid. Until then
     * proceed() returns at once.
     */
    private PermissionsHelper m_permissionHelper = null;
    private static int STATE_NO_PERMISSIONS = 100;

    /**
     * Requests WRITE_EXTERNAL_STORAGE directly, without the rationale check. That permission is in
     * PermissionsHelper's list, so the usual result is PERMISSIONS_REQUEST and the answer arrives
     * through onPermissionGranted or onPermissionDenied; any other result stops the flow with
     * STATE_NO_PERMISSIONS.
     */
    public void proceed() {

        if (m_permissionHelper == null) return;

        m_activity.runOnUiThread(new Runnable() {

            public void run() {

                int state = m_permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (state == PermissionsHelper.PERMISSIONS_REQUEST) return;

                LOG.error("Logical error. proceed()");

                downloadStopped(STATE_NO_PERMISSIONS);
            }
        });
    }

    public void setup() {

        // The slots are created here, before the runnable is posted, so they exist by the time any
        // check reads them.
        m_expansions[0] = new ExpansionInfo();
        m_expansions[1] = new ExpansionInfo();

        m_expansions[1].patch = true;

        // Captured so the inner Runnable can pass this helper, not itself, to the stub and the
        // permission helper.
        final APKExpansionHelper self = this;

        m_activity.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // The class names come from native code. If either class cannot be loaded, the
                    // stack trace is printed and setup stops, leaving versions and file names
                    // unset.
                    m_downloadServiceClass = m_activity.getClassLoader().loadClass(downloadServiceClass());
                    m_activityClass        = m_activity.getClassLoader().loadClass(activityClass());

                    // Create stub for our service's client
                    m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(self, m_downloadServiceClass);

                    // Connects the stub at once; onServiceConnected() later registers it with the
                    // service.
                    start();

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                for (ExpansionInfo info : m_expansions) {

                    // Native code supplies the version for each kind. A version of 0 skips the
                    // slot, which keeps an empty fileName and is ignored by
                    // expansionFilesDelivered().
                    info.version = expansionFileVersion(info.patch);

                    if (info.version == 0) {
                        LOG.debug("Skip expansion file {}", info.patch ? "patch" : "main");

                        continue;
                    }

                    // The boolean argument selects main (true) or patch (false), and
                    // generateSaveFileName turns the name into the path where the downloader
                    // stores the file.
                    String expPackageFileName = Helpers.getExpansionAPKFileName(m_activity, info.patch == false, info.version);
                    info.fileName = Helpers.generateSaveFileName(m_activity, expPackageFileName);

                    LOG.debug("Expansion file: " + info.fileName);
                }

                // File check. Try to download (if need) and start if ready.
                if (expansionFilesDelivered(ValidationSize)) {

                    // Files already on disk and valid at the size level are opened at once.
                    ready();

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    // Below API 23, storage permission is granted at install time, so the download
                    // starts directly.
                    downloadExpansion();

                } else {

                    LOG.debug("Try to check permissions");

                    // Constructing the helper also makes this object the static listener for
                    // permission results.
                    m_permissionHelper = new PermissionsHelper(m_activity, self);

                    int state = m_permissionHelper.requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (state == PermissionsHelper.PERMISSION_NEED_EXPLANATION) {

                        // Native code shows the rationale; proceed() can then issue the request
                        // without the rationale check.
                        showExplanation();

                    } else if (state == PermissionsHelper.PERMISSIONS_REQUEST) {

                        // Wait for the permission callback

                    } else if (state == PermissionsHelper.PERMISSION_INVALID) {

                        downloadStopped(STATE_NO_PERMISSIONS);

                    } else {
                        // The remaining result is PERMISSION_GRANTED, so the download starts
                        // without asking.
                        downloadExpansion();
                    }
                }
            }
        });
    }

    /**
     * Does nothing until setup() has created the stub.
     */
    public void start() {

        if (m_activity == null) return;

        if (m_downloaderClientStub != null) {
            m_downloaderClientStub.connect(m_activity);
        }
    }

    /**
     * Any exception from disconnect is ignored.
     */
    public void stop() {

        if (m_activity == null) return;

        try {

            if (m_downloaderClientStub != null) {
                m_downloaderClientStub.disconnect(m_activity);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Validates each expected file that exists at the given level, deletes any that fail, and
     * reports whether all expected files are ready. A missing file keeps its previous ready value.
     * Example: a valid main file with a patch version of 0 gives true from slot 0 alone; if a
     * patch version of 2 is also expected and that file is invalid, the file is deleted and the
     * result is false.
     */
    private boolean expansionFilesDelivered(int aValidation) {

        for (ExpansionInfo info : m_expansions) {

            if (info.version != 0) {

                File expansionFile = new File(info.fileName);

                if (expansionFile.exists() == false) {
                    continue;
                }

                info.ready = validateExpansionFile(info.fileName, info.patch, aValidation);

                if (info.ready == false) {

                    LOG.error("Expansion file '{}' is invalid!", info.fileName);

                    // After deletion, later checks find the file missing rather than invalid.
                    expansionFile.delete();
                }
            }
        }

        boolean value = m_expansions[0].ready;

        // The patch only counts when it is expected, while the main slot's ready flag is always
        // part of the result.
        if (m_expansions[1].version > 0) {
            value = value & m_expansions[1].ready;
        }

        return value;
    }

    @Override
    public void onServiceConnected(Messenger aService) {

        m_remoteService = DownloaderServiceMarshaller.CreateProxy(aService);

        m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
    }

    /**
     * Implemented in native code. These supply the per-kind version and the class names used in
     * setup(), and validate a file at a given level.
     */
    private static native int  expansionFileVersion(boolean aPatch);
    private static native String activityClass();

    private static native String downloadServiceClass();

    private static native boolean validateExpansionFile(String aFileName, boolean aPatch, int aValidation);

    /**
     * Reports to native code about the download flow and the opened resource.
     */
    private static native void downloadStarted();
    private static native void downloadStopped(int aState);
    private static native void downloadProgress(long aTotal, long aCurrent);
    private static native void resourceReady(ZipResourceFile aFile);
    private static native void showExplanation();

    // =============================================================================================

    static private final int NOTIFICATION_ID = "DownloadNotification".hashCode();

    /**
     * Receives state changes during a file download (downloader state codes).
     */
    @Override
    public void onDownloadStateChanged(int newState) {

        // A completed download is checked again at the CRC level before the files are opened. If
        // that check fails, the notification with NOTIFICATION_ID is cancelled and native code
        // gets code 31. States 7, 12, 14, 15, 16, 18 and 19 go unchanged to downloadStopped(), 8
        // and 9 bring up the action dialog, and all other states are ignored.
        switch (newState) {
            case 5: // completed

                if (expansionFilesDelivered(ValidationCRC)) {
                    ready();
                    break;
                }

                NotificationManager notificationManager = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(NOTIFICATION_ID);
                }

                downloadStopped(31);
                break;

            case 7:
            case 12:
            case 14:

                downloadStopped(newState);

                break;

            case 8:
            case 9:

                showActionDialog();

                break;

            case 15:
            case 16:
            case 18:
            case 19:

                downloadStopped(newState);

                break;

            default:

                break;
        }
    }

    /**
     * Shows a list that the back key cannot close, with Wi-Fi settings, continue and close. The
     * item index passed to onClick matches the position in actions.
     */
    private void showActionDialog() {

        final String[] actions = new String[3];

        actions[0] = m_activity.getResources().getString(R.string.wifi_settings);
        actions[1] = m_activity.getResources().getString(R.string.button_continue);
        actions[2] = m_activity.getResources().getString(R.string.button_close);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(m_activity);
        builderSingle.setTitle(m_activity.getResources().getText(R.string.wifi_disabled));

        builderSingle.setItems(actions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {

                    m_activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); // Launch wi-fi settings page

                } else if (item == 1) {

                    ConnectivityManager connManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (connManager != null) {

                        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        // With no connected Wi-Fi network, the service is allowed to use cellular
                        // data before it is asked to continue. This needs onServiceConnected() to
                        // have set m_remoteService.
                        if (mWifi == null || mWifi.isConnected() == false) {
                            m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        }
                    }

                    m_remoteService.requestContinueDownload();
                }

                // Every choice ends here; close (item 2) only dismisses the dialog.
                dialog.dismiss();
            }
        });

        builderSingle.setCancelable(false);
        builderSingle.show();
    }

    /**
     * Forwards the overall download progress to the native side.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        downloadProgress(progress.mOverallTotal, progress.mOverallProgress);
    }
}
