/*
 * Loads an IP filter from a .dat or .p2p file into a native ip_filter and reports the outcome
 * through a callback. A null path means the path from the default settings, and it is read only on
 * the first load; an explicit path always reloads. Each load deletes the previous native filter
 * before replacing it, and any failure leaves filter null.
 */
package app.download;

import android.text.TextUtils;

import com.frostwire.jlibtorrent.swig.ip_filter;

import java.util.concurrent.atomic.AtomicBoolean;

public class BroadcastHelper {
    public String path;
    public ip_filter filter;
    public final AtomicBoolean loaded = new AtomicBoolean(false);

    public void load(Callback callback, String path) {
        if (path == null) {
            // Once any load has run, a null-path call returns without invoking the callback.
            if (loaded.get()) return;
            this.path = DownloadUtils.getSettings(DownloadUtils.getDefaultKey()).isIpFilterEnabled() ? DownloadUtils.getSettings(DownloadUtils.getDefaultKey()).getIpFilterPath() : null;
        } else {
            this.path = path;
        }
        this.loaded.set(true);
        // A null or empty path is reported as success, with no filter kept.
        if (TextUtils.isEmpty(this.path)) {
            if (this.filter != null) {
                this.filter.delete();
                this.filter = null;
            }

            callback.onResult(true, this.path);
        } else {
            try {
                if (this.filter != null) this.filter.delete();
                this.filter = new ip_filter();
                final AtomicBoolean result = new AtomicBoolean(false);

                // Extensions are matched in any case; any other extension leaves result false, so
                // the new filter is deleted and false is reported.
                if (this.path.toLowerCase().endsWith(".dat")) {
                    result.set(IpFilterReader.loadDat(this.path, this.filter));
                } else if (this.path.toLowerCase().endsWith(".p2p")) {
                    result.set(IpFilterReader.loadP2p(this.path, this.filter));
                }

                if (!result.get()) {
                    this.filter.delete();
                    this.filter = null;
                }
                callback.onResult(result.get(), this.path);
            } catch (Throwable unused) {
                if (this.filter != null) {
                    this.filter.delete();
                    this.filter = null;
                }
                callback.onResult(false, this.path);
            }
        }
    }

    public ip_filter getFilter() {
        // Callers always get a filter; with none loaded, a fresh empty one is returned.
        return this.filter == null ? new ip_filter() : this.filter;
    }

    public interface Callback {
        void onResult(boolean result, String dest);
    }
}
