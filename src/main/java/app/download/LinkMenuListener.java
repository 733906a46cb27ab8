/*
 * Handles one link row's popup menu: streaming or previewing video, audio or subtitles,
 * downloading, deleting the row, and copying or showing its link. It reaches shared state through
 * linkHolder.adapter.dialog, using the dialog's activity, request settings and subtitle cache, so
 * it only works while the dialog is not released. Every download path ends in
 * prepareAndShowAddDialog for this listener's segment, and every click is reported as handled.
 */
package app.download;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import acr.browser.lightning.utils.Utils;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import idm.internet.download.manager.adm.lite.R;

public class LinkMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final DownloadOptionsDialog.DownloadLinksAdapter.LinkViewHolder linkHolder;
    public final M3u8Segment segment;
    /**
     * Adapter position taken when the menu opened; only the delete entry uses it.
     */
    public final int position;

    public LinkMenuListener(DownloadOptionsDialog.DownloadLinksAdapter.LinkViewHolder linkHolder, M3u8Segment segment, int position) {
        this.linkHolder = linkHolder;
        this.segment = segment;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The audio entries use the segment's separate audio URL. The last argument is true here,
        // where the main stream entry passes whether the stream type is AUDIO.
        if (item.getItemId() == R.id.action_stream_audio) {
            DownloadUtils.streamWithApp(
                    linkHolder.adapter.dialog.activity,
                    segment.getAudioUrl(true),
                    segment.getTrackType(),
                    segment.getMimeType(),
                    linkHolder.adapter.dialog.alternateName,
                    linkHolder.adapter.dialog.userAgent,
                    linkHolder.adapter.dialog.sourceUrl,
                    segment.getRequestHeaders(),
                    linkHolder.adapter.dialog.activity.getString(R.string.stream_using),
                    linkHolder.adapter.dialog.activity.getString(R.string.err_stream_app_not_found),
                    true
            );
        } else if (item.getItemId() == R.id.action_preview_audio) {
            // Any Throwable from the preview is shown as an error dialog with its message, so the
            // menu click never crashes.
            try {
                DownloadDialogs.showMediaPreview(linkHolder.adapter.dialog.activity, false,
                        segment.getAudioUrl(true),
                        linkHolder.adapter.dialog.alternateName,
                        linkHolder.adapter.dialog.userAgent,
                        linkHolder.adapter.dialog.sourceUrl,
                        segment.getResolution(),
                        segment.getRequestHeaders(),
                        true,
                        false,
                        linkHolder.adapter.dialog.fileName, linkHolder.adapter.dialog.secureMode, linkHolder.adapter.dialog.useCookies
                );
            } catch (Throwable e) {
                new MaterialDialog.Builder(linkHolder.adapter.dialog.activity)
                        .title(linkHolder.adapter.dialog.activity.getString(R.string.title_error) + "!")
                        .content(e.getMessage())
                        .negativeText(linkHolder.adapter.dialog.activity.getString(R.string.action_ok))
                        .show();
            }
        } else if (item.getItemId() == R.id.action_stream) {
            DownloadUtils.streamWithApp(
                    linkHolder.adapter.dialog.activity,
                    segment.getSourceUrl(),
                    segment.getTrackType(),
                    segment.getMimeType(),
                    linkHolder.adapter.dialog.alternateName,
                    linkHolder.adapter.dialog.userAgent,
                    linkHolder.adapter.dialog.sourceUrl,
                    segment.getRequestHeaders(),
                    linkHolder.adapter.dialog.activity.getString(R.string.stream_using),
                    linkHolder.adapter.dialog.activity.getString(R.string.err_stream_app_not_found),
                    segment.getStreamType(false) == M3u8Segment.StreamType.AUDIO
            );
        } else if (item.getItemId() == R.id.action_preview) {
            // Subtitle previews show text bytes. Cached bytes are shown at once, and otherwise
            // SubtitleLoadTask fetches, caches and shows them. An empty URL does nothing, and each
            // preview offers a download of this segment.
            boolean isSubtitle = segment.getStreamType(false) == M3u8Segment.StreamType.SUBTITLE;
            if (isSubtitle) {
                String url = segment.getSourceUrl();
                if (!TextUtils.isEmpty(url)) {
                    byte[] bytes = linkHolder.adapter.dialog.subtitleCache.get(url);
                    if (bytes != null) {
                        Utils.showSubtitlePreView(linkHolder.adapter.dialog.activity, bytes,
                                () -> prepareDownload(segment)
                        );
                    } else {
                        new SubtitleLoadTask(this, linkHolder.adapter.dialog.activity, url, bytes).execute();
                    }
                }
            } else {
                try {
                    DownloadDialogs.showMediaPreview(linkHolder.adapter.dialog.activity, false,
                            segment.getSourceUrl(),
                            linkHolder.adapter.dialog.alternateName,
                            linkHolder.adapter.dialog.userAgent,
                            linkHolder.adapter.dialog.sourceUrl,
                            segment.getResolution(),
                            segment.getRequestHeaders(),
                            segment.getStreamType(false) == M3u8Segment.StreamType.AUDIO,
                            false,
                            linkHolder.adapter.dialog.fileName, linkHolder.adapter.dialog.secureMode, linkHolder.adapter.dialog.useCookies
                    );
                } catch (Throwable e) {
                    new MaterialDialog.Builder(linkHolder.adapter.dialog.activity)
                            .title(linkHolder.adapter.dialog.activity.getString(R.string.title_error) + "!")
                            .content(e.getMessage())
                            .negativeText(linkHolder.adapter.dialog.activity.getString(R.string.action_ok))
                            .show();
                }
            }
        } else if (item.getItemId() == R.id.action_download) {
            linkHolder.adapter.dialog.prepareAndShowAddDialog(segment);
        } else if (item.getItemId() == R.id.action_delete) {
            // Removes by the position saved when the menu opened. A failure such as an
            // out-of-range index becomes a toast. The full refresh rebinds every row so the
            // positions they read later are current again.
            try {
                linkHolder.adapter.remove(position);
                linkHolder.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                DownloadUtils.showErrorToast(linkHolder.adapter.dialog.activity, e.getMessage());
            }
        } else if (item.getItemId() == R.id.action_copy_link) {
            boolean copied = DownloadUtils.copyToClipboard(linkHolder.adapter.dialog.activity, segment.getBaseUrl(true));
            if (copied) {
                DownloadUtils.showSuccessToast(linkHolder.adapter.dialog.activity, linkHolder.adapter.dialog.activity.getString(R.string.download_link_copied));
            } else {
                DownloadUtils.showErrorToast(linkHolder.adapter.dialog.activity, linkHolder.adapter.dialog.activity.getString(R.string.download_link_not_copied));
            }
        } else if (item.getItemId() == R.id.action_show_link) {
            // Links with separate audio get two labelled entries, video and audio, and other links
            // fill only the primary one. Tapping an entry copies its URL, and the dialog's
            // positive button starts a download.
            View showLinkView = linkHolder.adapter.dialog.activity.getLayoutInflater().inflate(R.layout.dialog_show_link, null);

            TextView primary = showLinkView.findViewById(R.id.primary);
            TextView secondary = showLinkView.findViewById(R.id.secondary);
            primary.setOnClickListener(v -> copyVideoLink(segment, v));
            secondary.setOnClickListener(v -> copyAudioLink(segment, v));

            if (segment.hasSeparateAudio() && !segment.isAudioOnly()) {
                primary.setText(TextUtils.concat(
                        DownloadUtils.formatLabel(linkHolder.adapter.dialog.activity.getString(R.string.video)),
                        "\n",
                        segment.getBaseUrl(true)
                ));

                secondary.setText(TextUtils.concat(
                        DownloadUtils.formatLabel(linkHolder.adapter.dialog.activity.getString(R.string.audio)),
                        "\n",
                        segment.getAudioUrl(true)
                ));

                secondary.setVisibility(View.VISIBLE);
            } else {
                primary.setText(segment.getBaseUrl(true));
            }

            new MaterialDialog.Builder(linkHolder.adapter.dialog.activity)
                    .canceledOnTouchOutside(false)
                    .title(R.string.download_link)
                    .customView(showLinkView, false)
                    .negativeText(R.string.close)
                    .positiveText(R.string.action_download)
                    .onPositive((dialog, action) -> prepareFromDialog(segment, dialog, action))
                    .show();
        }

        return true;
    }

    private void prepareFromDialog(M3u8Segment segment, MaterialDialog dialog, DialogAction action) {
        linkHolder.adapter.dialog.prepareAndShowAddDialog(segment);
    }

    private void copyVideoLink(M3u8Segment segment, View v) {
        boolean copied = DownloadUtils.copyToClipboard(linkHolder.adapter.dialog.activity, segment.getBaseUrl(true));
        if (copied) {
            DownloadUtils.showSuccessToast(linkHolder.adapter.dialog.activity, linkHolder.adapter.dialog.activity.getString(R.string.download_link_copied));
        } else {
            DownloadUtils.showErrorToast(linkHolder.adapter.dialog.activity, linkHolder.adapter.dialog.activity.getString(R.string.download_link_not_copied));
        }
    }

    private void copyAudioLink(M3u8Segment segment, View v) {
        boolean copied = DownloadUtils.copyToClipboard(linkHolder.adapter.dialog.activity, segment.getAudioUrl(true));
        if (copied) {
            DownloadUtils.showSuccessToast(linkHolder.adapter.dialog.activity, linkHolder.adapter.dialog.activity.getString(R.string.download_link_copied));
        } else {
            DownloadUtils.showErrorToast(linkHolder.adapter.dialog.activity, linkHolder.adapter.dialog.activity.getString(R.string.download_link_not_copied));
        }
    }

    private void prepareDownload(M3u8Segment segment) {
        linkHolder.adapter.dialog.prepareAndShowAddDialog(segment);
    }
}
