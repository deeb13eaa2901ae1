/*
 * Shows alert dialogs for native code and reports each closing back through dismissed(). show(),
 * close() and toast() post their work to the UI thread, so callers need not be on it. m_dialog
 * holds the dialog from the latest show() until it is cancelled or closed.
 */
package com.brararia.sige;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class AlertHelper {

    private Activity m_activity = null;
    private AlertDialog m_dialog    = null;

    public AlertHelper(Activity aActivity) {

        this.m_activity = aActivity;
    }

    /**
     * Used when the tracked dialog is cancelled: it forgets that dialog, then tells native code.
     */
    public void alertDismissed() {

        m_dialog = null;

        dismissed();
    }

    public void show(final String aTitle, final String aText) {

        m_activity.runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

                builder.setTitle(aTitle);
                builder.setMessage(aText);
                builder.setCancelable(true);

                builder.setPositiveButton(m_activity.getResources().getText(R.string.dismiss),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });

                // The dismiss button, back, and close() all end in cancel. Every path therefore
                // notifies native code, and clears the dialog reference if it is still this one.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (dialog == m_dialog) {
                            alertDismissed();
                        } else {
                            dismissed();
                        }
                    }
                });

                // A dialog that was still open from an earlier show() is no longer tracked, so
                // cancelling it only calls dismissed().
                m_dialog = builder.show();
            }
        });
    }

    /**
     * Cancelling runs the cancel listener, so native code is notified just as it is with the
     * dismiss button; the reference is also cleared here.
     */
    public void close() {

        m_activity.runOnUiThread(new Runnable() {

            public void run() {

                if (m_dialog != null) {
                    m_dialog.cancel();
                    m_dialog = null;
                }
            }
        });
    }

    /**
     * Posts a short toast; nothing is reported back to native code.
     */
    public void toast(final String aText) {

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(m_activity, aText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static native void dismissed();
}
