package com.pelnenix.bearing.client.util.permissions;

/** An activity that routes its permission results through a {@link PermissionManager}. */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
