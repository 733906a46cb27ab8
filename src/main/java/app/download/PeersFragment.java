/*
 * Shows the peers of the torrent in the host TorrentDetails activity as a RecyclerView list, with
 * a text view that stands in when the list is hidden or empty. onAttach insists on a
 * TorrentDetails host, and onCreateView builds the adapter once and picks the initial empty-view
 * text. onDownloadUpdate then replaces the adapter's rows with each new peer snapshot under a
 * lock. When the peer-info setting is off, the empty view shows a prompt that opens the torrent
 * settings page, and onActivityResult re-reads that setting on return and refreshes.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Peer;

import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.IDMSettingsActivity;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeersFragment extends DownloadFragment {

    /**
     * Created only when null in onCreateView, so it and its list survive view recreation for as
     * long as this fragment instance lives.
     */
    public PeerAdapter adapter;
    public RecyclerView peersList;
    /**
     * Set in onAttach, cleared in onDetach, and read through getTorrentDetails.
     */
    public TorrentDetails torrentDetails;
    public MyTextView emptyView;

    /**
     * Guards onDownloadUpdate so the adapter list is not cleared and refilled by two callers at once.
     */
    public final Object lock=new Object();

    public PeersFragment() {}

    /**
     * Displays the list it was given and mutates it in place through clear and addPeers. After
     * either call, notifyDataSetChanged is needed for the RecyclerView to redraw.
     */
    public static class PeerAdapter extends RecyclerView.Adapter<PeerAdapter.PeerViewHolder> {

        public List<Peer> peers;


        public static class PeerViewHolder extends RecyclerView.ViewHolder {

            public MyTextView ip;
            public MyTextView progress;
            public MyTextView client;

            public PeerViewHolder(View itemView) {
                super(itemView);

                ip = itemView.findViewById(R.id.ip);
                progress = itemView.findViewById(R.id.progressText);
                client = itemView.findViewById(R.id.client);
                // The secondary colour is applied once, when the holder is created, not on each
                // bind.
                client.setTextColor(DownloadUtils.getSecondaryTextColor(client.getContext()));
            }
        }

        public PeerAdapter(List<Peer> list) {
            this.peers = list;
        }

        public void clear() {
            peers.clear();
        }

        @Override
        public PeerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PeerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_torrent_peers_row, parent, false));
        }

        @Override
        public int getItemCount() {
            return peers.size();
        }

        public void addPeers(Peer[] peers) {
            if (peers != null) {
                // Appends without removing duplicates; onDownloadUpdate clears first.
                Collections.addAll(this.peers, peers);
            }
        }

        @Override
        public void onBindViewHolder(PeerViewHolder holder, int position) {
            Peer peer = peers.get(position);

            holder.ip.setText(peer.getIp());

            // Set on every bind in both directions because holders are recycled: a row that hid an
            // empty client must show it again for the next peer that has one.
            setVisible(holder.client, DownloadUtils.isEmpty(peer.getClient()) ? View.GONE : View.VISIBLE);

            holder.client.setText(peer.getClient());
            holder.progress.setText(peer.getDescription());
        }
    }

    public static void setVisible(View view, int visibility){
        applyVisibility(view,visibility);
    }

    /**
     * Calls setVisibility only when the value differs, so repeated updates in the same state skip
     * redundant view calls.
     */
    public static void applyVisibility(View view, int visibility){
        if(view.getVisibility()!=visibility){
            view.setVisibility(visibility);
        }
    }

    /**
     * The extras ask IDMSettingsActivity to open its torrent fragment with the AppSettingInfo in
     * the bundle. Request code 122 is what onActivityResult matches on.
     */
    private void openSettings(View v){

        Bundle bundle = new Bundle();
        AppSettingInfo settingInfo = new AppSettingInfo();
        settingInfo.setPage(6);
        bundle.putParcelable("ext_app_setting",settingInfo);
        Intent resultIntent = new Intent(getActivity(), IDMSettingsActivity.class);
        resultIntent.putExtra(":android:show_fragment", IDMSettingsActivity.TORRENT_FRAGMENT);
        resultIntent.putExtra(":android:show_fragment_args",bundle);
        this.startActivityForResult(resultIntent, 122);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 122) {
            TorrentDetails torrentDetails = getTorrentDetails();
            // The settings screen changes the preference, so its value (default false) is copied
            // into the cached app settings before being tested.
            DownloadUtils.getAppSettings(this.getActivity()).setDisplayPeerInfo(DownloadUtils.getPreferences(this.getActivity()).getBoolean("idm_pref_display_peerinfo", false));
            if (DownloadUtils.getAppSettings(this.getActivity()).isDisplayPeerInfo()) {
                // With peer info on, tapping the empty view no longer opens settings. onCreateView
                // sets the listener again whenever the view is rebuilt.
                this.emptyView.setOnClickListener(null);
                AppUtils.refreshUi(this.getActivity());
                if (torrentDetails != null) {
                    // Refreshes at once from the current download info instead of waiting for the
                    // next update.
                    onDownloadUpdate(torrentDetails.getDownloadInfo());
                }
            }

            if (torrentDetails != null) {
                // The settings page may have changed settings, whether or not peer info was
                // enabled.
                torrentDetails.setSettingsChanged(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws a RuntimeException for any other host, because the rest of the fragment reads
        // torrent data through it.
        if (context instanceof TorrentDetails) {
            this.torrentDetails = (TorrentDetails) context;
        } else {
            throw new RuntimeException(context.toString() + " must extend TorrentDetails");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_torrent_peers, container, false);
        peersList = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (MyTextView) view.findViewById(R.id.noRecord);
        emptyView.setText(getString(R.string.no_peers_connected));

        emptyView.setTextColor(DownloadUtils.getTextColor(getActivity()));

        if (adapter == null) {
            // Starts empty when peer-info display is on, or when there is no download info or peer
            // array. Otherwise it copies the current peers into a new ArrayList, because clear and
            // addPeers need a resizable list and Arrays.asList alone is fixed size.
            if ((DownloadUtils.getAppSettings(getActivity()).isDisplayPeerInfo() || getTorrentDetails().getDownloadInfo() == null || getTorrentDetails().getDownloadInfo().getTorrent().getPeers() == null)) {
                adapter = new PeerAdapter(new ArrayList<Peer>());
            } else {
                adapter = new PeerAdapter(new ArrayList<Peer>(java.util.Arrays.asList(getTorrentDetails().getDownloadInfo().getTorrent().getPeers())));
            }
        }

        // Three cases: with the setting off the settings prompt shows; with it on and no rows the
        // no-peers text shows; otherwise the empty view is hidden. The list's own visibility is
        // left to onDownloadUpdate.
        if (!DownloadUtils.getAppSettings(getActivity()).isDisplayPeerInfo()) {
            // The settings page name is wrapped in quotes and bold tags, and Html.fromHtml renders
            // it inside the formatted message.
            this.emptyView.setText(Html.fromHtml(getString(R.string.enable_peerinfo_settings,"\""+"<b>"+getString(R.string.torrent_settings)+"</b>"+"\"")));
            this.emptyView.setVisibility(View.VISIBLE);
        } else if (this.adapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }


        // Attached in every case, even with peer info on; only onActivityResult removes it.
        emptyView.setOnClickListener(this::openSettings);

        peersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        peersList.setItemAnimator(null);
        peersList.setAdapter(adapter);

        return view;
    }


    @Override
    public void onDetach() {
        // After detaching, getTorrentDetails falls back to the activity if that is still a
        // TorrentDetails.
        torrentDetails = null;
        super.onDetach();
    }

    /**
     * Returns null when neither the stored reference nor the activity is a TorrentDetails, so
     * callers check for null.
     */
    public final TorrentDetails getTorrentDetails() {
        return (this.torrentDetails != null) ? this.torrentDetails : (this.getActivity() instanceof TorrentDetails ? (TorrentDetails) this.getActivity() : null);
    }

    @Override
    public void onDownloadUpdate(DownloadInfo downloadInfo) {
        // The lock keeps two updates from interleaving clear and addPeers on the shared list.
        // Calls that arrive before onCreateView has built the adapter, or with null info, are
        // ignored. The fragment must be attached, since getActivity and getString are used.
        synchronized (lock) {
            if(adapter != null && downloadInfo != null) {
                if (!DownloadUtils.getAppSettings(getActivity()).isDisplayPeerInfo()) {
                    applyVisibility(emptyView, View.VISIBLE);
                    emptyView.setText(Html.fromHtml(getString(R.string.enable_peerinfo_settings, "\"" + "<b>" + getString(R.string.torrent_settings) + "</b>" + "\"")));
                    // Only the views switch to the prompt; the adapter's list is left as it was.
                    applyVisibility(peersList, View.GONE);
                } else {
                    emptyView.setText(getString(R.string.no_peers_connected));
                    // Clearing before adding replaces the rows with the latest snapshot instead of
                    // piling up duplicates across updates.
                    adapter.clear();
                    if(downloadInfo.getTorrent().getPeers() != null){
                        adapter.addPeers(downloadInfo.getTorrent().getPeers());
                    }

                    if (adapter.getItemCount() == 0) {
                        // Example: a snapshot with a null or zero-length peer array leaves 0
                        // items, so the no-peers text shows and the list hides.
                        emptyView.setVisibility(View.VISIBLE);
                        applyVisibility(peersList, View.GONE);
                    }else {
                        applyVisibility(emptyView, View.GONE);
                        applyVisibility(peersList, View.VISIBLE);
                    }

                    // Needed because the list was changed in place; it also runs when the count
                    // stays at 0.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
