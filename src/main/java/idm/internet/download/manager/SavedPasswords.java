/*
 * Shows the saved site credentials and lets the user add, edit or delete one, or delete all of
 * them. The initial load and every change run through a PasswordLoadTask, which hides the list,
 * runs the optional change in its background step, reloads all credentials from the password store
 * sorted by domain, and refills the adapter. PasswordAdapter builds each row and attaches a
 * RowMenuClickListener, whose menu leads back to showPasswordDialog or to deletion. When the
 * activity is destroyed, the passwords-changed flag is set and the download service is asked to
 * refresh its credentials.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.Credential;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.NameComparator;
import app.download.SuccessCallback;

import carbon.widget.CheckBox;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SavedPasswords extends MyAppCompatActivity {

    /**
     * These views are looked up in onCreate, and PasswordLoadTask reaches them through the static
     * getters further down.
     */
    public PasswordAdapter adapter;
    public ListView listView;
    public FloatingActionButton addButton;
    public Toolbar toolbar;
    public MyTextView noRecordView;
    public MaterialProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_passwords);

        progressBar = findViewById(R.id.progressWheel);
        // The progress bar is shown before the first load starts at the end of onCreate, so
        // loading is visible from the start.
        progressBar.setVisibility(View.VISIBLE);

        toolbar = findViewById(R.id.toolbar);

        listView = findViewById(R.id.password_list);

        noRecordView = findViewById(R.id.noRecord);
        noRecordView.setTextColor(DownloadUtils.getThemeTextColor(getApplicationContext()));

        TextView noteView = findViewById(R.id.note_password_manger);
        noteView.setTextColor(DownloadUtils.getThemeTextColor(getApplicationContext()));

        addButton = findViewById(R.id.fab);

        // The adapter starts empty and is filled only by PasswordLoadTask.onPostExecute.
        adapter = new PasswordAdapter(new ArrayList<Credential>());
        listView.setAdapter(adapter);

        toolbar.setTitle(getString(R.string.saved_passwords));

        // If setSupportActionBar fails, the error is swallowed, and the title, icon and navigation
        // listener are still set on the toolbar itself.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            // ignore
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null credential means a new entry, and the save path then passes id 0.
                showPasswordDialog(null);
            }
        });

        // A null callback means a plain load: no change is made and no success toast is shown.
        new PasswordLoadTask(null).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first keeps items from being added twice if the menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_passwords, menu);

        // The icon is tinted only when the settings give a color; null keeps the default icon
        // color.
        Integer deleteAllIconColor = DownloadUtils.getSettings(getApplicationContext()).getDeleteAllColor();
        if (deleteAllIconColor != null) {
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete_all), deleteAllIconColor);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, even if nothing was edited, and the work is handed to
        // JsonHelper.runAsync rather than done inline.
        JsonHelper.getInstance().runAsync(this::notifyPasswordsChanged);
    }

    private void notifyPasswordsChanged() {
        DownloadUtils.setPasswordsChanged(true);
        DownloadService.refreshCredentials(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_delete_all) {

            // With no rows, a toast is shown and the method returns before any dialog opens.
            if (adapter.getCount() == 0) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.no_records_found));
                return true;
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.cancelable(false).content(getString(R.string.delete_all_passwords)).positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    try {
                        // deleteAll runs as the task's callback, so the same task then reloads the
                        // list. An error thrown by deleteAll itself is caught inside
                        // doInBackground, not by this catch.
                        new PasswordLoadTask(() -> DownloadManager.getInstance().getPasswordStore().deleteAll()).execute();
                    } catch (Exception e) {
                        DownloadUtils.showError(getApplicationContext(), e.getMessage());
                    }
                }
            }).show();
        }

        return true;
    }

    /**
     * Used for both adding (null credential) and updating (a row's credential). A field is
     * prefilled only when the credential's value is not empty.
     */
    public void showPasswordDialog(final Credential credential) {

        View view = getLayoutInflater().inflate(R.layout.dialog_save_password, null);

        final MaterialEditText domainEditText = view.findViewById(R.id.website);
        final MaterialEditText usernameEditText = view.findViewById(R.id.username);
        final MaterialEditText passwordEditText = view.findViewById(R.id.password);
        final CheckBox use4SubdomainCheckBox = view.findViewById(R.id.use4Subdomain);

        if (credential != null) {

            if (!DownloadUtils.isEmpty(credential.getDomain())) {
                domainEditText.setText(credential.getDomain());
            }

            if (!DownloadUtils.isEmpty(credential.getUsername())) {
                usernameEditText.setText(credential.getUsername());
            }

            if (!DownloadUtils.isEmpty(credential.getPassword())) {
                passwordEditText.setText(credential.getPassword());
            }

            use4SubdomainCheckBox.setChecked(credential.isUse4SubDomain());
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        // autoDismiss(false) keeps the dialog open when Save is pressed. A validation error
        // therefore leaves the input in place; the dialog is dismissed only after validation
        // passes, and Cancel dismisses it through onNegative.
        builder.autoDismiss(false).canceledOnTouchOutside(false).title(getString(R.string.save_password)).customView(view, false).positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(final MaterialDialog dialog, DialogAction which) {
                // All three texts are trimmed, so input made only of whitespace counts as empty.
                String domain = domainEditText.getText().toString().trim();
                String username = usernameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();
                final boolean use4Subdomain = use4SubdomainCheckBox.isChecked();

                // A domain is needed plus a username or a password. For example, domain
                // example.com with an empty username and password x passes, while a domain alone
                // fails.
                if (domain.length() > 0 && (username.length() > 0 || password.length() > 0)) {

                    final String normalizedDomain = DownloadUtils.normalizeUrl(domain);

                    // An empty result from normalizeUrl shows an invalid-URL error; the early
                    // return keeps the edit dialog open.
                    if (DownloadUtils.isEmpty(normalizedDomain)) {

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(SavedPasswords.this);
                        builder.title(getString(R.string.title_error) + "!").content(getString(R.string.invalid_url)).positiveText(getString(R.string.action_ok)).show();

                        return;
                    }

                    dialog.dismiss();

                    // An existing credential passes its id to saveCredentials, and a new one
                    // passes 0.
                    final long id = (credential != null ? credential.getId() : 0);

                    // The save runs as the task's background callback, and the reload after it
                    // shows the stored result.
                    new PasswordLoadTask(() -> DownloadManager.getInstance().getPasswordStore().saveCredentials(id, normalizedDomain, username, password, use4Subdomain, true, true)).execute();

                } else {

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SavedPasswords.this);
                    builder.title(getString(R.string.title_error) + "!").content(getString(R.string.err_fill_all_fields)).positiveText(getString(R.string.action_ok)).show();

                }
            }
        }).onNegative((dialog1, which) -> dialog1.dismiss()).show();
    }

    /**
     * Runs an optional change, then reloads and sorts every credential. While it works, the list
     * and the add button are hidden, and a success toast appears only if a change was given and
     * did not throw.
     */
    public class PasswordLoadTask extends BackgroundTask<Void> {

        /**
         * Filled in doInBackground, copied into the adapter in onPostExecute, then cleared.
         */
        public final List<Credential> credentials = new ArrayList<>();
        public SuccessCallback callback;

        public PasswordLoadTask(SuccessCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            getProgressBar(SavedPasswords.this).setVisibility(View.VISIBLE);
            getNoRecordView(SavedPasswords.this).setVisibility(View.GONE);
            // The add button and the list stay hidden until onPostExecute shows them again.
            getAddButton(SavedPasswords.this).setVisibility(View.GONE);
            getListView(SavedPasswords.this).setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {

            if (callback != null) {
                try {
                    // If the change throws, callback is set to null so that onPostExecute skips
                    // the success toast. The reload below still runs, so the list shows what the
                    // store now holds.
                    callback.run();
                } catch (Throwable throwable) {
                    callback = null;
                    DownloadUtils.showError(SavedPasswords.this, throwable.getMessage());
                }
            }

            // The values of the store's credential map are taken here; their order is set by the
            // sort that follows.
            credentials.addAll(DownloadManager.getInstance().getPasswordStore().getCredentials().values());

            final NameComparator nameComparator = new NameComparator();

            // Credentials are sorted by domain with NameComparator. A comparison that throws
            // counts as equal (0).
            Collections.sort(credentials, (first, second) -> {

                try {

                    return nameComparator.compare(first.getDomain(), second.getDomain());
                } catch (Exception e) {
                    // ignore
                }

                return 0;
            });

            return null;
        }

        @Override
        public void onPostExecute(Void v) {

            // A null callback means either a plain load or a change that failed; neither shows the
            // toast.
            if (callback != null) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.success_action));
            }

            getProgressBar(SavedPasswords.this).setVisibility(View.GONE);

            // Clearing before re-adding makes each load replace the rows rather than append to
            // them.
            getAdapter(SavedPasswords.this).clear();

            for (Credential credential : credentials) {
                getAdapter(SavedPasswords.this).add(credential);
            }

            credentials.clear();

            // An empty result shows the no-record view in place of the list.
            if (getAdapter(SavedPasswords.this).getCount() == 0) {
                getNoRecordView(SavedPasswords.this).setVisibility(View.VISIBLE);
                getListView(SavedPasswords.this).setVisibility(View.GONE);
            } else {
                getNoRecordView(SavedPasswords.this).setVisibility(View.GONE);
                getListView(SavedPasswords.this).setVisibility(View.VISIBLE);
            }

            getAdapter(SavedPasswords.this).notifyDataSetChanged();

            getAddButton(SavedPasswords.this).setVisibility(View.VISIBLE);
        }
    }

    /**
     * These static getters let the inner task reach the activity's views.
     */
    public static PasswordAdapter getAdapter(SavedPasswords savedPasswords) {
        return savedPasswords.adapter;
    }

    public static MaterialProgressBar getProgressBar(SavedPasswords savedPasswords) {
        return savedPasswords.progressBar;
    }

    public static ListView getListView(SavedPasswords savedPasswords) {
        return savedPasswords.listView;
    }

    public static MyTextView getNoRecordView(SavedPasswords savedPasswords) {
        return savedPasswords.noRecordView;
    }

    public static FloatingActionButton getAddButton(SavedPasswords savedPasswords) {
        return savedPasswords.addButton;
    }

    public class PasswordAdapter extends ArrayAdapter<Credential> {

        /**
         * Row listeners and MenuItemClickListener use this to open dialogs and menus on the
         * activity.
         */
        public final SavedPasswords activity = SavedPasswords.this;

        public PasswordAdapter(List<Credential> objects) {
            // The resource id is 0 because getView inflates password_row itself instead of using
            // ArrayAdapter's default row.
            super(SavedPasswords.this, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PasswordRowHolder holder;
            Credential credential = getItem(position);

            // Recycled rows are reused: a new row gets a holder stored as its tag, and a reused
            // row reads that holder back instead of looking up its children again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.password_row, null, false);

                holder = new PasswordRowHolder();

                holder.serialView = convertView.findViewById(R.id.serial);
                holder.domainView = convertView.findViewById(R.id.domain);
                holder.usernameView = convertView.findViewById(R.id.username);
                holder.passwordView = convertView.findViewById(R.id.password);
                holder.moreLayout = convertView.findViewById(R.id.moreLayout);
                holder.subdomainView = convertView.findViewById(R.id.note);

                convertView.setTag(holder);

            } else {
                holder = (PasswordRowHolder) convertView.getTag();
            }

            // The serial number starts at 1: position 0 shows "1".
            holder.serialView.setText(String.valueOf(position + 1));
            holder.domainView.setText(credential.getDomain());
            // The username is HTML-escaped before it is placed inside the bold tags, so a
            // character like < shows as text. String.valueOf turns a null username into "null".
            holder.usernameView.setText(Html.fromHtml(getString(R.string.hint_username) + ": " + "<b>" + TextUtils.htmlEncode(String.valueOf(credential.getUsername())) + "</b>"));
            // Uses getMaskedPassword, not getPassword, for the text shown in the row.
            holder.passwordView.setText(Html.fromHtml(getString(R.string.hint_password) + ": " + "<b>" + TextUtils.htmlEncode(String.valueOf(credential.getMaskedPassword())) + "</b>"));

            holder.subdomainView.setVisibility(credential.isUse4SubDomain() ? View.VISIBLE : View.GONE);

            // A new listener is set on every bind, so a recycled row's menu acts on the credential
            // now at this position.
            holder.moreLayout.setOnClickListener(new RowMenuClickListener(this, credential));

            return convertView;
        }
    }

    /**
     * Holds the child views of one row and is kept as that row view's tag.
     */
    public static class PasswordRowHolder {
        public MyTextView serialView;
        public MyTextView domainView;
        public MyTextView usernameView;
        public MyTextView passwordView;
        public LinearLayout moreLayout;
        public MyTextView subdomainView;
    }
}
