/*
 * A NativeActivity that keeps the screen on and full screen, and passes its lifecycle events to
 * registered ActivityListener objects and its activity results to ActivityResultHandler objects.
 * Both lists are guarded by m_locker and walked under that lock in registration order. Back
 * presses and activity results stop at the first listener or handler that returns true, but every
 * result still reaches native code through nativeOnActivityResult. It also offers helpers for
 * version lookup, opening a URL, going to the home screen, finishing from another thread, and
 * forwarding permission results.
 */
package com.brararia.sige;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonActivity extends NativeActivity {

    private static final Logger LOG = LoggerFactory.getLogger(CommonActivity.class);

    private ArrayList<ActivityListener>    m_listeners     = new ArrayList<ActivityListener>();
    private ArrayList<ActivityResultHandler> m_resultHandlers= new ArrayList<ActivityResultHandler>();

    private final Object m_locker = new Object();

    private boolean createCallBackCalled = false;
    private Bundle m_savedInstanceState;

    /**
     * Duplicates are refused: returns false if the listener is already present and true once it is
     * added.
     */
    public boolean addActivityListener(ActivityListener aListener) {

        synchronized (m_locker) {

            if (m_listeners.contains(aListener)) return false;

            m_listeners.add(aListener);
        }

        return true;
    }

    /**
     * Returns false when the listener was never registered.
     */
    public boolean removeActivityListener(ActivityListener aListener) {

        synchronized (m_locker) {

            if (m_listeners.contains(aListener) == false) return false;

            m_listeners.remove(aListener);
        }

        return true;
    }

    /**
     * Follows the same duplicate rule as listeners; handlers are offered results in the order they
     * were added.
     */
    public boolean addResultHandler(ActivityResultHandler aHandler) {

        synchronized (m_locker) {

            if (m_resultHandlers.contains(aHandler)) return false;

            m_resultHandlers.add(aHandler);
        }

        return true;
    }

    public boolean removeResultHandler(ActivityResultHandler aHandler) {

        synchronized (m_locker) {

            if (m_resultHandlers.contains(aHandler) == false) return false;

            m_resultHandlers.remove(aHandler);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_savedInstanceState = savedInstanceState;

        // Keeps the screen on while this window is visible, then removes the window background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setBackgroundDrawable(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Make Fullscreen

            setImmersiveSticky();

            View decorView = getWindow().getDecorView();

            // The system shows the bars again on some gestures, so each visibility change
            // reapplies the immersive flags.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setImmersiveSticky();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {

        super.onStart();

        synchronized (m_locker) {
            // Listeners run after the framework's own onStart, while m_locker is held; onStop,
            // onPause and onResume follow the same pattern.
            for (ActivityListener l : m_listeners) {

                l.onStart();
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        synchronized (m_locker) {
            for (ActivityListener l : m_listeners) {

                l.onStop();
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        synchronized (m_locker) {
            for (ActivityListener l : m_listeners) {

                l.onPause();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        int api = Build.VERSION.SDK_INT;

        // Picks the strongest UI hiding the API level allows: low profile on 11 to 13, a hidden
        // status bar on 14 to 18, and immersive sticky from 19 on.
        if (api >= Build.VERSION_CODES.HONEYCOMB && api < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API levels 11 to 13: low profile mode

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        } else if (api >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && api < Build.VERSION_CODES.KITKAT) {
            // API levels 14 to 18: hide the status bar in low profile mode

            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);

        } else
            if (api >= Build.VERSION_CODES.KITKAT) {
                // use to hide the system UI (navigation & status bar) for all Android 4.4+ devices
                setImmersiveSticky();
            }

        synchronized (m_locker) {

            for (ActivityListener l : m_listeners) {

                l.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Listeners are told before super.onDestroy(), whereas the other callbacks notify them
        // after the framework call.
        synchronized (m_locker) {

            for (ActivityListener l : m_listeners) {

                l.onDestroy();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        synchronized (m_locker) {

            // Stop at the first handler that consumes the result
            for (ActivityResultHandler l : m_resultHandlers) {

                if (l.handleActivityResult(requestCode, resultCode, data)) {
                    break;
                }
            }
        }

        // super and native code always see the result, whether or not a handler consumed it.
        super.onActivityResult(requestCode, resultCode, data);

        nativeOnActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Hides the navigation and status bars while laying content out as if they were shown, so
     * content does not shift when they reappear. IMMERSIVE_STICKY lets a swipe reveal them
     * briefly.
     */
    void setImmersiveSticky() {

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN      // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Returns the manifest versionName, or "Unknown" if the package lookup fails.
     */
    public String getVersion() {

        String version = "Unknown";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) { }

        return version;
    }

    /**
     * Returns the manifest versionCode, or 0 if the package lookup fails.
     */
    public int getVersionCode() {

        int versionCode = 0;

        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) { }

        return versionCode;
    }

    /**
     * Any failure, such as no app able to handle the URI, is only logged.
     */
    public void openUrl(final String aUrl) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(aUrl));

            startActivity(intent);

        } catch (Exception e) {

            LOG.error("openUrl FAILED: {}", aUrl);
        }
    }

    @Override
    public void onBackPressed() {

        synchronized (m_locker) {

            for (ActivityListener l : m_listeners) {

                // The first listener that returns true consumes the press; otherwise the default
                // back handling runs.
                if (l.onBackPressed()) return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Brings the home screen to the front; this activity is not finished.
     */
    public void quit() {

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Posts finish() to the UI thread so it can be requested from any thread.
     */
    public void forceFinish() {

        runOnUiThread(new Runnable() {

            public void run() {
                finish();
            }
        });
    }

    private static native void nativeOnActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Passes results to PermissionsHelper's static handler, which routes them to its current
        // listener.
        PermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
