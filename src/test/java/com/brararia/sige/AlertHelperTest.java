/*
 * Robolectric tests of AlertHelper on a GameActivity. show builds an AlertDialog with the given
 * title and text and a Dismiss button. Every way the dialog goes away, whether the button, a back
 * press or close(), reaches Engine as dismissed(), and toast shows its text. Each helper call is
 * followed by idle() so the work it posts to the main looper runs before the checks.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.brararia.astwo.GameActivity;

import java.util.List;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {

    private AlertHelper m_alert;

    @Before
    public void setUp() {
        Engine.reset();
        m_alert = new AlertHelper(Robolectric.buildActivity(GameActivity.class).setup().get());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown(AlertHelper aAlert) {
        aAlert.show("Title", "Text");
        idle();
        // The latest dialog that Robolectric recorded is the one show has just built.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showsADialogWhoseDismissButtonTellsTheEngine() {
        AlertDialog dialog = shown(m_alert);
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Text", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Dismiss", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("dismissed()"), Engine.calls);
    }

    @Test
    public void backAndCloseTellTheEngineToo() {
        AlertDialog dialog = shown(m_alert);
        // A back press and close() each report dismissed() once, giving two calls for the two
        // dialogs.
        dialog.onBackPressed();
        idle();
        dialog = shown(m_alert);
        m_alert.close();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("dismissed()", "dismissed()"), Engine.calls);
    }

    @Test
    public void toastsText() {
        m_alert.toast("Saved");
        idle();
        // The toast's text is read back from Robolectric's record of the latest toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
