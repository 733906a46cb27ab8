package app.download;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Tracker;

import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TorrentTrackersFragment extends DownloadFragment {

    public TrackerAdapter adapter;
    public final Object lock = new Object();
    public TorrentDetails torrentDetails;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TorrentDetails)
            torrentDetails = (TorrentDetails) context;
        else
            throw new RuntimeException(context.toString() + " must extend TorrentDetails");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int dht = 0;
        int lsd = 0;
        int p = 0;
        boolean remove = false;
        View rootView = inflater.inflate(R.layout.tab_torrent_trackers, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.list);

        if (getTorrentDetails().getDownloadInfo() != null) {
            dht = DownloadUtils.getInstance(getActivity()).isDhtEnabled() ? (getTorrentDetails().getDownloadInfo().isStoppedFamily() ? 0 : 1) : 2;
            lsd = DownloadUtils.getInstance(getActivity()).isLsdEnabled() ? (getTorrentDetails().getDownloadInfo().isStoppedFamily() ? 0 : 1) : 2;
            p = getTorrentDetails().getDownloadInfo().isStoppedFamily() ? 0 : 1;
        }

        List<Tracker> trackers = new ArrayList<>();
        trackers.add(new Tracker(getString(R.string.dht), dht, "", true));
        trackers.add(new Tracker(getString(R.string.lsd), lsd, "", true));
        trackers.add(new Tracker(getString(R.string.pex), p, "", true));

        if (getTorrentDetails().getDownloadInfo() != null) {
            if (getTorrentDetails().getDownloadInfo().getTorrent().getTrackerUrls() != null) {
                for (String tr : getTorrentDetails().getDownloadInfo().getTorrent().getTrackerUrls()) {
                    if (!TextUtils.isEmpty(tr)) {
                        // a "REMOVE" entry empties the whole list
                        if (tr.equalsIgnoreCase("REMOVE")) {
                            remove = true;
                            break;
                        } else
                            trackers.add(new Tracker(tr, 3, null));
                    }
                }
                if (remove)
                    trackers.clear();
            } else {
                Tracker[] trackersTemp = getTorrentDetails().getDownloadInfo().getTorrent().getMergedTrackers(getActivity().getApplicationContext());
                if (trackersTemp != null)
                    Collections.addAll(trackers, trackersTemp);
            }
        }

        if (adapter == null)
            adapter = new TrackerAdapter(trackers);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDetach() {
        torrentDetails = null;
        super.onDetach();
    }


    public final TorrentDetails getTorrentDetails() {
        if (torrentDetails != null)
            return torrentDetails;
        else if (getActivity() instanceof TorrentDetails)
            return (TorrentDetails) getActivity();
        return null;
    }

    @Override
    public void onDownloadUpdate(DownloadInfo downloadInfo) {
        synchronized (lock) {
            if (adapter == null || downloadInfo == null) return;
            int dht = DownloadUtils.getInstance(getActivity()).isDhtEnabled() ? (downloadInfo.isStoppedFamily() ? 0 : 1) : 2;
            int lsd = DownloadUtils.getInstance(getActivity()).isLsdEnabled() ? (downloadInfo.isStoppedFamily() ? 0 : 1) : 2;
            int p = downloadInfo.isStoppedFamily() ? 0 : 1;
            boolean remove = false;
            adapter.clear();
            List<Tracker> trackers = new ArrayList<>();
            trackers.add(new Tracker(getString(R.string.dht), dht, "", true));
            trackers.add(new Tracker(getString(R.string.lsd), lsd, "", true));
            trackers.add(new Tracker(getString(R.string.pex), p, "", true));
            if (downloadInfo.getTorrent().getTrackerUrls() != null) {
                for (String tr : downloadInfo.getTorrent().getTrackerUrls()) {
                    if (!TextUtils.isEmpty(tr)) {
                        if (tr.equalsIgnoreCase("REMOVE")) {
                            remove = true;
                            break;
                        } else
                            trackers.add(new Tracker(tr, 3, null));
                    }
                }
                if (remove)
                    trackers.clear();
            } else {
                Tracker[] trackersTemp = downloadInfo.getTorrent().getMergedTrackers(getActivity().getApplicationContext());
                if (trackersTemp != null)
                    Collections.addAll(trackers, trackersTemp);
            }
            adapter.addAll(trackers);
            adapter.notifyDataSetChanged();
        }
    }

    public static void setVisibleIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) view.setVisibility(visibility);
    }

    public static void setVisible(View view, int visibility) {
        setVisibleIfChanged(view, visibility);
    }

    public static class TrackerAdapter extends RecyclerView.Adapter<TorrentTrackersFragment.TrackerAdapter.TrackerViewHolder> {

        public List<Tracker> trackers;

        public TrackerAdapter(List<Tracker> trackers) {
            this.trackers = trackers;
        }


        public void addAll(Collection<Tracker> items) {
            if (items != null)
                trackers.addAll(items);
        }

        public void clear() {
            trackers.clear();
        }

        @NonNull
        @Override
        public TrackerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TrackerViewHolder(LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.tab_torrent_trackers_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TrackerViewHolder holder, int position) {

            Tracker tracker = trackers.get(position);
            if (tracker.isVerified()) {
                TorrentTrackersFragment.setVisible(holder.urlView, View.GONE);
                TorrentTrackersFragment.setVisible(holder.url1View, View.VISIBLE);
            } else {
                TorrentTrackersFragment.setVisible(holder.urlView, View.VISIBLE);
                TorrentTrackersFragment.setVisible(holder.url1View, View.GONE);
            }
            holder.urlView.setText(tracker.getUrl());
            holder.url1View.setText(tracker.getUrl());
            holder.stateView.setText(tracker.getStatusText(holder.stateView.getContext()));
        }

        @Override
        public int getItemCount() {
            return trackers.size();
        }

        public static class TrackerViewHolder extends RecyclerView.ViewHolder {

            public MyTextView urlView;
            public MyTextView url1View;
            public MyTextView stateView;

            public TrackerViewHolder(View itemView) {
                super(itemView);
                urlView = itemView.findViewById(R.id.url);
                url1View = itemView.findViewById(R.id.url1);
                stateView = itemView.findViewById(R.id.state);
            }
        }
    }
}
