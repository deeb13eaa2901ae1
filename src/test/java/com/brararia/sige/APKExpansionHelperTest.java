/*
 * Robolectric tests of APKExpansionHelper. The helper looks for the game's expansion files in the
 * OBB directory and hands a valid one to Engine as a ZipResourceFile. Otherwise it asks for
 * storage permission and starts the downloader service. Engine.answers supplies the activity and
 * service class names, the expected file versions and whether validation passes. The download
 * state and progress callbacks are driven directly, and the service runs through the
 * ServiceController that Host returns. Each test checks the resulting Engine calls, started
 * services, bindings, permission requests and dialogs.
 */
package com.brararia.sige;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.astwo.AlarmReceiver;
import com.brararia.astwo.DownloaderService;
import com.brararia.astwo.GameActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import engine.Engine;
import engine.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class APKExpansionHelperTest {

    private GameActivity m_activity;
    private Application m_application;
    private ServiceController<DownloaderService> m_service;
    private APKExpansionHelper m_helper;
    private File m_main;

    @Before
    public void setUp() {
        Engine.reset();
        // The helper asks Engine for these class names and for main file version 3, which gives
        // the file name main.3.com.brararia.sige.obb used below.
        Engine.answers.put("activityClass", GameActivity.class.getName());
        Engine.answers.put("downloadServiceClass", DownloaderService.class.getName());
        Engine.answers.put("expansionFileVersion(false)", 3);
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_application = m_activity.getApplication();
        // Host gives the controller for the DownloaderService that the helper will start, so the
        // test can run its command.
        m_service = Host.downloaderService(m_application);
        m_helper = new APKExpansionHelper(m_activity);
        m_main = new File(m_activity.getObbDir(), "main.3.com.brararia.sige.obb");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeMain() throws IOException {
        // Writes a real zip with one entry, so the ZipResourceFile that Engine receives can be
        // read back.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(m_main))) {
            zip.putNextEntry(new ZipEntry("level.txt"));
            zip.write("main".getBytes());
        }
    }

    private void setupWithoutFiles() {
        // With the permission granted up front, setup goes straight to checking the files.
        shadowOf(m_application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        m_helper.setup();
        idle();
    }

    @Test
    public void deliveredFilesGoToTheEngineAsAZip() throws IOException {
        writeMain();
        Engine.answers.put("validateExpansionFile", true);
        m_helper.setup();
        idle();
        // Validation gets the path, false for the main file, and 1; the file's contents reach
        // resourceReady through the zip.
        assertArrayEquals(new Object[]{ m_main.getPath(), false, 1 }, Engine.lastArgs.get("validateExpansionFile"));
        ZipResourceFile zip = (ZipResourceFile) Engine.lastArgs.get("resourceReady")[0];
        assertEquals("main", new String(zip.getInputStream("level.txt").readAllBytes()));
        // A valid file needs no download.
        assertFalse(Engine.calls.contains("downloadStarted()"));
    }

    @Test
    public void missingFilesStartTheServiceWhichReportsUnlicensed() throws IOException {
        // The main file is there, but the patch that the engine names is not.
        writeMain();
        Engine.answers.put("validateExpansionFile", true);
        Engine.answers.put("expansionFileVersion(true)", 2);
        setupWithoutFiles();
        // Only the patch that expansionFileVersion(true) names is missing, and that alone starts
        // the download.
        assertEquals("downloadStarted()", Engine.calls.get(Engine.calls.size() - 1));
        shadowOf(m_application).getNextStartedService(); // the bind
        // The second started service runs the download; the outcome of its command reaches Engine
        // as downloadStopped(15).
        Intent started = shadowOf(m_application).getNextStartedService();
        assertEquals(new ComponentName(m_application, DownloaderService.class), started.getComponent());
        m_service.withIntent(started).startCommand(0, 1);
        idle();
        assertEquals("downloadStopped(15)", Engine.calls.get(Engine.calls.size() - 1));
    }

    @Test
    public void permissionResultsStopOrStartTheDownload() {
        m_helper.setup();
        // Setup without the permission requests it with code 10334. A denial then reaches Engine
        // as downloadStopped(100), and a later grant starts the download.
        assertEquals(10334, shadowOf(m_activity).getLastRequestedPermission().requestCode);
        m_activity.onRequestPermissionsResult(10334, new String[]{ WRITE_EXTERNAL_STORAGE }, new int[]{ PERMISSION_DENIED });
        m_activity.onRequestPermissionsResult(10334, new String[]{ WRITE_EXTERNAL_STORAGE }, new int[]{ PERMISSION_GRANTED });
        idle();
        // The first four calls come from setup.
        assertEquals(List.of("downloadStopped(100)", "downloadStarted()"), Engine.calls.subList(4, 6));
    }

    @Test
    public void anExplanationComesBeforeTheRequestThatProceedMakes() {
        // proceed before setup requests nothing. Once the rationale should be shown, setup asks
        // Engine for an explanation instead of requesting, and only the next proceed makes the
        // request.
        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        m_helper.proceed();
        m_helper.setup();
        assertEquals("showExplanation()", Engine.calls.get(Engine.calls.size() - 1));
        assertNull(shadowOf(m_activity).getLastRequestedPermission());
        m_helper.proceed();
        assertEquals(10334, shadowOf(m_activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aCompletedDownloadIsCheckedAgain() throws IOException {
        setupWithoutFiles();
        writeMain();
        // State 5 makes the helper check the files again. An invalid file is deleted and reported
        // as downloadStopped(31).
        m_helper.onDownloadStateChanged(5);
        assertFalse(m_main.exists());
        assertEquals("downloadStopped(31)", Engine.calls.get(Engine.calls.size() - 1));

        writeMain();
        Engine.answers.put("validateExpansionFile", true);
        m_helper.onDownloadStateChanged(5);
        // The recheck passes 10 where the first setup passed 1.
        assertArrayEquals(new Object[]{ m_main.getPath(), false, 10 }, Engine.lastArgs.get("validateExpansionFile"));
        assertEquals(ZipResourceFile.class, Engine.lastArgs.get("resourceReady")[0].getClass());
    }

    @Test
    public void stoppedStatesAndProgressReachTheEngine() {
        // State 2 reaches nothing. Each other state reaches Engine as downloadStopped with the
        // same number, and progress is passed as total then done.
        for (int state : new int[]{ 2, 7, 12, 14, 15, 16, 18, 19 }) {
            m_helper.onDownloadStateChanged(state);
        }
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 100;
        progress.mOverallProgress = 40;
        m_helper.onDownloadProgress(progress);
        assertEquals(List.of("downloadStopped(7)", "downloadStopped(12)", "downloadStopped(14)", "downloadStopped(15)",
            "downloadStopped(16)", "downloadStopped(18)", "downloadStopped(19)", "downloadProgress(100, 40)"), Engine.calls);
    }

    @Test
    public void theWifiDialogOpensSettingsOrContinuesTheDownload() {
        setupWithoutFiles();
        // States 8 and 9 open a dialog titled Wi-Fi is disabled, with items for Wi-Fi settings,
        // continue and close; item 0 opens the Wi-Fi settings screen.
        m_helper.onDownloadStateChanged(8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wi-Fi is disabled", shadowOf(dialog).getTitle().toString());
        assertEquals(List.of("Wi-Fi settings", "Continue", "Close"), List.of(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());

        m_helper.onDownloadStateChanged(9);
        // Choosing continue on the state-9 dialog ends with downloadStopped(15) reaching Engine.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("downloadStopped(15)", Engine.calls.get(Engine.calls.size() - 1));
    }

    @Test
    public void stopUnbindsAndStartBindsAgain() {
        setupWithoutFiles();
        // stop unbinds the download service connection, and start binds it again.
        m_helper.stop();
        assertEquals(1, shadowOf(m_application).getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(m_application).getBoundServiceConnections().size());
        m_helper.start();
        assertEquals(1, shadowOf(m_application).getBoundServiceConnections().size());
    }

    @Test
    public void theAlarmReceiverRestartsTheDownloadService() {
        // A bare intent is enough for AlarmReceiver to start the downloader service.
        new AlarmReceiver().onReceive(m_application, new Intent());
        assertEquals(DownloaderService.class.getName(),
            shadowOf(m_application).getNextStartedService().getComponent().getClassName());
    }
}
