/*
 * Shows a URL in a bottom-sheet dialog that holds a WebView, under a header with title, subtitle,
 * SSL padlock, find-in-page, open-in-tab, refresh, download and close controls. A static
 * newInstance fills plain fields; onCreateView then builds and wires the views and WebView
 * clients, and the dialog's show listener starts the load. The load is either the URL itself, the
 * URL with a Referer header, or a generated audio/video page wrapping it. While pages load, the
 * clients update subtitle, padlock and title, send non-web schemes to external apps through a
 * policy check, and, when an AdBlock is given, block requests and inject cosmetic filter scripts
 * built on a single worker thread. An injected probe script reports media through the
 * PreviewInterface bridge to label it and reveal the download button; SSL errors use a remembered
 * per-host choice or one shared prompt, and onDismiss tears the WebView and worker down.
 */
package acr.browser.lightning.bottomsheets;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.UrlUtils;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.IDMDownloadListener;
import acr.browser.lightning.view.PinchWebview;
import acr.browser.lightning.view.SearchActionView;
import acr.browser.lightning.view.SnackView;
import acr.browser.lightning.view.SslState;
import acr.browser.lightning.view.WebViewTextFindListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.anthonycr.progress.AnimatedProgressBar;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MarginRelativeLayout;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.BitUtil;
import app.download.DownloadUtils;
import app.download.FilterType;
import app.download.KeyValuePair;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.RequestInfo;
import app.download.RequestType;
import app.download.ResourceCollection;
import app.download.ResultCallback;
import app.download.UrlResolver;

import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.adm.lite.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State is passed through fields set by newInstance, not through fragment arguments. A sheet the
 * framework recreates on its own therefore has a null initUrl, and onCreateView dismisses it at
 * once.
 */
public class PreviewBottomSheet extends BottomSheetDialogFragment
        implements SearchActionView.Callback, WebViewTextFindListener {
    /**
     * The request as the caller described it. Here title is the file title handed to
     * AppUtils.startDownload, not the header text, which page events set instead.
     */
    private String initUrl, userAgent, referer, cookies, videoResolution, title;
    private Map<String, String> additionalHeaders;
    /**
     * incognito goes to the WebView. isAudio picks the audio page and the Audio title. secureUri
     * keeps the real URL out of subtitle and title and hides the expand button. useProxy goes to
     * downloads and to the JavaScript setting lookup.
     */
    private boolean incognito, isAudio, secureUri, useProxy;
    /**
     * Chooses the generated media page in onCreateDialog and whether the download button starts
     * visible; a null type, as from the short factory, keeps the button hidden until the probe
     * script reports media.
     */
    private RequestType requestType;
    /**
     * When set, the download button fills a DownloadInfo and hands it here instead of starting the
     * download itself; openTabRunnable receives this sheet's Dialog from the expand button.
     */
    private ResultCallback<DownloadInfo> downloadRunnable;
    private ResultCallback<Dialog> openTabRunnable;
    private boolean allowLinkCopy;
    private AdBlock adBlock;
    /**
     * Tri-state: null follows the app setting isJavascriptBlocked(useProxy), while TRUE or FALSE
     * overrides it.
     */
    private Boolean enableJavascript;
    /**
     * Filled in onCreateDialog, before onCreateView reads it, from whether the package passed to
     * AppUtils.openGoogleLens is installed; it gates the long-press on the download button for
     * images.
     */
    private final AtomicBoolean googleLensAppAvailable = new AtomicBoolean(false);

    /**
     * True while initUrl is loaded as is. A generated media page clears it, and so does the first
     * download event, so the Unable to preview notice is written at most once.
     */
    private final AtomicBoolean isRawLoad = new AtomicBoolean(true);
    private PinchWebview preview;
    /**
     * Null before onCreateView runs, in which case updateSSlState returns without touching the UI.
     */
    private ImageView downloadView, mSslPadLock;
    private SnackView snackView;
    private SearchActionView searchActionView;
    private IDMDownloadListener downloadListener;
    /**
     * Header icon until the page sends its own favicon; only the short factory sets it.
     */
    private Bitmap iconBmp;
    private ViewGroup header;
    /**
     * headerHeight caches the header's laid-out height the first time search opens;
     * headerMinimumHeight remembers the minimum height last applied, so setMinimumHeight is only
     * called on a change.
     */
    private int headerHeight = 0, headerMinimumHeight = 0;

    /**
     * SSL state of the current page: reset in onPageStarted to VALID for https or NONE otherwise,
     * and set to INVALID by onReceivedSslError.
     */
    private SslState sslState;
    private ETextView subtitleView;
    /**
     * SSL handlers waiting on the one open prompt, each keyed by its host; later errors queue here
     * and get the answer the user gives to the first.
     */
    private final ResourceCollection<KeyValuePair<String, SslErrorHandler>> sslErrorHandlerCache = new ResourceCollection<>();
    /**
     * URL of the last SSL error; onPageStarted keeps the INVALID state when the page that starts
     * has this URL.
     */
    private String urlWithSslError;
    /**
     * Single worker that builds cosmetic filter scripts off the UI thread; made in onCreateView
     * and shut down in onDismiss.
     */
    private ExecutorService cosmeticFilterExecutor;

    /**
     * Called through the PreviewInterface bridge, already posted to the UI thread, when the probe
     * finds media. It reveals the download button only while the button is still GONE, so the
     * first report fixes the URL and later ones just refresh the long-press. A data: URL never
     * reveals it. The strings null and undefined, which JavaScript can pass for a missing src,
     * count as empty, so the click falls back to initUrl; otherwise a relative src such as
     * img/a.png is resolved against the page URL.
     */
    private void enableDownloadOption(WebView preview, String finalUrl, RequestType requestType) {
        if (downloadView == null) {
            return;
        }
        // Attached whether or not the button is already visible, so an image reported later still
        // gets the long-press.
        if (requestType == RequestType.image && googleLensAppAvailable.get()) {
            downloadView.setOnLongClickListener(v -> {
                AppUtils.openGoogleLens(getActivity(), initUrl, userAgent, "com.google.android.googlequicksearchbox");
                return true;
            });
        }
        if (downloadView.getVisibility() == View.GONE && !DownloadUtils.startsWith(finalUrl, "data:")) {
            String downloadUrl = (TextUtils.isEmpty(finalUrl) || "null".equalsIgnoreCase(finalUrl) ||
                    "undefined".equalsIgnoreCase(finalUrl)) ? "" : UrlResolver.resolve(preview.getUrl(),
                    finalUrl);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setOnClickListener(v -> {
                AppUtils.startDownload(getActivity(), DownloadUtils.valueOrDefault(downloadUrl, initUrl), referer, userAgent, useProxy, title, secureUri);
                dismiss();
            });
        }
    }

    /**
     * Builds the header background. setCornerRadii takes x/y pairs for top-left, top-right,
     * bottom-right and bottom-left, so the four nonzero values round only the top two corners. The
     * radius arrives in dp and is converted to pixels first.
     */
    private Drawable getDrawableWithCorner(int color, int radiusDp) {
        float radiusPixels = DownloadUtils.dpToPx(radiusDp);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[]{radiusPixels, radiusPixels, radiusPixels, radiusPixels, 0, 0, 0, 0});
        return shape;
    }

    /**
     * Caps text for the subtitle and title at 256 characters: a 300-character URL keeps its first
     * 256, while null and shorter strings pass through unchanged.
     */
    private String getTextWithMaxLength(@Nullable String src) {
        if (src != null && src.length() > 256) {
            src = src.substring(0, 256);
        }
        return src;
    }

    /**
     * Counts the activity as gone when the browser activity reports itself finished or, from API
     * 17, when it is destroyed. Any exception, including the one from a null activity, also counts
     * as destroyed, so callers skip showing UI.
     */
    private boolean isActivityDestroyed() {
        try {
            Activity activity = getActivity();
            if (activity instanceof BrowserActivity && ((BrowserActivity) activity).isFinished()) {
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decides whether a navigation leaves the WebView. It returns true when it hands the URL to an
     * external app through the policy check in openExternalAppSnackBar, and the caller then
     * cancels the load; false lets the WebView load it. Scheme tests use a lowercased copy so
     * MAILTO: also matches, while the parsers get the original string.
     */
    private boolean isMailOrIntent(final String source, final WebView view, final Intent preResolvedIntent) {
        final Activity activity = getActivity();
        // A ready intent skips scheme parsing and is offered as is.
        if (preResolvedIntent != null) {
            openExternalAppSnackBar(view, () -> {
                try {
                    activity.startActivity(preResolvedIntent);
                } catch (ActivityNotFoundException e) {
                    DownloadUtils.showErrorToast(activity, view.getContext().getString(R.string.no_app_found_handle_request));
                } catch (Throwable e2) {
                    String errorMessage = DownloadUtils.valueOrDefault(e2.getMessage(), e2.getClass().getName());
                    Log.e("Lightning", errorMessage);
                }
            });
            return true;
        }
        String urlSplit = source.toLowerCase();
        // MailTo.parse gets the original string; the to, subject, body and cc fields become the
        // mail intent. A malformed address throws into the catch and is only logged.
        if (urlSplit.startsWith("mailto:")) {
            openExternalAppSnackBar(view, () -> {
                try {
                    MailTo mailTo = MailTo.parse(source);
                    Intent emailIntent = Utils.newEmailIntent(mailTo.getTo(), mailTo.getSubject(),
                            mailTo.getBody(), mailTo.getCc());
                    activity.startActivity(emailIntent);
                    view.reload();
                } catch (Throwable e) {
                    String errorMessage = DownloadUtils.valueOrDefault(e.getMessage(), e.getClass().getName());
                    Log.e("Lightning", errorMessage);
                }
            });
            return true;
        } else if (urlSplit.startsWith("intent:")) {
            openExternalAppSnackBar(view, () -> {
                try {
                    Intent intent = Intent.parseUri(source, Intent.URI_INTENT_SCHEME);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DownloadUtils.showErrorToast(activity, view.getContext().getString(R.string.no_app_found_handle_request));
                } catch (Throwable e2) {
                    String errorMessage = DownloadUtils.valueOrDefault(e2.getMessage(), e2.getClass().getName());
                    Log.e("Lightning", errorMessage);
                }
            });
            return true;
        } else if (!(urlSplit.startsWith("http://") || urlSplit.startsWith("cid:") ||
                urlSplit.startsWith("https://") || urlSplit.startsWith("file://") ||
                urlSplit.startsWith("folder://") || urlSplit.startsWith("about:") ||
                DownloadUtils.isCustomScheme(source))) {
            try {
                Uri uri = Uri.parse(source);
                if (uri != null) {
                    openExternalAppSnackBar(view, () -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, null);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            DownloadUtils.showErrorToast(activity, view.getContext().getString(R.string.no_app_found_handle_request));
                        } catch (Throwable e2) {
                            DownloadUtils.showErrorToast(activity, e2.getMessage());
                        }
                    });
                    return true;
                }
            } catch (Throwable e2) {
                String errorMessage = DownloadUtils.valueOrDefault(e2.getMessage(), e2.getClass().getName());
                Log.e("Lightning", errorMessage);
            }
        }
        return false;
    }

    /**
     * Run for each queued handler by the SSL prompt's Yes button. It reads the checkbox from that
     * one dialog, so a single tick remembers the choice for every queued host.
     */
    public static void handleSslProceed(MaterialDialog dialog, KeyValuePair<String, SslErrorHandler> actionInfo) {
        if (dialog.isPromptCheckBoxChecked()) {
            // Stores 2, which onReceivedSslError reads back as "always proceed" for this host. It
            // is only stored when the remember box is checked.
            DownloadUtils.rememberSslChoice(actionInfo.getKey(), 2);
        }
        actionInfo.getValue().proceed();
    }

    /**
     * Counterpart for No: when the box is ticked it stores 1, which onReceivedSslError reads back
     * as always cancel for that host, then cancels the handler.
     */
    public static void handleSslCancel(MaterialDialog dialog, KeyValuePair<String, SslErrorHandler> actionInfo) {
        if (dialog.isPromptCheckBoxChecked()) {
            DownloadUtils.rememberSslChoice(actionInfo.getKey(), 1);
        }
        actionInfo.getValue().cancel();
    }

    /**
     * Lighter factory for a plain link preview: no referer, user agent, request type or ad
     * blocker. The WebView therefore gets the default user agent, the download button starts
     * hidden, and the clients without ad blocking are installed.
     */
    @SuppressWarnings("unused")
    public static PreviewBottomSheet newInstance(String initUrl, Boolean enableJavascript, Bitmap icon,
                                                 final ResultCallback<Dialog> onOpenInTab, boolean allowLinkCopy, boolean useProxy) {
        PreviewBottomSheet bottomSheet = new PreviewBottomSheet();
        bottomSheet.initUrl = initUrl;
        bottomSheet.iconBmp = icon;
        bottomSheet.openTabRunnable = onOpenInTab;
        bottomSheet.allowLinkCopy = allowLinkCopy;
        bottomSheet.enableJavascript = enableJavascript;
        bottomSheet.useProxy = useProxy;
        return bottomSheet;
    }

    /**
     * Applies the app's external-app policy to the page's original URL. Result 1 runs the action
     * at once; 0 shows a blocked notice whose text depends on whether a site rule (isWhitelisted)
     * or the global setting decided; any other value asks with an Allow action. Both snackbars
     * last 6000 ms. An IllegalArgumentException while the activity is alive falls back to an
     * Allow/Block dialog; other failures are only logged.
     */
    private void openExternalAppSnackBar(WebView view, Runnable onAction) {
        try {
            Context context = view.getContext();
            AtomicBoolean isWhitelisted = new AtomicBoolean(false);
            // checkExternalAppPolicy fills isWhitelisted, which picks the blocked message below.
            int result = DownloadUtils.getAppSettings(context).checkExternalAppPolicy(view.getOriginalUrl(), true, isWhitelisted);
            if (result == 1) { //allow
                onAction.run();
            } else if (result == 0) { //Block
                openSnackBar(DownloadUtils.buildBlockedMessage(context, isWhitelisted.get() ? R.string.action_x_blocked_due_to_site_settings : R.string.action_x_blocked_due_to_settings, context.getString(R.string.allow_website_open_external_app)),
                        context.getString(R.string.close), () -> {/*Do nothing*/}, 6000);
            } else {
                openSnackBar(context.getString(R.string.website_trying_open_app), context.getString(R.string.action_allow),
                        onAction, 6000);
            }
        } catch (IllegalArgumentException e) {
            if (!isActivityDestroyed()) {
                try {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                            .autoDismiss(false)
                            .content(R.string.website_trying_open_app)
                            .positiveText(R.string.action_allow)
                            .negativeText(R.string.action_block)
                            .onPositive((btnDialog, btnWhich) -> onAction.run());
                    builder.show();
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the snackbar view is inflated; callers wrap it in try blocks because it
     * is declared to throw.
     */
    private void openSnackBar(CharSequence messageId, CharSequence action, Runnable actionToDo, int duration) throws Exception {
        if (snackView != null) {
            snackView.show(messageId, action, actionToDo, duration);
        }
    }

    /**
     * File and cid URLs are passed on as null, which lets the subtitle view hide itself instead of
     * showing a local path.
     */
    private void setSubtitle(final String text) {
        if (subtitleView != null) {
            subtitleView.setTextWithVisibility(UrlUtils.isFileOrCidUrl(text) ? null : text);
        }
    }

    /**
     * Null-safe visibility change. It returns true only when the value actually changed, such as
     * GONE to VISIBLE, and false for a null view or an unchanged value.
     */
    private static boolean setVisibility(View view, int visibility) {
        if (view != null) {
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
                return true;
            }
        }
        return false;
    }

    /**
     * Override logic shared by both WebView client variants. When the URL stays in the WebView,
     * the subtitle follows it unless the URL is secret, and the preview's YouTube flag is
     * refreshed from it. The return value is what the client returns, so true cancels the
     * navigation.
     */
    private boolean shouldOverrideLoading(final WebView view, final String url) {
        final boolean urlOverriden = isMailOrIntent(url, view, null);

        if (!urlOverriden && !secureUri) {
            setSubtitle(getTextWithMaxLength(url));
        }
        if (!urlOverriden && preview != null) {
            preview.setYoutube(DownloadUtils.isYoutubeUrl(url));
        }
        return urlOverriden;
    }

    /**
     * Swaps the header between its normal children and the search view. The header height is
     * captured before anything is hidden, so it can be pinned as a minimum height while only the
     * search bar shows.
     */
    private void toggleToolbarSearchLayout(boolean show) {
        if (headerHeight <= 0) {
            //Save header height to resize to this, when search window expanded
            headerHeight = header.getHeight();
        }
        //Toggle visibility of toolbar layout to search layout
        for (int i = 0; i < header.getChildCount(); i++) {
            View view = header.getChildAt(i);
            if (view.getId() == R.id.search_actionview) {
                //Make search header to header
                if (headerMinimumHeight != headerHeight && headerHeight > 0) {
                    headerMinimumHeight = headerHeight;
                    header.setMinimumHeight(headerHeight);
                }
                setVisibility(view, show ? View.VISIBLE : View.GONE);
            } else {
                if (headerMinimumHeight != 0) {
                    //Resize header back to original size
                    headerMinimumHeight = 0;
                    header.setMinimumHeight(0);
                }
                setVisibility(view, show ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Resolves the padlock state for a URL from the page's current sslState and any state AppUtils
     * has recorded.
     */
    public SslState getSslState(String url) {
        return AppUtils.resolveSslState(url, sslState);
    }

    /**
     * Search bar closed: restore the normal header children and remove the find highlights left in
     * the page.
     */
    @Override
    public void onCollapse(SearchActionView searchView) {
        toggleToolbarSearchLayout(false);
        if (preview != null) {
            preview.clearMatches();
        }
    }

    /**
     * Builds the dialog and starts the load from its show listener, so the WebView from
     * onCreateView exists and the sheet is on screen before the first request. The availability
     * check for the lens app runs here because onCreateView reads its result.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        googleLensAppAvailable.set(DownloadUtils.isAppInstalled(getActivity(), "com.google.android.googlequicksearchbox"));
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme()) {
            /**
             * Closes the search first, then goes back in the preview, then dismisses.
             */
            @Override
            public void onBackPressed() {
                if (searchActionView != null && searchActionView.getVisibility() == View.VISIBLE) {
                    searchActionView.hide();
                } else if (preview != null && preview.canGoBack()) {
                    preview.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        };
        // Clears the sheet's default background so the rounded header drawable shows its corners,
        // ignores the bottom gesture inset, and sets the peek height to the full measured height
        // so the collapsed state shows the whole sheet.
        dialog.setOnShowListener(dialog1 -> {
            try {
                if (dialog1 instanceof BottomSheetDialog) {
                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog1).findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                        BottomSheetBehavior<?> b = BottomSheetBehavior.from(bottomSheet);
                        b.setGestureInsetBottomIgnored(true);
                        b.setPeekHeight(bottomSheet.getMeasuredHeight());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // WebView timers are shared by all WebViews in the process, so a pause made
                // elsewhere would stall this preview; they are resumed before loading. A failure
                // here, such as a null preview after an early dismiss, is ignored.
                preview.resumeTimers();
            } catch (Throwable e) {
                //Ignore
            }
            try {
                // Four load paths: with or without a referer, crossed with media or not. Media
                // URLs are wrapped in a generated page whose single audio or video element plays
                // initUrl, and the base URL, initUrl or the referer when given, becomes that
                // page's origin. htmlEncode escapes quotes so the URL cannot close the src
                // attribute early.
                if (TextUtils.isEmpty(referer)) {
                    if (requestType == RequestType.media) {
                        // Clears the raw-load flag so the download listener cannot overwrite this
                        // generated page with the Unable to preview notice.
                        isRawLoad.set(false);
                        if (isAudio) {
                            preview.loadDataWithBaseURL(initUrl,
                                    "<!DOCTYPE html>" +
                                            "<html>" +
                                            "<meta name='viewport' content='width=device-width, height=device-height'>" +
                                            "<head>" +
                                            "<style>" +
                                            "body{" +
                                            "margin: 0;height: 100%;" +
                                            "} " +
                                            "audio{" +
                                            "position: absolute; " +
                                            "top: 0; " +
                                            "right: 0; " +
                                            "bottom: 0; " +
                                            "left: 0; " +
                                            "margin: auto; " +
                                            "max-width: 100%; " +
                                            "max-height: 100%; " +
                                            "user-select: none;" +
                                            "}" +
                                            "</style>" +
                                            "</head>" +
                                            "<body>" +
                                            "<audio controls width='100%' height='100%'>" +
                                            "<source src='" + TextUtils.htmlEncode(String.valueOf(initUrl)) + "'>" +
                                            "</audio>" +
                                            "</body>" +
                                            "</html>",
                                    "text/html", "utf-8", null);
                        } else {
                            preview.loadDataWithBaseURL(initUrl,
                                    "<!DOCTYPE html>" +
                                            "<html>" +
                                            "<meta name='viewport' content='width=device-width, height=device-height'>" +
                                            "<head>" +
                                            "<style>" +
                                            "body{" +
                                            "margin: 0;height: 100%;" +
                                            "} " +
                                            "video{" +
                                            "position: absolute; " +
                                            "top: 0; " +
                                            "right: 0; " +
                                            "bottom: 0; " +
                                            "left: 0; " +
                                            "margin: auto; " +
                                            "max-width: 100%; " +
                                            "max-height: 100%; " +
                                            "user-select: none;" +
                                            "}" +
                                            "</style>" +
                                            "</head>" +
                                            "<body>" +
                                            "<video controls width='100%' height='100%'>" +
                                            "<source src='" + TextUtils.htmlEncode(String.valueOf(initUrl)) + "'>" +
                                            "</video>" +
                                            "</body>" +
                                            "</html>",
                                    "text/html", "utf-8", null);
                        }
                    } else {
                        // A direct load keeps the raw-load flag set, so if the URL turns out to be
                        // a download, the listener can swap in the notice page.
                        preview.loadUrl(initUrl);
                    }
                } else {
                    if (requestType == RequestType.media) {
                        isRawLoad.set(false);
                        if (isAudio) {
                            // Same page as above, but with the referer as base URL, so the page
                            // runs under the referer's origin instead of the media URL's.
                            preview.loadDataWithBaseURL(referer,
                                    "<!DOCTYPE html>" +
                                            "<html>" +
                                            "<meta name='viewport' content='width=device-width, height=device-height'>" +
                                            "<head>" +
                                            "<style>" +
                                            "body{" +
                                            "margin: 0;height: 100%;" +
                                            "} " +
                                            "audio{" +
                                            "position: absolute; " +
                                            "top: 0; " +
                                            "right: 0; " +
                                            "bottom: 0; " +
                                            "left: 0; " +
                                            "margin: auto; " +
                                            "max-width: 100%; " +
                                            "max-height: 100%; " +
                                            "user-select: none;" +
                                            "}" +
                                            "</style>" +
                                            "</head>" +
                                            "<body>" +
                                            "<audio controls width='100%' height='100%'>" +
                                            "<source src='" + TextUtils.htmlEncode(String.valueOf(initUrl)) + "'>" +
                                            "</audio>" +
                                            "</body>" +
                                            "</html>",
                                    "text/html", "utf-8", null);
                        } else {
                            preview.loadDataWithBaseURL(referer,
                                    "<!DOCTYPE html>" +
                                            "<html>" +
                                            "<meta name='viewport' content='width=device-width, height=device-height'>" +
                                            "<head>" +
                                            "<style>" +
                                            "body{" +
                                            "margin: 0;height: 100%;" +
                                            "} " +
                                            "video{" +
                                            "position: absolute; " +
                                            "top: 0; " +
                                            "right: 0; " +
                                            "bottom: 0; " +
                                            "left: 0; " +
                                            "margin: auto; " +
                                            "max-width: 100%; " +
                                            "max-height: 100%; " +
                                            "user-select: none;" +
                                            "}" +
                                            "</style>" +
                                            "</head>" +
                                            "<body>" +
                                            "<video controls width='100%' height='100%'>" +
                                            "<source src='" + TextUtils.htmlEncode(String.valueOf(initUrl)) + "'>" +
                                            "</video>" +
                                            "</body>" +
                                            "</html>",
                                    "text/html", "utf-8", null);
                        }
                    } else {
                        // The Referer goes with the top-level request as an extra header.
                        Map<String, String> mapHeaders = new HashMap<>(1);
                        mapHeaders.put("Referer", referer);
                        preview.loadUrl(initUrl, mapHeaders);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        return dialog;
    }

    /**
     * Inflates and wires the sheet, returning null after dismissing when there is no URL or no
     * activity. Views are found first, WebView settings applied next, then one pair of clients is
     * chosen by whether an AdBlock was supplied, and the JavaScript bridge is added last. Loading
     * waits for the dialog's show listener.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility", "AddJavascriptInterface"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (TextUtils.isEmpty(initUrl) || activity == null) {
            dismiss();
            return null;
        }
        // A fresh worker each time the view is made; onDismiss shuts it down.
        cosmeticFilterExecutor = Executors.newSingleThreadExecutor();
        final MarginRelativeLayout parent = (MarginRelativeLayout) inflater.inflate(R.layout.bottomsheet_preview, container, false);
        // The sheet's top margin equals the theme's action bar height, or 56 dp when the attribute
        // is missing or fails to resolve.
        int actionBarSize = 0;
        try {
            TypedValue typedValue = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }
        } catch (Throwable e) {
            //do nothing
        }
        parent.setMarginTop(actionBarSize > 0 ? actionBarSize : DownloadUtils.toPixels(56f));
        snackView = parent.findViewById(R.id.snackview);
        snackView.addAdditionalView(parent.findViewById(R.id.snackview_bottom_margin));
        header = parent.findViewById(R.id.header);
        searchActionView = parent.findViewById(R.id.search_actionview);
        ImageView bar = parent.findViewById(R.id.top_bar);
        ImageView icon = parent.findViewById(R.id.icon);
        TextView title = parent.findViewById(R.id.titleText);
        mSslPadLock = parent.findViewById(R.id.search_ssl_status);
        subtitleView = parent.findViewById(R.id.subtitle);
        ImageView expand = parent.findViewById(R.id.open);
        ImageView refresh = parent.findViewById(R.id.refresh);
        downloadView = parent.findViewById(R.id.download);
        ImageView close = parent.findViewById(R.id.close);
        AnimatedProgressBar progressBar = parent.findViewById(R.id.progress_view);
        preview = parent.findViewById(R.id.preview);

        AppUtils.setupPreviewWebView(preview, true, initUrl, true);
        // While a finger is down, the sheet is told not to intercept if the page can scroll up, so
        // dragging down scrolls the page instead of collapsing the sheet; on lift the sheet gets
        // touches back. Every event is still passed to the WebView itself and reported as
        // consumed.
        preview.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(preview.canScrollUp());
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            v.onTouchEvent(event);
            return true;
        });
        searchActionView.setCallback(this);
        parent.findViewById(R.id.iconLL).setOnClickListener(v -> {
            searchActionView.show();
        });
        // Colors come from app settings, where null means no custom color. Without one, the header
        // uses the primary color outside the browser activity in a light theme, and the snackbar
        // background color otherwise. The web icon is mutated so tinting it leaves other users of
        // the same drawable untouched.
        final Integer bgColor = DownloadUtils.getAppSettings(parent.getContext()).getBackgroundColor();
        final Integer fgColor = DownloadUtils.getAppSettings(parent.getContext()).getForegroundColor();
        final Drawable webDrawable = ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_action_web_dark).mutate();
        if (bgColor != null) {
            //noinspection deprecation
            header.setBackgroundDrawable(getDrawableWithCorner(bgColor, 25));
        } else {
            //noinspection deprecation
            header.setBackgroundDrawable(getDrawableWithCorner(ContextCompat.getColor(parent.getContext(),
                    !DownloadUtils.isDarkTheme(activity) && (!(activity instanceof BrowserActivity)) ?
                            R.color.primary : R.color.snackview_bg_color), 25));
        }
        // A custom foreground color tints every header control and the fallback web icon alike.
        if (fgColor != null) {
            bar.setColorFilter(fgColor);
            title.setTextColor(fgColor);
            subtitleView.setTextColor(fgColor);
            expand.setColorFilter(fgColor);
            refresh.setColorFilter(fgColor);
            downloadView.setColorFilter(fgColor);
            close.setColorFilter(fgColor);
            webDrawable.setColorFilter(fgColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (iconBmp != null) {
            icon.setImageBitmap(iconBmp);
        } else {
            icon.setImageDrawable(webDrawable);
        }
        preview.setIncognito(incognito);
        try {
            WebSettings webSettings = preview.getSettings();
            // An explicit enableJavascript wins; null defers to the app's JavaScript blocking
            // setting for the current proxy mode.
            webSettings.setJavaScriptEnabled(enableJavascript == null ?
                    !DownloadUtils.getAppSettings(activity).isJavascriptBlocked(useProxy) : enableJavascript);
            // Settings for previewing arbitrary pages: storage and caching on, pinch zoom without
            // on-screen buttons, a wide viewport fitted to the width, and pages may open windows,
            // but with multiple windows off such links load in this same WebView.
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

            // Options that exist only on some API levels are gated by SDK_INT; any failure in this
            // block leaves the WebView defaults in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //noinspection deprecation
                webSettings.setEnableSmoothTransition(true);
            }

            // A user agent passed in wins; otherwise DownloadUtils.getUserAgent picks one, given
            // the system default agent.
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.setUserAgentString(userAgent);
            } else {
                webSettings.setUserAgentString(DownloadUtils.getUserAgent(activity, DownloadUtils.getDefaultUserAgent(activity)));
            }
        } catch (Throwable e) {
            //ignore
        }
        // Download button, three cases. A caller callback receives a DownloadInfo filled from the
        // download settings; media and image requests start a download directly; any other type
        // hides the button until the probe script reports media.
        if (downloadRunnable != null) {
            downloadView.setOnClickListener(v -> {
                // Folder, connection count, cookies, retries and threads are read from settings at
                // click time, so changes made while the sheet is open still apply.
                DownloadInfo downloadInfo = new DownloadInfo(true).
                        setFolder(DownloadUtils.createSavePath(activity,
                                DownloadUtils.getAppSettings(activity).getDownloadDirectory(),
                                7, false));
                downloadInfo.setThreadCountUser(DownloadUtils.getDownloadSettings(activity, false).getConnectionCount())
                        .setUrl(initUrl)
                        .setSecureUri(secureUri)
                        .setReferer(referer)
                        .setUserAgent(userAgent)
                        .setCookies(DownloadUtils.getDownloadSettings(activity, false).getCookies())
                        .setRetryCount(DownloadUtils.getDownloadSettings(activity, false).getRetryCount())
                        .setProxy(useProxy)
                        .setDefaultThreads(DownloadUtils.getDownloadSettings(activity, false).getThreadCount(), true).refreshLimits(activity);
                downloadRunnable.run(downloadInfo);
                PreviewBottomSheet.this.dismiss();
            });
        } else if (requestType == RequestType.media || requestType == RequestType.image) {
            downloadView.setOnClickListener(v -> {
                AppUtils.startDownload(activity, initUrl, referer, userAgent, useProxy, PreviewBottomSheet.this.title, secureUri);
                PreviewBottomSheet.this.dismiss();
            });
        } else {
            downloadView.setVisibility(View.GONE);
        }
        // Long-press on an image's download button opens the lens app with the same URL and user
        // agent.
        if (requestType == RequestType.image && googleLensAppAvailable.get()) {
            downloadView.setOnLongClickListener(v -> {
                AppUtils.openGoogleLens(activity, initUrl, userAgent, "com.google.android.googlequicksearchbox");
                return true;
            });
        }
        Runnable linkCopyRunnable = null;
        // Expand button: hidden for secret URLs. Otherwise an open-tab callback makes a tap open
        // the tab, with long-press copying the link if allowed; with only link copying the icon
        // becomes a copy icon and a tap copies; with neither it is hidden.
        if (secureUri) {
            expand.setVisibility(View.GONE);
        } else {
            if (allowLinkCopy) {
                linkCopyRunnable = () -> {
                    if (DownloadUtils.copyToClipboard(activity, initUrl)) {
                        DownloadUtils.showToast(activity, getString(R.string.message_link_copied));
                    } else {
                        DownloadUtils.showErrorToast(activity, getString(R.string.unable_to_copy_text));
                    }
                };
            }
            if (openTabRunnable != null) {
                expand.setOnClickListener(v -> {
                    openTabRunnable.run(PreviewBottomSheet.this.getDialog());
                    PreviewBottomSheet.this.dismiss();
                });
                if (linkCopyRunnable != null) {
                    final Runnable finalLinkCopyRunnable = linkCopyRunnable;
                    expand.setOnLongClickListener(v -> {
                        finalLinkCopyRunnable.run();
                        return true;
                    });
                }
            } else if (linkCopyRunnable != null) {
                expand.setImageResource(R.drawable.ic_action_toolbar_copy_link);
                final Runnable finalLinkCopyRunnable = linkCopyRunnable;
                expand.setOnClickListener(v -> {
                    finalLinkCopyRunnable.run();
                });
            } else {
                expand.setVisibility(View.GONE);
            }
        }
        refresh.setOnClickListener(v -> {
            preview.reload();
        });
        close.setOnClickListener(v -> PreviewBottomSheet.this.dismiss());
        title.setText(R.string.loading);
        // Subtitle before any page event: a fixed notice for secret URLs, else the capped URL.
        setSubtitle(secureUri ? getString(R.string.this_is_secure_url) : getTextWithMaxLength(initUrl));

        // Runs when the WebView meets content it would download instead of render. The external
        // listener gets the current page URL as referer when there is one, else the stored
        // referer.
        preview.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (downloadListener != null) {
                downloadListener.onDownloadStart(url, DownloadUtils.valueOrDefault(
                        DownloadUtils.isNonEmpty(preview.getUrl()) ? preview.getUrl() : null, referer),
                        userAgent, contentDisposition, mimeType, contentLength, false, null);
            }

            // Only the first download event of a raw load is handled, and only when it is for
            // initUrl itself and getFileType gives a type other than 3, 4 or 5; the blank WebView
            // is then replaced by a short notice page.
            if (isRawLoad.get()) {
                isRawLoad.set(false);
                String fileName = DownloadUtils.guessFileName(url, contentDisposition, mimeType, null);
                int fileType = DownloadUtils.getFileType(fileName, mimeType);
                if ((fileType != 3) && (fileType != 4) &&
                        (fileType != 5) && DownloadUtils.isSameUrl(initUrl, url)) {
                    preview.loadDataWithBaseURL(initUrl,
                            "<!DOCTYPE html>" +
                                    "<html>" +
                                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                                    "<head></head>" +
                                    "<body style='margin: 10px 10px 10px 15px;'>" +
                                    "<p style='text-align: center; color: red;'>Unable to preview</p>" +
                                    "</body>" +
                                    "</html>",
                            "text/html", "utf-8", null);
                }
            }
        });

        // A mutable flag so the whitelist link can turn blocking off for the rest of this sheet's
        // life; every intercept and override reads it again.
        final AtomicBoolean adblockerEnabled = new AtomicBoolean(adBlock != null);
        if (adblockerEnabled.get()) {
            // Cosmetic filter scripts and the URL they were built for. onPageStarted clears the
            // scripts, and onProgressChanged rebuilds them when they are missing or were built for
            // another URL.
            final AtomicReference<StringPair> cosmeticFilters = new AtomicReference<>();
            final StringBuilder cosmeticFilterUrl = new StringBuilder();
            preview.setWebViewClient(new WebViewClient() {

                // URL of the last started page, used as the document URL for ad-block decisions;
                // until the first onPageStarted, initUrl is used instead.
                private String mWebViewUrl;

                // Head of the page shown when the main document is blocked; it styles the
                // whitelist button and its inline icon, and PART2 closes the document.
                private static final String AD_MAIN_RESPONSE_PART1 = "<!DOCTYPE html>" +
                        "<html>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                        "<body style='margin: 10px 10px 10px 15px;'>" +
                        "<head>" +
                        "<style type=\"text/css\">" +
                        ".btn_whitelist {" +
                        " border: none;" +
                        " border-radius: 2px;" +
                        " padding: 6px 18px 6px 0px;" +
                        " cursor: pointer;" +
                        " color: white;" +
                        " background-color: #2196f3;" +
                        " box-shadow: 0 0 4px #999;" +
                        " outline: none;" +
                        " text-decoration: none;" +
                        " background-position: center;" +
                        " transition: background 0.8s;" +
                        "}" +
                        " .btn_whitelist .click {" +
                        " height: 16px;" +
                        " width: 16px;" +
                        " margin: 0px 10px 0px 10px;" +
                        " background-size: cover;" +
                        " display: inline-block;" +
                        " vertical-align: text-top;" +
                        " background-image: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAB5klEQVRIS+3VS4iPYRTH8c8Ryp2UrCgLkoUNKxKKpVsI2TGjlMLCig0Ll3JLVi5l4RIjt4WysFEWZCMUGzWJpIaIcuvRMz1T/6Z53/lfts7mfXt6zvk+z/k955xQYSmlkViMbZiLPtzC1Yj4UuU3eD1qAEuwBpfwAlOxAbOxPyK+NQOpA1zAWTzH+vJ9jQN4HBEPOgXkdGzEDpzBfWzFPMyIiMudAnKQ3pTScezFU6wuWoyNiM8dAQacBwMi4kMzgQf2VGrwH9BKik5gTxE5F90RvMQhTMcovImIP0Np04wGjYArOIl3WFcq+y+WYiZmoScivrZ7gx4cxUd04S4S5pc6mYItEXFnSEBKaRwWYDSeRURfSqnxBjdLij5hF66VQMvxsPx3RcT5KsBC5BYwCddL7vdhN96XnrQSv/CkNMMcKxdh9s3WHRHnqgDTyqmW4TdOFyFzi8iW0zGcbrWA7NxdhBzTSsU27K0G9B8xpfz07hUt2mHUAwpkUx4s7USv1aCh/+RUPcKiNiDVr6gxWEppBW6UF9UKZ3tE5GHVb3UTbSLyxjzNWrFVEZE1rAcULdbiIiY3SejNbSMi3jYLGI/D2IkRw0B+4CBORcTPpgDlFhOwuVTznCFAuYu+wjHcjojvjQf5B+NrthllYmJpAAAAAElFTkSuQmCC');" +
                        "}" +
                        "</style>" +
                        "</head>";
                private static final String AD_MAIN_RESPONSE_PART2 = "</body>" +
                        "</html>";

                // Fills the block page: the blocked URL in bold, then the host for a HOSTS match
                // or the filter name otherwise, and a button linking to the
                // adblockwebsitewhitelist: scheme plus the escaped URL. The HTML parser decodes
                // the entities in the href, so shouldOverrideUrlLoadingCommon gets the raw URL
                // back. loadFilterData runs before the filter name is read.
                private String getAdBlockMainResponse(Context context, AdBlockResult result) {
                    result.loadFilterData(context);
                    return (new StringBuilder()
                            .append(AD_MAIN_RESPONSE_PART1)
                            .append("<br /><div style='word-wrap: break-word;'>")
                            .append(context.getString(R.string.url_x_blocked_by_adblocker,
                                    getBoldString(result.getRequestInfo().getUrl()),
                                    getBoldStringNewLine(result.getFilterType() == FilterType.HOSTS ?
                                            result.getRequestInfo().getHost() : result.getBlockFilterName())))
                            .append("</div><br /><a class='btn_whitelist' href='")
                            .append("adblockwebsitewhitelist:")
                            .append(TextUtils.htmlEncode(result.getRequestInfo().getUrl()))
                            .append("'>")
                            .append("<i class='click'></i>")
                            .append(context.getString(R.string.disable_adblocker_reload))
                            .append("</a>")
                            .append(AD_MAIN_RESPONSE_PART2)
                    ).toString();
                }

                // Escapes the input before wrapping it, so characters such as < or & in a URL show
                // as text instead of markup.
                private String getBoldString(@NonNull String input) {
                    return TextUtils.concat("<b>", TextUtils.htmlEncode(input), "</b>").toString();
                }

                // Same escaping, but the bold text sits centered on its own line below the
                // message.
                private String getBoldStringNewLine(@NonNull String input) {
                    return TextUtils.concat("<br /><div style='text-align: center; " +
                            "margin-top:10px;'><b>", TextUtils.htmlEncode(input), "</b></div>").toString();
                }

                // Hides page elements that referenced a blocked subresource, then returns the
                // given response in every case. It is skipped when cosmetic filtering is off for
                // the host or the type is not image, media, subFrame, object or other. The
                // selector matches src or srcset ending in the request's path with the leading
                // slash dropped: a path /ads/b.png becomes ads/b.png and matches
                // img[src$="ads/b.png"].
                private WebResourceResponse notifyAndReturnBlockingResponse(final WebView view,
                                                                            RequestInfo request, WebResourceResponse response) {
                    try {
                        if (!adBlock.isCosmeticFilterEnabled(request.getHost())) {
                            return response;
                        }
                        if (request.getType() != RequestType.image &&
                                request.getType() != RequestType.media &&
                                request.getType() != RequestType.subFrame &&
                                request.getType() != RequestType.object &&
                                request.getType() != RequestType.other) {
                            return response;
                        }
                        String uri = BitUtil.toPath(request.getUrl());
                        if (uri.startsWith("/")) {
                            uri = uri.substring(1);
                        }
                        final StringBuilder sb = new StringBuilder();
                        sb.append("if (document) {");
                        sb.append("document.querySelectorAll('");
                        sb.append("img[src$=\"").append(uri).append("\"]");
                        sb.append(", img[srcset$=\"").append(uri).append("\"]");
                        // Frame and iframe selectors are added only for the sub_frame type.
                        if (request.getType() == RequestType.sub_frame) {
                            sb.append(", iframe[src$=\"").append(uri).append("\"]");
                            sb.append(", frame[src$=\"").append(uri).append("\"]");
                        }
                        sb.append(", picture > source[src$=\"").append(uri).append("\"]");
                        sb.append(", picture > source[srcset$=\"").append(uri).append("\"]");
                        sb.append(", video > source[src$=\"").append(uri).append("\"]");
                        sb.append(", video > source[srcset$=\"").append(uri).append("\"]");
                        sb.append(", audio > source[src$=\"").append(uri).append("\"]");
                        sb.append(", audio > source[srcset$=\"").append(uri).append("\"]");
                        // Frames keep their layout but become invisible; every other match is
                        // removed with display none, both set with important priority so page
                        // styles cannot override them.
                        sb.append("').forEach(el => {if(el.localName === \"frame\"){el.style.setProperty(\"visibility\",");
                        sb.append(" \"hidden\", \"important\");}");
                        sb.append(" else {el.style.setProperty(\"display\", \"none\", \"important\");}});}");
                        // Runs once now and again 200 ms later, so matching elements added after
                        // the first pass are hidden too.
                        AppUtils.injectScript(view, "(function() {" + sb.toString() + "})();");
                        AppUtils.injectScript(view, "(function() {setTimeout(() => {" + sb.toString() + "}, 200);})();");
                    } catch (Throwable e) {
                        //ignore
                    }
                    return response;
                }

                // Ad-block check for each request. A blocked request gets the filter's redirect
                // response, a generated block page for the main document, or an empty text/plain
                // body plus cosmetic hiding for subresources. Null lets the WebView load normally,
                // and an error in the check also gives null, so a failure never blocks a load.
                private WebResourceResponse shouldInterceptRequestCommon(@NonNull final WebView view, @NonNull String url, Map<String, String> headers) {
                    try {
                        final String webViewUrl = DownloadUtils.valueOrDefault(mWebViewUrl, initUrl);
                        final boolean isMainFrame = DownloadUtils.isMainDocument(webViewUrl, url);
                        // Main-frame status goes in as TRUE or null, never FALSE.
                        final AdBlockResult result = adBlock.getNetworkResponse(true, 0, webViewUrl, url,
                                false, adBlock.isBlockAd(webViewUrl), headers,
                                isMainFrame ? Boolean.TRUE : null, null, null);
                        if (result != null && result.isBlocked()) {
                            if (result.shouldRedirect()) {
                                return result.getRedirectResponse();
                            } else if (isMainFrame) {
                                String data = getAdBlockMainResponse(view.getContext(), result);
                                // String.getBytes uses UTF-8 on Android, which matches the
                                // declared encoding.
                                return new WebResourceResponse("text/html", "utf-8",
                                        new ByteArrayInputStream(data.getBytes()));
                            }
                            return notifyAndReturnBlockingResponse(view, result.getRequestInfo(), new WebResourceResponse(
                                    "text/plain", "utf-8", new ByteArrayInputStream(new byte[0])));
                        }
                    } catch (Throwable e) {
                        //ignore
                    }
                    return null;
                }

                // Both client variants forward resubmission to the fragment's dialog.
                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    PreviewBottomSheet.this.onFormResubmission(view, dontResend, resend);
                }

                // Injects a probe for pages whose body has one child. A video reports its size
                // through onVideoResolution, or onAudioResolution when its one source is typed
                // audio/; a lone audio element reports its source; a lone img reports its size.
                // When sizes are not known yet it waits for loadedmetadata or load. This covers
                // the generated media pages and the page WebView builds for a direct image URL.
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppUtils.injectScript(preview, "(function() {if (document.body.childElementCount == 1) {var video = document.querySelector('body > video');if (video !== null) {var source = video.querySelectorAll('source');try {if (source.length == 1 && source[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(source[0].getAttribute('src'));return;}} catch (err134) {}if (video.videoWidth > 0) {window.PreviewInterface.onVideoResolution(source.length > 0 ? source[0].getAttribute('src') : '', video.videoWidth, video.videoHeight);} else {video.addEventListener('loadedmetadata', function() {var s = this.querySelectorAll('source');if (this.videoWidth > 0) {window.PreviewInterface.onVideoResolution(s.length > 0 ? s[0].getAttribute('src') : '', this.videoWidth, this.videoHeight);} else {try {if (s.length == 1 && s[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(s[0].getAttribute('src'));}} catch (err134) {}}}, false);}} else {var audio = document.querySelector('body > audio');if (audio != null) {var source = audio.querySelectorAll('source');window.PreviewInterface.onAudioResolution(source.length > 0 ? source[0].getAttribute('src') : '');} else {var image = document.querySelector('body > img');if(image != null) {if(image.width > 0) {window.PreviewInterface.onImageResolution(image.src, image.width, image.height);} else {image.addEventListener('load', function() {if(this.width > 0) {window.PreviewInterface.onImageResolution(this.src, this.width, this.height);}}, false);}}}}}})();");
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                               SslError error) {
                    PreviewBottomSheet.this.onReceivedSslError(view, handler, error);
                }

                // The flag is read per request because the whitelist link can turn blocking off
                // mid-session.
                @Override
                public WebResourceResponse shouldInterceptRequest(@NonNull final WebView view, String url) {
                    return adblockerEnabled.get() ? shouldInterceptRequestCommon(view, url, null) : null;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideUrlLoadingCommon(view, url);
                }

                // The whitelist link turns blocking off and loads the URL after the 24-character
                // adblockwebsitewhitelist: prefix, so adblockwebsitewhitelist:<url> loads <url>,
                // with the referer when one was given. Returning true stops the WebView from
                // trying the custom scheme itself.
                public boolean shouldOverrideUrlLoadingCommon(WebView view, String url) {
                    if (url.startsWith("adblockwebsitewhitelist:")) {
                        adblockerEnabled.set(false);
                        final String whitelistUrl = url.substring(24);
                        if (!TextUtils.isEmpty(referer)) {
                            Map<String, String> mapHeaders = new HashMap<>(1);
                            mapHeaders.put("Referer", referer);
                            view.loadUrl(whitelistUrl, mapHeaders);
                        } else {
                            view.loadUrl(whitelistUrl);
                        }
                        return true;
                    }
                    try {
                        // A navigation the filter blocks is cancelled by returning true, with a
                        // 3000 ms notice when the settings ask for one; everything else goes to
                        // the shared override logic.
                        if (adblockerEnabled.get()) {
                            final AdBlockResult result = adBlock.getLoadUrlResponse(true, 0, view.getUrl(), url, true);
                            if (result != null && result.isBlocked()) {
                                try {
                                    if (DownloadUtils.getAppSettings(activity).shouldNotifyAdBlock(3)) {
                                        openSnackBar(getString(R.string.x_is_blocked_by_adblocker, getString(R.string.load_url)),
                                                getString(R.string.dismiss), () -> {/*do nothing*/}, 3000);
                                    }
                                } catch (Throwable e) {
                                    //do nothing
                                }
                                return true;
                            }
                        }
                    } catch (Throwable e) {
                        //ignore
                    }
                    return PreviewBottomSheet.this.shouldOverrideLoading(view, url);
                }

                // Records the page URL for ad-block decisions and drops the cached cosmetic
                // scripts so the next progress step rebuilds them. The SSL state resets for each
                // new URL but stays INVALID for the URL that raised the last SSL error.
                @Override
                public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                    mWebViewUrl = url;
                    cosmeticFilters.set(null);
                    if (favicon != null) {
                        icon.setImageBitmap(favicon);
                    }
                    if (!DownloadUtils.isSameUrl(urlWithSslError, url)) {
                        sslState = URLUtil.isHttpsUrl(url) ? new SslState(SslState.Type.VALID) : new SslState(SslState.Type.NONE);
                    }
                    updateSSlState(url);
                    if (!secureUri) {
                        setSubtitle(getTextWithMaxLength(url));
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(@NonNull final WebView view, WebResourceRequest request) {
                    return adblockerEnabled.get() ? shouldInterceptRequestCommon(view, request.getUrl().toString(), request.getRequestHeaders()) : null;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoadingCommon(view, request.getUrl().toString());
                }
            });
            preview.setWebChromeClient(new WebChromeClient() {
                // Random 10-character tag name made once per client and passed to
                // getCosmeticScripts for every page.
                private final String CSS_INJECT_TAG_NAME = AppUtils.generateTagName(10);

                @Override
                public void onReceivedIcon(WebView view, Bitmap icon1) {
                    if (icon1 != null) {
                        icon.setImageBitmap(icon1);
                    } else {
                        icon.setImageDrawable(webDrawable);
                    }
                }

                // Title priority: Audio for audio requests, then Video with the given resolution,
                // then a fixed notice for secret URLs once the page has a title, then the capped
                // page title or Untitled.
                @Override
                public void onReceivedTitle(WebView view, String title1) {
                    if (isAudio) {
                        title.setText(R.string.audio);
                    } else {
                        if (!TextUtils.isEmpty(videoResolution)) {
                            title.setText(TextUtils.concat(PreviewBottomSheet.this.getString(R.string.video), " (", videoResolution, ")"));
                        } else if (secureUri && DownloadUtils.isNonEmpty(title1)) {
                            title.setText(R.string.this_is_secure_url);
                        } else {
                            title.setText(getTextWithMaxLength(DownloadUtils.valueOrDefault(title1, activity.getString(R.string.untitled))));
                        }
                    }
                }

                // Besides the progress bar, applies cosmetic filters at each progress step. When
                // the scripts are missing or were built for another URL, a worker task builds and
                // injects them; the task checks again because several steps can queue tasks before
                // the first finishes, so only the first rebuilds. Otherwise the cached key and
                // value scripts are injected again, skipping empty parts.
                @Override
                public void onProgressChanged(final WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    progressBar.setProgress(progress);
                    try {
                        if (adblockerEnabled.get()) {
                            final String url = view.getUrl();
                            if (cosmeticFilters.get() == null || !cosmeticFilterUrl.toString().equals(url)) {
                                cosmeticFilterExecutor.execute(() -> {
                                    try {
                                        if (cosmeticFilters.get() == null || !cosmeticFilterUrl.toString().equals(url)) {
                                            cosmeticFilters.set(AppUtils.getCosmeticScripts(adBlock, url, 0, CSS_INJECT_TAG_NAME));
                                            cosmeticFilterUrl.setLength(0);
                                            cosmeticFilterUrl.append(url);
                                        }
                                        if (cosmeticFilters.get() != null) {
                                            if (!TextUtils.isEmpty(cosmeticFilters.get().getKey())) {
                                                AppUtils.injectScript(view, cosmeticFilters.get().getKey());
                                            }
                                            if (!TextUtils.isEmpty(cosmeticFilters.get().getValue())) {
                                                AppUtils.injectScript(view, cosmeticFilters.get().getValue());
                                            }
                                        }
                                    } catch (Throwable e) {
                                        //ignore
                                    }
                                });
                            } else if (cosmeticFilters.get() != null) {
                                if (!TextUtils.isEmpty(cosmeticFilters.get().getKey())) {
                                    AppUtils.injectScript(view, cosmeticFilters.get().getKey());
                                }
                                if (!TextUtils.isEmpty(cosmeticFilters.get().getValue())) {
                                    AppUtils.injectScript(view, cosmeticFilters.get().getValue());
                                }
                            }
                        }
                    } catch (Throwable e) {
                        //ignore
                    }
                }
            });
        } else {
            // Same page handling without ad blocking: no request interception, no tracking of the
            // page URL and no cosmetic filters.
            preview.setWebViewClient(new WebViewClient() {

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    PreviewBottomSheet.this.onFormResubmission(view, dontResend, resend);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    AppUtils.injectScript(preview, "(function() {if (document.body.childElementCount == 1) {var video = document.querySelector('body > video');if (video !== null) {var source = video.querySelectorAll('source');try {if (source.length == 1 && source[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(source[0].getAttribute('src'));return;}} catch (err134) {}if (video.videoWidth > 0) {window.PreviewInterface.onVideoResolution(source.length > 0 ? source[0].getAttribute('src') : '', video.videoWidth, video.videoHeight);} else {video.addEventListener('loadedmetadata', function() {var s = this.querySelectorAll('source');if (this.videoWidth > 0) {window.PreviewInterface.onVideoResolution(s.length > 0 ? s[0].getAttribute('src') : '', this.videoWidth, this.videoHeight);} else {try {if (s.length == 1 && s[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(s[0].getAttribute('src'));}} catch (err134) {}}}, false);}} else {var audio = document.querySelector('body > audio');if (audio != null) {var source = audio.querySelectorAll('source');window.PreviewInterface.onAudioResolution(source.length > 0 ? source[0].getAttribute('src') : '');} else {var image = document.querySelector('body > img');if(image != null) {if(image.width > 0) {window.PreviewInterface.onImageResolution(image.src, image.width, image.height);} else {image.addEventListener('load', function() {if(this.width > 0) {window.PreviewInterface.onImageResolution(this.src, this.width, this.height);}}, false);}}}}}})();");
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                    if (favicon != null) {
                        icon.setImageBitmap(favicon);
                    }
                    if (!DownloadUtils.isSameUrl(urlWithSslError, url)) {
                        sslState = URLUtil.isHttpsUrl(url) ? new SslState(SslState.Type.VALID) : new SslState(SslState.Type.NONE);
                    }
                    updateSSlState(url);
                    if (!secureUri) {
                        setSubtitle(getTextWithMaxLength(url));
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                               SslError error) {
                    PreviewBottomSheet.this.onReceivedSslError(view, handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideLoading(view, request.getUrl().toString());
                }
            });
            preview.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onReceivedIcon(WebView view, Bitmap icon1) {
                    if (icon1 != null) {
                        icon.setImageBitmap(icon1);
                    } else {
                        icon.setImageDrawable(webDrawable);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title1) {
                    if (isAudio) {
                        title.setText(R.string.audio);
                    } else {
                        if (!TextUtils.isEmpty(videoResolution)) {
                            title.setText(TextUtils.concat(PreviewBottomSheet.this.getString(R.string.video), " (", videoResolution, ")"));
                        } else if (secureUri && DownloadUtils.isNonEmpty(title1)) {
                            title.setText(R.string.this_is_secure_url);
                        } else {
                            title.setText(getTextWithMaxLength(DownloadUtils.valueOrDefault(title1, activity.getString(R.string.untitled))));
                        }
                    }
                }

                // Without ad blocking, progress only moves the bar.
                @Override
                public void onProgressChanged(final WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    progressBar.setProgress(progress);
                }
            });
        }
        // Bridge the probe reaches as window.PreviewInterface. JavaScript calls arrive on a
        // WebView background thread, so each method posts its UI work to the preview. Each sets
        // the header to the media kind, with width x height for images and video, such as Video
        // (1280x720), and reveals the download button for the reported src.
        preview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onAudioResolution(final String url) {
                preview.post(() -> {
                    title.setText(PreviewBottomSheet.this.getString(R.string.audio));
                    enableDownloadOption(preview, url, RequestType.media);
                });
            }

            @JavascriptInterface
            public void onImageResolution(final String url, final int width, final int height) {
                preview.post(() -> {
                    title.setText(TextUtils.concat(PreviewBottomSheet.this.getString(R.string.image), " (", String.valueOf(width), "x", String.valueOf(height), ")"));
                    enableDownloadOption(preview, url, RequestType.image);
                });
            }

            @JavascriptInterface
            public void onVideoResolution(final String url, final int width, final int height) {
                preview.post(() -> {
                    title.setText(TextUtils.concat(PreviewBottomSheet.this.getString(R.string.video), " (", String.valueOf(width), "x", String.valueOf(height), ")"));
                    enableDownloadOption(preview, url, RequestType.media);
                });
            }
        }, "PreviewInterface");
        return parent;
    }

    /**
     * Tears the WebView down in order: remove the bridge so pages can no longer call it, stop
     * loading, pause, drop history, hide and detach children, then destroy. Failures are ignored
     * so dismissal always continues. shutdown lets a queued filter task finish but accepts no new
     * ones.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (preview != null) {
                preview.removeJavascriptInterface("PreviewInterface");
                preview.stopLoading();
                preview.onPause();
                preview.clearHistory();
                preview.setVisibility(View.GONE);
                preview.removeAllViews();
                preview.destroyDrawingCache();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    preview.destroy();
                }
                preview.destroy2();
            }
        } catch (Throwable e) {
            //ignore
        }
        try {
            if (cosmeticFilterExecutor != null) {
                cosmeticFilterExecutor.shutdown();
            }
        } catch (Throwable e) {
            //ignore
        }
        super.onDismiss(dialog);
    }

    /**
     * Search bar opened: show only the search view and clear highlights from any earlier query.
     */
    @Override
    public void onExpand(SearchActionView searchView) {
        toggleToolbarSearchLayout(true);
        if (preview != null) {
            preview.clearMatches();
        }
    }

    /**
     * Only final counts update the UI. The ordinal is zero-based, so the first of 3 matches shows
     * 1/3; next and previous need at least 2 matches; no match shows 0/0 in the failure color.
     */
    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if (isDoneCounting) {
            searchActionView.enableNextPrevious(numberOfMatches > 1);
            if (numberOfMatches > 0) {
                searchActionView.setCounterText(TextUtils.concat(String.valueOf(activeMatchOrdinal + 1),
                        "/", String.valueOf(numberOfMatches)));
            } else {
                searchActionView.setCounterText(DownloadUtils.colorizeText("0/0",
                        ContextCompat.getColor(getActivity(), R.color.failureColor)));
            }
        }
    }

    /**
     * Asks before resending form data. The dialog cannot be cancelled, so one of the two messages
     * goes back to the WebView when a button is pressed.
     */
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.title_form_resubmission));
        builder.content(getString(R.string.message_form_resubmission)).cancelable(false).
                positiveText(getString(R.string.action_yes)).
                negativeText(getString(R.string.action_no)).
                onPositive((dialog, btnWhich) -> resend.sendToTarget()).
                onNegative((dialog145, btnWhich) -> dontResend.sendToTarget());
        builder.show();
    }

    /**
     * Stepping uses the query the WebView kept from findInPage; results come back through
     * onFindResultReceived.
     */
    @Override
    public void onNext(SearchActionView searchView, String query) {
        if (preview != null) {
            preview.findNext(true, this);
        }
    }

    @Override
    public void onPrevious(SearchActionView searchView, String query) {
        if (preview != null) {
            preview.findNext(false, this);
        }
    }

    /**
     * An empty query clears the counter, disables stepping and removes highlights; any other query
     * starts a new search whose counts arrive in onFindResultReceived.
     */
    @Override
    public void onQueryTextChange(SearchActionView searchView, String query) {
        if (TextUtils.isEmpty(query)) {
            searchActionView.setCounterText(null);
            searchActionView.enableNextPrevious(false);
            if (preview != null) {
                preview.clearMatches();
            }
        } else if (preview != null) {
            preview.findInPage(query, this);
        }
    }

    /**
     * Submitting moves to the next match of the running search.
     */
    @Override
    public void onQueryTextSubmit(SearchActionView searchView, String query) {
        if (preview != null) {
            preview.findNext(true, this);
        }
    }

    /**
     * Handles each SSL error. It records the failing URL, or the page URL when the error has none,
     * and marks the state INVALID so the padlock shows it. App settings may allow that URL
     * outright; otherwise the stored choice for the host applies, 2 to proceed and 1 to cancel,
     * and with no stored choice the user is asked.
     */
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                   SslError error) {
        urlWithSslError = error.getUrl();
        if (TextUtils.isEmpty(urlWithSslError)) {
            urlWithSslError = view.getUrl();
        }
        sslState = new SslState(SslState.Type.INVALID, error);
        AppUtils.recordSslState(urlWithSslError, new SslState(SslState.Type.INVALID, error));
        updateSSlState(urlWithSslError);
        if (DownloadUtils.getAppSettings(view.getContext()).isSslAllowed(urlWithSslError, true)) {
            handler.proceed();
            return;
        }
        final String host = DownloadUtils.getHost(urlWithSslError);
        int sslPreference = DownloadUtils.getSslPolicy(host);
        if (sslPreference == 2) {
            handler.proceed();
        } else if (sslPreference == 1) {
            handler.cancel();
        } else {
            // Only one prompt is open at a time: the first error adds its handler and shows the
            // dialog, while later errors just join the cache and are answered together when the
            // user chooses.
            if (sslErrorHandlerCache.size() == 0) {
                sslErrorHandlerCache.add(new KeyValuePair<>(host, handler));
                final List<Integer> sslErrorMessageCodes = AppUtils.getSslErrorMessages(error);
                StringBuilder alertMessage = new StringBuilder();
                // Each code names a string resource, giving one " - message" line per code inside
                // the warning text.
                for (int errorCode : sslErrorMessageCodes) {
                    alertMessage.append(" - ").append(getString(errorCode)).append('\n');
                }
                String alertMessageString = getString(R.string.message_insecure_connection, alertMessage.toString());
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).
                        title(getString(R.string.title_warning));
                builder.iconRes(DownloadUtils.isDarkTheme(getActivity()) ? R.drawable.ic_action_settings_small_dark :
                                R.drawable.ic_action_settings_small_light).showListener(shown -> {
                                    MaterialDialog dialog = (MaterialDialog) shown;
                                    // Tapping the dialog icon opens the settings screen at the
                                    // privacy section, with an AppSettingInfo in mode 1 as
                                    // fragment arguments.
                                    dialog.getIconView().setOnClickListener(which -> {
                            final Bundle b = new Bundle();
                            AppSettingInfo appSettingInfo = new AppSettingInfo();
                            appSettingInfo.setMode(1);
                            b.putParcelable("ext_app_setting", appSettingInfo);
                            getActivity().startActivityForResult(new Intent(getActivity(),
                                    SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                    SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME).putExtra(PreferenceActivity.
                                            EXTRA_SHOW_FRAGMENT_ARGUMENTS, b),
                                    148);
                        });
                                });
                // The remember checkbox starts unchecked, so an answer is remembered for
                // the host only when the user ticks it.
                builder.content(alertMessageString).cancelable(false).
                        positiveText(getString(R.string.action_yes)).
                        negativeText(getString(R.string.action_no)).
                        checkBoxPrompt(getString(R.string.remember_my_choice_for_this_website), false, null).
                        onPositive((dialog, btnWhich) -> {
                            // setAction then dispatch hands the cached handlers to
                            // handleSslProceed, which reads the remember box from this dialog.
                            sslErrorHandlerCache.setAction(actionInfo -> handleSslProceed(dialog, actionInfo));
                            sslErrorHandlerCache.dispatch();
                        }).onNegative((dialog14, btnWhich) -> {
                    sslErrorHandlerCache.setAction(actionInfo -> handleSslCancel(dialog14, actionInfo));
                    sslErrorHandlerCache.dispatch();
                });
                builder.show();
            } else {
                sslErrorHandlerCache.add(new KeyValuePair<>(host, handler));
            }
        }
    }

    /**
     * Shows the sheet through the activity's support fragment manager.
     */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager());
    }

    /**
     * Posts the padlock update to the UI thread so it can be called from any thread. There is no
     * padlock for empty, about:blank, file, cid or data: URLs; otherwise VALID and INVALID get
     * their icons, any other state gets the no-SSL icon, and a null state hides it. A detached
     * fragment throws into the catch and the update is skipped.
     */
    public void updateSSlState(String url) {
        try {
            if (mSslPadLock == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (TextUtils.isEmpty(url) || "about:blank".equalsIgnoreCase(url) ||
                        UrlUtils.isFileOrCidUrl(url) || DownloadUtils.startsWith(url, "data:")) {
                    mSslPadLock.setVisibility(View.GONE);
                    return;
                }
                final SslState sslStateTmp;
                sslStateTmp = getSslState(url);
                if (sslStateTmp != null) {
                    if (sslStateTmp.getType() == SslState.Type.VALID) {
                        mSslPadLock.setImageResource(R.drawable.ic_ssl_valid);
                    } else if (sslStateTmp.getType() == SslState.Type.INVALID) {
                        mSslPadLock.setImageResource(R.drawable.ic_ssl_invalid);
                    } else {
                        mSslPadLock.setImageResource(R.drawable.ic_no_ssl);
                    }
                    mSslPadLock.setVisibility(View.VISIBLE);
                } else {
                    mSslPadLock.setVisibility(View.GONE);
                }
            });
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * A random tag per show, so two sheets never clash on a fragment tag.
     */
    public void show(FragmentManager manager) {
        super.show(manager, UUID.randomUUID().toString());
    }

    /**
     * Main factory: copies every argument into fields that onCreateDialog and onCreateView read
     * later. A non-null adBlock selects the ad-blocking clients, requestType and isAudio decide
     * whether the URL is wrapped in a media page, and onDownload, when given, takes over the
     * download button.
     */
    @SuppressWarnings("unused")
    public static PreviewBottomSheet newInstance(boolean incognito, String initUrl,
                                                 @Nullable String referer, @Nullable String cookies,
                                                 String userAgent, String videoResolution,
                                                 Map<String, String> additionalHeaders,
                                                 RequestType requestType, boolean isAudio,
                                                 String title,
                                                 final ResultCallback<DownloadInfo> onDownload,
                                                 final ResultCallback<Dialog> onOpenInTab,
                                                 boolean allowLinkCopy,
                                                 IDMDownloadListener downloadListener,
                                                 AdBlock adBlock, boolean secureUri, boolean useProxy) {
        PreviewBottomSheet bottomSheet = new PreviewBottomSheet();
        bottomSheet.incognito = incognito;
        bottomSheet.initUrl = initUrl;
        bottomSheet.referer = referer;
        bottomSheet.cookies = cookies;
        bottomSheet.userAgent = userAgent;
        bottomSheet.videoResolution = videoResolution;
        bottomSheet.additionalHeaders = additionalHeaders;
        bottomSheet.requestType = requestType;
        bottomSheet.isAudio = isAudio;
        bottomSheet.title = title;
        bottomSheet.downloadRunnable = onDownload;
        bottomSheet.openTabRunnable = onOpenInTab;
        bottomSheet.allowLinkCopy = allowLinkCopy;
        bottomSheet.downloadListener = downloadListener;
        bottomSheet.adBlock = adBlock;
        bottomSheet.secureUri = secureUri;
        bottomSheet.useProxy = useProxy;
        return bottomSheet;
    }

    /**
     * Tells the caller the header background is never white for this sheet.
     */
    @Override
    public boolean isToolbarBackgroundWhite() {
        return false;
    }
}
