package acr.browser.lightning.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import acr.browser.lightning.fragment.AccessibilitySettingsFragment;
import acr.browser.lightning.fragment.AdvancedSettingsFragment;
import acr.browser.lightning.fragment.BookmarkSettingsFragment;
import acr.browser.lightning.fragment.DisplaySettingsFragment;
import acr.browser.lightning.fragment.GeneralSettingsFragment;
import acr.browser.lightning.fragment.PrivacySettingsFragment;
import acr.browser.lightning.fragment.WebsitePermissionsFragment;
import app.download.DownloadUtils;
import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's settings: one header per page; a page is opened directly with the extras
 * ":android:show_fragment" (one of the TAB_ names) and ":android:show_fragment_args".
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * These class names are both the values of ":android:show_fragment" and the only names
     * isValidFragment accepts, so renaming a fragment class changes both.
     */
    public static final String TAB_GENERAL_FRAGMENT_NAME = GeneralSettingsFragment.class.getName();

    public static final String TAB_BOOKMARK_FRAGMENT_NAME = BookmarkSettingsFragment.class.getName();

    public static final String TAB_DISPLAY_FRAGMENT_NAME = DisplaySettingsFragment.class.getName();

    public static final String TAB_PRIVACY_FRAGMENT_NAME = PrivacySettingsFragment.class.getName();

    public static final String TAB_WEBSITE_PERMISSION_FRAGMENT_NAME = WebsitePermissionsFragment.class.getName();

    public static final String TAB_ACCESSIBILITY_FRAGMENT_NAME = AccessibilitySettingsFragment.class.getName();

    public static final String TAB_ADVANCE_FRAGMENT_NAME = AdvancedSettingsFragment.class.getName();

    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same toolbar frame as the download-manager settings: the list root moves inside it.
        final ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        final View root = parent.getChildAt(0);
        final LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.toolbar_settings_idm, null);
        // The list root must be taken off its parent before it goes into the toolbar frame,
        // because a view can have only one parent.
        parent.removeAllViews();
        toolbarContainer.addView(root);
        parent.addView(toolbarContainer);
        mToolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
        mToolbar.setTitle(getTitle());
        // This must come before getSupportActionBar on the next line, which reads the bar set
        // here.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The colour is optional. No colour, or any failure reading the settings, leaves the
        // theme's background.
        try {
            Integer color = DownloadUtils.getAppSettings(getApplicationContext()).getBackgroundColor();
            if (color != null) {
                getWindow().getDecorView().setBackgroundColor(color);
                getListView().setBackgroundColor(color);
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only the seven TAB_ fragments may be opened through the extras. Any other name, null
        // included, is refused.
        return TAB_GENERAL_FRAGMENT_NAME.equals(fragmentName) || TAB_BOOKMARK_FRAGMENT_NAME.equals(fragmentName)
                || TAB_DISPLAY_FRAGMENT_NAME.equals(fragmentName) || TAB_PRIVACY_FRAGMENT_NAME.equals(fragmentName)
                || TAB_WEBSITE_PERMISSION_FRAGMENT_NAME.equals(fragmentName) || TAB_ACCESSIBILITY_FRAGMENT_NAME.equals(fragmentName)
                || TAB_ADVANCE_FRAGMENT_NAME.equals(fragmentName);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // A title change that comes before onCreate has set mToolbar is skipped.
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
