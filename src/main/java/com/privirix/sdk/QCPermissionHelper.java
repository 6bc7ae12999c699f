/*
 * Reports and requests Android runtime permissions. A per-permission flag in the configuration
 * shared preferences tells a permission that was never requested from one the system will no
 * longer prompt for. requestPermissions asks only for permissions that are not granted and can
 * still be prompted, and it marks each first request in the preferences.
 */
package com.privirix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class QCPermissionHelper {
    private final String TAG = "QCPermissionHelper";

    /**
     * The preference key is this prefix plus the permission name; an absent key reads as true,
     * meaning never requested.
     */
    private final String PREF_KEY_PREFIX = "first-time-";

    public static final int REQUEST_CODE_ACCOUNTS = 123;
    public static final int REQUEST_CODE_LOCATION = 124;
    public static final int REQUEST_CODE_RECORD_AUDIO = 125;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 126;

    private static QCPermissionHelper instance;

    /**
     * Creates the shared instance on the first call.
     */
    public static QCPermissionHelper getInstance() {
        if (instance == null) {
            instance = new QCPermissionHelper();
        }

        return instance;
    }

    public QCPermissionHelper(){
    }

    public QCPermissionStatus getPermissionStatus(Activity activity, String permission) {
        final String key = PREF_KEY_PREFIX + permission;

        final boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        
        if(granted){
            return QCPermissionStatus.PERMISSION_GRANTED;
        }

        // True after an earlier denial that the system will still prompt for again.
        final boolean denied = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        
        if(denied){
            return QCPermissionStatus.PERMISSION_DENIED;
        }

        SharedPreferences preferences = activity.getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // The permission is not granted and has no rationale. If the flag is still true it was
        // never requested; otherwise it counts as turned off for good.
        final boolean notDetermined = preferences.getBoolean(key, true);

        if(notDetermined){
            return QCPermissionStatus.PERMISSION_NOT_DETERMINED;
        }

        return QCPermissionStatus.PERMISSION_DISABLED;
    }

    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        try {
            ArrayList<String> requestList = new ArrayList<>();
            for (String permission : permissions) {
                String key = PREF_KEY_PREFIX + permission;

					if (getPermissionStatus(activity, permission) != QCPermissionStatus.PERMISSION_GRANTED) {
                    SharedPreferences preferences = activity.getSharedPreferences("configuration", Context.MODE_PRIVATE);
                    boolean isFirstTime = preferences.getBoolean(key, true);

                    // A permission with a rationale is requested again. One without a rationale is
                    // requested only the first time, and its flag is set to false with commit;
                    // after that it is skipped.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        requestList.add(permission);
                    } else if (isFirstTime) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(key, false);
                        editor.commit();

                        requestList.add(permission);
                    }
                }
            }

            final int requestListCount = requestList.size();
            // Returns true only when a system request was made; the outcome arrives later in the
            // activity's permission result under requestCode.
            if (requestListCount > 0) {
                String[] requestPermissions = new String[requestListCount];
                requestList.toArray(requestPermissions);
                ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);
                
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "request permissions failed");
            e.printStackTrace();
            return false;
        }
    }
}
