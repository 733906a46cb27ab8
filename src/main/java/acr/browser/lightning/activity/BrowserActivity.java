package acr.browser.lightning.activity;

import acr.browser.lightning.adapters.ShortcutMenuStripAdapter;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.async.ImageDownloadTask;
import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.bus.BookmarkEvents;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.dialog.ReorderableSelectableMenuDialog;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.AppCloseEvent;
import acr.browser.lightning.utils.BrowserTabGrabberInfo;
import acr.browser.lightning.utils.CapturedUrl;
import acr.browser.lightning.utils.ClosedTabInfo;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.MenuStripCallback;
import acr.browser.lightning.utils.ReadAloud;
import acr.browser.lightning.utils.RemoteFile;
import acr.browser.lightning.utils.SafeBrowsingChangeEvent;
import acr.browser.lightning.utils.SearchEngineChangeEvent;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.BookmarkSort;
import acr.browser.lightning.view.EWebHistoryItem;
import acr.browser.lightning.view.EWebView;
import acr.browser.lightning.view.IDMMenuItem;
import acr.browser.lightning.view.IDMMenuWindow;
import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;
import acr.browser.lightning.view.OnSwipeListener;
import acr.browser.lightning.view.SafeFlexboxLayoutManager;
import acr.browser.lightning.view.SearchActionView;
import acr.browser.lightning.view.SnackView;
import acr.browser.lightning.view.WClient;
import acr.browser.lightning.view.WebViewTextFindListener;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.BrowserTab;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.JsonHelper;
import app.download.LoadingTask;
import app.download.DownloadCallback;
import app.download.DownloadEntry;
import app.download.DownloadOptionsDialog;
import app.download.M3u8Segment;
import app.download.DownloadUtils;
import app.download.MenuStripItem;
import app.download.RepresentationInfo;
import app.download.ResourceCollection;
import app.download.SavedPage;
import app.download.TaskHost;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import download.PermissionCallback;
import download.PermissionHelper;

import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.Archive;
import idm.internet.download.manager.DownloadLimitSeekListener;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.MyToolbar;
import idm.internet.download.manager.PartsSeekListener;
import idm.internet.download.manager.HostsManagement;
import idm.internet.download.manager.IDMSettingsActivity;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.json.JSONArray;

/**
 * The browser screen: tabs (new, close, switch), the address/search bar, back and forward, page
 * windows, full-screen video, file upload, history of visited pages (not kept when incognito),
 * and the links each tab's pages give up for download. MainActivity is the normal screen,
 * IncognitoActivity the incognito one.
 */
public abstract class BrowserActivity extends MyAppCompatActivity implements UIController, WClient, DownloadCallback {

    private static final int REQUEST_FILE_CHOOSER = 1111;
    private static final int REQUEST_SCAN_QR = 1112;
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
    /** The query address of the search engine chosen in the settings for this screen. */
    private String mSearchUrl;
    private ProgressBar mProgressBar;
    private TextView mTabCount;
    private View mBack;
    private View mForward;
    private SnackView mSnackView;
    private SearchActionView mFindBar;
    private RecyclerView mMenuStrip;
    private ShortcutMenuStripAdapter mMenuStripAdapter;
    private ShortcutMenuStripAdapter mShortcutsAdapter;
    private BookmarkManager mBookmarkManager;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    /** The display setting's full screen as last applied to the window (null before the first). */
    private Boolean mFullScreen;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private volatile boolean mFinished;
    /** The tabs were saved for the next start (else a normal screen's saved tabs go when it closes). */
    private boolean mRememberTabs;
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

        @Subscribe
        public void onBookmarkChanged(BookmarkEvents.BookmarkChanged event) {
            Utils.getShortcutMenuStrip().setRefresh(BrowserActivity.this, true);
            buildMenuStrip();
        }

        @Subscribe
        public void onBookmarkDeleted(BookmarkEvents.Deleted event) {
            Utils.getShortcutMenuStrip().setRefresh(BrowserActivity.this, true);
            buildMenuStrip();
        }

        @Subscribe
        public void onSearchEngineChanged(SearchEngineChangeEvent event) {
            mSearchUrl = DownloadUtils.getSettings(BrowserActivity.this).getSearchUrl(isIncognito());
        }

        @Subscribe
        public void onSafeBrowsingChanged(SafeBrowsingChangeEvent event) {
            for (LightningView tab : mTabsManager.getAllTabs()) {
                tab.getWebView().setSafeBrowsingEnabled(event.isEnable());
            }
        }

        @Subscribe
        public void onAppClose(AppCloseEvent event) {
            finish();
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
        mBookmarkManager = BrowserApp.getAppComponent().provider(BookmarkManager.class).get();
        mPresenter = new BrowserPresenter(this, mTabsManager, isIncognito());
        mContentFrame = findViewById(R.id.content_frame);
        mFullscreenContainer = findViewById(R.id.browser_fullscreen);
        mSearch = findViewById(R.id.search);
        mSearchUrl = DownloadUtils.getSettings(this).getSearchUrl(isIncognito());
        mProgressBar = findViewById(R.id.progress);
        mTabCount = findViewById(R.id.browser_tabs);
        mBack = findViewById(R.id.browser_back);
        mForward = findViewById(R.id.browser_forward);
        mSnackView = findViewById(R.id.browser_snack);
        mFindBar = findViewById(R.id.search_actionview);
        mMenuStrip = findViewById(R.id.menu_strip);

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
        // With the accessibility setting, swiping the address bar left or right shows the next or
        // previous tab.
        ((MyToolbar) findViewById(R.id.browser_address_bar)).setSwipeListener(new OnSwipeListener() {
            @Override
            public boolean onSwipeTop(View v) {
                return false;
            }

            @Override
            public boolean onSwipeBottom(View v) {
                return false;
            }

            @Override
            public boolean onSwipeLeft(View v) {
                return swipeTabs(Action.SWITCH_TO_NEXT_TAB);
            }

            @Override
            public boolean onSwipeRight(View v) {
                return swipeTabs(Action.SWITCH_TO_PREVIOUS_TAB);
            }
        });
        findViewById(R.id.browser_menu).setOnClickListener(this::showBrowserMenu);
        findViewById(R.id.browser_menu).setOnLongClickListener(v -> {
            editBrowserMenu();
            return true;
        });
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
        IntentFilter filter = new IntentFilter(isIncognito() ? "idm.internet.download.manager.adm.lite:action_refresh_page_resources_incognito"
                : "idm.internet.download.manager.adm.lite:action_refresh_page_resources");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPageResourcesReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPageResourcesReceiver, filter);
        }
        buildMenuStrip();
        restoreTabs();
        if (!handleIntent(getIntent()) && mTabsManager.isEmpty()) {
            mPresenter.newTab(BLANK_PAGE, true);
        }
    }

    /** A swipe on the address bar runs the tab action when the accessibility setting is on. */
    private boolean swipeTabs(int action) {
        if (!DownloadUtils.getSettings(this).isLeftRightGestureSwitchTabs()) {
            return false;
        }
        onMenuStripAction(action, null);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens what the intent asks for: a new empty tab ("extra_open_new_tab"), the links in the
     * clipboard ("extra_url_list_from_clipboard"), the pages of the
     * saved-pages list ("extra_url_title_list"), or the link it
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
        // The tiles' "open links from the clipboard" (as the strip's action).
        if (intent.getBooleanExtra("extra_url_list_from_clipboard", false)) {
            intent.removeExtra("extra_url_list_from_clipboard");
            return openClipboardUrls();
        }
        // Pages picked in the saved pages (Archive): each (link, title) pair opens in a tab.
        ArrayList<StringPair> pages = (ArrayList<StringPair>) intent.getSerializableExtra("extra_url_title_list");
        if (pages != null && !pages.isEmpty()) {
            intent.removeExtra("extra_url_title_list");
            for (StringPair page : pages) {
                mPresenter.newTab(page.getKey(), true);
            }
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
        mTabCount.setText(getString(R.string.tabs) + " " + count);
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
                url = mSearchUrl + URLEncoder.encode(text, "UTF-8");
            } catch (Exception error) {
                url = mSearchUrl + Uri.encode(text);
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
     * add to the list only (AddClickListener), or cancel.
     */
    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName) {
        View view = getLayoutInflater().inflate(R.layout.new_download, null);
        // The views this dialog's listeners don't read don't show.
        for (int id : new int[]{R.id.linkCopy, R.id.linkShare, R.id.fmDestBrowse, R.id.fmDestRecent, R.id.download_location, R.id.categoryHead,
                R.id.category, R.id.cbHidden, R.id.auth_head, R.id.auth_body_user, R.id.auth_body_pass, R.id.savepassword, R.id.use4Subdomain,
                R.id.auth_body_user_agent, R.id.referer}) {
            view.findViewById(id).setVisibility(View.GONE);
        }
        MaterialEditText link = view.findViewById(R.id.link);
        MaterialEditText location = view.findViewById(R.id.location);
        FileNameView fileNameView = view.findViewById(R.id.file_name_layout);
        MaterialEditText key = view.findViewById(R.id.decryption_key);
        MaterialEditText iv = view.findViewById(R.id.decryption_iv);
        link.setText(info.getUrl());
        link.setEnabled(false);
        location.setText(info.getFolder());
        fileNameView.setFileName(info.getFileName());
        key.setVisibility(info.isM3u8Encrypted() ? View.VISIBLE : View.GONE);
        iv.setVisibility(info.isM3u8Encrypted() ? View.VISIBLE : View.GONE);
        SeekBar threads = view.findViewById(R.id.sliderThreadNum);
        threads.setOnSeekBarChangeListener(new PartsSeekListener(this, view.findViewById(R.id.threadText)));
        SeekBar speed = view.findViewById(R.id.sliderSpeed);
        speed.setOnSeekBarChangeListener(new DownloadLimitSeekListener(this, view.findViewById(R.id.speedText)));
        threads.setProgress(Math.max(0, info.getDefaultThreads() - 1));
        speed.setProgress(DownloadUtils.toProgress(info.getDownloadLimitValue(), false));
        CheckBox wifi = view.findViewById(R.id.cbWifi);
        wifi.setChecked(info.isWifiOnly());
        CheckBox retry = view.findViewById(R.id.cbRetry);
        retry.setChecked(info.isRetryEnabled());
        info.setOriginalUrl(info.getUrl()).setOriginalContentLength(info.getTotalSize());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).customView(view, false).autoDismiss(false).cancelable(false)
                .positiveText(R.string.start).neutralText(R.string.add).negativeText(R.string.action_cancel)
                .onNegative((dialog, which) -> dialog.dismiss());
        MaterialDialog dialog = builder.build();
        builder.onPositive(new DownloadClickListener(this, location, link, info, fileNameView, wifi, retry, view.findViewById(R.id.cbAdvanceDownload),
                view.findViewById(R.id.cbDisableFileMove), view.findViewById(R.id.cbProxy), threads, view.findViewById(R.id.sliderSpeed), key, iv, threadInfos, false, dialog))
                .onNeutral(new AddClickListener(this, location, link, info, fileNameView, wifi, retry, view.findViewById(R.id.cbAdvanceDownload),
                view.findViewById(R.id.cbDisableFileMove), view.findViewById(R.id.cbProxy), threads, view.findViewById(R.id.sliderSpeed), key, iv, threadInfos, false, dialog));
        dialog.show();
        // The general setting skips the editor: its Start button is pressed at once.
        if (DownloadUtils.getSettings(this).isSkipEditorDownloadClick()) {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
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

    /**
     * The browser menu: the actions of the menu strip (ShortcutMenuStrip.Action) that the browser
     * offers, in the order and choice the user keeps (ReorderableSelectableMenuDialog, from a long
     * press on the menu button).
     */
    private static final int[] MENU_ACTIONS = {Action.NEW_TAB, Action.SWITCH_TAB, Action.OPEN_LAST_CLOSED_TAB, Action.HISTORY,
            Action.BOOKMARKS, Action.ADD_BOOKMARK, Action.FIND_IN_PAGE, Action.VIEW_PAGE_SOURCE, Action.VIEW_PAGE_RESOURCES,
            Action.GRABBER, Action.SAVE_PAGE, Action.SAVED_PAGES, Action.READER_MODE, Action.TOGGLE_DESKTOP_MODE,
            Action.SHARE_LINK, Action.COPY_LINK, Action.SITE_SETTINGS, Action.HOSTS_MANAGEMENT, Action.SETTINGS,
            Action.SETTINGS_SEARCH, Action.MENU_STRIP_SETTING, Action.RETURN_IDM, Action.CLOSE_ALL_TABS, Action.EXIT_BROWSER, Action.EXIT_APP};
    private static final String MENU_ITEMS_KEY = "browser_menu_items";

    /**
     * The menu's items by action, in the saved order; an item the user left out is not selected.
     */
    private List<IDMMenuItem> getMenuItems() {
        boolean dark = DownloadUtils.isDarkTheme(this);
        List<IDMMenuItem> items = new ArrayList<>(MENU_ACTIONS.length);
        for (int i = 0; i < MENU_ACTIONS.length; i++) {
            RepresentationInfo<Integer, Integer, Integer> info = ShortcutMenuStrip.getDefaultIconAndNameByAction(MENU_ACTIONS[i]);
            if (info != null) {
                String title = getString(info.third);
                items.add(new IDMMenuItem(String.valueOf(MENU_ACTIONS[i]), i, i, MENU_ACTIONS[i], dark ? info.second : info.first, null,
                        title, title, true, false, true, true, false));
            }
        }
        try {
            String json = DownloadUtils.getPreferences(this).getString(MENU_ITEMS_KEY);
            if (!TextUtils.isEmpty(json)) {
                Map<String, IDMMenuItem> saved = new HashMap<>();
                for (IDMMenuItem item : JsonHelper.getInstance().getGson().<List<IDMMenuItem>>fromJson(json, new TypeToken<List<IDMMenuItem>>() {
                }.getType())) {
                    saved.put(item.getKey(), item);
                }
                for (IDMMenuItem item : items) {
                    IDMMenuItem stored = saved.get(item.getKey());
                    if (stored != null) {
                        item.setIndex(stored.getIndex()).setSelected(stored.isSelected());
                    }
                }
                Collections.sort(items, (lhs, rhs) -> Integer.compare(lhs.getIndex(), rhs.getIndex()));
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return items;
    }

    private void showBrowserMenu(View anchor) {
        LightningView tab = mTabsManager.getCurrentTab();
        Map<Integer, IDMMenuItem> items = new LinkedHashMap<>();
        for (IDMMenuItem item : getMenuItems()) {
            items.put(item.getId(), item);
        }
        // The menu is kept to the set share of the window's height (0: no limit).
        int maxHeight = getWindow().getDecorView().getHeight() * DownloadUtils.getSettings(this).getBrowserMenuHeightPercentage() / 100;
        IDMMenuWindow menu = new IDMMenuWindow(this, DownloadUtils.isDarkTheme(this), 0, mContentFrame.getWidth(), maxHeight, items, anchor, false, true, 0) {
            @Override
            public void onItemClick(IDMMenuItem item) {
                onMenuStripAction(item.getId(), null);
            }

            @Override
            public void setHeaderListeners(View view) {
            }
        };
        if (isIncognito()) {
            menu.setTitle(Action.SWITCH_TAB, R.string.switch_incognito_normal);
            menu.setVisible(Action.OPEN_LAST_CLOSED_TAB, false);
            menu.setVisible(Action.HISTORY, false);
        } else {
            menu.setTitle(Action.SWITCH_TAB, R.string.open_new_tab_incognito_browser);
            menu.setVisible(Action.OPEN_LAST_CLOSED_TAB, !mClosedTabs.isEmpty());
        }
        IDMMenuItem desktop = menu.findItem(Action.TOGGLE_DESKTOP_MODE);
        if (desktop != null) {
            desktop.setCheckable(true).setChecked(tab != null && tab.isDesktopMode(null, false));
        }
        menu.show();
    }

    private void editBrowserMenu() {
        new ReorderableSelectableMenuDialog(this, DownloadUtils.isDarkTheme(this), MENU_ITEMS_KEY, getMenuItems(), null).show();
    }

    /**
     * Runs an action of the menu or the menu strip on the shown tab; a bookmarklet of the strip is
     * given by its bookmark's uuid. Actions the browser has no screen or task for do nothing.
     */
    public void onMenuStripAction(int action, String uuid) {
        LightningView tab = mTabsManager.getCurrentTab();
        try {
            switch (action) {
                case Action.NEW_TAB:
                    mPresenter.newTab(BLANK_PAGE, true);
                    break;
                case Action.SWITCH_TAB:
                    startActivity(new Intent(this, isIncognito() ? MainActivity.class : IncognitoActivity.class)
                            .putExtra("extra_open_new_tab", !isIncognito())
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true));
                    break;
                case Action.OPEN_LAST_CLOSED_TAB:
                    reopenClosedTab();
                    break;
                case Action.HISTORY:
                    startActivity(new Intent(this, BrowserHistoryActivity.class));
                    break;
                case Action.CLOSE_CURRENT_TAB:
                    if (tab != null) {
                        mPresenter.deleteTab(tab);
                    }
                    break;
                case Action.CLOSE_ALL_TABS:
                    mPresenter.closeAllTabs();
                    break;
                case Action.OPEN_TAB_DRAWER:
                    showTabList();
                    break;
                case Action.SWITCH_TO_PREVIOUS_TAB:
                case Action.SWITCH_TO_NEXT_TAB:
                    int next = mTabsManager.indexOfCurrentTab() + (action == Action.SWITCH_TO_NEXT_TAB ? 1 : -1);
                    if (next >= 0 && next < mTabsManager.size()) {
                        mPresenter.tabChanged(next);
                    }
                    break;
                case Action.TEXT_SIZE:
                    // The open tabs take the text size saved in the dialog (a cleared size is 100%).
                    DownloadDialogs.showTextSizeDialog(this, size -> {
                        for (LightningView open : mTabsManager.getAllTabs()) {
                            open.getWebView().getSettings().setTextZoom(size > 0 ? size : 100);
                        }
                    });
                    break;
                case Action.EXIT_BROWSER:
                    finish();
                    break;
                case Action.EXIT_APP:
                    // Every open screen of the app closes: the browser screens, normal and incognito, and the download list.
                    mEventBus.post(new AppCloseEvent());
                    break;
                case Action.GO_BACK:
                    mBack.performClick();
                    break;
                case Action.GO_FORWARD:
                    mForward.performClick();
                    break;
                case Action.REFRESH_PAGE:
                    findViewById(R.id.browser_refresh).performClick();
                    break;
                case Action.FIND_IN_PAGE:
                    mFindBar.setCallback(mFindInPage);
                    mFindBar.show();
                    break;
                case Action.SAVED_PAGES:
                    startActivity(new Intent(this, Archive.class));
                    break;
                case Action.BOOKMARKS:
                    showBookmarks();
                    break;
                case Action.BOOKMARKLET:
                    for (BookMarkItem bookmark : mBookmarkManager.getAllJavascriptBookmarks(this, false)) {
                        if (tab != null && TextUtils.equals(bookmark.getUuid(), uuid)) {
                            tab.getWebView().loadUrl(bookmark.getUrl());
                        }
                    }
                    break;
                case Action.SITE_SETTINGS:
                    startActivity(new Intent(this, WebsiteSettingsListActivity.class));
                    break;
                case Action.HOSTS_MANAGEMENT:
                    startActivity(new Intent(this, HostsManagement.class));
                    break;
                case Action.SETTINGS:
                    startActivity(new Intent(this, SettingsActivity.class));
                    break;
                case Action.SETTINGS_SEARCH:
                    DownloadDialogs.showSettingsSearch(this, false, true);
                    break;
                case Action.IDM_SETTINGS:
                    startActivity(new Intent(this, IDMSettingsActivity.class));
                    break;
                case Action.MENU_STRIP_SETTING:
                    startActivity(new Intent(this, ShortcutMenuStripSettingsActivity.class));
                    break;
                case Action.RETURN_IDM:
                    startActivity(new Intent(this, idm.internet.download.manager.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    break;
                case Action.REMEMBER_TABS_EXIT_BROWSER:
                case Action.REMEMBER_TABS_EXIT_APP:
                    rememberTabs();
                    onMenuStripAction(action == Action.REMEMBER_TABS_EXIT_APP ? Action.EXIT_APP : Action.EXIT_BROWSER, null);
                    break;
                case Action.INCOGNITO_SAVE_OPEN_TABS:
                    rememberTabs();
                    DownloadUtils.showMessage(this, getString(R.string.success_action));
                    break;
                case Action.RELOAD_ALL_TABS:
                case Action.LOAD_ALL_LAZY_TABS:
                    for (LightningView open : mTabsManager.getAllTabs()) {
                        if (action == Action.RELOAD_ALL_TABS) {
                            open.reload();
                        } else {
                            open.loadIfLazy();
                        }
                    }
                    break;
                case Action.HAND_MODE:
                    // The screen's views take the set share of its height (60% unless set), at its foot.
                    View layout = (View) findViewById(R.id.browser_root).getParent();
                    int percent = DownloadUtils.getSettings(this).getHandModeHeightPercentage();
                    layout.setPadding(0, layout.getPaddingTop() > 0 ? 0 : layout.getHeight() * (100 - (percent > 0 ? percent : 60)) / 100, 0, 0);
                    break;
                case Action.HIDE_STATUS_BAR:
                case Action.FULLSCREEN:
                    int flags = action == Action.FULLSCREEN ? WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            : WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setFlags((getWindow().getAttributes().flags & flags) == flags ? 0 : flags, flags);
                    break;
                case Action.SCAN_QR_CODE:
                    PermissionHelper.getInstance().requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_SCAN_QR);
                        }

                        @Override
                        public void onDenied(String permission) {
                        }
                    });
                    break;
                case Action.OPEN_URLS_FROM_CLIPBOARD:
                    openClipboardUrls();
                    break;
                case Action.CLEAR_BROWSING_DATA:
                    clearBrowsingData();
                    break;
                case Action.SEARCH_ENGINE:
                    showSearchEngineSetting();
                    break;
                case Action.OPEN_DOWNLOAD_FOLDER:
                    startActivity(new Intent(this, FolderPicker.class).putExtra("path", DownloadUtils.getDir()));
                    break;
                case Action.DOWNLOAD_FROM_CLIPBOARD:
                    startActivity(new Intent(this, Downloader.class).putExtra("extra_url_list_from_clipboard", true));
                    break;
                default:
                    if (tab != null) {
                        onPageAction(action, tab);
                    }
            }
        } catch (Throwable error) {
            DownloadUtils.showError(this, error.getMessage());
        }
    }

    /**
     * The actions on the shown tab's page.
     */
    private void onPageAction(int action, LightningView tab) {
        switch (action) {
            case Action.TOGGLE_DESKTOP_MODE:
                tab.setDesktopMode(!tab.isDesktopMode(null, false));
                break;
            case Action.CLONE_TAB:
                mPresenter.newTab(tab.getUrl(), true);
                break;
            case Action.CLOSE_OTHER_TABS:
                for (LightningView other : new ArrayList<>(mTabsManager.getAllTabs())) {
                    if (other != tab) {
                        mPresenter.deleteTab(other);
                    }
                }
                break;
            case Action.SHARE_LINK:
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, tab.getTitle()).putExtra(Intent.EXTRA_TEXT, tab.getUrl()), getString(R.string.action_share)));
                break;
            case Action.COPY_LINK:
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(tab.getTitle(), tab.getUrl()));
                DownloadUtils.showToast(this, getString(R.string.copy_link_clipboard));
                break;
            case Action.VIEW_PAGE_SOURCE:
            case Action.VIEW_PAGE_SOURCE_WITH:
                tab.viewPageSource(action == Action.VIEW_PAGE_SOURCE_WITH);
                break;
            case Action.GRABBER:
                grabPages(tab);
                break;
            case Action.VIEW_PAGE_RESOURCES:
                startActivity(new Intent(this, PageResourceListActivity.class).putExtra("extra_url", tab.getUrl())
                        .putExtra("extra_data_holder_uuid", DataHolder.getInstance().save(UUID.randomUUID().toString(), resourcesOf(tab)))
                        .putExtra("extra_tab_id", tab.getId()).putExtra("extra_incognito", isIncognito())
                        .putExtra("extra_useragent", tab.getUserAgent()).putExtra("use_proxy", DownloadUtils.getSettings(this).isProxyEnabled()));
                break;
            case Action.SAVE_PAGE:
                savePage(tab);
                break;
            case Action.READER_MODE:
                startActivity(new Intent(this, ReadingActivity.class).putExtra("ReadingUrl", tab.getUrl()));
                break;
            case Action.ADD_BOOKMARK:
                if (DownloadUtils.startsWithAny(String.valueOf(tab.getUrl()).toLowerCase(Locale.ROOT), "http://", "https://")) {
                    mBookmarkManager.saveBookMark(new BookMarkItem(null, tab.getUrl(), DownloadUtils.titleOrUrl(tab.getTitle(), tab.getUrl())));
                    DownloadUtils.showMessage(this, getString(R.string.success_action));
                }
                break;
            case Action.SITE_SETTINGS_WEBSITE:
                startActivity(new Intent(this, WebSiteSettingsActivity.class).putExtra("extra_domain", DownloadUtils.getDomain(tab.getUrl())));
                break;
            case Action.URL_BACK_STACK:
            case Action.URL_FORWARD_STACK:
            case Action.URL_FULL_STACK:
                showUrlStack(tab, action);
                break;
            case Action.USER_AGENT:
            case Action.POPUP_HANDLING:
            case Action.DRM_PROTECTED_PLAY:
            case Action.DARK_MODE:
                // The site's settings, at the row of the action's chooser (user agent 6, popups 8,
                // dark mode 9, DRM video 15).
                startActivity(new Intent(this, WebSiteSettingsActivity.class).putExtra("extra_domain", DownloadUtils.getDomain(tab.getUrl()))
                        .putExtra("ext_highlight_keys", new int[]{action == Action.USER_AGENT ? 6 : action == Action.POPUP_HANDLING ? 8 : action == Action.DARK_MODE ? 9 : 15}));
                break;
            case Action.LOGIN_USING_EXTERNAL_BROWSER:
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getUrl())), getString(R.string.login_external_browser)));
                break;
            case Action.PRINT_PAGE:
                String job = DownloadUtils.titleOrUrl(tab.getTitle(), tab.getUrl());
                ((PrintManager) getSystemService(PRINT_SERVICE)).print(job, tab.getWebView().createPrintDocumentAdapter(job), null);
                break;
            case Action.ADD_HOME_SCREEN:
                ShortcutManagerCompat.requestPinShortcut(this, new ShortcutInfoCompat.Builder(this, tab.getUrl())
                        .setShortLabel(DownloadUtils.titleOrUrl(tab.getTitle(), tab.getUrl()))
                        .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getUrl()), this, BrowserLauncher.class)).build(), null);
                break;
            case Action.HOME_PAGE:
                tab.loadUrl(BLANK_PAGE);
                break;
            case Action.OPEN_URL_EDITOR:
                mSearch.requestFocus();
                mSearch.setText(BLANK_PAGE.equals(tab.getUrl()) ? "" : tab.getUrl());
                mSearch.selectAll();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mSearch, InputMethodManager.SHOW_IMPLICIT);
                break;
            case Action.READ_ALOUD:
                tab.getPageHtml(html -> ReadAloud.speak(this, html));
                break;
            default:
        }
    }

    /**
     * The tab's pages before the shown one (back stack), after it (forward stack) or all of them,
     * numbered, the shown one highlighted; the chosen one is opened from the tab's history.
     */
    private void showUrlStack(final LightningView tab, int action) {
        WebBackForwardList history = tab.getWebView().copyBackForwardList();
        final int current = history.getCurrentIndex();
        final int from = action == Action.URL_FORWARD_STACK ? current + 1 : 0;
        int to = action == Action.URL_BACK_STACK ? current : history.getSize();
        List<CharSequence> texts = new ArrayList<>();
        for (int i = from; i < to; i++) {
            texts.add(new EWebHistoryItem(history.getItemAtIndex(i), i == current).getText(i));
        }
        if (texts.isEmpty()) {
            DownloadUtils.showToast(this, getString(R.string.no_records_found));
            return;
        }
        new MaterialDialog.Builder(this).title(ShortcutMenuStrip.getDefaultIconAndNameByAction(action).third).items(texts)
                .itemsCallback((dialog, view, which, text) -> tab.getWebView().goBackOrForward(from + which - current)).show();
    }

    /**
     * Each link in the copied text opens in a tab of its own, the first one shown; true when one
     * opened.
     */
    private boolean openClipboardUrls() {
        ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(this) : null;
        boolean show = true;
        for (String word : TextUtils.isEmpty(text) ? new String[0] : text.toString().split("\\s+")) {
            String link = DownloadUtils.findLink(word);
            if (link != null) {
                mPresenter.newTab(link, show);
                show = false;
            }
        }
        if (show) {
            DownloadUtils.showToast(this, getString(R.string.no_link_found));
        }
        return !show;
    }

    /**
     * The web views' cache and page histories, the cookies and the pages' web storage are
     * cleared.
     */
    private void clearBrowsingData() {
        for (LightningView open : mTabsManager.getAllTabs()) {
            open.getWebView().clearCache(true);
            open.getWebView().clearHistory();
        }
        CookieManager.getInstance().removeAllCookies(null);
        android.webkit.WebStorage.getInstance().deleteAllData();
        DownloadUtils.showMessage(this, getString(R.string.success_action));
    }

    /**
     * The browser settings' search engine row (key "search", "search_inc" for incognito), opened
     * as the settings search opens a setting found.
     */
    private void showSearchEngineSetting() throws Exception {
        String key = isIncognito() ? "search_inc" : "search";
        for (AppSettingInfo setting : DownloadDialogs.loadSettingsFromXml(this, SettingsActivity.TAB_GENERAL_FRAGMENT_NAME, R.xml.preference_general, true)) {
            if (key.equals(setting.getKey())) {
                DownloadDialogs.openSetting(this, setting);
            }
        }
    }

    /**
     * The shown page, or pages of the tabs the user picks, go to the grabber through the page.
     */
    private void grabPages(final LightningView tab) {
        final List<LightningView> tabs = mTabsManager.getAllTabs();
        if (tabs.size() < 2) {
            tab.grabPages(toPages(tabs));
            return;
        }
        List<CharSequence> texts = new ArrayList<>(tabs.size());
        for (int i = 0; i < tabs.size(); i++) {
            LightningView item = tabs.get(i);
            texts.add(new BrowserTabGrabberInfo(i, item, item == tab, false, item.getTitle(), item.getUrl()).getText(this));
        }
        new MaterialDialog.Builder(this).title(R.string.grabber).items(texts)
                .itemsCallbackMultiChoice(new Integer[]{tabs.indexOf(tab)}, (dialog, which, text) -> {
                    List<LightningView> chosen = new ArrayList<>();
                    for (Integer index : which) {
                        chosen.add(tabs.get(index));
                    }
                    if (!chosen.isEmpty()) {
                        tab.grabPages(toPages(chosen));
                    }
                    return true;
                }).positiveText(R.string.action_ok).show();
    }

    private static String toPages(List<LightningView> tabs) {
        JSONArray pages = new JSONArray();
        for (LightningView tab : tabs) {
            pages.put(new JSONArray().put(tab.getUrl()).put(""));
        }
        return pages.toString();
    }

    private static ResourceCollection<AdBlockResult> resourcesOf(LightningView tab) {
        ResourceCollection<AdBlockResult> resources = new ResourceCollection<>();
        for (AdBlockResult result : tab.getResources()) {
            resources.add(result);
        }
        return resources;
    }

    /**
     * PageResourceListActivity asks for the tab's resources again: they are put back under its
     * key and the answer is OK.
     */
    private final BroadcastReceiver mPageResourcesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LightningView tab = mTabsManager.getTabById(intent.getIntExtra("extra_tab_id", -1));
            String key = intent.getStringExtra("extra_data_holder_uuid");
            if (tab != null && !TextUtils.isEmpty(key)) {
                DataHolder.getInstance().save(key, resourcesOf(tab));
                setResultCode(RESULT_OK);
            }
        }
    };

    /**
     * The page's HTML is kept in the app's files and listed in the saved pages (Archive).
     */
    private void savePage(LightningView tab) {
        final String url = tab.getUrl();
        final String title = DownloadUtils.titleOrUrl(tab.getTitle(), url);
        tab.getPageHtml(html -> {
            if (TextUtils.isEmpty(html)) {
                DownloadUtils.showError(this, getString(R.string.err_no_page_source));
                return;
            }
            new LoadingTask<Void>(this) {
                @Override
                public Void doInBackground() throws Throwable {
                    File file = new File(new File(getFilesDir(), "pages"), System.currentTimeMillis() + ".html");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(html.getBytes("UTF-8"));
                    }
                    DownloadManager.getInstance().getDatabase().insertSavedPage(new SavedPage(null, url, title, file.getAbsolutePath(), ""));
                    return null;
                }

                @Override
                public void onSuccess2(Void result) {
                    DownloadUtils.showMessage(BrowserActivity.this, getString(R.string.success_action));
                }
            }.execute();
        });
    }

    /**
     * The bookmarks in the order the bookmark settings choose (BookmarkSort), with the sites'
     * icons (ImageDownloadTask): a click opens one in the shown tab, a long click offers to delete
     * it.
     */
    private void showBookmarks() {
        final List<BookMarkItem> bookmarks = mBookmarkManager.getAllBookmarks(this, false);
        if (bookmarks.isEmpty()) {
            DownloadUtils.showToast(this, getString(R.string.no_records_found));
            return;
        }
        BookmarkSort.sort(this, bookmarks);
        final ArrayAdapter<BookMarkItem> adapter = new ArrayAdapter<BookMarkItem>(this, R.layout.row_bookmark, bookmarks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.row_bookmark, parent, false);
                BookMarkItem bookmark = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(DownloadUtils.titleOrUrl(bookmark.getTitle(), bookmark.getUrl()));
                ((ImageView) row.findViewById(R.id.icon)).setImageBitmap(bookmark.getBitmap());
                return row;
            }
        };
        for (BookMarkItem bookmark : bookmarks) {
            if (!bookmark.isJavaScript()) {
                JsonHelper.getInstance().execute(new ImageDownloadTask(adapter, bookmark, null, getApplication(), DownloadUtils.getSettings(this).isProxyEnabled()));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        final MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.action_bookmarks).customView(list, false).show();
        list.setOnItemClickListener((parent, view, which, id) -> {
            dialog.dismiss();
            LightningView tab = mTabsManager.getCurrentTab();
            if (tab == null) {
                mPresenter.newTab(bookmarks.get(which).getUrl(), true);
            } else if (bookmarks.get(which).isJavaScript()) {
                tab.getWebView().loadUrl(bookmarks.get(which).getUrl());
            } else {
                tab.loadUrl(bookmarks.get(which).getUrl());
            }
        });
        list.setOnItemLongClickListener((parent, view, which, id) -> {
            dialog.dismiss();
            new MaterialDialog.Builder(this).title(R.string.confirm).content(adapter.getItem(which).getTitle())
                    .positiveText(R.string.action_delete).negativeText(R.string.action_no)
                    .onPositive((confirm, button) -> mBookmarkManager.deleteBookmark(bookmarks.get(which))).show();
            return true;
        });
    }

    /**
     * Builds the menu strip as its settings keep it (ShortcutMenuStripSettingsActivity): beside the
     * page on its side, with its items, colours and gravity; a disabled or empty strip is hidden.
     * It is built again once the settings or the bookmarks (bookmarklet names) change.
     */
    private void buildMenuStrip() {
        ShortcutMenuStrip strip = Utils.getShortcutMenuStrip();
        if (mMenuStripAdapter != null && !strip.isRefresh(this)) {
            return;
        }
        strip.setRefresh(this, false);
        if (!strip.isLoading()) {
            strip.loadMenuItems(getApplicationContext(), mBookmarkManager);
        }
        if (mMenuStrip.getParent() instanceof ViewGroup) {
            ((ViewGroup) mMenuStrip.getParent()).removeView(mMenuStrip);
        }
        boolean horizontal = strip.isHorizontal();
        int thickness = strip.getThicknessResolved(getResources());
        if (horizontal) {
            ViewGroup root = findViewById(R.id.browser_root);
            root.addView(mMenuStrip, strip.getPosition() == ShortcutMenuStrip.TOP ? 1 : root.getChildCount(),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness));
        } else {
            ViewGroup body = findViewById(R.id.browser_body);
            body.addView(mMenuStrip, strip.getPosition() == ShortcutMenuStrip.LEFT ? 0 : body.getChildCount(),
                    new LinearLayout.LayoutParams(thickness, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        SafeFlexboxLayoutManager layoutManager = new SafeFlexboxLayoutManager(this, horizontal ? FlexDirection.ROW : FlexDirection.COLUMN, FlexWrap.NOWRAP);
        int gravity = strip.getGravity();
        layoutManager.setJustifyContent(gravity == ShortcutMenuStrip.RIGHT || gravity == ShortcutMenuStrip.BOTTOM ? JustifyContent.FLEX_END
                : gravity == ShortcutMenuStrip.CENTER ? JustifyContent.CENTER : JustifyContent.FLEX_START);
        mMenuStrip.setLayoutManager(layoutManager);
        mMenuStrip.setBackgroundColor(parseColor(strip.getBackGroundColor()));
        mMenuStripAdapter = new ShortcutMenuStripAdapter(isIncognito(), mMenuStrip, strip.getMenuItemsCopy(isIncognito()), mMenuStripCallback, horizontal,
                parseColor(strip.getIconColor()), parseColor(strip.getTextColor()), DownloadUtils.isDarkTheme(this), strip.isEnableLabel(),
                gravity, strip.getMinItemHeightOrWidthPixel());
        mMenuStrip.setAdapter(mMenuStripAdapter);
        mMenuStrip.setVisibility(strip.isEnabled() && mMenuStripAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The address-bar shortcuts chosen in the accessibility settings (AppUtils.getAllShortcuts),
     * below the address bar in their saved order; a tap runs the action as the menu strip does.
     * Built again once the settings mark them changed.
     */
    private void buildAddressBarShortcuts() {
        if (mShortcutsAdapter != null && !Utils.isRefreshToolbarShortcuts(this)) {
            return;
        }
        Utils.setRefreshToolbarShortcuts(this, false);
        List<MenuStripItem> items = new ArrayList<>();
        for (DownloadEntry shortcut : AppUtils.getAllShortcuts()) {
            RepresentationInfo<Integer, Integer, Integer> info = ShortcutMenuStrip.getDefaultIconAndNameByAction(shortcut.getAction());
            if (info != null && (isIncognito() || shortcut.getAction() != Action.INCOGNITO_SAVE_OPEN_TABS)) {
                shortcut.setIconLight(info.first).setIconDark(info.second).setNameRes(info.third);
                // Each cell shows its name as a word below its icon.
                shortcut.setLabel(String.valueOf(shortcut.getName(this)));
                shortcut.setIconBitmap(ShortcutMenuStrip.tryGetBitmap(new File(getFilesDir(), "icons/" + shortcut.getIconKey() + ".png").getPath()));
                items.add(shortcut);
            }
        }
        RecyclerView shortcuts = findViewById(R.id.browser_shortcuts);
        shortcuts.setLayoutManager(new SafeFlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.NOWRAP));
        mShortcutsAdapter = new ShortcutMenuStripAdapter(isIncognito(), shortcuts, items, mMenuStripCallback, true, 0, 0,
                DownloadUtils.isDarkTheme(this), true, ShortcutMenuStrip.LEFT, 0);
        shortcuts.setAdapter(mShortcutsAdapter);
        shortcuts.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static int parseColor(String color) {
        try {
            return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
        } catch (Throwable error) {
            return 0;
        }
    }

    private final MenuStripCallback mMenuStripCallback = new MenuStripCallback() {
        @Override
        public boolean onLongClick(ShortcutMenuStripAdapter adapter, View v, int position, MenuStripItem item) {
            DownloadUtils.showToast(BrowserActivity.this, item.getName(BrowserActivity.this));
            return true;
        }

        @Override
        public void onClick(ShortcutMenuStripAdapter adapter, int position, MenuStripItem item) {
            onMenuStripAction(item.getAction(), item.getUuid());
        }
    };

    /**
     * Find in page: the find bar's text is searched in the shown tab's page, the web view's
     * results show as "match/matches".
     */
    final FindInPage mFindInPage = new FindInPage();

    class FindInPage implements SearchActionView.Callback, WebViewTextFindListener {
        private EWebView getPage() {
            LightningView tab = mTabsManager.getCurrentTab();
            return tab == null ? null : tab.getWebView();
        }

        @Override
        public void onCollapse(SearchActionView searchView) {
            if (getPage() != null) {
                getPage().clearMatches();
            }
        }

        @Override
        public void onExpand(SearchActionView searchView) {
            onCollapse(searchView);
        }

        @Override
        public boolean isToolbarBackgroundWhite() {
            return !DownloadUtils.isDarkTheme(BrowserActivity.this);
        }

        @Override
        public void onQueryTextSubmit(SearchActionView searchView, String query) {
            onNext(searchView, query);
        }

        @Override
        public void onQueryTextChange(SearchActionView searchView, String query) {
            if (TextUtils.isEmpty(query)) {
                searchView.setCounterText(null);
                searchView.enableNextPrevious(false);
                onCollapse(searchView);
            } else if (getPage() != null) {
                getPage().findInPage(query, this);
            }
        }

        @Override
        public void onNext(SearchActionView searchView, String query) {
            if (getPage() != null) {
                getPage().findNext(true, this);
            }
        }

        @Override
        public void onPrevious(SearchActionView searchView, String query) {
            if (getPage() != null) {
                getPage().findNext(false, this);
            }
        }

        @Override
        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            if (isDoneCounting) {
                mFindBar.enableNextPrevious(numberOfMatches > 1);
                mFindBar.setCounterText(numberOfMatches > 0 ? (activeMatchOrdinal + 1) + "/" + numberOfMatches
                        : DownloadUtils.colorizeText("0/0", ContextCompat.getColor(BrowserActivity.this, R.color.failureColor)));
            }
        }
    }

    /**
     * The open tabs are saved to be opened again at the screen's next start: a normal screen's in
     * the tabs' saved state (JsonHelper), an incognito screen's in its own table.
     */
    private void rememberTabs() {
        mRememberTabs = true;
        List<BrowserTab> tabs = new ArrayList<>();
        for (LightningView tab : mTabsManager.getAllTabs()) {
            tabs.add(new BrowserTab(tab.getId(), tab.getUrl(), tab.getTitle(), tab.isDesktopMode(null, false), tabs.size()));
        }
        if (isIncognito()) {
            DownloadManager.getInstance().getDatabase().saveIncognitoTabs(tabs);
            return;
        }
        JsonHelper.getInstance().clear(this);
        for (BrowserTab tab : tabs) {
            JsonHelper.getInstance().add(this, tab.getTabId(), tab.getUrl(), tab.getTitle(), tab.isPrivate());
        }
    }

    /**
     * The tabs saved at the last exit open again, the first shown and the others lazily; the
     * saved ones are then dropped.
     */
    private void restoreTabs() {
        List<? extends BrowserTab> saved = isIncognito() ? DownloadManager.getInstance().getDatabase().getIncognitoTabs()
                : JsonHelper.getInstance().getAll(this);
        for (BrowserTab tab : saved) {
            mPresenter.newTab(tab.getUrl(), mTabsManager.isEmpty());
        }
        if (isIncognito()) {
            DownloadManager.getInstance().getDatabase().clearIncognitoTabs();
        } else {
            JsonHelper.getInstance().clear(this);
        }
    }

    /**
     * Back after the first page of the tab, as set in the accessibility settings: 2 closes all tabs
     * and the screen, 3 remembers the tabs and closes the screen, 4 returns to the download list;
     * otherwise the tab closes (the screen with the last one).
     */
    private static final int[] BACK_PRESS_ACTIONS = {0, 0, Action.CLOSE_ALL_TABS, Action.REMEMBER_TABS_EXIT_BROWSER, Action.RETURN_IDM};
    /**
     * A long press on back, as set in the accessibility settings (1 to 9): close the tab, the other
     * tabs, all tabs (the screen stays on a new tab), all tabs and the screen, remember the tabs and
     * close the screen, the tab's page stack, return to the download list, reload all tabs, load
     * all lazy tabs.
     */
    private static final int[] BACK_LONG_PRESS_ACTIONS = {0, Action.CLOSE_CURRENT_TAB, Action.CLOSE_OTHER_TABS, Action.CLOSE_OTHER_TABS,
            Action.CLOSE_ALL_TABS, Action.REMEMBER_TABS_EXIT_BROWSER, Action.URL_FULL_STACK, Action.RETURN_IDM, Action.RELOAD_ALL_TABS,
            Action.LOAD_ALL_LAZY_TABS};

    @Override
    public boolean isBackButtonLongPressRequired() {
        return DownloadUtils.getSettings(this).getBackButtonLongPress() > 0;
    }

    @Override
    public void onBackLongPressed() {
        int mode = DownloadUtils.getSettings(this).getBackButtonLongPress();
        if (mode == 3) {
            mPresenter.newTab(BLANK_PAGE, true);
        }
        if (mode > 0 && mode < BACK_LONG_PRESS_ACTIONS.length) {
            onMenuStripAction(BACK_LONG_PRESS_ACTIONS[mode], null);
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
        int mode = DownloadUtils.getSettings(this).getBackButtonPress();
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
        } else if (mode > 1 && mode < BACK_PRESS_ACTIONS.length) {
            onMenuStripAction(BACK_PRESS_ACTIONS[mode], null);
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
        buildMenuStrip();
        buildAddressBarShortcuts();
        // The open tabs take the settings' new-window and rendering choices.
        for (LightningView open : mTabsManager.getAllTabs()) {
            open.applySettings();
        }
        // The address bar sits at the top, or at the foot with the accessibility setting.
        View addressBar = findViewById(R.id.browser_address_bar);
        ViewGroup root = (ViewGroup) addressBar.getParent();
        boolean bottom = DownloadUtils.getSettings(this).isBottomAddressBar();
        if ((root.indexOfChild(addressBar) == 0) == bottom) {
            root.removeView(addressBar);
            root.addView(addressBar, bottom ? root.getChildCount() : 0);
        }
        // The display setting's full screen hides the status bar.
        boolean fullScreen = DownloadUtils.getSettings(this).isFullScreenOption();
        if (mFullScreen == null || mFullScreen != fullScreen) {
            mFullScreen = fullScreen;
            getWindow().setFlags(fullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The address bar's icons are set apart by the extra space of the accessibility settings.
        int space = DownloadUtils.dpToPixelSize(DownloadUtils.getSettings(this).getExtraSpaceIcons());
        ViewGroup toolbar = findViewById(R.id.browser_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (!(toolbar.getChildAt(i) instanceof EditText)) {
                ((ViewGroup.MarginLayoutParams) toolbar.getChildAt(i).getLayoutParams()).setMarginStart(space);
            }
        }
        toolbar.requestLayout();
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
        try {
            unregisterReceiver(mPageResourcesReceiver);
        } catch (Throwable ignore) {
        }
        for (LightningView tab : mTabsManager.getAllTabs()) {
            tab.onDestroy();
        }
        while (!mTabsManager.isEmpty()) {
            mTabsManager.remove(mTabsManager.last());
        }
        mCapturedUrls.clear();
        mCapturedSubtitles.clear();
        if (!isIncognito() && !mRememberTabs && isFinishing()) {
            JsonHelper.getInstance().clear(this);
        }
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
        if (requestCode == REQUEST_SCAN_QR) {
            onQrCodeCaptured(resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null);
            return;
        }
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
     * The camera's picture of a QR code (Scan QR code): its text opens in a new tab, as the
     * address bar opens what is typed there.
     */
    private void onQrCodeCaptured(Bitmap picture) {
        if (picture == null) {
            return;
        }
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
            mPresenter.newTab(BLANK_PAGE, true);
            searchTheWeb(text);
        } catch (Exception error) {
            DownloadUtils.showError(this, getString(R.string.no_link_found));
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
        // The page checker's answers arrive on its worker threads: one list is made, atomically.
        return (subtitle ? mCapturedSubtitles : mCapturedUrls).computeIfAbsent(tab.getId(), id -> new CapturedUrl(false, tab.getUrl()));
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
