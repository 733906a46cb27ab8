/*
 * Crawls one or more page URLs handed in through DataHolder, finds file links in their source,
 * probes each link over the network and lists the results for the user to select, queue, download,
 * export or copy. GrabberTask fetches each root page and its frames in the background, then
 * processDocument extracts links into that page's CapturedPage tree and processUrls submits one
 * ConnectTask per new URL to a thread pool. Each probe reports back through onResponse, which
 * either lists a matching file through mCapturedUrl and LinkAdapter or, for a returned page, runs
 * processDocument again one level deeper. btnGrab's flipped state is the shared running flag that
 * every loop polls, and a grab ends when mQueue is empty and grabberRunning is false. refreshList
 * rebuilds the visible list from mCapturedUrl using the type checkboxes, size filter, search text
 * and page selection.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.CapturedUrl;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.RemoteFile;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.JSInterface;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.EMaterialProgressBar;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.SpinnerArrayAdapter;
import app.download.AppUtils;
import app.download.SnackbarUtils;
import download.ResultState;
import app.download.JsonHelper;
import app.download.RemoteFileComparator;
import app.download.DownloadTask;
import app.download.SortOrder;
import download.CapturedPage;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.UrlResolver;
import app.download.DownloadUtils;
import app.download.M3u8Segment;
import app.download.HttpCall;
import app.download.ConnectTask;
import app.download.DownloadDialogs;
import app.download.DownloadError;
import app.download.DownloadTaskGroup;
import app.download.DownloadManager;
import app.download.BackgroundTask;
import app.download.DownloadStore;
import app.download.ColorScheme;
import app.download.ItemPopupMenu;
import app.download.DialogTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.StorageFile;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Implements DownloadTask.TaskListener so every ConnectTask started by processUrls reports back to
 * this activity. Only onResponse and onResourcesNotFetched carry logic; the other listener
 * callbacks are empty or return fixed values.
 */
public class GrabberActivity extends MyAppCompatActivity implements DownloadTask.TaskListener {
    /**
     * One-link page wrapping a URL. It replaces the source of a page or frame that could not be
     * fetched, so processDocument still finds the URL itself as a link and probes it directly
     * instead of losing it.
     */
    private static final String ANCHOR_HTML = "<!DOCTYPE html><html><body><a href='%s'>Sample</a></body></html>";

    private static final int DEFAULT_GRABBER_LEVEL = 1;
    /**
     * Static because isOpen is read without an instance; onCreate sets it and onDestroy clears it.
     */
    private static boolean open = false;

    /**
     * Root pages keyed by the sequential id given in onCreate, starting at 0. The id doubles as
     * the pageId of every probe and as the requestId of every found file, which lets onResponse
     * find the root node and lets refreshList filter files by the selected pages.
     */
    private final Map<Integer, CapturedPage> capturedUrlList = new LinkedHashMap<>();
    private ETextView url;
    private LinkAdapter adapter;
    private boolean useProxy = false;
    private SortOrder sortId = SortOrder.SIZE_DESC;
    private ViewGroup headerView;
    private CheckBox cbVideo;
    private CheckBox cbSubtitle;
    private CheckBox cbAudio;
    private CheckBox cbImage;
    private CheckBox cbDocument;
    private CheckBox cbCompressed;
    private CheckBox cbProgram;
    private CheckBox cbTorrent;
    private CheckBox cbAll;
    private CheckBox cbCustom;
    private ETextView custom_files;
    private CheckBox cbFullFileName;
    private EMaterialProgressBar loading;
    private ETextView progress_text;
    private EButton btnGrab;
    private MaterialEditText mLocation;
    private String mUserAgent;
    private ETextView total_selected;
    private ETextView total_size;
    private ETextView noRecords;
    /**
     * Holds the user's size filter (min and max with units) and the chosen sort id, and is
     * persisted by saveTypeSelectionAndFilterInfo. It stays null until settings supply one or the
     * sort or filter menu creates it, so every reader checks for null first.
     */
    private ColorScheme grabberFilterInfo;
    /**
     * Lowercased search query handed to each file's filterNameOrUrlOrLanguageOrResolution; it
     * starts null and is reset to "" whenever the search view expands or collapses.
     */
    private String searchTextLowerCase;
    /**
     * Last proxy failure text, recorded only while useProxy is on and a request ends with code
     * 124, 125 or 126. It is shown when a grab finishes with no download links, then set back to
     * null.
     */
    private CharSequence proxyError;
    private ExecutorService mExecutorService;
    /**
     * Probes still in flight, keyed by ConnectTask.sessionId. onResponse removes each finished one
     * by taskId, and the grab counts as finished once this map is empty and grabberRunning is
     * false.
     */
    private final ConcurrentHashMap<Integer, ConnectTask> mQueue = new ConcurrentHashMap<>();
    /**
     * Registry of every URL already queued and of the downloads found. processUrls queues a URL
     * only when addResource reports it as newly added, so a link that appears on several pages is
     * probed once.
     */
    private final CapturedUrl mCapturedUrl = new CapturedUrl(true, null);
    /**
     * onResponse posts adapter changes and the final UI reset through this handler because list
     * and view updates must run on the main thread.
     */
    private android.os.Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Source of the per-task ids passed to ConnectTask; each queued probe takes the next value.
     */
    private AtomicInteger tabId = new AtomicInteger(0);
    /**
     * Task of the current or last grab; it is replaced on each Grab press and cancelled when the
     * user confirms Stop.
     */
    private GrabberTask grabberTask;
    private ETextView grabber_level;
    /**
     * Set by any checkbox, custom type, sort or filter change. saveTypeSelectionAndFilterInfo
     * writes settings only while it is set, which avoids rewriting unchanged settings at every
     * grab and on exit.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * String keys "0" to "9" and "999", one per header checkbox. They are only storage keys read
     * back in setupHeaderView and are unrelated to the fileType numbers tested in
     * isValidContentType.
     */
    private final Set<String> typeSelection = new LinkedHashSet<>(11);
    private final Set<String> customTypes = new LinkedHashSet<>();
    /**
     * Progress counters reset by GrabberTask.onPreExecute. Each page fetch or queued probe raises
     * requestCount and each answer raises responseCount; updateProgress shows them as "responses /
     * requests".
     */
    private final AtomicInteger requestCount = new AtomicInteger(0);
    private final AtomicInteger responseCount = new AtomicInteger(0);

    /**
     * Maximum crawl depth, at least 1. At 1 only links found on the root pages and their frames
     * are probed; higher values let processUrls mark probes recursive until a page's level reaches
     * this value.
     */
    private int grabLevel = DEFAULT_GRABBER_LEVEL;
    /**
     * When true and grabLevel is above 1, only pages on the root page's domain are followed
     * deeper. setGrabberRecursionView shows the flag only when grabLevel is above the default.
     */
    private boolean grabSubDomainOnly = true;
    /**
     * Set when the user confirms Stop and cleared when a grab starts. processDocument's finally
     * block uses it, together with a cleared btnGrab flag, to drop partly collected children.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Set while the GrabberTask is still fetching pages, so an empty queue does not end the grab.
     */
    private final AtomicBoolean grabberRunning = new AtomicBoolean(false);

    /**
     * Cancels each queued probe, catching failures per task so one failing cancel does not skip
     * the rest. It then empties mQueue so later responses from those tasks fail the mQueue.remove
     * check and are not counted.
     */
    private void cancelAllRequests() {
        try {
            for (ConnectTask ct : mQueue.values()) {
                try {
                    ct.cancel();
                } catch (Throwable e1) {
                    //ignore
                }
            }
            mQueue.clear();
        } catch (Throwable e2) {
            //ignore
        }
    }

    /**
     * Count 0 keeps a running pool and only builds a fresh 20-thread pool when none exists or the
     * old one was shut down.
     */
    private ExecutorService getExecutorService() {
        return getExecutorService(0);
    }

    /**
     * Maps a sort menu item to its SortOrder. Any id not listed falls back to SIZE_DESC, which is
     * also the field's initial value.
     */
    private SortOrder getSortIdFromMenuId(int menuId) {
        switch (menuId) {
            case R.id.detected_asc:
                return SortOrder.DETECTED_ASC;
            case R.id.detected_desc:
                return SortOrder.DETECTED_DESC;
            case R.id.file_type:
                return SortOrder.FILE_TYPE;
            case R.id.name_asc:
                return SortOrder.NAME_ASC;
            case R.id.name_desc:
                return SortOrder.NAME_DESC;
            case R.id.size_asc:
                return SortOrder.SIZE_ASC;
            case R.id.size_desc:
                return SortOrder.SIZE_DESC;
        }
        return SortOrder.SIZE_DESC;
    }

    /**
     * Reverse of getSortIdFromMenuId, used to tick the saved sort item in the options menu. A
     * stored value of DEFAULT or one not matched here ticks the size-descending item.
     */
    private int getSortMenuIdFromId(int id) {
        SortOrder sortOder = SortOrder.fromValue(id);
        if (sortOder == SortOrder.DETECTED_ASC) {
            return R.id.detected_asc;
        }
        if (sortOder == SortOrder.DETECTED_DESC) {
            return R.id.detected_desc;
        }
        if (sortOder == SortOrder.SIZE_DESC) {
            return R.id.size_desc;
        }
        if (sortOder == SortOrder.SIZE_ASC) {
            return R.id.size_asc;
        }
        if (sortOder == SortOrder.NAME_DESC) {
            return R.id.name_desc;
        }
        if (sortOder == SortOrder.NAME_ASC) {
            return R.id.name_asc;
        }
        if (sortOder == SortOrder.FILE_TYPE) {
            return R.id.file_type;
        }
        return R.id.size_desc;
    }

    /**
     * Pre-order depth-first search of the page tree: each child is tested before its own subtree,
     * and the first node with the same level and URL wins. Example: for root to A (level 2, URL X)
     * to B (level 3, URL Y), asking for (Y, 3) tests A, descends into A and returns B. It returns
     * null when nothing matches, in which case processDocument does nothing.
     */
    private CapturedPage getUrlLevelBasedOnLevel(CapturedPage level, String url, int lev) {
        for (CapturedPage cp : level.getChildren()) {
            if (cp.getLevel() == lev && DownloadUtils.isSameValue(url, cp.getUrl())) {
                return cp;
            }
            CapturedPage tmp = getUrlLevelBasedOnLevel(cp, url, lev);
            if (tmp != null) {
                return tmp;
            }
        }
        return null;
    }

    public static boolean isOpen() {
        return open;
    }

    /**
     * Decides whether a file type passes the header checkboxes. Custom mode overrides everything;
     * All accepts every type except fileType 8 when torrents are unsupported. Otherwise each
     * checked box accepts its number: compressed 1, document 2, audio 3, video 4, image 5, program
     * 6, torrent 8, subtitle 9. Example: with only video and audio ticked, fileType 3 passes and 5
     * fails. Any exception, such as the checkboxes not yet being inflated, yields false.
     */
    private boolean isValidContentType(int fileType, final String extension) {
        try {
            // In custom mode only the extension matters, so a file with an empty extension is
            // rejected whatever its type.
            if (cbCustom.isChecked()) {
                return !TextUtils.isEmpty(extension) && customTypes.contains(extension);
            } else if (cbAll.isChecked()) {
                if (fileType == 8 && !DownloadUtils.isTorrentSupported()) {
                    return false;
                }
                return true;
            }

            if (cbCompressed.isChecked() && fileType == 1) {
                return true;
            }
            if (cbDocument.isChecked() && fileType == 2) {
                return true;
            }
            if (cbAudio.isChecked() && fileType == 3) {
                return true;
            }
            if (cbVideo.isChecked() && fileType == 4) {
                return true;
            }
            if (cbSubtitle.isChecked() && fileType == 9) {
                return true;
            }
            if (cbImage.isChecked() && fileType == 5) {
                return true;
            }
            if (cbProgram.isChecked() && fileType == 6) {
                return true;
            }
            if (DownloadUtils.isTorrentSupported() && cbTorrent.isChecked() && fileType == 8) {
                return true;
            }
        } catch (Throwable e1) {
            //ignore
        }
        return false;
    }

    // Collects links from the page source into the page's children, then queues the children for fetching.
    private void processDocument(final String host, final CapturedPage level, final int lev, final String url, final String source, Document doc) {
        if (level == null) {
            return;
        }
        try {
            // Extraction runs only for a node without children. A node already filled by an
            // earlier grab is not re-parsed; its children go straight to processUrls, where
            // mCapturedUrl drops the ones already queued.
            if (level.getChildren().size() == 0) {
                if (!DownloadUtils.isNullOrEmpty(source)) {
                    try {
                        // First pass scans the raw text with Patterns.WEB_URL so URLs inside
                        // scripts or JSON, outside any tag, are found too. Setting from to the end
                        // of each match makes the next find resume after it.
                        Matcher matcher = Patterns.WEB_URL.matcher(source);
                        int from = 0;
                        while (matcher.find(from)) {
                            int start = matcher.start();
                            from = matcher.end();
                            // The whole match is taken. Escaped slashes, as they appear in JSON,
                            // are turned back into "/".
                            String foundUrl = source.substring(start, from).trim().replace("\\/", "/");
                            // A cleared btnGrab flag means the user stopped the grab; returning
                            // here still runs the finally block below.
                            if (!btnGrab.isFlipped()) {
                                return;
                            }
                            String foundUrlLower = foundUrl.toLowerCase();
                            // Keeps only non-empty links that DownloadUtils.isHttpLink accepts and
                            // that are not javascript: URLs. addLink receives the page id, the
                            // next level, the host and the crawl settings.
                            if (!DownloadUtils.isNullOrEmpty(foundUrl) && !foundUrlLower.startsWith("javascript:") && DownloadUtils.isHttpLink(foundUrlLower)) {
                                level.addLink(level.getId(), lev, foundUrl, null, host, grabLevel, grabSubDomainOnly);
                                if (foundUrlLower.endsWith("?a=view")) {
                                    level.addLink(level.getId(), lev, foundUrl.substring(0, foundUrl.length() - "?a=view".length()), null, host, grabLevel, grabSubDomainOnly);
                                }
                            }
                        }
                    } catch (Throwable e1) {
                        //ignore
                    }

                    try {
                        // Second pass uses JSInterface's video and subtitle extension pattern.
                        // getGenericVideoLink widens each match into a full link and writes where
                        // it ended into tmp, and the loop resumes from that position so the same
                        // text is not matched twice.
                        Matcher m = JSInterface.mVideoExtensionsWithSubtitles.matcher(source);
                        int to = 0;
                        while (m.find(to)) {
                            int from = m.start();
                            AtomicInteger tmp = new AtomicInteger(m.end());
                            String foundUrl = JSInterface.getGenericVideoLink(url, source, from, tmp);

                            if (!btnGrab.isFlipped()) {
                                return;
                            }

                            String foundUrlLower = foundUrl.toLowerCase();
                            if (!DownloadUtils.isNullOrEmpty(foundUrl) && !foundUrlLower.startsWith("javascript:")) {
                                level.addLink(level.getId(), lev, foundUrl, null, host, grabLevel, grabSubDomainOnly);
                                if (foundUrlLower.endsWith("?a=view")) {
                                    level.addLink(level.getId(), lev, foundUrl.substring(0, foundUrl.length() - "?a=view".length()), null, host, grabLevel, grabSubDomainOnly);
                                }
                            }
                            to = tmp.get();
                        }
                    } catch (Throwable e1) {
                        //ignore
                    }
                }

                try {
                    // The source is parsed here only when the caller passed no Document. Setting
                    // the base URI makes absUrl resolve relative hrefs against the page that was
                    // fetched.
                    if (doc == null && !TextUtils.isEmpty(source)) {
                        doc = Jsoup.parse(source);
                        doc.setBaseUri(url);
                    }

                    if (doc != null) {
                        // Sources nested in video elements are resolved against the page URL
                        // through UrlResolver, since src values are often relative.
                        for (Element video : doc.select("video")) {
                            for (Element ele : video.select("source")) {
                                String src = ele.attr("src");
                                if (!DownloadUtils.isNullOrEmpty(src)) {
                                    String foundUrl = UrlResolver.resolveUrl(url, src);
                                    if (!btnGrab.isFlipped()) {
                                        return;
                                    }
                                    String foundUrlLower = foundUrl.toLowerCase();
                                    if (!DownloadUtils.isNullOrEmpty(foundUrl) && !foundUrlLower.startsWith("javascript:")) {
                                        level.addLink(level.getId(), lev, foundUrl, null, host, grabLevel, grabSubDomainOnly);
                                        if (foundUrlLower.endsWith("?a=view")) {
                                            level.addLink(level.getId(), lev, foundUrl.substring(0, foundUrl.length() - "?a=view".length()), null, host, grabLevel, grabSubDomainOnly);
                                        }
                                    }
                                }
                            }
                        }

                        ArrayList<Element> list = doc.select("a");
                        if (list != null && list.size() > 0) {
                            for (Element ele : list) {
                                // absUrl is tried first; when it gives nothing but the raw href is
                                // present, UrlResolver resolves it instead. The result then goes
                                // through normalizeLink before filtering.
                                String foundUrl = ele.absUrl("href");
                                if (DownloadUtils.isNullOrEmpty(foundUrl)) {
                                    String tmp = ele.attr("href");
                                    if (!TextUtils.isEmpty(tmp)) {
                                        foundUrl = UrlResolver.resolveUrl(url, tmp);
                                    }
                                }
                                foundUrl = DownloadUtils.normalizeLink(foundUrl);
                                if (!btnGrab.isFlipped()) {
                                    return;
                                }
                                String foundUrlLower = foundUrl.toLowerCase();
                                if (!DownloadUtils.isNullOrEmpty(foundUrl) && !foundUrlLower.startsWith("javascript:")) {
                                    level.addLink(level.getId(), lev, foundUrl, null, host, grabLevel, grabSubDomainOnly);
                                    if (foundUrlLower.endsWith("?a=view")) {
                                        level.addLink(level.getId(), lev, foundUrl.substring(0, foundUrl.length() - "?a=view".length()), null, host, grabLevel, grabSubDomainOnly);
                                    }
                                }
                            }
                            list.clear();
                        }
                        list = doc.select("img");
                        if (list != null && list.size() > 0) {
                            for (Element e1 : list) {
                                // Image sources rely on absUrl alone, so an src jsoup cannot
                                // resolve yields an empty string and is skipped by the check
                                // below.
                                String foundUrl = e1.absUrl("src");
                                if (!btnGrab.isFlipped()) {
                                    return;
                                }
                                String foundUrlLower = foundUrl.toLowerCase();
                                if (!DownloadUtils.isNullOrEmpty(foundUrl) && !foundUrlLower.startsWith("javascript:")) {
                                    level.addLink(level.getId(), lev, foundUrl, null, host, grabLevel, grabSubDomainOnly);
                                    if (foundUrlLower.endsWith("?a=view")) {
                                        level.addLink(level.getId(), lev, foundUrl.substring(0, foundUrl.length() - "?a=view".length()), null, host, grabLevel, grabSubDomainOnly);
                                    }
                                }
                            }
                            list.clear();
                        }
                    }
                } catch (Throwable e3) {
                    //ignore
                }
            }
            // Runs whether the children were just extracted or already present, so a second grab
            // still probes any child not yet registered.
            processUrls(host, level);
        } finally {
            try {
                // After a confirmed Stop the partial child list is dropped, so the next grab
                // re-extracts this page from its source instead of reusing an incomplete list.
                if (!btnGrab.isFlipped() && canceled.get()) {
                    level.getChildren().clear();
                }
            } catch (Throwable e2) {
                //ignore
            }
        }
    }

    /**
     * Queues a probe for every child of the node whose URL mCapturedUrl has not seen. The url
     * argument receives the root host from processDocument and is only used for the same-domain
     * test; the parent page's URL is passed to ConnectTask as the referrer.
     */
    private void processUrls(final String url, final CapturedPage level) {
        for (CapturedPage page : level.getChildren()) {
            if (mCapturedUrl.addResource(page.getUrl())) {
                final ConnectTask task = new ConnectTask(this, null, level.getId(), tabId.incrementAndGet(), DownloadTask.Mode.GRABBER, page.getUrl(), this, mUserAgent, level.getUrl(), null, useProxy, false, null, 1, null);
                // A probe is marked recursive only when depth is above 1, the page is still above
                // the deepest level, and either any domain is allowed or the page's host shares
                // the root's domain. Example: grabLevel 3, same domain only: a level-2 page on the
                // same domain is recursive, a level-3 page is not, and a level-2 page elsewhere is
                // not.
                if (grabLevel > 1 && page.getLevel() < grabLevel && (!grabSubDomainOnly || DownloadUtils.isSameDomain(url, DownloadUtils.getHost(page.getUrl())))) {
                    task.setRecursive(true);
                }
                task.setLevel(page.getLevel());
                // The task enters mQueue before it is submitted, so even a very fast answer finds
                // it in onResponse's mQueue.remove and is counted, and the queue cannot look empty
                // while work is pending.
                mQueue.put(task.sessionId, task);
                requestCount.incrementAndGet();
                updateProgress();
                getExecutorService().execute(task);
            }
        }
    }

    /**
     * Rebuilds the visible list from all captured downloads, applying type checkboxes, size
     * filter, search text and page selection, then sorts. Synchronized so overlapping calls from
     * menus, dialogs and the grab lifecycle rebuild one at a time. It returns false without
     * touching the adapter when nothing has been captured; callers then sort the current list
     * instead.
     */
    private synchronized boolean refreshList() {
        if (!mCapturedUrl.hasDownloads()) {
            return false;
        }
        final Collection<RemoteFile> tmp = mCapturedUrl.getDownloads();

        List<RemoteFile> links = new ArrayList<>();
        boolean filterPage = false;
        Set<Integer> pageIds = new HashSet<>(capturedUrlList.size());
        // Page filtering applies only with more than one root page and only once some page is
        // deselected. Example: pages 0, 1 and 2 with page 1 deselected give pageIds {0, 2} and
        // filterPage true, so files whose requestId is 1 are dropped.
        if (capturedUrlList.size() > 1) {
            for (Map.Entry<Integer, CapturedPage> detectedUrl : capturedUrlList.entrySet()) {
                if (detectedUrl.getValue().isSelected()) {
                    pageIds.add(detectedUrl.getValue().getId());
                } else {
                    filterPage = true;
                }
            }
        }
        for (RemoteFile rf : tmp) {
            final int fileType = rf.getFileType();
            if (!isValidContentType(fileType, rf.getExtension())) {
                continue;
            }
            // Size uses the known length or, when that is unknown, the approximation, so streams
            // without a declared length can still be filtered.
            if (grabberFilterInfo != null && !DownloadUtils.isInSizeRange(grabberFilterInfo.getMinSize(), grabberFilterInfo.getMinUnit(), grabberFilterInfo.getMaxSize(), grabberFilterInfo.getMaxUnit(), rf.getLengthOrApproxLength())) {
                continue;
            }
            if (rf.filterNameOrUrlOrLanguageOrResolution(searchTextLowerCase)) {
                if (filterPage) {
                    if (pageIds.contains(rf.getRequestId())) {
                        links.add(rf);
                    }
                } else {
                    links.add(rf);
                }
            }
        }
        // Both branches sort with a RemoteFileComparator. A comparator failure is swallowed, which
        // leaves the list in capture order.
        if (sortId == SortOrder.DEFAULT) {
            try {
                Collections.sort(links, new RemoteFileComparator(SortOrder.DEFAULT));
            } catch (Throwable e) {
                //ignore
            }
        } else {
            try {
                Collections.sort(links, new RemoteFileComparator(sortId));
            } catch (Throwable e) {
                //ignore
            }
        }
        // replace keeps the header placeholder at position 0 and recomputes the totals for the new
        // entries.
        adapter.replace(links);
        return true;
    }

    /**
     * Persists the header state only when dirty is set. The key set is rebuilt from the current
     * checkboxes and saved with the custom extensions, then the filter, including the sort id, is
     * saved. It is called at the start of each grab and from onDestroy. Failures are swallowed, so
     * a failed save does not stop either.
     */
    private void saveTypeSelectionAndFilterInfo() {
        try {
            if (dirty.get()) {
                // The flag is cleared before writing, so a change that lands during the write sets
                // it again and is saved next time.
                dirty.set(false);
                typeSelection.clear();
                if (cbVideo.isChecked()) {
                    typeSelection.add("0");
                }
                if (cbSubtitle.isChecked()) {
                    typeSelection.add("1");
                }
                if (cbAudio.isChecked()) {
                    typeSelection.add("2");
                }
                if (cbImage.isChecked()) {
                    typeSelection.add("3");
                }
                if (cbDocument.isChecked()) {
                    typeSelection.add("4");
                }
                if (cbCompressed.isChecked()) {
                    typeSelection.add("5");
                }
                if (cbProgram.isChecked()) {
                    typeSelection.add("6");
                }
                if (cbTorrent.isChecked()) {
                    typeSelection.add("7");
                }
                if (cbAll.isChecked()) {
                    typeSelection.add("8");
                }
                if (cbCustom.isChecked()) {
                    typeSelection.add("9");
                }
                if (cbFullFileName.isChecked()) {
                    typeSelection.add("999");
                }
                DownloadUtils.getSettings(getApplicationContext()).saveTypes(typeSelection, customTypes, true);
                DownloadUtils.getSettings(getApplicationContext()).saveFilter(grabberFilterInfo, true);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Shows "level: 1" at the default depth, adds the same-domain note only when depth is above 1
     * and the flag is on, and otherwise shows the depth alone. The flag is hidden at depth 1
     * because processUrls ignores it there.
     */
    private void setGrabberRecursionView() {
        if (grabber_level != null) {
            if (grabLevel <= DEFAULT_GRABBER_LEVEL) {
                grabber_level.setText(TextUtils.concat(getString(R.string.grabber_recursion_level), ": ", DownloadUtils.formatLevel(String.valueOf(DEFAULT_GRABBER_LEVEL))));
            } else if (grabSubDomainOnly) {
                grabber_level.setText(TextUtils.concat(getString(R.string.grabber_recursion_level), " (", getString(R.string.same_domain_only), "): ", DownloadUtils.formatLevel(String.valueOf(grabLevel))));
            } else {
                grabber_level.setText(TextUtils.concat(getString(R.string.grabber_recursion_level), ": ", DownloadUtils.formatLevel(String.valueOf(grabLevel))));
            }
        }
    }

    /**
     * Builds the list header once, on the first call from the adapter's getHeaderView, and binds
     * the checkbox and counter fields. Until then those fields are null, which is why other code
     * checks cbVideo or total_selected for null. The eight type boxes are restored before their
     * dirty listener is attached, so restoring does not mark settings dirty. cbAll and cbCustom
     * get their listeners first, so a restored checked state runs toggleOptions.
     */
    private void setupHeaderView(final LayoutInflater inflater, final ViewGroup parent) {
        if (headerView != null) {
            return;
        }
        headerView = (ViewGroup) inflater.inflate(R.layout.grabber_header, parent, false);
        noRecords = (ETextView) headerView.findViewById(R.id.noRecords);
        int color = DownloadUtils.getThemeColor(getApplicationContext());
        noRecords.setTextColor(color);
        loading = (EMaterialProgressBar) headerView.findViewById(R.id.loading);
        progress_text = (ETextView) headerView.findViewById(R.id.progress_text);
        cbVideo = (CheckBox) headerView.findViewById(R.id.cbVideo);
        cbSubtitle = (CheckBox) headerView.findViewById(R.id.cbSubtitle);
        cbAudio = (CheckBox) headerView.findViewById(R.id.cbAudio);
        cbImage = (CheckBox) headerView.findViewById(R.id.cbImage);
        cbDocument = (CheckBox) headerView.findViewById(R.id.cbDocument);
        cbCompressed = (CheckBox) headerView.findViewById(R.id.cbCompressed);
        cbProgram = (CheckBox) headerView.findViewById(R.id.cbProgram);
        cbTorrent = (CheckBox) headerView.findViewById(R.id.cbTorrent);
        cbAll = (CheckBox) headerView.findViewById(R.id.cbAll);
        cbCustom = (CheckBox) headerView.findViewById(R.id.cbCustom);
        custom_files = (ETextView) headerView.findViewById(R.id.custom_files);
        cbFullFileName = (CheckBox) headerView.findViewById(R.id.cbFullFileName);
        android.widget.CheckBox cbSelectAll = (CheckBox) headerView.findViewById(R.id.cbSelectAll);
        total_selected = (ETextView) headerView.findViewById(R.id.total_selected);
        total_size = (ETextView) headerView.findViewById(R.id.total_size);
        if (!DownloadUtils.isTorrentSupported()) {
            cbTorrent.ۦۖ۠(this, false);
        }
        useProxy = false;

        grabber_level = (ETextView) headerView.findViewById(R.id.grabber_level);
        setGrabberRecursionView();
        // The crawl depth cannot be changed mid-grab because processUrls reads grabLevel and
        // grabSubDomainOnly for every probe it queues.
        grabber_level.setOnClickListener(v -> {
            if (btnGrab.isFlipped()) {
                DownloadUtils.showError(GrabberActivity.this, getString(R.string.grabber_already_running_cancel_or_finish));
                return;
            }

            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_grabber_level, null);
            final CheckBox onlySubdomain = (CheckBox) dialogView.findViewById(R.id.subdomainsOnly);
            final EditText level = (EditText) dialogView.findViewById(R.id.levelCount);
            onlySubdomain.setChecked(grabSubDomainOnly);
            level.setText(String.valueOf(grabLevel));

            new MaterialDialog.Builder(GrabberActivity.this)
                    .title(R.string.grabber_recursion_level)
                    .cancelable(false)
                    .autoDismiss(false)
                    .customView(dialogView, false)
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_ok))
                    .onNegative((fi1, yh) -> fi1.dismiss())
                    .onPositive((fi1, yh) -> {
                        try {
                            // Parses the depth with a fallback of 1 and clamps it to at least 1.
                            // Examples: "0" gives 1, "abc" gives 1, "3" gives 3.
                            int grabberLevel = Math.max(DEFAULT_GRABBER_LEVEL, DownloadUtils.parseInt(level.getText(), DEFAULT_GRABBER_LEVEL));
                            boolean needChange = grabberLevel != grabLevel || grabSubDomainOnly != onlySubdomain.isChecked();
                            if (needChange) {
                                // With results present, a change that affects depth asks before
                                // wiping them. Toggling only the same-domain flag while depth
                                // stays 1 is applied directly, because the flag has no effect at
                                // depth 1.
                                if (mCapturedUrl.hasSomething()) {
                                    if (grabLevel > DEFAULT_GRABBER_LEVEL || grabberLevel != grabLevel) {
                                        new MaterialDialog.Builder(GrabberActivity.this)
                                                .title(R.string.confirm)
                                                .cancelable(false)
                                                .content(R.string.q_reset_grabber_state)
                                                .positiveText(R.string.action_yes)
                                                .negativeText(R.string.action_no)
                                                .onPositive((fi12, yh1) -> {
                                                    grabLevel = grabberLevel;
                                                    grabSubDomainOnly = onlySubdomain.isChecked();
                                                    setGrabberRecursionView();
                                                    // Confirming clears every captured URL and the list,
                                                    // so the next grab starts a fresh crawl with the new
                                                    // settings.
                                                    mCapturedUrl.clear();
                                                    adapter.replace(null);
                                                    // The outer dialog is closed only after the user
                                                    // confirms; answering No leaves it open because
                                                    // autoDismiss is off.
                                                    fi1.dismiss();
                                                })
                                                .show();
                                        return;
                                    }
                                }
                                grabLevel = grabberLevel;
                                grabSubDomainOnly = onlySubdomain.isChecked();
                                setGrabberRecursionView();
                            }
                            fi1.dismiss();
                        } catch (Throwable e1) {
                            DownloadUtils.showError(GrabberActivity.this, e1.getMessage());
                        }
                    })
                    .show();
        });

        // Select all changes every entry except the header placeholder and refreshes the totals.
        cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.selectAll(isChecked));

        cbVideo.setChecked(typeSelection.contains("0"));
        cbSubtitle.setChecked(typeSelection.contains("1"));
        cbAudio.setChecked(typeSelection.contains("2"));
        cbImage.setChecked(typeSelection.contains("3"));
        cbDocument.setChecked(typeSelection.contains("4"));
        cbCompressed.setChecked(typeSelection.contains("5"));
        cbProgram.setChecked(typeSelection.contains("6"));
        cbTorrent.setChecked(typeSelection.contains("7"));
        cbFullFileName.setChecked(typeSelection.contains("999"));

        custom_files.setText(getBoldString(R.string.custom_file_types_x, DownloadUtils.valueOrDefault(TextUtils.join(", ", customTypes), "N/A")));

        // Shared listener whose only effect is to mark settings for saving.
        final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> dirty.set(true);

        cbVideo.setOnCheckedChangeListener(onCheckedChangeListener);
        cbSubtitle.setOnCheckedChangeListener(onCheckedChangeListener);
        cbAudio.setOnCheckedChangeListener(onCheckedChangeListener);
        cbImage.setOnCheckedChangeListener(onCheckedChangeListener);
        cbDocument.setOnCheckedChangeListener(onCheckedChangeListener);
        cbCompressed.setOnCheckedChangeListener(onCheckedChangeListener);
        cbProgram.setOnCheckedChangeListener(onCheckedChangeListener);
        cbTorrent.setOnCheckedChangeListener(onCheckedChangeListener);
        // Reads a comma-separated list of extensions, trimmed and lowercased, adds it through
        // DownloadUtils.addCustomType and redraws the label, which shows "N/A" when the set is
        // empty.
        custom_files.setOnClickListener(v -> {
            new MaterialDialog.Builder(getActivity())
                    .cancelable(false)
                    .title(R.string.file_extension)
                    .input(getString(R.string.sniffer_extension_note), TextUtils.join(", ", customTypes), true, (fi1, input) -> {
                    })
                    .alwaysCallInputCallback()
                    .positiveText(R.string.action_ok)
                    .negativeText(R.string.action_cancel)
                    .onPositive((fi1, yh) -> {
                        dirty.set(true);
                        String url = null;
                        if (fi1.getInputEditText() != null) {
                            url = fi1.getInputEditText().getText().toString().trim().toLowerCase();
                        }
                        DownloadUtils.addCustomType(customTypes, url);
                        custom_files.setText(getBoldString(R.string.custom_file_types_x, DownloadUtils.valueOrDefault(TextUtils.join(", ", customTypes), "N/A")));
                    })
                    .show();
        });

        // Besides marking dirty, ticking All recomputes which option boxes toggleOptions switches,
        // with the current custom state.
        cbAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
            toggleOptions(isChecked, cbCustom.isChecked(), false);
        });
        // Custom mode also shows or hides the extension label, which holds the click target for
        // editing the custom types.
        cbCustom.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
            toggleOptions(cbAll.isChecked(), isChecked, false);
            MyAppCompatActivity.setVisibility(custom_files, isChecked ? View.VISIBLE : View.GONE);
        });
        cbAll.setChecked(typeSelection.contains("8"));
        cbCustom.setChecked(typeSelection.contains("9"));

        // Full file name mode changes the adapter's row view type; the choice is also persisted
        // under key "999".
        cbFullFileName.setOnCheckedChangeListener((buttonView, isChecked) -> {
            adapter.setFullFileName(isChecked);
            dirty.set(true);
        });
        // The header may be built after entries were added, so the counters are filled now that
        // total_selected and total_size exist.
        adapter.setSelectedCount();
    }

    /**
     * Shows the download settings dialog for the given entries, pre-filled from saved settings. On
     * confirm, a DialogTask turns each entry into a DownloadInfo, picks unique file names per
     * folder, adds them to the download holder and, when downloadingNow is true, starts them.
     * mLocation points at this dialog's location field while it is open, so a folder picked
     * through request code 123 lands in it.
     */
    private void showDialog(boolean downloadingNow, List<RemoteFile> linkInfoList) {
        View dialogView = getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);

        final CheckBox cbWifi = (CheckBox) dialogView.findViewById(R.id.cbWifi);
        final CheckBox cbRetry = (CheckBox) dialogView.findViewById(R.id.cbRetry);
        final CheckBox cbAdvanceDownload = (CheckBox) dialogView.findViewById(R.id.cbAdvanceDownload);
        final TextView threadText = (TextView) dialogView.findViewById(R.id.threadText);
        final TextView speedText = (TextView) dialogView.findViewById(R.id.speedText);
        final SeekBar sliderSpeed = (SeekBar) dialogView.findViewById(R.id.sliderSpeed);
        final TextView upSpeedText = (TextView) dialogView.findViewById(R.id.upSpeedText);
        final SeekBar sliderUpSpeed = (SeekBar) dialogView.findViewById(R.id.sliderUpSpeed);
        final SeekBar threadNum = (SeekBar) dialogView.findViewById(R.id.sliderThreadNum);
        final MaterialEditText location = (MaterialEditText) dialogView.findViewById(R.id.location);
        ImageView btnFmDestBrowse = (ImageView) dialogView.findViewById(R.id.fmDestBrowse);
        ImageView btnFmDestRecent = (ImageView) dialogView.findViewById(R.id.fmDestRecent);
        View layoutLocation = dialogView.findViewById(R.id.location_layout);
        final TextView download_location = (TextView) dialogView.findViewById(R.id.download_location);
        CheckBox cbDisableFileMove = (CheckBox) dialogView.findViewById(R.id.cbDisableFileMove);
        // The move option appears only when a move location is configured. A ticked box means file
        // moving is off, hence the negated setting.
        if (!TextUtils.isEmpty(DownloadUtils.getSettings(getApplicationContext()).getFileMoveLocation())) {
            cbDisableFileMove.setVisibility(View.VISIBLE);
            cbDisableFileMove.setChecked(!DownloadUtils.getSettings(getApplicationContext()).isFileMoveEnabled(false));
        }
        download_location.setVisibility(View.VISIBLE);
        layoutLocation.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.upLimitLL).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.threadLL).setVisibility(View.VISIBLE);

        int color = DownloadUtils.getThemeColor(getApplicationContext());
        cbWifi.setButtonColor(color).setTextColor(color);
        cbWifi.setChecked(DownloadUtils.getSettings(getApplicationContext()).isWifiOnly());
        cbRetry.setChecked(DownloadUtils.getSettings(getApplicationContext()).isRetry());
        cbAdvanceDownload.setVisibility(View.VISIBLE);
        cbAdvanceDownload.setChecked(DownloadUtils.getSettings(getApplicationContext()).isAdvanced());
        dialogView.findViewById(R.id.cbProxy).setVisibility(View.GONE);
        mLocation = location;
        StringBuilder defaultPathName = new StringBuilder(DownloadUtils.getSettings(getApplicationContext()).getDownloadPath());
        try {
            // Thread slider progress is zero-based: progress 0 means 1 part, so the label adds 1
            // and the stored count is set back as count minus 1.
            threadNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Throwable e1) {
            //ignore
        }
        try {
            sliderSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The slider's last position stands for no limit and is labelled "max"; other
                    // positions go through formatSpeedLimit.
                    if (progress == seekBar.getMax()) {
                        speedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                    } else {
                        speedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + DownloadUtils.formatSpeedLimit(GrabberActivity.this, progress, false) + "</b>")));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Throwable e1) {
            //ignore
        }
        try {
            sliderUpSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress == seekBar.getMax()) {
                        upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                    } else {
                        upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + DownloadUtils.formatSpeedLimit(GrabberActivity.this, progress, true) + "</b>")));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Throwable e1) {
            //ignore
        }

        // Keeps the label under the location field in step with each edit through
        // AppUtils.updateLocationLabel.
        location.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                AppUtils.updateLocationLabel(GrabberActivity.this, download_location, arg0);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

        });

        // Set after the watcher is attached so the label is filled for the initial path too.
        location.setText(defaultPathName);

        // Lists recent folders: tapping one fills the field, tapping its icon deletes it from the
        // holder off the main thread through JsonHelper and removes the row at once.
        btnFmDestRecent.setOnClickListener(v -> {
            try {
                List<String> tmp1 = DownloadManager.getInstance().getHolder().getRecentFolders();
                if (tmp1 != null && tmp1.size() > 0) {
                    final ItemPopupMenu dialogFrag = new ItemPopupMenu(GrabberActivity.this, v,
                            tmp1,
                            ContextCompat.getDrawable(GrabberActivity.this, isDarkTheme() ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light),
                            new ItemPopupMenu.DialogCallback() {

                                @Override
                                public void onItemClick(ItemPopupMenu dialogFragment, int position, CharSequence text) {
                                    location.setEnabled(true);
                                    location.setText(text);

                                    try {
                                        dialogFragment.dismiss();
                                    } catch (Throwable e2) {
                                        e2.printStackTrace();
                                    }
                                }

                                @Override
                                public void onIconClick(ItemPopupMenu dialogFragment, int position, CharSequence text) {
                                    JsonHelper.getInstance().runAsync(() -> DownloadManager.getInstance().getHolder().deleteRecentFolder(text.toString()));
                                    dialogFragment.removeItem(position);
                                }

                                @Override
                                public void onDismiss(ItemPopupMenu dialogFragment) {
                                }
                            }
                    );

                    dialogFrag.show();
                }
            } catch (Throwable e1) {
                //ignore
            }
        });
        // The folder picker opens at the typed folder when it exists, otherwise at the default
        // path; its answer comes back to onActivityResult with request code 123.
        btnFmDestBrowse.setOnClickListener(v -> {
            if (DownloadUtils.isEmptyText(location.getText()) || !new StorageFile(location.getText().toString()).exists()) {
                startActivityForResult(new Intent(GrabberActivity.this, FolderPicker.class).putExtra("type", 140)
                        .putExtra("path", defaultPathName.toString()), 123);
            } else {
                startActivityForResult(new Intent(GrabberActivity.this, FolderPicker.class).putExtra("type", 140)
                        .putExtra("path", location.getText().toString()), 123);
            }
        });

        threadNum.setProgress(DownloadUtils.getSettings(getApplicationContext()).getThreadCount() - 1);
        threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + DownloadUtils.getSettings(getApplicationContext()).getThreadCount() + "</b>")));

        // Stored speed limits are converted to slider positions here, and back with
        // progressToSpeed when the downloads are created.
        sliderSpeed.setProgress(DownloadUtils.speedToProgress(DownloadUtils.getSettings(getApplicationContext()).getSpeedLimit(), false));
        sliderUpSpeed.setProgress(DownloadUtils.speedToProgress(DownloadUtils.getSettings(getApplicationContext()).getUploadSpeedLimit(), true));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(getString(R.string.grabber) + "!").negativeText(getString(R.string.action_cancel))
                .positiveText(getString(downloadingNow ? R.string.action_download : R.string.add)).customView(dialogView, true);

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog fi1, DialogAction which) {
                new DialogTask(GrabberActivity.this) {
                    public int count = 0;

                    @Override
                    public Void doInBackground() {
                        List<DownloadTaskGroup> taskGroups = new ArrayList<>();
                        Map<String, Set<String>> mCacheFileNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        // An empty field falls back to the default download path.
                        String downloadFolder = location.getText().toString().trim();
                        if (downloadFolder.length() == 0) {
                            downloadFolder = DownloadUtils.getSettings(getApplicationContext()).getDownloadPath();
                        }
                        // A folder other than the default, with auto-move on, puts every file
                        // there. Otherwise getDefaultDirectory picks each file's folder from the
                        // chosen folder and its file type.
                        boolean isCustomPath = !DownloadUtils.isSameValue(downloadFolder, defaultPathName) && DownloadUtils.getSettings(getApplicationContext()).isAutoMove();
                        boolean disableFileMove = cbDisableFileMove.isCheckedState();
                        // Incremented per file so the batch gets distinct, increasing timestamps
                        // in selection order. Example: three files get t, t+1 and t+2.
                        long createdTime = System.currentTimeMillis();
                        // Total size stays 0 for fileType 8; other types carry the probed length.
                        for (RemoteFile linkInfo : linkInfoList) {
                            DownloadInfo info = new DownloadInfo(true)
                                    .setUrl(linkInfo.getUrl(true))
                                    .setTag(linkInfo.getAudioUri(true))
                                    .setFileName(linkInfo.getFileName())
                                    .setTotalSize(linkInfo.getFileType() != 8 ? linkInfo.getLength() : 0L)
                                    .setSilent(linkInfo.isStream())
                                    .setFolder(isCustomPath ? downloadFolder : DownloadUtils.getDefaultDirectory(getApplicationContext(), downloadFolder, linkInfo.getFileType(), false))
                                    .setFileType(linkInfo.getFileType())
                                    .refreshLimits(getApplicationContext())
                                    .setMimeType(linkInfo.getContentType())
                                    .setReferer(linkInfo.getReferer1())
                                    .setPageUrl(linkInfo.getReferer2())
                                    .setDownloadLimit(DownloadUtils.progressToSpeed(sliderSpeed.getProgress(), false))
                                    .setUploadLimit(DownloadUtils.progressToSpeed(sliderUpSpeed.getProgress(), true))
                                    .setDefaultThreads(threadNum.getProgress() + 1, true)
                                    .setDefaultFlag(cbWifi.isChecked())
                                    .setAutoRetry(cbRetry.isChecked())
                                    .setIgnoreSizeFlag(cbAdvanceDownload.isChecked())
                                    .setTrackable(false)
                                    .setSeedingEnabled(disableFileMove)
                                    .setUserAgent(linkInfo.getUserAgent())
                                    .setProxy(DownloadUtils.getProxySettings(getApplicationContext(), false).getProxy() != null)
                                    .setPriority(1)
                                    .setTimestamp(createdTime++)
                                    .setMode(linkInfo.getLinkType())
                                    .setStreamType(linkInfo.getSpecialType())
                                    .setPostConvert(linkInfo.isConversionNeeded())
                                    .setDuration(linkInfo.getRuntime())
                                    .setSegmented(linkInfo.isM3u8())
                                    .setMetadataJson(linkInfo.getIdentifier())
                                    .setHeadersJson(linkInfo.getAdditionalHeaders())
                                    .setInitialUrl(linkInfo.getInitialUrl())
                                    .setConfirmed(linkInfo.isM3u8DecryptionKeyRequired())
                                    .setLive(linkInfo.isEncryptedStream())
                                    .setConverting(linkInfo.isHasSplitAudioVideo())
                                    .setTotalCount(linkInfo.getPartCount())
                                    .setSourceName(linkInfo.getCookies())
                                    .setRangeSupported(linkInfo.isResume());
                            // Thread infos are dropped when the entry is marked for lazy
                            // encryption resolution.
                            taskGroups.add(new DownloadTaskGroup(info, linkInfo.isLazyEncryptionResolution() ? null : linkInfo.getThreadInfos()));
                        }
                        try {
                            // Names are cached per folder, with folder keys compared
                            // case-insensitively, from stored downloads plus files on disk. Each
                            // resolved name is added back so the next entry in the same batch sees
                            // it when resolveFileName names that entry.
                            for (final DownloadTaskGroup group : taskGroups) {
                                Set<String> fileNames = mCacheFileNames.get(group.getInfo().getFolder());
                                if (fileNames == null) {
                                    fileNames = DownloadStore.getInstance(getApplicationContext()).getFileNames(group.getInfo().getFolder(), null);
                                    mCacheFileNames.put(group.getInfo().getFolder(), fileNames);
                                    fileNames.addAll(new StorageFile(group.getInfo().getFolder()).listFileNames());
                                }
                                group.getInfo().setFileName(DownloadUtils.resolveFileName(getApplicationContext(), group.getInfo(), false, fileNames));
                                fileNames.add(DownloadUtils.getNameOnly(group.getInfo().getFileName()));
                            }
                        } finally {
                            mCacheFileNames.clear();
                        }
                        List<DownloadInfo> downloadList = new ArrayList<>();
                        for (final DownloadTaskGroup group : taskGroups) {
                            // Only entries the holder accepts are counted and, when downloading
                            // now, started.
                            if (DownloadManager.getInstance().getHolder().addDownload(group.getInfo(), group.getThreadInfos(), false)) {
                                count++;
                                if (downloadingNow) {
                                    downloadList.add(group.getInfo());
                                }
                            }
                        }
                        taskGroups.clear();
                        // linkInfoList is the fresh list built by getSelectedItems, so clearing it
                        // leaves the adapter untouched.
                        linkInfoList.clear();
                        if (downloadingNow && downloadList.size() > 0) {
                            DownloadService.startDownloads(getApplicationContext(), downloadList, false, R.id.date_asc);
                            downloadList.clear();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        if (downloadingNow) {
                            DownloadUtils.showMessage(getApplicationContext(), getString(R.string.n_links_downloaded, count));
                        } else {
                            DownloadUtils.showMessage(getApplicationContext(), getString(R.string.n_links_added, count));
                        }
                        // RESULT_OK is set regardless of how many entries were accepted.
                        GrabberActivity.this.setResult(RESULT_OK);
                    }
                }.execute();
            }
        }).dismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialog) {
                // Dropping the field reference on dismiss makes a late folder-picker result for
                // code 123 do nothing.
                mLocation = null;
            }
        }).show();
    }

    /**
     * Computes one flag for the type boxes and separate ones for All and Custom, and hands each to
     * that checkbox's ۦۖ۠ call. Examples: (true, true, true) while a grab runs gives false
     * everywhere; Custom on gives false for the types and All, true for Custom; All on alone gives
     * false for the types, true for All and Custom. The torrent box also requires torrent support.
     */
    private void toggleOptions(boolean cbAllChecked, boolean cbCustomChecked, boolean disableAll) {
        boolean state = !cbAllChecked && !cbCustomChecked && !disableAll;
        cbVideo.ۦۖ۠(this, state);
        cbSubtitle.ۦۖ۠(this, state);
        cbAudio.ۦۖ۠(this, state);
        cbImage.ۦۖ۠(this, state);
        cbDocument.ۦۖ۠(this, state);
        cbCompressed.ۦۖ۠(this, state);
        cbProgram.ۦۖ۠(this, state);
        cbTorrent.ۦۖ۠(this, DownloadUtils.isTorrentSupported() && state);
        cbAll.ۦۖ۠(this, !cbCustomChecked && !disableAll);
        cbCustom.ۦۖ۠(this, !disableAll);
    }

    /**
     * Posts to the view so worker threads can call it. The min keeps the numerator from showing
     * above the denominator, for example 5 / 5 instead of 6 / 5.
     */
    private void updateProgress() {
        final ETextView v = progress_text;
        if (v == null) {
            return;
        }
        v.post(() -> {
            v.setText(TextUtils.concat(getString(R.string.progress), ": ",
                    String.valueOf(Math.min(responseCount.get(), requestCount.get())),
                    " / ", String.valueOf(requestCount.get())));
        });
    }

    /**
     * Code 123 returns a folder for the download dialog's location field and records it as recent.
     * Code 144 returns the export folder, where a text file of links is written in the background.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (mLocation != null) {
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (!DownloadUtils.isNullOrEmpty(result)) {
                        mLocation.setEnabled(true);
                        mLocation.setText(result);
                        mLocation.setSelection(mLocation.length());
                        DownloadManager.getInstance().getHolder().addRecentFolder(result);
                    }
                }
            }
        } else if (requestCode == 144) {
            if (resultCode == RESULT_OK) {
                final String result = data == null ? null : data.getStringExtra("result");
                if (!TextUtils.isEmpty(result)) {
                    new DialogTask(this) {
                        private ResultState resultState = null;

                        @Override
                        public Void doInBackground() throws Throwable {
                            BufferedOutputStream bufferedOutputStream = null;
                            try {
                                // extra_data carries the export dialog's selected index: 2 writes
                                // processed links, 1 the selected entries, any other value all
                                // listed entries. The file name joins the folder, the export kind
                                // and a formatted date.
                                final int exportType = DownloadUtils.parseInt(data.getStringExtra("extra_data"), 0);
                                final StorageFile ys = new StorageFile(result + "/1DM_Grabber_export_" + (exportType == 2 ? "processed-" : "download-") + DownloadUtils.dateFormat.format(new Date()) + ".txt");
                                bufferedOutputStream = new BufferedOutputStream(ys.openOutputStream());
                                int count = 0;
                                // The newline goes before every link after the first, so three
                                // links produce two newlines and no trailing one.
                                final byte[] NEW_LINE = "\n".getBytes();
                                if (exportType == 2) {
                                    if (mCapturedUrl.getProcessedLinkCountForGrabber() > 0) {
                                        for (String link : mCapturedUrl.getProcessedLinksForGrabber()) {
                                            if (!TextUtils.isEmpty(link)) {
                                                if (count > 0) {
                                                    bufferedOutputStream.write(NEW_LINE);
                                                }
                                                bufferedOutputStream.write(link.getBytes());
                                                count++;
                                            }
                                        }
                                        bufferedOutputStream.flush();
                                        // When no non-empty link was written, the empty file is
                                        // closed and deleted and an error is reported instead of a
                                        // path.
                                        if (count > 0) {
                                            resultState = new ResultState(false, getString(R.string.x_links_exported_at_y, "" + count, "\"" + ys.getPath() + "\""));
                                        } else {
                                            DownloadUtils.closeQuietly(bufferedOutputStream);
                                            DownloadUtils.deleteFile(ys);
                                            resultState = new ResultState(true, getString(R.string.no_link_found));
                                        }
                                    } else {
                                        resultState = new ResultState(true, getString(R.string.no_link_found));
                                    }
                                } else {
                                    final List<RemoteFile> items;
                                    if (exportType == 1) {
                                        items = adapter.getSelectedItems();
                                    } else {
                                        items = adapter.getRealValues();
                                    }
                                    if (items.size() > 0) {
                                        for (RemoteFile dataInfo : items) {
                                            final String link = dataInfo.getUrl(false);
                                            if (!TextUtils.isEmpty(link)) {
                                                if (count > 0) {
                                                    bufferedOutputStream.write(NEW_LINE);
                                                }
                                                bufferedOutputStream.write(link.getBytes());
                                                count++;
                                            }
                                        }
                                        bufferedOutputStream.flush();
                                        if (count > 0) {
                                            resultState = new ResultState(false, getString(R.string.download_exported, "" + count, "\"" + ys.getPath() + "\""));
                                        } else {
                                            DownloadUtils.closeQuietly(bufferedOutputStream);
                                            DownloadUtils.deleteFile(ys);
                                            resultState = new ResultState(true, getString(R.string.no_download_link_export));
                                        }
                                    } else {
                                        resultState = new ResultState(true, getString(R.string.no_download_link_export));
                                    }
                                }
                            } catch (Exception ex) {
                                // Any exception becomes an error message for onPostExecute; the
                                // stream is closed in every case.
                                resultState = new ResultState(true, ex.getMessage());
                            } finally {
                                DownloadUtils.closeQuietly(bufferedOutputStream);
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if (resultState != null) {
                                if (resultState.isError()) {
                                    DownloadUtils.showError(getApplicationContext(), resultState.getMessage());
                                } else {
                                    DownloadUtils.showMessage(getApplicationContext(), resultState.getMessage());
                                }
                            }
                        }
                    }.execute();
                } else {
                    DownloadUtils.showError(getApplicationContext(), getString(R.string.invalid_path));
                }
            }
        }
    }

    /**
     * Leaving asks for confirmation while results exist or a grab runs. Inside the dialog,
     * releasing Back leaves at once unless a grab is running; then the key is not consumed and the
     * dialog handles it.
     */
    @Override
    public void onBackPressed() {
        if (mCapturedUrl.hasDownloads() || btnGrab.isFlipped()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.confirm)
                    .cancelable(false)
                    .content(getString(R.string.q_exit_x, getString(R.string.grabber)))
                    .positiveText(R.string.action_yes)
                    .negativeText(R.string.action_no)
                    .onPositive((fi1, yh) -> GrabberActivity.super.onBackPressed()).keyListener((dialog, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (btnGrab.isFlipped()) {
                    return false;
                }
                GrabberActivity.super.onBackPressed();
                dialog.dismiss();
                return true;
            })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The page list is built from the intent before super.onCreate. Pairs whose key and value are
     * both empty are skipped, and id increases only for kept pairs, so ids run 0 to n-1 without
     * gaps. Example: (A, ""), ("", ""), (B, src) give id 0 for A and 1 for B. The user agent and
     * proxy flag come from the same intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        GrabberActivity.open = true;
        capturedUrlList.clear();
        DownloadUtils.initialize();
        if (getIntent() != null) {
            List<StringPair> stringList = (List<StringPair>) DataHolder.getInstance().retrieve(getIntent().getStringExtra("extra_download_info_uuid"));
            if (stringList != null) {
                int id = -1;
                for (StringPair st : stringList) {
                    if (!TextUtils.isEmpty(st.getKey()) || !TextUtils.isEmpty(st.getValue())) {
                        capturedUrlList.put(++id, new CapturedPage(id, 0, st.getKey(), st.getValue()));
                    }
                }
            }
            mUserAgent = getIntent().getStringExtra("ua");
            useProxy = getIntent().getBooleanExtra("proxy", useProxy);
        }
        super.onCreate(savedInstanceState);

        BrowserApp.getAppComponent().inject(this);

        setContentView(R.layout.activity_grabber);
        this.grabberFilterInfo = DownloadUtils.getSettings(this).getFilter();
        typeSelection.addAll(DownloadUtils.getSettings(this).getTypes());
        customTypes.addAll(DownloadUtils.getSettings(this).getCustomTypes());
        if (grabberFilterInfo != null) {
            // A saved sort order replaces the default except when it is DEFAULT, so SIZE_DESC
            // remains in that case.
            SortOrder sortOrder = SortOrder.fromValue(grabberFilterInfo.getSortId());
            if (sortOrder != SortOrder.DEFAULT) {
                sortId = sortOrder;
            }
        }
        // Anonymous subclass supplying the header: setupHeaderView inflates it on first use and
        // returns the same view afterwards.
        adapter = new LinkAdapter(new ArrayList<>(), typeSelection.contains("999")) {
            @Override
            public View getHeaderView(LayoutInflater inflater, ViewGroup parent) {
                setupHeaderView(inflater, parent);
                adapter.setSelectedCount();
                return headerView;
            }
        };
        canceled.set(false);
        // Position 0 is a placeholder for the header row; every loop over the list starts at 1 and
        // replace preserves it.
        adapter.add(new RemoteFile()); //first item is head view

        Toolbar toolbar = findViewById(R.id.toolbar);
        url = findViewById(R.id.url);
        RecyclerView rv = findViewById(R.id.link_list);
        EButton btnAdd = findViewById(R.id.btnAdd);
        EButton btnSave = findViewById(R.id.btnDownload);
        btnGrab = findViewById(R.id.btnGrab);

        rv.setFocusable(false);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        toolbar.setTitle(getString(R.string.grabber));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
            //ignore
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(
                v -> {
                    try {
                        finish();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
        );
        // Without any usable page the activity closes at once, before the pool or any listener is
        // set up.
        if (capturedUrlList.size() == 0) {
            DownloadUtils.showError(getApplicationContext(), getString(R.string.nothing_to_grab));
            finish();
            return;
        }

        // Builds the pool with the saved thread limit; a positive count always creates a new pool,
        // while 0 falls back to 20 threads.
        getExecutorService(DownloadUtils.getSettings(getApplicationContext()).getThreadCountLimit());

        if (TextUtils.isEmpty(mUserAgent)) {
            mUserAgent = DownloadUtils.getDefaultUserAgent(this);
        }
        // With a single page, tapping the URL shows it in a dialog, and the preview icon marks
        // that.
        if (capturedUrlList.size() == 1) {
            url.setEndDrawable(isDarkTheme() ? R.drawable.ic_action_preview_dark : R.drawable.ic_action_preview_light);
        }
        url.setVisibility(View.VISIBLE);
        url.setText(TextUtils.join("\n", capturedUrlList.values().stream().map(CapturedPage::getUrl).toArray()));
        // With several pages, tapping opens a multi-choice list to pick which pages' files are
        // shown; it is refused mid-grab. With one page it just shows the URL.
        url.setOnClickListener(v -> {
            if (capturedUrlList.size() > 1) {
                if (btnGrab.isFlipped()) {
                    DownloadUtils.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                    return;
                }
                final List<Integer> selectedIndexes = new ArrayList<>(capturedUrlList.size());
                final CharSequence[] items = new CharSequence[capturedUrlList.size()];
                int index = -1;
                for (Map.Entry<Integer, CapturedPage> entry : capturedUrlList.entrySet()) {
                    items[++index] = entry.getValue().getUrl();
                    if (entry.getValue().isSelected()) {
                        selectedIndexes.add(index);
                    }
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                        .title(R.string.page_urls)
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.action_ok)
                        .negativeText(R.string.action_cancel);
                builder.items(items);
                builder.itemsCallbackMultiChoice(selectedIndexes.toArray(new Integer[0]), (dialog, which, text) -> true);
                builder.onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((d, which) -> {
                            // At least one page must stay selected. The list is rebuilt only when
                            // some page's flag actually changed. Example: three pages all selected
                            // and index 1 unticked give {0, 2}, page 1 flips and refreshList runs.
                            Integer[] selected = d.getSelectedIndices();
                            boolean unselectedAvailable = false;
                            int i1 = -1;
                            if (selected != null && selected.length > 0) {
                                final List<Integer> selectedIndexes1;
                                selectedIndexes1 = new ArrayList<>();
                                Collections.addAll(selectedIndexes1, selected);
                                for (final Map.Entry<Integer, CapturedPage> entry : capturedUrlList.entrySet()) {
                                    final boolean selected1 = selectedIndexes1.contains(++i1);
                                    if (selected1 != entry.getValue().isSelected()) {
                                        unselectedAvailable = true;
                                    }
                                    entry.getValue().setSelected(selected1);
                                }
                                if (unselectedAvailable) {
                                    refreshList();
                                }
                                d.dismiss();
                            } else {
                                SnackbarUtils.make(d.getView(), R.string.select_an_option, -1).show();
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(this)
                        .title(R.string.page_url)
                        .cancelable(false)
                        .positiveText(R.string.close)
                        .content(url.getText())
                        .show();
            }
        });
        // While running, the button asks to stop; otherwise it starts a grab once at least one
        // type box is ticked.
        btnGrab.setOnClickListener(v -> {
            if (btnGrab.isFlipped()) {
                new MaterialDialog.Builder(this)
                        .title(R.string.confirm)
                        .cancelable(false)
                        .content(R.string.q_cancel_current_task)
                        .positiveText(R.string.action_yes)
                        .negativeText(R.string.action_no)
                        .onPositive((fi1, yh) -> {
                            // Re-checked because the grab may have finished while the confirmation
                            // was open.
                            if (!btnGrab.isFlipped()) {
                                return;
                            }
                            // Sets canceled first so processDocument's finally block drops partial
                            // children, then cancels the page task and every queued probe before
                            // resetting the button, list, progress views and options.
                            GrabberActivity.this.canceled.set(true);
                            if (grabberTask != null) {
                                grabberTask.cancel();
                            }
                            cancelAllRequests();
                            mCapturedUrl.removeResources();
                            btnGrab.setFlipped(false);
                            btnGrab.setText(R.string.grab);
                            if (!refreshList()) {
                                adapter.sortList();
                            }
                            MyAppCompatActivity.setVisibility(loading, View.INVISIBLE);
                            MyAppCompatActivity.setVisibility(progress_text, View.GONE);
                            toggleOptions(cbAll.isChecked(), cbCustom.isChecked(), false);
                        }).show();
            } else {
                // The header may not be inflated yet, in which case there are no options to read.
                if (cbVideo == null) {
                    return;
                }
                if (!cbVideo.isChecked() && !cbSubtitle.isChecked() && !cbAudio.isChecked()
                        && !cbImage.isChecked() && !cbDocument.isChecked() && !cbCompressed.isChecked()
                        && !cbProgram.isChecked() && !cbTorrent.isChecked() && !cbAll.isChecked()
                        && !cbCustom.isChecked()) {
                    DownloadUtils.showError(GrabberActivity.this, getString(R.string.no_option_selected));
                    return;
                }
                canceled.set(false);
                grabberTask = new GrabberTask(this);
                grabberTask.execute();
            }
        });

        // Add and Download open the same dialog; only the downloadingNow flag differs, deciding
        // whether accepted entries also start.
        btnAdd.setOnClickListener(view -> {
            final List<RemoteFile> items = adapter.getSelectedItems();
            if (items.size() == 0) {
                DownloadUtils.showError(GrabberActivity.this, getString(R.string.no_link_selected));
                return;
            }
            showDialog(false, items);
        });
        btnSave.setOnClickListener(view -> {
            final List<RemoteFile> items = adapter.getSelectedItems();
            if (items.size() == 0) {
                DownloadUtils.showError(GrabberActivity.this, getString(R.string.no_link_selected));
                return;
            }
            showDialog(true, items);
        });
    }

    /**
     * Ticks the saved sort item, tints icons with the theme accent, and wires search so each
     * keystroke rebuilds the list with the lowercased query. Expanding or collapsing search resets
     * the query to "".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grabber, menu);
        Integer activeColor = DownloadUtils.getSettings(getApplicationContext()).getThemeAccent();
        MenuItem item = menu.findItem(R.id.search);
        if (grabberFilterInfo != null) {
            int sortId = getSortMenuIdFromId(grabberFilterInfo.getSortId());
            MenuItem sortItem = menu.findItem(sortId);
            if (sortItem != null) {
                sortItem.setChecked(true);
            }
        }
        if (activeColor != null) {
            AppUtils.tintMenuItem(item, activeColor);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_sort), activeColor);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_filter), activeColor);
        }
        if (item != null) {
            SearchView mSearchView = (SearchView) item.getActionView();
            if (mSearchView != null) {
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem p1) {
                        searchTextLowerCase = "";
                        GrabberActivity.this.refreshList();

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem p1) {
                        searchTextLowerCase = "";
                        GrabberActivity.this.refreshList();
                        return true;
                    }
                });

                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {

                        searchTextLowerCase = TextUtils.isEmpty(newText) ? "" : newText.toLowerCase();
                        GrabberActivity.this.refreshList();
                        return true;
                    }


                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        searchTextLowerCase = TextUtils.isEmpty(query) ? "" : query.toLowerCase();
                        GrabberActivity.this.refreshList();
                        return true;
                    }
                });
                EditText editText = (EditText) mSearchView.findViewById(idm.internet.download.manager.adm.lite.R.id.search_src_text);
                Integer color = DownloadUtils.getSettings(getApplicationContext()).getSearchTextColor();
                if (color != null) {
                    DownloadUtils.setCursorColor(editText, color);
                }
                try {
                    if (activeColor != null) {
                        ImageView v = (ImageView) mSearchView.findViewById(idm.internet.download.manager.adm.lite.R.id.search_close_btn);
                        if (v != null) {
                            v.setColorFilter(activeColor);
                        }
                        if (editText != null) {
                            editText.setHint(getString(R.string.search_file_names));
                            editText.setTextColor(activeColor);
                            // Masking with 0x80ffffff caps the hint's alpha at half. Example:
                            // 0xFFFF0000 becomes 0x80FF0000, the same red at half opacity.
                            editText.setHintTextColor(activeColor & 0x80ffffff);
                        }
                    }
                } catch (Throwable e1) {
                    //ignore
                }

                // Without the inner text field the hint is set on the SearchView itself.
                if (editText == null) {
                    mSearchView.setQueryHint(getString(R.string.search_file_names));
                }
            }
        }


        return true;
    }

    /**
     * Saves pending settings, cancels queued probes, clears page and capture state and shuts the
     * pool down so no probe keeps running after the activity is gone.
     */
    @Override
    public void onDestroy() {
        open = false;
        saveTypeSelectionAndFilterInfo();
        cancelAllRequests();
        super.onDestroy();
        capturedUrlList.clear();

        try {
            mCapturedUrl.clear();
            if (mExecutorService != null) {
                mExecutorService.shutdownNow();
            }
        } catch (Throwable e1) {
            //ignore
        }
    }

    /**
     * Choosing a new sort order marks settings dirty, stores the order in grabberFilterInfo,
     * creating it when needed, and re-sorts the current list without re-filtering.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.action_sort_group) {
            item.setChecked(true);
            SortOrder sortOrder = getSortIdFromMenuId(item.getItemId());
            if (this.sortId != sortOrder) {
                if (grabberFilterInfo == null) {
                    grabberFilterInfo = new ColorScheme();
                }
                dirty.set(true);
                grabberFilterInfo.setSortId(sortOrder.getValue());
                this.sortId = sortOrder;
                adapter.sortList();
            }
        } else if (item.getItemId() == R.id.action_filter) {
            // Size filter dialog with MB and KB units. Any stored unit other than "KB" shows as
            // MB, and zero sizes leave their field blank. On OK both sizes are parsed with 0 as
            // fallback, stored, and the list is rebuilt.
            View dialogView = getLayoutInflater().inflate(R.layout.grabber_filter_dialog, null, false);

            final EditText minSize = (EditText) dialogView.findViewById(R.id.min_size);
            final EditText maxSize = (EditText) dialogView.findViewById(R.id.max_size);
            final MaterialBetterSpinner minSizeUnit = (MaterialBetterSpinner) dialogView.findViewById(R.id.min_size_unit);
            final MaterialBetterSpinner maxSizeUnit = (MaterialBetterSpinner) dialogView.findViewById(R.id.max_size_unit);
            final Integer textColor = DownloadUtils.getSettings(getApplicationContext()).getDialogTextColor();
            final ArrayAdapter<String> adapterSize = new SpinnerArrayAdapter(this, textColor, new ArrayList<String>());
            adapterSize.add("MB");
            adapterSize.add("KB");
            minSizeUnit.setAdapter(adapterSize);

            final ArrayAdapter<String> adapterSize1 = new SpinnerArrayAdapter(this, textColor, new ArrayList<String>());
            adapterSize1.add("MB");
            adapterSize1.add("KB");
            maxSizeUnit.setAdapter(adapterSize1);
            if (grabberFilterInfo != null && grabberFilterInfo.getMinSize() > 0) {
                minSize.setText(DownloadUtils.formatDecimal(grabberFilterInfo.getMinSize(), true));
            }
            if (grabberFilterInfo != null && grabberFilterInfo.getMaxSize() > 0) {
                maxSize
                        .setText(DownloadUtils.formatDecimal(grabberFilterInfo.getMaxSize(), true));
            }

            minSizeUnit
                    .setText(DownloadUtils.isSameValue(grabberFilterInfo != null ? grabberFilterInfo.getMinUnit() : null, "KB") ? "KB" : "MB");
            maxSizeUnit
                    .setText(DownloadUtils.isSameValue(grabberFilterInfo != null ? grabberFilterInfo.getMaxUnit() : null, "KB") ? "KB" : "MB");
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(getString(R.string.filter) + "!").cancelable(false)
                    .negativeText(getString(R.string.action_cancel)).positiveText(getString(R.string.action_ok)).customView(dialogView, true);
            builder.onPositive((fi1, yh) -> {
                if (grabberFilterInfo == null) {
                    grabberFilterInfo = new ColorScheme();
                }
                dirty.set(true);
                grabberFilterInfo.setMinSize(DownloadUtils.parseSize(minSize.getText(), 0D));
                grabberFilterInfo.setMaxSize(DownloadUtils.parseSize(maxSize.getText(), 0D));
                grabberFilterInfo.setMinUnit(minSizeUnit.getText().toString());
                grabberFilterInfo.setMaxUnit(maxSizeUnit.getText().toString());
                refreshList();
            });
            builder.show();
        } else if (item.getItemId() == R.id.action_number_thread) {
            if (btnGrab.isFlipped()) {
                DownloadUtils.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                return true;
            }
            new MaterialDialog.Builder(this).title(item.getTitle()).cancelable(false).autoDismiss(false)
                    .negativeText(getString(R.string.action_cancel)).positiveText(getString(R.string.action_ok))
                    .inputType(InputType.TYPE_CLASS_NUMBER).input(null,
                    String.valueOf(DownloadUtils.getSettings(getApplicationContext()).getThreadCountLimit()), false,
                    (fi1, input) -> {
                    }).onNegative((fi1, yh) -> fi1.dismiss()).onPositive((fi1, yh) -> {
                try {
                    final int threadCount = DownloadUtils.parseInt(fi1.getInputEditText().getText(), 0);
                    if (threadCount <= 0) {
                        throw new Exception(getString(R.string.please_enter_valid_x, getString(R.string.number).toLowerCase()));
                    }
                    if (threadCount != DownloadUtils.getSettings(getApplicationContext()).getThreadCountLimit()) {
                        DownloadUtils.getSettings(getApplicationContext()).setThreadCountLimit(threadCount, true);
                        getExecutorService(threadCount);
                    }
                    fi1.dismiss();
                } catch (Throwable e1) {
                    DownloadUtils.showError(GrabberActivity.this, e1.getMessage());
                }
            }).show();
        } else if (item.getItemId() == R.id.action_export_links) {
            if (btnGrab.isFlipped()) {
                DownloadUtils.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                return true;
            }
            new MaterialDialog.Builder(this).cancelable(false).autoDismiss(false).title(item.getTitle())
                    .items(TextUtils.concat(getString(R.string.export_all_download_links), " (", String.valueOf(adapter.getItemCountReal()), ")"),
                            TextUtils.concat(getString(R.string.export_only_selected_download_links), " (", String.valueOf(adapter.getSelectedItemCount()), ")"),
                            TextUtils.concat(getString(R.string.export_all_processed_links), " (", String.valueOf(mCapturedUrl.getProcessedLinkCountForGrabber()), ")")
                    )
                    .itemsCallbackSingleChoice(0, (fi1, view, which, text) -> true)
                    .negativeText(R.string.action_cancel)
                    .positiveText(R.string.export)
                    .neutralText(idm.internet.download.manager.adm.lite.R.string.copy)
                    .onNegative((fi1, yh) -> fi1.dismiss())
                    .onNeutral((fi1, yh) -> {
                        if (fi1.getSelectedIndex() == 2) {
                            StringBuilder builder = new StringBuilder();
                            int count = 0;
                            for (String link : mCapturedUrl.getProcessedLinksForGrabber()) {
                                if (!TextUtils.isEmpty(link)) {
                                    if (builder.length() > 0) {
                                        builder.append("\n");
                                    }
                                    builder.append(link);
                                    count++;
                                }
                            }
                            if (count > 0) {
                                if (DownloadUtils.copyToClipboard(this, builder)) {
                                    DownloadUtils.showMessage(this, getString(R.string.x_links_copied, count));
                                } else {
                                    DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
                                }
                            } else {
                                DownloadUtils.showError(this, getString(R.string.no_link_found));
                            }
                        } else {
                            final boolean allLinks = fi1.getSelectedIndex() != 1;
                            if (adapter.hasLinksForExport(allLinks)) {
                                final List<RemoteFile> items;
                                if (allLinks) {
                                    items = adapter.getRealValues();
                                } else {
                                    items = adapter.getSelectedItems();
                                }
                                StringBuilder builder = new StringBuilder();
                                int count = 0;
                                for (RemoteFile dataInfo : items) {
                                    final String link = dataInfo.getUrl(false);
                                    if (!TextUtils.isEmpty(link)) {
                                        if (builder.length() > 0) {
                                            builder.append("\n");
                                        }
                                        builder.append(link);
                                        count++;
                                    }
                                }
                                if (count > 0) {
                                    if (DownloadUtils.copyToClipboard(this, builder)) {
                                        DownloadUtils.showMessage(this, getString(R.string.x_download_links_copied, count));
                                    } else {
                                        DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
                                    }
                                } else {
                                    DownloadUtils.showError(this, getString(R.string.no_download_link_export));
                                }
                            } else {
                                DownloadUtils.showError(this, getString(R.string.no_download_link_export));
                            }
                        }
                        fi1.dismiss();
                    })
                    .onPositive((fi1, yh) -> {
                        if (fi1.getSelectedIndex() == 2) {
                            if (mCapturedUrl.getProcessedLinkCountForGrabber() > 0) {
                                startActivityForResult(
                                        new Intent(GrabberActivity.this, FolderPicker.class).putExtra("type",
                                                140).putExtra("extra_data", String.valueOf(fi1.getSelectedIndex())),
                                        144);
                            } else {
                                DownloadUtils.showError(this, getString(R.string.no_link_found));
                            }
                        } else {
                            final boolean allLinks = fi1.getSelectedIndex() != 1;
                            if (adapter.hasLinksForExport(allLinks)) {
                                startActivityForResult(
                                        new Intent(GrabberActivity.this, FolderPicker.class).putExtra("type",
                                                140).putExtra("extra_data", String.valueOf(fi1.getSelectedIndex())),
                                        144);
                            } else {
                                DownloadUtils.showError(this, getString(R.string.no_download_link_export));
                            }
                        }
                        fi1.dismiss();
                    })
                    .show();
        }
        return true;
    }

    /**
     * The grabber never reports a data-usage limit being exceeded for its probes.
     */
    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return false;
    }

    @Override
    public void onConnecting() {}

    @Override
    public void onM3u8Connected(List<M3u8Segment> segments, long length, int pageId, String url, int level, int primaryLevel) {}

    /**
     * Handles each finished probe. A returned page source during a running grab is parsed for the
     * next level through its node in the tree. A probe still in mQueue, with a code other than
     * 107, is counted, filtered and, when its code is 103, listed. List changes are posted to the
     * main thread. The grab ends here once the queue is empty and the page task is done.
     */
    @Override
    public void onResponse(String source, int pageId, int taskId, int errorCode, String proxyError, String url,
                           String audioUrl, String referer1, String fileName, String contentType, long length, boolean resume, String currentDate, String otherInfo,
                           List<M3u8Segment> segmentList, String userAgent, boolean isFile, String encoding, int level, int redirection, int orientation, String proxy,
                           boolean isHidden, String videoId, String title) {
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                if (isDestroyed()) {
                    return;
                }
            } else if (destroyed()) {
                return;
            }
            if (!TextUtils.isEmpty(source) && btnGrab.isFlipped()) {
                CapturedPage sourceLinkInfo = capturedUrlList.get(pageId);
                if (sourceLinkInfo != null) {
                    processDocument(DownloadUtils.getHost(sourceLinkInfo.getUrl()),
                            getUrlLevelBasedOnLevel(sourceLinkInfo, url, level),
                            level + 1, url, source, null);
                }
            }
            // mQueue.remove returning null means the probe was already removed, for example by
            // cancelAllRequests, so it is neither counted nor listed.
            if (mQueue.remove(taskId) != null && errorCode != 107) {
                responseCount.incrementAndGet();
                updateProgress();
                if (useProxy && (errorCode == 124 || errorCode == 125 || errorCode == 126)) {
                    this.proxyError = proxyError;
                }
                boolean shouldAdd = true;
                // Extensions come from the text after the last dot, lowercased. Example:
                // "app.min.JS" gives ".js" and is not listed, as are IGNORED_EXTENSIONS and page,
                // script or style content types.
                if (!DownloadUtils.isNullOrEmpty(fileName) && fileName.contains(".")) {
                    String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
                    if (DownloadUtils.IGNORED_EXTENSIONS.contains(extension) || extension.equals(".js") || extension.equals(".css") || extension.equals(".mjs")) {
                        shouldAdd = false;
                    }
                }
                if (shouldAdd && !DownloadUtils.isNullOrEmpty(contentType)
                        && (contentType.contains("text/html")
                        || contentType.contains("application/javascript")
                        || contentType.contains("text/javascript")
                        || contentType.contains("text/css"))) {
                    shouldAdd = false;
                }
                // Only code 103 keeps the URL registered; any other outcome unregisters it.
                if (errorCode != 103) {
                    mCapturedUrl.removeResource(url);
                }
                if (shouldAdd && errorCode == 103) {
                    int fileType = DownloadUtils.getFileType(fileName, contentType);
                    // Each segment becomes its own entry. Its part URLs, including resolved ones,
                    // are registered and removed from the download list, so the parts do not also
                    // appear as separate files.
                    if (segmentList != null && segmentList.size() > 0) {
                        for (final M3u8Segment segment : segmentList) {
                            final AtomicBoolean existed = new AtomicBoolean(false);
                            final RemoteFile linkInfo = mCapturedUrl.addDownloadLink2(segment.getBaseUrl(false), segment.getAudioUrl(false), referer1,
                                    segment.getFileName(), "", segment.getContentType(), segment.getTotalSize(), segment.isResumable(),
                                    currentDate, otherInfo, segment.getThreads(), segment.isHls(), userAgent, segment.isTsStream(),
                                    segment.isTsConversionEnabled(), -1, redirection, orientation, segment.isEncrypted(), proxy,
                                    segment.isNoAudio(), segment.hasSeparateAudio(), segment.getDuration(), segment.getBaseOffset(),
                                    segment.getStartByte(), isHidden, existed, segment.isEncrypted(),
                                    segment.isEncryptedOrMerged(), !segment.isHls(), segment.getVariantId(), segment.getExtra(),
                                    segment.getSourceUrl(), segment.getGroup(), segment.isLive(), title, null);
                            if (linkInfo != null) {
                                linkInfo.setFileType(fileType);
                                linkInfo.setExtension(DownloadUtils.getExtension(segment.getFileName(), true));
                                linkInfo.setRequestId(pageId);
                                for (ThreadInfo threadInfo : segment.getThreads()) {
                                    mCapturedUrl.addResourceRaw(threadInfo.getUrl());
                                    mCapturedUrl.removeDownloadLink(threadInfo.getUrl());
                                    if (!TextUtils.isEmpty(threadInfo.getUriResoluted())) {
                                        mCapturedUrl.addResourceRaw(threadInfo.getUriResoluted());
                                        mCapturedUrl.removeDownloadLink(threadInfo.getUriResoluted());
                                    }
                                }
                                // Segment entries are checked against the size filter by estimated
                                // size here; type filtering is applied when refreshList rebuilds
                                // the list.
                                if (grabberFilterInfo != null) {
                                    if (!DownloadUtils.isInSizeRange(grabberFilterInfo.getMinSize(), grabberFilterInfo.getMinUnit(), grabberFilterInfo.getMaxSize(), grabberFilterInfo.getMaxUnit(), segment.getEstimatedSize())) {
                                        continue;
                                    }
                                }
                                // The existing row index is looked up before posting, and the post
                                // either replaces that row or appends a new one, so a URL already
                                // listed is updated instead of duplicated.
                                final int index = existed.get() ? adapter.getExistingIndex(linkInfo) : -1;
                                mMainHandler.post(() -> {
                                    if (existed.get() && index != -1) {
                                        adapter.update(index, linkInfo);
                                    } else {
                                        adapter.add(linkInfo);
                                    }
                                });
                            }
                        }
                    } else {
                        final AtomicBoolean existed = new AtomicBoolean(false);
                        final RemoteFile linkInfo = mCapturedUrl.addDownloadLink2(url, audioUrl, referer1, fileName,
                                null, contentType, length, resume, currentDate, otherInfo, null,
                                false, userAgent, false, false, -1, redirection, orientation, false, proxy,
                                false, false, 0.0, 0L, 0L, isHidden, existed,
                                false, false, false, null, null, null, videoId, false, title, null);

                        if (linkInfo != null) {
                            linkInfo.setFileType(fileType);
                            linkInfo.setExtension(DownloadUtils.getExtension(fileName, true));
                            linkInfo.setRequestId(pageId);
                            // A plain file appears at once only when it passes the type checkboxes
                            // and the size filter; it stays in mCapturedUrl either way, so
                            // refreshList can show it later if the filters change.
                            if (isValidContentType(fileType, linkInfo.getExtension()) && (grabberFilterInfo == null || DownloadUtils.isInSizeRange(grabberFilterInfo.getMinSize(), grabberFilterInfo.getMinUnit(), grabberFilterInfo.getMaxSize(), grabberFilterInfo.getMaxUnit(), length))) {
                                final int index = existed.get() ? adapter.getExistingIndex(linkInfo) : -1;
                                mMainHandler.post(() -> {
                                    if (existed.get() && index != -1) {
                                        adapter.update(index, linkInfo);
                                    } else {
                                        adapter.add(linkInfo);
                                    }
                                });
                            }
                        }
                    }
                }
                // grabberRunning stops an empty queue from ending the grab while GrabberTask is
                // still fetching pages that may queue more probes.
                if (mQueue.size() == 0 && !grabberRunning.get()) {
                    mMainHandler.post(() -> {
                        btnGrab.setFlipped(false);

                        btnGrab.setText(R.string.grab);
                        if (!refreshList()) {
                            adapter.sortList();
                        }
                        MyAppCompatActivity.setVisibility(loading, View.INVISIBLE);
                        MyAppCompatActivity.setVisibility(progress_text, View.GONE);
                        toggleOptions(cbAll.isChecked(), cbCustom.isChecked(), false);
                        if (useProxy && mCapturedUrl.getDownloadLinkCount() == 0 && !TextUtils.isEmpty(GrabberActivity.this.proxyError)) {
                            DownloadUtils.showError(this, GrabberActivity.this.proxyError);
                            GrabberActivity.this.proxyError = null;
                        }
                    });
                }
            } else if (mQueue.size() == 0 && !grabberRunning.get()) {
                mMainHandler.post(() -> {
                    btnGrab.setFlipped(false);

                    btnGrab.setText(R.string.grab);
                    if (!refreshList()) {
                        adapter.sortList();
                    }
                    MyAppCompatActivity.setVisibility(loading, View.INVISIBLE);
                    MyAppCompatActivity.setVisibility(progress_text, View.GONE);
                    toggleOptions(cbAll.isChecked(), cbCustom.isChecked(), false);
                });
            }
        } catch (Throwable e1) {
            //ignore
        }
    }

    /**
     * Records the unfetched resource URLs in mCapturedUrl and, when they are same-origin, sets its
     * split audio/video flag.
     */
    @Override
    public void onResourcesNotFetched(int pageId, Set<String> resourceUrls, boolean sameOrigin) {
        try {
            if (resourceUrls != null && resourceUrls.size() > 0) {
                if (sameOrigin) {
                    mCapturedUrl.setHasSplitAudioVideo(true);
                }
                for (final String str : resourceUrls) {
                    mCapturedUrl.addResourceRaw(str);
                }
            }
        } catch (Throwable e1) {
            //ignore
        }
    }

    @Override
    public void onConnected(String url, String fileName, String referer1, long startPosition, long length, boolean isResumable,
                            String etag, int channels, String mime, String location, ArrayList<ThreadInfo> threadInfos,
                            boolean isManualResume, String currentDate, int resolution, String userAgent, int pageId, int taskId, String referer2, boolean backup,
                            double version, boolean rangeNotSupported, boolean isEncryptedStream, boolean hasSplitVideoAudio,
                            int responseCode, String sourceForBlob, String key, boolean lazyEncryption, String identifier, String ftpFile) {}

    @Override
    public void onConnectFailed(DownloadError error, final int pageId, final long taskId) {}

    @Override
    public void onCreateFile(final long fileSize, final long downloadJobId) {}

    @Override
    public void onConnectTorrent(String magnetLink) {}

    @Override
    public void onConnectCanceled() {}

    @Override
    public void onConnectPaused() {}

    /**
     * The grabber never treats the battery as low, so probes are not held back.
     */
    @Override
    public boolean isLowBattery(Context context) {
        return false;
    }

    /**
     * Makes a new pool when none exists, the old one is shut down or terminated, or a positive
     * count is given; any old pool gets shutdownNow first. A positive count sets the thread count,
     * otherwise 20 is used. Example: count 0 with a live pool returns it unchanged, count 5
     * replaces it with 5 threads.
     */
    private ExecutorService getExecutorService(int count) {
        if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated() || count > 0) {
            try {
                if (mExecutorService != null) {
                    mExecutorService.shutdownNow();
                }
            } catch (Throwable e) {
                //ignore
            }
            if (count > 0) {
                mExecutorService = Executors.newFixedThreadPool(count);
            } else {
                mExecutorService = Executors.newFixedThreadPool(20);
            }
        }
        return mExecutorService;
    }

    /**
     * Static with a weak reference so the background work does not hold the activity; each step
     * re-reads the reference.
     */
    public static class GrabberTask extends BackgroundTask<Void> {

        /**
         * Passed to every fetchPage call; onCancelled cancels whatever call it holds at that
         * moment.
         */
        private final AtomicReference<HttpCall> callAtomicReference = new AtomicReference<>();
        private final WeakReference<GrabberActivity> activityWeakReference;

        public GrabberTask(GrabberActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onError(Throwable e) {
            DownloadUtils.showError(activityWeakReference.get(), e.getMessage());
        }

        /**
         * Resets the progress counters, marks the page phase running, flips the button to Stop,
         * shows progress, switches every option box with (true, true, true) and rebuilds the list.
         */
        @Override
        public void onPreExecute() {
            if (activityWeakReference.get() == null) {
                return;
            }
            activityWeakReference.get().requestCount.set(0);
            activityWeakReference.get().responseCount.set(0);
            activityWeakReference.get().grabberRunning.set(true);
            activityWeakReference.get().btnGrab.setFlipped(true);
            activityWeakReference.get().btnGrab.setText(R.string.stop);
            MyAppCompatActivity.setVisibility(activityWeakReference.get().loading, View.VISIBLE);
            MyAppCompatActivity.setVisibility(activityWeakReference.get().progress_text, View.VISIBLE);
            activityWeakReference.get().toggleOptions(true, true, true);
            activityWeakReference.get().refreshList();
        }

        /**
         * Saves settings, then for each root page without children uses its given source, with
         * escaped slashes undone, or fetches it. The page and each unique frame or iframe source
         * are fetched and each source is handed to processDocument at level 1 under the same root
         * node. Every step stops when the button flag clears, and any exception ends the loop
         * quietly.
         */
        @Override
        public Void doInBackground() {
            Document doc = null;
            try {
                activityWeakReference.get().saveTypeSelectionAndFilterInfo();
                for (Map.Entry<Integer, CapturedPage> pageParent : activityWeakReference.get().capturedUrlList.entrySet()) {
                    Map<String, String> iframeList = null;
                    if (pageParent.getValue().getChildren().size() == 0) {
                        if (!activityWeakReference.get().btnGrab.isFlipped()) {
                            return null;
                        }
                        if (!TextUtils.isEmpty(pageParent.getValue().getSource())) {
                            pageParent.getValue().setSource(pageParent.getValue().getSource().replace("\\/", "/"));
                        } else {
                            final AtomicInteger errorCode = new AtomicInteger(0);
                            final StringBuilder headResponse = new StringBuilder();
                            activityWeakReference.get().requestCount.incrementAndGet();
                            activityWeakReference.get().updateProgress();
                            // Counts as a request before fetching so progress shows the pending
                            // page fetch.
                            String source = DownloadUtils.fetchPage(pageParent.getValue().getUrl(),
                                    null, null,
                                    activityWeakReference.get().useProxy, 100000, activityWeakReference.get().mUserAgent, null, null,
                                    errorCode, headResponse, callAtomicReference, true, null);

                            if (!TextUtils.isEmpty(source)) {
                                pageParent.getValue().setSource(source.replace("\\/", "/"));
                                activityWeakReference.get().responseCount.incrementAndGet();
                                activityWeakReference.get().updateProgress();
                                if (!activityWeakReference.get().btnGrab.isFlipped()) {
                                    return null;
                                }
                            } else if (activityWeakReference.get().useProxy && (errorCode.get() == 124 || errorCode.get() == 125 || errorCode.get() == 126)) {
                                activityWeakReference.get().proxyError = headResponse;
                                return null;
                            } else {
                                // A page that gave no source becomes a one-link page pointing at
                                // itself, so its URL is still probed as a possible file.
                                pageParent.getValue().setSource(String.format(Locale.ROOT, ANCHOR_HTML, pageParent.getValue().getUrl()));
                            }
                        }
                        doc = TextUtils.isEmpty(pageParent.getValue().getSource()) ? null : Jsoup.parse(pageParent.getValue().getSource());
                        if (doc != null) {
                            doc.setBaseUri(pageParent.getValue().getUrl());
                            ArrayList<Element> dataList = doc.select("iframe");
                            dataList.addAll(doc.select("frame"));
                            iframeList = new HashMap<>(dataList.size());
                            for (Element e1 : dataList) {
                                try {
                                    final String src = e1.attr("src");
                                    if (DownloadUtils.isNullOrEmpty(src)) {
                                        continue;
                                    }
                                    final String foundUrl = UrlResolver.resolveUrl(pageParent.getValue().getUrl(), src);
                                    // Frames are keyed by resolved URL, so a frame repeated on the
                                    // page is fetched once.
                                    if (iframeList.containsKey(foundUrl)) {
                                        continue;
                                    }
                                    if (!activityWeakReference.get().btnGrab.isFlipped()) {
                                        return null;
                                    }
                                    final AtomicInteger errorCode = new AtomicInteger(0);
                                    final StringBuilder headResponse = new StringBuilder();
                                    activityWeakReference.get().requestCount.incrementAndGet();
                                    activityWeakReference.get().updateProgress();
                                    String source = DownloadUtils.fetchPage(foundUrl,
                                            null, null,
                                            activityWeakReference.get().useProxy, 100000, activityWeakReference.get().mUserAgent, null, null,
                                            errorCode, headResponse, callAtomicReference, true, null);
                                    if (TextUtils.isEmpty(source)) {
                                        if (activityWeakReference.get().useProxy && (errorCode.get() == 124 || errorCode.get() == 125 || errorCode.get() == 126)) {
                                            activityWeakReference.get().proxyError = headResponse;
                                            return null;
                                        }
                                        // An unfetchable frame becomes a one-link page around its
                                        // raw src.
                                        source = String.format(Locale.ROOT, ANCHOR_HTML, src);
                                    } else {
                                        source = source.replace("\\/", "/");
                                    }
                                    iframeList.put(foundUrl, source);
                                    activityWeakReference.get().responseCount.incrementAndGet();
                                    activityWeakReference.get().updateProgress();
                                    if (!activityWeakReference.get().btnGrab.isFlipped()) {
                                        return null;
                                    }
                                } catch (Throwable e2) {
                                    // ignore
                                }
                            }
                        }
                    }
                    final String host = DownloadUtils.getHost(pageParent.getValue().getUrl());
                    activityWeakReference.get().processDocument(host, pageParent.getValue(), 1, pageParent.getValue().getUrl(), pageParent.getValue().getSource(), doc);

                    if (iframeList != null) {
                        for (Map.Entry<String, String> pageEntry : iframeList.entrySet()) {
                            activityWeakReference.get().processDocument(host, pageParent.getValue(), 1, pageEntry.getKey(), pageEntry.getValue(), null);
                        }
                        iframeList.clear();
                    }
                }
            } catch (Throwable e) {
                //ignore
            }
            return null;
        }

        /**
         * Cancels the in-flight page fetch and ends the page phase. The UI is reset here only when
         * no probes remain; otherwise the last onResponse resets it.
         */
        @Override
        public void onCancelled(Void result, Throwable error) {
            super.onCancelled(result, error);
            final HttpCall call = callAtomicReference.get();
            if (call != null) {
                call.cancel();
            }
            callAtomicReference.set(null);
            if (activityWeakReference.get() == null) {
                return;
            }
            activityWeakReference.get().grabberRunning.set(false);
            if (activityWeakReference.get().mQueue.size() == 0) {
                activityWeakReference.get().btnGrab.setFlipped(false);
                activityWeakReference.get().btnGrab.setText(R.string.grab);
                MyAppCompatActivity.setVisibility(activityWeakReference.get().loading, View.INVISIBLE);
                MyAppCompatActivity.setVisibility(activityWeakReference.get().progress_text, View.GONE);
                activityWeakReference.get().toggleOptions(activityWeakReference.get().cbAll.isChecked(), activityWeakReference.get().cbCustom.isChecked(), false);
            }
        }

        /**
         * Ends the page phase; if no probes are queued, for example when nothing new was found,
         * nothing else will finish the grab, so the button, progress, options and any proxy error
         * are handled here.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activityWeakReference.get() == null) {
                return;
            }
            activityWeakReference.get().grabberRunning.set(false);
            if (activityWeakReference.get().mQueue.size() == 0) {
                activityWeakReference.get().btnGrab.setFlipped(false);

                activityWeakReference.get().btnGrab.setText(R.string.grab);
                MyAppCompatActivity.setVisibility(activityWeakReference.get().loading, View.INVISIBLE);
                MyAppCompatActivity.setVisibility(activityWeakReference.get().progress_text, View.GONE);
                activityWeakReference.get().toggleOptions(activityWeakReference.get().cbAll.isChecked(), activityWeakReference.get().cbCustom.isChecked(), false);
                if (activityWeakReference.get().useProxy && activityWeakReference.get().mCapturedUrl.getDownloadLinkCount() == 0 && !TextUtils.isEmpty(activityWeakReference.get().proxyError)) {
                    DownloadUtils.showError(activityWeakReference.get(), activityWeakReference.get().proxyError);
                    activityWeakReference.get().proxyError = null;
                }
            }
        }
    }

    /**
     * Adapter over the found entries, with a placeholder at position 0 for the header. Running
     * totals for the header counters are updated by add, addAll, update and replace instead of
     * being recomputed from scratch.
     */
    public abstract class LinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_HOLDER_HEADER = 1;
        private static final int VIEW_HOLDER_ITEM_FULLNAME = 2;

        private List<RemoteFile> values;
        /**
         * Set once any listed entry is m3u8 or has no known length, so the total is labelled
         * approximate; only replace clears it.
         */
        private boolean approxSize;
        private int disableColor = 0;
        /**
         * Sum of getLengthOrApproxLength over every listed entry, selected or not.
         */
        private long totalFileSize = 0L;
        private boolean fullFileName = false;

        public LinkAdapter(final List<RemoteFile> values, boolean fullFileName) {
            this.values = values;
            this.fullFileName = fullFileName;
            if (DownloadUtils.getSettings(GrabberActivity.this).isColorEnabled()) {
                Integer colorAccent = DownloadUtils.getSettings(GrabberActivity.this).getColorAccent();
                disableColor = DownloadUtils.computeDisableColor(DownloadUtils.getSettings(GrabberActivity.this).getColorBase(), colorAccent, DownloadUtils.getSettings(GrabberActivity.this).getColorText());
            } else {
                disableColor = ContextCompat.getColor(GrabberActivity.this, R.color.cccccc);
            }
        }

        public abstract View getHeaderView(LayoutInflater inflater, ViewGroup parent);

        /**
         * Counts from 1 so the header placeholder is never included.
         */
        private int getSelectedItemCount() {
            int count = 0;
            for (int i1 = 1; i1 < getItemCount(); i1++) {
                if (getItem(i1).isSelected()) {
                    count++;
                }
            }
            return count;
        }

        private long getSelectedItemSize() {
            long selectedItemSize = 0;
            for (int i1 = 1; i1 < getItemCount(); i1++) {
                RemoteFile item = getItem(i1);
                if (item.isSelected()) {
                    selectedItemSize += item.getLengthOrApproxLength();
                }
            }
            return selectedItemSize;
        }

        /**
         * Hides the empty message, appends the entry, folds its size into the totals and notifies
         * just the new row.
         */
        public void add(final RemoteFile TASK) {
            MyAppCompatActivity.setVisibility(noRecords, View.GONE);
            values.add(TASK);
            totalFileSize += TASK.getLengthOrApproxLength();
            if (TASK.isM3u8() || TASK.getLength() <= 0) {
                approxSize = true;
            }
            setSelectedCount();
            notifyItemInserted(values.size() - 1);
        }

        public void addAll(Collection<RemoteFile> values) {
            int position = getItemCount();
            this.values.addAll(values);
            for (RemoteFile linkInfo : values) {
                totalFileSize += linkInfo.getLengthOrApproxLength();
                if (linkInfo.isM3u8() || linkInfo.getLength() <= 0) {
                    approxSize = true;
                }
            }
            setSelectedCount();
            notifyItemRangeInserted(position, values.size());
        }

        /**
         * Linear search by non-display URL from position 1; -1 means not listed. onResponse calls
         * it before posting to decide between update and add.
         */
        public int getExistingIndex(RemoteFile linkInfo) {
            for (int i1 = 1; i1 < values.size(); i1++) {
                if (DownloadUtils.isSameValue(values.get(i1).getUrl(false), linkInfo.getUrl(false))) {
                    return i1;
                }
            }
            return -1;
        }

        public RemoteFile getItem(int index) {
            return values.get(index);
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Entries excluding the header placeholder.
         */
        public int getItemCountReal() {
            return values.size() - 1;
        }

        /**
         * Position 0 is the header; other rows use the full-name layout when that mode is on, else
         * the default type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_HOLDER_HEADER;
            } else if (fullFileName) {
                return VIEW_HOLDER_ITEM_FULLNAME;
            }
            return super.getItemViewType(position);
        }

        /**
         * A subList view backed by values, so it reflects later changes to the list.
         */
        public List<RemoteFile> getRealValues() {
            return values.subList(1, values.size());
        }

        /**
         * Walks from the end, so the result is in reverse display order. Example: with rows 1 and
         * 3 selected, it returns [row 3, row 1].
         */
        public List<RemoteFile> getSelectedItems() {
            final List<RemoteFile> items = new ArrayList<>();
            for (int i1 = getItemCount() - 1; i1 > 0; i1--) {
                if (getItem(i1).isSelected()) {
                    items.add(getItem(i1));
                }
            }
            return items;
        }

        public boolean hasLinksForExport(final boolean allOrSelected) {
            if (allOrSelected) {
                return (getItemCountReal() > 0);
            } else {
                for (int i1 = getItemCount() - 1; i1 > 0; i1--) {
                    if (getItem(i1).isSelected()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The header holder is not a ViewHolder and is skipped; FullNameViewHolder extends
         * ViewHolder, so both row layouts bind the same way.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder itemHolder, int position) {
            if (itemHolder instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) itemHolder;
                final RemoteFile linkInfo = values.get(position);
                holder.name.setText(linkInfo.getFileName());
                holder.icon.setImageDrawable(getResources().getDrawable(AppUtils.getFileIcon(linkInfo.getFileType(),
                        isDarkTheme(), false, false)));
                if (linkInfo.getType() == RemoteFile.Type.SUBTITLE) {
                    MyAppCompatActivity.setVisibility(holder.no_audio, View.GONE);
                } else if (linkInfo.isHasNoAudio()) {
                    MyAppCompatActivity.setText(holder.no_audio, R.string.no_audio);
                    MyAppCompatActivity.setVisibility(holder.no_audio, View.VISIBLE);
                } else if (linkInfo.isHasSplitAudioVideo()) {
                    MyAppCompatActivity.setText(holder.no_audio, R.string.experimental);
                    MyAppCompatActivity.setVisibility(holder.no_audio, View.VISIBLE);
                } else {
                    MyAppCompatActivity.setVisibility(holder.no_audio, View.GONE);
                }
                // Unknown length shows "~" and an approximation from the thread infos when there
                // is one, else "unknown"; a known length gets "~" only when the entry has parts.
                // Example: 10 MB with 12 parts shows "~10 MB" plus a parts line; with no parts
                // just the size.
                final int partCount = linkInfo.getPartCount();
                if (linkInfo.getLength() <= 0) {
                    final long approxLength = linkInfo.getApproxLengthFromThreadInfo();
                    if (approxLength > 0) {
                        holder.size.setText(TextUtils.concat("~", DownloadUtils.formatSizeWithPrecision(false, approxLength, 1), "\n", getString(R.string.n_parts, partCount)));
                    } else {
                        holder.size.setText(partCount > 0 ? TextUtils.concat(getString(R.string.unknown), "\n", getString(R.string.n_parts, partCount)) : getString(R.string.unknown));
                    }
                } else {
                    holder.size.setText(partCount > 0 ? TextUtils.concat("~", DownloadUtils.formatSizeWithPrecision(false, linkInfo.getLength(), 1), "\n", getString(R.string.n_parts, partCount)) : DownloadUtils.formatSizeWithPrecision(false, linkInfo.getLength(), 1));
                }

                holder.select.setChecked(linkInfo.isSelected());
                holder.link.setText(linkInfo.getUrl(true));
                // Preview is usable only for video, audio and image entries, matching the types
                // the preview click handler acts on.
                if (linkInfo.getType() == RemoteFile.Type.VIDEO || linkInfo.getType() == RemoteFile.Type.AUDIO || linkInfo.getType() == RemoteFile.Type.IMAGE) {
                    holder.preview.setEnabledColor(true, disableColor);
                    holder.preview.setClickable(true);
                    holder.preview.setFocusable(true);
                } else {
                    holder.preview.setEnabledColor(false, disableColor);
                    holder.preview.setClickable(false);
                    holder.preview.setFocusable(false);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_HOLDER_HEADER) {
                // setupHeaderView inflates once, so every header holder wraps the same view.
                return new HeaderHolder(getHeaderView(inflater, parent));
            }
            if (viewType == VIEW_HOLDER_ITEM_FULLNAME) {
                return new FullNameViewHolder(inflater.inflate(R.layout.grabber_link_row_full_name, parent, false));
            }
            return new ViewHolder(inflater.inflate(R.layout.grabber_link_row, parent, false));
        }

        /**
         * Removes and re-inserts the header element so it stays at position 0, resets both totals
         * and the approximate flag, adds the new entries and shows the empty message when none
         * remain.
         */
        public void replace(final Collection<RemoteFile> value) {
            final RemoteFile head = values.remove(0);
            values.clear();
            values.add(head);
            totalFileSize = 0L;
            approxSize = false;
            if (value != null) {
                values.addAll(value);
                for (RemoteFile linkInfo : value) {
                    totalFileSize += linkInfo.getLengthOrApproxLength();
                    if (linkInfo.isM3u8() || linkInfo.getLength() <= 0) {
                        approxSize = true;
                    }
                }
            }
            setSelectedCount();
            MyAppCompatActivity.setVisibility(noRecords, getItemCountReal() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        /**
         * Full refresh because every row's checkbox may change.
         */
        public void selectAll(boolean select) {
            for (int i1 = 1; i1 < getItemCount(); i1++) {
                getItem(i1).setSelected(select);
            }
            setSelectedCount();
            MyAppCompatActivity.setVisibility(noRecords, getItemCountReal() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        public void setFullFileName(boolean isChecked) {
            if (fullFileName != isChecked) {
                fullFileName = isChecked;
                notifyDataSetChanged();
            }
        }

        /**
         * Both text views are null until the header is built, so each is checked first. The size
         * line reads "selected / total" and adds the approximate note once approxSize is set.
         */
        public void setSelectedCount() {
            if (total_selected != null) {
                total_selected.setText(getString(R.string.total_selected, getSelectedItemCount(), getItemCountReal()));
            }
            if (total_size != null) {
                if (approxSize) {
                    total_size.setText(TextUtils.concat(getString(R.string.total_size), "(", getString(R.string.approx), "): ", DownloadUtils.formatSize(false, getSelectedItemSize()), "/", DownloadUtils.formatSize(false, totalFileSize)));
                } else {
                    total_size.setText(TextUtils.concat(getString(R.string.total_size), ": ", DownloadUtils.formatSize(false, getSelectedItemSize()), "/", DownloadUtils.formatSize(false, totalFileSize)));
                }
            }
        }

        /**
         * Sorting the subList sorts the backing list in place while leaving the header at position
         * 0.
         */
        public void sortList() {
            if (values.size() > 1) {
                if (sortId == SortOrder.DEFAULT) {
                    try {
                        Collections.sort(values.subList(1, values.size()), new RemoteFileComparator(SortOrder.DEFAULT));
                    } catch (Throwable e) {
                        //ignore
                    }
                } else {
                    try {
                        Collections.sort(values.subList(1, values.size()), new RemoteFileComparator(sortId));
                    } catch (Throwable e) {
                        //ignore
                    }
                }
            }
            MyAppCompatActivity.setVisibility(noRecords, getItemCountReal() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        /**
         * Adjusts the total by the difference between the two sizes instead of re-summing.
         * Example: replacing a 100-byte entry with a 250-byte one adds 150.
         */
        public void update(int position, RemoteFile linkInfo) {
            RemoteFile oldInfo = values.get(position);
            values.set(position, linkInfo);
            totalFileSize += linkInfo.getLengthOrApproxLength() - oldInfo.getLengthOrApproxLength();
            if (linkInfo.isM3u8() || linkInfo.getLength() <= 0) {
                approxSize = true;
            }
            setSelectedCount();
            notifyItemChanged(position);
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {
            public HeaderHolder(View view) {
                super(view);
            }
        }

        public class FullNameViewHolder extends ViewHolder {

            public FullNameViewHolder(final View view) {
                super(view);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public TextView size;
            public TextView no_audio;
            public TextView link;
            public ImageView icon;
            public CheckBox select;
            public EImageView preview;

            public ViewHolder(final View itemLayoutView) {
                super(itemLayoutView);
                name = itemLayoutView.findViewById(R.id.name);
                size = itemLayoutView.findViewById(R.id.size);
                no_audio = itemLayoutView.findViewById(R.id.no_audio);
                no_audio.setTextColor(Color.parseColor(DownloadUtils.getAccentColorHex(GrabberActivity.this)));
                link = itemLayoutView.findViewById(R.id.link);
                icon = itemLayoutView.findViewById(R.id.icon);
                select = itemLayoutView.findViewById(R.id.select);
                preview = itemLayoutView.findViewById(R.id.preview);
                name.setSelected(true);

                // Tapping a row toggles its selection and refreshes the counters. A stale adapter
                // position falls back to a full refresh.
                itemView.setOnClickListener(view -> {
                    try {
                        final int index = getAdapterPosition();
                        if (index >= 0 && index < values.size()) {
                            final RemoteFile item = values.get(index);
                            item.setSelected(!item.isSelected());
                            setSelectedCount();
                            notifyItemChanged(index);
                        } else {
                            notifyDataSetChanged();
                        }
                    } catch (Throwable e) {
                        //ignore
                    }
                });
                // Long press offers copying the entry's display URL to the clipboard.
                itemView.setOnLongClickListener(view -> {
                    final int index = getAdapterPosition();
                    if (index >= 0 && index < values.size()) {
                        final RemoteFile item = values.get(index);
                        final PopupMenu popup = new PopupMenu(GrabberActivity.this, view);
                        popup.getMenu().add(1, 1, 1, getString(R.string.copy_link_clipboard));
                        popup.setOnMenuItemClickListener(item1 -> {
                            if (item1.getItemId() == 1) {
                                if (DownloadUtils.copyToClipboard(getApplicationContext(), item.getUrl(true))) {
                                    DownloadUtils.showMessage(getApplicationContext(), getString(R.string.download_link_copied));
                                } else {
                                    DownloadUtils.showError(getApplicationContext(), getString(R.string.download_link_not_copied));
                                }
                            }
                            return true;
                        });
                        popup.show();

                    } else {
                        notifyDataSetChanged();
                    }
                    return true;
                });

                // Images open the media preview; split audio/video entries that are not MPD offer
                // separate video and audio streaming; other video or audio entries stream
                // directly, with the audio flag set for audio.
                preview.setOnClickListener(view -> {
                    int index = getAdapterPosition();
                    if (index >= 0 && index < values.size()) {
                        RemoteFile item = values.get(index);
                        if (item.getType() == RemoteFile.Type.IMAGE) {
                            DownloadDialogs.showMediaPreview(GrabberActivity.this, false, item.getUrl(true), DownloadUtils.valueOrDefault(item.getReferer1(), item.getReferer2()), item.getCookies(), item.getUserAgent(), item.getResolution(), item.getAdditionalHeadersMap(), false, true, null, false, useProxy);
                        } else if (item.isHasSplitAudioVideo() && !item.isMpd()) {
                            final PopupMenu popup = new PopupMenu(GrabberActivity.this, view);
                            getMenuInflater().inflate(R.menu.captured_download_row, popup.getMenu());
                            // The shared row menu is reused with every item hidden except the two
                            // stream actions, which are retitled for video and audio.
                            popup.getMenu().findItem(R.id.action_preview).setVisible(false);
                            popup.getMenu().findItem(R.id.action_preview_audio).setVisible(false);
                            popup.getMenu().findItem(R.id.action_download).setVisible(false);
                            popup.getMenu().findItem(R.id.action_delete).setVisible(false);
                            popup.getMenu().findItem(R.id.action_copy_link).setVisible(false);
                            popup.getMenu().findItem(R.id.action_show_link).setVisible(false);
                            final MenuItem menuStream = popup.getMenu().findItem(R.id.action_stream);
                            final MenuItem menuAudioStream = popup.getMenu().findItem(R.id.action_stream_audio);
                            menuStream.setVisible(true);
                            menuAudioStream.setVisible(true);
                            menuStream.setTitle(TextUtils.concat(getString(R.string.action_stream), " ", getString(R.string.video)));
                            menuAudioStream.setTitle(TextUtils.concat(getString(R.string.action_stream), " ", getString(R.string.audio)));
                            popup.setOnMenuItemClickListener(item1 -> {
                                if (item1.getItemId() == R.id.action_stream) {
                                    DownloadUtils.streamMedia(GrabberActivity.this,
                                            item.getUrlForPreviewAndStreaming(), item.getFileType(), item.getContentType(), DownloadUtils.valueOrDefault(item.getReferer1(), item.getReferer2()), item.getCookies(), item.getUserAgent(), item.getAdditionalHeadersMap(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), false);
                                } else if (item1.getItemId() == R.id.action_stream_audio) {
                                    DownloadUtils.streamMedia(GrabberActivity.this,
                                            item.getAudioUri(true), item.getFileType(), item.getContentType(), DownloadUtils.valueOrDefault(item.getReferer1(), item.getReferer2()), item.getCookies(), item.getUserAgent(), item.getAdditionalHeadersMap(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), true);
                                }
                                return false;
                            });
                            popup.show();
                        } else if (item.getType() == RemoteFile.Type.VIDEO || item.getType() == RemoteFile.Type.AUDIO) {
                            DownloadUtils.streamMedia(GrabberActivity.this,
                                    item.getUrl(true), item.getFileType(), item.getContentType(), DownloadUtils.valueOrDefault(item.getReferer1(), item.getReferer2()), item.getCookies(), item.getUserAgent(), item.getAdditionalHeadersMap(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), (item.getType() == RemoteFile.Type.AUDIO));

                        }
                    } else {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
