/*
 * Lists per-website concurrent download limits and lets the user add, edit or delete one limit, or
 * delete all of them. Every change goes through a LoadLimitsTask whose callback writes to the
 * download store, and the task then reloads the sorted list into the adapter. LoadLimitsTask and
 * the row listeners read and toggle the public view fields directly, so onCreate assigns them
 * before the first task starts. When the activity is destroyed, the limits are flagged as changed
 * and the download service is asked to refresh.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import carbon.widget.CheckBox;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppUtils;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.WebsiteLimit;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class WebsiteDownloadLimit extends MyAppCompatActivity {
    public ListView listView;
    public Toolbar toolbar;
    public WebsiteLimitAdapter adapter;
    public MaterialProgressBar progressWheel;
    public MyTextView noRecordView;
    public FloatingActionButton addButton;

    /**
     * Marks the limits as changed and asks DownloadService to refresh its website limits; it runs
     * once from onDestroy, not after each edit.
     */
    private void notifyLimitsChanged() {
        DownloadUtils.setLimitsChanged(true);
        DownloadService.refreshWebsiteLimit(getApplicationContext());
    }

    /**
     * Validates the edit dialog's input and saves it. Both fields must be non-empty; the URL is
     * trimmed but the limit text is not. An invalid normalized URL shows an error dialog, and the
     * edit dialog stays open for correction.
     */
    private void saveLimit(final MaterialEditText site, final MaterialEditText value, final WebsiteLimit oldLimit, final CheckBox downloadLink, final CheckBox downloadPage, MaterialDialog dialog, DialogAction which) {
        final String url = site.getText().toString().trim();
        final String limit = value.getText().toString();

        if (url.length() > 0 && limit.length() > 0) {
            final String s = DownloadUtils.normalizeUrl(url);
            if (DownloadUtils.isInvalidUrl(s)) {
                new MaterialDialog.Builder(this).title(getString(R.string.title_error) + "!").content(getString(R.string.invalid_url)).positiveText(getString(R.string.action_ok)).show();
                return;
            }
            // The edit dialog has autoDismiss off, so it closes only here, after the input passes
            // validation.
            dialog.dismiss();
            new LoadLimitsTask(this, () -> {
                DownloadStore store = DownloadManager.getInstance().getStore();
                WebsiteLimit limitModel;
                // When editing, the old limit's id is carried over; a new limit gets id 0L.
                limitModel = new WebsiteLimit(oldLimit != null ? oldLimit.getId() : 0L,
                        s, DownloadUtils.parseIntOrDefault(limit, 0), downloadLink.isChecked(), downloadPage.isChecked());
                store.saveLimit(limitModel, true);
            }).execute();
        } else {
            new MaterialDialog.Builder(this).title(getString(R.string.title_error) + "!").content(getString(R.string.err_fill_all_fields)).positiveText(getString(R.string.action_ok)).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_limit);
        progressWheel = findViewById(R.id.progressWheel);
        // The wheel shows at once, and the initial LoadLimitsTask at the end of onCreate hides it
        // when loading completes.
        progressWheel.setVisibility(View.VISIBLE);
        toolbar = findViewById(idm.internet.download.manager.adm.lite.R.id.toolbar);
        listView = findViewById(R.id.website_list);
        noRecordView = findViewById(R.id.noRecord);
        noRecordView.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));
        addButton = findViewById(R.id.fab);
        // The adapter starts with an empty list; rows arrive only through LoadLimitsTask.
        adapter = new WebsiteLimitAdapter(this, new ArrayList<>());
        listView.setAdapter(adapter);
        toolbar.setTitle(getString(R.string.website_concurrent_limit));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignore) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception ignore) {
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLimitDialog(null);
            }
        });
        // A null callback makes the task only load the stored limits.
        new LoadLimitsTask(this, null).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_passwords, menu);
        Integer color = DownloadUtils.getThemeSettings(getApplicationContext()).getTintColor();
        // The delete-all icon is tinted only when the theme gives a color; null keeps the default.
        if (color != null) {
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete_all), color);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The change notice is handed to JsonHelper's execute once per activity lifetime, after
        // the screen is gone.
        JsonHelper.getInstance().execute(
                () -> notifyLimitsChanged());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all) {
            // An empty list shows only a toast, so no confirmation appears when there is nothing
            // to delete.
            if (adapter.getCount() == 0) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.no_records_found));
            } else {
                new MaterialDialog.Builder(this).cancelable(false).content(getString(R.string.delete_all_limits)).positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // The task clears every limit in the store and then reloads, which
                            // ends on the empty view.
                            new LoadLimitsTask(WebsiteDownloadLimit.this, () -> DownloadManager.getInstance().getStore().clearLimits()).execute();
                        } catch (Exception e2) {
                            DownloadUtils.showErrorToast(getApplicationContext(), e2.getMessage());
                        }
                    }
                }).show();
            }
        }
        return true;
    }

    /**
     * Serves both add (null limit) and update. A stored URL is filled in only if it still passes
     * the validity check, while the limit number and both checkboxes are copied whenever a limit
     * is given.
     */
    public void showLimitDialog(WebsiteLimit limit) {
        View rootView = getLayoutInflater().inflate(R.layout.dialog_save_website_limit, null);
        MaterialEditText site = rootView.findViewById(R.id.website);
        MaterialEditText number = rootView.findViewById(R.id.limit);
        CheckBox downloadLink = rootView.findViewById(R.id.download_link);
        CheckBox downloadPage = rootView.findViewById(R.id.referel_link);
        if (limit != null) {
            if (!DownloadUtils.isInvalidUrl(limit.getUrl())) {
                site.setText(limit.getUrl());
            }
            number.setText(String.valueOf(limit.getLimit()));
            downloadLink.setChecked(limit.isDownloadLink());
            downloadPage.setChecked(limit.isDownloadPage());
        }
        // Outside taps do not close the dialog and autoDismiss is off, so it stays open until
        // saveLimit accepts the input; the cancel button dismisses it explicitly.
        new MaterialDialog.Builder(this).autoDismiss(false).canceledOnTouchOutside(false).title(getString(R.string.save_download_limit)).customView(rootView, false).positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel)).onPositive((dialog, which) -> {
            saveLimit(site, number, limit, downloadLink, downloadPage, dialog, which);
        }).onNegative((dialog, which) -> dialog.dismiss()).show();
    }
}
