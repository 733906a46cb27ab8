package download;

/**
 * Answer to a runtime permission request made through PermissionHelper.
 */
public interface PermissionCallback {
    void onGranted();

    /**
     * permission is null when the system's answer came back empty.
     */
    void onDenied(String permission);
}
