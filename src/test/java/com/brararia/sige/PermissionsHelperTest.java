/*
 * Runs PermissionsHelper on a GameActivity built by Robolectric, checking what a storage
 * permission request returns and how results handed to the activity reach the helper's listener.
 * setUp builds a fresh activity and helper for each test. The listener writes every callback as
 * "granted X" or "denied X" into m_results, so one list comparison checks both the callbacks and
 * their order.
 */
package com.brararia.sige;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.brararia.astwo.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {

    private GameActivity m_activity;
    private PermissionsHelper m_helper;
    /**
     * Filled by the listener in callback order; JUnit makes a new instance for each test, so it
     * starts empty every time.
     */
    private final List<String> m_results = new ArrayList<String>();

    @Before
    public void setUp() {
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_helper = new PermissionsHelper(m_activity, new PermissionsHelper.IListener() {
            public void onPermissionGranted(String aPermission) { m_results.add("granted " + aPermission); }
            public void onPermissionDenied(String aPermission) { m_results.add("denied " + aPermission); }
        });
    }

    @Test
    public void requestsStoragePermissionAndRoutesTheResult() {
        // The permission is neither granted nor flagged for a rationale, so the helper asks the
        // system and returns PERMISSIONS_REQUEST.
        assertEquals(PermissionsHelper.PERMISSIONS_REQUEST, m_helper.requestPermissionWithRationale(WRITE_EXTERNAL_STORAGE));
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(10334, request.requestCode);
        assertArrayEquals(new String[]{ WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

        // The result goes to the activity, not the helper, so this checks that GameActivity routes
        // it on to this helper's listener.
        m_activity.onRequestPermissionsResult(10334, request.requestedPermissions, new int[]{ PERMISSION_GRANTED });
        assertEquals(List.of("granted " + WRITE_EXTERNAL_STORAGE), m_results);
    }

    @Test
    public void heldOrExplainedPermissionsAreNotRequested() {
        // When a rationale is due, the helper returns PERMISSION_NEED_EXPLANATION instead of
        // asking.
        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        assertEquals(PermissionsHelper.PERMISSION_NEED_EXPLANATION, m_helper.requestPermissionWithRationale(READ_EXTERNAL_STORAGE));
        shadowOf(m_activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertEquals(PermissionsHelper.PERMISSION_GRANTED, m_helper.requestPermissionWithRationale(WRITE_EXTERNAL_STORAGE));
        // Null shows that neither the explained permission nor the held one led to a request.
        assertNull(shadowOf(m_activity).getLastRequestedPermission());
    }

    @Test
    public void aPermissionOutsideTheHelpersTwoIsInvalid() {
        assertEquals(PermissionsHelper.PERMISSION_INVALID, m_helper.requestPermissionWithRationale(CAMERA));
        assertNull(shadowOf(m_activity).getLastRequestedPermission());
    }

    @Test
    public void deniedOrEmptyResultsAreDenialsAndOtherCodesAreIgnored() {
        m_activity.onRequestPermissionsResult(10333, new String[]{ READ_EXTERNAL_STORAGE }, new int[]{ PERMISSION_DENIED });
        // Empty arrays, as Android sends when a request is interrupted, still count as a denial.
        // The arrays name no permission, so the WRITE_EXTERNAL_STORAGE in the result comes from
        // code 10334.
        m_activity.onRequestPermissionsResult(10334, new String[0], new int[0]);
        // Codes 10335 and 10332 add nothing to m_results, so the helper ignores them even when
        // they carry a grant.
        m_activity.onRequestPermissionsResult(10335, new String[]{ CAMERA }, new int[]{ PERMISSION_GRANTED });
        m_activity.onRequestPermissionsResult(10332, new String[]{ CAMERA }, new int[]{ PERMISSION_GRANTED });
        assertEquals(List.of("denied " + READ_EXTERNAL_STORAGE, "denied " + WRITE_EXTERNAL_STORAGE), m_results);
    }
}
