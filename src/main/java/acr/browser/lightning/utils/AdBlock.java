package acr.browser.lightning.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import acr.browser.lightning.app.BrowserApp;

import app.download.AdBlockResult;
import app.download.AdBlockSettings;
import app.download.AppUtils;
import app.download.BitUtil;
import app.download.CosmeticFilterRule;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.FilterDatabase;
import app.download.FilterListener;
import app.download.FilterManager;
import app.download.HostsSource;
import app.download.ManualFilter;
import app.download.NetworkFilter;
import app.download.RequestInfo;
import app.download.RequestType;
import app.download.WebResponse;

/**
 * The browser's ad-block engine: the FilterManager built from the filter lists and hosts files,
 * plus the rules the user adds by hand (the "temp" engine, also filled from the manual filters of
 * the filter database), the hosts the user blocks, and the rules the user disabled ("bad
 * filters", which the FilterManager skips through IBadFilter). It answers the WebView's questions:
 * block this request, this popup, this new tab, this download, this navigation?
 */
public class AdBlock implements IBadFilter {
    private static volatile AdBlock instance;

    public final Context context;
    public final FilterManager filterManager;
    /** Ids (hashes) of the rules the user disabled. */
    public final Set<Integer> badFilterIds = Collections.synchronizedSet(new HashSet<Integer>());
    /** Network rules added by hand. */
    public final List<NetworkFilter> tempNetworkRules = new CopyOnWriteArrayList<>();
    /** Cosmetic rules added by hand. */
    public final List<CosmeticFilterRule> tempCosmeticRules = new CopyOnWriteArrayList<>();
    /** Domains where the long-press menu of the page is turned off. */
    public final Set<String> contextMenuDisabledDomains = Collections.synchronizedSet(new HashSet<String>());
    /** The per-site settings by domain (the ad-block flag of each site). */
    public final Map<String, WebsiteSettingsInfo> siteSettings = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile Thread loader;

    public AdBlock(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.filterManager = new FilterManager(this);
        reload(this.context);
        // the filter and hosts screens post refresh events; CheckAppVersion broadcasts once it
        // has rebuilt the rule files
        new Handler(Looper.getMainLooper()).post(() -> BrowserApp.getBus(this.context).register(this));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload(context);
            }
        };
        IntentFilter filter = new IntentFilter("intent.action.ACTION_REFRESH_ADBLOCK");
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    @Subscribe
    public void onAdBlockRefresh(AdBlockRefreshEvent event) {
        reload(context);
    }

    @Subscribe
    public void onManualAdBlockRefresh(ManualAdBlockRefreshEvent event) {
        reload(context);
    }

    public static AdBlock getInstance(Context context) {
        if (instance == null) {
            synchronized (AdBlock.class) {
                if (instance == null) {
                    instance = new AdBlock(context);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isBadFilter(int id) {
        return badFilterIds.contains(id);
    }

    /**
     * Loads everything again on a background thread: the rule files written by the last filter
     * update (or, when there are none, the lists parsed afresh), the manual filters, the disabled
     * rules, the whitelisted hosts and the domains without context menu. One load runs at a time,
     * and one that a newer reload has superseded before it starts does not run.
     */
    public synchronized void reload(Context context) {
        final Context appContext = context != null ? context : this.context;
        Thread thread = new Thread(() -> {
            synchronized (filterManager) {
                if (loader == Thread.currentThread()) {
                    load(appContext);
                }
            }
        }, "AdBlockLoader");
        loader = thread;
        thread.start();
    }

    private void load(Context context) {
        tempNetworkRules.clear();
        tempCosmeticRules.clear();
        filterManager.clear();
        boolean parsed = false;
        try {
            FilterManager.loadFromFiles(context, filterManager, true);
        } catch (Throwable missing) {
            // no rule files yet: parse the built-in list and the manual filters
            filterManager.loadFromDatabase(context, () -> loader != Thread.currentThread());
            parsed = true;
        }
        filterManager.loadBlockedHosts();
        if (DownloadUtils.getAppSettings(context).isHostsBlockingEnabled()) {
            loadHostsFiles(context);
        }
        FilterDatabase database = null;
        try {
            database = AppUtils.getFilterDatabase(context);
        } catch (Throwable ignored) {
        }
        if (database != null) {
            try {
                badFilterIds.clear();
                badFilterIds.addAll(database.getBadFilterIds());
            } catch (Throwable ignored) {
            }
            if (!parsed) {
                try {
                    database.readFilters(new FilterListener() {
                        @Override
                        public void totalCount(int count) {
                        }

                        @Override
                        public void processCosmeticFilter(String filter) {
                            CosmeticFilterRule rule = CosmeticFilterRule.parse(filter);
                            if (rule != null) {
                                tempCosmeticRules.add(rule);
                            }
                        }

                        @Override
                        public void processNetworkFilter(String filter) {
                            NetworkFilter rule = NetworkFilter.parse(filter);
                            if (rule != null) {
                                tempNetworkRules.add(rule.setRawText(filter));
                            }
                        }

                        @Override
                        public void processNetworkHost(String host) {
                            filterManager.addBlockedHost(host);
                        }
                    }, () -> loader != Thread.currentThread());
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            siteSettings.clear();
            siteSettings.putAll(DownloadManager.getInstance().getDatabase().getWebsiteSettings());
        } catch (Throwable ignored) {
        }
        try {
            contextMenuDisabledDomains.clear();
            contextMenuDisabledDomains.addAll(DownloadManager.getInstance().getDatabase().getDisableContextMenuDomains());
        } catch (Throwable ignored) {
        }
    }

    /**
     * "Use hosts to block website": the hosts of the bundled list (unless it is turned off) and
     * of each hosts file that HostsManagement stored are blocked.
     */
    private void loadHostsFiles(Context context) {
        try {
            if (!DownloadUtils.getAppSettings(context).isDefaultHostsDisabled()) {
                addHosts(context.getAssets().open("hosts.txt"));
            }
        } catch (Throwable ignored) {
        }
        try {
            for (HostsSource source : DownloadManager.getInstance().getDatabase().getHostsFiles()) {
                addHosts(new FileInputStream(new File(context.getFilesDir(), source.getPath())));
            }
        } catch (Throwable ignored) {
        }
    }

    private void addHosts(InputStream in) throws java.io.IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!DownloadUtils.isBlank(line)) {
                    filterManager.addBlockedHost(line.trim());
                }
            }
        }
    }

    /**
     * Whether ads are to be blocked on the page. The site's own setting decides first (its ad-block
     * flag: 0 off for the site, 1 on for the site), else the global ad-block switch. The site
     * settings are read at each reload.
     */
    public boolean isBlockAd(String pageUrl) {
        try {
            String host = DownloadUtils.getHost(pageUrl);
            if (!TextUtils.isEmpty(host)) {
                WebsiteSettingsInfo site = siteSettings.get(host);
                if (site == null) {
                    site = siteSettings.get(DownloadUtils.stripWww(host));
                }
                if (site != null) {
                    if (site.getFlag1() == 0) {
                        return false;
                    }
                    if (site.getFlag1() == 1) {
                        return true;
                    }
                }
            }
            return DownloadUtils.getSettings(context).isAdBlockEnabled();
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isContextMenuDisabled(String url) {
        String host = DownloadUtils.getHost(url);
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.toLowerCase();
        return contextMenuDisabledDomains.contains(host) || contextMenuDisabledDomains.contains(DownloadUtils.stripWww(host));
    }

    /** Whether element hiding runs on the domain: the cosmetic setting is on and the rules are loaded. */
    public boolean isCosmeticFilterEnabled(String domain) {
        try {
            AdBlockSettings settings = DownloadUtils.getAdBlockSettings(context);
            return settings.isCosmeticEnabled() && filterManager.cosmeticReady.get();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A resource request of a page. frame marks a (sub)document, media and xmlHttpRequest the
     * kind when the caller knows it (null when not); websocket a WebSocket connection.
     */
    public AdBlockResult getNetworkResponse(boolean grabbed, int tabId, String pageUrl, String url, boolean websocket,
                                            boolean blockAd, Map<String, String> headers, Boolean frame, Boolean media,
                                            Boolean xmlHttpRequest) {
        RequestInfo request;
        try {
            request = RequestInfo.create(tabId, pageUrl, url, headers, null, null, xmlHttpRequest, null, frame, media,
                    null, websocket ? Boolean.TRUE : null);
        } catch (Throwable e) {
            return null;
        }
        return check(request, blockAd, request.getType() == RequestType.document);
    }

    /** A window the page opens: a popup (popup true) or a new tab. */
    public AdBlockResult getPopupResponse(int tabId, String sourceUrl, String targetUrl, boolean popup, boolean blockAd) {
        return checkAs(tabId, sourceUrl, targetUrl, popup ? RequestType.popup : RequestType.newTab, blockAd);
    }

    /** A download the page starts. */
    public AdBlockResult getDownloadResponse(boolean grabbed, int tabId, String pageUrl, String url, boolean blockAd) {
        return checkAs(tabId, pageUrl, url, RequestType.download, blockAd);
    }

    /** A navigation of the tab to another address. */
    public AdBlockResult getLoadUrlResponse(boolean grabbed, int tabId, String pageUrl, String url, boolean blockAd) {
        return checkAs(tabId, pageUrl, url, RequestType.loadUrl, blockAd);
    }

    private AdBlockResult checkAs(int tabId, String pageUrl, String url, RequestType type, boolean blockAd) {
        RequestInfo request;
        try {
            request = RequestInfo.create(tabId, pageUrl, url, null, null, null, null, null, null, null, null, null);
        } catch (Throwable e) {
            return null;
        }
        request.type = type;
        return check(request, blockAd, false);
    }

    /**
     * Asks the FilterManager, then the hand-added rules. Without ad blocking (or before the rules
     * are loaded) the result lets the request through but still describes it.
     */
    public AdBlockResult check(RequestInfo request, boolean blockAd, boolean isMainFrame) {
        AdBlockResult result = null;
        if (blockAd && request.valid) {
            try {
                result = filterManager.matchRequest(request, isMainFrame);
            } catch (Throwable ignored) {
            }
        }
        if (result == null) {
            result = new AdBlockResult();
        }
        result.setRequestInfo(request);
        if (blockAd && request.valid && !result.isBlocked() && !result.isWhitelisted() && result.getExceptionFilter() == null) {
            NetworkFilter block = null;
            NetworkFilter exception = null;
            for (NetworkFilter rule : tempNetworkRules) {
                if (isBadFilter(rule.getHash()) || !rule.matches(request)) {
                    continue;
                }
                if (rule.isException()) {
                    exception = rule;
                } else if (block == null) {
                    block = rule;
                }
            }
            if (block != null) {
                result.setBlockFilter(block);
            }
            if (exception != null) {
                result.setExceptionFilter(exception);
            }
            result.setBlock(result.getBlockFilter() != null && result.getExceptionFilter() == null);
        }
        if (result.isBlocked() && result.getBlockFilter() != null && result.getBlockFilter().hasRedirect()) {
            result.setRedirect(true);
        }
        return result;
    }

    /**
     * The cosmetic filtering of a page: the selectors to hide and the text to inject (CSS of the
     * rules for the site, scriptlets), from the lists and from the rules added by hand. Null while
     * the rules are loading or when element hiding is off.
     */
    public WebResponse getCosmeticResponse(int tabId, String url) {
        String host = DownloadUtils.getHost(url);
        if (TextUtils.isEmpty(host) || !isCosmeticFilterEnabled(host)) {
            return null;
        }
        WebResponse response = null;
        try {
            response = filterManager.getCosmeticFilters(tabId, url, null, null, null, false, false, true, true, true);
        } catch (Throwable ignored) {
        }
        List<CosmeticFilterRule> temp = getTempCosmeticRules(host);
        if (temp.isEmpty()) {
            return response;
        }
        Set<String> selectors = new LinkedHashSet<>();
        StringBuilder script = new StringBuilder();
        if (response != null) {
            if (response.getSelectors() != null) {
                Collections.addAll(selectors, response.getSelectors());
            }
            if (response.getScript() != null) {
                script.append(response.getScript());
            }
        }
        List<CosmeticFilterRule> scriptlets = new ArrayList<>();
        for (CosmeticFilterRule rule : temp) {
            if (rule.isUnhide()) {
                selectors.remove(rule.getText());
            } else if (rule.isScriptInject()) {
                scriptlets.add(rule);
            } else {
                selectors.add(rule.getText());
            }
        }
        BitUtil.appendAll(scriptlets, script);
        return new WebResponse(true, selectors.isEmpty() ? null : selectors.toArray(new String[0]), script.toString());
    }

    /** Cosmetic rules added by hand that apply on the host. */
    public List<CosmeticFilterRule> getTempCosmeticRules(String host) {
        List<CosmeticFilterRule> rules = new ArrayList<>();
        String domain = DownloadUtils.getBaseDomain(host);
        for (CosmeticFilterRule rule : tempCosmeticRules) {
            if (rule.matches(host, domain)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    public void addFilterToTempEngine(NetworkFilter rule) {
        if (rule != null) {
            tempNetworkRules.add(rule);
        }
    }

    public void addFilterToTempEngine(CosmeticFilterRule rule) {
        if (rule != null) {
            tempCosmeticRules.add(rule);
        }
    }

    /** Blocks every request to the domain (a hosts entry of the user). */
    public void addDomainToManualEngineHosts(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            filterManager.addBlockedHost(domain);
        }
    }

    /**
     * Stops blocking a domain the user had blocked: drops it from the hosts of the engine and its
     * row from the manual filters.
     */
    public void removeDomainFromManualEngineHosts(Context context, FilterDatabase database, int filterId, String filterText) {
        try {
            if (filterManager.hostHashes != null) {
                filterManager.hostHashes.remove(DownloadUtils.hostHash(filterText));
            }
        } catch (Throwable ignored) {
        }
        if (database != null && !TextUtils.isEmpty(filterText)) {
            List<ManualFilter> remove = new ArrayList<>();
            for (ManualFilter filter : database.getManualFilters()) {
                if (filterText.equalsIgnoreCase(filter.getValue())) {
                    remove.add(filter);
                }
            }
            database.removeManualFilters(remove);
        }
    }

    /** Turns a rule off from now on (the database row is written by the caller). */
    public void addBadFilterToManualEngine(int filterId) {
        badFilterIds.add(filterId);
    }
}
