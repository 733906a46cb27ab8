package acr.browser.lightning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicBoolean;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.app.IDMContextWrapper;
import app.download.ActivityResultHost;
import app.download.ActivityResultListener;
import app.download.DownloadUtils;
import app.download.TaskHost;
import download.PermissionHelper;
import idm.internet.download.manager.adm.lite.R;

/**
 * A PreferenceActivity that hosts an AppCompat action bar through AppCompatDelegate, in the app's
 * language and theme, and serves the settings pages as a TaskHost for their background tasks.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity implements TaskHost, ActivityResultHost {

    private AppCompatDelegate mDelegate;

    private ActivityResultListener activityResultListener;

    private final AtomicBoolean disableBackPress = new AtomicBoolean(false);

    private boolean destroyed = false;

    private Boolean darkTheme;

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped with the language code from the app settings before any
        // resource is read, so the settings pages show in the app's language.
        super.attachBaseContext(IDMContextWrapper.wrap(newBase, DownloadUtils.getAppSettings(newBase).getLanguageCode()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app is set up and the theme chosen before the delegate and super.onCreate, because
        // views inflated afterwards take the theme in force at that point.
        BrowserApp.initApp(getApplication(), getApplicationContext());
        destroyed = false;
        setTheme(isDarkTheme() ? R.style.AppThemeDark : R.style.AppTheme);
        // installViewFactory has to come before super.onCreate, so that AppCompat can put in its
        // own widget versions while layouts inflate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy, so isActivityDestroyed already answers true for any
        // task that checks it during teardown.
        destroyed = true;
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // While a task has turned back off (setDisableBackPress), the press is dropped. The flag
        // is atomic, so a set made from another thread is seen here.
        if (!disableBackPress.get()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When PermissionHelper does not claim the result, it goes to the platform handler.
        if (!PermissionHelper.getInstance().notifyPermissionsChange(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // The delegate is made on first use and kept for the activity's lifetime. Every
            // forwarded call must reach this same instance, and no AppCompatCallback is given.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public void setActivityResultListener(ActivityResultListener activityResultListener) {
        this.activityResultListener = activityResultListener;
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getAnchorView() {
        // The window's content view is the anchor. There is no elevated anchor and no fragment;
        // both return null.
        return findViewById(android.R.id.content);
    }

    @Override
    public View getDecorView() {
        return getWindow().getDecorView();
    }

    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean isActivityDestroyed() {
        // A finishing activity counts as destroyed too.
        return destroyed || isFinishing();
    }

    @Override
    public boolean isDarkTheme() {
        // The setting is read once and cached, so a theme change only takes effect in a new
        // instance of the activity.
        if (darkTheme == null) {
            darkTheme = DownloadUtils.getAppSettings(this).isDarkThemeEnabled();
        }
        return darkTheme;
    }

    @Override
    public void setDisableBackPress(boolean disable) {
        disableBackPress.set(disable);
    }
}
