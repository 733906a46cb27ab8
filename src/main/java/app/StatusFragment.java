package app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Peer;
import com.aspsine.multithreaddownload.Torrent;

import app.download.DownloadFragment;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;
import idm.internet.download.manager.adm.lite.R;

import java.util.Locale;

/**
 * Status tab of the torrent details screen: the live state of one torrent (status, progress,
 * rates, time left, pieces, peers, share ratio and availability), refreshed on every update the
 * screen passes on. The hosting activity must be a TorrentDetails.
 */
public class StatusFragment extends DownloadFragment {

    /**
     * Serialises onDownloadUpdate, so one update's eight texts are set together and not
     * interleaved with another update's.
     */
    public final Object lock = new Object();

    public TorrentDetails details;

    public MyTextView statusText, progressText, speedText, etaText, piecesText, peersText, ratioText,
            availabilityText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach, not later at a cast, when the host is not a TorrentDetails.
        if (!(context instanceof TorrentDetails)) {
            throw new RuntimeException(context.toString() + " must extend TorrentDetails");
        }
        this.details = (TorrentDetails) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_torrent_status, container, false);
        statusText = view.findViewById(R.id.status_text);
        progressText = view.findViewById(R.id.progress_text);
        speedText = view.findViewById(R.id.speed_text);
        etaText = view.findViewById(R.id.eta_text);
        piecesText = view.findViewById(R.id.pieces_text);
        peersText = view.findViewById(R.id.peers_text);
        ratioText = view.findViewById(R.id.ratio_text);
        availabilityText = view.findViewById(R.id.availability_text);
        // Fills the views at once instead of waiting for the next update. getTorrentDetails also
        // covers the time before attach set details.
        if (getTorrentDetails() != null) {
            onDownloadUpdate(getTorrentDetails().getDownloadInfo());
        }
        return view;
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so the detached fragment does not keep it.
        details = null;
        super.onDetach();
    }

    @Override
    public void onDownloadUpdate(DownloadInfo info) {
        // Nothing to show before the views exist or without a torrent.
        if (info == null || statusText == null || info.getTorrent() == null) return;
        Context context = getActivity();
        // getActivity is null once detached, and updates arriving then are ignored.
        if (context == null) return;
        synchronized (lock) {
            Torrent torrent = info.getTorrent();
            statusText.setText(info.getStatusDescription(context, false, false));
            progressText.setText(info.getProgressText(context));
            speedText.setText(torrent.getSpeedText(false));
            etaText.setText(info.getRemainingTimeText(context));
            piecesText.setText(torrent.getProgressText());
            Peer[] peers = torrent.getPeers();
            // A null peer array shows as 0 peers.
            peersText.setText(String.valueOf(peers != null ? peers.length : 0));
            // Locale.US keeps a dot as the decimal separator on every device, e.g. 1.5 shows as
            // "1.500".
            ratioText.setText(String.format(Locale.US, "%.3f", torrent.getShareRatio()));
            availabilityText.setText(String.format(Locale.US, "%.3f", torrent.getAvailability()));
        }
    }

    public final TorrentDetails getTorrentDetails() {
        // details is null before attach and after detach. The activity is used then, and null
        // results when it is not a TorrentDetails.
        return details != null ? details :
                getActivity() instanceof TorrentDetails ? (TorrentDetails) getActivity() : null;
    }
}
