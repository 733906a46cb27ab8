/*
 * Serves as the shared base activity that sets up language, theme, window colors, ad consent and
 * banners, screen transitions and back-key handling for the activities built on it.
 * attachBaseContext wraps the context with the configured language. onCreate then sets the theme
 * and an optional popup-menu inflater factory before super.onCreate, and applies window settings
 * after it. onPostCreate settles ad consent and loads the banner. The static animating flag links
 * startActivityForResult, onPause and onStart, so a finishing activity does not also play its own
 * exit slide while a launch transition is pending. A task-root instance registers a broadcast
 * receiver for cache, session and settings actions, and onDestroy unregisters it. Many hooks here
 * return defaults for subclasses to override.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.app.IDMContextWrapper;
import acr.browser.lightning.view.BannerManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.download.ActivityHandler;
import app.download.ActivityResultHost;
import app.download.ActivityResultListener;
import app.download.AdConsent;
import app.download.AppUtils;
import app.download.BackPressControl;
import app.download.Chainable;
import common.ConsentFormDialog;
import common.ConsentFormOption;
import common.ConsentInfo;
import common.ConsentInfoError;
import common.ConsentInfoListener;
import common.ConsentInformation;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.TaskHost;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.MainActivity;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lint's "Registered" check is suppressed for this activity class. TaskHost, ActivityResultHost
 * and BackPressControl are served by returning this activity, its content frame and the back-press
 * flag.
 */
@SuppressLint("Registered")
public class MyAppCompatActivity extends AppCompatActivity implements TaskHost, ActivityResultHost, BackPressControl {

    /**
     * The static initializer assigns this and the next three arrays once, and only the matching
     * getEncodedData methods expose them; their content is not interpreted in this class.
     */
    private static byte[] encodedDataA;

    private static byte[] encodedDataB;

    private static byte[] encodedDataC;

    private static byte[] encodedDataD;

    /**
     * Holds the unwrapped context received in attachBaseContext, before language wrapping. It is
     * cleared in onDestroy, so getOriginalContext returns null after destruction.
     */
    private Context originalContext;

    static {
        // A failure to load the native library is caught and printed so class initialization still
        // completes; calling one of the native methods below without the library then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("archSupport");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The arrays are assigned whether or not the library load succeeded.
        encodedDataA = new byte[]{81, 49, 122, 118, 89, 106, 119, 76, 53, 56, 49, 57, 53, 56, 68, 74, 89, 98, 57, 52, 89, 106,
                105, 118, 89, 115, 68, 76, 53, 56, 68, 74, 89, 98, 57, 69, 67, 98, 57, 57, 67, 76, 57, 52, 78, 87, 115,
                118, 89, 106, 119, 52, 53, 56, 49, 57, 53, 56, 68, 74, 81, 50, 57, 69, 67, 98, 57, 52, 78, 87, 53, 118,
                67, 78, 54, 118, 89, 106, 119, 76, 53, 56, 68, 74, 78, 98, 57, 52, 78, 87, 84, 118, 89, 106, 119, 74,
                53, 54, 61, 61};
        encodedDataB = new byte[]{89, 106, 119, 55, 53, 56, 68, 52, 75, 98, 57, 52, 89, 106, 122, 118, 89, 115, 68, 50, 53, 49,
                55, 75, 53, 56, 106, 67, 53, 56, 106, 67, 53, 56, 68, 52, 67, 76, 57, 52, 89, 115, 56, 118, 89, 115, 68,
                57, 53, 56, 106, 99, 53, 56, 49, 67, 53, 56, 68, 52, 67, 98, 57, 52, 89, 115, 53, 118, 89, 115, 68, 76,
                53, 49, 55, 74, 53, 56, 68, 52, 81, 98, 57, 52, 78, 70, 105, 118, 76, 78, 122, 118, 89, 106, 119, 76,
                53, 56, 68, 52, 78, 107, 57, 52, 78, 87, 53, 118, 89, 115, 68, 52, 53, 56, 106, 67, 53, 56, 68, 74, 81,
                98, 57, 52, 78, 70, 105, 118, 89, 106, 119, 57, 53, 56, 68, 52, 67, 98, 57, 55, 81, 50, 57, 52, 78, 87,
                53, 118, 67, 78, 54, 118, 89, 115, 68, 69, 53, 49, 120, 69, 53, 56, 68, 74, 81, 98, 57, 52, 78, 70, 105,
                118, 75, 115, 84, 118, 81, 106, 105, 118, 76, 78, 84, 118};
        encodedDataC = new byte[]{81, 56, 56, 118, 81, 49, 53, 61};
        encodedDataD = new byte[]{81, 56, 53, 118, 75, 115, 56, 118, 81, 49, 122, 118, 78, 106, 105, 118};
    }

    /**
     * Declared native and bound through the archSupport library loaded in the static block;
     * nothing in this class calls it.
     */
    public native static byte[] a();

    public native static byte[] b();

    public native static byte[] c();

    public native static byte[] d();

    /**
     * Returns the static array itself, not a copy, so writes by one caller are seen by every later
     * caller.
     */
    public static byte[] getEncodedDataA() {
        return encodedDataA;
    }

    public static byte[] getEncodedDataB() {
        return encodedDataB;
    }

    public static byte[] getEncodedDataC() {
        return encodedDataC;
    }

    public static byte[] getEncodedDataD() {
        return encodedDataD;
    }

    /**
     * A null view yields an empty string rather than null. Otherwise the text has its leading and
     * trailing whitespace removed, so "  a b " becomes "a b".
     */
    public static String getTrimmedText(TextView textView) {
        if (textView != null) {
            return textView.getText().toString().trim();
        } else return "";
    }

    /**
     * Resolves the resource through the view's own context, so the string follows that context's
     * locale, then reuses the CharSequence overload and its same-text check.
     */
    public static void setText(TextView textView, int textResId) {
        if (textView != null) {
            Context context = textView.getContext();
            setText(textView, context.getText(textResId));
        }
    }

    /**
     * Nothing is set when DownloadUtils.isSameText reports the current and new text as the same,
     * which leaves the text and cursor untouched.
     */
    public static void setText(TextView textView, CharSequence newText) {
        if (textView != null && !DownloadUtils.isSameText(textView.getText(), newText)) {
            textView.setText(newText);
            // After a real change to an EditText the cursor is moved to the end of the new text;
            // for "abc" the selection becomes 3.
            if (textView instanceof EditText)
                ((EditText) textView).setSelection(textView.length());
        }
    }

    /**
     * Always sets the text, even when it is unchanged. Null or empty text hides the view with
     * GONE, so it takes no layout space; any other text shows it.
     */
    public static void setTextWithVisibility(TextView textView, CharSequence newText) {
        if (textView != null) {
            textView.setText(newText);
            textView.setVisibility(TextUtils.isEmpty(newText) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns true only when the visibility actually changed. A null view or an unchanged
     * visibility returns false and leaves the view untouched.
     */
    public static boolean setVisibility(View view, int visibility) {
        //noinspection SimplifiableIfStatement
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * Unlike setVisibility, this calls View.setVisibility even when the value is already set. The
     * result still reports only whether the value differed.
     */
    public static boolean setVisibilitySafe(View view, int visibility) {
        boolean visibilityChanged = false;
        if (view != null) {
            if (view.getVisibility() != visibility)
                visibilityChanged = true;
            view.setVisibility(visibility);
        }
        return visibilityChanged;
    }

    /**
     * Takes a ViewParent so that view.getParent() can be passed straight in. A parent that is not
     * a View, such as the root of the window hierarchy, is ignored and returns false.
     */
    public static boolean setVisibilityParent(ViewParent view, int visibility) {
        //noinspection SimplifiableIfStatement
        if (view instanceof View && ((View) view).getVisibility() != visibility) {
            ((View) view).setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * Parent counterpart of setVisibilitySafe: it always reapplies the visibility on a View parent
     * and reports whether the value differed.
     */
    public static boolean setVisibilityParentSafe(ViewParent view, int visibility) {
        boolean visibilityChanged = false;
        if (view instanceof View) {
            if (((View) view).getVisibility() != visibility)
                visibilityChanged = true;
            ((View) view).setVisibility(visibility);
        }
        return visibilityChanged;
    }

    /**
     * Set in onCreate right after super.onCreate, so it is null before that. setStatusBarMode and
     * both banner methods pass it to AppUtils.
     */
    public View contentRootView;

    @Override
    public void attachBaseContext(Context newBase) {
        originalContext = newBase;
        // The unwrapped context is saved first. The wrapped one goes to super, so resources
        // resolve with the language code from the app settings.
        super.attachBaseContext(IDMContextWrapper.wrap(newBase, DownloadUtils.getAppSettings(newBase).getLanguageCode()));
    }

    @Override
    public void close() {
        // The TaskHost close request goes through this class's finish, so it also hides the
        // keyboard.
        finish();
    }

    public boolean destroyed() {
        return destroyed;
    }

    /**
     * Hides the soft keyboard before finishing. It uses the EditText a subclass supplies, or the
     * window when there is none. Any error is swallowed so super.finish always runs.
     */
    @Override
    public void finish() {
        try {
            EditText editText = getEditTextForHidingKeyBoard();
            if (editText != null) {
                AppUtils.hideKeyboard(editText);
            } else {
                Window window = getWindow();
                AppUtils.hideKeyboard(window);
            }
        } catch (Throwable ignore) {
        }
        super.finish();
    }

    /**
     * Same keyboard hiding as finish, applied before the whole task affinity is finished.
     */
    @Override
    public void finishAffinity() {
        try {
            EditText editText = getEditTextForHidingKeyBoard();
            if (editText != null) {
                AppUtils.hideKeyboard(editText);
            } else {
                Window window = getWindow();
                AppUtils.hideKeyboard(window);
            }
        } catch (Throwable ignore) {
        }
        super.finishAffinity();
    }

    /**
     * Only one listener is kept; setting a new one replaces the old. When it is null, results
     * reach only super.onActivityResult.
     */
    private ActivityResultListener activityResultListener = null;

    /**
     * Lazily filled by isDarkTheme, where null means not read yet. It is never reset, so a changed
     * theme setting affects only activity instances created later.
     */
    private Boolean darkTheme;

    public ActivityResultListener getActivityResultListener() {
        return activityResultListener;
    }

    /**
     * Walks the tree depth-first and collects leaf views only; ViewGroups themselves are never
     * added, and an empty group adds nothing. For LinearLayout[ImageView, FrameLayout[TextView]]
     * the result is [ImageView, TextView].
     */
    public List<View> getAllChildren(ViewGroup v) {

        ArrayList<View> visited = new ArrayList<View>();

        for (int ii = 0; ii < v.getChildCount(); ii++) {

            final View child = v.getChildAt(ii);

            if (child instanceof ViewGroup) {

                visited.addAll(getAllChildren((ViewGroup) child));

            } else {
                visited.add(child);
            }
        }

        return visited;
    }

    /**
     * Hook. When it returns true, onKeyDown starts tracking the Back key so onKeyLongPress can
     * route a long press to onBackLongPressed.
     */
    public boolean isBackButtonLongPressRequired() {
        return false;
    }

    /**
     * Chooses between the dark and light app styles according to isDarkTheme. An override that
     * returns 0 makes onCreate skip setTheme.
     */
    public int getActivityTheme(Context context) {
        int themeResID = 0;
        if (isDarkTheme()) {
            themeResID = R.style.AppThemeDark;
        } else {
            themeResID = R.style.AppTheme;
        }
        return themeResID;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Anchors on the activity's content frame; getElevatedAnchorView and getFragment return null
     * here for subclasses to override.
     */
    @Override
    public View getAnchorView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    /**
     * Format arguments are given as string resource ids here and as ready-made text in the next
     * overload; both delegate to DownloadUtils.
     */
    public CharSequence getBoldString(int mainStringResId, int... formatsResId) {
        return DownloadUtils.makeBoldString(this, mainStringResId, formatsResId);
    }

    public CharSequence getBoldString(int mainStringResId, CharSequence... formats) {
        return DownloadUtils.makeBoldText(this, mainStringResId, formats);
    }

    /**
     * Resolves the attribute through the current theme with reference resolution on and returns
     * the raw data word, which for a color attribute is the ARGB value. It returns null only if
     * something throws.
     */
    public Integer getColorFromAttr(int colorAttr) {
        try {
            TypedValue typedValue = new TypedValue();
            this.getTheme().resolveAttribute(colorAttr, typedValue, true);
            int color = typedValue.data;
            return color;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public View getDecorView() {
        return getWindow().getDecorView();
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    public Context getOriginalContext() {
        return originalContext;
    }

    /**
     * Before Lollipop, and on any error, this returns 0, which setStatusBarMode treats as no
     * color.
     */
    public Integer getPrimaryColorDark() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return getColorFromAttr(android.R.attr.colorPrimaryDark);
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Hook. A non-null result takes priority over both status-bar and theme color settings in
     * onCreate.
     */
    public Integer getStatusBarColor(android.content.Context applicationContext) {
        return null;
    }

    /**
     * The static pending flag is cleared before anything else, so only the first call that finds
     * it set does any work; later calls return false. The result is true only when an asynchronous
     * consent request was started, and the runnable then runs from its callbacks. A false result
     * means the caller must continue on its own.
     */
    public boolean initializeConsentAndAds(final Runnable runnableRequestCompleted) {
        if (AppUtils.consentCheckPending) {
            AppUtils.consentCheckPending = false;
            final ActivityHandler activityHandler = AppUtils.getConsentStatus(getApplicationContext());
            if (activityHandler == ActivityHandler.UNKNOWN) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(this);
                consentInformation.requestInfoUpdate("YOUR_CONSENT_APP_KEY", new ConsentInfoListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentInfo consentInfo) {
                        // The regulation type is saved first, whatever the personalization status
                        // turns out to be.
                        if (consentInfo.getRegulationType() == ConsentInfo.RegulationType.GDPR) {
                            AppUtils.saveAdConsentType(getApplicationContext(), AdConsent.GDPR);
                        } else if (consentInfo.getRegulationType() == ConsentInfo.RegulationType.CCPA) {
                            AppUtils.saveAdConsentType(getApplicationContext(), AdConsent.CCPA);
                        } else {
                            AppUtils.saveAdConsentType(getApplicationContext(), AdConsent.UNKNOWN);
                        }
                        // A personalization answer that is already known is saved and applied
                        // directly, and no form is shown.
                        if (consentInfo.getPersonalizationStatus() == ConsentInfo.PersonalizationStatus.PERSONALIZED) {
                            AppUtils.saveConsent(getApplicationContext(), ActivityHandler.GRANTED, false);
                            AppUtils.applyConsent(MyAppCompatActivity.this, ActivityHandler.GRANTED);
                            if (runnableRequestCompleted != null)
                                runnableRequestCompleted.run();
                        } else if (consentInfo.getPersonalizationStatus() == ConsentInfo.PersonalizationStatus.NON_PERSONALIZED) {
                            AppUtils.saveConsent(getApplicationContext(), ActivityHandler.DENIED, false);
                            AppUtils.applyConsent(MyAppCompatActivity.this, ActivityHandler.DENIED);
                            if (runnableRequestCompleted != null)
                                runnableRequestCompleted.run();
                        } else {
                            // With no known answer, a form is shown only under GDPR or CCPA;
                            // otherwise consent is recorded as NOT_REQUIRED.
                            if (consentInfo.getRegulationType() == ConsentInfo.RegulationType.GDPR || consentInfo.getRegulationType() == ConsentInfo.RegulationType.CCPA) {
                                ConsentFormDialog consentFormDialog;
                                // The runnable runs only after the dialog reports a choice: true
                                // maps to GRANTED and anything else to DENIED.
                                consentFormDialog = new ConsentFormDialog(MyAppCompatActivity.this, false, consentShown -> {
                                    if (consentShown) {
                                        AppUtils.saveConsent(getApplicationContext(), ActivityHandler.GRANTED, false);
                                        AppUtils.applyConsent(MyAppCompatActivity.this, ActivityHandler.GRANTED);
                                    } else {
                                        AppUtils.saveConsent(getApplicationContext(), ActivityHandler.DENIED, false);
                                        AppUtils.applyConsent(MyAppCompatActivity.this, ActivityHandler.DENIED);
                                    }
                                    if (runnableRequestCompleted != null)
                                        runnableRequestCompleted.run();
                                });
                                consentFormDialog.setOptions(ConsentFormOption.FIRST, ConsentFormOption.SECOND);
                                consentFormDialog.show();
                            } else {
                                AppUtils.saveConsent(getApplicationContext(), ActivityHandler.NOT_REQUIRED, false);
                                AppUtils.applyConsent(MyAppCompatActivity.this, ActivityHandler.NOT_REQUIRED);
                                if (runnableRequestCompleted != null)
                                    runnableRequestCompleted.run();
                            }
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(ConsentInfoError errorDescription) {
                        AppUtils.applyConsent(MyAppCompatActivity.this, activityHandler);
                        if (runnableRequestCompleted != null)
                            runnableRequestCompleted.run();
                    }
                });
                return true;
            } else {
                // A stored status is applied synchronously and false is returned, so onPostCreate
                // loads the banner itself.
                AppUtils.applyConsent(MyAppCompatActivity.this, activityHandler);
                return false;
            }
        } else return false;
    }

    @Override
    public boolean isActivityDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isDarkTheme() {
        if (darkTheme == null)
            darkTheme = DownloadUtils.getAppSettings(this).isDarkThemeEnabled();
        return darkTheme;
    }

    /**
     * Reset to false in onCreate and set to true at the start of onDestroy, before super.onDestroy
     * runs.
     */
    private boolean destroyed = false;

    public boolean isDisableBackPress() {
        return disableBackPress.get();
    }

    public boolean isMenuMultiLine() {
        return false;
    }

    public boolean isShowBanner() {
        return false;
    }

    /**
     * Hook that defaults to true; when it returns false, onPostCreate skips both the consent check
     * and the banner load.
     */
    public boolean isShowConsentAndInitializeAds() {
        return true;
    }

    public boolean isTablet() {
        return AppUtils.isTablet(this);
    }

    /**
     * Empty hook that onPostCreate calls either directly or once the consent request completes.
     */
    public void loadBannerAd() {

    }

    /**
     * super runs first, then the registered listener receives the same arguments unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onResult(requestCode, resultCode, data);
        }
    }

    /**
     * While the flag is set the back press is swallowed entirely, so super.onBackPressed never
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (disableBackPress.get()) {
            return;
        }
        super.onBackPressed();
    }

    public void onBackLongPressed() {

    }

    /**
     * Reshows the banner after a configuration change such as rotation, but only when isShowBanner
     * is overridden to return true.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isShowBanner()) {
            showBannerAd();
        }
    }

    /**
     * Order matters here. The theme and the inflater factory are set before super.onCreate so they
     * apply to the window and inflated views, and contentRootView is read after it. Each block
     * catches its own errors so a failure in one setting does not stop the rest.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.initializeAppUtils();
        destroyed = false;
        BrowserApp.initApp(getApplication(), getApplicationContext());
        // A theme id of 0 from an override leaves the manifest theme in place.
        int themeResID = getActivityTheme(this);
        if (themeResID != 0) {
            setTheme(themeResID);
        }
        try {
            // LayoutInflater accepts a factory only once and throws IllegalStateException on a
            // second set; the catch absorbs that and inflation then proceeds without PopupMenuFix.
            if (isMenuMultiLine() || DownloadUtils.isPopupMenuFixEnabled(getApplicationContext())) {
                getLayoutInflater().setFactory(new PopupMenuFix(getApplicationContext()));
            }
        } catch (Exception ignore) {
        }
        super.onCreate(savedInstanceState);
        contentRootView = findViewById(android.R.id.content);
        try {
            // The static flag is set before the service start so later activities in the same
            // process skip it. The start happens for MainActivity, or for any activity when
            // AppUtils.shouldStartDownloadService agrees.
            if (!AppUtils.mainAppStarted.get() && (AppUtils.shouldStartDownloadService(getApplicationContext()) || this instanceof MainActivity)) {
                AppUtils.mainAppStarted.set(true);
                AppUtils.startDownloadService(getApplicationContext(), new Intent(getApplicationContext(),
                        DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_main_app_started"));
            }
            // Read once from the launching intent; when true, onPause skips the push-right exit
            // transition.
            disableFinishAnimation.set(getIntent() != null && getIntent().getBooleanExtra("ext_disable_finish_anim", false));

            Integer color = DownloadUtils.getAppSettings(getApplicationContext()).getWindowBackgroundColor();
            if (color != null) {
                getWindow().getDecorView().setBackgroundColor(color);
            }
        } catch (Throwable ignore) {
        }
        try {
            if (DownloadUtils.getAppSettings(getApplicationContext()).isKeepScreenOn())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignore) {
        }
        try {
            // The status-bar color is chosen in this order: the getStatusBarColor override, then a
            // non-zero status-bar setting, then the theme color. With status color 0, theme color
            // 0xFF3F51B5 and no override, the theme color wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Integer color = DownloadUtils.getAppSettings(getApplicationContext()).getThemeColor();
                Integer statusColor = DownloadUtils.getAppSettings(getApplicationContext()).getStatusBarColor();
                Integer navigationBarColor = DownloadUtils.getAppSettings(getApplicationContext()).getNavigationBarColor();
                Window window = getWindow();
                if (navigationBarColor != null) {
                    window.setNavigationBarColor(navigationBarColor);
                }
                Integer tempColor = getStatusBarColor(this);
                // When no source gives a color, the window keeps its current status-bar color,
                // which is only passed to setStatusBarMode and the change hook.
                if ((statusColor == null || statusColor == 0) && (color == null) && (tempColor == null)) {
                    int newStatusBarColor = window.getStatusBarColor();
                    setStatusBarMode(newStatusBarColor);
                    onInitialStatusBarColorChange(newStatusBarColor);
                } else {
                    // setStatusBarColor takes effect only once translucent status is cleared and
                    // the window draws the system bar backgrounds.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (tempColor != null) {
                        window.setStatusBarColor(tempColor);
                        setStatusBarMode(tempColor);
                        onInitialStatusBarColorChange(tempColor);
                    } else if (statusColor != null && statusColor != 0) {
                        window.setStatusBarColor(statusColor);
                        setStatusBarMode(statusColor);
                        onInitialStatusBarColorChange(statusColor);
                    } else {
                        window.setStatusBarColor(color);
                        setStatusBarMode(color);
                        onInitialStatusBarColorChange(color);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Integer mainThemeColor = DownloadUtils.getAppSettings(getApplicationContext()).getThemeColor();
                if (mainThemeColor != null) {
                    String appTitle = getString(R.string.my_app_name);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    // OR-ing with 0xFF000000 forces full alpha on the task color, so 0x803F51B5
                    // becomes 0xFF3F51B5.
                    ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(appTitle, bitmap, mainThemeColor | 0xFF000000);
                    setTaskDescription(taskDescription);
                }
            }
        } catch (Throwable ignore) {
        }
        try {
            // Only a task-root instance registers the receiver, and onDestroy unregisters under
            // the same check.
            if (isTaskRoot()) {
                IntentFilter intentFilter = new IntentFilter("idm.internet.download.manager.adm.lite:ACTION_REMOVE_FILENAME_FROM_CACHE");
                intentFilter.addAction("idm.internet.download.manager.adm.lite:ACTION_SET_MEGA_SID");
                intentFilter.addAction("idm.internet.download.manager.adm.lite:action_refresh_settings");
                // androidx.core 1.6.0 has no registerReceiver with export flags: the platform call takes them from API 33;
                // below it only senders holding the app's signature permission (the manifest's) are delivered.
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(maintenanceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(maintenanceReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Throwable ignore) {
        }
        // Runs on every onCreate, so the recorded time belongs to the most recently created
        // activity.
        DownloadUtils.recordStartTime(System.currentTimeMillis());
    }

    /**
     * Hook that receives the status-bar color chosen in onCreate; it is empty here.
     */
    public void onInitialStatusBarColorChange(int initialColor) {

    }

    /**
     * destroyed is set first so callbacks arriving during teardown already see it. The banner view
     * is taken off the event bus it joined in onPostCreate.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        try {
            final View bannerView = findViewById(R.id.defaultBannerView);
            if (bannerView != null) {
                BrowserApp.getBus(this).unregister(bannerView);
                BannerManager.getInstance().resetNetworkAdShowing(MyAppCompatActivity.this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
        if (isTaskRoot()) {
            try {
                // An unregister failure is ignored, for example when registration had thrown in
                // onCreate.
                unregisterReceiver(maintenanceReceiver);
            } catch (Throwable ignore) {
            }
        }
        originalContext = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true after startTracking is what lets the system later deliver onKeyLongPress
        // for the Back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackButtonLongPressRequired()) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls AppCompat's handling directly, skipping this class's Back-key tracking; the two
     * methods below do the same for long press and key up.
     */
    public boolean onKeyDownSuper(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackButtonLongPressRequired()) {
            onBackLongPressed();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyLongPressSuper(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyUpSuper(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("MEMORY", "Memory is low");
    }

    /**
     * The banner is paused on every pause. The exit transition is applied only when finishing and
     * not disabled by the intent extra.
     */
    @Override
    public void onPause() {
        super.onPause();
        BannerManager.getInstance().pause();
        if (isFinishing() && !disableFinishAnimation.get()) {
            // A pending launch transition from startActivityForResult is consumed here: the flag
            // is cleared and no exit transition is applied, so the two slides do not both play.
            if (animating.get()) {
                animating.set(false);
                return;
            }
            // No exit slide is applied for a task root or when transitions are turned off in the
            // settings.
            if (!DownloadUtils.getAppSettings(getApplicationContext()).isTransitionDisabled() && !isTaskRoot())
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // The work is done after content setup, so R.id.defaultBannerView can be found. The
            // banner is loaded through the consent callback when a request was made, otherwise
            // directly.
            if (isShowConsentAndInitializeAds()) {
                boolean requestIsMade = initializeConsentAndAds(MyAppCompatActivity.this::loadBannerAd);
                if (!requestIsMade) loadBannerAd();
            }

            final View bannerView = findViewById(R.id.defaultBannerView);
            if (bannerView != null) {
                // This registration pairs with the unregister in onDestroy, which looks up the
                // same view id.
                BrowserApp.getBus(this).register(bannerView);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any failure while restoring state is swallowed, so view state can be silently lost
        // instead of crashing.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isShowBanner()) {
            showBannerAd();
        }
        // Resumes the banner manager after an optional reshow; onPause pauses it each time.
        BannerManager.getInstance().resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Exceptions from saving state are swallowed, and the activity carries on with a partial
        // bundle.
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any launch-transition flag left from earlier, so it cannot suppress the next
        // finish transition.
        animating.set(false);
    }

    /**
     * Public and shared by onBackPressed, isDisableBackPress and setDisableBackPress.
     */
    public final AtomicBoolean disableBackPress = new AtomicBoolean(false);

    /**
     * onReceive runs on the main thread; each action's work is handed to the JsonHelper executor,
     * and errors are printed rather than thrown.
     */
    private final BroadcastReceiver maintenanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();
                // Filtered actions are dropped before any work is queued.
                if (DownloadUtils.shouldIgnoreAction(action)) return;
                JsonHelper.getInstance().execute(() -> {
                    try {
                        if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_REMOVE_FILENAME_FROM_CACHE") == 0) {

                            final String linkPart = intent.getStringExtra("extra_data");
                            final String httpValue = intent.getStringExtra("extra_title");
                            // Both extras must be non-empty; otherwise the cache is left
                            // unchanged.
                            if (!TextUtils.isEmpty(linkPart) && !TextUtils.isEmpty(httpValue))
                                DownloadUtils.removeFilenameFromCache(linkPart, httpValue);
                        } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_SET_MEGA_SID") == 0 && intent.hasExtra("extra_data")) {
                            DownloadUtils.getAppSettings(context).setMegaSid(intent.getStringExtra("extra_data"));
                        } else if (action.equals("idm.internet.download.manager.adm.lite:action_refresh_settings")) {
                            try {
                                // A map of items is applied onto the current settings. Without
                                // one, the settings are reset instead. Listeners are notified in
                                // both cases, and failures are swallowed.
                                HashMap<String, Object> items = (HashMap<String, Object>) intent.getSerializableExtra("items");
                                if (items != null) {
                                    DownloadUtils.getAppSettings(getApplicationContext()).applyItems(getApplicationContext(), items);
                                } else {
                                    DownloadUtils.resetSettings(getApplicationContext(), true);
                                }
                                DownloadUtils.notifySettingsChanged(null, false);
                            } catch (Throwable ignore) {
                            }
                            // setNavigationTitle is a UI hook, so it is posted back to the main
                            // thread; it runs even if applying the settings failed.
                            JsonHelper.getInstance().runOnMain(() -> {
                                setNavigationTitle();
                            });
                        }
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registers the activity itself on the app bus; subclasses must pair this with unregisterBus,
     * which swallows all errors.
     */
    public void registerBus() {
        try {
            BrowserApp.getBus(this).register(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setActivityResultListener(ActivityResultListener activityResultListener) {
        this.activityResultListener = activityResultListener;
    }

    @Override
    public void setDisableBackPress(boolean disable) {
        disableBackPress.set(disable);
    }

    /**
     * When true, onPause skips both the animating check and the push-right exit transition.
     */
    public void setDisableFinishAnimation(boolean value) {
        disableFinishAnimation.set(value);
    }

    public void setNavigationTitle() {

    }

    /**
     * A color of 0 falls back to colorPrimaryDark. If that is also 0, as before Lollipop, nothing
     * is applied. With 0 and a dark primary of 0xFF303F9F, 0xFF303F9F is applied.
     */
    public void setStatusBarMode(int color) {
        if (color == 0) {
            Integer primaryColorDarkTemp = getPrimaryColorDark();
            if (primaryColorDarkTemp != null) {
                color = primaryColorDarkTemp;
            }
        }
        if (color != 0) {
            AppUtils.applyStatusBarColor(this, contentRootView, color);
        }
    }

    public void showBannerAd() {
        AppUtils.showBanner(this, contentRootView);
    }

    /**
     * Shows the banner only when the R.id.appodealBannerView view is absent or not VISIBLE.
     */
    public void showBannerAdIfNecessary() {
        View appodealBannerView = findViewById(R.id.appodealBannerView);
        if (appodealBannerView == null || appodealBannerView.getVisibility() != View.VISIBLE)
            AppUtils.showBanner(this, contentRootView);
    }

    /**
     * Activity.startActivity also ends up in this overload, so ordinary launches get the push-left
     * slide. They also set the static animating flag that the finishing activity's onPause
     * consumes.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (!DownloadUtils.getAppSettings(getApplicationContext()).isTransitionDisabled()) {
            animating.set(true);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Bypasses this class's overload, so no slide is applied and animating stays unchanged; the
     * pre-Jelly Bean branch uses the two-argument form.
     */
    public void startActivityForResultSuper(Intent intent, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.startActivityForResult(intent, requestCode, null);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A request code of -1 makes this a plain start with no result, still without the transition
     * or the animating flag.
     */
    public void startActivitySuper(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.startActivityForResult(intent, -1, null);
        } else {
            super.startActivityForResult(intent, -1);
        }
    }

    public void unregisterBus() {
        try {
            BrowserApp.getBus(this).unregister(this);
        } catch (Throwable e) {
        }
    }

    /**
     * Set from the launching intent in onCreate or through setDisableFinishAnimation, and read in
     * onPause.
     */
    private final AtomicBoolean disableFinishAnimation = new AtomicBoolean(false);

    /**
     * Static, so it is shared by every activity instance in the process: one activity sets it when
     * launching, and the finishing activity's onPause or the next onStart clears it.
     */
    public static final AtomicBoolean animating = new AtomicBoolean(false);

    /**
     * Hook. Returning an EditText makes finish hide the keyboard through that field instead of
     * through the window.
     */
    public EditText getEditTextForHidingKeyBoard() {
        return null;
    }

    /**
     * The two-argument view constructor signature that PopupMenuFix uses to build menu item views
     * by reflection.
     */
    public static final Class<?>[] constructorSignature = new Class[]{Context.class, AttributeSet.class};

    /**
     * Inflater factory that builds action-bar and popup menu item views itself so it can restyle
     * them. Returning null makes the inflater fall back to creating the view normally.
     */
    public class PopupMenuFix implements LayoutInflater.Factory {

        /**
         * The text, accent and icon colors are read once at construction; a null color leaves that
         * property at its default.
         */
        private final Integer tColor;

        private final Integer aColor;

        private final Integer iColor;

        /**
         * Stays null unless a popup background color is configured, in which case the popup
         * background is not replaced.
         */
        private Drawable pDrawable;

        public PopupMenuFix(Context context) {
            tColor = DownloadUtils.getAppSettings(context).getTextColor();
            aColor = DownloadUtils.getAppSettings(context).getAccentColor();
            iColor = DownloadUtils.getAppSettings(context).getIconColor();
            Integer color = DownloadUtils.getAppSettings(context).getPopupBackgroundColor();
            if (color != null)
                pDrawable = new ColorDrawable(color);
        }

        @Override
        public View onCreateView(final String name, Context context, AttributeSet attrs) {
            try {
                // Returns null, leaving the default view, when there is no menu text color and
                // multi-line is off, since there is nothing to change.
                if (name.equalsIgnoreCase("androidx.appcompat.view.menu.ActionMenuItemView")) {
                    Integer menuItemTextColor = DownloadUtils.getAppSettings(getApplicationContext()).getMenuItemTextColor();
                    if (menuItemTextColor == null && !isMenuMultiLine()) {
                        return null;
                    }
                    try {
                        // Built by reflection with the (Context, AttributeSet) constructor; any
                        // failure falls through to the final null.
                        final ActionMenuItemView view = context.getClassLoader().loadClass(name).asSubclass(ActionMenuItemView.class).getConstructor(constructorSignature).newInstance(context, attrs);
                        final Runnable runnable = () -> {
                            try {
                                if (isMenuMultiLine()) {
                                    view.setSingleLine(false);
                                }
                                if (menuItemTextColor != null) {
                                    view.setTextColor(menuItemTextColor);
                                }
                            } catch (Exception ignore) {
                            }
                        };
                        // Waits until the view has been measured (limited retries) before styling it
                        final AtomicInteger counter = new AtomicInteger(0);
                        // Polls every 10 ms. Styling runs once the view has a width or when the
                        // tenth check is reached, so a view measured on the third check is styled
                        // at about 30 ms, and one never measured at about 100 ms.
                        Chainable chainable = t -> JsonHelper.getInstance().postDelayed(() -> {
                            int count = counter.incrementAndGet();
                            if (count < 10 && view.getMeasuredWidth() <= 0) {
                                t.link(t);
                            } else {
                                runnable.run();
                            }
                        }, 10);
                        chainable.link(chainable);
                        // The view is returned at once and styled later by the posted checks.
                        return view;
                    } catch (Exception ignore) {

                    }
                } else if (name.equalsIgnoreCase("androidx.appcompat.view.menu.ListMenuItemView")) {
                    try {
                        // Builds the list item as a plain ViewGroup by reflection; any failure
                        // again falls through to null.
                        final ViewGroup view = context.getClassLoader().loadClass(name).asSubclass(ViewGroup.class).getConstructor(constructorSignature).newInstance(context, attrs);
                        final Runnable runnable = () -> {
                            try {
                                if (pDrawable != null) {
                                    // The background goes on the grandparent only when its class
                                    // is named PopupBackgroundView; otherwise the popup background
                                    // is left unchanged.
                                    if (view.getParent() instanceof View) {
                                        ViewParent parent = view.getParent().getParent();
                                        if (parent instanceof View && parent.getClass().getSimpleName().equals("PopupBackgroundView")) {
                                            ((View) parent).setBackgroundDrawable(pDrawable);
                                        }
                                    }
                                }
                                ColorStateList colorStateList = null;
                                if (aColor != null) {
                                    colorStateList = ColorStateList.valueOf(aColor);
                                }
                                // Only leaf views are styled. RadioButton and CheckBox are tested
                                // before TextView because both are TextView subclasses and would
                                // otherwise take the plain TextView branch.
                                List<View> children = getAllChildren(view);
                                for (int i = 0; i < children.size(); i++) {
                                    View child = children.get(i);
                                    if (child instanceof ImageView) {
                                        if (iColor != null) {
                                            ((ImageView) child).setColorFilter(iColor);
                                        }
                                    } else if (child instanceof RadioButton) {
                                        if (isMenuMultiLine()) {
                                            ((RadioButton) child).setSingleLine(false);
                                        }
                                        if (colorStateList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ((RadioButton) child).setButtonTintList(colorStateList);
                                        }
                                        if (tColor != null) {
                                            ((RadioButton) child).setTextColor(tColor);
                                        }
                                    } else if (child instanceof CheckBox) {
                                        if (isMenuMultiLine()) {
                                            ((CheckBox) child).setSingleLine(false);
                                        }
                                        if (colorStateList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ((CheckBox) child).setButtonTintList(colorStateList);
                                        }
                                        if (tColor != null) {
                                            ((CheckBox) child).setTextColor(tColor);
                                        }
                                    } else if (child instanceof TextView) {
                                        if (isMenuMultiLine()) {
                                            ((TextView) child).setSingleLine(false);
                                        }
                                        if (tColor != null) {
                                            ((TextView) child).setTextColor(tColor);
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        };
                        // Waits until the view has been measured (limited retries) before styling it
                        final AtomicInteger counter = new AtomicInteger(0);
                        // Same polling as above but with up to 20 checks, so an unmeasured list
                        // item is styled after about 200 ms.
                        Chainable chainable = t -> JsonHelper.getInstance().postDelayed(() -> {
                            int count = counter.incrementAndGet();
                            if (count < 20 && view.getMeasuredWidth() <= 0) {
                                t.link(t);
                            } else {
                                runnable.run();
                            }
                        }, 10);
                        chainable.link(chainable);
                        return view;
                    } catch (Exception ignore) {

                    }
                }
            } catch (Throwable ignore) {

            }
            // Any other view name, or any failure above, lets the inflater create the view
            // normally.
            return null;
        }
    }
}
