package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

/**
 * Where an activity routes its runtime-permission answers. The app asks no permission through it, so no
 * answer has a request waiting for it.
 */
public class PermissionManager {

    public PermissionManager(Activity activity) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
