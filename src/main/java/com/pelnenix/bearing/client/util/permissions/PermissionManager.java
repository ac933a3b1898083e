/*
 * Runs one activity's runtime-permission requests and reports a single granted or denied answer to
 * each request's callback. requestPermissions answers at once when everything is held. Otherwise
 * it stores the callback under a new request code and asks the platform. The activity must pass
 * its onRequestPermissionsResult to this manager, which finds the callback by that code, removes
 * it and reports.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Asks an activity's runtime permissions and tells each request's callback the answer. */
public class PermissionManager {

    public interface PermissionCallback {
        void onPermissionResult(boolean granted);
    }

    private final Activity activity;
    private final SparseArray<PermissionCallback> pending = new SparseArray<>();
    /**
     * Starts at 1 and grows by one for each dialog, so overlapping requests get distinct keys in
     * pending.
     */
    private int nextRequestCode = 1;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /** Answers at once when every permission is held, else asks the user. */
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        boolean held = true;
        for (String permission : permissions) {
            // Every permission is checked, and an empty array leaves held true, so the callback
            // gets true without a dialog.
            held &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            callback.onPermissionResult(true);
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        // An empty grantResults array counts as denied, as does any single result that is not
        // granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onPermissionResult(granted);
    }
}
