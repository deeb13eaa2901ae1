/*
 * Requests the storage permissions listed in s_permissions and turns the system's answer into a
 * call on an IListener. Each request uses PERMISSIONS_REQUEST_START plus the permission's index as
 * its code. The static onRequestPermissionsResult(), fed by the activity, maps that code back to
 * the permission name. The listener and the active flag are static, so the listener of the most
 * recently constructed helper receives every result.
 */
package com.brararia.sige;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(PermissionsHelper.class);

    public interface IListener {

        void onPermissionGranted(String permission);
        void onPermissionDenied (String permission);
    }

    private static String TAG = "PermissionHelper";

    // Base request code; the permission index is added to it.
    private static final int PERMISSIONS_REQUEST_START = 10333;

    // Permissions this helper can request
    private static String[] s_permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity m_activity = null;

    /**
     * Stays false until the first helper is constructed, and results that arrive before then are
     * dropped.
     */
    private static boolean s_active  = false;

    private static IListener s_listener = null;

    public PermissionsHelper(Activity aActivity, IListener aListener) {

        this.m_activity = aActivity;

        s_active  = true;
        s_listener= aListener;
    }

    /**
     * Only requestPermissionWithRationale returns PERMISSION_GRANTED or
     * PERMISSION_NEED_EXPLANATION; requestPermission returns PERMISSIONS_REQUEST or
     * PERMISSION_INVALID.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_NEED_EXPLANATION = 1;
    public static final int PERMISSIONS_REQUEST = 2;
    public static final int PERMISSION_INVALID = 3;

    /**
     * Example: WRITE_EXTERNAL_STORAGE is index 1, so it is requested with code 10334. A permission
     * not in the list is not requested and yields PERMISSION_INVALID.
     */
    public int requestPermission(String aPermission) {

        for (int index = 0; index < s_permissions.length; index++) {

            if (s_permissions[index].equals(aPermission) == true) {

                ActivityCompat.requestPermissions(m_activity, new String[]{ aPermission }, PERMISSIONS_REQUEST_START + index);

                return PERMISSIONS_REQUEST;
            }
        }

        return PERMISSION_INVALID;
    }

    public int requestPermissionWithRationale(String aPermission) {

        LOG.debug("requestPermission");

        // Nothing is requested when the permission is already granted or when a rationale should
        // be shown first.
        int hasPermission = ContextCompat.checkSelfPermission(m_activity, aPermission);

        // Already granted
        if (hasPermission == PackageManager.PERMISSION_GRANTED) return PERMISSION_GRANTED;

        // If we should give explanation of requested permissions
        if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, aPermission)) {

            LOG.debug("PERMISSION_NEED_EXPLANATION");

            return PERMISSION_NEED_EXPLANATION;

        } else {

            return requestPermission(aPermission);
        }
    }

    // Callback received when a permissions request has been completed.
    public static void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {

        if (s_active == false) return;

        LOG.debug("onRequestPermissionsResult {}", aRequestCode);

        // Reverses the request code: 10334 minus 10333 gives index 1. Codes outside the list's
        // range are ignored.
        int index = aRequestCode - PERMISSIONS_REQUEST_START;

        if (index < 0 || index >= s_permissions.length) return;

        // Only the first grant result is read, because each request asks for a single permission;
        // an empty array counts as a denial.
        if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {

            LOG.debug("onRequestPermissionsResult - granted");

            s_listener.onPermissionGranted(s_permissions[index]);

        } else {

            LOG.debug("onRequestPermissionsResult - denied");

            s_listener.onPermissionDenied(s_permissions[index]);
        }

    }
}
