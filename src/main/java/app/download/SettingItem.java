package app.download;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * One entry of a pushed settings list (cmd set_settings): the settings values to write, for the app
 * versions from minVersion to maxVersion (0 leaves that end open).
 */
public class SettingItem {
    @Expose
    public Map<String, String> values;
    @Expose
    public long minVersion;
    @Expose
    public long maxVersion;

    public Map<String, String> getValues() {
        return values;
    }

    public boolean isApplicable(Context context) {
        if (values == null || values.isEmpty()) return false;
        long version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception e) {
            return false;
        }
        return (minVersion <= 0 || version >= minVersion) && (maxVersion <= 0 || version <= maxVersion);
    }
}
