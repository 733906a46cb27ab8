/*
 * Lets the user browse the device's storage tree and return a chosen folder or file to the calling
 * activity as a result. The intent's "type" extra sets at most one mode flag at creation, and
 * those flags decide whether files are listed, whether the floating button shows and what it does.
 * Every navigation goes through loadFolder, which queues a FolderLoadTask on a single-thread
 * executor. The task lists and filters children off the main thread, builds FolderEntry rows, and
 * on completion swaps them into FolderAdapter and updates the path label, note and button. In two
 * of the modes an unwritable folder leads to a storage-access request, and onActivityResult
 * persists the granted permission before finishing.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.ESearchView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.AppUtils;
import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.NameComparator;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * The fields are public and also exposed through the static accessors at the end of the class, so
 * the static FolderLoadTask can read and write activity state through its weak reference.
 */
public class FolderPicker extends MyAppCompatActivity {

    /**
     * onCreate compares these values with the intent's "type" extra, and each one sets a single
     * flag below; a value matching none of them leaves every flag false.
     */
    private static final int ACCESS_FILE_REQUEST_CODE = 114;
    private static final int ACCESS_A_REQUEST_CODE = 115;
    private static final int ACCESS_B_REQUEST_CODE = 116;
    private static final int ACCESS_C_REQUEST_CODE = 117;
    private static final int ACCESS_D_REQUEST_CODE = 118;
    private static final int ACCESS_E_REQUEST_CODE = 119;
    private static final int ACCESS_F_REQUEST_CODE = 140;

    /**
     * Request codes for the two storage-access requests: onActivityResult returns the granted path
     * to the caller for CODEY, and stores it as the download folder in preferences for CODEX.
     */
    private static final int ACCESS_EXTERNAL_REQUEST_CODEX = 126;
    private static final int ACCESS_EXTERNAL_REQUEST_CODEY = 141;

    public LinearLayout folderListContainer;
    public FloatingActionButton fab;
    /**
     * The folder being shown. Row clicks and folder creation change it before the load starts, and
     * the load task can overwrite it when it redirects /storage/emulated.
     */
    public String currentPath = "";
    public ListView folderList;
    public TextView pathView;
    public Toolbar toolbar;
    public FolderAdapter adapter;
    public TextView noteInfo;
    public MaterialProgressBar progressBar;
    /**
     * If any of modeA to modeE is set, rows include files, tapping a file returns it, the button
     * and the create-folder item stay hidden, and isSpecialMode selects a separate stored sort
     * order.
     */
    public boolean modeA = false;
    public boolean modeB = false;
    public boolean modeC = false;
    public boolean modeD = false;
    public boolean modeE = false;
    /**
     * Set for type 116: the button then requires the folder to be writable and records it as the
     * download folder in preferences. The result it returns carries no "result" path.
     */
    public boolean nonWritable = false;

    public Serializable returnObject;
    public String searchQuery;
    /**
     * Lines of /proc/mounts, read by the first load task and reused by later loads; null until
     * that read succeeds.
     */
    public String[] mountPoints;
    /**
     * Optional list from the intent; a file not otherwise accepted is listed when the lowercased
     * text after its last dot is contained in this list.
     */
    public String[] fileExtensions;
    /**
     * folderMode starts false in every file mode. The load task clears it while browsing inside
     * the external card path and restores defaultFolderMode elsewhere, and the note under the list
     * shows only while it is true.
     */
    public boolean folderMode = true;
    public boolean defaultFolderMode = true;
    /**
     * Set by each load to whether the shown path can be written, or to false for a path with no
     * parent row. onPostExecute shows the note when folderMode is true and this is false.
     */
    public boolean hasParent = true;
    /**
     * Set for type 140: the button returns the folder only if it is writable, and otherwise asks
     * for tree access through CODEY.
     */
    public boolean confirmWithResult = false;
    
    /**
     * Created lazily by getExecutor. Its single thread runs folder loads one at a time in the
     * order they were requested.
     */
    public ExecutorService executor;
    /**
     * Returned unchanged as "extra_data" in every result. In modeE it is also matched against file
     * paths and row names to pull one file to the top and colour it.
     */
    public String extraData = "";
    /**
     * 0 sorts by date descending, 1 by date ascending, 2 by name descending, 3 by name ascending,
     * 4 by size descending and 5 by size ascending. Any other value falls to the same default
     * branch as 0 in both comparators.
     */
    public int sortOrder = 0;

    /**
     * One list row. The name "../" marks the parent link, which is built with zero modified time
     * and zero size.
     */
    public static class FolderEntry {
        public String name;
        public boolean isFile;
        public long modified;
        public long size;
        public FolderEntry(String name, boolean isFile, long modified, long size) {
            this.name = name;
            this.isFile = isFile;
            this.modified = modified;
            this.size = size;
        }
    }

    /**
     * Child views of one row, stored as the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public View sizeLayout;
        public TextView sizeView;
        public TextView lastModifiedView;
    }

    /**
     * entries is the same list handed to ArrayAdapter, so the adapter's clear and addAll change
     * it. allEntries is a separate full copy that filter rebuilds from, so a narrowed view can
     * always be widened again.
     */
    public class FolderAdapter extends ArrayAdapter<FolderEntry> {

        /**
         * Captured from the first inflated row and reapplied to every row that is not highlighted,
         * because a recycled row may still carry the highlight colour.
         */
        public int defaultTextColor = 0;
        public final List<FolderEntry> entries;
        public final List<FolderEntry> allEntries;

        public FolderAdapter(Context context, List<FolderEntry> entries) {
            super(context, 0, entries);
            this.entries = entries;
            allEntries = new ArrayList<>(entries);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            FolderEntry entry = getItem(position);
            // The parent link gets the browse icon and blank size and date, whatever its isFile
            // flag says.
            boolean isTop = entry.name.equals("../");
            ViewHolder viewHolder;
            if(v == null) {
                v = getLayoutInflater().inflate(R.layout.folder_picker_row, null, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = v.findViewById(R.id.folderName);
                viewHolder.iconView = v.findViewById(R.id.folderIcon);
                viewHolder.sizeLayout = v.findViewById(R.id.size_layout);
                viewHolder.sizeView = v.findViewById(R.id.size);
                viewHolder.lastModifiedView = v.findViewById(R.id.lastModified);
                // Read before any colour is applied, so it holds the layout's own text colour.
                defaultTextColor = viewHolder.nameView.getTextColors().getDefaultColor();
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            viewHolder.nameView.setText(entry.name);

            try {
                // A row is highlighted only in modeE with a non-empty extraData equal to the row
                // name; an exception from either colour lookup leaves the current colour
                // unchanged.
                if(modeE && !DownloadUtils.isEmpty(extraData) && entry.name.equals(extraData)) {
                    viewHolder.nameView.setTextColor(DownloadUtils.getHighlightColor(FolderPicker.this));
                } else {
                    viewHolder.nameView.setTextColor(defaultTextColor);
                }
            } catch (Throwable e) {
                // ignore
            }
            
            // The icon is chosen first by theme and then by row kind. The parent check comes first
            // so "../" never gets the folder icon.
            if(isDarkTheme()) {
                if(isTop) {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_browse_folder_dark));
                } else if(entry.isFile) {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_dark));
                } else {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_folder_dark));
                }
            } else {
                if(isTop) {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_browse_folder_light));
                } else if(entry.isFile) {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_light));
                } else {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_folder_light));
                }
            }

            // The parent row hides the size layout. Other rows show it again, which is needed for
            // recycled views; folders show a date with an empty size, and files also show their
            // formatted size.
            if(isTop) {
                viewHolder.lastModifiedView.setText("");
                viewHolder.sizeView.setText("");
                setVisibility(viewHolder.sizeLayout, View.GONE);
            } else {
                if(entry.isFile) {
                    viewHolder.sizeView.setText(DownloadUtils.formatSize(false, entry.size));
                } else {
                    viewHolder.sizeView.setText("");
                }
                viewHolder.lastModifiedView.setText(DownloadUtils.formatDate(entry.modified, true));
                setVisibility(viewHolder.sizeLayout, View.VISIBLE);
            }
            return v;
        }

        /**
         * Orders both lists with the same comparator so a later filter keeps the order. "../"
         * sorts first, then files before folders, then by the sortOrder parameter rather than the
         * field. Example: [dirX modified 5, fileY modified 1, ../] with order 0 becomes [../,
         * fileY, dirX].
         */
        public void sortBy(final int sortOrder) {
            final NameComparator cmp = new NameComparator();
            // Each long pair is compared three-way rather than subtracted, so no long difference
            // is narrowed into the int result.
            final Comparator<FolderEntry> order = (folderLeft, folderRight) -> {
                try {
                    boolean upLeft = folderLeft.name.equals("../");
                    if(upLeft) {
                        return -1;
                    }
                    boolean upRight = folderRight.name.equals("../");
                    if(upRight) {
                        return 1;
                    }
                    boolean fileLeft = folderLeft.isFile;
                    boolean fileRight = folderRight.isFile;
                    // files are listed before folders
                    if (fileLeft != fileRight) {
                        return fileLeft ? -1 : 1;
                    }
                    switch (sortOrder) {
                        case 1: // date last modified asc
                            return folderLeft.modified < folderRight.modified ? -1 : (folderLeft.modified == folderRight.modified ? 0 : 1);
                        case 2: // name desc
                            return cmp.compare(folderRight.name, folderLeft.name);
                        case 3: // name asc
                            return cmp.compare(folderLeft.name, folderRight.name);
                        case 4: // size desc
                            return folderRight.size < folderLeft.size ? -1 : (folderRight.size == folderLeft.size ? 0 : 1);
                        case 5: // size asc
                            return folderLeft.size < folderRight.size ? -1 : (folderLeft.size == folderRight.size ? 0 : 1);
                        default:  // date last modified desc
                            long a = folderLeft.modified;
                            long b = folderRight.modified;
                            return b < a ? -1 : (b == a ? 0 : 1);
                    }
                } catch (Exception e) {
                    // Any exception while comparing, such as a null name, treats the pair as
                    // equal.
                    return 0;
                }
            };
            // Sorting entries rearranges the adapter's own backing list directly, so
            // notifyDataSetChanged is required for the ListView to redraw.
            Collections.sort(entries, order);
            Collections.sort(allEntries, order);
            notifyDataSetChanged();
        }

        /**
         * Refreshes the full copy and the shown list together, so a folder always opens
         * unfiltered. The caller's list is copied, not kept.
         */
        public void replaceEntries(List<FolderEntry> newEntries) {
            allEntries.clear();
            allEntries.addAll(newEntries);
            clear();
            addAll(newEntries);
        }
        /**
         * Case-insensitive substring match made by upper-casing both the query and each name.
         * "../" is always kept so the user can still go up while filtering.
         */
        public void filter(String query) {
            clear();
            // A null or empty query restores every entry in sorted order.
            if(TextUtils.isEmpty(query)) {
                addAll(allEntries);
            } else {
                query = query.toUpperCase();
                List<FolderEntry> list = new ArrayList<>(allEntries.size());
                for (FolderEntry entry : allEntries) {
                    if(entry.name.equals("../") || entry.name.toUpperCase().contains(query)) {
                        list.add(entry);
                    }
                }
                addAll(list);
                list.clear();
            }
        }
    }

    /**
     * Any exception from building or starting the intent is shown as a toast with its message. The
     * request code sends the answer to the CODEY branch of onActivityResult.
     */
    private void requestTreeAccess(final StorageFile dir, MaterialDialog materialDialog, DialogAction dialogAction) {
        try {
            Intent intent = AppUtils.createOpenIntent(dir);
            startActivityForResult(intent, ACCESS_EXTERNAL_REQUEST_CODEY);
        } catch (Exception ex) {
            DownloadUtils.showToast(getApplicationContext(), ex.getMessage());
        }
    }

    /**
     * Same as requestTreeAccess except for the request code, which routes the answer to the CODEX
     * branch and so to saving preferences instead of returning a result.
     */
    private void requestDocumentAccess(final StorageFile dir, MaterialDialog materialDialog, DialogAction dialogAction) {
        try {
            Intent intent = AppUtils.createOpenIntent(dir);
            startActivityForResult(intent, ACCESS_EXTERNAL_REQUEST_CODEX);
        } catch (Exception ex) {
            DownloadUtils.showToast(getApplicationContext(), ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Outside these two request codes nothing happens here. A refused request shows a toast
        // and leaves the picker open, and any exception is swallowed so the activity stays open.
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // On success the permission is made persistent first, so the access survives restarts.
            // The resolved file path is then returned as "result", together with the extra data or
            // object the caller passed in.
            if (requestCode == ACCESS_EXTERNAL_REQUEST_CODEY) {
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Uri folderUri = intent.getData();
                        // takePersistableUriPermission accepts only the read and write grant bits,
                        // so the returned flags are masked. For example, read, write and
                        // prefix-grant bits become just read and write.
                        int permIntentFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(folderUri, permIntentFlags);

                        Intent returnIntent = new Intent();
                        // The content URI is turned back into a filesystem-style path, because
                        // callers receive plain paths in "result" everywhere else in this class.
                        returnIntent.putExtra("result", StorageFile.getFilePath(getApplicationContext(), folderUri));
                        if(!DownloadUtils.isEmpty(extraData)) {
                            returnIntent.putExtra("extra_data", extraData);
                        } else if(returnObject != null) {
                            returnIntent.putExtra("extra_return_object", returnObject);
                        }
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                } else {
                    DownloadUtils.showToast(getApplicationContext(), getString(R.string.write_access_denied_use_other_location));
                }
            } else if (requestCode == ACCESS_EXTERNAL_REQUEST_CODEX) {
                // On success the folder is registered as an access-granted folder, made the active
                // download folder, and the picker finishes without setting a result.
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Uri folderUri = intent.getData();
                        int permIntentFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(folderUri, permIntentFlags);
                        String folderPath = StorageFile.getFilePath(getApplicationContext(), folderUri);

                        DownloadUtils.getPrefs(getApplicationContext()).addSafFolder(folderPath).useFolder(folderPath).setActive(true);
                        // The path becomes the external card path only when it is not already
                        // registered; its writability is stored along with it.
                        if(!DownloadUtils.isPathRegistered(getApplicationContext(), folderPath)) {
                            DownloadUtils.getPrefs(getApplicationContext()).setExternalCardPath(folderPath);
                            DownloadUtils.getPrefs(getApplicationContext()).setExternalCard(new StorageFile(folderPath).canWrite());
                            DownloadUtils.getEditor(getApplicationContext()).putString("external_card_path", folderPath);
                        }
                        // Mirrors the new access-granted folder list, the chosen folder and the
                        // strict flag into their preference keys.
                        DownloadUtils.getEditor(getApplicationContext()).putString("download_folder_saf_list", DownloadUtils.getPrefs(getApplicationContext()).getSafList());
                        DownloadUtils.getEditor(getApplicationContext()).putString("download_folder_new", folderPath);
                        DownloadUtils.getEditor(getApplicationContext()).putBoolean("download_folder_strict", true);
                        try {
                            // Announces the new download location to other components. A failure
                            // here is ignored so that finish still runs.
                            Intent broadCastIntent = new Intent("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
                            sendBroadcast(broadCastIntent);
                        } catch (Throwable e) {
                            // ignore
                        }
                        finish();
                    }
                } else {
                    DownloadUtils.showToast(getApplicationContext(), getString(R.string.write_access_denied_use_other_location));
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Reads the intent, builds the views and their handlers, creates the adapter, reads the sort
     * order, and then starts the first load. The adapter and sortOrder must exist before
     * loadFolder, because the task sorts by sortOrder and fills the adapter when it finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_picker);
        // The extras are all optional; a missing "path" keeps the empty default, which is replaced
        // below.
        if(getIntent() != null) {
            extraData = getIntent().getStringExtra("extra_data");
            returnObject = getIntent().getSerializableExtra("extra_return_object");
            fileExtensions = getIntent().getStringArrayExtra("extra_file_extensions");
            if(!DownloadUtils.isEmpty(getIntent().getStringExtra("path"))) {
                currentPath = getIntent().getStringExtra("path");
            }

            // The if-else chain sets at most one flag; type -1, the default, sets none.
            int accessCode = getIntent().getIntExtra("type", -1);
            if(accessCode == ACCESS_FILE_REQUEST_CODE) {
                modeA = true;
                folderMode = false;
            } else if(accessCode == ACCESS_A_REQUEST_CODE) {
                modeB = true;
                folderMode = false;
            } else if(accessCode == ACCESS_B_REQUEST_CODE) {
                nonWritable = true;
            } else if(accessCode == ACCESS_C_REQUEST_CODE) {
                modeC = true;
                folderMode = false;
            } else if(accessCode == ACCESS_D_REQUEST_CODE) {
                modeD = true;
                folderMode = false;
            } else if(accessCode == ACCESS_E_REQUEST_CODE) {
                modeE = true;
                folderMode = false;
            } else if(accessCode == ACCESS_F_REQUEST_CODE) {
                confirmWithResult = true;
            }
            // Remembered so the load task can restore folderMode after it clears it inside the
            // external card path.
            defaultFolderMode = folderMode;
        }

        // An empty starting path falls back to DownloadUtils.getDefaultFolder.
        if(DownloadUtils.isEmpty(currentPath)) {
            currentPath = DownloadUtils.getDefaultFolder();
        }

        folderListContainer = findViewById(R.id.folder_list_container);
        progressBar = findViewById(R.id.progressWheel);
        // Hidden until the first FolderLoadTask finishes and shows it again.
        folderListContainer.setVisibility(View.GONE);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(modeA || modeB || modeC || modeD || modeE ? R.string.select_file : R.string.select_folder));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            // ignore
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(arg0 -> {
            try {
                finish();
            } catch (Exception e) {
                // ignore
            }
        });

        fab = findViewById(R.id.fab);
        folderList = findViewById(R.id.folder_list);
        pathView = findViewById(R.id.folderPath);
        
        noteInfo = findViewById(R.id.note_info);
        noteInfo.setTextColor(getResources().getColor(R.color.white));
        // With nonWritable the note carries its own text. Otherwise a warning formats the download
        // label in bold through Html.fromHtml.
        if(nonWritable) {
            noteInfo.setText(getString(R.string.folder_non_writable));
        } else {
            noteInfo.setText(
                    Html.fromHtml(getString(R.string.war_folder_non_writable, "<b>" + getString(R.string.download) + "</b>")));
        }

        // The button has three paths: nonWritable saves the folder to preferences,
        // confirmWithResult returns it after a write check, and the default returns currentPath
        // without any check.
        fab.setOnClickListener(view -> {
            if(nonWritable) {
                // A writable folder is saved and the picker finishes. On Lollipop and later an
                // unwritable one opens the tutorial dialog whose OK starts the CODEX request;
                // earlier versions only show a toast.
                StorageFile current = new StorageFile(currentPath);
                if(current.canWrite()) {
                    String externalCardPath = DownloadUtils.getExternalCardPath(getApplicationContext(), false);
                    // The folder is taken as the external card only if it is not registered
                    // already and either no external card path is known or the folder is on the
                    // external card.
                    if(!DownloadUtils.isPathRegistered(getApplicationContext(), currentPath) &&
                            (DownloadUtils.isEmpty(externalCardPath) || DownloadUtils.isOnExternalCard(getApplicationContext(), currentPath))) {
                        // An existing saved folder that is still writable keeps the old external
                        // card settings; only a missing or unwritable one is replaced.
                        String savedFolder = DownloadUtils.getPrefs(getApplicationContext()).getSavedFolder(false);
                        if(DownloadUtils.isEmpty(savedFolder) || !new StorageFile(savedFolder).canWrite()) {
                            DownloadUtils.getPrefs(getApplicationContext()).setExternalCardPath(currentPath);
                            DownloadUtils.getEditor(getApplicationContext()).putString("external_card_path", currentPath);
                            DownloadUtils.getPrefs(getApplicationContext()).setExternalCard(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                DownloadUtils.getPrefs(getApplicationContext()).addSafFolder(currentPath);
                                DownloadUtils.getEditor(getApplicationContext()).putString("download_folder_saf_list", DownloadUtils.getPrefs(getApplicationContext()).getSafList());
                            }
                        }
                    }
                    // Runs for every writable folder, whether or not the external card settings
                    // changed above.
                    DownloadUtils.getPrefs(getApplicationContext()).useFolder(currentPath).setActive(true);
                    DownloadUtils.getEditor(getApplicationContext()).putString("download_folder_new", currentPath);
                    DownloadUtils.getEditor(getApplicationContext()).putBoolean("download_folder_strict", true);

                    // This result carries only the passed-through extra data or object, never a
                    // "result" path.
                    Intent returnIntent = new Intent();
                    if(!DownloadUtils.isEmpty(extraData)) {
                        returnIntent.putExtra("extra_data", extraData);
                    } else if(returnObject != null) {
                        returnIntent.putExtra("extra_return_object", returnObject);
                    }
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The tutorial strings are filled with the app name. OK sends the same
                    // StorageFile to requestDocumentAccess, and cancel simply closes the dialog.
                    View tutorialView = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                    ((MyTextView) tutorialView.findViewById(R.id.tut_1)).setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                    ((MyTextView) tutorialView.findViewById(R.id.tut_5)).setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                    new MaterialDialog.Builder(FolderPicker.this)
                            .cancelable(false)
                            .title(getString(R.string.write_access_required))
                            .customView(tutorialView, false)
                            .positiveText(getString(R.string.action_ok))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive((dialog, action) -> requestDocumentAccess(current, dialog, action))
                            .show();
                } else {
                    DownloadUtils.showToast(getApplicationContext(), getString(R.string.write_access_denied_use_other_location));
                }
            } else if(confirmWithResult) {
                StorageFile current = new StorageFile(currentPath);
                if(current.canWrite()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", currentPath);
                    if (!DownloadUtils.isEmpty(extraData)) {
                        returnIntent.putExtra("extra_data", extraData);
                    } else if (returnObject != null) {
                        returnIntent.putExtra("extra_return_object", returnObject);
                    }
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Same dialog as the nonWritable branch, but OK calls requestTreeAccess, so
                    // the granted path comes back to the caller instead of going into preferences.
                    View tutorialView = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                    ((MyTextView) tutorialView.findViewById(R.id.tut_1)).setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                    ((MyTextView) tutorialView.findViewById(R.id.tut_5)).setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                    new MaterialDialog.Builder(FolderPicker.this)
                            .cancelable(false)
                            .title(getString(R.string.write_access_required))
                            .customView(tutorialView, false)
                            .positiveText(getString(R.string.action_ok))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive((dialog, action) -> requestTreeAccess(current, dialog, action))
                            .show();
                } else {
                    DownloadUtils.showToast(getApplicationContext(), getString(R.string.write_access_denied_use_other_location));
                }
            } else {
                // No write check here: the current path is returned as it is.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", currentPath);
                if(!DownloadUtils.isEmpty(extraData)) {
                    returnIntent.putExtra("extra_data", extraData);
                } else if(returnObject != null) {
                    returnIntent.putExtra("extra_return_object", returnObject);
                }
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        // In file modes a result is produced only by tapping a file row, so the button is hidden
        // from the start; onPostExecute also never shows it in these modes.
        if(modeC || modeA || modeB || modeD || modeE) {
            fab.setVisibility(View.GONE);
        }

        // The row's displayed name drives navigation; currentPath is changed before the load
        // starts.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                TextView folderName = view.findViewById(R.id.folderName);
                if(folderName != null) {
                    CharSequence f = folderName.getText();
                    if (f != null && f.length() > 0) {
                        if (f.equals("../")) {
                            // Going up cuts the last segment: "/storage/emulated/0" becomes
                            // "/storage/emulated", and "/data" becomes "" and then "/". A path
                            // without any "/" is left as it is and nothing is loaded.
                            if (currentPath.contains("/")) {
                                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
                                if (currentPath.length() == 0) {
                                    currentPath = "/";
                                }
                                loadFolder(currentPath, true);
                            }
                            return;
                        }

                        // Exactly one separator is added: "/" plus "data" gives "/data", and
                        // "/data" plus "app" gives "/data/app".
                        if (currentPath.endsWith("/")) {
                            currentPath += f.toString();
                        } else {
                            currentPath += "/" + f.toString();
                        }

                        // For a file row, currentPath already holds the file's full path, which is
                        // returned as "result".
                        if(adapter.getItem(index).isFile) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result", currentPath);
                            if(!DownloadUtils.isEmpty(extraData)) {
                                returnIntent.putExtra("extra_data", extraData);
                            } else if(returnObject != null) {
                                returnIntent.putExtra("extra_return_object", returnObject);
                            }
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        } else {
                            loadFolder(currentPath, false);
                        }
                    }
                }
            }

        });

        // The adapter starts with an empty list, which becomes its backing list until the first
        // load fills it.
        adapter = new FolderAdapter(this, new ArrayList<>());
        folderList.setAdapter(adapter);

        // Special modes and folder mode keep separate stored sort orders.
        sortOrder = DownloadUtils.getPrefs(getApplicationContext()).getSortOrder(isSpecialMode());

        loadFolder(currentPath, false);
    }

    /**
     * The create-folder item is shown only when no mode flag is set and nonWritable is false.
     * Search and sort are always looked up, and the current sort order's item is checked.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.folder_picker, menu);

        MenuItem addFolder = null;
        if(!(modeA || modeB || nonWritable || modeC || modeD || modeE)) {
            addFolder = menu.findItem(R.id.action_create_folder);
            if(addFolder != null) {
                addFolder.setVisible(true);
            }
        }

        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem sortItem = menu.findItem(R.id.action_sort);

        // A null tint colour leaves every icon and the search text at their defaults.
        Integer tintColor = DownloadUtils.getPrefs(getApplicationContext()).getTintColor();
        if(tintColor != null) {
            AppUtils.tintMenuItem(addFolder, tintColor);
            AppUtils.tintMenuItem(search, tintColor);
            AppUtils.tintMenuItem(sortItem, tintColor);
        }
        
        // The same mapping as the comparators: any order other than 1 to 5 checks the
        // date-descending item.
        MenuItem item;
        if (sortOrder == 1) {
            item = menu.findItem(R.id.date_asc);
        } else if (sortOrder == 2) {
            item = menu.findItem(R.id.name_desc);
        } else if (sortOrder == 3) {
            item = menu.findItem(R.id.name_asc);
        } else if (sortOrder == 4) {
            item = menu.findItem(R.id.size_desc);
        } else if (sortOrder == 5) {
            item = menu.findItem(R.id.size_asc);
        } else {
            item = menu.findItem(R.id.date_desc);
        }
        if (item != null) {
            item.setChecked(true);
        }

        // The hint colour keeps the RGB and limits the alpha to at most half: 0xFF202020 &
        // 0x80ffffff is 0x80202020.
        final ESearchView searchView = (ESearchView) search.getActionView();
        EditText searchPlate = searchView.findViewById(R.id.search_src_text);

        Integer cursorColor = DownloadUtils.getPrefs(getApplicationContext()).getCursorColor();
        if(cursorColor != null) {
            DownloadUtils.tintCursor(searchPlate, cursorColor);
        }

        if(tintColor != null) {
            try {
                ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
                if(closeButton != null) {
                    closeButton.setColorFilter(tintColor);
                }
                if(searchPlate != null) {
                    searchPlate.setTextColor(tintColor);
                    searchPlate.setHintTextColor(tintColor & 0x80ffffff);
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        if(searchPlate != null) {
            searchPlate.setHint(R.string.hint_search);
            if(tintColor == null) {
                searchPlate.setHintTextColor(searchPlate.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        // Events raised while loadFolder collapses the search are skipped. Otherwise the list is
        // refiltered only when isSameQuery finds the new text different from searchQuery.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameQuery(query, searchQuery)) {
                    searchQuery = query;
                    adapter.filter(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameQuery(query, searchQuery)) {
                    searchQuery = query;
                    adapter.filter(searchQuery);
                }
                return true;
            }
        });
        // Expanding or collapsing by the user clears any stored query and shows every entry again.
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.filter(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.filter(searchQuery);
                }
                return true;
            }
        });
        
        return true;
    }
    
    /**
     * Shutdown stops the executor from taking new work. A running task holds the activity only
     * weakly and returns early once it is gone.
     */
    @Override
    public void onDestroy() {
        try {
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Throwable e) {
            // ignore
        }
        super.onDestroy();
    }

    /**
     * Sort items map their ids to order codes, and any other item in the group maps to 0. The
     * create-folder item opens a name dialog. Every item is reported as handled.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getGroupId() == R.id.action_sort_group) {

            // 0 is the default, so the date-descending item and unknown ids both select order 0.
            int sort = 0;
            if (item.getItemId() == R.id.date_asc) {
                sort = 1;
            } else if (item.getItemId() == R.id.name_desc) {
                sort = 2;
            } else if (item.getItemId() == R.id.name_asc) {
                sort = 3;
            } else if (item.getItemId() == R.id.size_desc) {
                sort = 4;
            } else if (item.getItemId() == R.id.size_asc) {
                sort = 5;
            }
            item.setChecked(!item.isChecked());

            // Choosing the order already in use changes nothing beyond the checked state.
            if (sort != sortOrder) {
                sortOrder = sort;
                // A visible progress bar means a load is under way, so the folder is reloaded to
                // list it in the new order. Otherwise the rows already shown are re-sorted in
                // place.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    DownloadUtils.getPrefs(getApplicationContext()).saveSortOrder(isSpecialMode(), sortOrder, false);
                    loadFolder(currentPath, false);
                } else {
                    DownloadUtils.getPrefs(getApplicationContext()).saveSortOrder(isSpecialMode(), sortOrder, true);
                    adapter.sortBy(sortOrder);
                }
            }

        } else if (item.getItemId() == R.id.action_create_folder) {
            // On OK a non-blank trimmed name is joined to currentPath with one separator. The
            // picker then moves into the new folder, or shows a toast if ensureDirectory fails; a
            // blank name just closes the dialog.
            new MaterialDialog.Builder(FolderPicker.this)
                    .title(getString(R.string.create_folder) + "!")
                    .input(getString(R.string.folder_name), "", false, (dialog, input) -> {
                    })
                    .inputType(8)
                    .positiveText(getString(R.string.action_ok))
                    .negativeText(getString(R.string.action_cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            if(dialog.getInputEditText().getText().toString().trim().length() > 0) {
                                String newFolderPath = currentPath + (currentPath.endsWith("/") ? "" : "/") + dialog.getInputEditText().getText().toString().trim();
                                StorageFile newFolder = new StorageFile(newFolderPath);
                                if(!newFolder.ensureDirectory()) {
                                    DownloadUtils.showToast(getApplicationContext(), getString(R.string.err_create_folder), Toast.LENGTH_LONG);
                                } else {
                                    currentPath = newFolderPath;
                                    loadFolder(currentPath, false);
                                }
                            }
                            super.onPositive(dialog);
                        }
                    })
                    .show();
        }

        return true;
    }
    
    /**
     * A new single-thread executor replaces one that is missing, shut down or terminated, so loads
     * queued after onDestroy still have somewhere to run.
     */
    public final ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * True when any of the five file-mode flags is set; nonWritable and confirmWithResult do not
     * count.
     */
    public final boolean isSpecialMode() {
        return modeC || modeA || modeB || modeD || modeE;
    }

    /**
     * force is false, so the sort order is not saved again during the load.
     */
    public void loadFolder(String newPath, boolean fromTop) {
        loadFolder(newPath, fromTop, false);
    }

    /**
     * Collapses an open search before loading so the old filter cannot hide the new rows. The
     * programmatic flag keeps the search listeners from refiltering during the collapse.
     */
    public void loadFolder(String newPath, boolean fromTop, boolean force) {

        // If the toolbar has no search item yet, for example before the options menu is inflated,
        // the resulting exception is ignored and loading goes ahead.
        try {
            MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
            ESearchView searchView = (ESearchView) search.getActionView();
            if (search.isActionViewExpanded()) {
                searchView.setProgrammaticCollapse(true);
                search.collapseActionView();
                searchView.setProgrammaticCollapse(false);
            }
        } catch (Exception ignored) {
        }

        // The task runs on the activity's single-thread executor, so successive loads finish in
        // the order they were requested.
        FolderLoadTask folderLoadTask = new FolderLoadTask(this, newPath, fromTop, force);
        folderLoadTask.execute(getExecutor());
    }

    /**
     * Lists one folder in the background and hands its rows to the activity only in onPostExecute.
     * The activity is held weakly, so a queued task does not keep a closed picker alive.
     */
    public static class FolderLoadTask extends BackgroundTask<Void> {
        public String path;
        public final boolean fromTop;
        public final boolean force;
        /**
         * onPreExecute and onPostExecute return early when the activity is gone. doInBackground
         * does not check, but it catches every Throwable.
         */
        public final WeakReference<FolderPicker> activity;
        public final List<FolderEntry> entries = new ArrayList<>();
        /**
         * Canonical paths of storage roots added by hand under /storage, so they are kept and
         * shown as folders even when isDirectory reports false.
         */
        public final Set<String> specialDirs = new HashSet<>();

        public FolderLoadTask(final FolderPicker activity, String path, boolean fromTop, boolean force) {
            this.path = path;
            this.fromTop = fromTop;
            this.force = force;
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Same key choice as FolderAdapter.sortBy but applied to StorageFile, reading the
         * activity's current sortOrder on every comparison. Names are compared by full path. An
         * exception, including the activity being gone, makes the pair equal.
         */
        private int cmp(NameComparator cmp, StorageFile lhs, StorageFile rhs) {
            try {
                switch (getSortOrder(activity.get())) {
                    case 1: // date last modified asc
                        long a = lhs.getLastModified(false);
                        long b = rhs.getLastModified(false);
                        return a < b ? -1 : (a == b ? 0 : 1);
                    case 2: // name desc
                        return cmp.compare(rhs.getPath(), lhs.getPath());
                    case 3: // name asc
                        return cmp.compare(lhs.getPath(), rhs.getPath());
                    case 4: // size desc
                        long sa = rhs.getLength(false);
                        long sb = lhs.getLength(false);
                        return sa < sb ? -1 : (sa == sb ? 0 : 1);
                    case 5: // size asc
                        long sc = lhs.getLength(false);
                        long sd = rhs.getLength(false);
                        return sc < sd ? -1 : (sc == sd ? 0 : 1);
                    default: // date last modified desc
                        long q = rhs.getLastModified(false);
                        long p = lhs.getLastModified(false);
                        return q < p ? -1 : (q == p ? 0 : 1);
                }
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Shows the progress bar and hides the list and button while loading.
         * onOptionsItemSelected treats the visible bar as the sign that a load is running.
         */
        @Override
        public void onPreExecute() {
            if(activity.get() == null) {
                return;
            }
            try {
                getProgressBar(activity.get()).setVisibility(View.VISIBLE);
                getFolderListContainer(activity.get()).setVisibility(View.GONE);
                getFab(activity.get()).setVisibility(View.GONE);
            } catch (Throwable e) {
                // ignore
            }
        }

        /**
         * The steps run in order: read mount points once, list children, apply fallbacks for empty
         * listings, add extra storages under /storage, filter by mode, sort, then build rows.
         * Parent row first, then files, then folders.
         */
        @SuppressLint("SdCardPath")
        @Override
        public Void doInBackground() {
            
            try {
                // /proc/mounts is split on LF or CRLF line ends and cached on the activity for
                // later loads.
                if (getMountPoints(activity.get()) == null) {
                    String mounts = DownloadUtils.readTextFile("/proc/mounts");
                    setMountPoints(activity.get(), mounts.split("\r?\n"));
                }
            } catch (Throwable e) {
                // ignore
            }

            try {
                // force rewrites the current sort order to preferences before listing.
                if (force) {
                    DownloadUtils.getPrefs(activity.get()).saveSortOrder(isSpecialMode(activity.get()), getSortOrder(activity.get()), true);
                }

                boolean special = isModeE(activity.get()) || isModeA(activity.get()) ||
                        isModeB(activity.get()) || isModeC(activity.get()) || isModeD(activity.get());
                StorageFile f = new StorageFile(path);
                // File modes list every child; other modes keep only entries whose File reports a
                // directory.
                List<StorageFile> dirs = special ? f.listChildren() : f.listFiles(File::isDirectory);
                List<StorageFile> contents = new ArrayList<>();

                // An empty or null listing falls back by path. /storage/emulated moves up to
                // /storage or down to /storage/emulated/0, "/" gets a fixed set of top folders,
                // /data gets /data/data, and /data/data gets the app's own data folder.
                if(dirs == null || dirs.size() == 0) {
                    // The redirected path is written back to currentPath, so the path label and
                    // the next "../" start from the folder actually shown.
                    if(path.equals("/storage/emulated")) {
                        if (fromTop) {
                            path = "/storage";
                        } else {
                            path = "/storage/emulated/0";
                        }
                        setCurrentPath(activity.get(), path);
                        f = new StorageFile(path);
                        dirs = special ? f.listChildren() : f.listFiles(File::isDirectory);
                    } else if(path.equals("/")) {
                        try {
                            List<StorageFile> rootDirs = new ArrayList<>();
                            rootDirs.add(new StorageFile("/cache"));
                            rootDirs.add(new StorageFile("/data"));
                            StorageFile mnt = new StorageFile("/mnt");
                            if(mnt.exists()) {
                                rootDirs.add(mnt);
                            }
                            StorageFile storage = new StorageFile("/storage");
                            if(storage.exists()) {
                                rootDirs.add(storage);
                            }
                            dirs = rootDirs;
                        } catch (Throwable e) {
                            // ignore
                        }
                    } else if(path.equals("/data")) {
                        dirs = new ArrayList<>(1);
                        dirs.add(new StorageFile("/data/data"));
                    } else if(path.equals("/data/data")) {
                        dirs = new ArrayList<>(1);
                        dirs.add(new StorageFile("/data/data/" + activity.get().getPackageName()));
                    }
                }
                // /storage also gets /storage/emulated when an external card path is known, plus
                // any extra storages found from the mount points. Only roots not already listed
                // are added.
                if(path.equals("/storage")) {
                    if(dirs == null) {
                        dirs = new ArrayList<>();
                    }
                    // Each added root's canonical path goes into specialDirs, so the directory
                    // check below accepts it.
                    if (!TextUtils.isEmpty(DownloadUtils.getExternalCardPath(activity.get(), true))) {
                        StorageFile emulated = new StorageFile("/storage/emulated");
                        if(!dirs.contains(emulated)) {
                            dirs.add(emulated);
                            specialDirs.add(emulated.getCanonicalPath());
                        }
                    }
                    for (String el : DownloadUtils.findExtraStorages(activity.get(), getMountPoints(activity.get()))) {
                        StorageFile storage = new StorageFile(el);
                        if(!dirs.contains(storage)) {
                            dirs.add(storage);
                            specialDirs.add(storage.getCanonicalPath());
                        }
                    }
                }

                // Extension filtering applies only when the intent supplied at least one
                // extension.
                List<String> fileExt = new ArrayList<>();
                boolean fileExtensionsDefined = false;
                if (getFileExtensions(activity.get()) != null) {
                    Collections.addAll(fileExt, getFileExtensions(activity.get()));
                }
                if (fileExt.size() > 0) {
                    fileExtensionsDefined = true;
                }

                // In modeE the file whose path equals extraData is kept aside here and added
                // before all other rows.
                StorageFile decoratedF = null;
                if(dirs != null && dirs.size() != 0) {
                    for (StorageFile currF : dirs) {
                        // In modeE every file is kept and never reaches the extension check. In
                        // modes A to D a file failing its matcher falls through to the extension
                        // check instead.
                        if (isModeE(activity.get()) && currF.isFile()) {
                            if (!DownloadUtils.isEmpty(getExtraData(activity.get())) && currF.getPath().equals(getExtraData(activity.get()))) {
                                decoratedF = currF;
                            } else {
                                contents.add(currF);
                            }
                            continue;
                        } else if (isModeA(activity.get()) && currF.isFile()) {
                            if (DownloadUtils.matchesA(currF.getPath())) {
                                contents.add(currF);
                                continue;
                            }
                        } else if (isModeB(activity.get()) && currF.isFile()) {
                            if (DownloadUtils.matchesB(currF.getPath())) {
                                contents.add(currF);
                                continue;
                            }
                        } else if (isModeC(activity.get()) && currF.isFile()) {
                            if (DownloadUtils.matchesC(currF.getPath())) {
                                contents.add(currF);
                                continue;
                            }
                        } else if (isModeD(activity.get()) && currF.isFile()) {
                            if (DownloadUtils.matchesD(currF.getPath())) {
                                contents.add(currF);
                                continue;
                            }
                        } else if(currF.isDirectory() || specialDirs.contains(currF.getCanonicalPath())) { //dirs or special folders as /storage/emulated etc.
                            // Reached by directories and special roots in every mode, because a
                            // directory is never isFile and skips the mode branches.
                            contents.add(currF);
                            continue;
                        }
                        // files not taken above are accepted by their extension
                        if (fileExtensionsDefined && currF.isFile()) {
                            // A file with no dot is never taken by extension. Otherwise the text
                            // after the last dot is lowercased, so with "pdf" in the list "A.PDF"
                            // is kept.
                            int position = currF.getPath().lastIndexOf('.');
                            if(position != -1) {
                                if (fileExt.contains(currF.getPath().substring(position + 1).toLowerCase())) {
                                    contents.add(currF);
                                }
                            }
                        }
                    }
                }

                // contents is sorted once here; files and folders are later pulled from it in this
                // order, so each group keeps the chosen sort.
                final NameComparator cmp = new NameComparator();
                Collections.sort(contents, (lhs, rhs) -> cmp(cmp, lhs, rhs));

                // Only a path that stripSuffix reduces to empty gets no "../" row and hasParent
                // false. Otherwise hasParent records whether the path can be written.
                if (!DownloadUtils.isEmpty(DownloadUtils.stripSuffix(path, "/"))) {
                    entries.add(new FolderEntry("../", false, 0, 0)); // parent dir
                    setHasParent(activity.get(), new StorageFile(path).canWrite());
                } else {
                    setHasParent(activity.get(), false);
                }

                // On Lollipop and later, folderMode is false anywhere at or below the external
                // card root. The appended "/" makes root "/storage/card" match "/storage/card/x"
                // but not "/storage/cardx".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String externalRoot = DownloadUtils.getExternalCardPath(activity.get().getApplicationContext(), false);
                    if(externalRoot != null) {
                        externalRoot = DownloadUtils.stripSuffix(externalRoot, "/");
                    }
                    String currentRoot = DownloadUtils.stripSuffix(path, "/");
                    if (!DownloadUtils.isEmpty(externalRoot) && (currentRoot.equalsIgnoreCase(externalRoot) || currentRoot.startsWith(externalRoot + "/"))) {
                        setFolderMode(activity.get(), false);
                    } else {
                        setFolderMode(activity.get(), getDefaultFolderMode(activity.get()));
                    }
                }

                // File rows are added only in file modes, and the modeE highlighted file always
                // comes first.
                if (isModeA(activity.get()) || isModeB(activity.get()) || isModeC(activity.get()) ||
                        isModeD(activity.get()) || isModeE(activity.get())) {
                    if (decoratedF != null) {
                        entries.add(new FolderEntry(decoratedF.getName(), true, decoratedF.getLastModified(false), decoratedF.getLength(false)));
                    }
                    for (StorageFile el : contents) {
                        if (el.isFile()) {
                            entries.add(new FolderEntry(el.getName(), true, el.getLastModified(false), el.getLength(false)));
                        }
                    }
                }

                // Folder rows, including special storage roots, come last and carry their own date
                // and size values.
                for (StorageFile el : contents) {
                    if(el.isDirectory() || specialDirs.contains(el.getCanonicalPath())) {
                        entries.add(new FolderEntry(el.getName(), false, el.getLastModified(false), el.getLength(false)));
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
            
            return null;
        }

        /**
         * Shows the list and, outside file modes, the button. It then swaps in the new rows, shows
         * the possibly redirected path, sets the note, and scrolls back to the top. Any failure is
         * swallowed.
         */
        @Override
        public void onPostExecute(Void result) {
            if(activity.get() == null) {
                return;
            }
            try {
                getProgressBar(activity.get()).setVisibility(View.GONE);
                getFolderListContainer(activity.get()).setVisibility(View.VISIBLE);
                // In file modes the button stays hidden.
                if ((!isModeA(activity.get()) && !isModeB(activity.get()) && !isModeC(activity.get()) && !isModeD(activity.get()) && !isModeE(activity.get()))) {
                    getFab(activity.get()).setVisibility(View.VISIBLE);
                }
                // The rows were built in the task's sort order, so the adapter is not re-sorted
                // here.
                getAdapter(activity.get()).replaceEntries(entries);
                getPathView(activity.get()).setText(activity.get().getString(R.string.path) + ": " + getCurrentPath(activity.get()));
                // The note shows only when folder mode is on and the current folder is not
                // writable or has no parent row.
                if (isFolderMode(activity.get()) && !getHasParent(activity.get())) {
                    getNoteInfo(activity.get()).setVisibility(View.VISIBLE);
                } else {
                    getNoteInfo(activity.get()).setVisibility(View.GONE);
                }
                // Moves an existing list back to the top so the new folder does not open at the
                // old scroll position.
                if (getAdapter(activity.get()).getCount() > 0) {
                    getFolderList(activity.get()).setSelection(0);
                }
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * Static accessors for FolderLoadTask. Each one dereferences the activity, so a null argument
     * throws, which the task's catch blocks absorb.
     */
    public static MaterialProgressBar getProgressBar(FolderPicker activity) {
        return activity.progressBar;
    }

    public static LinearLayout getFolderListContainer(FolderPicker activity) {
        return activity.folderListContainer;
    }

    public static FloatingActionButton getFab(FolderPicker activity) {
        return activity.fab;
    }

    public static FolderAdapter getAdapter(FolderPicker activity) {
        return activity.adapter;
    }

    public static ListView getFolderList(FolderPicker activity) {
        return activity.folderList;
    }

    public static boolean getHasParent(FolderPicker activity) {
        return activity.hasParent;
    }

    public static boolean getDefaultFolderMode(FolderPicker activity) {
        return activity.defaultFolderMode;
    }

    public static boolean isFolderMode(FolderPicker activity) {
        return activity.folderMode;
    }

    /**
     * The setters return the value they assign.
     */
    public static boolean setFolderMode(FolderPicker activity, boolean folderMode) {
        return activity.folderMode = folderMode;
    }

    public static boolean setHasParent(FolderPicker activity, boolean hasParent) {
        return activity.hasParent = hasParent;
    }

    public static int getSortOrder(FolderPicker activity) {
        return activity.sortOrder;
    }

    public static boolean isSpecialMode(FolderPicker activity) {
        return activity.isSpecialMode();
    }

    public static TextView getPathView(FolderPicker activity) {
        return activity.pathView;
    }

    public static TextView getNoteInfo(FolderPicker activity) {
        return activity.noteInfo;
    }

    public static String getCurrentPath(FolderPicker activity) {
        return activity.currentPath;
    }

    /**
     * The load task uses this when it redirects an empty /storage/emulated listing.
     */
    public static String setCurrentPath(FolderPicker activity, String currentPath) {
        return activity.currentPath = currentPath;
    }

    /**
     * Appends by string concatenation, so a null argument adds the text "null".
     */
    public static String appendToPath(FolderPicker activity, Object toAppend) {
        return activity.currentPath += toAppend;
    }

    public static boolean isModeA(FolderPicker activity) {
        return activity.modeA;
    }

    public static boolean isModeB(FolderPicker activity) {
        return activity.modeB;
    }

    public static boolean isModeC(FolderPicker activity) {
        return activity.modeC;
    }

    public static boolean isModeD(FolderPicker activity) {
        return activity.modeD;
    }

    public static boolean isModeE(FolderPicker activity) { return activity.modeE; }

    public static String getExtraData(FolderPicker activity) { return activity.extraData; }

    public static Serializable getReturnObject(FolderPicker activity) {
        return activity.returnObject;
    }

    public static String getSearchQuery(FolderPicker activity) {
        return activity.searchQuery;
    }

    public static String setSearchQuery(FolderPicker activity, String searchQuery) {
        return activity.searchQuery = searchQuery;
    }

    /**
     * Called once from the first load with the lines of /proc/mounts.
     */
    public static String[] setMountPoints(FolderPicker activity, String[] mountPoints) {
        return activity.mountPoints = mountPoints;
    }

    public static String[] getMountPoints(FolderPicker activity) {
        return activity.mountPoints;
    }

    public static String[] getFileExtensions(FolderPicker activity) {
        return activity.fileExtensions;
    }

}
