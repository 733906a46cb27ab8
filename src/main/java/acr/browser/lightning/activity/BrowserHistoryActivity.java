/*
 * Shows the browser history as a selectable list and lets the user search, filter by date, sort,
 * limit, open, copy, share and delete entries. Each reload goes through initiateLoad, which
 * replaces any running LoadDataTask; the task fills originalValues once from HistoryDatabase,
 * filters and sorts it in memory when it holds the whole history, and hands the rows to
 * onDataLoaded, which feeds HistoryAdapter. The activity fields lastSearchString, lastSort,
 * lastLimit, lastStartDate and lastEndDate hold the current query and are passed to each load. Row
 * icons come from iconCache, which LoadDataTask fills on its first run and getIcon reads while
 * binding.
 */
package acr.browser.lightning.activity;

import app.download.DialogTaskHost;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.database.HistoryRecord;
import acr.browser.lightning.utils.WebUtils;
import acr.browser.lightning.view.ESearchView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.RadioButton;

import com.aspsine.multithreaddownload.StringPair;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.TextDrawable;
import app.download.AppUtils;
import app.download.FilterResetListener;
import app.download.SnackbarUtils;
import app.download.NameComparator;
import app.download.DeleteResetListener;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.StartDateClickListener;
import app.download.KeyValuePair;
import com.squareup.otto.Bus;
import app.download.DeleteStartDateClickListener;
import app.download.BackgroundTask;
import app.download.DatePickerDialog;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class BrowserHistoryActivity extends MyAppCompatActivity {
    /**
     * Injected in onCreate before the first load; LoadDataTask reads it for records and counts,
     * and the delete paths write through it.
     */
    @Inject
    public HistoryDatabase mHistoryDatabase;
    /**
     * Receives the open-in-tab events that openTab posts.
     */
    @Inject public Bus mEventBus;
    private Toolbar toolbar;
    private RecyclerView list;
    private View loading;
    /**
     * Created in onCreate; most menu actions and the task callbacks go through it, so it must
     * exist before any load finishes.
     */
    private HistoryAdapter adapter;
    /**
     * Records keyed by id, in the order the database returned them. Null means nothing is loaded
     * yet or the cache was dropped after a clear-all, which makes the next LoadDataTask query the
     * database again and show the spinner.
     */
    private LinkedHashMap<Long, HistoryRecord> originalValues;
    private TextView record_count;
    /**
     * Null until the user first searches; LoadDataTask turns null into an empty query.
     */
    private String lastSearchString;
    /**
     * Sort code: 0 date newest first, 1 date oldest first, 2 title descending, 3 title ascending,
     * as mapped in onOptionsItemSelected.
     */
    private int lastSort;
    /**
     * Zero or negative means no limit; the limit dialog maps "All" to 0.
     */
    private int lastLimit;
    /**
     * Millisecond bounds of the date filter; 0 means that side is open.
     */
    private long lastStartDate;
    private long lastEndDate;
    /**
     * Fallback icon built in loadIconCacheIfEmpty, used when getIcon finds neither a domain entry
     * nor a first-character entry.
     */
    private Drawable defaultIcon;
    /**
     * Keys are full domains, their prefixed variants, short-name keys ending in ".co." or ".com.",
     * and single lowercase letters and digits; see getIcon for the lookup order.
     */
    private final Map<String, Drawable> iconCache = new HashMap<>(40);
    /**
     * Only the most recent load; initiateLoad cancels the previous one before replacing it.
     */
    private LoadDataTask task;
    /**
     * Circle backgrounds behind a row icon for unselected and selected rows, loaded once in
     * onCreate and shared by all rows.
     */
    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    /**
     * Request code of the share chooser, matched in onActivityResult.
     */
    private static final int INTENT_SHARE_TEXT = 1;
    /**
     * Total number of records in the history table as last read by LoadDataTask, lowered on
     * deletes and reset to 0 after a clear-all. When it equals originalValues.size(), the cached
     * map is the whole history and loads are filtered in memory.
     */
    private int historyCount = 0;

    /**
     * Asks for confirmation, then deletes the given records in the background and removes them
     * from the list. The selection flag picks the prompt text and tells the adapter to clear the
     * multi-selection afterwards.
     */
    @SuppressWarnings("ConstantConditions")
    private void deleteHistory(final Collection<KeyValuePair<Integer, HistoryRecord>> records, final boolean selection) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm).cancelable(false)
                .content(selection ? R.string.q_delete_selected_records : R.string.q_delete_this_record)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> new LoadingTask<Void>(BrowserHistoryActivity.this) {
                    // Deletes by id in batches: the set is flushed once it reaches 100 ids. For
                    // 250 records the database is called with 100, 100 and then the remaining 50
                    // ids.
                    @Override
                    public Void doInBackground() throws Throwable {
                        final Set<String> ids = new HashSet<>(records.size());
                        for (KeyValuePair<Integer, HistoryRecord> pair : records) {
                            ids.add(String.valueOf(pair.getValue().getId()));
                            if (ids.size() > 99) {
                                mHistoryDatabase.deleteHistoryItems(ids);
                                ids.clear();
                            }
                        }
                        // Deletes whatever is left after the last full batch.
                        mHistoryDatabase.deleteHistoryItems(ids);
                        return null;
                    }

                    // Keeps historyCount and the list in step with the database so the in-memory
                    // filter path in LoadDataTask still sees a matching count.
                    @Override
                    public void onSuccess2(final Void result) throws Exception {
                        DownloadUtils.showToast(BrowserHistoryActivity.this, getString(R.string.success_action));
                        historyCount -= records.size();
                        // The adapter also drops each record from originalValues, so the cached
                        // map shrinks together with historyCount.
                        adapter.remove(records, selection);
                        updateRecordText();
                    }
                }.execute())
                .show();
    }

    /**
     * Joins the URLs of the given records, one per line, and copies them to the clipboard. The
     * selection is cleared only when the copy succeeded, so a failed copy leaves the user's
     * selection in place.
     */
    private void copyHistoryLink(final Collection<KeyValuePair<Integer, HistoryRecord>> iterator) {
        StringBuilder builder = new StringBuilder();
        for (KeyValuePair<Integer, HistoryRecord> pair : iterator) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(pair.getValue().getUrl());
        }
        if (!DownloadUtils.copyToClipboard(this, builder)) {
            DownloadUtils.showErrorToast(this, getString(R.string.unable_to_copy_text));
        } else {
            DownloadUtils.showToast(this, getString(R.string.message_link_copied));
            adapter.clearSelection();
        }

    }

    /**
     * Builds the same newline-separated URL list as copyHistoryLink and hands it to the system
     * share chooser; the selection is cleared later in onActivityResult.
     */
    private void shareHistory(final Collection<KeyValuePair<Integer, HistoryRecord>> iterator) {
        StringBuilder builder = new StringBuilder();
        for (KeyValuePair<Integer, HistoryRecord> pair : iterator) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(pair.getValue().getUrl());
        }
        shareText(builder.toString());
    }

    /**
     * Opens every given record in a new normal tab, in the background when the flag is set.
     */
    @SuppressWarnings("ConstantConditions")
    private void openHistoryNewTab(final Collection<KeyValuePair<Integer, HistoryRecord>> iterator, final boolean background) {
        openTab(iterator, BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB, background);
    }

    /**
     * Opens every given record in a new incognito tab in the foreground.
     */
    @SuppressWarnings("ConstantConditions")
    private void openHistoryIncognitoTab(final Collection<KeyValuePair<Integer, HistoryRecord>> iterator) {
        openTab(iterator, BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO, false);
    }

    /**
     * Sends the URL and title of each record to the browser over the event bus, marked as coming
     * from history, and then closes this screen; the receiving side decides how the tabs are
     * opened.
     */
    @SuppressWarnings("ConstantConditions")
    private void openTab(final Collection<KeyValuePair<Integer, HistoryRecord>> iterator,
                         final BrowserEvents.OpenUrlInNewTab.Location location,
                         final boolean openInBackgroundTab) {
        ArrayList<StringPair> values = new ArrayList<>(iterator.size());
        for (KeyValuePair<Integer, HistoryRecord> pair : iterator) {
            values.add(new StringPair(pair.getValue().getUrl(), pair.getValue().getTitle()));
        }
        mEventBus.post(new BrowserEvents.OpenUrlInNewTab(values, location).setFromHistory(true).setOpenInBackgroundTab(openInBackgroundTab));
        finish();
    }

    /**
     * Picks the drawable for a row from iconCache. Lookup order: exact domain; for a miss, the
     * part up to and including the last dot if it ends in ".co." or ".com."; then the lowercase
     * first character; otherwise defaultIcon. Example: "google.co.in" misses directly, its cut
     * "google.co." was registered for the bundled icon and hits; "example.org" falls back to the
     * entry for "e". Fallback results are not written back to the cache.
     */
    private Drawable getIcon(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return defaultIcon;
        }
        Drawable icon = iconCache.get(domain);
        if (icon == null) {
            // For "yahoo.co.jp" n points at the last dot, so the substring below is "yahoo.co.",
            // keeping the trailing dot that matches the keys built in addDomainIconsToCache.
            int n = domain.lastIndexOf('.');
            if (n != -1) {
                String topLevelDomain = domain.substring(0, n + 1);
                if ((topLevelDomain.endsWith(".co.") || topLevelDomain.endsWith(".com."))) {
                    icon = iconCache.get(topLevelDomain);
                    if (icon != null) {
                        return icon;
                    }
                }
            }
            // Domains starting with a letter or digit hit one of the text icons added in
            // loadIconCacheIfEmpty; any other first character falls through to defaultIcon.
            icon = iconCache.get(String.valueOf(domain.charAt(0)).toLowerCase());
            if (icon == null) {
                return defaultIcon;
            }
        }
        return icon;
    }

    /**
     * Fills iconCache once per activity: bundled icons for known sites, text icons per letter and
     * digit, then icons saved as files for domains seen in originalValues. It runs from
     * LoadDataTask.doInBackground after originalValues is set, so downloaded icons are only found
     * for records present at that first fill; the cache is emptied in onDestroy.
     */
    private void loadIconCacheIfEmpty() {
        if (iconCache.size() == 0) {
            final int size = DownloadUtils.dpToPx(20);
            defaultIcon = new TextDrawable("--", Color.BLACK, size);
            // Prefer Bundled Google Icons
            addDomainIconsToCache("google.com", "google", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_google));
            // Passing null as the short name registers only the domain and its prefixed forms,
            // without the ".co." and ".com." variants.
            addDomainIconsToCache("accounts.google.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_google));
            addDomainIconsToCache("play.google.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_google_play));
            addDomainIconsToCache("appgallery.huawei.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_appgallery_huawei));
            addDomainIconsToCache("drive.google.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_google_drive));

            // Prefer Bundled YouTube, Baidu, Facebook, Yahoo, Wikipedia, etc Icons
            addDomainIconsToCache("youtube.com", "youtube", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_youtube));
            addDomainIconsToCache("accounts.youtube.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_youtube));
            addDomainIconsToCache("baidu.com", "baidu", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_baidu));
            addDomainIconsToCache("facebook.com", "facebook", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_facebook));
            addDomainIconsToCache("yahoo.com", "yahoo", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_yahoo));
            addDomainIconsToCache("search.yahoo.com", "yahoo", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_yahoo));
            addDomainIconsToCache("yahoo.co.jp", "yahoo", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_yahoo_jp));
            addDomainIconsToCache("search.yahoo.co.jp", "yahoo", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_yahoo_jp));
            addDomainIconsToCache("wikipedia.org", "wikipedia", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_wikipedia));
            addDomainIconsToCache("weibo.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_weibo));
            addDomainIconsToCache("weibo.cn", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_weibo));
            addDomainIconsToCache("reddit.com", "reddit", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_reddit));
            addDomainIconsToCache("microsoft.com", "microsoft", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_microsoft));
            addDomainIconsToCache("apple.com", "apple", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_apple));
            addDomainIconsToCache("vk.com", "vk", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_vk));
            addDomainIconsToCache("instagram.com", "instagram", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_instagram));
            addDomainIconsToCache("twitch.tv", "twitch", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_twitch));
            addDomainIconsToCache("bing.com", "bing", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_bing));
            addDomainIconsToCache("twitter.com", "twitter", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_twitter));
            addDomainIconsToCache("pinterest.com", "pinterest", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_pinterest));
            addDomainIconsToCache("flipkart.com", "flipkart", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_flipkart));
            addDomainIconsToCache("amazon.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_amazon));
            addDomainIconsToCache("amazon.in", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_amazon));
            addDomainIconsToCache("ask.com", "ask", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_ask));
            addDomainIconsToCache("duckduckgo.com", "duckduckgo", ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_duckduckgo));
            addDomainIconsToCache("yandex.ru", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_yandex_ru));
            addDomainIconsToCache("yandex.com", null, ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.favicon_yandex));

            // Prefer generic text based Icons
            iconCache.put("a", new TextDrawable("A", Color.parseColor("#4CAF50"), size));
            iconCache.put("b", new TextDrawable("B", Color.parseColor("#E91E63"), size));
            iconCache.put("c", new TextDrawable("C", Color.parseColor("#9C27B0"), size));
            iconCache.put("d", new TextDrawable("D", Color.parseColor("#673AB7"), size));
            iconCache.put("e", new TextDrawable("E", Color.parseColor("#3F51B5"), size));
            iconCache.put("f", new TextDrawable("F", Color.parseColor("#009688"), size));
            iconCache.put("g", new TextDrawable("G", Color.parseColor("#795548"), size));
            iconCache.put("h", new TextDrawable("H", Color.parseColor("#4CAF50"), size));
            iconCache.put("i", new TextDrawable("I", Color.parseColor("#E91E63"), size));
            iconCache.put("j", new TextDrawable("J", Color.parseColor("#9C27B0"), size));
            iconCache.put("k", new TextDrawable("K", Color.parseColor("#673AB7"), size));
            iconCache.put("l", new TextDrawable("L", Color.parseColor("#3F51B5"), size));
            iconCache.put("m", new TextDrawable("M", Color.parseColor("#009688"), size));
            iconCache.put("n", new TextDrawable("N", Color.parseColor("#795548"), size));
            iconCache.put("o", new TextDrawable("O", Color.parseColor("#4CAF50"), size));
            iconCache.put("p", new TextDrawable("P", Color.parseColor("#E91E63"), size));
            iconCache.put("q", new TextDrawable("Q", Color.parseColor("#9C27B0"), size));
            iconCache.put("r", new TextDrawable("R", Color.parseColor("#673AB7"), size));
            iconCache.put("s", new TextDrawable("S", Color.parseColor("#3F51B5"), size));
            iconCache.put("t", new TextDrawable("T", Color.parseColor("#009688"), size));
            iconCache.put("u", new TextDrawable("U", Color.parseColor("#795548"), size));
            iconCache.put("v", new TextDrawable("V", Color.parseColor("#4CAF50"), size));
            iconCache.put("w", new TextDrawable("W", Color.parseColor("#E91E63"), size));
            iconCache.put("x", new TextDrawable("X", Color.parseColor("#9C27B0"), size));
            iconCache.put("y", new TextDrawable("Y", Color.parseColor("#673AB7"), size));
            iconCache.put("z", new TextDrawable("Z", Color.parseColor("#3F51B5"), size));
            iconCache.put("0", new TextDrawable("0", Color.parseColor("#009688"), size));
            iconCache.put("1", new TextDrawable("1", Color.parseColor("#795548"), size));
            iconCache.put("2", new TextDrawable("2", Color.parseColor("#4CAF50"), size));
            iconCache.put("3", new TextDrawable("3", Color.parseColor("#E91E63"), size));
            iconCache.put("4", new TextDrawable("4", Color.parseColor("#9C27B0"), size));
            iconCache.put("5", new TextDrawable("5", Color.parseColor("#673AB7"), size));
            iconCache.put("6", new TextDrawable("6", Color.parseColor("#3F51B5"), size));
            iconCache.put("7", new TextDrawable("7", Color.parseColor("#009688"), size));
            iconCache.put("8", new TextDrawable("8", Color.parseColor("#795548"), size));
            iconCache.put("9", new TextDrawable("9", Color.parseColor("#795548"), size));
            // Use Downloaded Icons as the Last Preference
            // Add similar Cache Entries to aid search fallback in getIcon(String)
            if (originalValues != null) {
                // Icon files are looked up in the app cache directory under the hash of the URL
                // host plus ".png", and under the hash of the record domain when that file is
                // missing and the two hashes differ. Entries already in the cache, including
                // bundled ones, are skipped so they keep priority.
                final File path = getCacheDir();
                int pathHash;
                int domainHash;
                File f;
                Bitmap bitmap;
                for (HistoryRecord record : originalValues.values()) {
                    // A record with a bad URL or an undecodable file is skipped on its own; the
                    // loop goes on with the next record.
                    try {
                        if (TextUtils.isEmpty(record.getDomain())) {
                            continue;
                        }
                        if (iconCache.containsKey(record.getDomain())) {
                            continue;
                        }
                        Uri uri = Uri.parse(record.getUrl());
                        if (uri.getHost() == null) {
                            continue;
                        }
                        pathHash = uri.getHost().hashCode();
                        domainHash = record.getDomain().hashCode();
                        f = new File(path, pathHash + ".png");
                        // When the host and the stored domain are the same string the hashes
                        // match, so the second lookup would only repeat the first.
                        if (!f.exists() && domainHash != pathHash) {
                            f = new File(path, domainHash + ".png");
                        }
                        if (f.exists()) {
                            bitmap = BitmapFactory.decodeFile(f.getPath());
                            if (bitmap != null) {
                                // Registered with the prefixed variants as well, so a later row
                                // for "m." plus the same domain also gets this icon.
                                addDomainIconsToCache(record.getDomain(), null, new BitmapDrawable(bitmap));
                            }
                        }
                    } catch (Throwable e) {

                    }
                }
            }
        }
    }

    /**
     * Stores one icon under the domain and its "m.", "in.", "mobile." and "amp." forms. With a
     * short name it also stores "<name>.co." and "<name>.com." and their "m.", "mobile." and
     * "amp." forms, which are the keys getIcon builds from country domains; for "google" that
     * covers "google.co.jp" and "google.com.au". Later calls for the same key overwrite the
     * earlier icon.
     */
    private void addDomainIconsToCache(final String domain, final String shortTLD, final Drawable icon) {
        iconCache.put(domain, icon);
        iconCache.put("m." + domain, icon);
        iconCache.put("in." + domain, icon);
        iconCache.put("mobile." + domain, icon);
        iconCache.put("amp." + domain, icon);
        if (!TextUtils.isEmpty(shortTLD)) {
            iconCache.put(shortTLD + ".co.", icon);
            iconCache.put("m." + shortTLD + ".co.", icon);
            iconCache.put("mobile." + shortTLD + ".co.", icon);
            iconCache.put("amp." + shortTLD + ".co.", icon);
            iconCache.put(shortTLD + ".com.", icon);
            iconCache.put("m." + shortTLD + ".com.", icon);
            iconCache.put("mobile." + shortTLD + ".com.", icon);
            iconCache.put("amp." + shortTLD + ".com.", icon);
        }
    }

    /**
     * Starts a fresh load with the given query; only scroll2Top true makes the list jump to its
     * first row when the data arrives. The running task is cancelled first, and its onCancelled
     * clears its weak reference, so its callbacks no longer reach this activity.
     */
    private void initiateLoad(final String query, final long startDate, final long endDate,
                              final int sort, final int limit, final boolean scroll2Top) {
        if (task != null) {
            task.cancel();
        }
        task = new LoadDataTask(BrowserHistoryActivity.this, query, startDate, endDate, sort, limit, scroll2Top);
        task.execute();
    }

    /**
     * Date picker for the start date of the filter dialog. The chosen date is written into the
     * AtomicInteger holders shared with the dialog and shown in the text view; reset sets all
     * three to 0, which the dialog reads as no start date. Without a stored date the picker opens
     * one month before today.
     */
    public void showFilterStartDatePicker(final AtomicInteger lastStartYear, final AtomicInteger lastStartMonth,
                                          final AtomicInteger lastStartDay, final TextView tvStartText, final View vRemoveStartDate) {
        final DatePickerDialog dateDialog = new DatePickerDialog()
                .setResetText(getString(R.string.reset))
                .setCancelable(true);
        dateDialog.setListener(new DatePickerDialog.Listener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                lastStartYear.set(year);
                lastStartMonth.set(month);
                lastStartDay.set(dayOfMonth);
                setDateText(tvStartText, R.string.start_date_x, DownloadUtils.createCalendar(year, month, dayOfMonth));
            }

            @Override
            public void onReset(DatePickerDialog dialog) {
                lastStartYear.set(0);
                lastStartMonth.set(0);
                lastStartDay.set(0);
                setDateText(tvStartText, R.string.start_date_x, null);
            }
        });

        // The year holder doubles as a flag: 0 means no date chosen.
        if (lastStartYear.get() > 0) {
            dateDialog.setDate(lastStartYear.get(), lastStartMonth.get(), lastStartDay.get());
        } else {
            Calendar startDate = Calendar.getInstance();
            startDate.add(MONTH, -1);
            dateDialog.setDate(startDate.get(YEAR), startDate.get(MONTH), startDate.get(DAY_OF_MONTH));
        }
        dateDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
    }

    /**
     * Clears both start and end dates held by the filter dialog and shows "N/A" for both; the
     * dialog applies nothing until OK is pressed.
     */
    public void resetFilterDates(final AtomicInteger lastStartYear, final AtomicInteger lastStartMonth, final AtomicInteger lastStartDay,
                                 final AtomicInteger lastEndYear, final AtomicInteger lastEndMonth, final AtomicInteger lastEndDay,
                                 final TextView tvStartText, final TextView tvEndText, final MaterialDialog dialog, final DialogAction which) {
        lastStartYear.set(0);
        lastStartMonth.set(0);
        lastStartDay.set(0);
        lastEndYear.set(0);
        lastEndMonth.set(0);
        lastEndDay.set(0);
        setDateText(tvStartText, R.string.start_date_x, null);
        setDateText(tvEndText, R.string.end_date_x, null);
    }

    /**
     * Same picker flow as showFilterStartDatePicker, used for the start date of the clear-history
     * dialog.
     */
    public void showDeleteStartDatePicker(final AtomicInteger lastStartYear, final AtomicInteger lastStartMonth,
                                          final AtomicInteger lastStartDay, final TextView tvStartText, final View vRemoveStartDate) {
        final DatePickerDialog dateDialog = new DatePickerDialog()
                .setResetText(getString(R.string.reset))
                .setCancelable(true);
        dateDialog.setListener(new DatePickerDialog.Listener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                lastStartYear.set(year);
                lastStartMonth.set(month);
                lastStartDay.set(dayOfMonth);
                setDateText(tvStartText, R.string.start_date_x, DownloadUtils.createCalendar(year, month, dayOfMonth));
            }

            @Override
            public void onReset(DatePickerDialog dialog) {
                lastStartYear.set(0);
                lastStartMonth.set(0);
                lastStartDay.set(0);
                setDateText(tvStartText, R.string.start_date_x, null);
            }
        });

        if (lastStartYear.get() > 0) {
            dateDialog.setDate(lastStartYear.get(), lastStartMonth.get(), lastStartDay.get());
        } else {
            Calendar startDate = Calendar.getInstance();
            startDate.add(MONTH, -1);
            dateDialog.setDate(startDate.get(YEAR), startDate.get(MONTH), startDate.get(DAY_OF_MONTH));
        }
        dateDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
    }

    /**
     * Clears both dates of the clear-history dialog and shows "N/A" for each, which turns the
     * clear into one without date bounds.
     */
    public void resetDeleteDates(final AtomicInteger lastStartYear, final AtomicInteger lastStartMonth, final AtomicInteger lastStartDay,
                                 final AtomicInteger lastEndYear, final AtomicInteger lastEndMonth, final AtomicInteger lastEndDay,
                                 final TextView tvStartText, final TextView tvEndText, final MaterialDialog dialog, final DialogAction which) {
        lastStartYear.set(0);
        lastStartMonth.set(0);
        lastStartDay.set(0);
        lastEndYear.set(0);
        lastEndMonth.set(0);
        lastEndDay.set(0);
        setDateText(tvStartText, R.string.start_date_x, null);
        setDateText(tvEndText, R.string.end_date_x, null);
    }

    /**
     * Back first leaves multi-select mode; only with nothing selected does it close the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Injection must happen before initialize and the first load because LoadDataTask reads
     * mHistoryDatabase. Sort and limit come from the saved settings; the search and date fields
     * are still empty at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_browser_history);
        initialize();

        adapter = new HistoryAdapter(new ArrayList<>());
        // The adapter starts with an empty list and is filled by onDataLoaded once the first
        // LoadDataTask finishes.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        lastSort = DownloadUtils.getSettings(this).getSortOrder();
        lastLimit = DownloadUtils.getSettings(this).getLimit();
        normalDrawable = ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.selected_circle_light);
        selectedDrawable = ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.selected_circle_selection);
        // First load; originalValues is still null here, so the task reads the database and shows
        // the loading indicator.
        initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
    }

    /**
     * Binds the toolbar, list, record count and loading views and sets up the back arrow, which
     * like onBackPressed clears the selection before it closes the screen.
     */
    private void initialize() {
        toolbar = findViewById(R.id.toolbar);
        list = findViewById(R.id.list);
        record_count = findViewById(R.id.record_count);
        loading = findViewById(R.id.progressWheel);
        toolbar.setTitle(getString(R.string.action_history));
        // A failure to install the toolbar as the action bar is ignored; the toolbar itself is
        // still configured below.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                if (adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception e) {
                DownloadUtils.showToast(BrowserHistoryActivity.this, e.getMessage());
            }
        });
    }

    /**
     * Builds the toolbar menu, tints icons from the settings, checks the current sort entry and
     * wires the search view. Search, expand and collapse all reload only when the query really
     * changes, and each returns early while ESearchView reports a programmatic collapse, which
     * toggleMultiSelect sets around its own expand and collapse calls.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_browser_history, menu);
        AppUtils.tintMenuIcons(menu);
        Integer color = DownloadUtils.getSettings(getApplicationContext()).getIconTint();
        if (color != null) {
            AppUtils.tintMenuItem(menu.findItem(R.id.action_search), color, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_select_all), color, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_share), color, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete), color, true);
        }
        // With no custom color and a light theme, the secondary menu items get a separate fixed
        // tint.
        if (DownloadUtils.getSettings(getApplicationContext()).getCustomColor() == null && !isDarkTheme()) {
            Integer color1 = DownloadUtils.makeColor(0.54f, 0, 0, 0);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_filter), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_sort), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_limit), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_new_tab), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_background_tab), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_new_incognito_tab), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_copy), color1, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete_all), color1, true);
        }

        // Same mapping of sort codes to menu entries as onOptionsItemSelected; any unknown code
        // shows as newest first.
        if (lastSort == 2) {
            menu.findItem(R.id.name_desc).setChecked(true);
        } else if (lastSort == 3) {
            menu.findItem(R.id.name_asc).setChecked(true);
        } else if (lastSort == 1) {
            menu.findItem(R.id.date_asc).setChecked(true);
        } else {
            menu.findItem(R.id.date_desc).setChecked(true);
        }
        Integer iconTint = DownloadUtils.getSettings(getApplicationContext()).getIconTint();
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        Integer textTint = DownloadUtils.getSettings(getApplicationContext()).getTextTint();
        if (textTint != null) {
            DownloadUtils.setCursorTint(searchInput, textTint);
        }
        if (iconTint != null) {
            try {
                ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(iconTint);
                }
                if (searchInput != null) {
                    searchInput.setTextColor(iconTint);
                    // Masking with 0x80ffffff keeps the color and caps alpha at 0x80, so the hint
                    // is a faded version of the text color; 0xFF000000 becomes 0x80000000.
                    searchInput.setHintTextColor(iconTint & 0x80ffffff);
                }
            } catch (Throwable ignored) {

            }
        }
        if (searchInput != null) {
            searchInput.setHint(R.string.hint_search);
            if (iconTint == null) {
                searchInput.setHintTextColor(searchInput.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Each keystroke that changes the query starts a new load; initiateLoad cancels the
            // one still running.
            @Override
            public boolean onQueryTextChange(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Collapsing the search drops the query and reloads only when a query was set.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem p1) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }

            // Expanding the search also clears any stored query before the user types.
            @Override
            public boolean onMenuItemActionExpand(MenuItem p1) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Handles the toolbar: sort entries, the limit and filter dialogs, actions on the current
     * selection, and clear history. It always reports the item as handled.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Any entry in the sort group that is not one of the three listed maps to 0, newest first.
        // The new order is saved to settings and, unlike the other reloads, scrolls the list back
        // to the top.
        if (item.getGroupId() == R.id.action_sort_group) {
            int o;
            if (item.getItemId() == R.id.date_asc) {
                o = 1;
            } else if (item.getItemId() == R.id.name_desc) {
                o = 2;
            } else if (item.getItemId() == R.id.name_asc) {
                o = 3;
            } else {
                o = 0;
            }
            item.setChecked(!item.isChecked());
            if (o != lastSort) {
                lastSort = o;
                DownloadUtils.getSettings(BrowserHistoryActivity.this).setSortOrder(lastSort, true);
                initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, true);
            }
        } else if (item.getItemId() == R.id.action_limit) {
            // The limit dialog pre-checks the radio button matching lastLimit; a value that is
            // none of the fixed ones and above 0 shows as custom with its number filled in.
            View view = getLayoutInflater().inflate(R.layout.dialog_browser_history_limit, null);
            final RadioButton rb100 = view.findViewById(R.id.rb100);
            final RadioButton rb500 = view.findViewById(R.id.rb500);
            final RadioButton rb1000 = view.findViewById(R.id.rb1000);
            final RadioButton rb5000 = view.findViewById(R.id.rb5000);
            final RadioButton rb10000 = view.findViewById(R.id.rb10000);
            final RadioButton rbAll = view.findViewById(R.id.rbAll);
            final RadioButton rbCustom = view.findViewById(R.id.rbCustom);
            final EditText edCount = view.findViewById(R.id.edCount);
            if (lastLimit == 100) {
                rb100.setChecked(true);
            } else if (lastLimit == 500) {
                rb500.setChecked(true);
            } else if (lastLimit == 1000) {
                rb1000.setChecked(true);
            } else if (lastLimit == 5000) {
                rb5000.setChecked(true);
            } else if (lastLimit == 10000) {
                rb10000.setChecked(true);
            } else if (lastLimit <= 0) {
                rbAll.setChecked(true);
            } else {
                rbCustom.setChecked(true);
            }
            if (rbCustom.isChecked()) {
                edCount.setText(String.valueOf(lastLimit));
                edCount.setEnabled(true);
            }
            rbCustom.setOnCheckedChangeListener((compoundButton, b) -> edCount.setEnabled(b));
            new MaterialDialog.Builder(BrowserHistoryActivity.this)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .title(item.getTitle())
                    .customView(view, true)
                    .positiveText(getString(R.string.action_ok))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        // A custom choice with an empty field gets an error on the field and
                        // nothing is applied.
                        if (rbCustom.isChecked() && edCount.getText().length() == 0) {
                            edCount.setError(getString(R.string.please_enter_valid_x, getString(R.string.limit)));
                        } else {
                            int limit = 0;
                            if (rb100.isChecked()) {
                                limit = 100;
                            } else if (rb500.isChecked()) {
                                limit = 500;
                            } else if (rb1000.isChecked()) {
                                limit = 1000;
                            } else if (rb5000.isChecked()) {
                                limit = 5000;
                            } else if (rb10000.isChecked()) {
                                limit = 10000;
                            } else if (rbAll.isChecked()) {
                                limit = 0;
                            } else if (rbCustom.isChecked()) {
                                // Text that does not parse falls back to the 0 passed here, which
                                // means no limit. The new limit is saved and reloaded only when it
                                // differs.
                                limit = DownloadUtils.parseIntOr(edCount.getText().toString(), 0);
                            } else {
                                limit = lastLimit;
                            }
                            if (limit != lastLimit) {
                                lastLimit = limit;
                                DownloadUtils.getSettings(BrowserHistoryActivity.this).setLimit(lastLimit, true);
                                initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                            }
                            dialog.dismiss();
                        }
                    }).show();
        } else if (item.getItemId() == R.id.action_filter) {
            View view = getLayoutInflater().inflate(R.layout.dialog_browser_history_filter, null);
            final TextView tvStartDate = view.findViewById(R.id.start_date);
            final TextView tvEndDate = view.findViewById(R.id.end_date);
            // Stored filter bounds of 0 become null calendars, which setDateText shows as "N/A"
            // and the holders below store as 0.
            Calendar startDate = lastStartDate > 0 ? Calendar.getInstance() : null;
            if (startDate != null) {
                startDate.setTimeInMillis(lastStartDate);
            }
            Calendar endDate = lastEndDate > 0 ? Calendar.getInstance() : null;
            if (endDate != null) {
                endDate.setTimeInMillis(lastEndDate);
            }
            setDateText(tvStartDate, R.string.start_date_x, startDate);
            setDateText(tvEndDate, R.string.end_date_x, endDate);
            final AtomicInteger lastStartYear = new AtomicInteger(startDate != null ? startDate.get(YEAR) : 0);
            final AtomicInteger lastStartMonth = new AtomicInteger(startDate != null ? startDate.get(MONTH) : 0);
            final AtomicInteger lastStartDay = new AtomicInteger(startDate != null ? startDate.get(DAY_OF_MONTH) : 0);
            final AtomicInteger lastEndYear = new AtomicInteger(endDate != null ? endDate.get(YEAR) : 0);
            final AtomicInteger lastEndMonth = new AtomicInteger(endDate != null ? endDate.get(MONTH) : 0);
            final AtomicInteger lastEndDay = new AtomicInteger(endDate != null ? endDate.get(DAY_OF_MONTH) : 0);
            view.findViewById(R.id.select_start_date).setOnClickListener(
                    new StartDateClickListener(BrowserHistoryActivity.this, lastStartYear, lastStartMonth, lastStartDay, tvStartDate));
            // End-date picker for the filter dialog; unlike the start picker it opens on the
            // picker's own default when no end date was chosen.
            view.findViewById(R.id.select_end_date).setOnClickListener(v -> {
                final DatePickerDialog dateDialog = new DatePickerDialog()
                        .setResetText(getString(R.string.reset))
                        .setCancelable(true);
                dateDialog.setListener(new DatePickerDialog.Listener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                        lastEndYear.set(year);
                        lastEndMonth.set(month);
                        lastEndDay.set(dayOfMonth);
                        setDateText(tvEndDate, R.string.end_date_x, DownloadUtils.createCalendar(year, month, dayOfMonth));
                    }

                    @Override
                    public void onReset(DatePickerDialog dialog) {
                        lastEndYear.set(0);
                        lastEndMonth.set(0);
                        lastEndDay.set(0);
                        setDateText(tvEndDate, R.string.end_date_x, null);
                    }
                });
                if (lastEndYear.get() > 0) {
                    dateDialog.setDate(lastEndYear.get(), lastEndMonth.get(), lastEndDay.get());
                }
                dateDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
            });
            new MaterialDialog.Builder(BrowserHistoryActivity.this)
                    .cancelable(false).canceledOnTouchOutside(false)
                    .title(item.getTitle())
                    .customView(view, false)
                    .neutralText(R.string.reset)
                    .positiveText(getString(R.string.action_ok))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onNeutral(new FilterResetListener(BrowserHistoryActivity.this, lastStartYear, lastStartMonth, lastStartDay,
                            lastEndYear, lastEndMonth, lastEndDay, tvStartDate, tvEndDate))
                    .onPositive((dialog, which) -> {
                        // Start is taken as the millis of the chosen calendar day; end goes
                        // through DownloadUtils.getMillis with false. A range whose end is set and
                        // earlier than its start shows a snackbar and keeps the dialog open.
                        long startTime = lastStartYear.get() > 0 ?
                                DownloadUtils.createCalendar(lastStartYear.get(), lastStartMonth.get(), lastStartDay.get()).getTimeInMillis() :
                                0;
                        long endTime = lastEndYear.get() > 0 ?
                                DownloadUtils.getMillis(DownloadUtils.createCalendar(lastEndYear.get(), lastEndMonth.get(), lastEndDay.get()), false) :
                                0;
                        if (endTime > 0 && startTime > endTime) {
                            SnackbarUtils.make(dialog.getView(), getString(R.string.err_start_date_greater_than_end_date),
                                    -1).show();
                        } else {
                            // Reloads only when either bound changed; the new bounds stay in the
                            // activity fields for later searches, sorts and limits.
                            if (startTime != lastStartDate || endTime != lastEndDate) {
                                lastStartDate = startTime;
                                lastEndDate = endTime;
                                initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                            }
                            dialog.dismiss();
                        }
                    }).show();
        } else if (item.getItemId() == R.id.action_select_all) {
            // Select-all and the following actions work on the adapter's current selection map.
            adapter.selectAll();
        } else if (item.getItemId() == R.id.action_share) {
            shareHistory(adapter.getSelected());
        } else if (item.getItemId() == R.id.action_delete) {
            deleteHistory(adapter.getSelected(), true);
        } else if (item.getItemId() == R.id.action_new_tab) {
            openHistoryNewTab(adapter.getSelected(), false);
        } else if (item.getItemId() == R.id.action_background_tab) {
            openHistoryNewTab(adapter.getSelected(), true);
        } else if (item.getItemId() == R.id.action_new_incognito_tab) {
            openHistoryIncognitoTab(adapter.getSelected());
        } else if (item.getItemId() == R.id.action_copy) {
            copyHistoryLink(adapter.getSelected());
        } else if (item.getItemId() == R.id.action_delete_all) {
            // Shows "nothing to delete" only once a load has finished (originalValues set) and
            // both the list and the known history count are empty; otherwise the clear dialog
            // opens.
            if (adapter.getItemCount() == 0 && historyCount <= 0 && originalValues != null) {
                DownloadUtils.showToast(this, getString(R.string.nothing_to_delete));
                return true;
            }
            // The clear-history dialog has its own date holders, all 0 at first, so pressing the
            // positive button without picking dates passes 0 for both bounds to
            // WebUtils.clearHistory.
            View extras = getLayoutInflater().inflate(R.layout.dialog_browser_history_delete, null);
            final TextView tvStartDate = extras.findViewById(R.id.start_date);
            final TextView tvEndDate = extras.findViewById(R.id.end_date);
            final AtomicInteger lastStartYear = new AtomicInteger(0);
            final AtomicInteger lastStartMonth = new AtomicInteger(0);
            final AtomicInteger lastStartDay = new AtomicInteger(0);
            final AtomicInteger lastEndYear = new AtomicInteger(0);
            final AtomicInteger lastEndMonth = new AtomicInteger(0);
            final AtomicInteger lastEndDay = new AtomicInteger(0);
            setDateText(tvStartDate, R.string.start_date_x, null);
            setDateText(tvEndDate, R.string.end_date_x, null);
            extras.findViewById(R.id.select_start_date).setOnClickListener(
                    new DeleteStartDateClickListener(BrowserHistoryActivity.this, lastStartYear, lastStartMonth, lastStartDay, tvStartDate));
            extras.findViewById(R.id.select_end_date).setOnClickListener(v -> {
                final DatePickerDialog dateDialog = new DatePickerDialog()
                        .setResetText(getString(R.string.reset))
                        .setCancelable(true);
                dateDialog.setListener(new DatePickerDialog.Listener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                        lastEndYear.set(year);
                        lastEndMonth.set(month);
                        lastEndDay.set(dayOfMonth);
                        setDateText(tvEndDate, R.string.end_date_x, DownloadUtils.createCalendar(year, month, dayOfMonth));
                    }

                    @Override
                    public void onReset(DatePickerDialog dialog) {
                        lastEndYear.set(0);
                        lastEndMonth.set(0);
                        lastEndDay.set(0);
                        setDateText(tvEndDate, R.string.end_date_x, null);
                    }
                });
                if (lastEndYear.get() > 0) {
                    dateDialog.setDate(lastEndYear.get(), lastEndMonth.get(), lastEndDay.get());
                }
                dateDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
            });
            new MaterialDialog.Builder(BrowserHistoryActivity.this)
                    .cancelable(false).canceledOnTouchOutside(false)
                    .title(item.getTitle())
                    .customView(extras, false)
                    .neutralText(R.string.reset)
                    .positiveText(TextUtils.concat(getString(R.string.action_yes), ", ", getString(R.string.clear)))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onNeutral(new DeleteResetListener(BrowserHistoryActivity.this, lastStartYear, lastStartMonth, lastStartDay,
                            lastEndYear, lastEndMonth, lastEndDay, tvStartDate, tvEndDate))
                    .onPositive((dialog, which) -> {
                        // Same date validation as the filter dialog: the clear runs only when the
                        // end is unset or not before the start.
                        long startTime = lastStartYear.get() > 0 ?
                                DownloadUtils.createCalendar(lastStartYear.get(), lastStartMonth.get(), lastStartDay.get()).getTimeInMillis() :
                                0;
                        long endTime = lastEndYear.get() > 0 ?
                                DownloadUtils.getMillis(DownloadUtils.createCalendar(lastEndYear.get(), lastEndMonth.get(), lastEndDay.get()), false) :
                                0;
                        if (endTime > 0 && startTime > endTime) {
                            SnackbarUtils.make(dialog.getView(), getString(R.string.err_start_date_greater_than_end_date),
                                    -1).show();
                        } else {
                            // Runs the clear through a task bound to this dialog, then reloads the
                            // list.
                            new LoadingTask<Void>(DialogTaskHost.of(dialog)) {
                                @Override
                                public Void doInBackground() throws Throwable {
                                    // Dropping originalValues and zeroing historyCount forces the
                                    // next load to read the database again instead of filtering a
                                    // stale map.
                                    WebUtils.clearHistory(BrowserHistoryActivity.this, mHistoryDatabase, startTime, endTime);
                                    originalValues = null;
                                    historyCount = 0;
                                    return null;
                                }

                                // On failure the cache is dropped too and the list reloaded, since
                                // part of the history may already be gone.
                                @Override
                                public void showError(final Throwable e) {
                                    super.showError(e);
                                    originalValues = null;
                                    historyCount = 0;
                                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                                    dialog.dismiss();
                                }

                                @Override
                                public void onSuccess2(final Void result) throws Exception {
                                    DownloadUtils.showToast(BrowserHistoryActivity.this, getString(R.string.success_action));
                                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                                    dialog.dismiss();
                                }
                            }.execute();
                        }
                    }).show();
        }
        return true;
    }

    /**
     * Opens the system chooser for plain text; when no activity can start the chooser, the error
     * message is shown as a toast.
     */
    public void shareText(final String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivityForResult(Intent.createChooser(intent, "Share"), INTENT_SHARE_TEXT);
        } catch (Throwable e) {
            DownloadUtils.showErrorToast(BrowserHistoryActivity.this, e.getMessage());
        }
    }

    /**
     * Clears the selection only when the share flow returns RESULT_OK for the share request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == INTENT_SHARE_TEXT && resultCode == Activity.RESULT_OK) {
            adapter.clearSelection();
        }
    }

    /**
     * Switches the toolbar between browse mode and selection mode based on the adapter's selection
     * count, swapping which menu items are visible and setting the title to the selected count.
     * Search expand and collapse happen with the programmatic flag set so the query listeners
     * neither reload nor clear lastSearchString.
     */
    @SuppressWarnings("ConstantConditions")
    private void toggleMultiSelect() {
        final boolean isSelection = adapter.getSelectedCount() > 0;
        Menu menu = toolbar.getMenu();
        final MenuItem search_item = menu.findItem(R.id.action_search);
        final MenuItem filter_item = menu.findItem(R.id.action_filter);
        final MenuItem sort_item = menu.findItem(R.id.action_sort);
        final MenuItem limit_item = menu.findItem(R.id.action_limit);
        final MenuItem new_tab_item = menu.findItem(R.id.action_new_tab);
        final MenuItem background_tab_item = menu.findItem(R.id.action_background_tab);
        final MenuItem new_incognito_tab_item = menu.findItem(R.id.action_new_incognito_tab);
        final MenuItem copy_item = menu.findItem(R.id.action_copy);
        final MenuItem select_all_item = menu.findItem(R.id.action_select_all);
        final MenuItem share_item = menu.findItem(R.id.action_share);
        final MenuItem delete_item = menu.findItem(R.id.action_delete);
        final MenuItem delete_all_item = menu.findItem(R.id.action_delete_all);
        search_item.setVisible(!isSelection);
        filter_item.setVisible(!isSelection);
        sort_item.setVisible(!isSelection);
        limit_item.setVisible(!isSelection);
        delete_all_item.setVisible(!isSelection);

        new_tab_item.setVisible(isSelection);
        background_tab_item.setVisible(isSelection);
        new_incognito_tab_item.setVisible(isSelection);
        copy_item.setVisible(isSelection);
        select_all_item.setVisible(isSelection);
        share_item.setVisible(isSelection);
        delete_item.setVisible(isSelection);

        final ESearchView searchView = (ESearchView) search_item.getActionView();

        if (isSelection) {
            // Collapsing the search view would otherwise make onMenuItemActionCollapse clear the
            // query and reload.
            if (search_item.isActionViewExpanded()) {
                searchView.setProgrammaticCollapse(true);
                search_item.collapseActionView();
                searchView.setProgrammaticCollapse(false);
            }
            toolbar.setTitle(getString(R.string.x_selected, adapter.getSelectedCount()));
        } else {
            // When leaving selection mode with a stored query, the search is expanded again and
            // refilled with that query without submitting it, once the view is ready.
            if (!TextUtils.isEmpty(lastSearchString) && !search_item.isActionViewExpanded()) {
                DownloadUtils.runWhenReady(searchView, () -> {
                    searchView.setProgrammaticCollapse(true);
                    if (search_item.expandActionView()) {
                        searchView.setQuery(lastSearchString, false);
                    }
                    searchView.setProgrammaticCollapse(false);
                });
            }
            toolbar.setTitle(R.string.action_history);
        }
    }

    /**
     * Loads the rows for one query in the background and returns them to the activity. It holds
     * the activity only weakly and changes the activity's originalValues and historyCount
     * directly, so those fields are the state shared between loads.
     */
    public static class LoadDataTask extends BackgroundTask<Void> {
        private final WeakReference<BrowserHistoryActivity> callBack;
        /**
         * Result handed to onDataLoaded; it stays null when the activity was gone during
         * doInBackground.
         */
        private List<HistoryRecord> data;
        private String query;
        private long startDate;
        private long endDate;
        private int limit;
        private int sort;
        private boolean scroll2Top;

        public LoadDataTask(final BrowserHistoryActivity activity, final String query,
                            final long startDate, final long endDate, final int sort,
                            final int limit, boolean scroll2Top) {
            callBack = new WeakReference<>(activity);
            // Uppercased once here so the in-memory search below can compare against uppercased
            // titles and URLs, making it case-insensitive.
            this.query = query == null ? "" : query.toUpperCase();
            this.startDate = startDate;
            this.endDate = endDate;
            this.limit = limit;
            this.sort = sort;
            this.scroll2Top = scroll2Top;
        }

        /**
         * Passes the rows to the activity if it is still reachable; after onCancelled the
         * reference is cleared and nothing is delivered.
         */
        @Override
        public void onPostExecute(final Void aVoid) {
            if (callBack.get() != null) {
                callBack.get().onDataLoaded(data, scroll2Top);
            }
        }

        /**
         * The error toast is skipped for a cancelled task, but whatever data exists, possibly
         * null, is still delivered so the loading indicator is hidden.
         */
        @Override
        public void onError(final Throwable t) {
            if (callBack.get() != null) {
                if (!isCancelled()) {
                    DownloadUtils.showErrorToast(callBack.get(), t.getMessage());
                }
                callBack.get().onDataLoaded(data, scroll2Top);
            }
        }

        /**
         * The spinner and hidden count are shown only when the database must be read, that is on
         * the first load or after a clear-all; in-memory reloads keep the current count visible.
         */
        @Override
        public void onPreExecute() {
            if (callBack.get() != null && callBack.get().originalValues == null) {
                setVisibility(callBack.get().loading, View.VISIBLE);
                setVisibility(callBack.get().record_count, View.GONE);
            }
        }

        /**
         * Chooses between filtering the cached map in memory and asking the database. The map is
         * read from the database only when it is null. If the known total equals the map size, the
         * map is the whole history and is filtered, sorted, limited and given headers here;
         * otherwise the first load shows the map as returned and later loads query the database.
         * Example: 300 records in the table and a first map of 300 gives the in-memory path; a map
         * of 100 of 300 sends later loads to the database.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public Void doInBackground() {
            if (callBack.get() != null) {
                final boolean firstLoad = callBack.get().originalValues == null;
                if (firstLoad) {
                    callBack.get().originalValues = callBack.get().mHistoryDatabase.getAllHistoryRecordMap(callBack.get(),
                            query,
                            startDate,
                            endDate,
                            sort,
                            limit,
                            LoadDataTask.this);
                }
                callBack.get().loadIconCacheIfEmpty();
                // The table count is re-read only when the map holds more records than the known
                // count, such as on the first load while historyCount is still 0.
                if (callBack.get().historyCount < callBack.get().originalValues.size()) {
                    callBack.get().historyCount = callBack.get().mHistoryDatabase.getHistoryItemsCount();
                }
                if (callBack.get().historyCount > 0 && callBack.get().historyCount == callBack.get().originalValues.size()) {
                    boolean textQuery = !TextUtils.isEmpty(query);
                    // Without dates or text every cached record is kept; otherwise a record must
                    // lie within each set bound and contain the query in its title or URL.
                    if (startDate > 0 || endDate > 0 || textQuery) {
                        data = new ArrayList<>(callBack.get().originalValues.size());
                        for (HistoryRecord record : callBack.get().originalValues.values()) {
                            if ((startDate <= 0 || record.getModifiedDate() >= startDate) &&
                                    (endDate <= 0 || record.getModifiedDate() <= endDate) &&
                                    (!textQuery || record.getTitle().toUpperCase().contains(query) || record.getUrl().toUpperCase().contains(query))) {
                                data.add(record);
                            }
                        }
                    } else {
                        data = new ArrayList<>(callBack.get().originalValues.values());
                    }
                    final NameComparator nameComparator = new NameComparator();
                    // Date sorts compare modified dates; 0, the default, is newest first. Name
                    // sorts use NameComparator on titles, with operands swapped for descending.
                    Collections.sort(data, (o1, o2) -> {
                        if (sort == 1) {
                            return o1.getModifiedDate() < o2.getModifiedDate() ? -1 : o1.getModifiedDate() == o2.getModifiedDate() ? 0 : 1;
                        } else if (sort == 2) {
                            return nameComparator.compare(o2.getTitle(), o1.getTitle());
                        } else if (sort == 3) {
                            return nameComparator.compare(o1.getTitle(), o2.getTitle());
                        } else {
                            return o2.getModifiedDate() < o1.getModifiedDate() ? -1 : o2.getModifiedDate() == o1.getModifiedDate() ? 0 : 1;
                        }
                    });
                    // Applied after sorting, so the limit keeps the first rows of the chosen
                    // order; 0 or a limit above the row count keeps all rows.
                    if (limit > 0 && limit < data.size()) {
                        data = data.subList(0, limit);
                    }

                    Calendar today = Calendar.getInstance();
                    // Name sorts have no day groups: headers are cleared and each row's time shows
                    // a short date instead.
                    if (sort == 3 || sort == 2) {
                        Calendar modifiedTime = (Calendar) today.clone();
                        for (HistoryRecord record : data) {
                            record.setHeader(null);
                            modifiedTime.setTimeInMillis(record.getModifiedDate());
                            record.setTime(AppUtils.formatShortDate(callBack.get(), modifiedTime));
                        }
                    } else {
                        Calendar lastAddedItemTime = null;
                        for (HistoryRecord record : data) {
                            Calendar modifiedTime = (Calendar) today.clone();
                            modifiedTime.setTimeInMillis(record.getModifiedDate());
                            // With a date sort a header is set only on the first row of each
                            // calendar day. Example: rows from today 10:00, today 09:00 and
                            // yesterday 20:00 get headers on the first and third rows.
                            if (lastAddedItemTime != null && lastAddedItemTime.get(DAY_OF_YEAR) == modifiedTime.get(DAY_OF_YEAR) &&
                                    lastAddedItemTime.get(YEAR) == modifiedTime.get(YEAR)) {
                                record.setHeader(null);
                            } else {
                                record.setHeader(AppUtils.formatDate(callBack.get(), modifiedTime, today));
                            }
                            record.setTime(AppUtils.formatTime(callBack.get(), modifiedTime));
                            lastAddedItemTime = modifiedTime;
                        }
                    }
                } else {
                    // On a first load the map returned by the database is shown as it came; later
                    // loads in this branch query the database with the current filters.
                    if (firstLoad) {
                        data = new ArrayList<>(callBack.get().originalValues.values());
                    } else {
                        data = callBack.get().mHistoryDatabase.getAllHistoryRecords(callBack.get(),
                                query,
                                startDate,
                                endDate,
                                sort,
                                limit,
                                LoadDataTask.this);
                    }
                }
            }
            return null;
        }

        /**
         * Clearing the weak reference makes every later callback of this task skip the activity.
         */
        @Override
        public void onCancelled(Void result, final Throwable error) {
            callBack.clear();
        }
    }

    /**
     * Writes the label resource with the formatted date in bold, or with "N/A" when no date is
     * set.
     */
    private void setDateText(TextView textView, @StringRes int text, Calendar dateTime) {
        if (dateTime != null) {
            textView.setText(getBoldString(text, AppUtils.formatDate(BrowserHistoryActivity.this, dateTime, null)));
        } else {
            textView.setText(getBoldString(text, "N/A"));
        }
    }

    /**
     * Shows how many rows are visible out of the total. With a known historyCount the total is
     * that count, for example "50 of 300"; without it the visible count is used for both numbers.
     * A date range line is added when either filter bound is set, and an empty list shows "no
     * records found" in the accent color.
     */
    private void updateRecordText() {
        String count = String.valueOf(adapter.getItemCount());
        if (historyCount > 0) {
            if (lastStartDate <= 0 && lastEndDate <= 0) {
                record_count.setText(DownloadUtils.applyLabelStyle(getBoldString(R.string.showing_x_of_y_records,
                        count,
                        String.valueOf(historyCount))));
            } else {
                record_count.setText(TextUtils.concat(getBoldString(R.string.showing_x_of_y_records,
                        count,
                        String.valueOf(historyCount)),
                        "\n",
                        DownloadUtils.applyLabelStyle(getBoldString(R.string.date_range_x_y,
                                AppUtils.formatDate(BrowserHistoryActivity.this, DownloadUtils.toCalendar(lastStartDate), null),
                                AppUtils.formatDate(BrowserHistoryActivity.this, DownloadUtils.toCalendar(lastEndDate), null)))));
            }
        } else if (adapter.getItemCount() > 0) {
            if (lastStartDate <= 0 && lastEndDate <= 0) {
                record_count.setText(DownloadUtils.applyLabelStyle(getBoldString(R.string.showing_x_of_y_records,
                        count, count)));
            } else {
                record_count.setText(TextUtils.concat(getBoldString(R.string.showing_x_of_y_records,
                        count, count),
                        "\n",
                        DownloadUtils.applyLabelStyle(getBoldString(R.string.date_range_x_y,
                                AppUtils.formatDate(BrowserHistoryActivity.this, DownloadUtils.toCalendar(lastStartDate), null),
                                AppUtils.formatDate(BrowserHistoryActivity.this, DownloadUtils.toCalendar(lastEndDate), null)))));
            }
        } else {
            record_count.setText(DownloadUtils.colorText(getString(R.string.no_records_found),
                    DownloadUtils.getAccentColor(getApplicationContext())));
        }
        setVisibility(record_count, View.VISIBLE);
    }

    /**
     * Hides the spinner and hands the rows to the adapter, whose replace also refreshes the record
     * count text.
     */
    public void onDataLoaded(final Collection<HistoryRecord> data, final boolean scroll2Top) {
        setVisibility(loading, View.GONE);
        adapter.replace(data, scroll2Top);
    }

    /**
     * Cancels the running load so it no longer calls back into this activity, and frees the cached
     * icons.
     */
    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        iconCache.clear();
        super.onDestroy();
    }

    /**
     * Returns the search field so the base activity can hide the keyboard for it, or null when the
     * menu or search view is not there yet.
     */
    @Nullable
    @Override
    public EditText getEditTextForHidingKeyBoard() {
        try {
            MenuItem search_item = toolbar.getMenu().findItem(R.id.action_search);
            if (search_item != null) {
                return search_item.getActionView().findViewById(R.id.search_src_text);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Owns the list shown on screen and the multi-selection. Selection is keyed by record id and
     * stores the position and record at the time of selection; while it is not empty, a tap
     * toggles a row instead of opening it and the row menu button is hidden.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

        private final List<HistoryRecord> values;
        /**
         * Insertion-ordered, so the last key is the most recently added selection;
         * getLatestSelectedId relies on that for range selection.
         */
        private final Map<Long, KeyValuePair<Integer, HistoryRecord>> selection = new LinkedHashMap<>();

        public HistoryAdapter(List<HistoryRecord> values) {
            this.values = values;
        }

        public void clearSelection() {
            clearSelection(0);
        }

        public HistoryRecord getItem(int position) {
            return values.get(position);
        }

        @Override
        public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.history_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Walks the whole key set and returns the last id, or -1 when nothing is selected.
         */
        public long getLatestSelectedId() {
            long selected = -1;
            for (Long id : selection.keySet()) {
                selected = id;
            }
            return selected;
        }

        public Collection<KeyValuePair<Integer, HistoryRecord>> getSelected() {
            return selection.values();
        }

        public int getSelectedCount() {
            return selection.size();
        }

        /**
         * Removes the given records from the list and from originalValues. Stored positions are
         * trusted only if each still points at a record with the same id; one mismatch discards
         * them and the whole list is scanned by id instead.
         */
        public void remove(final Collection<KeyValuePair<Integer, HistoryRecord>> records, final boolean clearSelection) {
            boolean positionMatches = true;
            List<Integer> indexes = new ArrayList<>(records.size());
            for (KeyValuePair<Integer, HistoryRecord> pair : records) {
                if (values.get(pair.getKey()).getId() != pair.getValue().getId()) {
                    positionMatches = false;
                    indexes.clear();
                    break;
                } else {
                    indexes.add(pair.getKey());
                }
            }
            if (!positionMatches) {
                for (int x = 0; x < values.size(); x++) {
                    HistoryRecord item = values.get(x);
                    for (KeyValuePair<Integer, HistoryRecord> pair : records) {
                        if (pair.getValue().getId() == item.getId()) {
                            indexes.add(x);
                            break;
                        }
                    }
                }
            }
            // Removing from the highest position down keeps the lower positions valid; [2, 5, 3]
            // is processed as 5, 3, 2.
            Collections.sort(indexes, (o1, o2) -> o2.compareTo(o1));
            for (Integer idx : indexes) {
                HistoryRecord nextItem = null;
                if (idx < values.size() - 1) {
                    nextItem = values.get(idx + 1);
                }
                HistoryRecord removed = values.remove(idx.intValue());
                if (originalValues != null) {
                    originalValues.remove(removed.getId());
                }
                notifyItemRemoved(idx);
                // When the removed row carried the day header and the next row had none, the
                // header moves to that row, which now sits at the removed position.
                if (nextItem != null && !TextUtils.isEmpty(removed.getHeader()) && TextUtils.isEmpty(nextItem.getHeader())) {
                    Calendar today = Calendar.getInstance();
                    Calendar secDate = (Calendar) today.clone();
                    secDate.setTimeInMillis(nextItem.getModifiedDate());
                    nextItem.setHeader(AppUtils.formatDate(BrowserHistoryActivity.this, secDate, today));
                    notifyItemChanged(idx);
                }
            }
            if (clearSelection) {
                // Clears the selection with the full rebind posted 500 ms later instead of
                // immediately.
                clearSelection(500);
            }
        }

        /**
         * Replaces the list contents, optionally scrolls to the first row, and refreshes the
         * record count. A null or empty collection leaves the list empty.
         */
        public void replace(Collection<HistoryRecord> items, final boolean scrollToTop) {
            values.clear();
            if (items != null && items.size() > 0) {
                values.addAll(items);
            }
            notifyDataSetChanged();
            if (scrollToTop && values.size() > 0) {
                list.scrollToPosition(0);
            }
            updateRecordText();
        }

        /**
         * Selects every row with its current position, then rebinds all rows and switches the
         * toolbar to selection mode.
         */
        public void selectAll() {
            selection.clear();
            for (int x = 0; x < values.size(); x++) {
                HistoryRecord data = values.get(x);
                selection.put(data.getId(), new KeyValuePair<>(x, data));
            }
            notifyDataSetChanged();
            toggleMultiSelect();
        }

        /**
         * Does nothing when the selection is already empty, so the toolbar is not toggled
         * needlessly. A positive delay posts the rebind on the toolbar after that many
         * milliseconds.
         */
        public void clearSelection(int delay) {
            if (selection.size() > 0) {
                selection.clear();
                if (delay > 0) {
                    toolbar.postDelayed(this::notifyDataSetChanged, delay);
                } else {
                    notifyDataSetChanged();
                }
                toggleMultiSelect();
            }
        }

        /**
         * Binds one history row and wires its three gestures: the menu button, a tap and a long
         * press. Each handler rereads the adapter position and ignores a row that is no longer in
         * the list.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ETextView header;
            public View icon_layout;
            public ImageView icon;
            public ETextView title;
            public LTextView url;
            public ETextView time;
            public EImageView action;

            public ViewHolder(View view) {
                super(view);
                View item_layout = view.findViewById(R.id.item_layout);
                header = view.findViewById(R.id.header);
                icon_layout = view.findViewById(R.id.icon_layout);
                icon = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.title);
                url = view.findViewById(R.id.url);
                time = view.findViewById(R.id.time);
                action = view.findViewById(R.id.action);
                // The row menu acts on this one record only, as a single-item list with its
                // current position, and does not touch the multi-selection.
                action.setOnClickListener(v -> {
                    int _pos = getAdapterPosition();
                    if (_pos == RecyclerView.NO_POSITION || _pos >= getItemCount()) {
                        return;
                    }
                    final HistoryRecord record = values.get(_pos);
                    final List<KeyValuePair<Integer, HistoryRecord>> selectionList = Collections.singletonList(
                            new KeyValuePair<>(_pos, record));
                    PopupMenu popup = new PopupMenu(BrowserHistoryActivity.this, v);
                    getMenuInflater().inflate(R.menu.menu_history_row, popup.getMenu());
                    AppUtils.tintMenuIcons(popup.getMenu());
                    if (DownloadUtils.getSettings(getApplicationContext()).getCustomColor() == null && !isDarkTheme()) {
                        Integer color = DownloadUtils.makeColor(0.54f, 0, 0, 0);
                        AppUtils.tintMenuItem(popup.getMenu().findItem(R.id.action_new_tab), color, true);
                        AppUtils.tintMenuItem(popup.getMenu().findItem(R.id.action_background_tab), color, true);
                        AppUtils.tintMenuItem(popup.getMenu().findItem(R.id.action_new_incognito_tab), color, true);
                        AppUtils.tintMenuItem(popup.getMenu().findItem(R.id.action_copy), color, true);
                        AppUtils.tintMenuItem(popup.getMenu().findItem(R.id.action_share), color, true);
                        AppUtils.tintMenuItem(popup.getMenu().findItem(R.id.action_delete), color, true);
                    }
                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.action_new_tab) {
                            openHistoryNewTab(selectionList, false);
                        } else if (item.getItemId() == R.id.action_background_tab) {
                            openHistoryNewTab(selectionList, true);
                        } else if (item.getItemId() == R.id.action_new_incognito_tab) {
                            openHistoryIncognitoTab(selectionList);
                        } else if (item.getItemId() == R.id.action_copy) {
                            copyHistoryLink(selectionList);
                        } else if (item.getItemId() == R.id.action_share) {
                            shareHistory(selectionList);
                        } else if (item.getItemId() == R.id.action_delete) {
                            deleteHistory(selectionList, false);
                        }
                        return true;
                    });
                    popup.show();
                });
                item_layout.setOnClickListener(v -> {
                    int _pos = getAdapterPosition();
                    if (_pos == RecyclerView.NO_POSITION || _pos >= getItemCount()) {
                        return;
                    }
                    final HistoryRecord record = values.get(_pos);
                    // In selection mode a tap toggles the row. Removing the last selected row
                    // rebinds everything so every row shows its menu button again.
                    if (selection.size() > 0) {
                        if (selection.containsKey(record.getId())) {
                            selection.remove(record.getId());
                        } else {
                            selection.put(record.getId(), new KeyValuePair<>(_pos, record));
                        }
                        if (selection.size() > 0) {
                            notifyItemChanged(_pos);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    } else {
                        openHistoryNewTab(Collections.singletonList(new KeyValuePair<>(_pos, record)), false);
                    }
                });
                // The first long press starts selection with this row. Later long presses select
                // the whole range between this row and the most recently selected one, searching
                // upward first and then downward. Example: last selected at 2, long press at 6
                // selects 2 to 6 and rebinds five rows; when the last selected id is not in the
                // list nothing changes.
                item_layout.setOnLongClickListener(v -> {
                    int _pos = getAdapterPosition();
                    if (_pos == RecyclerView.NO_POSITION || _pos >= getItemCount()) {
                        return true;
                    }
                    if (selection.size() > 0) {
                        long lastSelected = getLatestSelectedId();
                        int startPos = -1;
                        int endPos = -1;
                        for (int x = _pos - 1; x >= 0; x--) {
                            if (lastSelected == getItem(x).getId()) {
                                startPos = x;
                                endPos = _pos;
                                break;
                            }
                        }
                        if (startPos == -1) {
                            for (int x = _pos + 1; x < getItemCount(); x++) {
                                if (lastSelected == getItem(x).getId()) {
                                    startPos = _pos;
                                    endPos = x;
                                    break;
                                }
                            }
                        }
                        if (startPos != -1 && endPos != -1) {
                            for (int x = startPos; x <= endPos; x++) {
                                HistoryRecord rec = getItem(x);
                                selection.put(rec.getId(), new KeyValuePair<>(x, rec));
                            }
                            // This row ends up as the most recently added key when it was not
                            // already selected, so the next range starts from it.
                            HistoryRecord rec = values.get(_pos);
                            selection.put(rec.getId(), new KeyValuePair<>(_pos, rec));
                            notifyItemRangeChanged(startPos, endPos - startPos + 1);
                            toggleMultiSelect();
                        }
                    } else {
                        HistoryRecord rec = values.get(_pos);
                        selection.put(rec.getId(), new KeyValuePair<>(_pos, rec));
                        notifyDataSetChanged();
                        toggleMultiSelect();
                    }
                    return true;
                });
            }
        }

        /**
         * Shows the day header only when the record has one. A selected row shows the selected
         * circle and a done mark instead of its site icon. While anything is selected the menu
         * button is made invisible rather than gone, so the row layout does not shift.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            HistoryRecord item = values.get(position);
            if (!TextUtils.isEmpty(item.getHeader())) {
                setText(holder.header, item.getHeader());
                setVisibility(holder.header, View.VISIBLE);
            } else {
                setVisibility(holder.header, View.GONE);
            }
            setText(holder.title, DownloadUtils.titleOrUrl(item.getTitle(), item.getUrl()));
            setText(holder.url, item.getUrl());
            setText(holder.time, item.getTime());
            if (selection.containsKey(item.getId())) {
                holder.icon_layout.setBackgroundDrawable(selectedDrawable);
                holder.icon.setBackgroundDrawable(ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.ic_action_done));
            } else {
                holder.icon_layout.setBackgroundDrawable(normalDrawable);
                holder.icon.setBackgroundDrawable(getIcon(item.getDomain()));
            }
            setVisibility(holder.action, selection.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        }

    }
}
