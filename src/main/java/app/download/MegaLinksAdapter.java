/*
 * Shows a list of files and folders, each a CryptoInfo, beneath a header of download options, lets
 * the user select rows, and queues the selected files as downloads. The header is inflated once in
 * getHeaderView, which also fills the option fields and wires the select-all box and the
 * destination buttons. startDownload reads those fields, so it does nothing until the header
 * exists. Row clicks and select-all change each item's selected flag, then updateTotals recounts
 * selected files and bytes for the header. startDownload builds one DownloadInfo per chosen file
 * inside a DialogTask, stores it in the download database and reports the outcome to a
 * DownloadCallback.
 */
package app.download;

import android.app.Activity;
import app.download.mega.CryptoInfo;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.HeaderFooterRecyclerView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MegaLinksAdapter extends HeaderFooterRecyclerView.HeaderFooterAdapter<CryptoInfo> {
    public final Activity hostActivity;
    /**
     * Null until getHeaderView first runs; the option boxes, the location field and the two total
     * views below are assigned only there.
     */
    public android.view.View headerView;
    public carbon.widget.CheckBox wifiBox;
    public carbon.widget.CheckBox skipExistingBox;
    public carbon.widget.CheckBox keepFolderBox;
    public MaterialEditText locationEdit;
    public TextView totalSelectedView;
    public TextView totalSizeView;
    public final boolean darkTheme;
    /**
     * Count and byte total of all files, supplied by the caller; updateTotals shows them as the
     * denominators and never recomputes them from the list.
     */
    public final int totalCount;
    public final long totalBytes;

    public MegaLinksAdapter(Activity host, List<CryptoInfo> files,
                            int totalCount, long totalBytes, boolean darkTheme)
    {
        super(HeaderFooterRecyclerView.HeaderFooterAdapter.ViewType.HEADER, files, false);
        this.hostActivity = host;
        this.darkTheme = darkTheme;
        this.totalCount = totalCount;
        this.totalBytes = totalBytes;
    }

    private void onFolderClick(FolderHolder holder, android.view.View view)
    {
        // A holder that is being removed or rebound reports NO_POSITION, so the click is ignored
        // rather than indexing a stale row.
        int pos = holder.getAdapterPosition();
        if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
        CryptoInfo folder = getItem(pos);

        // Flip the folder's selection and apply it to every row up to the folder's end index
        final boolean newState = !folder.isSelected();
        // The folder row itself is flipped too, because the loop starts at pos; for example pos 2
        // and a child count of 5 flip rows 2, 3 and 4, and the refresh below covers the same 3
        // rows.
        for(int i = pos; i < folder.getChildCount(); i++) {
            getItem(i).setSelected(newState);
        }

        // Totals are recomputed from every item rather than adjusted, so they stay correct however
        // many rows the loop touched.
        updateTotals();
        notifyItemRangeChanged(pos, folder.getChildCount() - pos);

    }

    private void onFileClick(FileHolder holder, android.view.View view)
    {
        int pos = holder.getAdapterPosition();
        if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
        CryptoInfo file = getItem(pos);

        file.setSelected(!file.isSelected());
        updateTotals();
        notifyItemChanged(pos);
    }

    private void onBrowseClick(android.view.View view)
    {
        // Starts the picker in the typed folder only when the field is non-empty and names an
        // existing directory; otherwise it starts in the default location from settings.
        if(!TextUtils.isEmpty(locationEdit.getText())
                && new StorageFile(locationEdit.getText().toString())
                .isDirectory())
        {
            // The chosen folder comes back to the host activity's onActivityResult under request
            // code 123, not to this adapter.
            hostActivity.startActivityForResult(new Intent(hostActivity,
                    FolderPicker.class).putExtra("ext_disable_finish_anim", true)
                    .putExtra("type", 140)
                    .putExtra("path", locationEdit.getText().toString()),
                    123);
        }
        else {
            hostActivity.startActivityForResult(new Intent(hostActivity,
                    FolderPicker.class).putExtra("ext_disable_finish_anim", true)
                    .putExtra("type", 140)
                    .putExtra("path",
                            DownloadUtils.getSettings(hostActivity).getDefaultLocation()),
                    123);
        }
    }

    private void onRecentClick(android.view.View view)
    {
        // No popup appears when there are no recent folders, and any failure while reading them or
        // building the menu is caught, leaving the click without effect.
        try {
            final List<String> recent = DownloadManager.getInstance().getDatabase().getRecentFolders();
            if (recent != null && recent.size() > 0) {
                ItemPopupMenu menu = new ItemPopupMenu(hostActivity,
                        view,
                        recent,
                        ContextCompat.getDrawable(hostActivity, darkTheme
                                ? R.drawable.ic_action_close_dark
                                : R.drawable.ic_action_close_light),
                        new PopupListener(MegaLinksAdapter.this));
                menu.show();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public android.view.View getHeaderView(HeaderFooterRecyclerView.HeaderFooterAdapter<CryptoInfo> adapter,
                                           LayoutInflater inflater,
                                           ViewGroup parent)
    {
        // Inflated only on the first call and cached, so listeners are attached once and later
        // calls return the same view with its current option state.
        if(headerView == null) {
            headerView = inflater.inflate(R.layout.hedaer_mega_file, parent, false);
            locationEdit = headerView.findViewById(R.id.location);

            carbon.widget.CheckBox allBox = headerView.findViewById(R.id.select_all);
            skipExistingBox = headerView.findViewById(R.id.skip_existing_url);
            wifiBox = headerView.findViewById(R.id.wifi);
            keepFolderBox = headerView.findViewById(R.id.keep_folder_structure);

            allBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                setAllSelected(isChecked);
            });

            // The Wi-Fi box and the location field start from the saved settings; the skip and
            // keep-structure boxes keep their layout defaults.
            wifiBox.setChecked(DownloadUtils.getSettings(hostActivity).isWifiOnly());
            locationEdit.setText(DownloadUtils.getSettings(hostActivity).getDefaultLocation());

            totalSelectedView = headerView.findViewById(R.id.total_selected);
            totalSizeView = headerView.findViewById(R.id.total_size);
            // The total views exist only from this point, so calling updateTotals here fills the
            // header with the initial counts.
            updateTotals();

            headerView.findViewById(R.id.fmDestRecent).setOnClickListener(v -> onRecentClick(v));
            headerView.findViewById(R.id.fmDestBrowse).setOnClickListener(v -> onBrowseClick(v));
        }

        return headerView;
    }

    @Override
    public android.view.View getFooterView(HeaderFooterRecyclerView.HeaderFooterAdapter<CryptoInfo> headerFooterAdapter,
                                           LayoutInflater layoutInflater,
                                           ViewGroup viewGroup) {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Folders get type 1, which onCreateViewHolder turns into a FolderHolder; every other row
        // keeps the parent's type and becomes a FileHolder.
        return getItem(position).isFolder()
                ? 1
                : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(HeaderFooterRecyclerView.HeaderFooterAdapter<CryptoInfo> adapter, HeaderFooterRecyclerView.WrappedViewHolder holder,
                                 int position) {
        CryptoInfo item = getItem(position);

        if(holder instanceof FileHolder)
        {
            FileHolder fileHolder = (FileHolder) holder;
            fileHolder.iconView.setImageResource(item.getIcon());
            fileHolder.nameView.setText(item.getName());
            fileHolder.selectBox.setChecked(item.isSelected());
            fileHolder.sizeView.setText(DownloadUtils.formatSize(false, item.getSize()));
        }
        else if(holder instanceof FolderHolder){
            FolderHolder fileHolder = (FolderHolder) holder;
            fileHolder.nameView.setText(item.getFolderName());
            fileHolder.selectBox.setChecked(item.isSelected());
            fileHolder.sizeView.setText(DownloadUtils.formatSize(false, item.getSize()));
        }
    }

    @Override
    public HeaderFooterRecyclerView.WrappedViewHolder onCreateViewHolder(HeaderFooterRecyclerView.HeaderFooterAdapter<CryptoInfo> adapter,
                                                         ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each holder captures itself in its click listener, so the handler asks it for its
        // current position instead of trusting the position at creation time.
        if(viewType == 1){
            FolderHolder holder = new FolderHolder(inflater
                    .inflate(R.layout.row_mega_folder_name, parent, false), darkTheme);
            holder.getItemView().setOnClickListener(v -> onFolderClick(holder, v));
            return holder;
        }

        FileHolder holder = new FileHolder(inflater
                .inflate(R.layout.row_mega_file, parent, false));
        holder.getItemView().setOnClickListener(v -> onFileClick(holder, v));
        return holder;
    }

    @Override
    public CryptoInfo getItemInstance() {
        return new CryptoInfo();
    }

    public void setAllSelected(boolean selected)
    {
        // Folders are included here, so their checkboxes follow select-all; notifyDataSetChanged
        // redraws every row since all of them may have changed.
        for(CryptoInfo mv : getValues()) {
            mv.setSelected(selected);
        }
        updateTotals();
        notifyDataSetChanged();
    }

    public void updateTotals() {
        // Both views are null before the header is inflated, and then this method does nothing.
        if (totalSelectedView != null) {
            totalSelectedView.setText(hostActivity.getString(R.string.total_selected,
                    countSelected(), totalCount));
        }
        if (totalSizeView != null) {
            totalSizeView.setText(TextUtils.concat(hostActivity.getString(R.string.total_size), ": ",
                    DownloadUtils.formatSize(false, sumSelectedSize()),
                    "/", DownloadUtils.formatSize(false, totalBytes)));
        }
    }

    public final int countSelected() {
        int n = 0;
        for (CryptoInfo mv : getValues()) {
            // Folder rows are skipped, so a folder's own selection never counts; two selected
            // files of 100 and 250 bytes plus a selected folder give 2 here and 350 in
            // sumSelectedSize.
            if (!mv.isFolder() && mv.isSelected()) n++;
        }
        return n;
    }

    public final long sumSelectedSize() {
        long total = 0;
        for (CryptoInfo mv : getValues()) {
            if (!mv.isFolder() && mv.isSelected()) total += mv.getSize();
        }
        return total;
    }

    public MaterialEditText getLocationInput()
    {
        return locationEdit;
    }

    /**
     * Returns selected file rows only, in list order, as a new list that the caller may change
     * without affecting the adapter.
     */
    public List<CryptoInfo> getSelectedItems()
    {
        List<CryptoInfo>  selected = new ArrayList<>();
        for(CryptoInfo mv : getValues()) {
            if(!mv.isFolder() && mv.isSelected()) {
                selected.add(mv);
            }
        }
        return selected;
    }

    public boolean startDownload(List<CryptoInfo> items,
                                 boolean showToast,
                                 boolean silent,
                                 DownloadCallback listener)
    {
        // Without the header the option boxes and location field are still null, so the call
        // returns false and starts no task.
        if(headerView == null) {
            return false;
        }

        // The options are read into final locals before the task is built, so the task body works
        // with their values at the moment of the call.
        final boolean wifi = wifiBox.isChecked();
        final boolean skipExisting = skipExistingBox.isChecked();
        final boolean keepFolderStructure = keepFolderBox.isChecked();
        // The location is trimmed and its trailing slash removed, so "/sdcard/Download/ " becomes
        // "/sdcard/Download" and the folder join below adds exactly one separator.
        final String saveLocation = DownloadUtils.stripTrailing(locationEdit
                .getText().toString().trim(), "/").trim();

        DialogTask task = new DialogTask(hostActivity) {
            public Throwable throwable;
            public int count = 0;

            @Override
            public Void doInBackground() {
                try {
                    DownloadInfo info;
                    List<DownloadInfo> infoList = new ArrayList<>();
                    // Only fetched when skipping is on; a null set means no item is skipped.
                    Set<String> existingUrls = skipExisting ? DownloadManager.getInstance()
                            .getDatabase().getSkippedUrls() : null;

                    long startTime = System.currentTimeMillis();
                    for (CryptoInfo mv : items) {
                        // Items whose URL is already in the skipped set get no download record at
                        // all.
                        if (existingUrls != null && existingUrls.contains(mv.getUrl())) {
                            continue;
                        }

                        // With folder structure kept, a file in folder "Docs" saved to
                        // "/sdcard/Download" goes to "/sdcard/Download/Docs".
                        info = new DownloadInfo(true)
                                .setFolder(keepFolderStructure
                                        ? saveLocation + "/" + mv.getFolderName()
                                        : saveLocation);
                        // Each item gets its own timestamp from startTime++, so three items
                        // started at T get T, T+1 and T+2 and keep a distinct order; the key and
                        // IV are packed into params and encrypted into the additional fields.
                        info.setWifiOnly(wifi).setUrl(mv.getUrl())
                                .setFileType(DownloadUtils.getFileType(mv.getName(), null))
                                .setRangeSupported(true).setTotalSize(mv.getSize())
                                .setFileName(mv.getName())
                                .setReferer(mv.getUrl())
                                .setRetry(DownloadUtils
                                        .getDownloadSettings(MegaLinksAdapter.this
                                                .activityOf(MegaLinksAdapter.this), false)
                                        .isRetry())
                                .setRetryLimit(DownloadUtils
                                        .getDownloadSettings(MegaLinksAdapter.this
                                                .activityOf(MegaLinksAdapter.this), false)
                                        .getRetryCount())
                                .setProxy(silent)
                                .setTimestamp(startTime++)
                                .setDefaultThreads(DownloadUtils
                                        .getDownloadSettings(MegaLinksAdapter.this
                                                .activityOf(MegaLinksAdapter.this), false)
                                        .getThreadCount(), true)
                                .refreshLimits(MegaLinksAdapter.this
                                        .activityOf(MegaLinksAdapter.this))
                                .setAdditionalFields(DownloadUtils.encrypt(DownloadUtils.buildParams(
                                        "key", mv.getKey(),
                                        "iv", mv.getIv())));

                        // The final file name is resolved only after the info is fully built,
                        // because the resolver receives the whole info.
                        info.setFileName(DownloadUtils.resolveFileName(MegaLinksAdapter.this
                                        .activityOf(MegaLinksAdapter.this), info, false));

                        // Only records the database accepts are collected, so infoList can be
                        // shorter than items.
                        if (DownloadManager.getInstance().getDatabase().addDownload(info,
                                null, false))
                            infoList.add(info);
                    }
                    if (infoList.size() > 0) {
                        // The showToast flag also decides whether the added downloads are started
                        // now; when it is false they are only stored.
                        if (showToast) {
                            DownloadService.startDownloads(activityOf(MegaLinksAdapter.this), infoList,
                                    false, R.id.date_asc);
                        }
                        // count is set only after the loop ends, so an exception partway through
                        // reports through the error branch with count still 0.
                        count = infoList.size();
                    }
                }
                catch (Throwable e) {
                    throwable = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void results) {
                super.onPostExecute(results);

                // A positive count reports success; otherwise a non-empty exception message is
                // shown; otherwise a zero-count message is shown as an error, and both of the
                // latter report false to the listener.
                if(count > 0) {
                    DownloadUtils.showToast(activityOf(MegaLinksAdapter.this), activityOf(MegaLinksAdapter.this)
                            .getString(showToast ? R.string.n_links_downloaded
                                    : R.string.n_links_added, count));
                    listener.onFinish(true);
                }
                else if(throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                    DownloadUtils.showError(activityOf(MegaLinksAdapter.this), throwable.getMessage());
                    listener.onFinish(false);
                }
                else {
                    DownloadUtils.showError(activityOf(MegaLinksAdapter.this), activityOf(MegaLinksAdapter.this)
                            .getString(showToast ? R.string.n_links_downloaded
                                    : R.string.n_links_added, 0));
                    listener.onFinish(false);
                }
            }
        };

        task.execute();
        return true;
    }

    /**
     * Static accessors used by PopupListener and the anonymous task to reach the location field
     * and the host activity.
     */
    public static MaterialEditText locationOf(MegaLinksAdapter adapter) {
        return adapter.locationEdit;
    }

    public static Activity activityOf(MegaLinksAdapter adapter) {
        return adapter.hostActivity;
    }

    public static class FileHolder extends HeaderFooterRecyclerView.WrappedViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;
        public carbon.widget.CheckBox selectBox;

        public FileHolder(android.view.View itemView) {
            super(itemView);

            iconView = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            selectBox = itemView.findViewById(R.id.select);
            sizeView = itemView.findViewById(R.id.size);
        }
    }

    public static class FolderHolder extends HeaderFooterRecyclerView.WrappedViewHolder {
        public TextView nameView;
        public TextView sizeView;
        public carbon.widget.CheckBox selectBox;

        public FolderHolder(android.view.View itemView, boolean darkTheme) {
            super(itemView);
            // Folder rows get a theme-dependent background so they stand apart from file rows.
            itemView.setBackgroundResource(darkTheme ? R.color.back_dark
                    : R.color.efefef);
            nameView = itemView.findViewById(R.id.name);
            selectBox = itemView.findViewById(R.id.select);
            sizeView = itemView.findViewById(R.id.size);
        }
    }
}
