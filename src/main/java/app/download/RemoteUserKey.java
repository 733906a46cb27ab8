/*
 * Wraps a MediaSessionManager.RemoteUserInfo as a key whose equality and hash code follow the
 * wrapped info. It is built from a package name, pid and uid, or from an existing info.
 */
package app.download;

import android.media.session.MediaSessionManager;
import androidx.core.util.ObjectsCompat;

public final class RemoteUserKey implements RemoteUserKeyBase {

    public final MediaSessionManager.RemoteUserInfo userInfo;

    public RemoteUserKey(String packageName, int pid, int uid) {
        userInfo = new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public RemoteUserKey(MediaSessionManager.RemoteUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RemoteUserKey)) return false;
        RemoteUserKey obj = (RemoteUserKey) other;
        // Only another RemoteUserKey can match, and equality delegates to RemoteUserInfo.
        return userInfo.equals(obj.userInfo);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(userInfo);
    }
}
