/*
 * Robolectric tests of CommonActivity's behaviour through GameActivity. They cover a full-screen
 * window kept on, with the system bars hidden again whenever they return, and lifecycle and
 * back-press forwarding to ActivityListener objects. They also cover activity results passed to
 * ActivityResultHandler objects and then on to Engine, plus the version, URL, quit and finish
 * helpers. The controller from setUp is driven through pause, stop, restart, resume and destroy.
 * listener() records each event with the listener's name in m_events, so the order can be checked.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.brararia.alienshooter2.BuildConfig;
import com.brararia.astwo.GameActivity;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    /**
     * The immersive flags the activity sets on the decor view; tests mask with them because other
     * visibility bits may also be set.
     */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ActivityController<GameActivity> m_controller;
    private GameActivity m_activity;
    private final List<String> m_events = new ArrayList<String>();

    @Before
    public void setUp() {
        Engine.reset();
        // setup() has already taken the activity through create, start and resume, so listeners
        // added later see only the events driven afterwards.
        m_controller = Robolectric.buildActivity(GameActivity.class).setup();
        m_activity = m_controller.get();
    }

    /**
     * Each callback appends the name and event; aConsumeBack is what onBackPressed returns.
     */
    private ActivityListener listener(final String aName, final boolean aConsumeBack) {
        return new ActivityListener() {
            public void onStart() { m_events.add(aName + " start"); }
            public void onStop() { m_events.add(aName + " stop"); }
            public void onPause() { m_events.add(aName + " pause"); }
            public void onResume() { m_events.add(aName + " resume"); }
            public void onDestroy() { m_events.add(aName + " destroy"); }
            public boolean onBackPressed() { m_events.add(aName + " back"); return aConsumeBack; }
        };
    }

    @Test
    public void startsFullScreenWithTheScreenKeptOn() {
        assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = m_activity.getWindow().getDecorView();
        assertNull(decor.getBackground());
        // No window background, and all three bar flags set.
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);

        // The bars come back: hidden again on the change and on resume.
        decor.setSystemUiVisibility(0);
        // Dispatching the change lets the activity hide the bars again; the second case shows that
        // resume does the same.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
        decor.setSystemUiVisibility(0);
        m_controller.pause().resume();
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
    }

    @Test
    public void forwardsLifecycleAndBackPressToListeners() {
        ActivityListener first = listener("a", false);
        assertTrue(m_activity.addActivityListener(first));
        // Adding the same listener twice returns false, and the listener still gets each event
        // once.
        assertFalse(m_activity.addActivityListener(first));
        // restart brings onStart before onResume, and destroy comes last.
        m_controller.pause().stop().restart().resume();
        m_controller.pause().stop().destroy();
        assertEquals(List.of("a pause", "a stop", "a start", "a resume", "a pause", "a stop", "a destroy"), m_events);
    }

    @Test
    public void theFirstListenerThatConsumesBackStopsIt() {
        m_activity.addActivityListener(listener("a", true));
        m_activity.addActivityListener(listener("b", false));
        // a consumes the back press, so b is never asked and the activity stays open.
        m_activity.onBackPressed();
        assertEquals(List.of("a back"), m_events);
        assertFalse(m_activity.isFinishing());
    }

    @Test
    public void aBackPressThatNoListenerConsumesFinishes() {
        m_activity.addActivityListener(listener("a", false));
        // With no listener consuming the press, it falls through and the activity finishes.
        m_activity.onBackPressed();
        assertEquals(List.of("a back"), m_events);
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void removedOrMissingListenersGetNothing() {
        ActivityListener a = listener("a", true);
        // Removing a listener that was never added returns false; a removed listener gets no
        // pause.
        assertFalse(m_activity.removeActivityListener(a));
        m_activity.addActivityListener(a);
        assertTrue(m_activity.removeActivityListener(a));
        m_controller.pause();
        assertTrue(m_events.isEmpty());
    }

    @Test
    public void activityResultsGoToTheFirstHandlerThatConsumesThenToTheEngine() {
        final List<Integer> seen = new ArrayList<Integer>();
        ActivityResultHandler consumer = new ActivityResultHandler() {
            public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
                seen.add(1);
                return aRequestCode == 7;
            }
        };
        assertTrue(m_activity.addResultHandler(consumer));
        assertFalse(m_activity.addResultHandler(consumer));
        m_activity.addResultHandler(new ActivityResultHandler() {
            public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
                seen.add(2);
                return true;
            }
        });
        // For request 7 the first handler consumes the result and the second isn't asked. For
        // request 8 the first declines and the second consumes it. Both results still reach Engine
        // as nativeOnActivityResult.
        m_activity.onActivityResult(7, Activity.RESULT_OK, null);
        m_activity.onActivityResult(8, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(1, 1, 2), seen);
        assertEquals(List.of("nativeOnActivityResult(7, -1, null)", "nativeOnActivityResult(8, 0, null)"), Engine.calls);

        assertTrue(m_activity.removeResultHandler(consumer));
        assertFalse(m_activity.removeResultHandler(consumer));
    }

    @Test
    public void versionComesFromTheManifest() {
        // Version name and code match those BuildConfig has for the build.
        assertEquals(BuildConfig.VERSION_NAME, m_activity.getVersion());
        assertEquals(BuildConfig.VERSION_CODE, m_activity.getVersionCode());
    }

    @Test
    public void opensUrlsQuitsToHomeAndFinishes() {
        m_activity.openUrl("https://example.com/");
        Intent view = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());

        // quit starts a home intent in a new task and leaves the activity running; forceFinish
        // finishes it only after the main looper runs.
        m_activity.quit();
        Intent home = shadowOf(m_activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(m_activity.isFinishing());

        m_activity.forceFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void openUrlWithNoViewerOnlyLogs() {
        // checkActivities makes a start fail when nothing handles the intent, so openUrl starts
        // nothing and the test does not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        m_activity.openUrl("unknown:nothing");
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }
}
