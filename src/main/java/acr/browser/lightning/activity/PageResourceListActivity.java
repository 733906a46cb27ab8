/*
 * Shows the network requests and cosmetic rules that an ad blocker recorded for one browser page,
 * and lets the user inspect, copy, share, preview, open, block or allow each one. onCreate reads
 * the page URL and a data key from the launching intent, fetches the recorded collection from
 * DataHolder and hands it to the inner adapter. The adapter keeps every entry in one list and the
 * filtered entries in a second list that the RecyclerView shows. The options menu and search box
 * store the last status, type, audio and text choices in activity fields, and each change reruns
 * the adapter's search with all four. Row taps lead to detail dialogs and popup menus, whose
 * actions write manual filters, post tab events on the event bus or delegate to AdblockerHelper.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.dialog.AdblockerHelper;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.view.ESearchView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.rengwuxian.materialedittext.ERecyclerView;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.DownloadDialogs;
import app.download.DownloadUtils;
import app.download.FilterDatabase;
import app.download.FilterType;
import app.download.LoadingTask;
import app.download.NetworkFilter;
import app.download.RequestType;
import app.download.ResourceCollection;
import app.download.SnackbarUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Bus;

import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PageResourceListActivity extends MyAppCompatActivity {
    /**
     * View type that getItemViewType returns for rows whose filter type is COSMETIC; every other
     * row uses view type 0 and the network row layout.
     */
    private static final int VIEW_TYPE_COSMETIC = 1;
    /**
     * Cap on characters shown for URLs and CSS in rows, dialogs and the page URL header; a
     * 600-character URL is cut to its first 512 characters, and list rows then append an ellipsis.
     */
    private static final int MAX_TEXT_LENGTH_TO_SHOW = 512;
    /**
     * Set once in onCreate from intent extras; domain is derived from the page URL, and an empty
     * result ends the activity before the layout is built.
     */
    private String domain, dataUUID, userAgent;
    /**
     * Tab that produced the data; it is -1 when the extra is absent, which hides the refresh
     * button.
     */
    private int tabId;
    private PageResourceListAdapter adapter;
    /**
     * Current list filters, kept here so that search text changes, menu choices and a refresh all
     * reapply the same combination; null or empty means no restriction on that axis.
     */
    private RequestType lastFilter;
    private StatusType lastStatusType;
    private String lastSearchString;
    /**
     * Only used while lastFilter is media: true keeps audio entries and false keeps non-audio
     * ones, which is the only difference between the audio and video menu items.
     */
    private boolean lastAudio = false;
    /**
     * Passed on to previews and the download editor; useProxy also picks which JavaScript setting
     * applies in the cosmetic preview.
     */
    private boolean incognito, useProxy;
    private ERecyclerView list;
    private MyTextView noRecord;
    private MyTextView adblockerNote;
    /**
     * Filled by the injection call at the start of onCreate; carries OpenUrlInNewTab events to the
     * browser.
     */
    @Inject
    public Bus mEventBus;
    /**
     * Ad-block engine that receives new manual rules at runtime and is lent to previews of
     * resources that are not images or media.
     */
    @Inject
    public AdBlock mAdBlock;

    /**
     * Adds the request's host as a manual filter on a background task, both in the filter database
     * and in the live engine's manual host set, so the block takes effect at once and is also
     * stored.
     */
    private void blockResourceDomain(final AdBlockResult value) {
        new LoadingTask<Void>(this) {
            @Override
            public Void doInBackground() throws Throwable {
                FilterDatabase filterDatabase = AppUtils.openFilterDatabase(getApplicationContext());
                // A null database ends the task with an exception before either store is touched.
                if (filterDatabase == null) {
                    throw new Exception("Unable to open database");
                }
                // Both writes are skipped when the host is already a manual filter, so repeating
                // the action adds no duplicate and the task still returns normally.
                if (!filterDatabase.hasManualFilter(value.getRequestInfo().getHost())) {
                    filterDatabase.addManualFilter(value.getRequestInfo().getHost());
                    mAdBlock.addDomainToManualEngineHosts(value.getRequestInfo().getHost());
                }
                return null;
            }

            @Override
            public void onSuccess2(Void result) throws Exception {
                DownloadUtils.showMessage(PageResourceListActivity.this, PageResourceListActivity.this.getString(R.string.success_action));
            }
        }.execute();
    }

    /**
     * Works like blockResourceDomain, but turns the full request URL into a manual network rule:
     * the URL text is parsed as a filter, saved in the database verbatim and added to the engine's
     * temporary rule set.
     */
    private void blockResourceUrl(final AdBlockResult value) {
        new LoadingTask<Void>(this) {
            @Override
            public Void doInBackground() throws Throwable {
                FilterDatabase filterDatabase = AppUtils.openFilterDatabase(getApplicationContext());
                if (filterDatabase == null) {
                    throw new Exception("Unable to open database");
                }
                if (!filterDatabase.hasManualFilter(value.getRequestInfo().getUrl())) {
                    // Parsing happens before any write, so a URL that cannot be read as a filter
                    // rule raises an exception and leaves the database and the engine unchanged.
                    NetworkFilter networkFilter = NetworkFilter.parse(value.getRequestInfo().getUrl());
                    if (networkFilter == null) {
                        throw new Exception("Invalid filter rule");
                    }
                    filterDatabase.addManualFilter(value.getRequestInfo().getUrl());
                    // The parsed filter gets the request URL as its raw text, the same string that
                    // was saved in the database.
                    mAdBlock.addFilterToTempEngine(networkFilter.setRawText(value.getRequestInfo().getUrl()));
                }
                return null;
            }

            @Override
            public void onSuccess2(Void result) throws Exception {
                DownloadUtils.showMessage(PageResourceListActivity.this, PageResourceListActivity.this.getString(R.string.success_action));
            }
        }.execute();
    }

    /**
     * Status choices for the list filter in search. COSMETIC keeps only cosmetic rows, and every
     * other value first drops cosmetic rows. ALLOWED keeps entries that are not blocked,
     * whitelisted ones included, and BLOCKED leaves out redirected entries, which REDIRECTED lists
     * on their own.
     */
    public enum StatusType {
        BLOCKED,
        REDIRECTED,
        ALLOWED,
        WHITELISTED,
        COSMETIC,
        FIRST_PARTY,
        THIRD_PARTY,
    }

    /**
     * Shows one cosmetic rule's CSS in a dialog with an embedded WebView, so long rules can be
     * read and zoomed; the view and position arguments are not used here.
     */
    private void showCosmeticInfo(View view, int position, AdBlockResult value) {
        View previewView = this.getLayoutInflater().inflate(R.layout.link_preview, null);
        final WebView webView = (WebView) previewView.findViewById(R.id.preview);
        final MaterialProgressBar progressBar = (MaterialProgressBar) previewView.findViewById(R.id.progressWheel);

        // The settings are applied in order inside one try, so an exception from an older WebView
        // skips the remaining settings while the preview still loads with the defaults.
        try {
            WebSettings webSettings = webView.getSettings();
            // JavaScript follows the user's blocking setting for the current proxy mode.
            webSettings.setJavaScriptEnabled(!DownloadUtils.getSettings(getApplicationContext()).isJavascriptBlocked(useProxy));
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
            // Version-gated calls: autoplay control is set from API 17 on, while the app cache
            // size and smooth transition calls run only on versions older than 18 and 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setEnableSmoothTransition(true);
            }
            // The user agent passed in the intent replaces the WebView default only when one was
            // supplied.
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.setUserAgentString(userAgent);
            }
        } catch (Throwable ex) {
            // ignore
        }

        // Hidden again by whichever of the two callbacks below fires first, page finished or
        // progress reaching 100.
        progressBar.setVisibility(View.VISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ex) {
                    // ignore
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 100) {
                    try {
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        });

        // The download listener is empty, so a link inside the preview that would start a download
        // does nothing.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
        });

        // The CSS is HTML-escaped so that characters such as < and & appear as text instead of
        // being parsed as markup; a rule that contains <div> is shown literally.
        String scriptHtml = value.getCss() != null ? TextUtils.htmlEncode(value.getCss()) : null;
        // Builds a small page in the current theme's colours with word wrapping, so long selectors
        // break across lines instead of widening the page.
        webView.loadDataWithBaseURL("", TextUtils.concat("<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale=1.0, maximum-scale=1.0, user-scalable=yes\" ><head></head><body style='", isDarkTheme() ? "background-color:#424242; color:white;" : "background-color:#ffffff; color:black;", "'><div style='word-wrap: break-word; font-size:16px; margin-left:10px; margin-right:10px;'>", scriptHtml, "</div></body></html>").toString(), "text/html", "utf-8", "");

        // The dialog's copy button copies the raw CSS, not the escaped page text.
        new MaterialDialog.Builder(this)
                .title(R.string.cosmetic_filter)
                .customView(previewView, false)
                .positiveText(R.string.close)
                .neutralText(idm.internet.download.manager.adm.lite.R.string.copy)
                .onNeutral((dialog, which) -> {
                    if (DownloadUtils.copyToClipboard(this, value.getCss())) {
                        DownloadUtils.showMessage(this, getString(R.string.message_text_copied));
                    } else {
                        DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
                    }
                }).show();
    }

    /**
     * Popup menu for a cosmetic row with copy, share and details actions; an error from any action
     * is caught and shown as a message.
     */
    private void showCosmeticMenu(View view, int position, AdBlockResult value) {
        PopupMenu popup = new PopupMenu(this, view);
        AppUtils.applyMenuTheme(popup.getMenu());
        // When the user has set an icon tint, the dark menu variant is used; otherwise the variant
        // follows the theme.
        Integer iconColor = DownloadUtils.getSettings(getApplicationContext()).getIconTint();
        if (iconColor == null) {
            this.getMenuInflater().inflate(isDarkTheme() ? R.menu.menu_page_resources_cosmetic_row_dark : R.menu.menu_page_resources_cosmetic_row_light, popup.getMenu());
        } else {
            this.getMenuInflater().inflate(R.menu.menu_page_resources_cosmetic_row_dark, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(item -> {
            try {
                if (item.getItemId() == R.id.action_copy) {
                    if (DownloadUtils.copyToClipboard(this, value.getCss())) {
                        DownloadUtils.showMessage(this, getString(R.string.message_text_copied));
                    } else {
                        DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
                    }
                } else if (item.getItemId() == idm.internet.download.manager.adm.lite.R.id.action_share) {
                    DownloadUtils.shareText(this, value.getCss(), null);
                } else if (item.getItemId() == R.id.action_details) {
                    showCosmeticInfo(view, position, value);
                }
            } catch (Throwable error) {
                DownloadUtils.showError(this, error.getMessage());
            }
            // Every item is reported as handled, unknown ids included.
            return true;
        });
        popup.show();
    }

    /**
     * Shows a details dialog for one network entry: page URL, resource URL, time, type, matching
     * filter and status, with tap-to-copy fields, a preview icon and an Options button that leads
     * to showMenu.
     */
    private void showInfo(View view, int position, AdBlockResult value) {
        // Built as a Runnable so the same dialog code runs either right away or after the filter
        // data has loaded in the background.
        Runnable showDetailsDialog = () -> {
            try {
                View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_page_resource, null);
                TextView pageUrl = (TextView) dialogView.findViewById(R.id.page_url);
                TextView resourceUrl = (TextView) dialogView.findViewById(R.id.resource_url);
                TextView time = (TextView) dialogView.findViewById(idm.internet.download.manager.adm.lite.R.id.time);
                TextView resourceType = (TextView) dialogView.findViewById(R.id.resource_type);
                TextView filterType = (TextView) dialogView.findViewById(R.id.filter_type);
                TextView status = (TextView) dialogView.findViewById(R.id.status);
                // Cleared only when no filter applies, so the filter field offers no copy action
                // for its N/A placeholder.
                boolean showFilterInfo = true;

                // Long values are cut to 512 characters; a null initiator is passed through as is,
                // while a null resource URL becomes N/A.
                pageUrl.setText(value.getRequestInfo().getInitiator() != null && value.getRequestInfo().getInitiator().length() > MAX_TEXT_LENGTH_TO_SHOW ? value.getRequestInfo().getInitiator().substring(0, MAX_TEXT_LENGTH_TO_SHOW) : value.getRequestInfo().getInitiator());
                resourceUrl.setText(DownloadUtils.textOrDefault(value.getRequestInfo().getUrl() != null && value.getRequestInfo().getUrl().length() > MAX_TEXT_LENGTH_TO_SHOW ? value.getRequestInfo().getUrl().substring(0, MAX_TEXT_LENGTH_TO_SHOW) : value.getRequestInfo().getUrl(), "N/A"));
                time.setText(AppUtils.formatTime(this, DownloadUtils.toDate(value.getRequestInfo().getCreatedAt())));
                resourceType.setText(value.getRequestInfo().getLabel(this));
                // Filter type label: a hosts-list match comes first, then any block or hosts
                // filter object, otherwise N/A.
                if (value.getFilterType() == FilterType.HOSTS) {
                    filterType.setText(R.string.network_hosts);
                } else if (value.getBlockFilter() != null || value.getHostsFilter() != null) {
                    filterType.setText(R.string.network_filter);
                } else {
                    filterType.setText("N/A");
                }
                // Status matches the list row: a blocked entry that should redirect reads
                // Redirected, and a whitelisted entry reads Allowed with a whitelisted suffix.
                if (value.isBlocked()) {
                    if (value.shouldRedirect()) {
                        status.setText(R.string.redirected);
                    } else {
                        status.setText(R.string.blocked);
                    }
                } else if (value.isWhitelisted()) {
                    status.setText(TextUtils.concat(getString(R.string.allowed), " (", getString(R.string.whitelisted), ")"));
                } else {
                    status.setText(R.string.allowed);
                }

                TextView filterLabel = (TextView) dialogView.findViewById(R.id.filter_label);
                TextView filter = (TextView) dialogView.findViewById(R.id.filter);

                // A whitelisted entry with no block filter and no hosts match shows only its
                // exception filter. One that also matched a block rule or the hosts list shows the
                // blocking rule in the first field and the exception in a second field that is
                // made visible here.
                if (value.isWhitelisted()) {
                    if (value.getFilterType() != FilterType.HOSTS && value.getBlockFilter() == null) {
                        filterLabel.setText(getString(R.string.whitelisting_filter));
                        filter.setText(DownloadUtils.textOrDefault(value.getExceptionFilterName(), value.getFilterType() == FilterType.HOSTS ? value.getRequestInfo().getHost() : ""));
                    } else {
                        TextView filter2 = (TextView) dialogView.findViewById(R.id.filter2);
                        filterLabel.setText(getString(R.string.blocking_filter));
                        filter.setText(value.getFilterType() == FilterType.HOSTS ? value.getRequestInfo().getHost() : value.getBlockFilterName());
                        // For hosts matches the exception name falls back to the request host,
                        // otherwise to an empty string.
                        filter2.setText(DownloadUtils.textOrDefault(value.getExceptionFilterName(), value.getFilterType() == FilterType.HOSTS ? value.getRequestInfo().getHost() : ""));
                        dialogView.findViewById(R.id.filter2_ll).setVisibility(View.VISIBLE);
                        setOnClickCopyOptionListener(filter2, getString(R.string.whitelisting_filter));
                    }
                } else if (value.getFilterType() == FilterType.HOSTS) {
                    // When the entry is not blocked, the label keeps its layout text and only the
                    // filter value is set.
                    if (value.isBlocked())
                        filterLabel.setText(getString(R.string.blocking_filter));
                    filter.setText(value.getRequestInfo().getHost());
                } else if (value.getBlockFilter() != null) {
                    if (value.isBlocked())
                        filterLabel.setText(getString(R.string.blocking_filter));
                    filter.setText(value.getBlockFilterName());
                } else {
                    showFilterInfo = false;
                    filter.setText("N/A");
                }

                // Copy listeners are attached after every text is final, because the menu title
                // for the filter field is read from filterLabel at this point.
                setOnClickCopyOptionListener(pageUrl, getString(R.string.page_url));
                // An empty resource URL gets no copy option.
                if (!TextUtils.isEmpty(value.getRequestInfo().getUrl()))
                    setOnClickCopyOptionListener(resourceUrl, getString(R.string.resource_url));
                if (showFilterInfo) {
                    setOnClickCopyOptionListener(filter, filterLabel.getText().toString());
                }

                // The dialog cannot be cancelled from outside and closes only through its buttons.
                new MaterialDialog.Builder(this)
                        .cancelable(false)
                        .title(R.string.details)
                        .iconRes(isDarkTheme() ? R.drawable.ic_action_preview_dark : R.drawable.ic_action_preview_light).showListener(shown -> {
                            MaterialDialog dialog = (MaterialDialog) shown;
                            // The icon is made clickable inside the show listener, using the shown
                            // dialog's icon view, and opens a preview of the resource URL.
                            dialog.getIconView().setOnClickListener(which -> {
                                    RequestType requestType = value.getRequestInfo().getType();
                                    DownloadDialogs.openPreview(this,
                                            false,
                                            value.getRequestInfo().getUrl(),
                                            userAgent,
                                            null,
                                            null,
                                            null,
                                            null,
                                            requestType,
                                            value.getRequestInfo().isAudio(),
                                            value.getRequestInfo().getInitiator(),
                                            null,
                                            d -> {
                                                // The preview's open action posts a new-tab event
                                                // marked as from history and confirms with a
                                                // snackbar on the parent view of the details dialog.
                                                mEventBus.post(new BrowserEvents.OpenUrlInNewTab(value.getRequestInfo().getUrl(), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                                                SnackbarUtils.make(DownloadUtils.getParentView(dialog.getView(), dialogView), getString(R.string.success_action)).show();
                                            },
                                            true,
                                            null,
                                            requestType != RequestType.image && requestType != RequestType.media ? mAdBlock : null,
                                            false,
                                            useProxy);
                                });
                        })
                        .customView(dialogView, false).positiveText(R.string.close).neutralText(R.string.options).onNeutral((dialog, which) -> showMenu(view, position, value))
                        .show();
            } catch (Throwable error) {
                DownloadUtils.showError(this, error.getMessage());
            }
        };
        // Entries the engine allows are shown at once; for any other entry, filter data is loaded
        // on a background task before the dialog reads the filter fields.
        if (value.shouldAllow()) {
            showDetailsDialog.run();
        } else {
            new LoadingTask<Void>(this) {

                @Override
                public Void doInBackground() throws Throwable {
                    value.loadFilterData(getApplicationContext());
                    return null;
                }

                @Override
                public void onSuccess2(Void result) throws Exception {
                    showDetailsDialog.run();
                }
            }.execute();
        }
    }

    /**
     * Makes a text view open a one-item popup that copies the view's text; title names the field
     * in the menu entry and in the result messages.
     */
    private void setOnClickCopyOptionListener(TextView view, String title) {
        view.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, view);
            // Group, id and order are all 1, and the click handler checks for that id.
            popupMenu.getMenu().add(1, 1, 1, getBoldString(R.string.copy_x_clipboard, title));
            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    // The text is read at click time, so the view's current content is what gets
                    // copied.
                    if (DownloadUtils.copyToClipboard(getApplicationContext(), view.getText())) {
                        DownloadUtils.showMessage(getApplicationContext(), getString(R.string.x_copied_to_clipboard, title));
                    } else {
                        DownloadUtils.showError(getApplicationContext(), getString(R.string.unable_to_copy_x, title));
                    }
                }
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * Popup menu for a network row. Item visibility follows the entry's state: blocked entries
     * offer disabling the block plus one allow action, whitelisted ones offer disabling the
     * whitelist, and popup, new-tab, download and load-URL requests swap the generic block actions
     * for a filter action of their own type.
     */
    private void showMenu(View view, int position, AdBlockResult value) {
        PopupMenu popup = new PopupMenu(this, view);
        AppUtils.applyMenuTheme(popup.getMenu());
        Integer iconColor = DownloadUtils.getSettings(getApplicationContext()).getIconTint();
        if (iconColor == null) {
            this.getMenuInflater().inflate(isDarkTheme() ? R.menu.menu_page_resources_network_row_dark : R.menu.menu_page_resources_network_row_light, popup.getMenu());
        } else {
            this.getMenuInflater().inflate(R.menu.menu_page_resources_network_row_dark, popup.getMenu());
        }
        // Read once here and reused by the preview action below.
        RequestType requestType = value.getRequestInfo().getType();
        if (value.isBlocked()) {
            popup.getMenu().findItem(R.id.action_disable_blocking_filter).setVisible(true);
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);

            // The allow action is picked by the first match: a block filter that is not an
            // exception gives the generic resource item, then popup, new tab, download and
            // load-URL requests get their own item, and anything else falls back to the generic
            // one.
            if (value.getBlockFilter() != null && value.getBlockFilter().isException() == false) {
                popup.getMenu().findItem(R.id.action_allow_this_resource).setVisible(true);
            } else if (value.getRequestInfo().getType() == RequestType.popup) {
                popup.getMenu().findItem(R.id.action_allow_this_popup).setVisible(true);
            } else if (value.getRequestInfo().getType() == RequestType.newTab) {
                popup.getMenu().findItem(R.id.action_allow_this_new_tab).setVisible(true);
            } else if (value.getRequestInfo().getType() == RequestType.download) {
                popup.getMenu().findItem(R.id.action_allow_this_download).setVisible(true);
            } else if (value.getRequestInfo().getType() == RequestType.loadUrl) {
                popup.getMenu().findItem(R.id.action_allow_this_load_url_request).setVisible(true);
            } else {
                popup.getMenu().findItem(R.id.action_allow_this_resource).setVisible(true);
            }
        } else if (value.isWhitelisted()) {
            // A whitelisted entry can only have its whitelist disabled, so every block action is
            // hidden.
            popup.getMenu().findItem(R.id.action_disable_whitelisting_filter).setVisible(true);
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
        } else if (requestType == RequestType.popup) {
            // For an allowed popup request the domain, URL and generic filter actions are hidden
            // in favour of the popup filter action; the three branches below do the same for their
            // own request types.
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_popup_using_filter).setVisible(true);
        } else if (requestType == RequestType.newTab) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_new_tab_using_filter).setVisible(true);
        } else if (requestType == RequestType.download) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_download_using_filter).setVisible(true);
        } else if (requestType == RequestType.loadUrl) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_load_url_request_using_filter).setVisible(true);
        }

        // The URL checks run after the status checks and only hide items, so they win over
        // anything the branches above made visible. An empty URL hides every link action; a data:
        // URL can still be opened in a tab but not blocked by domain or URL, edited, copied or
        // shared.
        if (TextUtils.isEmpty(value.getRequestInfo().getUrl())) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_new_tab).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_incognito_tab).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_link_download_editor).setVisible(false);
            popup.getMenu().findItem(R.id.action_copy_link).setVisible(false);
            popup.getMenu().findItem(R.id.action_share_link).setVisible(false);
        } else if (DownloadUtils.startsWith(value.getRequestInfo().getUrl(), "data:")) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_link_download_editor).setVisible(false);
            popup.getMenu().findItem(R.id.action_copy_link).setVisible(false);
            popup.getMenu().findItem(R.id.action_share_link).setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> {
            try {
                // Each case acts on the entry captured when the menu was built, not on whatever
                // row now sits at that position.
                switch (item.getItemId()) {
                    case R.id.action_details:
                        showInfo(view, position, value);
                        break;
                    case R.id.action_open_new_tab:
                        // Opens the URL in a normal tab through the event bus and confirms with a
                        // snackbar anchored to the list.
                        mEventBus.post(new BrowserEvents.OpenUrlInNewTab(value.getRequestInfo().getUrl(), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                        SnackbarUtils.make(list, getString(R.string.success_action)).show();
                        break;
                    case R.id.action_open_incognito_tab:
                        mEventBus.post(new BrowserEvents.OpenUrlInNewTab(value.getRequestInfo().getUrl(), BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO).setFromHistory(true));
                        SnackbarUtils.make(list, getString(R.string.success_action)).show();
                        break;
                    case R.id.action_open_link_download_editor:
                        // Opens the download editor with the request's initiator, the page's user
                        // agent and the proxy flag.
                        AppUtils.openDownloadEditor(this, value.getRequestInfo().getUrl(), value.getRequestInfo().getInitiator(), userAgent, useProxy, null, false);
                        break;
                    case R.id.action_copy_link:
                        // Copies the full URL, not the text shortened for the row.
                        if (DownloadUtils.copyToClipboard(this, value.getRequestInfo().getUrl())) {
                            DownloadUtils.showMessage(this, getString(R.string.message_link_copied));
                        } else {
                            DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
                        }
                        break;
                    case R.id.action_share_link:
                        DownloadUtils.shareText(this, value.getRequestInfo().getUrl(), null);
                        break;
                    case R.id.action_preview:
                        // Same preview call as the icon in the details dialog; here the open
                        // action confirms on the list instead.
                        DownloadDialogs.openPreview(this,
                                false,
                                value.getRequestInfo().getUrl(),
                                userAgent,
                                null,
                                null,
                                null,
                                null,
                                requestType,
                                value.getRequestInfo().isAudio(),
                                value.getRequestInfo().getInitiator(),
                                null,
                                dialog -> {
                                    mEventBus.post(new BrowserEvents.OpenUrlInNewTab(value.getRequestInfo().getUrl(), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                                    SnackbarUtils.make(list, getString(R.string.success_action)).show();
                                },
                                true,
                                null,
                                requestType != RequestType.image && requestType != RequestType.media ? mAdBlock : null,
                                false,
                                useProxy);
                        break;
                    case R.id.action_block_resource_domain:
                        blockResourceDomain(value);
                        break;
                    case R.id.action_block_resource_url:
                        blockResourceUrl(value);
                        break;
                    case R.id.action_block_resource_using_filter:
                    case R.id.action_block_download_using_filter:
                    case R.id.action_block_load_url_request_using_filter:
                        // Generic, download and load-URL blocks go straight to the filter
                        // configuration dialog in block mode, with false as the flag.
                        AdblockerHelper.showFilterConfiguration(this, mAdBlock, value, false, () -> {
                            DownloadUtils.showMessage(this, getString(R.string.success_action));
                        });
                        break;
                    case R.id.action_block_popup_using_filter:
                    case R.id.action_block_new_tab_using_filter:
                        // Popup and new-tab blocks are refused for restricted URLs with an error
                        // dialog; any other URL opens the same configuration dialog.
                        if (DownloadUtils.isRestrictedUrl(value.getRequestInfo().getUrl())) {
                            new MaterialDialog.Builder(this).title(R.string.title_error)
                                    .cancelable(false)
                                    .content(R.string.action_not_allowed)
                                    .positiveText(R.string.action_ok)
                                    .show();
                        } else {
                            AdblockerHelper.showFilterConfiguration(this, mAdBlock, value, false, () -> {
                                DownloadUtils.showMessage(this, getString(R.string.success_action));
                            });
                        }
                        break;
                    case R.id.action_allow_this_resource:
                    case R.id.action_allow_this_popup:
                    case R.id.action_allow_this_new_tab:
                    case R.id.action_allow_this_download:
                    case R.id.action_allow_this_load_url_request:
                        // All five allow actions open the configuration dialog in allow mode, with
                        // true as the flag; the success message comes from its completion
                        // callback.
                        AdblockerHelper.showFilterConfiguration(this, mAdBlock, value, true, () -> {
                            DownloadUtils.showMessage(this, getString(R.string.success_action));
                        });
                        break;
                    case R.id.action_disable_blocking_filter:
                        // Disables the rule that matched this entry; false is passed from the
                        // blocking item and true from the whitelisting item below.
                        AdblockerHelper.disableMatchingFilter(this, mAdBlock, value, false, () -> {
                            DownloadUtils.showMessage(this, getString(R.string.success_action));
                        });
                        break;
                    case R.id.action_disable_whitelisting_filter:
                        AdblockerHelper.disableMatchingFilter(this, mAdBlock, value, true, () -> {
                            DownloadUtils.showMessage(this, getString(R.string.success_action));
                        });
                        break;
                }
            } catch (Throwable error) {
                DownloadUtils.showError(this, error.getMessage());
            }
            return true;
        });
        popup.show();
    }

    /**
     * Reads the launch extras, restores the recorded resources, builds the toolbar, list and
     * buttons, and wires up the refresh and site settings actions. Leaves early with an error when
     * no page domain can be derived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills mEventBus and mAdBlock before any handler can use them.
        BrowserApp.getAppComponent().inject(this);

        ResourceCollection<AdBlockResult> resources = null;
        String url = null;
        if (this.getIntent() != null) {
            url = this.getIntent().getStringExtra("extra_url");
            // A failure while reading extras, deriving the domain or casting the stored data is
            // only logged; if domain was not set by then, the check below closes the screen.
            try {
                domain = DownloadUtils.getDomain(url);
                dataUUID = this.getIntent().getStringExtra("extra_data_holder_uuid");
                tabId = this.getIntent().getIntExtra("extra_tab_id", -1);
                incognito = this.getIntent().getBooleanExtra("extra_incognito", false);
                userAgent = this.getIntent().getStringExtra("extra_useragent");
                // Without the extra, the proxy flag falls back to the user's stored setting.
                useProxy = this.getIntent().getBooleanExtra("use_proxy", DownloadUtils.getSettings(getApplicationContext(), false).getUseProxy());
                // The recorded collection is fetched by the UUID passed in the intent; the cast is
                // unchecked, so an object of another class fails here and is caught.
                resources = (ResourceCollection<AdBlockResult>) DataHolder.getInstance().retrieve(dataUUID);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        // A null intent, an absent URL or a URL with no domain all end here.
        if (TextUtils.isEmpty(domain)) {
            DownloadUtils.showError(this, getString(R.string.invalid_page));
            finish();
            return;
        }

        setContentView(R.layout.activity_page_resource_list);
        Toolbar toolbar = (Toolbar) findViewById(idm.internet.download.manager.adm.lite.R.id.toolbar);
        list = (ERecyclerView) findViewById(R.id.list);
        TextView urlView = (TextView) findViewById(idm.internet.download.manager.adm.lite.R.id.url);
        urlView.setText(url.length() > MAX_TEXT_LENGTH_TO_SHOW ? url.substring(0, MAX_TEXT_LENGTH_TO_SHOW) : url);
        // Tapping the URL shows the displayed, possibly shortened, text in a dialog with a copy
        // button.
        urlView.setOnClickListener(v -> {
            new MaterialDialog.Builder(this)
                    .title(R.string.page_url)
                    .positiveText(R.string.close)
                    .neutralText(idm.internet.download.manager.adm.lite.R.string.copy)
                    .content(urlView.getText())
                    .onNeutral((dialog, which) -> {
                        if (DownloadUtils.copyToClipboard(this, urlView.getText())) {
                            DownloadUtils.showMessage(this, getString(R.string.message_link_copied));
                        } else {
                            DownloadUtils.showError(this, getString(R.string.unable_to_copy_text));
                        }
                    })
                    .show();
        });
        noRecord = (MyTextView) findViewById(R.id.noRecord);
        adblockerNote = (MyTextView) findViewById(R.id.adblockerNote);
        noRecord.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));
        adblockerNote.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));

        toolbar.setTitle(getString(R.string.page_resources));
        // An error while setting the support action bar is ignored; the toolbar still gets its
        // title, back icon and handler.
        try {
            this.setSupportActionBar(toolbar);
        } catch (Exception ignore) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception ignored) {
            }
        });

        // The adapter constructor writes to noRecord and adblockerNote, so it must run after those
        // views are looked up above.
        adapter = new PageResourceListAdapter(resources);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Item animations are turned off, so the remove-all then insert-all updates from search
        // replace the rows without animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        // Refresh needs both the data key and a real tab id; without either, its button is hidden.
        if (TextUtils.isEmpty(dataUUID) || adapter == null || tabId == -1) {
            findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fab).setOnClickListener(v -> {
                // The action string depends on incognito mode, and the extras tell the receiver
                // which data slot and tab to refresh.
                Intent newIntent = new Intent(incognito ? "idm.internet.download.manager.adm.lite:action_refresh_page_resources_incognito" : "idm.internet.download.manager.adm.lite:action_refresh_page_resources")
                        .putExtra("extra_data_holder_uuid", dataUUID)
                        .putExtra("extra_tab_id", tabId);

                // An ordered broadcast whose final result receiver is defined here: it runs after
                // the other receivers, and the result code starts at 0, so the list is reloaded
                // only when some receiver set RESULT_OK. The success message is shown in either
                // case.
                sendOrderedBroadcast(newIntent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        DownloadUtils.showMessage(PageResourceListActivity.this, PageResourceListActivity.this.getString(R.string.success_action));
                        try {
                            if (getResultCode() == Activity.RESULT_OK) {
                                // Reloads from the same UUID slot and reapplies the current
                                // filters through replace.
                                adapter.replace((ResourceCollection<AdBlockResult>) DataHolder.getInstance().retrieve(dataUUID));
                            }
                        } catch (Throwable error) {
                            error.printStackTrace();
                        }
                    }
                }, null, 0, null, null);
            });
        }

        // Opens the site settings screen for this page's domain, with a fixed array of keys to
        // highlight.
        findViewById(R.id.fab_settings).setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), WebSiteSettingsActivity.class);
            intent.putExtra("extra_domain", domain);
            intent.putExtra("ext_highlight_keys",
                    new int[]{31, 33, 32});
            startActivity(intent);
        });
    }

    /**
     * Builds the search and filter menu: applies the optional tint and text colours to the icons
     * and the search field, then connects the search text to the adapter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that repeated calls do not stack duplicate items.
        menu.clear();
        this.getMenuInflater().inflate(R.menu.menu_page_resources_list, menu);
        Integer iconTint = DownloadUtils.getSettings(getApplicationContext()).getMenuTint();

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        if (iconTint != null) {
            AppUtils.tintMenuItem(searchMenu, iconTint, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_status_filter), iconTint, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_type_filter), iconTint, true);
        }
        // The action view is cast to ESearchView; its programmatic collapse flag guards each
        // listener below.
        final ESearchView searchView = (ESearchView) searchMenu.getActionView();
        EditText searchTextView = (EditText) searchView.findViewById(idm.internet.download.manager.adm.lite.R.id.search_src_text);
        Integer textColor = DownloadUtils.getSettings(getApplicationContext()).getSearchTextColor();
        if (textColor != null) {
            DownloadUtils.setEditTextColor(searchTextView, textColor);
        }
        if (iconTint != null) {
            try {
                ImageView searchClose = (ImageView) searchView.findViewById(idm.internet.download.manager.adm.lite.R.id.search_close_btn);
                if (searchClose != null) {
                    searchClose.setColorFilter(iconTint);
                }
                if (searchTextView != null) {
                    searchTextView.setTextColor(iconTint);
                    // The mask keeps the RGB channels and only the top alpha bit: an opaque tint
                    // 0xFF2196F3 becomes 0x802196F3, a half-transparent hint.
                    searchTextView.setHintTextColor(iconTint & 0x80FFFFFF);
                }
            } catch (Throwable ignore) {
            }
        }

        if (searchTextView != null) {
            searchTextView.setHint(R.string.hint_search);
            // Without a tint, the hint colour is derived the same way from the field's current
            // text colour.
            if (iconTint == null) {
                searchTextView.setHintTextColor(searchTextView.getCurrentTextColor() & 0x80FFFFFF);
            }
        } else {
            // Falls back to the SearchView's own query hint when the inner text field is not
            // found.
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes caused by a collapse done in code return at once without searching.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }

                // Searches only when the text really changed from the last query; the other three
                // filters are passed on unchanged.
                if (!DownloadUtils.isSameString(newText, lastSearchString)) {
                    lastSearchString = newText;
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }

                if (!DownloadUtils.isSameString(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }
        });
        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }

                // Closing or opening the search box clears a non-empty query and reloads the list
                // with only the status and type filters.
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }

                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Empties the adapter's lists when the screen is destroyed; any error there is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The adapter is still null when onCreate returned early because no domain was found.
            if (adapter != null) {
                adapter.destroy();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Menu choices are told apart by group: status items set lastStatusType, type items set
     * lastFilter and lastAudio, and the list is then searched again with every current filter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.action_status_filter_group) {
            item.setChecked(true);
            // Reset before the switch, so a status item not listed below clears the status filter.
            lastStatusType = null;
            switch (item.getItemId()) {
                case R.id.type_allowed:
                    lastStatusType = StatusType.ALLOWED;
                    break;
                case R.id.type_blocked:
                    lastStatusType = StatusType.BLOCKED;
                    break;
                case R.id.type_cosmetic:
                    lastStatusType = StatusType.COSMETIC;
                    break;
                case R.id.type_first_party:
                    lastStatusType = StatusType.FIRST_PARTY;
                    break;
                case R.id.type_redirected:
                    lastStatusType = StatusType.REDIRECTED;
                    break;
                case R.id.type_third_party:
                    lastStatusType = StatusType.THIRD_PARTY;
                    break;
                case R.id.type_whitelisted:
                    lastStatusType = StatusType.WHITELISTED;
                    break;
            }

            if (adapter != null) adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
        } else if (item.getGroupId() == R.id.action_type_filter_group) {
            item.setChecked(true);
            // Both type fields are reset first: a type item not listed below removes the type
            // filter, and only the audio item turns lastAudio on.
            lastFilter = null;
            lastAudio = false;
            switch (item.getItemId()) {
                case R.id.type_ajax:
                    lastFilter = RequestType.xhr;
                    break;
                case R.id.type_audio:
                    // Audio and video both filter on media; audio sets the flag so only audio
                    // requests remain, while video leaves it false so only non-audio media
                    // remains.
                    lastAudio = true;
                    lastFilter = RequestType.media;
                    break;
                case R.id.type_css:
                    lastFilter = RequestType.stylesheet;
                    break;
                case R.id.type_download:
                    lastFilter = RequestType.download;
                    break;
                case R.id.type_font:
                    lastFilter = RequestType.font;
                    break;
                case R.id.type_iframe:
                    lastFilter = RequestType.sub_frame;
                    break;
                case R.id.type_image:
                    lastFilter = RequestType.image;
                    break;
                case R.id.type_js:
                    lastFilter = RequestType.script;
                    break;
                case R.id.type_load_url:
                    lastFilter = RequestType.loadUrl;
                    break;
                case R.id.type_new_tab:
                    lastFilter = RequestType.newTab;
                    break;
                case R.id.type_popup:
                    lastFilter = RequestType.popup;
                    break;
                case R.id.type_unknown:
                    // The unknown item maps to the other request type.
                    lastFilter = RequestType.other;
                    break;
                case R.id.type_video:
                    lastFilter = RequestType.media;
                    break;
                case R.id.type_webpage:
                    lastFilter = RequestType.document;
                    break;
                case R.id.type_websocket:
                    lastFilter = RequestType.websocket;
                    break;
            }

            if (adapter != null) adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
        }
        return true;
    }

    /**
     * Keeps two lists: originalValues holds every recorded entry, and values holds the subset now
     * shown. search rebuilds values from originalValues and replace swaps the whole data set, so
     * filtering never loses entries.
     */
    public class PageResourceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AdBlockResult> originalValues;
        private final List<AdBlockResult> values;

        /**
         * Copies the collection into values and then into originalValues; a null collection gives
         * two empty lists. Also decides whether to show the note that ad blocking is off.
         */
        public PageResourceListAdapter(ResourceCollection<AdBlockResult> resources) {
            if (resources != null) {
                values = new ArrayList<>(resources.size());
                resources.copyTo(values::add);
                originalValues = new ArrayList<>(values);
            } else {
                values = new ArrayList<>(0);
                originalValues = new ArrayList<>(0);
            }

            WebsiteSettingsInfo websiteSettingsInfo = DownloadUtils.getWebsiteSettings(domain);
            if (websiteSettingsInfo != null) {
                // Site flag 0 shows the note for this domain, flag 1 shows no note, and any other
                // value defers to the global ad-block setting; with no site entry the global
                // setting alone decides.
                if (websiteSettingsInfo.getFlag1() == 0) {
                    adblockerNote.setText(getString(R.string.adblocker_disabled_on_x, domain));
                    adblockerNote.setVisibility(View.VISIBLE);
                } else if (websiteSettingsInfo.getFlag1() != 1 &&
                        !DownloadUtils.getSettings(getApplicationContext()).isAdBlockEnabled()) {
                    adblockerNote.setText(R.string.adblocker_disabled);
                    adblockerNote.setVisibility(View.VISIBLE);
                }
            } else if (!DownloadUtils.getSettings(getApplicationContext()).isAdBlockEnabled()) {
                adblockerNote.setText(R.string.adblocker_disabled);
                adblockerNote.setVisibility(View.VISIBLE);
            }
            // The empty-list message is visible exactly when no row is shown.
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Called from onDestroy to drop every entry from both lists; no change is announced to the
         * view.
         */
        public void destroy() {
            values.clear();
            originalValues.clear();
        }

        public int getItemCount() {
            return this.values.size();
        }

        /**
         * Cosmetic entries get VIEW_TYPE_COSMETIC, so onCreateViewHolder inflates the cosmetic row
         * for them and the network row for all others.
         */
        public int getItemViewType(int position) {
            return values.get(position).getFilterType() == FilterType.COSMETIC ? VIEW_TYPE_COSMETIC : 0;
        }

        /**
         * Binds by holder class rather than by view type; both paths format the creation time.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AdBlockResult value = values.get(position);
            if (holder instanceof CosmeticViewHolder) {
                CosmeticViewHolder viewHolder = (CosmeticViewHolder) holder;
                viewHolder.time.setText(AppUtils.formatTime(PageResourceListActivity.this, DownloadUtils.toDate(value.getRequestInfo().getCreatedAt())));
                // CSS longer than 512 characters shows its first 512 plus an ellipsis; null CSS
                // shows N/A.
                if (value.getCss() != null && value.getCss().length() > MAX_TEXT_LENGTH_TO_SHOW) {
                    viewHolder.script.setText(value.getCss().substring(0, MAX_TEXT_LENGTH_TO_SHOW));
                    viewHolder.script.append("...");
                } else {
                    viewHolder.script.setText(DownloadUtils.textOrDefault(value.getCss(), "N/A"));
                }
            } else if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.time.setText(AppUtils.formatTime(PageResourceListActivity.this, DownloadUtils.toDate(value.getRequestInfo().getCreatedAt())));
                viewHolder.type.setText(value.getRequestInfo().getLabel(PageResourceListActivity.this));
                // Status badge: redirected and blocked each have their own text and colour, and
                // anything not blocked uses the allowed colour, with (W) added for whitelisted
                // entries.
                if (value.isBlocked()) {
                    if (value.shouldRedirect()) {
                        viewHolder.status.setText(R.string.redirected);
                        viewHolder.status.setBackgroundResource(R.color.redirected);
                    } else {
                        viewHolder.status.setText(R.string.blocked);
                        viewHolder.status.setBackgroundResource(R.color.blocked);
                    }
                } else {
                    if (value.isWhitelisted()) {
                        viewHolder.status.setText(TextUtils.concat(getString(R.string.allowed), " (W)"));
                    } else {
                        viewHolder.status.setText(R.string.allowed);
                    }
                    viewHolder.status.setBackgroundResource(R.color.allowed);
                }
                // URLs follow the same rule as CSS: first 512 characters plus an ellipsis, or N/A
                // for null.
                if (value.getRequestInfo().getUrl() != null && value.getRequestInfo().getUrl().length() > MAX_TEXT_LENGTH_TO_SHOW) {
                    viewHolder.url.setText(value.getRequestInfo().getUrl().substring(0, MAX_TEXT_LENGTH_TO_SHOW));
                    viewHolder.url.append("...");
                } else {
                    viewHolder.url.setText(DownloadUtils.textOrDefault(value.getRequestInfo().getUrl(), "N/A"));
                }
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_COSMETIC) {
                return new CosmeticViewHolder(getLayoutInflater().inflate(R.layout.row_page_resource_cosmetic_list, parent, false));
            }
            return new ViewHolder(getLayoutInflater().inflate(R.layout.row_page_resource_network_list, parent, false));
        }

        /**
         * Replaces all data after a refresh: both lists are emptied and the removal is announced,
         * the new entries go into originalValues, and search refills values using the current
         * filter fields.
         */
        public void replace(ResourceCollection<AdBlockResult> resources) {
            int currentSize = values.size();
            values.clear();
            originalValues.clear();
            // Removal is announced only when rows existed.
            if (currentSize > 0) {
                notifyItemRangeRemoved(0, currentSize);
            }
            // A null or empty collection skips search, leaving both lists empty and the empty
            // message visible.
            if (resources != null && resources.size() > 0) {
                resources.copyTo(originalValues::add);
                this.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Rebuilds values from originalValues with filters that must all pass: status, request
         * type with the audio flag for media, and a case-insensitive substring match. Cosmetic
         * entries are matched on their CSS, all others on their URL. The view hears of one removal
         * of all old rows and one insertion of all new ones.
         */
        public void search(StatusType statusType, RequestType requestType, boolean audio, String query) {
            int currentSize = values.size();
            values.clear();
            if (currentSize > 0) {
                notifyItemRangeRemoved(0, currentSize);
            }

            boolean isValidQueryText = !TextUtils.isEmpty(query);
            // With no filter at all, every entry is copied back without looping.
            if (!isValidQueryText && requestType == null && statusType == null) {
                values.addAll(originalValues);
            } else {
                if (isValidQueryText) {
                    // The query is lowercased once here and each candidate when compared, so a
                    // query of Ads matches a URL that contains ads.js.
                    query = query.toLowerCase();
                }
                List<AdBlockResult> searchValues = new ArrayList<>(originalValues.size());
                for (AdBlockResult ad : originalValues) {
                    // Skip test for status, read through the ternary chain. COSMETIC skips any
                    // non-cosmetic entry. Every other status skips cosmetic entries, and then
                    // REDIRECTED skips entries that should not redirect, BLOCKED skips unblocked
                    // or redirecting ones, WHITELISTED skips non-whitelisted ones, FIRST_PARTY and
                    // THIRD_PARTY skip entries that are not of that party, and ALLOWED, the final
                    // branch, skips blocked entries.
                    if (statusType != null &&
                            (statusType == StatusType.COSMETIC ? (ad.getFilterType() != FilterType.COSMETIC) : ad.getFilterType() == FilterType.COSMETIC ||
                                    (statusType == StatusType.REDIRECTED ? !ad.shouldRedirect() : (statusType == StatusType.BLOCKED ? !ad.isBlocked() || ad.shouldRedirect() : (statusType == StatusType.WHITELISTED ? !ad.isWhitelisted() : (statusType == StatusType.FIRST_PARTY ? !ad.getRequestInfo().isFirstParty() : statusType == StatusType.THIRD_PARTY ? !ad.getRequestInfo().isThirdParty() : ad.isBlocked())))))) {
                        continue;
                    }

                    // The type must match exactly, and for media the audio flag must also match.
                    // The video item sets media with audio false, so a media request that is audio
                    // is skipped.
                    if (requestType != null) {
                        if (ad.getRequestInfo().getType() != requestType) {
                            continue;
                        }

                        if (requestType == RequestType.media && ad.getRequestInfo().isAudio() != audio) {
                            continue;
                        }
                    }

                    // An entry with null CSS or a null URL never matches a non-empty query.
                    if (!isValidQueryText ||
                            (ad.getFilterType() == FilterType.COSMETIC ? (ad.getCss() != null && ad.getCss().toLowerCase().contains(query)) : (ad.getRequestInfo().getUrl() != null && ad.getRequestInfo().getUrl().toLowerCase().contains(query)))) {
                        searchValues.add(ad);
                    }
                }
                values.addAll(searchValues);
                searchValues.clear();
            }

            // Insertion is announced only for a non-empty result, and the empty message follows
            // the new size.
            if (values.size() > 0) notifyItemRangeInserted(0, values.size());
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Row holder for cosmetic entries; the action button opens the cosmetic menu and a tap on
         * the row opens the CSS preview.
         */
        public class CosmeticViewHolder extends RecyclerView.ViewHolder {
            public View action;
            public TextView time;
            public TextView script;

            public CosmeticViewHolder(View v) {
                super(v);
                time = (TextView) v.findViewById(idm.internet.download.manager.adm.lite.R.id.time);
                script = (TextView) v.findViewById(R.id.script);
                action = v.findViewById(R.id.action);
                action.setOnClickListener(v1 -> {
                    // The position is read at click time and the click is ignored while the holder
                    // has no adapter position, as during a removal; the entry is then taken from
                    // the visible list.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    showCosmeticMenu(v1, position, values.get(position));
                });

                v.setOnClickListener(v1 -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    showCosmeticInfo(action, position, values.get(position));
                });
            }
        }

        /**
         * Row holder for network entries; the action button opens showMenu and a tap on the row
         * opens the details dialog.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View action;
            public TextView time;
            public TextView status;
            public TextView type;
            public TextView url;

            public ViewHolder(View v) {
                super(v);
                time = (TextView) v.findViewById(idm.internet.download.manager.adm.lite.R.id.time);
                status = (TextView) v.findViewById(R.id.status);
                type = (TextView) v.findViewById(R.id.type);
                url = (TextView) v.findViewById(idm.internet.download.manager.adm.lite.R.id.url);
                action = v.findViewById(R.id.action);
                action.setOnClickListener(v1 -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    showMenu(v1, position, values.get(position));
                });

                v.setOnClickListener(v1 -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    // The action button is passed as the anchor, so the Options button in the
                    // details dialog opens the menu from this row's action button.
                    showInfo(action, position, values.get(position));
                });
            }
        }
    }
}
