/*
 * Holds one permission's short name, description and grant status for display, all fixed at
 * construction.
 */
package app.download;

import android.content.Context;

public class PermissionInfo {
    public final String name;
    public final String description;
    public final boolean granted;

    public PermissionInfo(String permission, String description, Context context) {
        // For example, android.permission.CAMERA becomes CAMERA; the full string is still used for
        // the grant check.
        this.name = permission.replace("android.permission.", "");
        this.description = description;
        this.granted = RtlSupport.isGranted(permission, context);
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public boolean isGranted() {
        return granted;
    }
}
