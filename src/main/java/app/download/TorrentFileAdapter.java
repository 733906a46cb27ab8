/*
 * Drives a RecyclerView list of a torrent's files, either as a flat list or as a folder tree
 * walked one folder at a time, with a "../" row for going up. The displayed list `files` is
 * mutated in place; when a search field exists at construction, `unfilteredFiles` mirrors every
 * add and clear and is the source that filter() narrows by name. Row clicks, checkbox clicks and
 * priority picks write into the TorrentFile objects and, in tree mode, into the torrent held by
 * the subclass's getDownloadInfo(). Unless the adapter is read-only, selection changes are refused
 * with a toast while the download is running. The list is rebuilt through clearItems, clearFilter,
 * addFile/addAll and updateEmptyView, in that order.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.frostwire.jlibtorrent.Priority;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TorrentFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MaterialBetterSpinner.a {

    /**
     * The rows currently shown; FileDiffCallback holds this same list instance.
     */
    public final List<TorrentFile> files;
    /**
     * Created only when a search field is given at construction and never reassigned, so a field
     * attached later through setViews does not enable filtering.
     */
    public final List<TorrentFile> unfilteredFiles;
    public MaterialEditText searchField;
    public TextView emptyView;
    public final FileDiffCallback diffCallback;
    public boolean readOnly;
    /**
     * Folder shown in tree mode, with "" for the root and segments joined by "/", e.g.
     * "movies/extras".
     */
    public String currentPath = "";
    public boolean treeMode = false;
    public boolean allSelected = false;

    public TorrentFileAdapter(List<TorrentFile> files, boolean readOnly, MaterialEditText searchField, TextView emptyView) {
        this.files = files;
        this.diffCallback = new FileDiffCallback(files);
        this.readOnly = readOnly;
        this.searchField = searchField;
        this.emptyView = emptyView;
        this.unfilteredFiles = searchField != null ? new ArrayList<>(files) : null;
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public MyTextView nameView;
        public View marginView;
        public ProgressBar progressBar;
        public MyTextView progressText;
        public MyTextView priorityText;
        public MaterialBetterSpinner priorityView;
        public CheckBox selectionBox;

        public FileViewHolder(View view) {
            super(view);

            iconView = (ImageView) view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            nameView = (MyTextView) view.findViewById(R.id.name);
            marginView = view.findViewById(R.id.margin10);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            progressText = (MyTextView) view.findViewById(R.id.progressText);
            priorityText = (MyTextView) view.findViewById(R.id.priorityText);
            priorityView = (MaterialBetterSpinner) view.findViewById(R.id.priority);

            Integer textColor = DownloadUtils.getPreferences(priorityView.getContext()).getSpinnerTextColor();
            // Spinner index 0, 1 and 2 map to these labels; the item listener converts the chosen
            // index with file.toPriority.
            String[] prioritiesLabels = new String[] {priorityView.getContext().getString(R.string.normal), priorityView.getContext().getString(R.string.medium), priorityView.getContext().getString(R.string.high)};
            SpinnerArrayAdapter priorityViewAdapter = new SpinnerArrayAdapter(priorityView.getContext(), textColor, prioritiesLabels);

            priorityView.setAdapter(priorityViewAdapter);
            selectionBox = (CheckBox) view.findViewById(R.id.selection);

            priorityView.setMetTextColor(nameView.getTextColors());

            // Read-only lists show file sizes instead of progress, so the bar is hidden for good.
            if (readOnly) {
                progressBar.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v, getAdapterPosition());
                }
            });

            selectionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position can fall outside the list, e.g. -1 while a layout is pending;
                    // the full refresh in the else branch resyncs the rows.
                    int position = getAdapterPosition();
                    if (position >= 0 && position < files.size()) {
                        TorrentFile file = files.get(position);

                        if (!readOnly) {
                            // While the download runs, the box is set back to the file's stored
                            // state, so the click has no effect beyond the toast.
                            if (getDownloadInfo().isRunningStatus()) {
                                ((CheckBox) v).setChecked(file.isSelected());

                                DownloadUtils.showToast(v.getContext(), v.getContext().getString(R.string.err_pause_torrent));
                                return;
                            }
                        }

                        boolean checked = selectionBox.isChecked();
                        file.setSelected(checked);
                        // In tree mode the torrent's own tree must record the change as well,
                        // keyed by the folder being shown.
                        if (TorrentFileAdapter.this.treeMode) {
                            getDownloadInfo().getTorrent().setFileSelected(TorrentFileAdapter.this.currentPath, file, checked);
                        }

                        notifyItemChanged(position);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });

            // The adapter itself is the spinner callback only when editing is allowed; see ۦۖ۫
            // below.
            if (!readOnly) {
                priorityView.setCallback(TorrentFileAdapter.this);
            }
            priorityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition >= 0 && adapterPosition < files.size()) {
                        TorrentFile file = files.get(adapterPosition);
                        file.setPriority(file.toPriority(position));

                        if (treeMode) {
                            // The full path is the current folder plus the name, e.g. "movies" and
                            // "a.mkv" give "movies/a.mkv"; at the root the name alone is used.
                            getDownloadInfo().getTorrent().setFilePriority(
                                    TorrentFileAdapter.this.currentPath.length() > 0 ? TorrentFileAdapter.this.currentPath + "/" + file.getName() : file.getName(),
                                    file.getName(),
                                    file.getPriority());
                        }
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public class ParentDirViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public MyTextView nameView;

        public ParentDirViewHolder(View view) {
            super(view);

            iconView = (ImageView) view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            nameView = (MyTextView) view.findViewById(R.id.name);

            // The row is static; onBindViewHolder never binds it, so its label and icon are set
            // once here.
            nameView.setText("../");

            iconView.setImageResource(AppUtils.getFileIcon(0, DownloadUtils.isDarkTheme(iconView.getContext()), true, true));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v, getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public int getItemViewType(int position) {
        TorrentFile file = files.get(position);
        // the "../" entry is the row that leads to the parent folder
        if (file.getName().equals("../")) {
            // Type 1 selects the parent-row layout in onCreateViewHolder; every other row keeps
            // the default type.
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TorrentFile file = files.get(position);

        // Only file rows need binding; the "../" row was filled when its holder was made.
        if (holder instanceof FileViewHolder) {
            FileViewHolder h = (FileViewHolder) holder;
            h.nameView.setText(file.getName());
            h.iconView.setImageResource(
                    AppUtils.getFileIcon(file.getDepth(), DownloadUtils.isDarkTheme(h.nameView.getContext()), file.isChecked(), false));

            if (readOnly) {
                h.progressText.setText(DownloadUtils.formatSize(false, file.getLength()));
            } else {
                // Selected entries, and entries whose isChecked is false, show live progress; the
                // rest show their size with an empty bar.
                if (file.isSelected() || !file.isChecked()) {
                    h.progressText.setText(file.getProgressText());
                    h.progressBar.setProgress(file.getProgress());
                } else {
                    h.progressText.setText(DownloadUtils.formatSize(false, file.getLength()));
                    h.progressBar.setProgress(0);
                }
            }

            String sel = file.getPriorityText(h.nameView.getContext());
            // The spinner text is only replaced when it differs, so a rebind does not reset an
            // unchanged choice.
            if (!DownloadUtils.textEquals(sel, h.priorityView.getText())) {
                h.priorityView.setSelectedText(sel);
            }
            h.selectionBox.setChecked(file.isSelected());

            // Priority and progress controls are active only for selected files.
            h.priorityView.setEnabled(file.isSelected());
            h.progressBar.setEnabled(file.isSelected());
            h.priorityView.setClickable(file.isSelected());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder h;

        if (viewType == 1) {
            View view = inflater.inflate(R.layout.tab_torrent_files_row_up, parent, false);
            h = new ParentDirViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.tab_torrent_files_row, parent, false);
            h = new FileViewHolder(view);
        }

        return h;
    }

    public void clearFilter() {
        if (searchField != null) {
            searchField.setTextProgrammatically(null);
        }
    }

    public boolean setAllSelected(Context context, boolean allSelected) {
        // Refused while an editable download is running; false tells the caller that nothing
        // changed.
        if (!readOnly) {
            if (getDownloadInfo().isRunningStatus()) {
                DownloadUtils.showToast(context, context.getString(R.string.err_pause_torrent));
                return false;
            }
        }

        this.allSelected = allSelected;

        // Every file in the full list is marked, not only the ones the current filter shows.
        List<TorrentFile> selectedFiles = DownloadUtils.firstNonNull(unfilteredFiles, files);
        for (int i = 0; i < selectedFiles.size(); i++) {
            TorrentFile file = selectedFiles.get(i);
            file.setSelected(allSelected);
        }

        // Tree mode rebuilds the current folder from the torrent, so rows reflect the new
        // selection; a "../" row is added except at the root.
        if (treeMode) {
            getDownloadInfo().getTorrent().setAllSelected(allSelected);

            clearItems();
            clearFilter();
            if (this.currentPath.length() > 0) {
                addFile(new TorrentFile(-1, "../", "../", 0, 0, Priority.NORMAL));
            }
            addAll(getDownloadInfo().getTorrent().getFilesIn(this.currentPath));
            updateEmptyView();

        } else if (unfilteredFiles != null && unfilteredFiles.size() != files.size()) {
            clearFilter();
            filter(null);
        } else {
            updateEmptyView();
        }


        return true;
    }

    /**
     * Does nothing unless the dialog or the activity is a TaskHost; the dialog is used when both
     * are. The list is replaced only after the background load succeeds, and an error still
     * refreshes the empty view.
     */
    public void reload(Activity activity, DialogInterface di, final boolean treeMode) {
        if (activity instanceof TaskHost || di instanceof TaskHost) {
            new LoadingTask<Collection<TorrentFile>>(di instanceof TaskHost ? (TaskHost) di : (TaskHost) activity) {
                @Override
                public void showError(Throwable error) {
                    super.showError(error);
                    updateEmptyView();
                }

                @Override
                public Collection<TorrentFile> doInBackground() throws Throwable {
                    // The old mode must be read before switching, because getFilesFor(oldTreeMode)
                    // collects the files from the source the previous mode filled: the torrent's
                    // tree or the unfiltered flat list.
                    boolean oldTreeMode = TorrentFileAdapter.this.treeMode;
                    TorrentFileAdapter.this.treeMode = treeMode;

                    // Any reload starts again at the root folder.
                    TorrentFileAdapter.this.currentPath = "";
                    if (treeMode) {
                        // The tree is built from the full collected file set, then only the root's
                        // entries are listed.
                        getDownloadInfo().getTorrent().buildFileTree(getFilesFor(oldTreeMode));

                        return getDownloadInfo().getTorrent().getFilesIn("");
                    } else {
                        return getFilesFor(oldTreeMode);
                    }

                }

                @Override
                public void onSuccess2(Collection<TorrentFile> newFiles) throws Exception {
                    TorrentFileAdapter.this.clearItems();
                    TorrentFileAdapter.this.clearFilter();
                    TorrentFileAdapter.this.addAll(newFiles);

                    TorrentFileAdapter.this.updateEmptyView();
                }
            }.execute();
        }
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    /** Drops the select-all state, so rows added next start without it. */
    public void resetSelection() {
        allSelected = false;
    }

    /**
     * The empty view shows only when no row is displayed; every call also triggers a full refresh.
     */
    public void updateEmptyView() {
        setVisibilityIfChanged(emptyView, files.size() > 0 ? View.GONE : View.VISIBLE);
        super.notifyDataSetChanged();
    }

    /**
     * A null target is ignored, and the visibility is written only when it actually changes.
     */
    public static void setVisibilityIfChanged(View target, int value) {
        if (target != null && target.getVisibility() != value) {
            target.setVisibility(value);
        }
    }

    public List<TorrentFile> getFileList() {
        return DownloadUtils.firstNonNull(unfilteredFiles, files);
    }

    /**
     * Both sizes read the same list, and no two contents ever compare equal, so a diff from this
     * callback reports every position as changed, with the file now at that position as its
     * payload.
     */
    public static class FileDiffCallback extends DiffUtil.Callback {
        public List<TorrentFile> files;

        public FileDiffCallback(List<TorrentFile> files) {
            this.files = files;
        }

        @Override
        public int getOldListSize() {
            return files.size();
        }

        @Override
        public int getNewListSize() {
            return files.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItemPosition == newItemPosition;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return false;
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return files.get(newItemPosition);
        }
    }

    /**
     * Out-of-range positions trigger a full refresh; the "../" row moves up a folder, and any
     * other row is passed to onFileClicked.
     */
    public final void onItemClicked(View v, int i) {

        if (i >= 0 && i < files.size()) {
            final TorrentFile file = files.get(i);

            if (file.getName().equals("../")) {
                // Drops the last segment, e.g. "a/b/c" becomes "a/b", and "a" becomes the root "".
                if (currentPath.contains("/")) {
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
                } else {
                    currentPath = "";
                }

                clearItems();
                clearFilter();
                // The root has no parent, so it gets no "../" row.
                if (currentPath.length() > 0) {
                    addFile(new TorrentFile(-1, "../", "../", 0, 0, Priority.NORMAL));
                }
                addAll(getDownloadInfo().getTorrent().getFilesIn(currentPath));

                updateEmptyView();
            } else {
                onFileClicked(v.getContext(), i, file);
            }


        } else {
            notifyDataSetChanged();
        }


    }

    /**
     * Three cases, tried in order: in tree mode an entry with isChecked true is opened as a
     * folder, a read-only list toggles the file's selection, and otherwise the downloaded file is
     * opened. Any Throwable from these steps is swallowed.
     */
    public final void onFileClicked(Context activity, int position, TorrentFile file) {
        try {
            if (treeMode && file.isChecked()) {
                String folder = currentPath.length() > 0 ? currentPath + "/" + file.getName() : file.getName();

                List<TorrentFile> newFiles = getDownloadInfo().getTorrent().getFilesIn(folder);
                // An empty folder leaves the view and currentPath unchanged.
                if (newFiles.size() > 0) {
                    currentPath = folder;

                    clearItems();
                    clearFilter();
                    // A folder entered here always has a non-empty path, so the "../" row is
                    // always needed.
                    addFile(new TorrentFile(-1, "../", "../", 0, 0, Priority.NORMAL));
                    addAll(newFiles);

                    updateEmptyView();
                }
            } else if (readOnly) {
                boolean selected = !file.isSelected();
                file.setSelected(selected);

                if (treeMode) {
                    getDownloadInfo().getTorrent().setFileSelected(currentPath, file, selected);
                }

                notifyItemChanged(position);
            } else {
                // Joins the download folder and the file's path with a single "/", using
                // DownloadUtils.trimStart to cut the leading "/" from the path.
                String name = getDownloadInfo().getFolder() + "/" + DownloadUtils.trimStart(file.getPath(), "/");

                // Opens completed files, or partial ones that already exist on disk while the
                // torrent is active; an error while opening is shown as a toast.
                if (file.isCompleted() || (getDownloadInfo().getTorrent().isActive() && DownloadUtils.fileExists(activity, name))) {
                    try {
                        DownloadUtils.openFile(activity, name);
                    } catch (Throwable e) {
                        DownloadUtils.showToast(activity, e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    public void register() {
        // With FileDiffCallback this notifies a change for every current row.
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(TorrentFileAdapter.this);
    }

    public abstract DownloadInfo getDownloadInfo();

    /**
     * Adds to both lists, so a later filter(null) can restore exactly what was loaded.
     */
    public void addFile(TorrentFile file) {
        files.add(file);

        if (unfilteredFiles != null) {
            unfilteredFiles.add(file);
        }
    }

    public void addAll(Collection<? extends TorrentFile> targets) {
        files.addAll(targets);

        if (unfilteredFiles != null) {
            unfilteredFiles.addAll(targets);
        }
    }

    public void clearItems() {
        // The old count is captured before clearing, so the removal notice covers every row that
        // was shown.
        int count = files.size();

        files.clear();

        if (unfilteredFiles != null) {
            unfilteredFiles.clear();
        }

        if (count > 0) {
            notifyItemRangeRemoved(0, count);
        }
    }

    public int getFileCount() {
        return getFileList().size();
    }

    /**
     * Does nothing without an unfiltered list. Matching is a case-insensitive substring test, e.g.
     * "MKV" keeps "a.mkv"; entries with a null name are skipped, and null or empty text restores
     * every row.
     */
    public void filter(String text) {
        if (unfilteredFiles == null) {
            return;
        }

        int count = files.size();

        files.clear();

        if (count > 0) {
            notifyItemRangeRemoved(0, count);
        }

        if (TextUtils.isEmpty(text)) {
            files.addAll(unfilteredFiles);
        } else {
            text = text.toLowerCase();
            for (TorrentFile file : unfilteredFiles) {
                if (file.getName() != null && file.getName().toLowerCase().contains(text)) {
                    files.add(file);
                }
            }
        }

        updateEmptyView();
    }

    /**
     * Tree mode collects the files from the torrent; flat mode returns a copy of the unfiltered
     * list, so later edits to that list do not change the result.
     */
    public Collection<TorrentFile> getFilesFor(boolean treeMode) {
        if (treeMode) {
            return getDownloadInfo().getTorrent().collectFiles();
        } else {
            return new ArrayList<>(unfilteredFiles);
        }
    }

    @Override
    public boolean ۦۖ۫(View view) {
        if (readOnly) {
            return false;
        }

        if (getDownloadInfo().isRunningStatus()) {
            DownloadUtils.showToast(view.getContext(), view.getContext().getString(R.string.err_pause_torrent));
            return true;
        }
        return false;
    }

    /**
     * Swaps only the view references; the unfiltered list keeps the state it had at construction.
     */
    public void setViews(MaterialEditText searchField, TextView emptyView) {
        this.searchField = searchField;
        this.emptyView = emptyView;
    }
}
