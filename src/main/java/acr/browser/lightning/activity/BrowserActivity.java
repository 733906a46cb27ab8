package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.CapturedUrl;
import acr.browser.lightning.utils.ClosedTabInfo;
import acr.browser.lightning.utils.RemoteFile;
import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;
import acr.browser.lightning.view.SnackView;
import acr.browser.lightning.view.WClient;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadCallback;
import app.download.DownloadOptionsDialog;
import app.download.M3u8Segment;
import app.download.DownloadUtils;
import app.download.TaskHost;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import download.PermissionHelper;

import idm.internet.download.manager.adm.lite.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * The browser screen: tabs (new, close, switch), the address/search bar, back and forward, page
 * windows, full-screen video, file upload, history of visited pages (not kept when incognito),
 * and the links each tab's pages give up for download. MainActivity is the normal screen,
 * IncognitoActivity the incognito one.
 */
public abstract class BrowserActivity extends MyAppCompatActivity implements UIController, WClient, DownloadCallback {

    private static final int REQUEST_FILE_CHOOSER = 1111;
    private static final String SEARCH_URL = "https://www.google.com/search?q=";
    private static final String BLANK_PAGE = "about:blank";

    private static volatile Class<?> sCurrentBrowserClass;

    public final TabsManager mTabsManager = new TabsManager();
    private BrowserPresenter mPresenter;
    @Inject
    public AdBlock mAdBlock;
    @Inject
    public Bus mEventBus;
    @Inject
    public HistoryDatabase mHistoryDatabase;
    private final ExecutorService mHistoryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Links each tab's pages gave up (media, downloads), by tab id; subtitles are kept apart.
     */
    private final Map<Integer, CapturedUrl> mCapturedUrls = new ConcurrentHashMap<>();
    private final Map<Integer, CapturedUrl> mCapturedSubtitles = new ConcurrentHashMap<>();

    private FrameLayout mContentFrame;
    private FrameLayout mFullscreenContainer;
    private EditText mSearch;
    private ProgressBar mProgressBar;
    private TextView mTabCount;
    private View mBack;
    private View mForward;
    private SnackView mSnackView;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private volatile boolean mFinished;
    /**
     * Tabs closed on this screen, last closed last, so they can be opened again; an incognito
     * screen keeps none.
     */
    private final List<ClosedTabInfo> mClosedTabs = new ArrayList<>();
    /**
     * The bus finds subscribers among the methods the registered object's own class declares,
     * not its superclasses', so the screens (subclasses) register this object.
     */
    private final Object mBusListener = new Object() {
        @Subscribe
        public void onOpenUrlInNewTab(BrowserEvents.OpenUrlInNewTab event) {
            BrowserActivity.this.onOpenUrlInNewTab(event);
        }
    };

    /**
     * The browser screen class last brought to the front (MainActivity or IncognitoActivity), or
     * null when none is open.
     */
    public static Class<?> getCurrentBrowserClass() {
        return sCurrentBrowserClass;
    }

    public abstract boolean isIncognito();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        try {
            BrowserApp.getAppComponent().inject(this);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        if (mEventBus == null) {
            mEventBus = BrowserApp.getBus(this);
        }
        if (mAdBlock == null) {
            mAdBlock = AdBlock.getInstance(getApplicationContext());
        }
        if (mHistoryDatabase == null && !isIncognito()) {
            try {
                mHistoryDatabase = BrowserApp.getAppComponent().provider(HistoryDatabase.class).get();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        mPresenter = new BrowserPresenter(this, mTabsManager, isIncognito());
        mContentFrame = findViewById(R.id.content_frame);
        mFullscreenContainer = findViewById(R.id.browser_fullscreen);
        mSearch = findViewById(R.id.search);
        mProgressBar = findViewById(R.id.progress);
        mTabCount = findViewById(R.id.browser_tabs);
        mBack = findViewById(R.id.browser_back);
        mForward = findViewById(R.id.browser_forward);
        mSnackView = findViewById(R.id.browser_snack);

        mBack.setOnClickListener(v -> {
            LightningView tab = mTabsManager.getCurrentTab();
            if (tab != null) {
                tab.goBack();
            }
        });
        mForward.setOnClickListener(v -> {
            LightningView tab = mTabsManager.getCurrentTab();
            if (tab != null) {
                tab.goForward();
            }
        });
        findViewById(R.id.browser_refresh).setOnClickListener(v -> {
            LightningView tab = mTabsManager.getCurrentTab();
            if (tab != null) {
                tab.reload();
            }
        });
        findViewById(R.id.browser_new_tab).setOnClickListener(v -> mPresenter.newTab(BLANK_PAGE, true));
        findViewById(R.id.browser_close_tab).setOnClickListener(v -> {
            LightningView tab = mTabsManager.getCurrentTab();
            if (tab != null) {
                mPresenter.deleteTab(tab);
            }
        });
        mTabCount.setOnClickListener(v -> showTabList());
        findViewById(R.id.browser_menu).setOnClickListener(this::showBrowserMenu);
        findViewById(R.id.browser_downloads).setOnClickListener(v -> showCapturedLinks());
        mSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                searchTheWeb(mSearch.getText().toString());
                return true;
            }
            return false;
        });

        if (mEventBus != null) {
            mEventBus.register(mBusListener);
        }
        if (!handleIntent(getIntent()) && mTabsManager.isEmpty()) {
            mPresenter.newTab(BLANK_PAGE, true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens what the intent asks for: a new empty tab ("extra_open_new_tab"), or the link it
     * carries (a VIEW or shared link, after DownloadUtils.processIntent) in a new tab; a
     * download given with it ("extra_download_info") is the one whose link that tab renews.
     *
     * @return true when a tab was opened
     */
    public boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getBooleanExtra("extra_open_new_tab", false)) {
            intent.removeExtra("extra_open_new_tab");
            mPresenter.newTab(BLANK_PAGE, true);
            return true;
        }
        Intent processed = DownloadUtils.processIntent(intent, null, isIncognito(), false);
        Uri data = processed != null ? processed.getData() : intent.getData();
        if (data == null || TextUtils.isEmpty(data.toString())) {
            return false;
        }
        DownloadInfo downloadInfo = null;
        try {
            downloadInfo = intent.getParcelableExtra("extra_download_info");
        } catch (Throwable ignore) {
        }
        mPresenter.newTab(data.toString(), true, 0, null, downloadInfo);
        // The link is consumed, so a recreated screen does not open it again.
        intent.setData(null);
        return true;
    }

    /**
     * Creates a tab of this screen; BrowserPresenter adds it to the tab list.
     */
    public LightningView createTab(String url, int openerTabId, Bundle lazyLoadBundle, DownloadInfo downloadInfo) {
        return new LightningView(this, mPresenter, this, mAdBlock, url, isIncognito(), openerTabId, lazyLoadBundle, downloadInfo);
    }

    /**
     * Puts the tab's page on screen in place of the one shown.
     */
    public void showTab(LightningView tab) {
        if (tab == null) {
            return;
        }
        WebView webView = tab.getWebView();
        if (mContentFrame.getChildCount() != 1 || mContentFrame.getChildAt(0) != webView) {
            // The page that goes off screen stops its timers and media until it is shown again.
            for (int i = 0; i < mContentFrame.getChildCount(); i++) {
                if (mContentFrame.getChildAt(i) instanceof WebView) {
                    ((WebView) mContentFrame.getChildAt(i)).onPause();
                }
            }
            mContentFrame.removeAllViews();
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            mContentFrame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        tab.loadIfLazy();
        tab.onResume();
        webView.requestFocus();
        updateUrl(tab.getUrl(), false);
        updateProgress(webView.getProgress());
        updateNavigation(tab);
    }

    public void onTabCountChanged(int count) {
        mTabCount.setText(String.valueOf(count));
    }

    public void onTabClosed(LightningView tab, int position) {
        if (!isIncognito() && !TextUtils.isEmpty(tab.getUrl()) && !BLANK_PAGE.equals(tab.getUrl())) {
            mClosedTabs.add(new ClosedTabInfo(tab.getUrl(), tab.getTitle(), position, tab));
        }
        mCapturedUrls.remove(tab.getId());
        mCapturedSubtitles.remove(tab.getId());
        if (tab.getWebView().getParent() == mContentFrame) {
            mContentFrame.removeView(tab.getWebView());
        }
    }

    /**
     * The last tab is gone: the screen closes.
     */
    public void closeBrowser() {
        mContentFrame.removeAllViews();
        finish();
    }

    public BrowserPresenter getBrowserPresenter() {
        return mPresenter;
    }

    /**
     * A link (scheme given, or a host name with a dot and no spaces) is opened as it is; anything
     * else is searched for.
     */
    public void searchTheWeb(String query) {
        String text = query == null ? "" : query.trim();
        if (text.isEmpty()) {
            return;
        }
        String url;
        if (text.contains("://") || DownloadUtils.startsWithAny(text.toLowerCase(Locale.ROOT), "about:", "javascript:", "data:", "file:")) {
            url = text;
        } else if (!text.contains(" ") && text.contains(".")) {
            url = URLUtil.guessUrl(text);
        } else {
            try {
                url = SEARCH_URL + URLEncoder.encode(text, "UTF-8");
            } catch (Exception error) {
                url = SEARCH_URL + Uri.encode(text);
            }
        }
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab == null) {
            mPresenter.newTab(url, true);
        } else {
            tab.loadUrl(url);
        }
        mSearch.clearFocus();
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
        } catch (Throwable ignore) {
        }
    }

    /**
     * The links the shown tab's page gave up, in the media-link list (DownloadOptionsDialog); the
     * chosen one opens this screen's download dialog (showAddDialog).
     */
    public void showCapturedLinks() {
        final LightningView tab = mTabsManager.getCurrentTab();
        final List<RemoteFile> links = new ArrayList<>();
        if (tab != null) {
            CapturedUrl captured = mCapturedUrls.get(tab.getId());
            if (captured != null) {
                links.addAll(captured.getDownloadLinks());
            }
            CapturedUrl subtitles = mCapturedSubtitles.get(tab.getId());
            if (subtitles != null) {
                links.addAll(subtitles.getDownloadLinks());
            }
        }
        if (links.isEmpty()) {
            DownloadUtils.showToast(this, getString(R.string.no_link_found));
            return;
        }
        List<M3u8Segment> segments = new ArrayList<>(links.size());
        for (RemoteFile link : links) {
            M3u8Segment segment = new M3u8Segment(link.getUrl(false));
            segment.setFileName(DownloadUtils.firstNonEmpty(link.getFileName(), DownloadUtils.getFileName(link.getUrl(false))));
            segment.setTitle(link.getFileNameTitle());
            segment.setContentType(link.getContentType());
            segment.setMimeType(link.getContentType());
            segment.setTotalSize(link.getLength());
            segment.setResumable(link.isResume());
            if (link.getThreadInfos() != null) {
                segment.threads = new ArrayList<>(link.getThreadInfos());
            }
            segments.add(segment);
        }
        String cookies = null;
        try {
            cookies = CookieManager.getInstance().getCookie(tab.getUrl());
        } catch (Throwable ignore) {
        }
        // The arguments are read by the list as the download's referer, proxy, wifi-only, retry,
        // hidden, advanced-method, referer-use, cookies, link type, special type and secure flags.
        new DownloadOptionsDialog(this, segments, null, tab.getUrl(), tab.getUrl(),
                DownloadUtils.getSettings(this).isProxyEnabled(), false, true, false, false,
                DownloadUtils.getNetworkSettings(this, false).getThreadCount(), 0, cookies, 0, 0, false, this).show();
    }

    /**
     * The download dialog of a link chosen in the media-link list: start (DownloadClickListener),
     * add to the list only (BrowserActivity$59), or cancel.
     */
    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName) {
        View view = getLayoutInflater().inflate(R.layout.new_download, null);
        MaterialEditText link = view.findViewById(R.id.link);
        MaterialEditText location = view.findViewById(R.id.location);
        FileNameView fileNameView = view.findViewById(R.id.file_name_layout);
        MaterialEditText key = view.findViewById(R.id.decryption_key);
        MaterialEditText iv = view.findViewById(R.id.decryption_iv);
        link.setText(info.getUrl());
        link.setEnabled(false);
        location.setText(info.getFolder());
        fileNameView.setFileName(info.getFileName());
        key.setVisibility(info.ۦ۟۫() ? View.VISIBLE : View.GONE);
        iv.setVisibility(info.ۦ۟۫() ? View.VISIBLE : View.GONE);
        SeekBar threads = view.findViewById(R.id.sliderThreadNum);
        threads.setProgress(Math.max(0, info.getDefaultThreads() - 1));
        CheckBox wifi = view.findViewById(R.id.cbWifi);
        wifi.setChecked(info.isWifiOnly());
        CheckBox retry = view.findViewById(R.id.cbRetry);
        retry.setChecked(info.isRetryEnabled());
        info.setOriginalUrl(info.getUrl()).setOriginalContentLength(info.getTotalSize());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).customView(view, true).autoDismiss(false).cancelable(false)
                .positiveText(R.string.start).neutralText(R.string.add).negativeText(R.string.action_cancel)
                .onNegative((dialog, which) -> dialog.dismiss());
        MaterialDialog dialog = builder.build();
        builder.onPositive(new DownloadClickListener(this, location, link, info, fileNameView, wifi, retry, view.findViewById(R.id.cbAdvanceDownload),
                view.findViewById(R.id.cbDisableFileMove), view.findViewById(R.id.cbProxy), threads, view.findViewById(R.id.sliderSpeed), key, iv, threadInfos, false, dialog))
                .onNeutral(new BrowserActivity$59(this, location, link, info, fileNameView, wifi, retry, view.findViewById(R.id.cbAdvanceDownload),
                view.findViewById(R.id.cbDisableFileMove), view.findViewById(R.id.cbProxy), threads, view.findViewById(R.id.sliderSpeed), key, iv, threadInfos, false, dialog));
        dialog.show();
    }

    @Override
    public void onFinish(boolean success) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
    }

    private void showTabList() {
        List<LightningView> tabs = mTabsManager.getAllTabs();
        List<String> titles = new ArrayList<>(tabs.size());
        for (LightningView tab : tabs) {
            titles.add(DownloadUtils.titleOrUrl(tab.getTitle(), tab.getUrl()));
        }
        new MaterialDialog.Builder(this).title(getString(R.string.tabs)).items(titles)
                .itemsCallbackSingleChoice(mTabsManager.indexOfCurrentTab(), (dialog, itemView, which, text) -> {
                    mPresenter.tabChanged(which);
                    return true;
                }).show();
    }

    private static final int MENU_NEW_TAB = 1;
    private static final int MENU_OTHER_BROWSER = 2;
    private static final int MENU_REOPEN_TAB = 3;
    private static final int MENU_HISTORY = 4;
    private static final int MENU_DESKTOP = 5;
    private static final int MENU_SHARE = 6;
    private static final int MENU_COPY_LINK = 7;
    private static final int MENU_CLOSE_ALL = 8;
    private static final int MENU_EXIT = 9;

    /**
     * The browser menu: new tab, the other (normal or incognito) browser, last closed tab,
     * history, desktop site, share and copy the page link, close all tabs, exit.
     */
    private void showBrowserMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        LightningView tab = mTabsManager.getCurrentTab();
        menu.add(0, MENU_NEW_TAB, 0, getString(R.string.action_new_tab));
        menu.add(0, MENU_OTHER_BROWSER, 0, getString(isIncognito() ? R.string.switch_incognito_normal : R.string.open_new_tab_incognito_browser));
        if (!isIncognito()) {
            menu.add(0, MENU_REOPEN_TAB, 0, getString(R.string.open_last_closed_tab)).setEnabled(!mClosedTabs.isEmpty());
            menu.add(0, MENU_HISTORY, 0, getString(R.string.action_history));
        }
        menu.add(0, MENU_DESKTOP, 0, getString(R.string.request_desktop_site)).setCheckable(true)
                .setChecked(tab != null && tab.isDesktopMode(null, false)).setEnabled(tab != null);
        menu.add(0, MENU_SHARE, 0, getString(R.string.action_share)).setEnabled(tab != null);
        menu.add(0, MENU_COPY_LINK, 0, getString(R.string.dialog_copy_link)).setEnabled(tab != null);
        menu.add(0, MENU_CLOSE_ALL, 0, getString(R.string.close_all_tabs));
        menu.add(0, MENU_EXIT, 0, getString(R.string.exit));
        popup.setOnMenuItemClickListener(this::onBrowserMenuItem);
        popup.show();
    }

    private boolean onBrowserMenuItem(MenuItem item) {
        LightningView tab = mTabsManager.getCurrentTab();
        try {
            switch (item.getItemId()) {
                case MENU_NEW_TAB:
                    mPresenter.newTab(BLANK_PAGE, true);
                    return true;
                case MENU_OTHER_BROWSER:
                    startActivity(new Intent(this, isIncognito() ? MainActivity.class : IncognitoActivity.class)
                            .putExtra("extra_open_new_tab", !isIncognito())
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true));
                    return true;
                case MENU_REOPEN_TAB:
                    reopenClosedTab();
                    return true;
                case MENU_HISTORY:
                    startActivity(new Intent(this, BrowserHistoryActivity.class));
                    return true;
                case MENU_DESKTOP:
                    if (tab != null) {
                        tab.setDesktopMode(!tab.isDesktopMode(null, false));
                    }
                    return true;
                case MENU_SHARE:
                    if (tab != null) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, tab.getTitle()).putExtra(Intent.EXTRA_TEXT, tab.getUrl()), getString(R.string.action_share)));
                    }
                    return true;
                case MENU_COPY_LINK:
                    if (tab != null) {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(tab.getTitle(), tab.getUrl()));
                        DownloadUtils.showToast(this, getString(R.string.copy_link_clipboard));
                    }
                    return true;
                case MENU_CLOSE_ALL:
                    mPresenter.closeAllTabs();
                    return true;
                case MENU_EXIT:
                    finish();
                    return true;
                default:
                    return false;
            }
        } catch (Throwable error) {
            DownloadUtils.showError(this, error.getMessage());
            return true;
        }
    }

    /**
     * Opens the last closed tab again at its old place, with its page history where it was kept.
     */
    public void reopenClosedTab() {
        if (mClosedTabs.isEmpty()) {
            return;
        }
        ClosedTabInfo info = mClosedTabs.remove(mClosedTabs.size() - 1);
        Bundle state = info.getLazyLoadBundle();
        LightningView tab = createTab(info.getUrl(), info.getOpenerTabId(), state != null && !state.isEmpty() ? state : null, info.getDownloadInfo());
        if (info.isDesktopMode()) {
            tab.setDesktopMode(true);
        }
        mPresenter.newTabFromWindow(tab, Math.min(info.getPosition(), mTabsManager.size()), true);
    }

    private void updateNavigation(LightningView tab) {
        mBack.setEnabled(tab != null && tab.canGoBack());
        mForward.setEnabled(tab != null && tab.canGoForward());
    }

    @Override
    public void onBackPressed() {
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
        } else if (tab != null && mTabsManager.size() > 1) {
            mPresenter.deleteTab(tab);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sCurrentBrowserClass = getClass();
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null) {
            tab.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null) {
            tab.onPause();
        }
    }

    /**
     * Closes every tab. An incognito screen also drops the cookies and web storage its pages
     * left.
     */
    @Override
    public void onDestroy() {
        mFinished = true;
        if (mEventBus != null) {
            try {
                mEventBus.unregister(mBusListener);
            } catch (Throwable ignore) {
            }
        }
        for (LightningView tab : mTabsManager.getAllTabs()) {
            tab.onDestroy();
        }
        while (!mTabsManager.isEmpty()) {
            mTabsManager.remove(mTabsManager.last());
        }
        mCapturedUrls.clear();
        mCapturedSubtitles.clear();
        if (isIncognito()) {
            try {
                CookieManager.getInstance().removeAllCookies(null);
                android.webkit.WebStorage.getInstance().deleteAllData();
            } catch (Throwable ignore) {
            }
        }
        if (sCurrentBrowserClass == getClass()) {
            sCurrentBrowserClass = null;
        }
        mHistoryExecutor.shutdown();
        if (mSnackView != null) {
            mSnackView.destroy();
        }
        super.onDestroy();
    }

    public boolean isFinished() {
        return mFinished || isFinishing() || isActivityDestroyed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            mUploadMessage = null;
        }
    }

    /**
     * Answers to the permissions the tabs' pages asked for go back to PermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!PermissionHelper.getInstance().notifyPermissionsChange(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ---- captured links of the tabs' pages ----

    private CapturedUrl capturedFor(LightningView tab, boolean subtitle) {
        Map<Integer, CapturedUrl> map = subtitle ? mCapturedSubtitles : mCapturedUrls;
        CapturedUrl captured = map.get(tab.getId());
        if (captured == null) {
            captured = new CapturedUrl(false, tab.getUrl());
            map.put(tab.getId(), captured);
        }
        return captured;
    }

    public CapturedUrl getCapturedUrl(LightningView tab) {
        return tab == null ? null : capturedFor(tab, false);
    }

    public boolean isUrlCaptured(LightningView tab, String url) {
        if (tab == null || TextUtils.isEmpty(url)) {
            return false;
        }
        CapturedUrl captured = mCapturedUrls.get(tab.getId());
        CapturedUrl subtitles = mCapturedSubtitles.get(tab.getId());
        return (captured != null && captured.hasDownload(url)) || (subtitles != null && subtitles.hasDownload(url));
    }

    public void removeCapturedLinksExcept(LightningView tab, Set<String> urls, boolean isSubtitle) {
        if (tab == null) {
            return;
        }
        CapturedUrl captured = (isSubtitle ? mCapturedSubtitles : mCapturedUrls).get(tab.getId());
        if (captured != null) {
            captured.removeCapturedLinksExcept(urls);
        }
    }

    /**
     * A link handed to the download flow is no longer offered from the tab.
     */
    public void removeCapturedUrl(String url, LightningView tab) {
        if (tab == null || TextUtils.isEmpty(url)) {
            return;
        }
        CapturedUrl captured = mCapturedUrls.get(tab.getId());
        if (captured != null) {
            captured.removeDownloadLink(url);
        }
        CapturedUrl subtitles = mCapturedSubtitles.get(tab.getId());
        if (subtitles != null) {
            subtitles.removeDownloadLink(url);
        }
    }

    /**
     * Tells the app's screens that a download was added from the browser.
     */
    public void sendBroadCast(DownloadInfo info) {
        try {
            Intent intent = new Intent("idm.internet.download.manager.adm.lite:action_download_broad_cast");
            intent.setPackage(getPackageName());
            intent.putExtra("extra_download_info", info);
            sendBroadcast(intent);
        } catch (Throwable ignore) {
        }
    }

    // ---- WClient: what the tabs' pages report ----

    @Override
    public void onPageLoadStart(WebView view, String url, int appId, boolean isMainFrame) {
        if (!isMainFrame) {
            return;
        }
        LightningView tab = mTabsManager.getTabById(appId);
        if (tab != null) {
            tab.clearResources();
        }
        mCapturedUrls.put(appId, new CapturedUrl(false, url));
        mCapturedSubtitles.put(appId, new CapturedUrl(false, url));
    }

    /**
     * A response of a page's media or file request: its link is offered for download from the
     * tab. The parameters are read as the page clients (JSInterface, IDMDownloadListener) pass
     * them: tab, page, status, status text, link, final link, page text, content disposition,
     * MIME type, length, ranges supported, referer, headers, stream parts (HLS/DASH), cookie,
     * images allowed, title; the rest is not needed here.
     */
    @Override
    public void onResponse(int appId, String pageUrl, int statusCode, String statusMessage, String url, String finalUrl, String html, String contentDisposition, String mimeType, long length, boolean resumable, String referer, String headers, List<M3u8Segment> tasks, String cookie, boolean allowImage, String title, int maxConnections, int quality, int callId, String auth, boolean fromScript, String extra1, String extra2) {
        LightningView tab = mTabsManager.getTabById(appId);
        if (tab == null || TextUtils.isEmpty(url) || statusCode >= 400) {
            return;
        }
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        boolean subtitle = DownloadUtils.isSubtitleFile(fileName, mimeType);
        boolean stream = tasks != null && !tasks.isEmpty();
        int index = mTabsManager.indexOfTab(tab);
        capturedFor(tab, subtitle).addDownloadLink(url, DownloadUtils.firstNonEmpty(title, tab.getTitle()), DownloadUtils.firstNonEmpty(referer, pageUrl, tab.getReferer(url)),
                fileName, null, mimeType, length, false, cookie, tab.getUserAgent(), null, false, null, 0, stream, false, index, mTabsManager.size(), 0, false,
                DownloadUtils.firstNonEmpty(pageUrl, tab.getUrl()), false, false, 0d, 0L, 0L, false, resumable, !resumable, false,
                null, null, null, null, false, null, null);
    }

    @Override
    public void onResourcesNotFetched(int appId, Set<String> remainingResources, boolean pageFinished) {
        LightningView tab = mTabsManager.getTabById(appId);
        if (tab == null || remainingResources == null) {
            return;
        }
        CapturedUrl captured = capturedFor(tab, false);
        for (String url : remainingResources) {
            captured.addSkippedUrl(url);
        }
    }

    @Override
    public void onDownloadStart(int appId, String packageName) {
        LightningView tab = mTabsManager.getTabById(appId);
        if (tab != null && tab == mTabsManager.getCurrentTab()) {
            updateProgress(100);
        }
    }

    @Override
    public void onLoadResource(WebView view, int appId, String userAgent, String cookie, String url, String headers, int statusCode, Map<String, String> varyHeaders) {
        LightningView tab = mTabsManager.getTabById(appId);
        if (tab != null && !TextUtils.isEmpty(url) && statusCode < 400) {
            capturedFor(tab, false).addResource(url);
        }
    }

    // ---- UIController ----

    @Override
    public LightningView getTabById(int id) {
        return mTabsManager.getTabById(id);
    }

    @Override
    public TabsManager getTabModel() {
        return mTabsManager;
    }

    @Override
    public TaskHost getLoadingOverlaySubject() {
        return this;
    }

    /**
     * A page opened a window: a new tab beside the opener receives it.
     */
    @Override
    public void onCreateWindow(LightningView opener, String sourceUrl, Message resultMsg, boolean closeCurrentTab, boolean openInBackground) {
        if (resultMsg == null) {
            return;
        }
        int position = opener != null ? mTabsManager.indexOfTab(opener) + 1 : mTabsManager.size();
        LightningView tab = createTab(null, opener != null ? opener.getId() : 0, null, null);
        mPresenter.newTabFromWindow(tab, position, !openInBackground || closeCurrentTab);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tab.getWebView());
        resultMsg.sendToTarget();
        if (closeCurrentTab && opener != null) {
            mPresenter.deleteTab(opener);
        }
    }

    @Override
    public void onCloseWindow(LightningView view) {
        mPresenter.deleteTab(view);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        onShowCustomView(view, callback, getRequestedOrientation());
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, int requestedOrientation) {
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mOriginalOrientation = getRequestedOrientation();
        mCustomView = view;
        mCustomViewCallback = callback;
        mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullscreenContainer.setVisibility(View.VISIBLE);
        mContentFrame.setVisibility(View.GONE);
        setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        mFullscreenContainer.removeView(mCustomView);
        mFullscreenContainer.setVisibility(View.GONE);
        mContentFrame.setVisibility(View.VISIBLE);
        mCustomView = null;
        if (mCustomViewCallback != null) {
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Throwable ignore) {
            }
            mCustomViewCallback = null;
        }
        setRequestedOrientation(mOriginalOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : mOriginalOrientation);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
        }
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
        } catch (Throwable error) {
            mUploadMessage = null;
            uploadMsg.onReceiveValue(null);
        }
    }

    /**
     * The callback always gets a value: the chosen files, or null when choosing fails.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        try {
            Intent intent = fileChooserParams != null ? fileChooserParams.createIntent()
                    : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        } catch (Throwable error) {
            mFilePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
    }

    /**
     * Shows the URL in the address bar unless the user is typing there.
     */
    @Override
    public void updateUrl(String url, boolean isShortUrl) {
        if (mSearch == null || mSearch.hasFocus()) {
            return;
        }
        mSearch.setText(url == null || BLANK_PAGE.equals(url) ? "" : url);
        updateNavigation(mTabsManager.getCurrentTab());
    }

    @Override
    public void updateProgress(int progress) {
        if (mProgressBar == null) {
            return;
        }
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Visited pages go to the history, except those of incognito tabs.
     */
    @Override
    public void updateHistory(final String title, final String url) {
        if (isIncognito() || mHistoryDatabase == null || TextUtils.isEmpty(url)
                || !DownloadUtils.startsWithAny(url.toLowerCase(Locale.ROOT), "http://", "https://")) {
            return;
        }
        try {
            mHistoryExecutor.execute(() -> {
                try {
                    mHistoryDatabase.visitHistoryItem(url, title, System.currentTimeMillis());
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            });
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void tabChanged(LightningView view, boolean bringToFront) {
        if (view == null) {
            return;
        }
        if (bringToFront && view != mTabsManager.getCurrentTab()) {
            mPresenter.tabChanged(mTabsManager.indexOfTab(view));
        } else if (view == mTabsManager.getCurrentTab()) {
            updateNavigation(view);
        }
    }

    @Override
    public void showSnackView(CharSequence message, CharSequence actionText, Runnable action, boolean removeWhenHidden, int duration) {
        if (mSnackView == null) {
            DownloadUtils.showToast(this, message);
            return;
        }
        mSnackView.show(message, actionText, action, duration, removeWhenHidden ? View.GONE : View.INVISIBLE);
    }

    // ---- events from other screens ----

    /**
     * Links sent from the history or page-resource screens: opened in tabs here, or in the
     * incognito screen when asked for and this one is the normal one.
     */
    public void onOpenUrlInNewTab(BrowserEvents.OpenUrlInNewTab event) {
        if (event == null || event.getUrls().isEmpty()) {
            return;
        }
        if (event.getLocation() == BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO && !isIncognito()) {
            for (StringPair pair : event.getUrls()) {
                startActivity(new Intent(this, IncognitoActivity.class).setData(Uri.parse(pair.getKey()))
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true));
            }
            return;
        }
        if (event.getLocation() != BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO && isIncognito()) {
            return;
        }
        boolean show = !event.isOpenInBackgroundTab();
        for (StringPair pair : event.getUrls()) {
            mPresenter.newTab(pair.getKey(), show);
            show = false;
        }
    }
}
