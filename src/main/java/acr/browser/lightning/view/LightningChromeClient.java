/*
 * Bridges one browser tab's WebView chrome events to the tab UI, the ad blocker, per-site
 * permission storage and the page's own dialogs. Window requests run from onCreateWindow to
 * handleNewWindow, which may check the ad blocker in the background. They end in showNewWindow,
 * which opens the window, asks the user through a bottom sheet, or blocks it. Camera, microphone,
 * location and protected-media requests each read a remembered per-origin choice and then the
 * stored site permission, and answer at once, ask for the Android runtime permission, or show a
 * dialog. Alert and confirm dialogs share preventAlertPages, and onProgressChanged uses firstTime
 * to run page-start work once per load.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.activity.TabsManager;
import acr.browser.lightning.activity.WebSiteSettingsActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bottomsheets.PopupBottomSheet;
import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.dialog.LightningDialogBuilder;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.Preconditions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import download.PermissionCallback;
import download.PermissionHelper;
import app.download.PopupInfo;
import app.download.RequestInfo;
import app.download.RequestType;
import app.download.ThrowingConsumer;
import app.download.UrlResolver;

import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class LightningChromeClient extends WebChromeClient {

    private final static String TAG = "WebChromeClient1DM";
    private final Activity mActivity;
    private final UIController mUIController;
    private final LightningView mLightningView;
    private final AdBlock mAdBlock;
    /**
     * True until the first progress callback of a load has been seen; onProgressChanged sets it
     * back to true once progress reaches 100, so the next load's first tick runs the page-start
     * work again.
     */
    private boolean firstTime = true;
    /**
     * Page URLs, with the query string removed, whose alert and confirm dialogs the user chose to
     * suppress; matching requests are cancelled without a dialog until destroy clears the list.
     */
    private final List<String> preventAlertPages = new ArrayList<>();

    private static final String[] LOCATION_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] CAMERA_PERMISSION = {Manifest.permission.CAMERA};
    private static final String[] MICROPHONE_PERMISSION = {Manifest.permission.RECORD_AUDIO};

    /**
     * Optional listener told about page starts; it stays null until setWClient is called, and
     * onProgressChanged checks for null before using it.
     */
    private WClient mWClient;

    /**
     * The activity is cast to UIController, so any activity passed here must implement that
     * interface or construction fails with a ClassCastException.
     */
    public LightningChromeClient(Activity activity, LightningView lightningView, AdBlock adBlock) {
        mAdBlock = adBlock;

        Preconditions.checkNonNull(activity);
        Preconditions.checkNonNull(lightningView);

        mActivity = activity;
        mUIController = (UIController) activity;
        mLightningView = lightningView;
    }

    /**
     * Receives the message passed to WebView.requestFocusNodeHref, which WebView fills with the
     * focused link's "url". It then runs the new-window consumer with that URL, or with the URL it
     * was built with when the key is missing or empty.
     */
    public static class NewWindowHandler extends Handler {
        private String targetUrl;

        private final ThrowingConsumer<String> newWindowRunnable;

        public NewWindowHandler(String targetUrl, ThrowingConsumer<String> newWindowRunnable) {
            this.targetUrl = targetUrl;
            this.newWindowRunnable = newWindowRunnable;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any failure reading the message bundle is ignored, so the URL given to the
            // constructor is kept as the fallback.
            try {
                String url = (String) msg.getData().get("url");
                if (!TextUtils.isEmpty(url)) targetUrl = url;
            } catch (Throwable ignore) {
            }

            // Errors from the consumer are printed rather than rethrown, because this runs on the
            // handler's looper with no caller that could handle them.
            try {
                newWindowRunnable.run(targetUrl);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Stores the new favicon in the tab's title info, tells the UI the tab changed, and caches the
     * icon under the current page URL's host.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        mLightningView.getTitleInfo().setFavicon(icon);
        mUIController.tabChanged(mLightningView, false);
        cacheFavicon(view.getUrl(), icon, mActivity);
    }


    /**
     * Returning true means this client keeps resultMsg and will send it later from the ad-block or
     * showNewWindow path. Returning false refuses the new window, which also happens whenever
     * anything in this method throws.
     */
    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture,
                                  final Message resultMsg) {
        try {
            String extra = null;
            PopupInfo popupInfo;
            // Popup info recorded on an EWebView is taken once and cleared, so a later window
            // request from the same view does not reuse stale popup details.
            if (view instanceof EWebView) {
                EWebView webView = (EWebView) view;
                popupInfo = webView.getPopupInfo();
                webView.setPopupInfo(null);
            } else {
                popupInfo = null;
            }
            // A page-level JavaScript flag can switch off new windows for this page entirely.
            if (mLightningView.getLightningWebClient().getJavascriptBooleanData("disable_new_window")) {
                return false;
            }
            final String url = view.getUrl();
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (hitTestResult != null) {
                extra = hitTestResult.getExtra();
            }
            // Relative hrefs are resolved against the current page URL; an empty or null hit extra
            // passes through unchanged, leaving the later fallbacks to supply a target.
            String targetUrl = !TextUtils.isEmpty(extra) ? UrlResolver.resolve(url, extra) : extra;
            boolean unknownHit = hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE;
            // When this stricter flag is set and a target is known, the window opens only if the
            // target passes the domain check below. If the domain check throws, the error is
            // ignored and the window is allowed.
            if (mLightningView.getLightningWebClient().getJavascriptBooleanData("disable_new_window_allow_1dm")
                    && !TextUtils.isEmpty(targetUrl)) {
                // only the vendor site and the app's own store pages may still open a new window
                try {
                    String domain = DownloadUtils.getDomain(targetUrl);
                    if (!"app-vendor.example".equals(domain) && (!"play.google.com".equals(domain)
                            || !DownloadUtils.equalsAny(Uri.parse(targetUrl).getQueryParameter("id"),
                            "idm.internet.download.manager", "idm.internet.download.manager.adm.lite",
                            "idm.internet.download.manager.plus"))) {
                        return false;
                    }
                } catch (Throwable ignore) {
                }
            }
            // Effectively final copies so the lambda can capture values that were assigned in
            // branches above.
            final PopupInfo info = popupInfo;
            final boolean isUnknownHit = unknownHit;
            ThrowingConsumer<String> newWindow = target -> handleNewWindow(isUserGesture, info, isUnknownHit, url, resultMsg, target);
            // For an image inside a link, the hit extra is the image source rather than the link.
            // The link href is therefore fetched asynchronously and the consumer runs later from
            // NewWindowHandler; for every other hit type it runs immediately.
            if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                view.requestFocusNodeHref(new NewWindowHandler(targetUrl, newWindow).obtainMessage());
            } else {
                newWindow.run(targetUrl);
            }
            // True is returned even though the decision may still be pending, because resultMsg is
            // now owned by the asynchronous path.
            return true;
        } catch (Throwable error) {
            error.printStackTrace();
            return false;
        }
    }

    private void handleNewWindow(boolean isUserGesture, PopupInfo popupInfo, boolean isUnknownHit, String url,
                                 Message resultMsg, String target) throws Exception {
        // Treated as a popup when there was no user gesture, a popup was recorded, or the hit type
        // is unknown. For example, a tapped ordinary link gives gesture true, no popup info and a
        // known hit type, so it takes the new-tab path.
        final boolean isPopupProbably = !isUserGesture || popupInfo != null || isUnknownHit;
        final String sourceUrl = popupInfo != null ? DownloadUtils.firstNonEmpty(popupInfo.getSourceUrl(), url) : url;
        // The target falls back in order: popup info's target, the resolved href, then the URL of
        // the last click hit result.
        final String targetUrl = DownloadUtils.firstNonEmpty(
                popupInfo != null ? DownloadUtils.firstNonEmpty(popupInfo.getTargetUrl(), target) : target,
                mLightningView.getClickHitResult().getUrl());
        // The stored click hit result is reset so the next window request cannot fall back to this
        // click's URL.
        mLightningView.resetHitResult(true);
        Runnable openWindow = () -> showNewWindow(sourceUrl, isPopupProbably, popupInfo, targetUrl, resultMsg);
        // With no target URL there is nothing to check against the ad blocker, so a request record
        // with an empty target is added to the tab's resources and the window opens directly.
        if (TextUtils.isEmpty(targetUrl)) {
            mLightningView.addResource(new AdBlockResult()
                    .setRequestInfo(RequestInfo.create(mLightningView.getId(), sourceUrl,
                            DownloadUtils.firstNonEmpty(targetUrl), null, null, null, null, isPopupProbably,
                            !isPopupProbably, null, null, null)));
            openWindow.run();
        } else if (DownloadUtils.isTrustedSite(sourceUrl)) {
            openWindow.run();
        } else {
            // Otherwise the ad-block lookup runs in a LoadingTask tied to the UI's loading
            // overlay, and the window decision is made in onSuccess2 with the result.
            new LoadingTask<AdBlockResult>(mUIController.getLoadingOverlaySubject()) {
                @Override
                public AdBlockResult doInBackground() throws Throwable {
                    try {
                        AdBlockResult popupResponse;
                        // A likely popup is checked first as a popup and then as a new tab; the
                        // first answer that is blocked or whitelisted wins, otherwise the first
                        // non-null response is returned. A non-popup is checked only as a new tab.
                        if (isPopupProbably) {
                            popupResponse = mAdBlock.getPopupResponse(mLightningView.getId(), sourceUrl, targetUrl,
                                    true, mAdBlock.isBlockAd(sourceUrl));
                            if (popupResponse != null && (popupResponse.isBlocked() || popupResponse.isWhitelisted())) {
                                return popupResponse;
                            }
                        } else {
                            popupResponse = null;
                        }
                        AdBlockResult newTabResponse = mAdBlock.getPopupResponse(mLightningView.getId(), sourceUrl,
                                targetUrl, false, mAdBlock.isBlockAd(sourceUrl));
                        if (newTabResponse != null && (newTabResponse.isBlocked() || newTabResponse.isWhitelisted())) {
                            return newTabResponse;
                        }
                        return DownloadUtils.firstNonNull(popupResponse, newTabResponse);
                    } catch (Throwable error) {
                        return null;
                    }
                }

                @Override
                public void onSuccess2(AdBlockResult result) throws Exception {
                    if (result != null) {
                        mLightningView.addResource(result);
                        // A blocked request is answered by putting a null WebView in the transport
                        // and sending the message, so WebView gets no new window.
                        if (result.isBlocked()) {
                            try {
                                ((WebView.WebViewTransport) resultMsg.obj).setWebView(null);
                                resultMsg.sendToTarget();
                            } catch (Throwable error) {
                                DownloadUtils.showErrorToast(mActivity, error.getMessage());
                                // If the message cannot be sent, an error toast is shown and no
                                // blocked notice follows.
                                return;
                            }
                            try {
                                int type;
                                // Type 0 for a popup result and 1 otherwise; the same value picks
                                // the label inserted in the notice text and is the type whose
                                // notice setting showAccessBlockedMessage checks.
                                if (result.getRequestInfo().getType() == RequestType.popup) {
                                    type = 0;
                                } else {
                                    type = 1;
                                }
                                showAccessBlockedMessage(type, mActivity.getString(R.string.x_is_blocked_by_adblocker,
                                        mActivity.getString(type == 0 ? R.string.popup : R.string.action_new_tab)));
                            } catch (Throwable ignore) {
                            }
                        } else {
                            openWindow.run();
                        }
                    } else {
                        openWindow.run();
                    }
                }
            }.execute();
        }
    }

    // Opens the new window, asks the user first or blocks it, depending on the site settings.
    private void showNewWindow(String sourceUrl, boolean isPopupProbably, PopupInfo popupInfo, String targetUrl,
                               Message resultMsg) {
        // Read once and used by both direct-open calls below, so the window opens in the
        // foreground or background as the source site's setting says.
        boolean openInBackground = DownloadUtils.getPermissionStore(mActivity).isOpenInBackground(sourceUrl, true);
        if (isPopupProbably) {
            int popupMode = DownloadUtils.getPermissionStore(mActivity).getPopupBlockMode(sourceUrl, true);
            // On a trusted source any positive mode becomes 2, which always leads to the bottom
            // sheet below.
            if (popupMode > 0 && DownloadUtils.isTrustedSite(sourceUrl)) {
                popupMode = 2;
            }
            // Mode 5 blocks every popup; modes 3 and 4 block only popups that were recorded as
            // popup info.
            if (popupMode == 5 || popupInfo != null && (popupMode == 3 || popupMode == 4)) {
                showAccessBlockedMessage(0, mActivity.getString(R.string.x_is_blocked_by_popup_blocker,
                        mActivity.getString(R.string.popup)));
                return;
            }
            // Tracing the modes: 2, 4 without popup info, or 1 with popup info, always show the
            // bottom sheet. Every other value, such as 0, 3 without popup info, or 1 without it,
            // shows the sheet only when the site's new-window alert is on, and otherwise opens the
            // window directly.
            if (popupMode != 2 && popupMode != 4 && (popupInfo == null || popupMode != 1)) {
                if (DownloadUtils.getPermissionStore(mActivity).isNewWindowAlertEnabled(sourceUrl, true)) {
                    showPopupBottomSheet(sourceUrl, targetUrl, mActivity.getString(R.string.popup_alert) + "!", resultMsg, true);
                } else {
                    mUIController.onCreateWindow(mLightningView, sourceUrl, resultMsg, false, openInBackground);
                }
            } else {
                showPopupBottomSheet(sourceUrl, targetUrl, mActivity.getString(R.string.popup_alert) + "!", resultMsg, true);
            }
        } else if (DownloadUtils.getPermissionStore(mActivity).isNewWindowAlertEnabled(sourceUrl, true)) {
            showPopupBottomSheet(sourceUrl, targetUrl, mActivity.getString(R.string.new_tab_alert) + "!", resultMsg, false);
        } else {
            mUIController.onCreateWindow(mLightningView, sourceUrl, resultMsg, false, openInBackground);
        }
    }

    /**
     * A page closing its window closes this whole tab through the UI controller.
     */
    @Override
    public void onCloseWindow(WebView window) {
        mUIController.onCloseWindow(mLightningView);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        String url = view.getUrl();
        try {
            // Cosmetic filters are reapplied on every progress tick, and their errors are ignored
            // so they cannot stop the progress update.
            mLightningView.getLightningWebClient().applyCosmeticFilters(view, url, false);
        } catch (Throwable ignore) {
        }
        try {
            if (firstTime) {
                firstTime = false;
                // Page-start work runs only on the first tick of a load that has not finished and
                // whose URL differs from the last page start the web client recorded. This keeps a
                // page start the web client already handled from being processed twice.
                if (newProgress < 100 && (TextUtils.isEmpty(mLightningView.getLightningWebClient().lastPageStarted)
                        || !DownloadUtils.equalsAny(mLightningView.getLightningWebClient().lastPageStarted, url))) {
                    // Recording the URL here makes any later start for the same URL skip this
                    // block.
                    mLightningView.getLightningWebClient().lastPageStarted = url;
                    if (mLightningView.isShown() || mLightningView.isCurrentTab()) {
                        mUIController.updateUrl(url, false);
                    }
                    // The visited URL is added to the JsonHelper history store except in incognito
                    // tabs.
                    if (!mLightningView.isIncognito()) {
                        JsonHelper.getInstance().add(view.getContext(), mLightningView.getId(), url,
                                mLightningView.getTitle(), mLightningView.isDesktopMode(null, false));
                    }
                    // Per-page cosmetic filter state and the JavaScript interface are reset before
                    // the page's listeners are set up below.
                    try {
                        mLightningView.getLightningWebClient().resetCosmeticFiltersInfo();
                    } catch (Throwable ignore) {
                    }
                    try {
                        mLightningView.getJsInterface().pageStarted();
                    } catch (Throwable ignore) {
                    }
                    try {
                        WClient client = mWClient;
                        if (client != null) {
                            client.onPageLoadStart(view, url, mLightningView.getId(), true);
                        }
                    } catch (Throwable ignore) {
                    }
                    // JavaScript listeners are installed after the per-page state above has been
                    // reset for the new URL.
                    mLightningView.setupJavascriptListeners(view, url);
                }
            }
        } catch (Throwable ignore) {
        }
        // Scroll restoration is attempted on every tick, because the remembered position can only
        // be applied once the page is tall enough.
        scrollPage(view, newProgress);
        if (mLightningView.isShown() || mLightningView.isCurrentTab()) {
            mUIController.updateProgress(newProgress);
        }
        // For ticks 10, 50 and 100, the page-start work runs at 10 only. The 100 tick sets
        // firstTime back to true, so the next load's first tick runs it again.
        if (newProgress >= 100) {
            firstTime = true;
        }
        // User scripts, the context-menu setting, page fixes and viewport data are applied on
        // every tick, whether or not this is the first one.
        AppUtils.applyUserScripts(view, url);
        AppUtils.setContextMenuDisabled(view, mAdBlock.isContextMenuDisabled(url));
        AppUtils.applyPageFixes(view, url);
        mLightningView.setViewPortMetaData(view, url);
    }

    /**
     * Nothing is cached without an icon, a URL or a host; URLs such as about:blank have no host.
     * The work runs as an IconCacheTask on the JsonHelper executor.
     */
    private static void cacheFavicon(String url, Bitmap icon, Context context) {
        if (icon == null || url == null) return;
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null) return;
        JsonHelper.getInstance().execute(new IconCacheTask(uri, icon, BrowserApp.get(context)));
    }

    /**
     * True if any requested resource matches protected media; a null or empty array gives false.
     */
    private boolean isDRMRequest(final String[] resources) {
        if (resources == null || resources.length == 0) {
            return false;
        }

        for (String resource : resources) {
            if (DownloadUtils.isSameResource(resource, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isDRMRequest, matching video capture instead.
     */
    private boolean isCameraRequest(final String[] resources) {
        if (resources == null || resources.length == 0) {
            return false;
        }

        for (String resource : resources) {
            if (DownloadUtils.isSameResource(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isDRMRequest, matching audio capture instead.
     */
    private boolean isMicrophoneRequest(final String[] resources) {
        if (resources == null || resources.length == 0) {
            return false;
        }

        for (String resource : resources) {
            if (DownloadUtils.isSameResource(resource, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request origin is reduced to its domain, and an empty domain falls back to
     * WebChromeClient's default handling.
     */
    private void handleDRMRequest(final PermissionRequest request) {
        final String origin = DownloadUtils.getDomain(request.getOrigin().toString());
        if (TextUtils.isEmpty(origin)) {
            super.onPermissionRequest(request);
            return;
        }
        final int drmState = DownloadUtils.getPermissionStore(mActivity).getDrmPermission(origin, true);
        // State 1 grants protected media at once without asking.
        if (drmState == 1) {
            request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            return;
        }
        // States 2, 3 and 4 ask the user. States 3 and 4 reuse the in-memory decision map, while
        // state 2 never reads or writes it, so the user is asked on every request.
        if (drmState == 2 || drmState == 3 || drmState == 4) {
            Boolean decision;
            if (drmState != 2 && (decision = DownloadUtils.drmDecisions.get(origin)) != null) {
                if (decision) request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                else request.deny();
                return;
            }
            // State 4 also consults the persisted decision: 1 grants and 0 denies, and any other
            // value falls through to the dialog.
            if (drmState == 4) {
                int perState = DownloadStore.getInstance(mActivity.getApplicationContext()).getDrmDecision(origin);
                if (perState == 1) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                    return;
                }
                else if (perState == 0) {
                    request.deny();
                    return;
                }
            }
            // The dialog cannot be dismissed by back press or an outside tap; its icon opens the
            // DRM handling picker, and the neutral button opens this domain's site settings.
            new MaterialDialog.Builder(mActivity)
                    .cancelable(false).canceledOnTouchOutside(false)
                    .title(R.string.drm_protected_video_handling)
                    .iconRes(DownloadUtils.isDarkTheme(mActivity) ? R.drawable.ic_action_settings_small_dark : R.drawable.ic_action_settings_small_light).showListener(shown -> {
                        MaterialDialog dialog = (MaterialDialog) shown;
                        dialog.getIconView().setOnClickListener(which -> LightningDialogBuilder.openDrmProtectionHandlePicker(mActivity));
                    })
                    .content(TextUtils.concat(DownloadUtils.formatText(mActivity, R.string.play_protected_content, origin), "\n\n", DownloadUtils.formatTextRes(mActivity, R.string.play_protected_content_new, R.string.action_block, R.string.action_allow, R.string.drm_protected_video_handling, R.string.settings_advanced)))
                    .positiveText(mActivity.getString(R.string.action_allow))
                    .negativeText(mActivity.getString(R.string.action_block))
                    .neutralText(R.string.site_settings)
                    .onPositive((dialog, which) -> {
                        request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                        // Allowing is remembered in memory for states 3 and 4, and saved to
                        // DownloadStore for state 4 on the JsonHelper executor.
                        if (drmState != 2) DownloadUtils.drmDecisions.put(origin, true);
                        if (drmState == 4) JsonHelper.getInstance().execute(() -> DownloadStore.getInstance(mActivity.getApplicationContext()).saveAllowed(origin));
                        dialog.dismiss();
                    })
                    .onNeutral((dialog, which) -> {
                        Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
                        intent.putExtra("extra_domain", origin);
                        intent.putExtra("ext_highlight_keys", new int[]{15});
                        mActivity.startActivity(intent);
                    })
                    .onNegative((dialog, which) -> {
                        request.deny();
                        // Blocking is remembered the same way: in memory for states 3 and 4, and
                        // persisted for state 4.
                        if (drmState != 2) DownloadUtils.drmDecisions.put(origin, false);
                        if (drmState == 4) JsonHelper.getInstance().execute(() -> DownloadStore.getInstance(mActivity.getApplicationContext()).saveBlocked(origin));
                        dialog.dismiss();
                    })
                    .show();
            return;
        }
        // Any other DRM state denies protected media.
        request.deny();
    }

    private void handleCameraRequest(final PermissionRequest request) {
        final int cameraState;
        final String origin = DownloadUtils.getDomain(request.getOrigin().toString());
        // A remembered choice of 1 for this origin denies silently, with no blocked notice.
        if ((cameraState = DownloadUtils.getCameraState(origin)) == 1) {
            request.deny();
            return;
        }
        int cameraPermission = DownloadUtils.getPermissionStore(mActivity).getCameraPermission(mLightningView.isIncognito(), origin, true);
        // A stored site permission of 0 denies and shows the blocked notice, unless the user
        // earlier chose to remember allowing (state 2), which overrides it.
        if (cameraPermission == 0 && cameraState != 2) {
            request.deny();
            showAccessBlockedMessage(5, null);
            return;
        }

        // A stored permission of 2 or a remembered allow skips the dialog and goes straight to the
        // Android runtime camera permission, granting video capture only if that succeeds.
        if (cameraPermission == 2 || cameraState == 2) {

            PermissionHelper.getInstance().requestPermissions(mActivity, CAMERA_PERMISSION, new PermissionCallback() {
                @Override
                public void onDenied(String permission) {
                    request.deny();
                    showAccessBlockedMessage(5, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_camera)));
                }

                @Override
                public void onGranted() {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                }
            });
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
        builder.title(mActivity.getString(R.string.x_request, mActivity.getString(R.string.camera_access)));
        builder.iconRes(DownloadUtils.isDarkTheme(mActivity) ? R.drawable.ic_action_settings_small_dark : R.drawable.ic_action_settings_small_light).showListener(shown -> {
            MaterialDialog dialog = (MaterialDialog) shown;
            dialog.getIconView().setOnClickListener(which -> {
            Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
            intent.putExtra("extra_domain", origin);
            intent.putExtra("ext_highlight_keys", new int[]{41, 44});
            mActivity.startActivity(intent);
        });
        });
        // The remember checkbox starts checked, so pressing a button remembers the choice unless
        // the user unticks it.
        builder.checkBoxPrompt(mActivity.getString(R.string.remember_my_choice_for_this_website), true, null);

        builder.content(TextUtils.concat(DownloadUtils.formatMessage(mActivity.getString(R.string.website_request_access_message, origin, mActivity.getString(R.string.permission_camera))), "\n\n",
                DownloadUtils.formatText(mActivity, R.string.website_request_access_message_note, origin, mActivity.getString(R.string.website_permissions))));

        builder.cancelable(false).canceledOnTouchOutside(false)
                .positiveText(mActivity.getString(R.string.action_allow))
                .negativeText(mActivity.getString(R.string.action_block))
                .neutralText(R.string.settings)
                .onPositive((dialog, which) -> {
                    PermissionHelper.getInstance().requestPermissions(mActivity, CAMERA_PERMISSION, new PermissionCallback() {
                        @Override
                        public void onDenied(String permission) {
                            request.deny();
                            showAccessBlockedMessage(5, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_camera)));
                        }

                        @Override
                        public void onGranted() {
                            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        }
                    });
                    // Remembering allow stores state 2 right after the runtime request starts,
                    // before its outcome is known, so later requests skip the dialog.
                    if (dialog.isPromptCheckBoxChecked()) {
                        DownloadUtils.setCameraState(origin, 2);
                    }
                    dialog.dismiss();
                })
                .onNeutral((dialog, which) -> {
                    // The settings button opens the website-permission settings fragment with the
                    // permission group and id set here, using request code 148.
                    Bundle args = new Bundle();
                    AppSettingInfo a = new AppSettingInfo();
                    a.setPermissionGroup(0);
                    a.setPermissionId(3);
                    args.putParcelable("ext_app_setting", a);
                    Intent i = new Intent(mActivity, SettingsActivity.class)
                            .putExtra(":android:show_fragment", SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME)
                            .putExtra(":android:show_fragment_args", args);
                    mActivity.startActivityForResult(i, 148);
                })
                .onNegative((dialog, which) -> {
                    request.deny();
                    showAccessBlockedMessage(5, null);
                    // Remembering block stores state 1, so later requests from this origin are
                    // denied silently.
                    if (dialog.isPromptCheckBoxChecked()) {
                        DownloadUtils.setCameraState(origin, 1);
                    }
                    dialog.dismiss();
                });
        builder.show();
    }

    private void handleMicrophoneRequest(final PermissionRequest request) {
        final int microphoneState;
        final String origin = DownloadUtils.getDomain(request.getOrigin().toString());
        // Same flow as handleCameraRequest, using the remembered microphone state, blocked notice
        // type 6 and the audio capture resource.
        if ((microphoneState = DownloadUtils.getMicrophoneState(origin)) == 1) {
            request.deny();
            return;
        }
        int microphonePermission = DownloadUtils.getPermissionStore(mActivity).getMicrophonePermission(mLightningView.isIncognito(), origin, true);
        if (microphonePermission == 0 && microphoneState != 2) {
            request.deny();
            showAccessBlockedMessage(6, null);
            return;
        }

        if (microphonePermission == 2 || microphoneState == 2) {

            // Goes straight to the Android runtime microphone permission and grants audio capture
            // only if it is granted.
            PermissionHelper.getInstance().requestPermissions(mActivity, MICROPHONE_PERMISSION, new PermissionCallback() {
                @Override
                public void onDenied(String permission) {
                    request.deny();
                    showAccessBlockedMessage(6, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_microphone)));
                }

                @Override
                public void onGranted() {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                }
            });
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
        builder.title(mActivity.getString(R.string.x_request, mActivity.getString(R.string.microphone_access)));
        builder.iconRes(DownloadUtils.isDarkTheme(mActivity) ? R.drawable.ic_action_settings_small_dark : R.drawable.ic_action_settings_small_light).showListener(shown -> {
            MaterialDialog dialog = (MaterialDialog) shown;
            dialog.getIconView().setOnClickListener(which -> {
            Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
            intent.putExtra("extra_domain", origin);
            intent.putExtra("ext_highlight_keys", new int[]{42, 45});
            mActivity.startActivity(intent);
        });
        });
        builder.checkBoxPrompt(mActivity.getString(R.string.remember_my_choice_for_this_website), true, null);

        builder.content(TextUtils.concat(DownloadUtils.formatMessage(mActivity.getString(R.string.website_request_access_message, origin, mActivity.getString(R.string.permission_microphone))), "\n\n",
                DownloadUtils.formatText(mActivity, R.string.website_request_access_message_note, origin, mActivity.getString(R.string.website_permissions))));

        builder.cancelable(false).canceledOnTouchOutside(false)
                .positiveText(mActivity.getString(R.string.action_allow))
                .negativeText(mActivity.getString(R.string.action_block))
                .neutralText(R.string.settings)
                .onPositive((dialog, which) -> {
                    PermissionHelper.getInstance().requestPermissions(mActivity, MICROPHONE_PERMISSION, new PermissionCallback() {
                        @Override
                        public void onDenied(String permission) {
                            request.deny();
                            showAccessBlockedMessage(6, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_microphone)));
                        }

                        @Override
                        public void onGranted() {
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        }
                    });
                    // Stores state 2 for this origin before the runtime permission outcome is
                    // known.
                    if (dialog.isPromptCheckBoxChecked()) {
                        DownloadUtils.setMicrophoneState(origin, 2);
                    }
                    dialog.dismiss();
                })
                .onNeutral((dialog, which) -> {
                    // Opens the same settings fragment as the camera dialog, with the microphone's
                    // group and id.
                    Bundle args = new Bundle();
                    AppSettingInfo a = new AppSettingInfo();
                    a.setPermissionGroup(1);
                    a.setPermissionId(4);
                    args.putParcelable("ext_app_setting", a);
                    Intent i = new Intent(mActivity, SettingsActivity.class)
                            .putExtra(":android:show_fragment", SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME)
                            .putExtra(":android:show_fragment_args", args);
                    mActivity.startActivityForResult(i, 148);
                })
                .onNegative((dialog, which) -> {
                    request.deny();
                    showAccessBlockedMessage(6, null);
                    // Stores state 1, after which requests from this origin are denied without a
                    // notice.
                    if (dialog.isPromptCheckBoxChecked()) {
                        DownloadUtils.setMicrophoneState(origin, 1);
                    }
                    dialog.dismiss();
                });
        builder.show();
    }

    // Shared "close tab" action of the page alert and confirm dialogs.
    private void closeTabFromDialog(JsResult result, AtomicBoolean tabClosed) {
        try {
            // The JavaScript result is cancelled first, so the page is not left waiting on a
            // dialog whose tab is closing.
            result.cancel();
            TabsManager tabModel = mUIController.getTabModel();
            BrowserPresenter browserPresenter = mLightningView.getBrowserPresenter();
            // When this is the only tab, all tabs are closed. If that throws, this tab is deleted
            // by its index instead.
            if (tabModel.size() <= 1) {
                try {
                    browserPresenter.closeAllTabs();
                } catch (Exception error) {
                    browserPresenter.deleteTab(tabModel.indexOfTab(mLightningView));
                }
            } else {
                browserPresenter.deleteTab(tabModel.indexOfTab(mLightningView));
            }
            // Tells the dialog's dismiss listener the tab is gone, so it neither cancels the
            // result again nor records the page.
            tabClosed.set(true);
        } catch (Throwable error) {
            DownloadUtils.showToast(mActivity, error.getMessage(), 1);
        }
    }

    // Restores the remembered scroll position while the page is still at the top.
    private void scrollPage(WebView view, int progress) {
        try {
            if (view instanceof EWebView) {
                EWebView webView = (EWebView) view;
                String currentUrl = webView.getCurrentUrl();
                String originalUrl = webView.getOriginalUrl();
                String urlSuper = webView.getUrlSuper();
                // Up to three distinct non-empty forms of the page URL are collected, so a
                // position saved under any of them can be found.
                Set<String> urls = new HashSet<>(3);
                if (!TextUtils.isEmpty(currentUrl)) {
                    urls.add(currentUrl);
                }
                if (!TextUtils.isEmpty(originalUrl)) {
                    urls.add(originalUrl);
                }
                if (!TextUtils.isEmpty(urlSuper)) {
                    urls.add(urlSuper);
                }
                Integer scrollPosition = webView.getScrollPosition(urls);
                // Scrolls only when a positive position is saved and the view is still at the top,
                // so a scroll the user has already made is not overridden.
                if (scrollPosition != null && scrollPosition.intValue() > 0 && view.getScrollY() <= 0) {
                    view.scrollTo(0, scrollPosition);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Shows a snackbar only when the notice for this type is enabled. A null or empty message is
     * built from the type: 5 camera, 6 microphone, 7 location; any other type gets an empty name.
     */
    private void showAccessBlockedMessage(int type, String message) {
        try {
            if (DownloadUtils.getPermissionStore(mActivity).isAccessBlockedMessageEnabled(type)) {
                if (TextUtils.isEmpty(message)) {
                    String name = "";
                    if (type == 5) {
                        name = mActivity.getString(R.string.camera_access);
                    } else if (type == 6) {
                        name = mActivity.getString(R.string.microphone_access);
                    } else if (type == 7) {
                        name = mActivity.getString(R.string.location);
                    }
                    message = mActivity.getString(R.string.x_is_blocked, name);
                }
                mLightningView.getUIController()
                        .showSnackView(message, mActivity.getString(R.string.dismiss), () -> {}, false, 3000);
            }
        } catch (Throwable ignore) {
        }
    }

    private void showPopupBottomSheet(String sourceUrl, String targetUrl, CharSequence title, Message message, boolean isPopup) {
        // A random tag stores the window message on the tab and names the sheet fragment, so the
        // message is kept under the same key the sheet is given. The last argument passed to the
        // sheet is the inverse of isPopup.
        String tag = UUID.randomUUID().toString();
        mLightningView.setOnCreateWindowMessage(tag, message);
        PopupBottomSheet.newInstance(mLightningView.getId(), sourceUrl, targetUrl, mLightningView.getUserAgent(), title, tag, !isPopup)
                .show(mUIController.getSupportFragmentManager(), tag);
    }

    /**
     * Clears the suppressed dialog pages; errors are ignored.
     */
    public void destroy() {
        try {
            preventAlertPages.clear();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Supplies a platform drawable as the poster WebView shows before a video starts.
        return BitmapFactory.decodeResource(mActivity.getResources(), android.R.drawable.spinner_background);
    }

    @Override
    public View getVideoLoadingProgressView() {
        // A fresh progress view is inflated from the app layout each time WebView asks for one.
        return LayoutInflater.from(mActivity).inflate(R.layout.video_loading_progress, null);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        try {
            // Error-level console messages are logged under this class's tag and reported as
            // handled; all other levels go to the default handling.
            if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.e(TAG, "Error: " + message.message());
                return true;
            }
        } catch (Throwable ignore) {
        }
        return super.onConsoleMessage(message);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        final String domain = DownloadUtils.getDomain(origin);
        final int locationState;
        // Same flow as handleCameraRequest, using the remembered location state for the domain and
        // blocked notice type 7. The callback's third argument is false, so WebView keeps no
        // decision of its own and asks here again next time.
        if ((locationState = DownloadUtils.getLocationState(domain)) == 1) {
            callback.invoke(origin, false, false);
            return;
        }
        int locationPermission = DownloadUtils.getPermissionStore(mActivity).getLocationPermission(mLightningView.isIncognito(), domain, true);
        if (locationPermission == 0 && locationState != 2) {
            callback.invoke(origin, false, false);
            showAccessBlockedMessage(7, null);
            return;
        }

        if (locationPermission == 2 || locationState == 2) {

            // Goes straight to the Android runtime location permission and allows the origin only
            // if it is granted.
            PermissionHelper.getInstance().requestPermissions(mActivity, LOCATION_PERMISSION, new PermissionCallback() {
                @Override
                public void onDenied(String permission) {
                    callback.invoke(origin, false, false);
                    showAccessBlockedMessage(7, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_location)));
                }

                @Override
                public void onGranted() {
                    callback.invoke(origin, true, false);
                }
            });
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
        builder.title(mActivity.getString(R.string.x_request, mActivity.getString(R.string.location)));
        builder.iconRes(DownloadUtils.isDarkTheme(mActivity) ? R.drawable.ic_action_settings_small_dark : R.drawable.ic_action_settings_small_light).showListener(shown -> {
            MaterialDialog dialog = (MaterialDialog) shown;
            dialog.getIconView().setOnClickListener(which -> {
            Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
            intent.putExtra("extra_domain", domain);
            intent.putExtra("ext_highlight_keys", new int[]{43, 46});
            mActivity.startActivity(intent);
        });
        });
        // The remember checkbox starts checked; pressing allow stores state 2 and pressing block
        // stores state 1 for the domain.
        builder.checkBoxPrompt(mActivity.getString(R.string.remember_my_choice_for_this_website), true, null);

        builder.content(TextUtils.concat(DownloadUtils.formatMessage(mActivity.getString(R.string.website_request_access_message, domain, mActivity.getString(R.string.permission_location))), "\n\n",
                DownloadUtils.formatText(mActivity, R.string.website_request_access_message_note, domain, mActivity.getString(R.string.website_permissions))));

        builder.cancelable(false).canceledOnTouchOutside(false)
                .positiveText(mActivity.getString(R.string.action_allow))
                .negativeText(mActivity.getString(R.string.action_block))
                .neutralText(R.string.settings)
                .onPositive((dialog, which) -> {
                    PermissionHelper.getInstance().requestPermissions(mActivity, LOCATION_PERMISSION, new PermissionCallback() {
                        @Override
                        public void onDenied(String permission) {
                            callback.invoke(origin, false, false);
                            showAccessBlockedMessage(7, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_location)));
                        }

                        @Override
                        public void onGranted() {
                            callback.invoke(origin, true, false);
                        }
                    });
                    if (dialog.isPromptCheckBoxChecked()) {
                        DownloadUtils.setLocationState(domain, 2);
                    }
                    dialog.dismiss();
                })
                .onNeutral((dialog, which) -> {
                    // Opens the same settings fragment as the camera dialog, with location's group
                    // and id.
                    Bundle args = new Bundle();
                    AppSettingInfo a = new AppSettingInfo();
                    a.setPermissionGroup(2);
                    a.setPermissionId(5);
                    args.putParcelable("ext_app_setting", a);
                    Intent i = new Intent(mActivity, SettingsActivity.class)
                            .putExtra(":android:show_fragment", SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME)
                            .putExtra(":android:show_fragment_args", args);
                    mActivity.startActivityForResult(i, 148);
                })
                .onNegative((dialog, which) -> {
                    callback.invoke(origin, false, false);
                    showAccessBlockedMessage(7, null);
                    if (dialog.isPromptCheckBoxChecked()) {
                        DownloadUtils.setLocationState(domain, 1);
                    }
                    dialog.dismiss();
                });
        builder.show();
    }

    @Override
    public void onHideCustomView() {
        // Leaving fullscreen video is handed to the UI controller, which owns the custom view.
        mUIController.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // This exact script-error message is cancelled silently, with no dialog.
        if ("Script Error: See Browser Console for Detail".equalsIgnoreCase(message)) {
            String alert = "Alert: " + message;
            result.cancel();
            return true;
        }
        // Alerts from about:blank are attributed to the WebView's current page URL.
        if (url.equalsIgnoreCase("about:blank")) {
            url = view.getUrl();
        }
        String pageUrl;
        if (url.contains("?")) {
            pageUrl = url.substring(0, url.indexOf('?'));
        } else {
            pageUrl = url;
        }
        if (preventAlertPages.contains(pageUrl)) {
            result.cancel();
            return true;
        }
        try {
            int slash = url.indexOf('/', 8);
            if (slash != -1) {
                url = url.substring(0, slash);
            }
        } catch (Exception ignore) {
        }
        // clicked records whether OK answered the result; closeTab records whether the tab was
        // closed from the dialog.
        AtomicBoolean clicked = new AtomicBoolean(false);
        AtomicBoolean closeTab = new AtomicBoolean(false);
        new MaterialDialog.Builder(mActivity)
                .title(mActivity.getString(R.string.page_says, "\"" + url + "\""))
                .content(message)
                .checkBoxPrompt(mActivity.getString(R.string.prevent_dialogs), false, null)
                .onPositive((dialog, which) -> {
                    result.confirm();
                    clicked.set(true);
                })
                .onNeutral((dialog, which) -> closeTabFromDialog(result, closeTab))
                .neutralText(mActivity.getString(R.string.action_close_tab))
                .positiveText(mActivity.getString(R.string.action_ok))
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialogInterface) {
                        // On any dismissal of a tab that is still open, a ticked checkbox
                        // suppresses this page's later dialogs, and a result not answered by OK is
                        // cancelled so the page's script can continue.
                        if (!closeTab.get()) {
                            if (dialogInterface instanceof MaterialDialog) {
                                MaterialDialog dialog = (MaterialDialog) dialogInterface;
                                if (dialog.isPromptCheckBoxChecked()) {
                                    preventAlertPages.add(pageUrl);
                                }
                            }
                            if (!clicked.get()) {
                                result.cancel();
                            }
                        }
                    }
                })
                .show();
        // Returning true tells WebView this client handles the dialog and will answer the result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Same URL handling and suppression check as onJsAlert.
        if (url.equalsIgnoreCase("about:blank")) {
            url = view.getUrl();
        }
        String pageUrl;
        if (url.contains("?")) {
            pageUrl = url.substring(0, url.indexOf('?'));
        } else {
            pageUrl = url;
        }
        if (preventAlertPages.contains(pageUrl)) {
            result.cancel();
            return true;
        }
        try {
            int slash = url.indexOf('/', 8);
            if (slash != -1) {
                url = url.substring(0, slash);
            }
        } catch (Exception ignore) {
        }
        // Both OK and Cancel answer the result and set clicked; only a dismissal without either,
        // such as a back press, leaves the cancel to the dismiss listener.
        AtomicBoolean clicked = new AtomicBoolean(false);
        AtomicBoolean closeTab = new AtomicBoolean(false);
        new MaterialDialog.Builder(mActivity)
                .title(mActivity.getString(R.string.page_says, "\"" + url + "\""))
                .content(message)
                .checkBoxPrompt(mActivity.getString(R.string.prevent_dialogs), false, null)
                .positiveText(mActivity.getString(R.string.action_ok))
                .negativeText(mActivity.getString(R.string.action_cancel))
                .neutralText(mActivity.getString(R.string.action_close_tab))
                .onPositive((dialog, which) -> {
                    result.confirm();
                    clicked.set(true);
                })
                .onNegative((dialog, which) -> {
                    result.cancel();
                    clicked.set(true);
                })
                .onNeutral((dialog, which) -> closeTabFromDialog(result, closeTab))
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialogInterface) {
                        if (!closeTab.get()) {
                            if (dialogInterface instanceof MaterialDialog) {
                                MaterialDialog dialog = (MaterialDialog) dialogInterface;
                                if (dialog.isPromptCheckBoxChecked()) {
                                    preventAlertPages.add(pageUrl);
                                }
                            }
                            if (!clicked.get()) {
                                result.cancel();
                            }
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Order matters: a request that includes the camera is handled only by the camera path,
        // which grants video capture alone, even if audio or protected media were also requested.
        if (isCameraRequest(request.getResources())) {
            handleCameraRequest(request);
        } else if (isMicrophoneRequest(request.getResources())) {
            handleMicrophoneRequest(request);
        } else if (isDRMRequest(request.getResources())) {
            handleDRMRequest(request);
        } else {
            // Requests for other resources get WebChromeClient's default handling.
            super.onPermissionRequest(request);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // A null or empty title is shown as the untitled string, but history receives the raw
        // title and only when the view has a URL.
        if (title != null && !title.isEmpty()) {
            mLightningView.getTitleInfo().setTitle(title);
        } else {
            mLightningView.getTitleInfo().setTitle(mActivity.getString(R.string.untitled));
        }
        mUIController.tabChanged(mLightningView, false);
        if (view != null && view.getUrl() != null) {
            mUIController.updateHistory(title, view.getUrl());
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Fullscreen video is handed to the UI controller together with the callback it must call
        // to leave fullscreen.
        mUIController.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true tells WebView the chooser is handled and it must wait for
        // filePathCallback to be invoked.
        mUIController.showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    /**
     * This overload and the two below all forward only the callback to the UI controller; the
     * accept type and capture arguments are ignored.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUIController.openFileChooser(uploadMsg);
    }

    /**
     * Fluent setter returning this client; onProgressChanged reads the listener through a local
     * copy and skips it while it is null.
     */
    public LightningChromeClient setWClient(WClient client) {
        mWClient = client;
        return this;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Same hand-off as the two-argument variant, also passing the orientation the page
        // requested.
        mUIController.onShowCustomView(view, callback, requestedOrientation);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUIController.openFileChooser(uploadMsg);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUIController.openFileChooser(uploadMsg);
    }
}
