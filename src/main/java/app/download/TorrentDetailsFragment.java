/*
 * Shows the details of one torrent download in a tab, and requires its host activity to be a
 * TorrentDetails. onCreateView binds the text views and fills them at once from the host's current
 * DownloadInfo. onDownloadUpdate refreshes every field under a lock. Tapping the comment opens a
 * popup offering to open its link in the app's own browser or in another app.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;
import idm.internet.download.manager.adm.lite.R;

public class TorrentDetailsFragment extends DownloadFragment {

    public final Object lock = new Object();

    public TorrentDetails details;

    public MyTextView hashText, nameText, storagePathText, totalSizeText,
            numberOfFilesText, speedLimitsText, dateAddedText, dateCompletedText,
            commentText, creationDateText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here guarantees that the cast below and later calls to getTorrentDetails see a
        // TorrentDetails host.
        if (!(context instanceof TorrentDetails)) {
            throw new RuntimeException(context.toString() + " must extend TorrentDetails");
        }
        this.details = (TorrentDetails) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_torrent_details, container, false);
        hashText = view.findViewById(R.id.hash);
        nameText = view.findViewById(R.id.name);
        storagePathText = view.findViewById(R.id.storage_path);
        totalSizeText = view.findViewById(R.id.total_size);
        numberOfFilesText = view.findViewById(R.id.number_of_files);
        speedLimitsText = view.findViewById(R.id.speed_limits);
        dateAddedText = view.findViewById(R.id.date_added);
        dateCompletedText = view.findViewById(R.id.date_completed);
        commentText = view.findViewById(R.id.comment);
        creationDateText = view.findViewById(R.id.torrent_creation_date);
        commentText.setOnClickListener(this::showLinkMenu);
        // Fills the views right away; onDownloadUpdate returns early if the host has no
        // DownloadInfo yet.
        onDownloadUpdate(getTorrentDetails().getDownloadInfo());
        return view;
    }

    @Override
    public void onDetach() {
        // Drops the host reference on detach, after which getTorrentDetails falls back to
        // getActivity().
        details = null;
        super.onDetach();
    }

    @Override
    public void onDownloadUpdate(DownloadInfo info) {
        if (info == null) return;
        // Keeps concurrent calls to this method from interleaving their writes to the views.
        synchronized (lock) {
            hashText.setText(info.getTorrentSummary());
            nameText.setText(info.getFileName());
            storagePathText.setText(info.getFolder());
            totalSizeText.setText(DownloadUtils.formatSize(false, info.getTotalSize()));
            numberOfFilesText.setText(info.getTorrent().getFileCountText());
            speedLimitsText.setText(info.getSpeedText());
            dateAddedText.setText(DownloadUtils.formatDate(info.getTimestamp(), false));
            // The completion date is written only for completed or magnet-resolving downloads;
            // otherwise the view keeps its previous text.
            if (info.isCompleted() || info.isMagnetResolving()) {
                dateCompletedText.setText(DownloadUtils.formatDate(info.getFinishTime(), false));
            }
            commentText.setText(info.getTorrent().getComment());
            creationDateText.setText(DownloadUtils.formatDate(info.getTorrent().getTotalSize(), false));
        }
    }

    private void showLinkMenu(View anchor) {
        if (getTorrentDetails().getDownloadInfo() != null) {
            final Uri uri = DownloadUtils.toUri(getTorrentDetails().getDownloadInfo().getTorrent().getComment());
            // No menu appears when the comment does not parse into a Uri.
            if (uri == null) return;
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            // Item ids 1 and 2 are the values openLink branches on.
            popup.getMenu().add(1, 1, 1, getString(R.string.open_link_idm_browser, getString(R.string.my_app_name)));
            popup.getMenu().add(1, 2, 2, getString(R.string.open_link_other_browser));
            popup.setOnMenuItemClickListener(item -> openLink(uri, item));
            popup.show();
        }
    }

    private boolean openLink(Uri uri, MenuItem item) {
        try {
            // Id 1 opens the app's browser activity, brought to the front if it is already
            // running; any other id sends ACTION_VIEW to whatever app handles the link.
            if (item.getItemId() == 1) {
                startActivity(new Intent(getActivity(), AppUtils.getBrowserActivity(getActivity(), false))
                        .putExtra("reordered", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("extra_called_from_within_app", true).setData(uri));
            } else {
                startActivity(new Intent("android.intent.action.VIEW", uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception error) {
            // Errors such as no app handling the link are shown to the user instead of
            // propagating.
            DownloadUtils.showError(getActivity(), error.getMessage());
        }
        // Returning true marks the menu click as handled.
        return true;
    }

    /**
     * Prefers the reference stored in onAttach, then the current activity if it is a
     * TorrentDetails, and otherwise returns null.
     */
    public final TorrentDetails getTorrentDetails() {
        return details != null ? details :
                getActivity() instanceof TorrentDetails ? (TorrentDetails) getActivity() : null;
    }
}
