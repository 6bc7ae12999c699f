/*
 * Checks the QCPermissionHelper singleton against Robolectric's shadow permission state. A
 * permission's status moves from not determined, to denied once a rationale is to be shown, to
 * granted once it is granted. A request only asks for permissions that are neither granted nor
 * disabled, and it returns false when none are left. Each test gets a freshly set-up Activity as a
 * field.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QCPermissionHelperTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final QCPermissionHelper helper = QCPermissionHelper.getInstance();

    @Test
    public void statusIsNotDeterminedThenDeniedThenGranted() {
        String permission = Manifest.permission.RECORD_AUDIO;
        // With no grant, no rationale flag and no earlier request, the status is not determined.
        assertEquals(QCPermissionStatus.PERMISSION_NOT_DETERMINED, helper.getPermissionStatus(activity, permission));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertEquals(QCPermissionStatus.PERMISSION_DENIED, helper.getPermissionStatus(activity, permission));

        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertEquals(QCPermissionStatus.PERMISSION_GRANTED, helper.getPermissionStatus(activity, permission));
    }

    @Test
    public void requestAsksOnlyForPermissionsNotGrantedAndNotTurnedOff() {
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The call returns true because location still needs asking, and the shadow records only
        // location with the given request code.
        assertTrue(helper.requestPermissions(activity,
                new String[]{location, Manifest.permission.RECORD_AUDIO}, QCPermissionHelper.REQUEST_CODE_LOCATION));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{location}, request.requestedPermissions);
        assertEquals(QCPermissionHelper.REQUEST_CODE_LOCATION, request.requestCode);

        // Asked once, refused without a rationale to show: turned off for good, not asked again.
        assertEquals(QCPermissionStatus.PERMISSION_DISABLED, helper.getPermissionStatus(activity, location));
        // The only permission is disabled, so nothing is requested and the call returns false.
        assertFalse(helper.requestPermissions(activity, new String[]{location}, QCPermissionHelper.REQUEST_CODE_LOCATION));
    }
}
