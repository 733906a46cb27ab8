/*
 * Lists a torrent's files inside a TorrentDetails host and lets the user search, switch between a
 * flat sorted list and a folder tree, select files, and reset or apply the selection. onCreateView
 * builds the adapter once and wires the buttons. onDownloadUpdate passes progress to syncFiles,
 * which either patches completed lengths in place or replaces the list, and posts every adapter
 * change through runOnMain. Apply hands the selection to ApplyFilesTask, which writes priorities
 * back and saves the record. The host and its download record are cached at attach time, so the
 * adapter can still reach a record after detach.
 */
package app.download;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.util.LongPair;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.TorrentDetails;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TorrentFilesFragment extends DownloadFragment {
    /**
     * Set in onAttach and cleared in onDetach; getTorrentDetails falls back to the activity when
     * this is null.
     */
    public TorrentDetails torrentDetails;
    public TorrentFileAdapter adapter;
    /**
     * Record captured at attach time; the adapters return it when no TorrentDetails host can be
     * found.
     */
    public DownloadInfo downloadInfo;
    /**
     * Guards onDownloadUpdate so that the adapter null check and the choice of sync path
     * happen as one step.
     */
    public final Object lock = new Object();
    /**
     * Created on first use by getExecutor and shut down in onDestroy; its single thread runs
     * queued syncs one after another in the order they were submitted.
     */
    public ExecutorService executor;

    /**
     * Hides the select-files label and search icon and shows the search field with its close
     * button; closing reverses the visibility, empties the field and hides the keyboard.
     */
    private void setupSearch(ImageView searchIcon, TextView selectFiles, MaterialEditText search, ImageView searchClose, View v) {
        searchIcon.setVisibility(View.GONE);
        selectFiles.setVisibility(View.GONE);
        search.setVisibility(View.VISIBLE);
        searchClose.setVisibility(View.VISIBLE);

        search.addTextChangedListener(new SearchTextWatcher(this, search));

        searchClose.setOnClickListener(v1 -> {
            searchIcon.setVisibility(View.VISIBLE);
            selectFiles.setVisibility(View.VISIBLE);
            search.setVisibility(View.GONE);
            searchClose.setVisibility(View.GONE);
            search.setText(null);

            AppUtils.hideKeyboard(search);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The fragment works only inside a TorrentDetails activity; any other host fails at once
        // with a RuntimeException.
        if(context instanceof TorrentDetails) {
            torrentDetails = (TorrentDetails) context;
            downloadInfo = getTorrentDetails().getDownloadInfo();
        } else {
            throw new RuntimeException(context.toString() + " must extend TorrentDetails");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_torrent_files, container, false);

        RecyclerView list = view.findViewById(R.id.list);
        final CheckBox sequentialCheckBox = view.findViewById(R.id.sequential_download);
        final CheckBox folderView = view.findViewById(R.id.folder_view);
        final TextView selectFiles = view.findViewById(R.id.select_files);
        final ImageView searchIcon = view.findViewById(R.id.search_icon);
        final MaterialEditText searchText = view.findViewById(R.id.search);
        final TextView noRecords = view.findViewById(R.id.noRecords);
        final ImageView searchClose = view.findViewById(R.id.search_close);

        noRecords.setTextColor(DownloadUtils.getTextColor(getActivity()));

        searchIcon.setOnClickListener(v -> setupSearch(searchIcon, selectFiles, searchText, searchClose, v));

        // With no download record the adapter starts empty; otherwise the sequential box mirrors
        // the torrent's isActive flag.
        if(getTorrentDetails().getDownloadInfo() != null) {
            sequentialCheckBox.setChecked(getTorrentDetails().getDownloadInfo().getTorrent().isActive());

            // The adapter is built only once and survives view recreation; a later onCreateView
            // reuses it and only rebinds its views below.
            if (adapter == null) {
                // A null file array leaves the list empty until syncFiles fills it from a later
                // update.
                if (getTorrentDetails().getDownloadInfo().getTorrent().getFiles() == null) {
                    adapter = new TorrentFileAdapter(new ArrayList<>(), false, searchText, noRecords) {
                        // Each adapter variant returns the live host's record and falls back to
                        // the record cached in onAttach when the fragment has no host.
                        @Override
                        public DownloadInfo getDownloadInfo() {
                            DownloadInfo downloadInfo;
                            if (TorrentFilesFragment.this.getTorrentDetails() == null) {
                                downloadInfo = TorrentFilesFragment.this.downloadInfo;
                            } else {
                                downloadInfo = TorrentFilesFragment.this.getTorrentDetails().getDownloadInfo();
                            }

                            return downloadInfo;
                        }
                    };
                } else if (folderView.isChecked()) {
                    adapter = new TorrentFileAdapter(getTorrentDetails().getDownloadInfo().getTorrent().getRootFiles(), false, searchText, noRecords) {
                        @Override
                        public DownloadInfo getDownloadInfo() {
                            DownloadInfo downloadInfo;
                            if (TorrentFilesFragment.this.getTorrentDetails() == null) {
                                downloadInfo = TorrentFilesFragment.this.downloadInfo;
                            } else {
                                downloadInfo = TorrentFilesFragment.this.getTorrentDetails().getDownloadInfo();
                            }
                            return downloadInfo;
                        }
                    };
                } else {
                    adapter = new TorrentFileAdapter(getTorrentDetails().getDownloadInfo().getTorrent().getSortedFiles(), false, searchText, noRecords) {
                        @Override
                        public DownloadInfo getDownloadInfo() {
                            DownloadInfo downloadInfo;
                            if (TorrentFilesFragment.this.getTorrentDetails() == null) {
                                downloadInfo = TorrentFilesFragment.this.downloadInfo;
                            } else {
                                downloadInfo = TorrentFilesFragment.this.getTorrentDetails().getDownloadInfo();
                            }

                            return downloadInfo;
                        }
                    };
                }
            }
        } else {
            if(adapter == null) {
                adapter = new TorrentFileAdapter(new ArrayList<>(), false, searchText, noRecords) {
                    @Override
                    public DownloadInfo getDownloadInfo() {
                        DownloadInfo downloadInfo;
                        if (TorrentFilesFragment.this.getTorrentDetails() == null) {
                            downloadInfo = TorrentFilesFragment.this.downloadInfo;
                        } else {
                            downloadInfo = TorrentFilesFragment.this.getTorrentDetails().getDownloadInfo();
                        }

                        return downloadInfo;
                    }
                };
            }
        }

        // Binds the search field and empty label of this layout, which matters when a reused
        // adapter was built against an earlier view.
        adapter.setViews(searchText, noRecords);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the frequent notifyDataSetChanged calls from syncFiles redraw the
        // list without animating.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        CheckBox checkAll = view.findViewById(R.id.select_all);
        checkAll.setOnClickListener(v -> onSelectAllClicked(checkAll, v));

        folderView.setOnClickListener(v -> onFolderViewClicked(folderView, v));

        // The saved folder-view setting is applied after the adapter exists, and reload is called
        // with true so the list matches the checked box.
        if(DownloadUtils.getAppSettings(getActivity()).isFolderView()) {
            folderView.setChecked(true);

            adapter.reload(getActivity(), null, folderView.isChecked());
        }

        view.findViewById(R.id.reset).setOnClickListener(v -> onResetClicked(sequentialCheckBox, folderView, v));

        view.findViewById(R.id.apply).setOnClickListener(v -> onApplyClicked(sequentialCheckBox, v));

        return view;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running sync and drops any queued ones; errors here are only
        // logged so that super.onDestroy still runs.
        try {
            if(executor != null) {
                executor.shutdownNow();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Once this is cleared, getTorrentDetails falls back to the activity or returns null, and
        // the adapter then returns the cached record.
        torrentDetails = null;
        super.onDetach();
    }

    @Override
    public void onDownloadUpdate(DownloadInfo downloadInfo) {
        // Updates arriving on the main thread are handed to the single background thread because
        // syncFiles walks the whole file list; updates from any other thread run inline.
        synchronized (lock) {
            // Updates that arrive before the adapter exists, or that carry no record, are dropped.
            if (adapter == null || downloadInfo == null) {
                return;
            }

            if (JsonHelper.getInstance().isOnMainThread()) {
                getExecutor().execute(() -> syncFiles(downloadInfo));
            } else {
                syncFiles(downloadInfo);
            }
        }
    }

    /**
     * Returns null only when no host is cached and the current activity is not a TorrentDetails.
     */
    public final TorrentDetails getTorrentDetails() {
        TorrentDetails details;

        if(torrentDetails != null) {
            details = torrentDetails;
        } else if(getActivity() instanceof TorrentDetails) {
            details = (TorrentDetails) getActivity();
        } else {
            details = null;
        }

        return details;
    }

    /**
     * Within the shown code it is called only under lock from onDownloadUpdate, so the lazy
     * creation is not raced there.
     */
    public final ExecutorService getExecutor() {
        if(executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    /**
     * Does nothing until the torrent's file list is known and an adapter exists. The data work
     * runs on the calling thread, and every list notification or replacement is posted with
     * runOnMain.
     */
    public final void syncFiles(DownloadInfo downloadInfo) {
        if(downloadInfo.getTorrent().getFiles() != null && adapter != null) {
            try {
                Collection<TorrentFile> items = null;

                // In tree mode, if the shown folder has entries and the torrent has a file tree,
                // each entry's completed length is refreshed from getNodeSizes for currentPath;
                // otherwise the root level is loaded with getFilesIn("").
                if (adapter.treeMode) {
                    if(adapter.getFileCount() > 0 && downloadInfo.getTorrent().hasFileTree()) {
                        for (TorrentFile torrentFile : adapter.getFileList()) {
                            LongPair pair = downloadInfo.getTorrent().getNodeSizes(adapter.currentPath, torrentFile.getName());
                            // Only a positive completed size overwrites the entry, so a reported
                            // zero keeps the earlier value.
                            if (pair != null && pair.getSecond() > 0L) {
                                torrentFile.setCompletedLength(pair.getSecond());
                            }
                        }
                        JsonHelper.getInstance().runOnMain(this::refreshFolders);
                    } else {
                        items = downloadInfo.getTorrent().getFilesIn("");
                    }
                } else if (adapter.getFileCount() == downloadInfo.getTorrent().getFiles().length) {
                    for (TorrentFile torrentFile : adapter.getFileList()) {
                        TorrentFile file = downloadInfo.getTorrent().getFileByPath(torrentFile.getPath());
                        if (file != null && file.getCompletedLength() > 0L) {
                            torrentFile.setCompletedLength(file.getCompletedLength());
                        }
                    }
                    JsonHelper.getInstance().runOnMain(this::refreshFiles);
                } else {
                    items = downloadInfo.getTorrent().getSortedFiles();
                }

                if(items != null) {
                    // A final copy is needed for the lambda, which runs later on the main thread.
                    Collection<TorrentFile> itms = items;
                    JsonHelper.getInstance().runOnMain(() -> replaceFiles(itms));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshFiles() {
        adapter.notifyDataSetChanged();
    }

    private void refreshFolders() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Replacing the items also resets the selection, so choices not yet applied are discarded.
     */
    private void replaceFiles(Collection<? extends TorrentFile> items) {
        adapter.clearItems();
        adapter.resetSelection();
        adapter.addAll(items);
        adapter.updateEmptyView();
    }

    /**
     * Reset is refused for a paused download with an error message, the same guard that Apply
     * uses.
     */
    private void onResetClicked(CheckBox sequentialCheckBox, CheckBox folderView, View v) {
        if(getTorrentDetails().getDownloadInfo() == null) {
            return;
        }

        if(getTorrentDetails().getDownloadInfo().isPaused()) {
            DownloadUtils.showError(getActivity(), getString(R.string.err_pause_torrent));
            return;
        }

        sequentialCheckBox.setChecked(getTorrentDetails().getDownloadInfo().getTorrent().isActive());
        // The file tree is cleared and the list restarts at the root folder, loading either the
        // root level or the sorted flat list depending on the folder box.
        getTorrentDetails().getDownloadInfo().getTorrent().clearFileTree();

        adapter.clearItems();
        adapter.resetSelection();
        adapter.currentPath = "";
        if(folderView.isChecked()) {
            adapter.addAll(getTorrentDetails().getDownloadInfo().getTorrent().getFilesIn(""));
        } else {
            adapter.addAll(getTorrentDetails().getDownloadInfo().getTorrent().getSortedFiles());
        }
        adapter.updateEmptyView();
    }

    private void onFolderViewClicked(CheckBox folderView, View v) {
        // Reloads the list in the layout that matches the box's new checked state.
        adapter.reload(getActivity(), null, folderView.isChecked());
    }

    private void onApplyClicked(CheckBox sequentialCheckBox, View v) {
        if(getTorrentDetails().getDownloadInfo() == null) {
            return;
        }

        if(getTorrentDetails().getDownloadInfo().isPaused()) {
            DownloadUtils.showError(getActivity(), getString(R.string.err_pause_torrent));
            return;
        }

        // Saving happens in ApplyFilesTask, which reads this fragment's adapter and the sequential
        // box.
        new ApplyFilesTask(this, getActivity(), sequentialCheckBox).execute();
    }

    private void onSelectAllClicked(CheckBox checkAll, View v) {
        // When setAllSelected declines the change, the box is reset to the adapter's actual
        // all-selected state so that it matches the list.
        if(!adapter.setAllSelected(v.getContext(), checkAll.isChecked())) {
            checkAll.setChecked(adapter.isAllSelected());
        }
    }

}
