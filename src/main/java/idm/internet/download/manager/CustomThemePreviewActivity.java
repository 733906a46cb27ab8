/*
 * Shows one custom theme from the online theme gallery and lets the user apply it. onCreate takes
 * the theme id out of the intent's data URL and starts a ThemeLoader. The loader POSTs the device
 * id to the gallery's /theme/id/<id> address, parses the JSON reply into a DownloadedTheme and,
 * back on the main thread, fills the views and stores the result in the theme field. The click
 * handlers share that field: the URL click copies its link, and the fab asks for confirmation
 * before writing the theme into preferences and the theme store. onDestroy cancels the loader and
 * may notify a running download service.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.AppUtils;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.HttpRequest;
import app.download.ByteMessage;
import app.download.HttpConnection;
import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class CustomThemePreviewActivity extends MyAppCompatActivity {

    /**
     * Views looked up in onCreate. The loader's callbacks toggle fab, contentLayout and
     * progressWheel between the loading and loaded states.
     */
    public View contentLayout;
    public TextView dateView;
    public TextView downloadCountView;
    public FloatingActionButton fab;
    public MaterialProgressBar progressWheel;
    public TextView typeView;
    public ImageView previewImage;
    public TextView titleView;
    public TextView descriptionView;
    public TextView authorView;
    public TextView urlView;
    /**
     * Null until the loader's onPostExecute runs. The URL and fab handlers check it before use.
     */
    public DownloadedTheme theme;
    /**
     * Kept so onDestroy can cancel the request. It stays null when the intent has no usable theme
     * link.
     */
    public ThemeLoader themeLoader;

    // Fetches the theme details for the given id from the server
    public static class ThemeLoader extends BackgroundTask<DownloadedTheme> {
        public int themeId;
        /**
         * Holds the activity weakly so a slow request does not keep a destroyed screen alive. Each
         * callback re-reads it and skips UI work when it has been cleared.
         */
        public final WeakReference<CustomThemePreviewActivity> activityRef;

        public ThemeLoader(CustomThemePreviewActivity activity, int themeId) {
            this.activityRef = new WeakReference<>(activity);
            this.themeId = themeId;
        }

        @Override
        public void onCleanup() {
            super.onCleanup();
            // Drops the reference once the task is done, so later callbacks see null and do
            // nothing.
            this.activityRef.clear();
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            CustomThemePreviewActivity customThemePreviewActivity = (CustomThemePreviewActivity) this.activityRef.get();
            if (customThemePreviewActivity != null) {
                // A failed request shows its message and closes the screen. For a non-200 reply,
                // that message is the one built at the end of doInBackground.
                DownloadUtils.showError(customThemePreviewActivity, error.getMessage());
                customThemePreviewActivity.finish();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            CustomThemePreviewActivity activity = (CustomThemePreviewActivity) this.activityRef.get();
            if (activity != null) {
                // The fab and content stay hidden until a
                // result arrives, so onFabClicked cannot run against a null theme from the normal
                // path.
                activity.fab.setVisibility(View.GONE);
                activity.contentLayout.setVisibility(View.GONE);
                activity.progressWheel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPostExecute(DownloadedTheme result) {
            super.onPostExecute(result);
            CustomThemePreviewActivity customThemePreviewActivity = (CustomThemePreviewActivity) this.activityRef.get();
            // The isCancelled check matters because onDestroy cancels the loader. A reply that
            // arrives afterwards is not written into the views.
            if (customThemePreviewActivity != null && !isCancelled()) {
                customThemePreviewActivity.theme = result;
                customThemePreviewActivity.progressWheel.setVisibility(View.GONE);
                customThemePreviewActivity.typeView.setText(result.isDark() ? R.string.theme_dark_custom : R.string.theme_light_custom);
                customThemePreviewActivity.downloadCountView.setText(String.valueOf(result.getDownloadCount()));
                // A date of 0 or less shows "N/A". A positive value is converted with
                // DownloadUtils.toDate and formatted for display.
                customThemePreviewActivity.dateView.setText(result.getDate() > 0L ? AppUtils.formatDate(customThemePreviewActivity, DownloadUtils.toDate(result.getDate())) : "N/A");
                customThemePreviewActivity.titleView.setText(result.getTitle());
                customThemePreviewActivity.descriptionView.setText(result.getDescription());
                customThemePreviewActivity.authorView.setText(result.getAuthor());
                customThemePreviewActivity.urlView.setText(result.getUrl());
                customThemePreviewActivity.previewImage.setImageBitmap(result.getScreenshot());
                customThemePreviewActivity.fab.setVisibility(View.VISIBLE);
                customThemePreviewActivity.contentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public DownloadedTheme doInBackground() throws Throwable {
            // The request address is the gallery base URL from settings plus "/theme/id/" and the
            // id. For id 42 it ends in "/theme/id/42".
            HttpRequest.Builder builder = new HttpRequest.Builder().url(new URL(DownloadUtils.getSettings(this.activityRef.get()).getThemeGalleryUrl() + "/theme/id/" + this.themeId));
            builder.header("Accept-Encoding", "gzip, deflate");
            builder.header("CONNECT_TIMEOUT", "60000");
            builder.header("READ_TIMEOUT", "60000");
            // Calling post makes this a POST request whose body carries the device id as
            // "did=<id>".
            builder.post(ByteMessage.fromString(null, "did=" + DownloadUtils.getDeviceId(this.activityRef.get())));
            HttpConnection connection = null;
            try {
                connection = DownloadUtils.createHttpClient(DownloadUtils.getThemeStore(this.activityRef.get()).getConfig()).newCall(builder.build()).execute();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseStrBuilder = new StringBuilder();
                // Reads the whole body line by line, joining the lines with "\n". The trailing
                // newline is trimmed afterwards.
                while (true) {
                    String readLine = streamReader.readLine();
                    String inputStr = readLine;
                    if (readLine == null) {
                        break;
                    }
                    responseStrBuilder.append(inputStr).append("\n");
                }
                String data = responseStrBuilder.toString().trim();
                // The body is read before the status is checked, so an error reply's text can go
                // into the exception message below.
                if (connection.getResponseCode() == 200) {
                    DownloadedTheme ds = (DownloadedTheme) DownloadUtils.getGson().fromJson(data, DownloadedTheme.class);
                    // getScreenshot is called once here, on the background thread, before the
                    // result is returned. Its return value is not used.
                    ds.getScreenshot();
                    return ds;
                }
                throw new RuntimeException(DownloadUtils.formatErrorMessage(data, "Failed : HTTP error code : " + connection.getResponseCode()));
            } finally {
                // Runs both after a successful parse and when the exception is thrown. It also
                // runs if execute itself fails, when connection is still null.
                DownloadUtils.closeResponse(connection);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.activity_custom_theme_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.progressWheel = (MaterialProgressBar) findViewById(R.id.progressWheel);
        this.contentLayout = findViewById(R.id.content_layout);
        this.fab = (FloatingActionButton) findViewById(R.id.fab);
        this.typeView = (TextView) findViewById(R.id.type);
        this.dateView = (TextView) findViewById(R.id.date);
        this.downloadCountView = (TextView) findViewById(R.id.download_count);
        this.titleView = (TextView) findViewById(R.id.title);
        this.descriptionView = (TextView) findViewById(R.id.description);
        this.authorView = (TextView) findViewById(R.id.author);
        this.urlView = (TextView) findViewById(R.id.url);
        this.previewImage = (ImageView) findViewById(R.id.preview);
        toolbar.setTitle((int) R.string.custom_theme_preview);
        try {
            // A failure here is ignored, and the toolbar still gets its navigation icon and
            // handler below.
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon((int) R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));
        this.urlView.setOnClickListener(view -> onUrlClicked(view));
        this.fab.setOnClickListener(view -> onFabClicked(view));
        String downloadUrl = null;
        Uri data = null;
        // Without an intent, data stays null and the empty-link check below ends the activity.
        if (!(getIntent() == null || getIntent() == null)) {
            data = getIntent().getData();
        }
        if (data != null) {
            downloadUrl = data.toString();
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            DownloadUtils.showError(this, getString(R.string.no_link_found));
            finish();
            return;
        }
        // Three outcomes all close the screen with the same no-link error: a URL the pattern does
        // not match, an id that is not positive, or no URL at all. Only an id above 0 from capture
        // group 4 starts the loader.
        Matcher matcher = DownloadUtils.THEME_URL_PATTERN.matcher(downloadUrl);
        if (matcher.find()) {
            int themeId = DownloadUtils.parseThemeId(matcher.group(4));
            if (themeId > 0) {
                this.themeLoader = new ThemeLoader(this, themeId);
                // The return skips the error path below. The activity stays open while the loader
                // runs.
                this.themeLoader.execute();
                return;
            }
            DownloadUtils.showError(this, getString(R.string.no_link_found));
            finish();
            return;
        }
        DownloadUtils.showError(this, getString(R.string.no_link_found));
        finish();
    }

    private void onNavigationClicked(View v) {
        try {
            finish();
        } catch (Exception e) {
        }
    }

    private void onUrlClicked(View v) {
        // Taps before the theme has loaded do nothing.
        if (this.theme != null) {
            if (DownloadUtils.copyToClipboard(this, this.theme.getUrl())) {
                DownloadUtils.showToast(this, getString(R.string.message_link_copied));
            } else {
                DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
            }
        }
    }

    private void onFabClicked(View v) {
        if (this.theme != null) {
            // The dialog cannot be dismissed by tapping outside it. Only the positive button
            // starts applying the theme.
            new MaterialDialog.Builder(this).title((int) R.string.confirm).cancelable(false).content((int) R.string.q_apply_theme).positiveText((int) R.string.action_yes).negativeText((int) R.string.action_no).onPositive((dlg, action) -> onApplyThemeConfirmed(dlg, action)).show();
        } else {
            // Reached only if the fab is tapped with no loaded theme. The screen then shows an
            // error and closes.
            DownloadUtils.showError(this, getString(R.string.no_themes_found));
            finish();
        }
    }

    private void onApplyThemeConfirmed(MaterialDialog dlg, DialogAction action) {
        new LoadingTask<Void>(this) {
            @Override
            public Void doInBackground() throws Throwable {
                // Stores 3 for a dark theme and 2 for a light one under "idm_pref_theme". The
                // color data goes to the key matching the theme's type, so applying a dark theme
                // leaves the light colors untouched.
                DownloadUtils.getPreferences(CustomThemePreviewActivity.this.getApplicationContext()).putInt("idm_pref_theme", CustomThemePreviewActivity.this.theme.isDark() ? 3 : 2);
                DownloadUtils.getPreferences(CustomThemePreviewActivity.this.getApplicationContext()).putString(CustomThemePreviewActivity.this.theme.isDark() ? "theme_custom_dark_colors" : "theme_custom_light_colors", CustomThemePreviewActivity.this.theme.getData());
                // Also records the theme's title, author, description, URL and dark flag in the
                // theme store, then marks the theme as updated.
                DownloadUtils.getThemeStore(CustomThemePreviewActivity.this.getApplicationContext()).saveCustomTheme(CustomThemePreviewActivity.this.theme.getTitle(), CustomThemePreviewActivity.this.theme.getAuthor(), CustomThemePreviewActivity.this.theme.getDescription(), CustomThemePreviewActivity.this.theme.getUrl(), CustomThemePreviewActivity.this.theme.isDark(), true);
                DownloadUtils.setThemeUpdated(CustomThemePreviewActivity.this.getApplicationContext(), true);
                return null;
            }

            @Override
            public void onSuccess2(Void result) throws Exception {
                // While any counted task is active, onSuccess2 only calls notifyTasksRunning and
                // returns. The screen then stays open and no success toast is shown.
                if (AppUtils.activeTaskCount.get() > 0) {
                    AppUtils.notifyTasksRunning(CustomThemePreviewActivity.this.getApplicationContext());
                    return;
                }
                Activity activity = CustomThemePreviewActivity.this;
                DownloadUtils.showToast(activity, activity.getString(R.string.success_action));
                // Closing here runs onDestroy. That method cancels the already finished loader and
                // may notify the download service.
                CustomThemePreviewActivity.this.finish();
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        // Cancel errors are swallowed so super.onDestroy always runs.
        try {
            if (this.themeLoader != null) {
                this.themeLoader.cancel();
            }
        } catch (Throwable th) {
        }
        super.onDestroy();
        // Returns early only when this activity is not the task root and either tasks are active
        // or keepServiceAlive is set. As task root it always goes on to the service check, even
        // with tasks running.
        if ((AppUtils.activeTaskCount.get() > 0 || AppUtils.keepServiceAlive) && !isTaskRoot()) {
            return;
        }
        // Tell the running download service that the main app has stopped
        try {
            if (AppUtils.isServiceRunning(getApplicationContext())) {
                // The stop notice is sent only when isServiceRunning reports the service as
                // running. Any exception while sending it is ignored.
                AppUtils.startServiceSafely(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_main_app_stopped"));
            }
        } catch (Exception e) {
        }
    }
}
