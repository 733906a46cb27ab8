/*
 * Fetches a subtitle's bytes in the background for preview when LinkMenuListener finds nothing in
 * the dialog's cache. doInBackground downloads either the single URL key or each part of a
 * multi-part segment, with maxBytes as the size limit. If a download returns null and
 * alternateName is empty, it retries with the segment's base URL in that argument. A non-empty
 * result is cached under key. onPostExecute then shows the preview with a download action, or an
 * error toast when nothing came back.
 */
package app.download;

import acr.browser.lightning.utils.Utils;

import android.app.Activity;
import android.text.TextUtils;

import idm.internet.download.manager.adm.lite.R;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class SubtitleLoadTask extends DialogTask {
    public final LinkMenuListener menuListener;
    public byte[] result;
    public final String key;
    public final byte[] existing;
    /**
     * Used both as the limit passed to every download call and as the point at which joining parts
     * stops. If each part returned 3000 bytes, the loop would stop after the second part with 6000
     * bytes, because it checks only after writing.
     */
    public int maxBytes = 5000;

    public SubtitleLoadTask(LinkMenuListener menuListener, Activity activity, String key, byte[] existing) {
        super(activity);
        this.menuListener = menuListener;
        this.key = key;
        this.existing = existing;
    }

    @Override
    public Void doInBackground() throws Throwable {

        // More than one part means the parts' own URLs are fetched and joined. A null or
        // single-part list means only key is fetched.
        if (menuListener.segment.getThreads() != null && menuListener.segment.getThreads().size() > 1) {
            // several parts: join their content, stopping once the preview limit is exceeded
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                int partsCount = menuListener.segment.getThreads().size();
                for (int part = 0; part < partsCount; part++) {
                    byte[] soundOrSubtitle = DownloadUtils.downloadBytes(menuListener.segment.getThreads().get(part).getUrl(),
                            menuListener.linkHolder.adapter.dialog.sourceUrl,
                            null,
                            menuListener.linkHolder.adapter.dialog.alternateName,
                            menuListener.linkHolder.adapter.dialog.useCookies,
                            new AtomicInteger(menuListener.linkHolder.adapter.dialog.maxConnections),
                            null,
                            maxBytes,
                            menuListener.segment.getRequestHeaders()
                    );

                    // The retry happens only when the first call gave null and alternateName is
                    // empty, and it puts the segment's base URL in that argument.
                    if (soundOrSubtitle == null && TextUtils.isEmpty(menuListener.linkHolder.adapter.dialog.alternateName)) {
                        soundOrSubtitle = DownloadUtils.downloadBytes(menuListener.segment.getThreads().get(part).getUrl(),
                                menuListener.linkHolder.adapter.dialog.sourceUrl,
                                null,
                                menuListener.segment.getBaseUrl(true),
                                menuListener.linkHolder.adapter.dialog.useCookies,
                                new AtomicInteger(menuListener.linkHolder.adapter.dialog.maxConnections),
                                null,
                                maxBytes,
                                menuListener.segment.getRequestHeaders()
                        );
                    }

                    // Null or empty parts are skipped, so one failed part does not drop the
                    // others.
                    if (soundOrSubtitle != null && soundOrSubtitle.length > 0) {
                        out.write(soundOrSubtitle);
                    }

                    if (out.size() > maxBytes) {
                        break;
                    }
                }

                // result stays null when no part returned bytes, which onPostExecute reports as an
                // error.
                if (out.size() > 0) {
                    this.result = out.toByteArray();
                }
            } finally {
                // Runs even when a download throws partway through the loop.
                out.close();
            }
        } else {
            this.result = DownloadUtils.downloadBytes(this.key,
                    menuListener.linkHolder.adapter.dialog.sourceUrl,
                    null,
                    menuListener.linkHolder.adapter.dialog.alternateName,
                    menuListener.linkHolder.adapter.dialog.useCookies,
                    new AtomicInteger(menuListener.linkHolder.adapter.dialog.maxConnections),
                    null,
                    maxBytes,
                    menuListener.segment.getRequestHeaders()
            );

            if (this.result == null && TextUtils.isEmpty(menuListener.linkHolder.adapter.dialog.alternateName)) {
                this.result = DownloadUtils.downloadBytes(this.key,
                        menuListener.linkHolder.adapter.dialog.sourceUrl,
                        null,
                        menuListener.segment.getBaseUrl(true),
                        menuListener.linkHolder.adapter.dialog.useCookies,
                        new AtomicInteger(menuListener.linkHolder.adapter.dialog.maxConnections),
                        null,
                        maxBytes,
                        menuListener.segment.getRequestHeaders()
                );
            }
        }

        // Only non-empty results are cached, so a failed fetch is tried again on the next preview.
        if (this.result != null && this.result.length > 0) {
            menuListener.linkHolder.adapter.dialog.subtitleCache.put(this.key, this.result);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground. An empty or missing result gets a generic
        // error toast instead of a preview.
        if (this.result != null && this.result.length != 0) {
            Utils.showSubtitlePreView(menuListener.linkHolder.adapter.dialog.activity, this.result,
                    () -> prepareDownload(menuListener.segment)
            );
        } else {
            DownloadUtils.showErrorToast(menuListener.linkHolder.adapter.dialog.activity, menuListener.linkHolder.adapter.dialog.activity.getString(R.string.some_error_occurred));
        }
    }

    private void prepareDownload(M3u8Segment segment) {
        menuListener.linkHolder.adapter.dialog.prepareAndShowAddDialog(segment);
    }
}
