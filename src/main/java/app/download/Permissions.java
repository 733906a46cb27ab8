package app.download;

import android.Manifest;

/**
 * Runtime permissions that the screens ask for through PermissionRequester.
 */
public final class Permissions {

    public static final String READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    public static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Permissions() {
    }
}
