/*
 * Builds and shows the dialogs and bottom sheets around downloads: link previews in a WebView,
 * duplicate-download choices, renaming, tile and default-app pickers, torrent file and tracker
 * editors, and a searchable index of the settings pages. Every method is static, so all state
 * lives in locals, atomics and views captured by listeners. Each entry point inflates a layout,
 * reads preferences through DownloadUtils.getPrefs or getPrefsStore, and passes slow work to
 * LoadingTask subclasses or tasks started with execute() on a TaskHost, whose result then fills
 * the dialog. Preview requests go through openPreview, which picks a PreviewBottomSheet or the
 * dialog built by showPreviewDialog. Dialogs that launch a child activity register an
 * ActivityResultHost listener when shown and clear it on dismiss.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.activity.WebsiteSettingsListActivity;
import acr.browser.lightning.adapters.AppListAdapter;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.dialog.ReorderableSelectableDialog;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.App;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.IDMDownloadListener;
import acr.browser.lightning.view.PinchWebview;
import acr.browser.lightning.view.SettingsSearchAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.ESwitch;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.DownloaderForSkipEditor;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.IDMSettingsActivity;
import idm.internet.download.manager.IDMTileServicePrimary;
import idm.internet.download.manager.IDMTileServiceQuaternary;
import idm.internet.download.manager.IDMTileServiceSecondary;
import idm.internet.download.manager.IDMTileServiceTertiary;
import idm.internet.download.manager.adm.lite.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Holds no fields; each dialog keeps its working state in the atomics and views captured by its
 * own listener lambdas, so two dialogs opened at once do not share state.
 */
public class DownloadDialogs {

    /**
     * Builds a non-cancelable dialog around a WebView, shows it first, and only then attaches the
     * download listener and page clients and starts loading. The buttons depend on whether a
     * download callback was given and on the request type. The WebView, progress wheel and swipe
     * layout are handed to the clients, and the single-thread executor is shared between the
     * dismiss listener and, with an ad blocker, the chrome client.
     */
    public static void showPreviewDialog(final Activity activity, final boolean privateBrowsing, final String url,
                                         final String userAgent, final ResultCallback onDownloadAction,
                                         boolean isPrivate, String referrer, boolean showContentAlways,
                                         final RequestType requestType, final String cookies,
                                         final ResultCallback onOpenNewTabAction,
                                         final IDMDownloadListener listener, final AdBlock adBlocker, final boolean isSpecialPreferredClient) {
        // One worker thread per dialog; the same executor goes to WebViewDismissListener and to
        // AdBlockChromeClient, so both see the same service for this dialog's lifetime.
        ExecutorService pageLoadService = Executors.newSingleThreadExecutor();
        View customView = activity.getLayoutInflater().inflate(R.layout.link_preview_with_refresh, null);
        SwipeRefreshLayout swipeLayout = customView.findViewById(R.id.swipe);
        // A theme colour stored in preferences wins; only when none is stored does the refresh
        // spinner fall back to a colour resource chosen by whether the dark theme is active.
        Integer colorAccent = DownloadUtils.getPrefs(activity).getThemeColor();
        if (colorAccent != null) {
            swipeLayout.setColorSchemeColors(colorAccent);
        } else {
            if (DownloadUtils.isDarkTheme(activity)) {
                swipeLayout.setColorSchemeResources(R.color.ff80cbc4);
            } else {
                swipeLayout.setColorSchemeResources(R.color.accent);
            }
        }
        // The WebView is a PinchWebview so the scroll-up callback below can ask whether a pinch
        // gesture is in progress.
        PinchWebview webView = customView.findViewById(R.id.preview);
        // The view starts invisible while the progress wheel shows; nothing later in this method
        // makes it visible again, so revealing it is left to the clients that receive it.
        webView.setVisibility(View.INVISIBLE);
        webView.setIncognito(privateBrowsing);
        // The boolean returned here is carried unchanged into whichever WebViewClient is installed
        // below, as finalMultiuserMode.
        boolean multiuserMode = AppUtils.configurePreview(webView, true, url, true);
        MaterialProgressBar progressWheel = customView.findViewById(R.id.progressWheel);
        // Painting the dark background is optional; a missing view or colour resource is ignored
        // and the layout keeps its own background.
        try {
            if (DownloadUtils.isDarkTheme(activity)) {
                customView.findViewById(R.id.previewLayout).setBackgroundColor(activity.getResources().getColor(R.color.background_dark));
            }
        } catch (Exception ignore) {
        }
        // Settings are applied best effort: a Throwable from any setter stops the remaining
        // setters of this block and is swallowed, so settings after a failing call keep the
        // WebView defaults.
        try {
            WebSettings webSettings = webView.getSettings();
            // JavaScript stays enabled unless the preferences report that the currently selected
            // JS mode blocks scripts; the mode is read and then checked by the same preferences
            // object.
            webSettings.setJavaScriptEnabled(!DownloadUtils.getPrefs(activity).isJsBlocked(DownloadUtils.getPrefs(activity).getJsMode()));
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDatabaseEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // API-gated settings: autoplay without a user gesture from JELLY_BEAN_MR1 up, an
            // unbounded app cache size only below JELLY_BEAN_MR2, and smooth transitions only
            // below JELLY_BEAN_MR1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setEnableSmoothTransition(true);
            }
            // A caller-supplied user agent is used as is; an empty or null one is replaced by the
            // one DownloadUtils derives from the default user agent.
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.setUserAgentString(userAgent);
            } else {
                webSettings.setUserAgentString(DownloadUtils.getUserAgent(activity, DownloadUtils.getDefaultUserAgent(activity)));
            }
        } catch (Throwable ignored) {
        }
        // The wheel shows from the start, since loading is started at the end of this method.
        progressWheel.setVisibility(View.VISIBLE);
        // Pull-to-refresh is suppressed while the page is scrolled down or a pinch is in progress;
        // returning true when the check throws also suppresses it, so an error never turns a
        // scroll into an unwanted reload.
        swipeLayout.setOnChildScrollUpCallback((parent, child) -> {
            try {
                return webView.isPinching() || webView.getScrollY() > 0;
            } catch (Throwable ignored) {
                return true;
            }
        });
        // A pull shows the spinner and reloads the current page; clearing the spinner is left to
        // the clients, which receive the swipe layout.
        swipeLayout.setOnRefreshListener(() -> {
            try {
                swipeLayout.setRefreshing(true);
                webView.reload();
            } catch (Throwable ignored) {
            }
        });
        // Show dialog to display options for action on link
        MaterialDialog.Builder previewDialog = new MaterialDialog.Builder(activity).cancelable(false).customView(customView, false);
        // resumeTimers acts on every WebView in the process, not only this one, so showing the
        // dialog restarts JavaScript timers that were paused elsewhere.
        previewDialog.showListener(dialog -> {
            try {
                webView.resumeTimers();
            } catch (Throwable ignored) {
            }
        }).dismissListener(new WebViewDismissListener(webView, pageLoadService));
        // Three button layouts: with a download callback, Download builds a DownloadInfo and hands
        // it to that callback; for media or images without one, Download goes straight to
        // AppUtils.downloadPreviewedLink with the cookies; otherwise the dialog gets only a Close
        // button in the positive slot.
        if (onDownloadAction != null) {
            previewDialog.negativeText(activity.getString(R.string.close)).positiveText(activity.getString(R.string.action_download)).
                    onPositive((dialog, which) -> queueDownloadFromPreview(activity, url, isPrivate, referrer, userAgent,
                            showContentAlways, onDownloadAction, dialog, which));
        } else if (requestType == RequestType.media || requestType == RequestType.image) {
            previewDialog.negativeText(activity.getString(R.string.close)).positiveText(activity.getString(R.string.action_download)).
                    onPositive((dialog, which) -> AppUtils.downloadPreviewedLink(activity, url, referrer, userAgent,
                            showContentAlways, cookies, isPrivate));
        } else {
            previewDialog.positiveText(activity.getString(R.string.close));
        }
        // The new-tab button is added only when the caller supplies a callback, and that callback
        // receives the dialog itself.
        if (onOpenNewTabAction != null) {
            previewDialog.neutralText(activity.getString(R.string.dialog_open_new_tab));
            previewDialog.onNeutral((dialog, which) -> {
                onOpenNewTabAction.run(dialog);
            });
        }
        // Showing before loading means the listener and clients below are attached after show()
        // but before any load call, so the very first navigation already runs through them.
        previewDialog.show();
        // True means the next download event is the first one for this preview; it is cleared on
        // that first event, and cleared up front for media requests because those load a generated
        // player page instead of the link.
        AtomicBoolean autoRedirectionDetected = new AtomicBoolean(true);
        // Every download event is forwarded to the listener, with the page's current URL as
        // referrer when DownloadUtils.isValidUrl accepts it and the caller's referrer otherwise.
        webView.setDownloadListener((url1, userAgent1, contentDisposition, mimeType, contentLength) -> {
            if (listener != null) {
                listener.onDownloadStart(url1, DownloadUtils.orDefault(DownloadUtils.isValidUrl(webView.getUrl()) ? webView.getUrl() : null, referrer), userAgent1, contentDisposition, mimeType, contentLength, false, null);
            }
            if (autoRedirectionDetected.get()) {
                autoRedirectionDetected.set(false);
                // getFileType classifies the link from a file info built out of the URL, content
                // disposition and MIME type; the result is compared against the audio, video and
                // image codes just below.
                int httpResponse = DownloadUtils.getFileType(DownloadUtils.buildFileInfo(url1, contentDisposition, mimeType, null), mimeType);
                // A download event counts as "unable to preview" only on the first download event,
                // only when the file type is not audio, video or image (3, 4, 5), and only when the URL
                // is the one being previewed. A later redirect to a different URL leaves the page
                // alone.
                if (httpResponse != 3 && httpResponse != 4
                        && httpResponse != 5 && DownloadUtils.isSameText(url, url1)) {
                    // Unable to preview
                    webView.loadDataWithBaseURL(url, "<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, " +
                            "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><head></head><body style='margin: 10px 10px 10px 15px;'>" +
                            "<p style='text-align: center; color: red;'>" + "Unable to preview" + "</p></body></html>", "text/html", "utf-8", null);
                }
            }
        });

        // Use the ad blocking clients when an ad blocker is given
        AtomicBoolean isAdBlockEnabled = new AtomicBoolean(adBlocker != null);
        boolean finalMultiuserMode = multiuserMode;
        if (isAdBlockEnabled.get()) {
            // Both ad-block clients receive this same reference, so a location one of them stores
            // is visible to the other; it starts empty.
            AtomicReference currentLocation = new AtomicReference<>();
            // The builder is passed only to the chrome client.
            StringBuilder jsTag = new StringBuilder();
            // The ad-block flag object is passed to both clients too, so switching it off in one
            // is seen by the other.
            webView.setWebViewClient(new AdBlockWebViewClient(adBlocker, url, isAdBlockEnabled, referrer, currentLocation, finalMultiuserMode, webView, progressWheel, swipeLayout));
            webView.setWebChromeClient(new AdBlockChromeClient(isAdBlockEnabled, currentLocation, jsTag, pageLoadService, adBlocker, progressWheel, swipeLayout));
        } else {
            // Without an ad blocker, a plain page client and a progress-only chrome client are
            // installed; neither receives the executor.
            webView.setWebViewClient(new PageLoadClient(finalMultiuserMode, webView, progressWheel, swipeLayout));
            webView.setWebChromeClient(new ProgressChromeClient(progressWheel, swipeLayout));
        }

        // Now we can open our link url in webview
        if (!TextUtils.isEmpty(referrer)) {
            // With a referrer, a media request loads a generated player page whose base URL is the
            // referrer, and any other request loads the link with a Referer header; without a
            // referrer the player page uses the link itself as base URL and other requests load
            // the link plainly.
            if (requestType == RequestType.media) {
                // Clearing the flag first means a download event fired from the player page is
                // never mistaken for the previewed link and replaced by the notice page.
                autoRedirectionDetected.set(false);
                // isSpecialPreferredClient picks an audio element; otherwise the same page wraps
                // the link in a video element.
                if (isSpecialPreferredClient) {
                    // TextUtils.htmlEncode escapes quote characters, so a link containing an
                    // apostrophe cannot close the single-quoted src attribute early;
                    // String.valueOf turns a null link into the text "null" instead of throwing.
                    webView.loadDataWithBaseURL(referrer, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width," +
                            " height=device-height'><head><style>body{margin: 0;height: 100%;} audio{position: absolute; top: 0; right: 0;" +
                            " bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body>" +
                            "<audio controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(String.valueOf(url)) + "'></audio></body></html>",
                            "text/html", "utf-8", null);
                } else {
                    webView.loadDataWithBaseURL(referrer, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width," +
                            " height=device-height'><head><style>body{margin: 0;height: 100%;} video{position: absolute; top: 0; right: 0;" +
                            " bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body>" +
                            "<video controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(String.valueOf(url)) + "'></video></body></html>",
                            "text/html", "utf-8", null);
                }
            } else {
                // A one-entry map for the single Referer header sent with the first request.
                Map<String, String> extraHeaders = new HashMap<>(1);
                extraHeaders.put("Referer", referrer);
                webView.loadUrl(url, extraHeaders);
            }
        } else {
            if (requestType == RequestType.media) {
                autoRedirectionDetected.set(false);
                if (isSpecialPreferredClient) {
                    webView.loadDataWithBaseURL(url, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width," +
                            " height=device-height'><head><style>body{margin: 0;height: 100%;} audio{position: absolute; top: 0; right: 0;" +
                            " bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body>" +
                            "<audio controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(String.valueOf(url)) + "'></audio></body></html>",
                            "text/html", "utf-8", null);
                } else {
                    webView.loadDataWithBaseURL(url, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width," +
                            " height=device-height'><head><style>body{margin: 0;height: 100%;} video{position: absolute; top: 0; right: 0;" +
                            " bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body>" +
                            "<video controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(String.valueOf(url)) + "'></video></body></html>",
                            "text/html", "utf-8", null);
                }
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Builds a DownloadInfo for the previewed link in the folder resolved from the preferred
     * download directory, takes cookies, the proxy flag and the thread count from the download
     * settings, sets the preview's URL, referer and user agent, and hands the object to the
     * callback without saving or starting it.
     */
    public static void queueDownloadFromPreview(final Activity context, String url, final boolean isPrivate, final String referer, final String userAgent, boolean showContent, final ResultCallback onDownloadAction, MaterialDialog dialog, DialogAction which) {
        DownloadInfo fileInfo = new DownloadInfo(true).setFolder(
                DownloadUtils.resolveFolder(context, DownloadUtils.getPrefs(context).getDownloadDirectory(), 7, false)
        );
        // The download settings are fetched anew for each value read; the chain ends with
        // refreshLimits, which runs after the thread count has been set.
        fileInfo.setUserAgent(DownloadUtils.getDownloadSettings(context, false).getUserAgent()).setUrl(url)
                .setNonSeekable(isPrivate).setReferer(referer).setUserAgent(userAgent)
                .setCookies(DownloadUtils.getDownloadSettings(context, false).getCookies())
                .setProxy(DownloadUtils.getDownloadSettings(context, false).getProxy() != null)
                .setTrackable(showContent).setDefaultThreads(DownloadUtils.getDownloadSettings(context,
                        false).getThreadCount(), true).refreshLimits(context);
        // The callback must not be null; showPreviewDialog installs this handler only inside its
        // non-null branch.
        onDownloadAction.run(fileInfo);
    }


    /**
     * Walks one preference XML with a pull parser and returns one AppSettingInfo per start tag
     * that has a non-empty key, in document order. The PreferenceScreen tag sets the page titles
     * carried by the entries after it. Title, summary and entries are resolved twice, through the
     * activity and through the application context; the second copy is kept only when the two
     * contexts produce different text, except in the title special cases.
     */
    public static List<AppSettingInfo> loadSettingsFromXml(final Activity activity, String fragmentName, int xmlId, boolean addToHead) throws Exception {
        List<AppSettingInfo> pairs = new ArrayList<>();
        XmlResourceParser parser = null;
        // Both page titles start empty, so keyed tags before any PreferenceScreen tag carry empty
        // page titles.
        String activityTitle = "";
        String applicationTitle = "";
        // Starts at -1 and is incremented before use, so the first keyed entry gets 0; tags
        // without a key take no number. Example: a keyless category, then keys A and B, gives A =
        // 0 and B = 1.
        int position = -1;
        try {
            // Failures outside the per-entry try, such as a bad resource id, propagate to the
            // caller after the finally block has closed the parser.
            parser = activity.getResources().getXml(xmlId);
            // Every event, including text and end tags, passes through this loop; parser.next() at
            // the bottom advances exactly one event per pass.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // is start tag
                    if (DownloadUtils.stringEquals(parser.getName(), "PreferenceScreen")) {
                        // A reference attribute reads as "@" followed by the decimal resource id,
                        // so the suffix is parsed as an int and resolved once per context.
                        activityTitle = findXmlAttribute(parser, "title");
                        if (activityTitle.startsWith("@")) {
                            int parsedActivityTitle = DownloadUtils.parseInt(activityTitle.substring(1));
                            activityTitle = activity.getString(parsedActivityTitle);
                            applicationTitle = activity.getApplicationContext().getString(parsedActivityTitle);
                        } else {
                            // A literal title is used for both page title fields.
                            applicationTitle = activityTitle;
                        }
                    } else {
                        // A failing preference entry is skipped
                        try {
                            AppSettingInfo pair = new AppSettingInfo(addToHead, fragmentName, activityTitle, applicationTitle);
                            pair.setKey(findXmlAttribute(parser, "key"));
                            // Tags without a key, such as categories, produce no entry at all.
                            if (!TextUtils.isEmpty(pair.getKey())) {

                                // Get the position
                                position++;
                                pair.setPosition(position);

                                // Decide the most appropriate title
                                if (DownloadUtils.stringEquals(pair.getKey(), "fullScreenOption")) {
                                    // The unsupported note is formatted with an empty argument and
                                    // trimmed, which drops the blank the empty argument leaves
                                    // behind.
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.fullScreenOption),
                                            " (", activity.getString(R.string.x_not_supported_bottom_address_bar, "").trim(), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.fullScreenOption),
                                            " (", activity.getApplicationContext()
                                                    .getString(R.string.x_not_supported_bottom_address_bar, "").trim(), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "search")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.title_search_engine),
                                            " (", activity.getString(R.string.normal_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.title_search_engine),
                                            " (", activity.getApplicationContext().getString(R.string.normal_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "suggestions_choice")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.search_suggestions),
                                            " (", activity.getString(R.string.normal_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.search_suggestions), " (",
                                            activity.getApplicationContext().getString(R.string.normal_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "rv_img_srch")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.search_by_image),
                                            " (", activity.getString(R.string.normal_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.search_by_image),
                                            " (", activity.getApplicationContext().getString(R.string.normal_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "search_inc")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.title_search_engine),
                                            " (", activity.getString(R.string.incognito_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.title_search_engine),
                                            " (", activity.getApplicationContext().getString(R.string.incognito_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "suggestions_choice_inc")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.search_suggestions),
                                            " (", activity.getString(R.string.incognito_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.search_suggestions),
                                            " (", activity.getApplicationContext().getString(R.string.incognito_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "rv_img_srch_inc")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.search_by_image),
                                            " (", activity.getString(R.string.incognito_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.search_by_image),
                                            " (", activity.getApplicationContext().getString(R.string.incognito_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "wbcmara")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.allow_websites_request_x_permission,
                                            activity.getString(R.string.permission_camera)),
                                            " (", activity.getString(R.string.normal_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.allow_websites_request_x_permission,
                                                            activity.getApplicationContext().getString(R.string.permission_camera)),
                                            " (", activity.getApplicationContext().getString(R.string.normal_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "wbmpara")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.allow_websites_request_x_permission,
                                            activity.getString(R.string.permission_microphone)),
                                            " (", activity.getString(R.string.normal_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.allow_websites_request_x_permission,
                                                            activity.getApplicationContext().getString(R.string.permission_microphone)),
                                            " (", activity.getApplicationContext().getString(R.string.normal_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "wbloara")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.allow_websites_request_x_permission,
                                            activity.getString(R.string.permission_location)),
                                            " (", activity.getString(R.string.normal_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.allow_websites_request_x_permission,
                                                            activity.getApplicationContext().getString(R.string.permission_location)),
                                            " (", activity.getApplicationContext().getString(R.string.normal_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "wbcmaraig")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.allow_websites_request_x_permission,
                                            activity.getString(R.string.permission_camera)),
                                            " (", activity.getString(R.string.incognito_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.allow_websites_request_x_permission,
                                                            activity.getApplicationContext().getString(R.string.permission_camera)),
                                            " (", activity.getApplicationContext().getString(R.string.incognito_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "wbmparaig")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.allow_websites_request_x_permission,
                                            activity.getString(R.string.permission_microphone)),
                                            " (", activity.getString(R.string.incognito_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.allow_websites_request_x_permission,
                                                            activity.getApplicationContext().getString(R.string.permission_microphone)),
                                            " (", activity.getApplicationContext().getString(R.string.incognito_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "wbloaraig")) {
                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.allow_websites_request_x_permission,
                                            activity.getString(R.string.permission_location)),
                                            " (", activity.getString(R.string.incognito_browser), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext()
                                                    .getString(R.string.allow_websites_request_x_permission,
                                                            activity.getApplicationContext().getString(R.string.permission_location)),
                                            " (", activity.getApplicationContext().getString(R.string.incognito_browser), ")").toString());
                                } else if (DownloadUtils.stringEquals(pair.getKey(), "skip_editor_download_click")) {

                                    // This title and the three that follow fill a format string
                                    // with another localized label instead of using the XML title.
                                    pair.setTitle(activity.getString(R.string.skip_editor_download_clicked_captured_list,
                                            activity.getString(R.string.action_download)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.skip_editor_download_clicked_captured_list,
                                            activity.getApplicationContext().getString(R.string.action_download)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "cb_req_desktop_persist")) {

                                    pair.setTitle(activity.getString(R.string.make_request_desktop_site_persistent,
                                            activity.getString(R.string.request_desktop_site)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.make_request_desktop_site_persistent,
                                            activity.getApplicationContext().getString(R.string.request_desktop_site)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "add_browser_launcher")) {

                                    pair.setTitle(activity.getString(R.string.add_browser_launcher_desc,
                                            activity.getString(R.string.app_name_browser)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.add_browser_launcher_desc,
                                            activity.getApplicationContext().getString(R.string.app_name_browser)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "shortcuts_address_bar")) {

                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.shortcuts_address_bar),
                                            " (", activity.getString(R.string.note_shortcuts_address_bar), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.shortcuts_address_bar),
                                            " (", activity.getApplicationContext().getString(R.string.note_shortcuts_address_bar), ")").toString());

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_primary_tile")) {

                                    // The four tile keys share one format string filled with an
                                    // ordinal label; the same four keys also get their entries
                                    // from buildTileList further down.
                                    pair.setTitle(activity.getString(R.string.select_x_tile_action,
                                            activity.getString(R.string.primary)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.select_x_tile_action,
                                            activity.getApplicationContext().getString(R.string.primary)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_secondary_tile")) {

                                    pair.setTitle(activity.getString(R.string.select_x_tile_action,
                                            activity.getString(R.string.secondary)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.select_x_tile_action,
                                            activity.getApplicationContext().getString(R.string.secondary)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_tertiary_tile")) {

                                    pair.setTitle(activity.getString(R.string.select_x_tile_action,
                                            activity.getString(R.string.third)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.select_x_tile_action,
                                            activity.getApplicationContext().getString(R.string.third)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_quaternary_tile")) {

                                    pair.setTitle(activity.getString(R.string.select_x_tile_action,
                                            activity.getString(R.string.fourth)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.select_x_tile_action,
                                            activity.getApplicationContext().getString(R.string.fourth)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_close_app_on_exit_click")) {

                                    pair.setTitle(activity.getString(R.string.close_app_on_exit_click_in_notification,
                                            activity.getString(R.string.exit)));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.close_app_on_exit_click_in_notification,
                                            activity.getApplicationContext().getString(R.string.exit)));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_convert_ts_files_ffmpeg_error")) {

                                    // The ".ts" extension is passed as a literal format argument,
                                    // so it is not localized.
                                    pair.setTitle(activity.getString(R.string.merge_files_as_x_audio_video_conversion_fail,
                                            ".ts"));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.merge_files_as_x_audio_video_conversion_fail,
                                            ".ts"));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_convert_ts_files_ffmpeg")) {

                                    pair.setTitle(TextUtils.concat(activity.getString(R.string.convert_ts_files),
                                            " (", activity.getString(R.string.note_file_conversion_subtitle_out_of_sync), ")").toString());
                                    pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.convert_ts_files),
                                            " (", activity.getApplicationContext().getString(R.string.note_file_conversion_subtitle_out_of_sync), ")").toString());

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_select_default_app_open_file_types")) {

                                    // Formatting with an empty argument leaves a double space
                                    // where the argument would go; collapsing every whitespace run
                                    // into one space removes it.
                                    pair.setTitle(activity.getString(R.string.select_default_app_to_open_x_files,
                                            "").replaceAll("\\s+", " "));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.select_default_app_to_open_x_files,
                                            "").replaceAll("\\s+", " "));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "switch_off_wifi_all_downloads_finish")) {

                                    // On Android 10 and above the title gets a not-supported note;
                                    // below Q neither title nor alt title is set here, and the
                                    // default XML title branch is skipped as well.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        pair.setTitle(TextUtils.concat(activity.getString(R.string.switch_off_wifi_on_all_downloads_finish),
                                                " (", activity.getString(R.string.feature_not_supported_android_x, "10+"), ")").toString());
                                        pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.switch_off_wifi_on_all_downloads_finish),
                                                " (", activity.getApplicationContext().getString(R.string.feature_not_supported_android_x, "10+"), ")").toString());
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "switch_off_wifi_all_downloads_finish_only")) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        pair.setTitle(TextUtils.concat(activity.getString(R.string.switch_off_wifi_on_all_downloads_finish_only),
                                                " (", activity.getString(R.string.feature_not_supported_android_x, "10+"), ")").toString());
                                        pair.setAltTitle(TextUtils.concat(activity.getApplicationContext().getString(R.string.switch_off_wifi_on_all_downloads_finish_only),
                                                " (", activity.getApplicationContext().getString(R.string.feature_not_supported_android_x, "10+"), ")").toString());
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "smbpndetc")) {

                                    // The items of a string array are joined with ", " and placed
                                    // into the format string as one argument.
                                    pair.setTitle(activity.getString(R.string.show_message_when_blocked_x,
                                            TextUtils.join(", ", activity.getResources().getStringArray(R.array.show_message_x_blocked_array))));
                                    pair.setAltTitle(activity.getApplicationContext().getString(R.string.show_message_when_blocked_x,
                                            TextUtils.join(", ", activity.getApplicationContext().getResources().getStringArray(R.array.show_message_x_blocked_array))));

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "password")) {

                                    // The title is set only below JELLY_BEAN_MR2; on newer
                                    // versions this key gets no title from any branch.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        pair.setTitle(activity.getString(R.string.save_passwords_and_form_data));
                                        pair.setAltTitle(activity.getApplicationContext().getString(R.string.save_passwords_and_form_data));
                                    }

                                } else {
                                    // Default title from the "title" attribute: a reference
                                    // resolves in both contexts and the alt copy is dropped when
                                    // it equals the main title, a literal is stored with no alt
                                    // copy, and a missing attribute leaves the title unset.
                                    String titleAttribute = findXmlAttribute(parser, "title");
                                    if (titleAttribute != null) {
                                        if (titleAttribute.startsWith("@")) {
                                            int resId = DownloadUtils.parseInt(titleAttribute.substring(1));
                                            pair.setTitle(activity.getString(resId));
                                            pair.setAltTitle(activity.getApplicationContext().getString(resId));
                                            if (DownloadUtils.isSameText(pair.getTitle(), pair.getAltTitle())) {
                                                pair.setAltTitle(null);
                                            }
                                        } else {
                                            pair.setTitle(titleAttribute);
                                        }
                                    }
                                }

                                // Decide the most appropriate summary
                                if (DownloadUtils.stringEquals(pair.getKey(), "create_browser_shortcut")) {

                                    pair.setSummary(activity.getString(R.string.create_browser_shortcut_desc,
                                            activity.getString(R.string.app_name_browser)));
                                    pair.setAltSummary(activity.getApplicationContext().getString(R.string.create_browser_shortcut_desc,
                                            activity.getApplicationContext().getString(R.string.app_name_browser)));

                                } else {
                                    String summaryAttribute = findXmlAttribute(parser, "summary");
                                    if (summaryAttribute != null) {
                                        if (summaryAttribute.startsWith("@")) {
                                            int resId = DownloadUtils.parseInt(summaryAttribute.substring(1));
                                            pair.setSummary(activity.getString(resId));
                                            pair.setAltSummary(activity.getApplicationContext().getString(resId));
                                            if (DownloadUtils.isSameText(pair.getSummary(), pair.getAltSummary())) {
                                                pair.setAltSummary(null);
                                            }
                                        } else {
                                            pair.setSummary(summaryAttribute);
                                        }
                                    }
                                }

                                // Decide the most appropriate entries
                                if (DownloadUtils.stringEquals(pair.getKey(), "nav_gesture_override")) {

                                    // Five fixed labels in display order; strings2 below holds the
                                    // same resources resolved through the application context.
                                    String[] strings = new String[5];
                                    strings[0] = activity.getString(R.string.note_override_system_navigation_gesture);
                                    strings[1] = activity.getString(R.string.left_edge_swipe_gesture);
                                    strings[2] = activity.getString(R.string.from_top_to_bottom);
                                    strings[3] = activity.getString(R.string.height_percentage);
                                    strings[4] = activity.getString(R.string.right_edge_swipe_gesture);

                                    String[] strings2 = new String[5];
                                    strings2[0] = activity.getApplicationContext().getString(R.string.note_override_system_navigation_gesture);
                                    strings2[1] = activity.getApplicationContext().getString(R.string.left_edge_swipe_gesture);
                                    strings2[2] = activity.getApplicationContext().getString(R.string.from_top_to_bottom);
                                    strings2[3] = activity.getApplicationContext().getString(R.string.height_percentage);
                                    strings2[4] = activity.getApplicationContext().getString(R.string.right_edge_swipe_gesture);

                                    // When both contexts resolve all five labels identically, the
                                    // alt copy is dropped, as in every entries branch.
                                    pair.setEntries(TextUtils.join("`~>", strings));
                                    pair.setAltEntries(TextUtils.join("`~>", strings2));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "url_contents")) {

                                    pair.setEntries(TextUtils.join("`~>", activity.getResources().getStringArray(R.array.url_content_array)));
                                    pair.setAltEntries(TextUtils.join("`~>", activity.getApplicationContext().getResources().getStringArray(R.array.url_content_array)));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "drm_protected_video_handling")) {

                                    pair.setEntries(TextUtils.join("`~>", activity.getResources().getStringArray(R.array.drm_protected_video_handle_array)));
                                    pair.setAltEntries(TextUtils.join("`~>", activity.getApplicationContext().getResources().getStringArray(R.array.drm_protected_video_handle_array)));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "rendering_mode")) {

                                    String[] strings = new String[5];
                                    strings[0] = activity.getString(R.string.name_normal);
                                    strings[1] = activity.getString(R.string.name_inverted);
                                    strings[2] = activity.getString(R.string.name_grayscale);
                                    strings[3] = activity.getString(R.string.name_inverted_grayscale);
                                    strings[4] = activity.getString(R.string.name_increase_contrast);

                                    String[] strings2 = new String[5];
                                    strings2[0] = activity.getApplicationContext().getString(R.string.name_normal);
                                    strings2[1] = activity.getApplicationContext().getString(R.string.name_inverted);
                                    strings2[2] = activity.getApplicationContext().getString(R.string.name_grayscale);
                                    strings2[3] = activity.getApplicationContext().getString(R.string.name_inverted_grayscale);
                                    strings2[4] = activity.getApplicationContext().getString(R.string.name_increase_contrast);

                                    pair.setEntries(TextUtils.join("`~>", strings));
                                    pair.setAltEntries(TextUtils.join("`~>", strings2));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_primary_tile", "idm_pref_secondary_tile",
                                        "idm_pref_tertiary_tile", "idm_pref_quaternary_tile")) {

                                    // The same tile list is built once per context; TextUtils.join
                                    // renders each TileAction through its toString.
                                    List<TileAction> primaryTiles = buildTileList(activity);
                                    List<TileAction> secondaryTiles = buildTileList(activity.getApplicationContext());

                                    pair.setEntries(TextUtils.join("`~>", primaryTiles));
                                    pair.setAltEntries(TextUtils.join("`~>", secondaryTiles));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "seactioncond")) {

                                    // Three labels, with "!" appended to the first and third
                                    // through DownloadUtils.concatText.
                                    CharSequence[] strings = new CharSequence[3];
                                    strings[0] = DownloadUtils.concatText(activity.getString(R.string.download_exists), "!");
                                    strings[1] = activity.getString(R.string.note_download_link_exists_but_file_doesnt_exist);
                                    strings[2] = DownloadUtils.concatText(activity.getString(R.string.file_exists), "!");

                                    CharSequence[] strings2 = new CharSequence[3];
                                    strings2[0] = DownloadUtils.concatText(activity.getApplicationContext().getString(R.string.download_exists), "!");
                                    strings2[1] = activity.getApplicationContext().getString(R.string.note_download_link_exists_but_file_doesnt_exist);
                                    strings2[2] = DownloadUtils.concatText(activity.getApplicationContext().getString(R.string.file_exists), "!");

                                    pair.setEntries(TextUtils.join("`~>", strings));
                                    pair.setAltEntries(TextUtils.join("`~>", strings2));

                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_information_shown_window_overlay")) {

                                    String[] strings = new String[4];
                                    strings[0] = activity.getString(R.string.file_name);
                                    strings[1] = activity.getString(R.string.progress);
                                    strings[2] = activity.getString(R.string.speed);
                                    strings[3] = activity.getString(R.string.eta);

                                    String[] strings2 = new String[4];
                                    strings2[0] = activity.getApplicationContext().getString(R.string.file_name);
                                    strings2[1] = activity.getApplicationContext().getString(R.string.progress);
                                    strings2[2] = activity.getApplicationContext().getString(R.string.speed);
                                    strings2[3] = activity.getApplicationContext().getString(R.string.eta);

                                    pair.setEntries(TextUtils.join("`~>", strings));
                                    pair.setAltEntries(TextUtils.join("`~>", strings2));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_move_files_download_finish")) {

                                    // Six labels matching the options of the move-files dialog
                                    // shown by showMoveFilesDialog.
                                    String[] strings = new String[6];
                                    strings[0] = activity.getString(R.string.disable_file_move);
                                    strings[1] = activity.getString(R.string.target_location);
                                    strings[2] = activity.getString(R.string.enable_file_move_non_torrent);
                                    strings[3] = activity.getString(R.string.enable_file_move_torrent);
                                    strings[4] = activity.getString(R.string.move_files_only_different_storage);
                                    strings[5] = activity.getString(R.string.disable_cataloging_target_location);

                                    String[] strings2 = new String[6];
                                    strings2[0] = activity.getApplicationContext().getString(R.string.disable_file_move);
                                    strings2[1] = activity.getApplicationContext().getString(R.string.target_location);
                                    strings2[2] = activity.getApplicationContext().getString(R.string.enable_file_move_non_torrent);
                                    strings2[3] = activity.getApplicationContext().getString(R.string.enable_file_move_torrent);
                                    strings2[4] = activity.getApplicationContext().getString(R.string.move_files_only_different_storage);
                                    strings2[5] = activity.getApplicationContext().getString(R.string.disable_cataloging_target_location);

                                    pair.setEntries(TextUtils.join("`~>", strings));
                                    pair.setAltEntries(TextUtils.join("`~>", strings2));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else if (DownloadUtils.stringEquals(pair.getKey(), "idm_pref_select_tabs")) {

                                    // Tabs come from AppUtils.getDownloadTabs for each context and
                                    // are rendered through DownloadTab.toString.
                                    List<DownloadTab> tabs1 = AppUtils.getDownloadTabs(activity);
                                    List<DownloadTab> tabs2 = AppUtils.getDownloadTabs(activity.getApplicationContext());
                                    pair.setEntries(TextUtils.join("`~>", tabs1));
                                    pair.setAltEntries(TextUtils.join("`~>", tabs2));
                                    if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                        pair.setAltEntries(null);
                                    }

                                } else {
                                    // Entries that cannot be resolved are left out
                                    try {
                                        String entriesAttribute = findXmlAttribute(parser, "entries");
                                        if (entriesAttribute != null && entriesAttribute.startsWith("@")) {
                                            int resId = DownloadUtils.parseInt(entriesAttribute.substring(1));
                                            pair.setEntries(TextUtils.join("`~>", activity.getResources().getStringArray(resId)));
                                            pair.setAltEntries(TextUtils.join("`~>", activity.getApplicationContext().getResources().getStringArray(resId)));
                                            if (DownloadUtils.isSameText(pair.getEntries(), pair.getAltEntries())) {
                                                pair.setAltEntries(null);
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }

                                // An entry is added only after title, summary and entries have all
                                // been resolved.
                                pairs.add(pair);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                parser.next();
            }
        } finally {
            // Runs on success and on a thrown exception, so the parser is always released.
            DownloadUtils.closeQuietly(parser);
        }
        return pairs;
    }

    /**
     * Looks the id up in a freshly built tile list. The disable action (id 16) returns its plain
     * label; any other match gets a blank line and the formatted battery-optimization note
     * appended when the tile hint preference is on. A negative or unknown id returns the given
     * title unchanged. Example: id 4 with hints on yields the clipboard label, then "\n\n", then
     * the note.
     */
    public static CharSequence findTileLabel(Activity activity, int tileId, CharSequence title) {
        if (tileId >= 0) {
            List<TileAction> tiles = buildTileList(activity);
            for (TileAction tile : tiles) {
                if (tile.getId() == tileId) {
                    if (tile.getId() == 16) {
                        return tile.getLabel();
                    } else {
                        return DownloadUtils.isTileHintEnabled(activity) ? TextUtils.concat(tile.getLabel(), "\n\n",
                                DownloadUtils.formatHint(activity.getString(R.string.note_tile_disable_battery_optimization_for_x,
                                        activity.getString(R.string.my_app_name)))) : tile.getLabel();
                    }
                }
            }
        }
        return title;
    }

    /**
     * Linear scan of the current tag's attributes, returning the raw value of the first one whose
     * name matches; references come back as "@" plus the id. On any event other than START_TAG
     * getAttributeCount is -1, so the loop does not run and null is returned.
     */
    public static String findXmlAttribute(XmlResourceParser parser, String key) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (DownloadUtils.stringEquals(key, parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Shows a PreviewBottomSheet whose new-tab action dismisses the sheet's dialog and then starts
     * the reorder activity with the link as data under request code 120, marked as reordered and
     * as called from within the app. The activity is cast to FragmentActivity for show, so a plain
     * Activity throws; openPreview only calls this after an instanceof check.
     */
    public static void showPreviewBottomSheet(boolean isPrivate, String url, String memoizedUa,
                                              String data, String encoding,
                                              String historyUrl, Map headers,
                                              RequestType requestType,
                                              boolean isSpecialPreferredClient,
                                              String cookies,
                                              ResultCallback onDownloadAction,
                                              final Activity activity,
                                              final IDMDownloadListener listener,
                                              final AdBlock adBlocker, final boolean showHeading,
                                              final boolean showTile) {
        PreviewBottomSheet.newInstance(isPrivate, url, memoizedUa, data, encoding, historyUrl, headers, requestType, isSpecialPreferredClient, cookies, onDownloadAction, dialog -> {
            try {
                // Close this dialog
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that activity forward
            // instead of stacking a new one.
            activity.startActivityForResult(new Intent(activity, AppUtils.getReorderActivity(activity, true))
                    .putExtra("reordered", true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true)
                    .setData(Uri.parse(url)), 120);
        }, true, listener, adBlocker, showHeading, showTile).show((FragmentActivity) activity);
    }

    /**
     * Same sheet, but the caller supplies the new-tab action, the heading and more-options flags;
     * the cast to FragmentActivity has the same precondition.
     */
    public static void showPreviewBottomSheetWithTile(boolean isPrivate, String url, String memoizedUa,
                                                      String data, String encoding, String historyUrl,
                                                      Map headers, RequestType requestType,
                                                      boolean isSpecialPreferredClient,
                                                      String cookies,
                                                      final ResultCallback onDownloadAction,
                                                      final ResultCallback onOpenTabAction,
                                                      boolean showHeading, final IDMDownloadListener listener,
                                                      final AdBlock adBlocker, final boolean showTile,
                                                      boolean showMoreOptions, final Activity activity) {
        PreviewBottomSheet.newInstance(isPrivate, url, memoizedUa, data, encoding, historyUrl, headers, requestType, isSpecialPreferredClient, cookies, onDownloadAction, onOpenTabAction, showHeading, listener, adBlocker, showTile, showMoreOptions).show((FragmentActivity) activity);
    }

    /**
     * Labels come from the given context, so calling this with the activity and with the
     * application context gives the two localized lists used by the settings search. List order is
     * display order and is not id order: 13 follows 7, 14 follows 9, and 11, 12, 10 precede 15.
     * Below Q the list has 16 items; from Q up, id 3 is left out and it has 15. Callers must map
     * ids to list indexes by searching.
     */
    public static List<TileAction> buildTileList(Context context) {
        List<TileAction> buttons = new ArrayList<>(20);
        buttons.add(new TileAction(16, context.getString(R.string.disable)));
        buttons.add(new TileAction(1, context.getString(R.string.start_pause_all_downloads)));
        buttons.add(new TileAction(2, context.getString(R.string.start_pause_scheduled_downloads)));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            buttons.add(new TileAction(3, context.getString(R.string.toggle_smart_download)));
        }
        buttons.add(new TileAction(4, context.getString(R.string.download_link_from_clipboard)));
        buttons.add(new TileAction(5, context.getString(R.string.open_x, context.getString(R.string.my_app_name))));
        buttons.add(new TileAction(6, context.getString(R.string.open_x, context.getString(R.string.app_name_browser))));
        buttons.add(new TileAction(7, context.getString(R.string.open_x_with_urls,
                context.getString(R.string.app_name_browser))));
        buttons.add(new TileAction(13, context.getString(R.string.open_new_tab_normal_browser)));
        buttons.add(new TileAction(8, context.getString(R.string.open_x, context.getString(R.string.incognito_browser))));
        buttons.add(new TileAction(9, context.getString(R.string.open_x_with_urls,
                context.getString(R.string.incognito_browser))));
        buttons.add(new TileAction(14, context.getString(R.string.open_new_tab_incognito_browser)));
        buttons.add(new TileAction(11, context.getString(R.string.exit_app)));
        buttons.add(new TileAction(12, context.getString(R.string.exit_service)));
        buttons.add(new TileAction(10, context.getString(R.string.exit_app_and_service)));
        buttons.add(new TileAction(15, context.getString(R.string.read_webpage_aloud)));
        return buttons;
    }

    /**
     * Kept as a second name for closeDialog.
     */
    static public void dismissDialog(Dialog dialog, TaskHost di) {
        closeDialog(dialog, di);
    }

    /**
     * Kept as a second name for fillAppView.
     */
    public static void bindAppInfo(Map recentRepresentations,
                                   ImageView appIcon, ETextView appName, ETextView packageName,
                                   final int type) {
        fillAppView(recentRepresentations, appIcon, appName, packageName, type);
    }

    /**
     * Dismisses the dialog, then closes the host when it is a Downloader, a
     * DownloaderForSkipEditor, or anything that is not an Activity; any other Activity stays open.
     * Each step catches and prints its own error, so a failed dismiss does not stop the host from
     * closing.
     */
    public static void closeDialog(Dialog dialog, TaskHost di) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        try {
            if (di != null && (di instanceof Downloader || di instanceof DownloaderForSkipEditor || !(di instanceof Activity))) {
                di.close();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Clears the picked bitmap so that pressing OK in showIconLabelDialog stores none, then
     * reapplies the tint and the tile's default icon for the current theme.
     */
    public static void resetIcon(AtomicReference customIconFin,
                                 final Integer tint, ImageView iconView,
                                 boolean activeDark, ShortcutTile tile, View finalView) {
        customIconFin.set(null);
        if (tint != null) {
            iconView.setColorFilter(tint);
        }
        iconView.setImageResource(activeDark ? tile.getDarkIconRes() : tile.getLightIconRes());
    }

    /**
     * With a row selected, its id and label replace the passed selection and the generic title
     * text; with none selected, the id captured when the chooser opened is used. The disable
     * action (16) only shows a snackbar. If a custom tile has already been fetched the label
     * editor opens directly; otherwise FetchIconTask is started with the same reference, so a
     * later click can find the tile in it.
     */
    public static void onTileItemClick(List tileNames, int selection,
                                       Activity context, String confirmTag0, AtomicReference customTileFin,
                                       String confirmTag, int type, MaterialDialog materialDialog, View v) {
        String selectionText;
        if (materialDialog.getSelectedIndex() != -1) {
            selection = ((TileAction) tileNames.get(materialDialog.getSelectedIndex())).getId();
            selectionText = ((TileAction) tileNames.get(materialDialog.getSelectedIndex())).getLabel().toString();
        } else {
            selectionText = context.getString(R.string.select_x_tile_action, confirmTag0);
        }
        if (selection == 16) {
            SnackbarUtils.show(materialDialog.getView(), context.getString(R.string.x_is_disabled, context.getString(R.string.tile))).show();
        } else {
            if (customTileFin.get() != null) {
                // The intersection cast only succeeds when the activity also implements
                // ActivityResultHost; showTileChooser's type bound guarantees that for its
                // callers.
                showIconLabelDialog((Activity & ActivityResultHost) context, DialogTaskHost.of(materialDialog), (ShortcutTile) customTileFin.get());
            } else {
                new FetchIconTask(DialogTaskHost.of(materialDialog), context, confirmTag, type, selection, selectionText, customTileFin, materialDialog).execute();
            }
        }
    }

    /**
     * Edits a ShortcutTile's label, subtitle and icon. Picking an image launches a content chooser
     * under request code 147; the result listener registered on show handles that code and runs
     * PickImageTask, while Reset clears the icon. Only OK copies the label, the subtitle and the
     * icon held in customIcon back into the tile.
     */
    public static <T extends Activity & ActivityResultHost> void showIconLabelDialog(final T activity,
                                                                                     final TaskHost di, final ShortcutTile customTile) {
        final boolean activeDark = DownloadUtils.isDarkTheme(activity);
        final View customView = activity.getLayoutInflater().inflate(R.layout.dialog_set_icon_and_label, null);
        // The subtitle row is shown only from Android 10 up; below that the OK handler stores an
        // empty subtitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            customView.findViewById(R.id.subtitleLL).setVisibility(View.VISIBLE);
        }
        ImageView icon = customView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
        EditText input = customView.findViewById(R.id.label);
        EditText subtitle = customView.findViewById(R.id.subtitle);
        // The tint is read through the application context's preferences and applied to the
        // preview icon and again on reset.
        Integer tint = DownloadUtils.getPrefs(DownloadUtils.getAppContext()).getIconTint();
        if (tint != null) {
            icon.setColorFilter(tint);
        }
        // A custom bitmap wins over the theme-dependent default icon resource.
        if (customTile.getIconBitmap() != null) {
            icon.setImageBitmap(customTile.getIconBitmap());
        } else {
            icon.setImageResource(activeDark ? customTile.getDarkIconRes() : customTile.getLightIconRes());
        }
        input.setText(customTile.getLabel());
        subtitle.setText(customTile.getSubtitle());
        // Holds the icon OK will store: it starts with the tile's bitmap, the reset button sets it
        // to null, and PickImageTask receives it when an image is picked.
        AtomicReference customIcon = new AtomicReference<>(customTile.getIconBitmap());

        customView.findViewById(R.id.action_edit).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_image)), 147);
        });

        customView.findViewById(R.id.action_reset).setOnClickListener(v -> resetIcon(customIcon, tint, icon, activeDark, customTile, v));

        new MaterialDialog.Builder(activity).title(customTile.getTitle()).cancelable(false).
                customView(customView, false).positiveText(activity.getString(R.string.action_set)).
                negativeText(activity.getString(R.string.action_cancel)).
                onPositive((dialog, which) -> {
                    customTile.setLabel(DownloadUtils.readText(input));
                    customTile.setSubtitle(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? DownloadUtils.readText(subtitle) : "");
                    customTile.setIconBitmap((Bitmap) customIcon.get());
                }).
                showListener(dialog -> activity.setActivityResultListener((requestCode, resultCode, data) -> {
                    if (requestCode == 147) {
                        if (resultCode == Activity.RESULT_OK) {
                            // Only a successful pick starts the task; a cancelled picker is still
                            // reported as handled.
                            new PickImageTask(di, activity, customTile, data, customIcon, tint, icon, activeDark).execute();
                        }
                        return true;
                    } else {
                        return false;
                    }
                })).dismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialog) {
                // Clearing the listener on dismiss keeps later activity results from reaching this
                // closed dialog.
                activity.setActivityResultListener(null);
            }
        }).show();
    }

    /**
     * Forwards to showDownloadConflictDialog with no audio or video credentials, clearInstance on,
     * no change callback, the do-nothing option visible and dialogForPreview on, so no settings
     * icon is shown.
     */
    public static void showDownloadDialog(final TaskHost di, boolean showContentAlways, final DownloadInfo fileInfo,
                                          final List<ThreadInfo> infoList, final boolean showStartAndCancel,
                                          boolean showStartImmediate) {
        showDownloadConflictDialog(di, showContentAlways, fileInfo, infoList, showStartAndCancel, false,
                false, showStartImmediate, true,
                null, false, true);
    }

    /**
     * Forwards with showConflictingLink and clearInstance on, no change callback and the settings
     * icon shown; the four boolean flags pass through positionally.
     */
    public static void showDownloadDialogFlags(final TaskHost di, final DownloadInfo fileInfo, final List<ThreadInfo> infoList,
                                               boolean disableResume, final boolean createInfo, final boolean showDownloadScheduler,
                                               final boolean updateDownload) {
        showDownloadConflictDialog(di, true, fileInfo, infoList, disableResume, createInfo, showDownloadScheduler,
                updateDownload, true, null, false, false);
    }

    /**
     * Forwards with showConflictingLink and clearInstance on, no audio or video credentials, the
     * caller's change callback and the settings icon shown.
     */
    public static void showDownloadDialogRunnable(final TaskHost di, final DownloadInfo fileInfo,
                                                  final List<ThreadInfo> infoList, final boolean showStartAndCancel, boolean copyDownload,
                                                  Runnable changeAsync) {
        showDownloadConflictDialog(di, true, fileInfo, infoList, showStartAndCancel, false,
                false, copyDownload, true, changeAsync, false, false);
    }

    /**
     * Forwards with no thread list, clearInstance on and hideDoNothingOption on, so choosing the
     * last option also runs the change callback before closing.
     */
    public static void showDownloadDialogNoList(final TaskHost di, final DownloadInfo fileInfo, boolean showContentAlways, boolean showStartAndCancel,
                                                Runnable changeAsync) {
        showDownloadConflictDialog(di, true, fileInfo, null, showContentAlways, false,
                false, showStartAndCancel, true, changeAsync, true, false);
    }

    /**
     * Opens a preview typed as image or media with no download or new-tab callback, no listener
     * and no ad blocker; since no new-tab callback is given, a FragmentActivity with previews
     * enabled gets the bottom sheet built by showPreviewBottomSheet.
     */
    public static void showMediaPreview(final Activity activity, boolean isPrivate, String url, String userAgent, String cookies, String titleText, String historyUrl, Map<String, String> headers, boolean showContentAlways, boolean showImage, String definedReferrer, boolean insertTracker, boolean isSpecialPreferredClient) {
        openPreview(activity, isPrivate, url, userAgent, cookies, titleText, historyUrl, headers, showImage ? RequestType.image : RequestType.media, showContentAlways, definedReferrer, null,
                null, false, null, null,
                insertTracker, isSpecialPreferredClient);
    }

    /**
     * A FragmentActivity with previews enabled gets a bottom sheet: through showPreviewBottomSheet
     * when there is no new-tab callback, otherwise through DownloadRunnable. Every other case,
     * including previews disabled in preferences, goes to postPreviewTask and the dialog. Each
     * path is handed to JsonHelper.postDelayed with a delay of 0 instead of being shown inline.
     */
    public static void openPreview(final Activity activity, boolean isPrivate, String url, String userAgent, String cookies, String titleText, String historyUrl, Map<String, String> headers, RequestType requestType, boolean showContentAlways, String definedReferrer, final ResultCallback<DownloadInfo> onDownloadAction, final ResultCallback<Dialog> onOpenNewTabAction,
                                   boolean showHeading, final IDMDownloadListener listener, final AdBlock adBlocker,
                                   final boolean showTile, final boolean showMoreOptions) {
        if (activity instanceof FragmentActivity && !DownloadUtils.getPrefs(activity).isPreviewDisabled()) {
            if (onOpenNewTabAction == null) {
                JsonHelper.getInstance().postDelayed(() -> showPreviewBottomSheet(isPrivate, url, userAgent, cookies,
                        titleText, historyUrl, headers, requestType, showContentAlways, definedReferrer,
                        onDownloadAction, activity, listener, adBlocker, showTile, showMoreOptions), 0);
            } else {
                JsonHelper.getInstance().postDelayed(new DownloadRunnable(isPrivate, url, userAgent, cookies,
                        titleText, historyUrl, headers, requestType, showContentAlways, definedReferrer,
                        onDownloadAction, onOpenNewTabAction, showHeading, listener, adBlocker, showTile, showMoreOptions, activity), 0);
            }
        } else {
            postPreviewTask(activity, isPrivate, url, userAgent, cookies, titleText, headers, requestType,
                    showContentAlways, definedReferrer, onDownloadAction, onOpenNewTabAction, listener, adBlocker, showTile, showMoreOptions);
        }
    }

    /**
     * Loads the saved app for each of seven file types in the background, then shows one row per
     * type. A row click opens showAppChooser with test intents for that type, saves the choice and
     * rebinds the row. Reset clears all seven, and both Reset and Close dismiss and run
     * onComplete.
     */
    public static void showDefaultAppDialog(TaskHost taskHost, Runnable onComplete) {
        Activity activity = taskHost.getActivity();
        // The cache is keyed by each representation's first value, not by file type, so two types
        // saved with the same first value share one entry; the dismiss listener clears it.
        Map<String, RepresentationInfo<String, String, Drawable>> recentRepresentations = new HashMap<>(5);
        new LoadingTask<Void>(taskHost) {
            @Override
            public Void doInBackground() throws Throwable {
                // Types 3 to 5 and 96 to 99 are the audio, video, image, apk, archive, text and
                // folder rows bound below; a representation with an empty first value is not
                // cached.
                RepresentationInfo<String, String, Drawable> info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 3, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 4, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 5, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 96, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 97, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 98, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                info = DownloadUtils.getPrefs(activity).getAppRepresentation(activity, 99, null);
                if (info != null && !TextUtils.isEmpty(info.first)) {
                    recentRepresentations.put(info.first, info);
                }
                return null;
            }

            @Override
            public void onSuccess2(final Void aVoid) throws Exception {
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_select_default_app_open_file_types, null);
                ImageView videoAppIcon = view.findViewById(R.id.video_app_icon);
                ImageView audioAppIcon = view.findViewById(R.id.audio_app_icon);
                ImageView imageAppIcon = view.findViewById(R.id.image_app_icon);
                ImageView apkAppIcon = view.findViewById(R.id.apk_app_icon);
                ImageView archiveAppIcon = view.findViewById(R.id.archive_app_icon);
                ImageView textAppIcon = view.findViewById(R.id.text_app_icon);
                ImageView folderAppIcon = view.findViewById(R.id.folder_app_icon);
                ETextView videoAppName = view.findViewById(R.id.video_app_name);
                ETextView audioAppName = view.findViewById(R.id.audio_app_name);
                ETextView imageAppName = view.findViewById(R.id.image_app_name);
                ETextView archiveAppName = view.findViewById(R.id.archive_app_name);
                ETextView apkAppName = view.findViewById(R.id.apk_app_name);
                ETextView textAppName = view.findViewById(R.id.text_app_name);
                ETextView folderAppName = view.findViewById(R.id.folder_app_name);
                ETextView videoAppPkgName = view.findViewById(R.id.video_package_name);
                ETextView audioAppPkgName = view.findViewById(R.id.audio_package_name);
                ETextView imageAppPkgName = view.findViewById(R.id.image_package_name);
                ETextView apkAppPkgName = view.findViewById(R.id.apk_package_name);
                ETextView archiveAppPkgName = view.findViewById(R.id.archive_package_name);
                ETextView textAppPkgName = view.findViewById(R.id.text_package_name);
                ETextView folderAppPkgName = view.findViewById(R.id.folder_package_name);

                // Each row uses the same type code its click handler saves under, so a rebind
                // after a save shows the new choice.
                bindAppInfo(recentRepresentations, audioAppIcon, audioAppName, audioAppPkgName, 3);
                bindAppInfo(recentRepresentations, videoAppIcon, videoAppName, videoAppPkgName, 4);
                bindAppInfo(recentRepresentations, imageAppIcon, imageAppName, imageAppPkgName, 5);
                bindAppInfo(recentRepresentations, apkAppIcon, apkAppName, apkAppPkgName, 96);
                bindAppInfo(recentRepresentations, archiveAppIcon, archiveAppName, archiveAppPkgName, 97);
                bindAppInfo(recentRepresentations, textAppIcon, textAppName, textAppPkgName, 98);
                bindAppInfo(recentRepresentations, folderAppIcon, folderAppName, folderAppPkgName, 99);

                view.findViewById(R.id.select_audio_app).setOnClickListener(v -> {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    // The intent is only used by AppUtils.queryApps to list apps that accept this
                    // MIME type for a file under the download directory; it is not started here.
                    testIntent.setDataAndType(new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectoryPath(),
                            "audio.mp3").getUri(), "audio/*");
                    // The saved choice is preselected; the callback writes whatever it gets, and
                    // the chooser's Reset passes null, which clears the saved app for this type.
                    showAppChooser(taskHost, activity.getString(R.string.select_default_app_to_open_x_files,
                            activity.getString(R.string.audio)), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(3, null), data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(3, data);
                                bindAppInfo(recentRepresentations, audioAppIcon, audioAppName, audioAppPkgName, 3);
                            }, testIntent);
                });

                view.findViewById(R.id.select_video_app).setOnClickListener(v -> {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    testIntent.setDataAndType(new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectoryPath(),
                            "video.mp4").getUri(), "video/*");
                    showAppChooser(taskHost, activity.getString(R.string.select_default_app_to_open_x_files,
                            activity.getString(R.string.video)), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(4, null),
                            data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(4, data);
                                bindAppInfo(recentRepresentations, videoAppIcon, videoAppName, videoAppPkgName, 4);
                            }, testIntent);
                });
                view.findViewById(R.id.select_image_app).setOnClickListener(v -> {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    testIntent.setDataAndType(new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectoryPath(),
                            "image.jpg").getUri(), "image/*");
                    showAppChooser(taskHost, activity.getString(R.string.select_default_app_to_open_x_files,
                            activity.getString(R.string.image)), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(5, null),
                            data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(5, data);
                                bindAppInfo(recentRepresentations, imageAppIcon, imageAppName, imageAppPkgName, 5);
                            }, testIntent);
                });
                view.findViewById(R.id.select_apk_app).setOnClickListener(v -> {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    testIntent.setDataAndType(new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectoryPath(),
                                    "apk.apk").getUri(),
                            "application/vnd.android.package-archive");
                    showAppChooser(taskHost, activity.getString(R.string.select_default_app_to_open_x_files,
                            activity.getString(R.string.apk)), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(96, null),
                            data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(96, data);
                                bindAppInfo(recentRepresentations, apkAppIcon, apkAppName, apkAppPkgName, 96);
                            }, testIntent);
                });
                view.findViewById(R.id.select_archive_app).setOnClickListener(v -> {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    testIntent.setDataAndType(new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectoryPath(),
                            "archive.zip").getUri(), "application/zip");
                    showAppChooser(taskHost, activity.getString(R.string.select_default_app_to_open_x_files,
                            activity.getString(R.string.archive)), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(97, null),
                            data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(97, data);
                                bindAppInfo(recentRepresentations, archiveAppIcon, archiveAppName, archiveAppPkgName, 97);
                            }, testIntent);
                });
                view.findViewById(R.id.select_text_app).setOnClickListener(v -> {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW);
                    testIntent.setDataAndType(new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectoryPath(),
                            "text.txt").getUri(), "text/*");
                    showAppChooser(taskHost, activity.getString(R.string.select_default_app_to_open_x_files,
                            activity.getString(R.string.text)), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(98, null),
                            data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(98, data);
                                bindAppInfo(recentRepresentations, textAppIcon, textAppName, textAppPkgName, 98);
                            }, testIntent);
                });
                // Three view intents with different directory MIME types on the download
                // directory's URI, so apps that accept any of them appear in the chooser.
                view.findViewById(R.id.select_folder_app).setOnClickListener(v -> {
                    Uri dirUri = new StorageFile(DownloadUtils.getPrefs(activity).getDownloadDirectory()).getUri();
                    Intent testIntent1 = new Intent(Intent.ACTION_VIEW);
                    testIntent1.setDataAndType(dirUri, "resource/folder");
                    Intent testIntent2 = new Intent(Intent.ACTION_VIEW);
                    testIntent2.setDataAndType(dirUri, DocumentsContract.Document.MIME_TYPE_DIR);
                    Intent testIntent3 = new Intent(Intent.ACTION_VIEW);
                    testIntent3.setDataAndType(dirUri, "org.openintents.action.VIEW_DIRECTORY");
                    showAppChooser(taskHost, activity.getString(R.string.select_file_explorer_app_to_open_folders), true,
                            DownloadUtils.getPrefs(activity).getDefaultAppPath(99, null),
                            data -> {
                                DownloadUtils.getPrefs(activity).setDefaultAppPath(99, data);
                                bindAppInfo(recentRepresentations, folderAppIcon, folderAppName, folderAppPkgName, 99);
                            }, testIntent1, testIntent2, testIntent3);
                });
                // The title comes from a format string given an empty argument, with whitespace
                // runs collapsed to one space; outside touches and back do not cancel the dialog.
                new MaterialDialog.Builder(activity).canceledOnTouchOutside(false).cancelable(false).title(activity.getString(R.string.select_default_app_to_open_x_files, "").replaceAll("\\s+", " ")).customView(view, true).
                        positiveText(R.string.close).neutralText(R.string.reset).onNeutral((dialog, which) -> {
                    // Reset writes null for all seven types and does not rebind the rows, since
                    // the dialog is dismissed right after.
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(3, null);
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(4, null);
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(5, null);
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(96, null);
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(97, null);
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(98, null);
                    DownloadUtils.getPrefs(activity).setDefaultAppPath(99, null);
                    dialog.dismiss();
                    onComplete.run();
                }).onPositive((dialog, which) -> {
                    dialog.dismiss();
                    onComplete.run();
                }).dismissListener(dialog -> recentRepresentations.clear()).show();
            }
        }.execute();
    }

    /**
     * Looks the saved app for this type up in the cache and asks the preferences when it is not
     * cached; a found representation is cached under its first value. The icon is hidden when
     * there is no drawable. A missing app name, or one equal to the first value, shows only the
     * first value and hides the second line; otherwise both are shown. With no representation at
     * all the row shows "-" with no icon.
     */
    public static void fillAppView(Map<String, RepresentationInfo<String, String, Drawable>> recentRepresentations,
                                   ImageView icon, ETextView appName, ETextView packageViewGone, final int type) {
        RepresentationInfo<String, String, Drawable> repr = recentRepresentations.get(DownloadUtils.orEmpty(DownloadUtils.getPrefs(appName.getContext()).getDefaultAppPath(type, null)));
        if (repr == null) {
            repr = DownloadUtils.getPrefs(appName.getContext()).getAppRepresentation(appName.getContext(), type, null);
        }
        if (repr != null) {
            if (repr.third == null) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageDrawable(repr.third);
                icon.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(repr.first)) {
                recentRepresentations.put(repr.first, repr);
            }
            if (TextUtils.isEmpty(repr.second) || DownloadUtils.isSameText(repr.second, repr.first)) {
                appName.setText(repr.first);
                packageViewGone.setVisibility(View.GONE);
            } else {
                appName.setText(repr.second);
                packageViewGone.setText(repr.first);
                packageViewGone.setVisibility(View.VISIBLE);
            }
        } else {
            icon.setVisibility(View.GONE);
            appName.setText("-");
            packageViewGone.setVisibility(View.GONE);
        }
    }

    /**
     * Posts showPreviewDialog through JsonHelper with zero delay instead of calling it directly.
     */
    public static void postPreviewTask(final Activity activity, boolean isPrivate, String url,
                                       String userAgent, String cookies,
                                       String titleText, Map<String, String> headers,
                                       RequestType requestType, boolean showContentAlways,
                                       String definedReferrer,
                                       final ResultCallback<DownloadInfo> onDownloadAction,
                                       final ResultCallback<Dialog> onOpenNewTabAction,
                                       final IDMDownloadListener listener, final AdBlock adBlocker,
                                       final boolean insertTracker, final boolean isSpecialPreferredClient) {
        JsonHelper.getInstance().postDelayed(() -> showPreviewDialog(activity, isPrivate, url, titleText,
                onDownloadAction, insertTracker, userAgent, isSpecialPreferredClient, requestType, definedReferrer,
                onOpenNewTabAction, listener, adBlocker, showContentAlways), 0);
    }

    /**
     * Queries the apps matching all given intents in the background, then shows a searchable list
     * with the saved package preselected. Select calls onSelect with the chosen package and class
     * only when something is selected; Reset, present only when applyDivider is true, calls
     * onSelect with null; Cancel dismisses without calling back.
     */
    public static void showAppChooser(TaskHost taskHost,
                                      CharSequence header, boolean applyDivider,
                                      String selectedPackageName,
                                      ResultCallback<StringPair> onSelect,
                                      Intent... intents) {
        Activity activity = taskHost.getActivity();
        new LoadingTask<List<App>>(taskHost) {
            @Override
            public List<App> doInBackground() throws Throwable {
                return AppUtils.queryApps(activity, intents);
            }

            @Override
            public void onSuccess2(final List<App> apps) throws Exception {
                View customView = activity.getLayoutInflater().inflate(R.layout.dialog_searchable_list, null);
                EditText input = customView.findViewById(R.id.search);
                RecyclerView listView = customView.findViewById(R.id.list);
                TextView emptyView = customView.findViewById(R.id.noRecord);
                emptyView.setTextColor(DownloadUtils.getTextColor(DownloadUtils.getAppContext()));
                // The adapter receives the empty view so it can show it when the search leaves no
                // rows.
                AppListAdapter httpProxyAdapter = new AppListAdapter(emptyView, apps, selectedPackageName);
                listView.setLayoutManager(new LinearLayoutManager(activity));
                // Item animations are off, so the rows of a new filter result appear at once while
                // typing.
                listView.setItemAnimator(null);
                listView.setAdapter(httpProxyAdapter);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The query is trimmed and lower-cased before it reaches the adapter's
                        // search.
                        httpProxyAdapter.search(s.toString().trim().toLowerCase());
                    }
                });

                new MaterialDialog.Builder(activity).title(header).canceledOnTouchOutside(false).cancelable(false).customView(customView,
                        false).negativeText(R.string.action_cancel).positiveText(R.string.select).
                        neutralText(applyDivider ? activity.getString(R.string.reset) : null).onNegative((dialog, which) -> {
                    dialog.dismiss();
                }).onNeutral((dialog, which) -> {
                    onSelect.run(null);
                    dialog.dismiss();
                }).onPositive((dialog, which) -> {
                    // With no package selected, only a snackbar is shown and onSelect is not
                    // called.
                    if (TextUtils.isEmpty(httpProxyAdapter.getSelectedPackageName())) {
                        SnackbarUtils.show(dialog.getView(), activity.getString(R.string.select_an_option)).show();
                    } else {
                        onSelect.run(httpProxyAdapter.getSelectedPackageAndClassName());
                        dialog.dismiss();
                    }
                }).show();
            }
        }.execute();
    }

    public static void showMediaPreviewForDownload(final Activity activity, boolean isPrivate, String url, String userAgent, String cookies, String titleText, String historyUrl, Map<String, String> headers, boolean showContentAlways, boolean showImage, String definedReferrer, ResultCallback<DownloadInfo> onDownloadAction, boolean insertTracker, boolean isSpecialPreferredClient) {
        openPreview(activity, isPrivate, url, userAgent, cookies, titleText, historyUrl, headers, showImage ? RequestType.image : RequestType.media, showContentAlways, definedReferrer, onDownloadAction,
                null, false, null, null,
                insertTracker, isSpecialPreferredClient);
    }

    public static void showTrackersDialog(final Activity activity, final DownloadInfo info, Runnable onDialogClosed, DismissListener onDialogDismissed) {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_tracker, null, false);
        final MaterialEditText trackerBox = view.findViewById(R.id.tracker_box);
        List<String> tempTrackers = new ArrayList<>();
        if (info.getTorrent().getTrackerUrls() != null) {
            for (String str : info.getTorrent().getTrackerUrls()) {
                if (!tempTrackers.contains(str) && !str.equalsIgnoreCase("REMOVE") && !str.equalsIgnoreCase("ADD")) {
                    tempTrackers.add(str);
                }
            }
        } else {
            Tracker[] defaultTrackers = info.getTorrent().getMergedTrackers(activity);
            if (defaultTrackers != null) {
                for (Tracker tracker : defaultTrackers) {
                    String str = tracker.getUrl();
                    if (!tempTrackers.contains(str) && !str.equalsIgnoreCase("REMOVE") && !str.equalsIgnoreCase("ADD")) {
                        tempTrackers.add(str);
                    }
                }
            }
        }
        // One URL per line, each followed by a newline.
        StringBuilder trackerBuilder = new StringBuilder();
        for (String t : tempTrackers) {
            trackerBuilder.append(t).append("\n");
        }
        trackerBox.setText(trackerBuilder.toString());
        // The temporary list and builder are no longer needed once the text is set.
        tempTrackers.clear();
        trackerBuilder.setLength(0);
        new MaterialDialog.Builder(activity).title(activity.getString(R.string.edit_trackers) + "(" + activity.getString(R.string.one_per_line) + ")").
                negativeText(R.string.action_cancel).positiveText(R.string.action_ok).customView(view, true).onPositive((dialog, which) -> {
            List<String> trackers = new ArrayList<>();
            if (!DownloadUtils.isEmptyText(trackerBox.getText())) {
                // The alternation includes \s+, so any run of whitespace, not only line breaks,
                // separates two trackers.
                String[] lines = trackerBox.getText().toString().split("(\r?\n|\t|\\s+)");
                for (String str : lines) {
                    String str2 = str.trim();
                    if (!DownloadUtils.isBlank(str2) && !trackers.contains(str2)) {
                        trackers.add(str2);
                    }
                }
            }
            // The marker makes "no trackers" an explicit value instead of an empty array.
            if (trackers.size() == 0) {
                trackers.add("REMOVE");
            }
            info.getTorrent().setTrackerUrls(trackers.toArray(new String[0]));
            if (onDialogClosed != null) {
                // Runs only after OK has stored the trackers; the dismiss listener runs on every
                // close.
                onDialogClosed.run();
            }
        }).dismissListener(onDialogDismissed).show();
    }

    /**
     * Lists a torrent's files, as the root tree when the show-all preference is on and as a sorted
     * flat list otherwise, then shows a selection dialog. A null or empty list shows nothing,
     * which is always the case for a non-torrent download. OK starts TorrentFilePriorityTask, the
     * folder checkbox reloads the adapter in tree or flat mode, and the dismiss listener receives
     * the info and the directory view.
     */
    public static void showTorrentFiles(final Activity activity, final DialogInterface dialog, final DownloadInfo info, final TextView directoryView) {
        final boolean showAllFiles = DownloadUtils.getPrefs(activity).isShowAllFiles();
        ResultCallback<List> onList = data1 -> {
            if (data1 != null && data1.size() > 0) {
                View customView = activity.getLayoutInflater().inflate(R.layout.torrent_file_selection_dialog, null, false);
                RecyclerView recyclerView = customView.findViewById(R.id.list);
                CheckBox selectAll = customView.findViewById(R.id.cbSelectAll);
                CheckBox showFolder = customView.findViewById(R.id.cbFolderView);
                MaterialEditText filterBox = customView.findViewById(R.id.search);
                TextView noRecords = customView.findViewById(R.id.noRecords);
                noRecords.setTextColor(DownloadUtils.getTextColor(activity));
                // The adapter is a SingleDownloadDialog used through its TorrentFileAdapter type
                // and is given the filter box and empty view.
                TorrentFileAdapter adapter = new SingleDownloadDialog(data1, true, filterBox, noRecords, info);
                // Tree mode and the checked folder box must match the list source, which is the
                // root tree whenever showAllFiles is on.
                if (showAllFiles) {
                    showFolder.setChecked(true);
                    adapter.treeMode = true;
                }
                recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                recyclerView.setAdapter(adapter);
                selectAll.setOnClickListener(toggleView -> {
                    // When setAllSelected returns false, the checkbox is reset to the adapter's
                    // real state instead of the state just clicked.
                    if (!adapter.setAllSelected(toggleView.getContext(), selectAll.isChecked())) {
                        selectAll.setChecked(adapter.isAllSelected());
                    }
                });

                // Typing in the filter box is routed through a FileNameWatcher tied to the
                // adapter.
                filterBox.addTextChangedListener(new FileNameWatcher(filterBox, adapter));

                new MaterialDialog.Builder(activity).cancelable(false).canceledOnTouchOutside(false).title(activity.getString(R.string.select_files) + "!")
                        .customView(customView, false).
                        onPositive((dialog1, which) -> new TorrentFilePriorityTask(activity, adapter, info, dialog1).execute()).showListener(dialog12 -> showFolder.setOnClickListener(view -> adapter.reload(activity, dialog12, showFolder.isChecked())))
                        .onNegative((dialog12, which) -> dialog12.dismiss()).dismissListener(new TorrentInfoDismissListener(info, directoryView, activity))
                        .positiveText(R.string.action_ok).negativeText(R.string.action_cancel).show();
            }
        };
        // When the dialog or the activity is a TaskHost the list is built on a LoadingTask,
        // preferring the dialog as host; otherwise it is built synchronously on the calling
        // thread.
        if ((activity instanceof TaskHost) || (dialog instanceof TaskHost)) {
            new LoadingTask<List<TorrentFile>>(((TaskHost) (dialog instanceof TaskHost ? dialog : activity))) {
                @Override
                public List<TorrentFile> doInBackground() throws Throwable {
                    // Picks the root tree or the sorted list by the same preference as the
                    // synchronous branch.
                    return info.isTorrentInfo() ? showAllFiles ? info.getTorrent().getRootFiles() : info.getTorrent().getSortedFiles()
                            : new ArrayList<>();
                }

                @Override
                public void onSuccess2(List<TorrentFile> torrentFiles) throws Exception {
                    onList.run(torrentFiles);
                }
            }.execute();
        } else {
            List<TorrentFile> files;
            if (info.isTorrentInfo()) {
                Torrent torrent = info.getTorrent();
                files = showAllFiles ? torrent.getRootFiles() : torrent.getSortedFiles();
            } else {
                files = new ArrayList<>();
            }
            onList.run(files);
        }
    }

    /**
     * Asks for a text size in percent with numeric input of two to three characters, prefilled
     * with the stored size capped at 999 when one is set. Save parses the input (0 when it fails),
     * stores any value below 10 as -1, and passes the stored value to the callback; a value from 0
     * to 9 becomes -1, and 150 stays 150. Preview uses the typed value without saving it.
     */
    public static void showTextSizeDialog(final Activity activity, final ResultCallback<Integer> callback) {
        final int currentTextSize = DownloadUtils.getPrefs(activity).getTextSize();
        new MaterialDialog.Builder(activity).cancelable(false).canceledOnTouchOutside(false).title(activity.getString(R.string.title_text_size) + " %").
                inputType(InputType.TYPE_CLASS_NUMBER).inputRange(2, 3).input(null, currentTextSize > 0 ? String.valueOf(Math.min(currentTextSize, 999)) : null, true, (dialog, input) -> {

        }).positiveText(R.string.action_save).negativeText(R.string.action_cancel).neutralText(R.string.preview).
                onPositive((dialog, which) -> {
                    int textSize = DownloadUtils.parseIntOr(dialog.getInputEditText().getText(), 0);
                    if (textSize < 10) {
                        textSize = -1;
                    }
                    DownloadUtils.getPrefs(activity).setTextSize(textSize, true);
                    if (callback != null) {
                        callback.run(textSize);
                    }
                    dialog.dismiss();
                }).onNegative((dialog, which) -> {
            dialog.dismiss();
        }).onNeutral((dialog, which) -> {
            // The preview gets the raw parsed value; showTextSizePreview treats zero or less as
            // 100 and caps larger values at 999.
            showTextSizePreview(activity, DownloadUtils.parseIntOr(dialog.getInputEditText().getText(), 0));
        }).show();
    }

    /**
     * Shows two WebViews side by side: one at the default zoom and one at the given percent, with
     * 100 used for zero or less and 999 as the cap. Content is loaded when the dialog shows, and
     * both views are torn down on dismiss. Any failure while building shows its message instead of
     * the dialog.
     */
    public static void showTextSizePreview(final Activity activity, final int textSize) {
        try {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_webview_text_size_preview, null);
            WebView webView = view.findViewById(R.id.normalText);
            WebView webViewPreview = view.findViewById(R.id.zoomedText);
            boolean isDarkTheme = DownloadUtils.isDarkTheme(activity);
            Integer background = DownloadUtils.getPrefs(activity).getThemeBackground();
            // Stays null unless one of the branches below sets it; null means the text is written
            // without a colour span.
            String textColor = null;
            // With no stored background, the dialog's md_background_color attribute is used,
            // falling back to colorBackgroundFloating.
            if (background == null || background == 0) {
                background = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(activity, R.attr.md_background_color,
                        com.afollestad.materialdialogs.util.DialogUtils.resolveColor(activity, idm.internet.download.manager.adm.lite.R.attr.colorBackgroundFloating));
                if (isDarkTheme) {
                    textColor = "white";
                }
            } else if (DownloadUtils.isLightColor(background)) {
                textColor = "white";
            }
            // A failed background colour only affects looks, so it is ignored.
            try {
                view.findViewById(R.id.previewLayout).setBackgroundColor(background);
                webView.setBackgroundColor(background);
                webViewPreview.setBackgroundColor(background);
            } catch (Exception ignore) {
            }
            int previouslySetTextSize = 100;
            if (textSize > 0) {
                previouslySetTextSize = Math.min(textSize, 999);
            }
            // Text zoom is a percentage, so 150 draws text at one and a half times the default
            // size.
            webViewPreview.getSettings().setTextZoom(previouslySetTextSize);
            String finalTextColor = textColor;
            int finalPreviouslySetTextSize = previouslySetTextSize;
            new MaterialDialog.Builder(activity).title(R.string.preview).autoDismiss(true).customView(view, false)
                    .positiveText(R.string.close).showListener(dialog -> {
                        // Each view gets its own reveal client, installed just before its content
                        // is loaded.
                        webView.setWebViewClient(new WebViewRevealClient(webView));
                        webViewPreview.setWebViewClient(new WebViewRevealClientCopy(webViewPreview));
                        if (!TextUtils.isEmpty(finalTextColor)) {
                            webView.loadData("<!DOCTYPE html><html><body>" + "<span style='color:" + finalTextColor + ";'>" + activity.getString(R.string.title_text_size) + " - " + activity.getString(R.string.agent_default) + "</span>" + "</body></html>", "text/html", null);
                            webViewPreview.loadData("<!DOCTYPE html><html><body>" + "<span style='color:" + finalTextColor + ";'>" + activity.getString(R.string.title_text_size) + " - " + finalPreviouslySetTextSize + "%" + "</span>" + "</body></html>", "text/html", null);
                        } else {
                            webView.loadData("<!DOCTYPE html><html><body>" + activity.getString(R.string.title_text_size) + " - " + activity.getString(R.string.agent_default) + "</body></html>", "text/html", null);
                            webViewPreview.loadData("<!DOCTYPE html><html><body>" + activity.getString(R.string.title_text_size) + " - " + finalPreviouslySetTextSize + "%" + "</body></html>", "text/html", null);
                        }
                    }).dismissListener(dialog -> {
                        // Each WebView is torn down in its own try so a failure on the first does
                        // not skip the second; destroy runs only from JELLY_BEAN_MR2 up.
                        try {
                            webView.stopLoading();
                            webView.onPause();
                            webView.clearHistory();
                            webView.setVisibility(View.GONE);
                            webView.removeAllViews();
                            webView.destroyDrawingCache();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                webView.destroy();
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            webViewPreview.stopLoading();
                            webViewPreview.onPause();
                            webViewPreview.clearHistory();
                            webViewPreview.setVisibility(View.GONE);
                            webViewPreview.removeAllViews();
                            webViewPreview.destroyDrawingCache();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                webViewPreview.destroy();
                            }
                        } catch (Throwable ignored) {
                        }
                    }).show();
        } catch (Throwable error) {
            DownloadUtils.showError(activity, error.getMessage());
        }
    }

    /**
     * Shows a file-name editor prefilled with the download's name; Reset empties the field and
     * Cancel dismisses. OK is handled by RenameClickListener, which receives the editor, the info,
     * the host, the name callback and the done callback. The callers here return null from the
     * name callback on success and an error message on failure.
     */
    public static void showRenameDialog(final TaskHost di, final DownloadInfo info, final CharSequence title,
                                        final CharSequence positive, final FileNameCallback<String, String> tv,
                                        final ResultCallback<String> done) {
        final Activity activity = di.getActivity();
        final FileNameView fileNameView = (FileNameView) activity.getLayoutInflater().inflate(R.layout.layout_filename, null);
        fileNameView.setFileName(info.getFileName());
        new MaterialDialog.Builder(activity).title(title).cancelable(false).canceledOnTouchOutside(false).customView(fileNameView, true).
                neutralText(R.string.reset).positiveText(positive).negativeText(R.string.action_cancel).onNegative((dialog, which) -> dialog.dismiss())
                .onNeutral((dialog, which) -> {
                    fileNameView.setFileName("");
                }).onPositive(new RenameClickListener(fileNameView, activity, info, di, tv, done)).show();
    }

    /**
     * Renames a download's file and stores the new name. A completed download is renamed on disk;
     * the paths collected from the old location are passed to DownloadUtils.deleteFiles and the
     * old name is deleted only after the rename and store update succeed. An unfinished download
     * is renamed on disk only when its file exists; otherwise only the stored name changes. The
     * returned message is null on success.
     */
    public static void showRenameFile(final TaskHost di, final DownloadInfo info, final ResultCallback<String> done) {
        final Activity activity = di.getActivity();
        showRenameDialog(di, info, activity.getString(R.string.rename_file) + "!", activity.getString(R.string.action_rename),
                newFileName -> {
                    String errorMessage = null;
                    try {
                        if (info.isCompleted()) {
                            String oldFileName = info.getFileName();
                            StorageFile file1 = new StorageFile(info.getFolder(), info.getFileName());
                            List<String> paths = new ArrayList<>();
                            DownloadUtils.collectFiles(file1.getFile(), paths);
                            // A rename that returns false changes nothing and reports the generic
                            // error.
                            if (file1.renameTo(newFileName)) {
                                info.setFileName(newFileName);
                                DownloadManager.getInstance().getStore().update(info);
                                DownloadUtils.deleteFiles(paths);
                                new StorageFile(info.getFolder(), oldFileName).delete();
                            } else {
                                errorMessage = activity.getString(R.string.some_error_occurred_try_again);
                            }
                            paths.clear();
                        } else {
                            StorageFile file1 = new StorageFile(info.getFolder(), info.getFileName());
                            // A missing file is not an error: the stored name changes and the file
                            // is created later under it.
                            if (file1.exists() && !file1.renameTo(newFileName)) {
                                errorMessage = activity.getString(R.string.some_error_occurred_try_again);
                            } else {
                                info.setFileName(newFileName);
                                DownloadManager.getInstance().getStore().update(info);
                            }
                        }
                    } catch (Throwable error1) {
                        // Any exception becomes the returned message, falling back to the generic
                        // text when it has none.
                        errorMessage = DownloadUtils.orDefault(error1.getMessage(), activity.getString(R.string.some_error_occurred_try_again));
                    }
                    return errorMessage;
                }, done);
    }

    /**
     * Opens a setting found by the settings search at its page. Entries with an activity class
     * open that activity. Browser fragments open in SettingsActivity with code 148, and
     * download-manager fragments in IDMSettingsActivity with code 122.
     */
    public static void openSetting(Activity activity, AppSettingInfo item) {
        final Bundle args = new Bundle();
        // The item itself travels as a parcelable inside the fragment arguments; the
        // direct-activity branch does not pass it.
        args.putParcelable("ext_app_setting", item);
        if (item.getTargetActivity() != null) {
            activity.startActivity(new Intent(activity, item.getTargetActivity()));
        } else if (item.isBrowserSetting()) {
            activity.startActivityForResult(new Intent(activity, SettingsActivity.class)
                    .putExtra(":android:show_fragment", item.getFragmentName()).putExtra(":android:show_fragment_args", args), 148);
        } else {
            activity.startActivityForResult(new Intent(activity, IDMSettingsActivity.class)
                    .putExtra(":android:show_fragment", item.getFragmentName()).putExtra(":android:show_fragment_args", args), 122);
        }
    }

    /**
     * Builds one flat list from the download-manager pages and the browser pages: for each page
     * one entry naming the page, plus every keyed entry parsed from its XML. Download-manager
     * entries are created with addToHead false and browser entries with true. Choosing a row opens
     * it through openSetting. Any failure while building shows the error message and no dialog.
     */
    public static void showSettingsSearch(final Activity activity, boolean showIdm, boolean showWeb) {
        try {
            List<AppSettingInfo> pairs = new ArrayList<>();
            if (showIdm) {
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.GENERAL_FRAGMENT, activity.getString(R.string.settings_general), activity.getApplicationContext().getString(R.string.settings_general)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.AUTOMATION_FRAGMENT, activity.getString(R.string.automation), activity.getApplicationContext().getString(R.string.automation)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.NOTIFICATION_FRAGMENT, activity.getString(R.string.notification_settings), activity.getApplicationContext().getString(R.string.notification_settings)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.RETRY_FRAGMENT, activity.getString(R.string.retry_settings), activity.getApplicationContext().getString(R.string.retry_settings)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.PROXY_FRAGMENT, activity.getString(R.string.proxy_settings), activity.getApplicationContext().getString(R.string.proxy_settings)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.TORRENT_FRAGMENT, activity.getString(R.string.torrent_settings), activity.getApplicationContext().getString(R.string.torrent_settings)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.ADVANCE_FRAGMENT, activity.getString(R.string.settings_advanced), activity.getApplicationContext().getString(R.string.settings_advanced)));
                pairs.add(new AppSettingInfo(false, IDMSettingsActivity.OVERLAY_FRAGMENT, activity.getString(R.string.overlay_notification_window), activity.getApplicationContext().getString(R.string.overlay_notification_window)));
                // From Android N up, the general page is read from a different XML file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.GENERAL_FRAGMENT, R.xml.pref_general_n, false));
                } else {
                    pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.GENERAL_FRAGMENT, R.xml.pref_general, false));
                }
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.AUTOMATION_FRAGMENT, R.xml.pref_automation, false));
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.NOTIFICATION_FRAGMENT, R.xml.pref_notification, false));
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.RETRY_FRAGMENT, R.xml.pref_retry, false));
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.PROXY_FRAGMENT, R.xml.pref_proxy, false));
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.TORRENT_FRAGMENT, R.xml.pref_torrent, false));
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.ADVANCE_FRAGMENT, R.xml.pref_advanced, false));
                pairs.addAll(loadSettingsFromXml(activity, IDMSettingsActivity.OVERLAY_FRAGMENT, R.xml.pref_overlay, false));
            }
            if (showWeb) {
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_GENERAL_FRAGMENT_NAME, activity.getString(R.string.settings_general), activity.getApplicationContext().getString(R.string.settings_general)));
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_BOOKMARK_FRAGMENT_NAME, activity.getString(R.string.bookmark_settings), activity.getApplicationContext().getString(R.string.bookmark_settings)));
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_DISPLAY_FRAGMENT_NAME, activity.getString(R.string.settings_display), activity.getApplicationContext().getString(R.string.settings_display)));
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME, activity.getString(R.string.settings_privacy), activity.getApplicationContext().getString(R.string.settings_privacy)));
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME, activity.getString(R.string.website_permissions), activity.getApplicationContext().getString(R.string.website_permissions)));
                // This entry names an activity class instead of a fragment, so openSetting starts
                // that activity directly.
                pairs.add(new AppSettingInfo(true, WebsiteSettingsListActivity.class, activity.getString(R.string.site_settings_list), activity.getApplicationContext().getString(R.string.site_settings_list)));
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME, activity.getString(R.string.accessibility_settings), activity.getApplicationContext().getString(R.string.accessibility_settings)));
                pairs.add(new AppSettingInfo(true, SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME, activity.getString(R.string.settings_advanced), activity.getApplicationContext().getString(R.string.settings_advanced)));
                pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_GENERAL_FRAGMENT_NAME, R.xml.preference_general, true));
                pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_BOOKMARK_FRAGMENT_NAME, R.xml.preference_bookmarks, true));
                pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_DISPLAY_FRAGMENT_NAME, R.xml.preference_display, true));
                pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME, R.xml.preference_privacy, true));
                pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME, R.xml.preference_website_permissions, true));
                pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME, R.xml.preference_accessibility, true));
                // From Android 10 up, the advanced browser page is read from its own XML variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME, R.xml.preference_advanced_q, true));
                } else {
                    pairs.addAll(loadSettingsFromXml(activity, SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME, R.xml.preference_advanced, true));
                }
            }
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_searchable_list, null);
            EditText input = view.findViewById(R.id.search);
            RecyclerView listView = view.findViewById(R.id.list);
            TextView emptyView = view.findViewById(R.id.noRecord);
            emptyView.setTextColor(DownloadUtils.getTextColor(DownloadUtils.getAppContext()));
            // The adapter gets the empty view and the theme flag; its click callback opens the
            // chosen entry.
            SettingsSearchAdapter httpProxyAdapter = new SettingsSearchAdapter(emptyView, pairs, DownloadUtils.isDarkTheme(activity), (position, item) -> openSetting(activity, item));
            listView.setItemAnimator(null);
            listView.setLayoutManager(new LinearLayoutManager(activity));
            listView.setAdapter(httpProxyAdapter);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The query is trimmed and lower-cased before it reaches the adapter.
                    httpProxyAdapter.search(s.toString().trim().toLowerCase());
                }
            });

            new MaterialDialog.Builder(activity).title(R.string.settings_search).cancelable(false).customView(view,
                    false).positiveText(R.string.close).show();
        } catch (Throwable error) {
            DownloadUtils.showError(activity, error.getMessage());
        }
    }

    /**
     * Shows a single-choice list of tile actions for one quick-settings tile. Button ids 3, 4 and
     * 5 select the secondary, third and fourth tile, and any other id the primary; this sets the
     * title, the service class and the tag passed on. The header icon opens icon and label editing
     * through onTileItemClick. Save needs a selected row and starts ShortcutUpdateTask; Cancel
     * only dismisses.
     */
    public static <T extends Activity & ActivityResultHost & TaskHost> void showTileChooser(final T activity, int buttonId, Runnable onSelect) {
        final List<TileAction> tileNames = buildTileList(activity);
        int selection = DownloadUtils.getPrefs(activity).getTileSelection(buttonId);
        int selectionIndex = -1;
        // Maps the saved action id to its list index, since ids are not list positions; a negative
        // id or one missing from this API level's list leaves the index at -1, so no row starts
        // selected.
        if (selection >= 0) {
            for (int i = 0; i < tileNames.size(); i++) {
                if (tileNames.get(i).getId() == selection) {
                    selectionIndex = i;
                    break;
                }
            }
        }
        String confirmTag0;
        String confirmTag;
        Class iconClass;
        if (buttonId == 3) {
            confirmTag0 = activity.getString(R.string.secondary);
            iconClass = IDMTileServiceSecondary.class;
            confirmTag = "tile2info";
        } else if (buttonId == 4) {
            confirmTag0 = activity.getString(R.string.third);
            iconClass = IDMTileServiceTertiary.class;
            confirmTag = "tile3info";
        } else if (buttonId == 5) {
            confirmTag0 = activity.getString(R.string.fourth);
            iconClass = IDMTileServiceQuaternary.class;
            confirmTag = "tile4info";
        } else {
            confirmTag0 = activity.getString(R.string.primary);
            iconClass = IDMTileServicePrimary.class;
            confirmTag = "tile1info";
        }
        // Shared by the icon-edit flow and the save task, so a tile fetched or edited through the
        // header icon is the one ShortcutUpdateTask receives.
        AtomicReference customTile = new AtomicReference<>();
        new MaterialDialog.Builder(activity).canceledOnTouchOutside(false).cancelable(false).title(activity.getString(R.string.select_x_tile_action, confirmTag0)).
                iconRes(DownloadUtils.isDarkTheme(activity) ? R.drawable.ic_action_edit_regular_dark : R.drawable.ic_action_edit_regular_light).showListener(shown -> {
                    MaterialDialog dialog = (MaterialDialog) shown;
                    // The selection passed here is the id captured when the chooser opened;
                    // onTileItemClick replaces it with the selected row's id when a row is
                    // selected.
                    dialog.getIconView().setOnClickListener(itemView -> onTileItemClick(tileNames, selection, activity, confirmTag0, customTile, confirmTag, buttonId, dialog, itemView));
                }).
                items(tileNames).itemsCallbackSingleChoice(selectionIndex, (dialog, itemView, position, text) -> true)
                .positiveText(R.string.action_save).negativeText(R.string.action_cancel).
                onNegative((dialog, which) -> {
                    dialog.dismiss();
                }).onPositive((dialog, which) -> {
            if (dialog.getSelectedIndex() == -1) {
                SnackbarUtils.show(dialog.getView(), R.string.select_an_option, -1).show();
            } else {
                new ShortcutUpdateTask(DialogTaskHost.of(dialog), tileNames, dialog, activity, confirmTag, customTile, iconClass, buttonId, onSelect).execute();
            }
        }).show();
    }

    /**
     * Fills the switches and number fields from the stored ad-block settings and saves them with
     * SaveSettingsTask, which also receives the updateAdBlock flag. The generic cosmetic switch is
     * usable only while cosmetic filters are on, and the interval field only while auto update is
     * on. Intervals and part counts of zero or less leave their fields empty.
     */
    public static void showAdBlockFilterSettings(final Activity activity, final AtomicBoolean updateAdBlock) {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_adblocker_filter_settings, null);
        final ESwitch useHostsToBlock = view.findViewById(R.id.use_hosts_to_block_website);
        final ESwitch enableCosmeticFilters = view.findViewById(R.id.enable_cosmetic_filters);
        final ESwitch enableGenericCFilters = view.findViewById(R.id.enable_generic_cosmetic_filters);
        final ESwitch enableIframeCache = view.findViewById(R.id.enable_cache_iframe_urls);
        final ESwitch saveRawLines = view.findViewById(R.id.save_raw_filter_lines);
        final ESwitch enableAutoUpdate = view.findViewById(R.id.enable_auto_update);
        final EditText autoUpdateInterval = view.findViewById(R.id.auto_update_interval);
        final EditText numberOfParts = view.findViewById(R.id.number_of_parts);
        AdBlockSettings bookmarkFolder = DownloadUtils.getAdBlockSettings(DownloadUtils.getAppContext());
        useHostsToBlock.setChecked(bookmarkFolder.useHostsToBlock());
        enableCosmeticFilters.setChecked(bookmarkFolder.isCosmeticEnabled());
        enableGenericCFilters.setChecked(bookmarkFolder.isGenericCosmeticEnabled());
        enableGenericCFilters.setEnabled(bookmarkFolder.isCosmeticEnabled());
        enableIframeCache.setChecked(bookmarkFolder.isCacheIframeEnabled());
        saveRawLines.setChecked(bookmarkFolder.isSaveRawLines());
        enableAutoUpdate.setChecked(bookmarkFolder.isAutoUpdateEnabled());
        autoUpdateInterval.setEnabled(bookmarkFolder.isAutoUpdateEnabled());
        if (bookmarkFolder.getAutoUpdateInterval() > 0) {
            autoUpdateInterval.setText(String.valueOf(bookmarkFolder.getAutoUpdateInterval()));
        }
        if (bookmarkFolder.getNumberOfParts() > 0) {
            numberOfParts.setText(String.valueOf(bookmarkFolder.getNumberOfParts()));
        }
        // These listeners keep the dependent controls in step with later toggles; the initial
        // enabled states are set explicitly above.
        enableAutoUpdate.setOnCheckedChangeListener((v, isChecked) -> autoUpdateInterval.setEnabled(isChecked));
        enableCosmeticFilters.setOnCheckedChangeListener((v, isChecked) -> enableGenericCFilters.setEnabled(isChecked));
        final AdBlockSettings filterSettings = bookmarkFolder;
        new MaterialDialog.Builder(activity).title(R.string.filter_settings).canceledOnTouchOutside(false).cancelable(false).
                customView(view, false).positiveText(R.string.action_save).negativeText(R.string.action_cancel).onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((dialog, which) -> new SaveSettingsTask(DialogTaskHost.of(dialog), filterSettings, saveRawLines, updateAdBlock, useHostsToBlock,
                        enableCosmeticFilters, enableGenericCFilters, enableIframeCache, enableAutoUpdate, autoUpdateInterval, numberOfParts, dialog).execute()).show();
    }

    /**
     * Lets the user select and reorder the context menu items. Save stores the list only when at
     * least one item is selected and passes null otherwise; cancel changes nothing.
     */
    public static void showReorderMenu(final Activity activity, boolean isMain) {
        List actualItems = AppUtils.buildContextMenu(activity, AppUtils.getDefaultMenuMap(activity));
        new ReorderableSelectableDialog<>(activity, actualItems, isMain, true, true, true, activity.getString(
                R.string.select_reorder_menu_items), new ReorderableSelectableDialog.Callback<DownloadMenuItem>() {
            @Override
            public void onSave(List<DownloadMenuItem> items) {
                boolean changed = false;
                for (DownloadMenuItem menuItem : items) {
                    if (menuItem.isSelected()) {
                        changed = true;
                        break;
                    }
                }
                AppUtils.saveMenuItems(activity, changed ? items : null);
            }

            @Override
            public void onCancel() {
                // No implementation
            }
        }).show();
    }

    /**
     * Edits copies of the home tabs so the originals stay intact for comparison. Save counts as a
     * change when the size differs or any index has a different key, selection or position. Only
     * on a change are the tab order JSON and the home-tab flag stored and the callback's onSave
     * called; cancel goes straight to the callback's onCancel.
     */
    public static void showHomeTabsReorder(final Activity activity, final ReorderableSelectableDialog.Callback<DownloadTab> callback) {
        final List<DownloadTab> tabs = AppUtils.getDownloadTabs(activity);
        List tabNames = new ArrayList<>(tabs.size());
        for (DownloadTab tab : tabs) {
            tabNames.add(tab.copy());
        }
        new ReorderableSelectableDialog<>(activity, tabNames, DownloadUtils.isDarkTheme(activity), true, false, false, activity.getString(
                R.string.customize_home_tabs), new ReorderableSelectableDialog.Callback<DownloadTab>() {
            @Override
            public void onSave(List<DownloadTab> items) {
                // Comparison is positional against the original tabs, so a reorder that puts other
                // keys at the same indexes counts as a change.
                boolean changed = tabs.size() != items.size();
                if (!changed) {
                    for (int I = 0; I < tabs.size(); I++) {
                        DownloadTab tab1 = tabs.get(I);
                        DownloadTab tab2 = items.get(I);
                        if (!tab1.getKey().equals(tab2.getKey()) || tab1.isSelected() != tab2.isSelected() || tab1.getPosition() != tab2.getPosition()) {
                            changed = true;
                            break;
                        }
                    }
                }
                if (changed) {
                    // The home-tab flag follows the selection of the tab with key "8", and stays
                    // false when no tab has that key.
                    boolean enabled = false;
                    for (DownloadTab tab : items) {
                        if (tab.getKey().equals("8")) {
                            enabled = tab.isSelected();
                            break;
                        }
                    }
                    DownloadUtils.getPrefs(activity).setTabOrder(AppUtils.getTabOrderJson(items), true);
                    DownloadUtils.getPrefs(activity).setHomeTabEnabled(enabled, true);
                    callback.onSave(items);
                }
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        }).show();
    }

    /**
     * Asks what to do with a download that already exists. With showStartAndCancel there are five
     * options ending in overwrite and open file, otherwise four ending in redownload. OK
     * dispatches on the selected index: 0 to DeleteDownloadTask, 1 to AddDownloadTask, 2 to the
     * rename flow, 3 to StartDownloadTask, and any other index to closing. The title depends on
     * showConflictingLink, and outside preview the header icon opens the general settings at the
     * duplicate-action preference.
     */
    public static void showDownloadConflictDialog(final TaskHost di, boolean showConflictingLink, final DownloadInfo fileInfo,
                                                  final List<ThreadInfo> infoList, final boolean showStartAndCancel,
                                                  boolean videoInfo, boolean audioInfo, boolean showStartImmediate,
                                                  boolean clearInstance, Runnable changeAsync,
                                                  boolean hideDoNothingOption, boolean dialogForPreview) {
        final Activity activity = di.getActivity();
        String[] options = showStartAndCancel ? new String[]{activity.getString(R.string.do_nothing),
                activity.getString(R.string.add_duplicate_file),
                activity.getString(R.string.rename_file_and_download),
                activity.getString(R.string.overwrite_file_remove_download),
                activity.getString(R.string.open_file)} : new String[]{
                activity.getString(R.string.do_nothing),
                activity.getString(R.string.add_duplicate_file),
                activity.getString(R.string.rename_file_and_download),
                activity.getString(R.string.redownload_file_remove_download)};
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).canceledOnTouchOutside(false)
                .icon(!dialogForPreview ? ContextCompat.getDrawable(activity, DownloadUtils.isDarkTheme(activity) ? R.drawable.ic_action_settings_small_dark :
                                R.drawable.ic_action_settings_small_light) : null).showListener(shown -> {
                    MaterialDialog dialog = (MaterialDialog) shown;
                    dialog.getIconView().setOnClickListener(itemView -> {
                            Bundle args = new Bundle();
                            AppSettingInfo item = new AppSettingInfo();
                            // The item carries only a position, and the settings fragment receives
                            // it under the same key openSetting uses; request code 122 matches
                            // openSetting's download-manager branch.
                            item.setPosition(IDMSettingsActivity.GeneralPreferenceFragment.DUPLICATE_ACTION_POSITION);
                            args.putParcelable("ext_app_setting", item);
                            activity.startActivityForResult(new Intent(activity, IDMSettingsActivity.class)
                                    .putExtra(":android:show_fragment", IDMSettingsActivity.GENERAL_FRAGMENT)
                                    .putExtra(":android:show_fragment_args", args), 122);
                        });
                }).cancelable(false).title(showConflictingLink ? R.string.download_exists : R.string.file_exists);
        // The note is shown whenever the five-option layout is used or the title is about an
        // existing file.
        if (showStartAndCancel || !showConflictingLink) {
            builder.content(DownloadUtils.colorText(activity.getString(R.string.note_download_link_exists_but_file_doesnt_exist),
                        DownloadUtils.getTextColor(activity)));
        }
        // Row 0 starts selected, so OK always has an index unless the selection is cleared.
        builder.items(options).itemsCallbackSingleChoice(0, (dialog, itemView, index, text) -> false).
                positiveText(R.string.action_ok).negativeText(R.string.action_cancel).onNegative((dialog, which) -> {
                    dialog.dismiss();
                }).onPositive((dialog, which) -> {
                    try {
                        int position = dialog.getSelectedIndex();
                        if (position == 0) {
                            new DeleteDownloadTask(di, fileInfo, hideDoNothingOption, changeAsync, dialog, di).execute();
                        } else if (position == 1) {
                            new AddDownloadTask(di, fileInfo, videoInfo, audioInfo, infoList, showStartImmediate,
                                    changeAsync, clearInstance, activity, dialog, di).execute();
                        } else if (position == 2) {
                            // Rename and download: resets the download, sets the new name, removes
                            // its stored threads, saves the credentials when videoInfo is set,
                            // saves the info with the thread list, and starts it when
                            // showStartImmediate is set. Any failure becomes the returned message.
                            showRenameDialog(di, fileInfo, activity.getString(R.string.rename_file_and_download) + "!",
                                    activity.getString(showStartImmediate ? R.string.action_download : R.string.add),
                                    newFileName -> {
                                        try {
                                            fileInfo.resetDownload(false, false).setFileName(newFileName);
                                            try {
                                                // Old thread rows are removed by key before the save
                                                // below, so parts recorded under the old name are
                                                // not reused; a failure here is ignored.
                                                DownloadManager.getInstance().getStore().deleteThreadsByTag(fileInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            if (videoInfo) {
                                                try {
                                                    DownloadManager.getInstance().getStore().saveCredentials(0L, DownloadUtils.getHost(fileInfo.getUrl()),
                                                            fileInfo.getUsername(), fileInfo.getPassword(), audioInfo, true, true);
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                            DownloadManager.getInstance().getStore().save(fileInfo, infoList);
                                            if (showStartImmediate) {
                                                DownloadService.startDownload(DownloadUtils.getAppContext(), fileInfo, false);
                                            }
                                        } catch (Throwable error) {
                                            return DownloadUtils.orDefault(error.getMessage(), activity.getString(R.string.some_error_occurred_try_again));
                                        }
                                        return null;
                                    }, errorMessage -> {
                                        if (TextUtils.isEmpty(errorMessage)) {
                                            if (changeAsync != null) {
                                                changeAsync.run();
                                            }
                                            if (clearInstance && !DownloadUtils.getPrefs(DownloadUtils.getAppContext()).isNotificationDisabled()) {
                                                DownloadUtils.showToast(DownloadUtils.getAppContext(), activity.getString(showStartImmediate
                                                        ? R.string.downloading_file : R.string.added_file, fileInfo.getFileName()));
                                            }
                                            closeDialog(dialog, di);
                                        } else {
                                            DownloadUtils.showError(activity, errorMessage);
                                        }
                                    });
                        } else if (position == 3) {
                            StartDownloadTask t = new StartDownloadTask(di, fileInfo, videoInfo, audioInfo,
                                    infoList, showStartImmediate, changeAsync,
                                    clearInstance, activity, dialog, di);
                            t.execute();
                        } else {
                            // With the do-nothing option hidden, the change callback runs here
                            // before the dialog closes.
                            if (hideDoNothingOption && changeAsync != null) {
                                changeAsync.run();
                            }
                            // Open the existing file
                            if (position == 4 && options.length >= 5) {
                                DownloadUtils.openFile(activity, fileInfo);
                            }
                            closeDialog(dialog, di);
                        }
                    } catch (Throwable error) {
                        DownloadUtils.showError(activity, error.getMessage());
                    }
                }).show();
    }

    /**
     * Does nothing without a dialog; otherwise runs ExistingLinkLoader with that dialog as both
     * task host and target.
     */
    public static void loadExistingLink(final Activity activity, final MaterialDialog fi, final DownloadInfo fileInfo, List<ThreadInfo> infoList, boolean hideDoNothingOption) {
        if (fi == null) {
            return;
        }
        new ExistingLinkLoader(DialogTaskHost.of(fi), activity, fileInfo, hideDoNothingOption, infoList, fi).execute();
    }

    /**
     * Edits the left and right navigation gesture overrides and their edge percentages. Both
     * percentage fields use the same PortFilter instance, and a stored percent of zero or less
     * leaves its field empty. Save parses the trimmed text and stores all four values; Reset
     * restores the defaults; both then run dismissRunnable, while Cancel does not.
     */
    public static void showNavigationGestureDialog(Activity activity, Runnable dismissRunnable) {
        final View overrideView = activity.getLayoutInflater().inflate(R.layout.dialog_navigation_gesture_override, null);
        final ESwitch overrideLeft = overrideView.findViewById(R.id.left_top_to_bottom);
        final ESwitch overrideRight = overrideView.findViewById(R.id.right_top_to_bottom);
        final MaterialEditText edgePercentageLeft = overrideView.findViewById(R.id.left_percentage);
        final MaterialEditText edgePercentageRight = overrideView.findViewById(R.id.right_percentage);
        PortFilter filter = new PortFilter();
        edgePercentageLeft.setFilters(new InputFilter[]{filter});
        edgePercentageRight.setFilters(new InputFilter[]{filter});
        overrideLeft.setChecked(DownloadUtils.getPrefs(activity).isLeftGestureOverride());
        edgePercentageLeft.setText(DownloadUtils.getPrefs(activity).getLeftGesturePercent() > 0 ?
                String.valueOf(DownloadUtils.getPrefs(activity).getLeftGesturePercent()) : null);
        overrideRight.setChecked(DownloadUtils.getPrefs(activity).isRightGestureOverride());
        edgePercentageRight.setText(DownloadUtils.getPrefs(activity).getRightGesturePercent() > 0 ?
                String.valueOf(DownloadUtils.getPrefs(activity).getRightGesturePercent()) : null);
        new MaterialDialog.Builder(activity).title(R.string.override_system_navigation_gesture).cancelable(false).
                negativeText(R.string.action_cancel).
                positiveText(R.string.action_save).neutralText(R.string.reset).customView(overrideView, true).onPositive((dialog, which) -> {
                    DownloadUtils.getPrefs(activity).setGestureOverride(overrideLeft.isChecked(), DownloadUtils.parseInt(edgePercentageLeft.getText().toString().trim()),
                            overrideRight.isChecked(), DownloadUtils.parseInt(edgePercentageRight.getText().toString().trim()), true);
                    dismissRunnable.run();
                }).onNeutral((dialog, which) -> {
                    DownloadUtils.getPrefs(activity).resetGestureOverride(true);
                    dismissRunnable.run();
                }).show();
    }

    /**
     * Edits the move-files-on-completion options. The disable switch's listener is attached before
     * the switch is set from preferences, so restoring a checked state also disables the other
     * controls. Save validates the path and writes every key; the browse button opens a folder
     * picker under request code 140, whose result the show listener writes into the location
     * field.
     */
    public static <T extends Activity & ActivityResultHost> void showMoveFilesDialog(final T activity, final Runnable dismissRunnable) {
        final View overrideView = activity.getLayoutInflater().inflate(R.layout.dialog_move_files_download_finish, null);
        final ESwitch disabled = overrideView.findViewById(R.id.disable);
        final EditText location = overrideView.findViewById(R.id.location);
        final View browseButton = overrideView.findViewById(R.id.fmDestBrowse);
        final CheckBox cbDisableCataloging = overrideView.findViewById(R.id.disable_cataloguing);
        final CheckBox moveNonTorrent = overrideView.findViewById(R.id.enable_move_non_torrent);
        final CheckBox moveTorrent = overrideView.findViewById(R.id.enable_move_torrent);
        final CheckBox differentStorageOnly = overrideView.findViewById(R.id.different_storage);
        disabled.setOnCheckedChangeListener((v, isChecked) -> {
            location.setEnabled(!isChecked);
            browseButton.setEnabled(!isChecked);
            moveNonTorrent.setEnabled(!isChecked);
            moveTorrent.setEnabled(!isChecked);
            differentStorageOnly.setEnabled(!isChecked);
            cbDisableCataloging.setEnabled(!isChecked);
        });
        // The disable switch is set only when the preference key exists; otherwise it keeps its
        // layout default.
        if (DownloadUtils.getPrefsStore(activity).hasKey("idm_pref_move_files_download_finish")) {
            disabled.setChecked(!DownloadUtils.getPrefsStore(activity).getBoolean("idm_pref_move_files_download_finish"));
        }
        // Without its own cataloguing value, the general disable-cataloguing preference is used as
        // the default.
        cbDisableCataloging.setChecked(DownloadUtils.getPrefsStore(activity).getBoolean("idm_pref_move_file_disable_cataloguing",
                DownloadUtils.getPrefsStore(activity).getBoolean("idm_pref_disable_cataloguing")));
        differentStorageOnly.setChecked(DownloadUtils.getPrefsStore(activity).getBoolean("idm_pref_move_files_different_storage", true));
        moveNonTorrent.setChecked(DownloadUtils.getPrefsStore(activity).getBoolean("idm_pref_move_files_download_finish_non_torrent", true));
        moveTorrent.setChecked(DownloadUtils.getPrefsStore(activity).getBoolean("idm_pref_move_files_download_finish_torrent", true));
        final String defaultLocation = DownloadUtils.orEmpty(DownloadUtils.getPrefsStore(activity).getString("idm_pref_move_files_download_finish_path"));
        location.setText(defaultLocation);
        location.setSelection(location.length());
        // The picker opens at the typed path when it is non-blank and writable, and at the stored
        // path otherwise.
        browseButton.setOnClickListener(v -> {
            String path = location.getText().toString().trim();
            if (!DownloadUtils.isBlank(path) && new StorageFile(path).canWrite()) {
                activity.startActivityForResult(new Intent(activity, FolderPicker.class).putExtra("type",
                        140).putExtra("path", path), 140);
            } else {
                activity.startActivityForResult(new Intent(activity, FolderPicker.class).putExtra("type",
                        140).putExtra("path", defaultLocation), 140);
            }
        });
        new MaterialDialog.Builder(activity).cancelable(false).canceledOnTouchOutside(false).title(R.string.move_files_download_completion)
                .customView(overrideView, false).negativeText(R.string.action_cancel).positiveText(R.string.action_save).
                onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) -> {
                    // Turning the feature off writes only the main flag, so the stored path and
                    // sub-options survive for the next time it is enabled.
                    if (disabled.isChecked()) {
                        DownloadUtils.getPrefsStore(activity).putBoolean("idm_pref_move_files_download_finish", false);
                    } else {
                        String directory = location.getText().toString().trim();
                        // An empty path, a missing folder or one that cannot be written each shows
                        // a snackbar and returns before anything is stored or dismissRunnable
                        // runs.
                        if (directory.length() == 0) {
                            SnackbarUtils.show(dialog.getView(), activity.getString(R.string.select_target_location), -1).show();
                            return;
                        }
                        StorageFile targetLocation = new StorageFile(directory);
                        if (!targetLocation.exists()) {
                            SnackbarUtils.show(dialog.getView(), activity.getString(R.string.dir_not_found), -1).show();
                            return;
                        }
                        if (!targetLocation.canWrite()) {
                            SnackbarUtils.show(dialog.getView(), activity.getString(R.string.permission_denied), -1).show();
                            return;
                        }
                        DownloadUtils.getPrefsStore(activity).putBoolean("idm_pref_move_files_download_finish", true);
                        DownloadUtils.getPrefsStore(activity).putBoolean("idm_pref_move_files_download_finish_non_torrent",
                                moveNonTorrent.isChecked());
                        DownloadUtils.getPrefsStore(activity).putBoolean("idm_pref_move_files_download_finish_torrent",
                                moveTorrent.isChecked());
                        DownloadUtils.getPrefsStore(activity).putBoolean("idm_pref_move_files_different_storage",
                                differentStorageOnly.isChecked());
                        DownloadUtils.getPrefsStore(activity).putBoolean("idm_pref_move_file_disable_cataloguing",
                                cbDisableCataloging.isChecked());
                        DownloadUtils.getPrefsStore(activity).putString("idm_pref_move_files_download_finish_path",
                                targetLocation.getPath());
                    }
                    dismissRunnable.run();
                    dialog.dismiss();
                }).dismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialog) {
                activity.setActivityResultListener(null);
            }
        }).showListener(dialog -> activity.setActivityResultListener((requestCode, resultCode, data) -> {
            // Returns true only for request code 140, and fills the field only when the picker
            // returned a non-blank path.
            if (requestCode == 140) {
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("result");
                    if (!DownloadUtils.isBlank(path)) {
                        location.setText(path);
                        location.setSelection(location.length());
                    }
                }
                return true;
            } else {
                return false;
            }
        })).show();
    }

    /**
     * Forwards with showConflictingLink on, clearInstance off, no change callback, the do-nothing
     * option visible and the settings icon shown; the other flags pass through positionally.
     */
    public static void showDownloadConflictDialogSimple(TaskHost di, final DownloadInfo fileInfo, List<ThreadInfo> infoList,
                                                        boolean clearInstance, boolean showStartImmediate, boolean updateDownload, boolean checkClipboardUrl) {
        showDownloadConflictDialog(di, true, fileInfo, infoList, clearInstance, showStartImmediate,
                updateDownload, checkClipboardUrl, false,
                null, false, false);
    }
    /**
     * Plays a link in a player app: audio as audio, an image as an image, else as video (mimeType
     * when given). The referer, cookie, user agent and headers go with it in the players' "headers"
     * extra, the title as "title". Private browsing, the extra fields and the proxy choice stay
     * with the browser: a player app is handed the link only.
     */
    public static void playStream(Activity activity, boolean incognito, String url, String referer, String cookie,
                                  String userAgent, String title, Map<String, String> headers, boolean audio,
                                  boolean image, String mimeType, String extras, boolean useProxy) {
        String type = mimeType;
        if (TextUtils.isEmpty(type) && image) {
            type = "image/*";
        }
        DownloadUtils.openStream(activity, url, audio ? 3 : (image ? 5 : 4), type, title, referer, cookie, userAgent,
                headers, activity.getString(R.string.stream_using), activity.getString(R.string.err_stream_app_not_found), audio);
    }
}
