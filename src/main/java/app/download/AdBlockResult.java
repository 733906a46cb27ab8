/*
 * Holds the outcome of checking one web request, or a page's cosmetic CSS, against ad-block
 * filters, and turns a redirect verdict into a local WebView response. A matcher fills it through
 * the setters and addFilter. loadFilterData then fetches each matched filter's raw text from the
 * filter database by hash, and shouldAllow and the name getters read that text. For a redirecting
 * block, getRedirectResponse asks the block filter for a resource name, and getResponse maps that
 * name and its aliases to a bundled asset and a MIME type.
 */
package app.download;

import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

public class AdBlockResult {
    /**
     * First non-exception filter that matched. addFilter never replaces it, but setBlockFilter
     * does, and its redirect drives shouldRedirect and getRedirectResponse.
     */
    public NetworkFilter blockFilter;
    /**
     * First exception filter that matched. When it is set, isAllowed is true whatever the allowed
     * flag holds.
     */
    public NetworkFilter exceptionFilter;

    /**
     * Explicit allow flag written by setAllowed; isAllowed ORs it with a matched exception.
     */
    public boolean allowed = false;
    /**
     * Set by the cosmetic constructor and by setRedirect. shouldRedirect also needs a block filter
     * that carries a redirect.
     */
    public boolean redirect = false;
    /**
     * Only the cosmetic constructor sets this; other results keep null.
     */
    public String css;
    /**
     * Defaults to NETWORK. COSMETIC makes shouldAllow return true and loadFilterData do nothing,
     * and HOSTS makes getHostsFilter return the request host.
     */
    public FilterType filterType = FilterType.NETWORK;
    public RequestInfo requestInfo;
    /**
     * Set only by the Throwable constructor; no method in this class reads it.
     */
    public Throwable error;

    public AdBlockResult() {
    }

    /**
     * Leaves every other field at its default, so a failed check is a NETWORK result with no
     * filters: isAllowed gives false and shouldAllow gives true.
     */
    public AdBlockResult(Throwable error) {
        this.error = error;
    }

    /**
     * Carries element-hiding CSS for the page at url. redirect is true here, but with no block
     * filter shouldRedirect still gives false, so only isRedirect reports it.
     */
    public AdBlockResult(int id, String url, String css) {
        this.css = css;
        this.redirect = true;
        this.filterType = FilterType.COSMETIC;
        this.requestInfo = RequestInfo.createCosmetic(id, url);
    }

    /**
     * Unlike addFilter, this overwrites any filter already in the slot.
     */
    public void setBlockFilter(NetworkFilter blockFilter) {
        this.blockFilter = blockFilter;
    }

    /**
     * Unlike addFilter, this overwrites any exception already stored.
     */
    public void setExceptionFilter(NetworkFilter exceptionFilter) {
        this.exceptionFilter = exceptionFilter;
    }

    /**
     * Takes a matched filter: an exception fills the exception slot, any other the block slot; a
     * slot already filled keeps its first filter. Null (no match) changes nothing.
     */
    public void addFilter(NetworkFilter filter) {
        if (filter == null) {
            return;
        }
        if (filter.isException()) {
            if (exceptionFilter == null) {
                exceptionFilter = filter;
            }
        } else if (blockFilter == null) {
            blockFilter = filter;
        }
    }

    /** The filter matched at the page (document) level beside the block and exception filters. */
    public NetworkFilter secondaryFilter;

    public void setSecondary(NetworkFilter secondaryFilter) {
        this.secondaryFilter = secondaryFilter;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    /**
     * Returns this so it can be chained, for example new AdBlockResult().setRequestInfo(info).
     */
    public AdBlockResult setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
        return this;
    }

    public boolean isAllowed() {
        // A matched exception allows the request even when a block filter matched too.
        return this.allowed || exceptionFilter != null;
    }

    /**
     * Cosmetic results always pass. For network results the answer is false while either matched
     * filter still has null raw text, which is the state before loadFilterData fills it or after
     * its lookup failed. It does not consult allowed, blocked or whitelisted. Example: a loaded
     * block filter and no exception give true; the same filter before loading gives false.
     */
    public boolean shouldAllow() {
        if (filterType == FilterType.COSMETIC) {
            return true;
        }

        if (this.blockFilter != null && blockFilter.getRawText() == null) {
            return false;
        }
        if (this.exceptionFilter != null && exceptionFilter.getRawText() == null) {
            return false;
        }

        return true;
    }

    /**
     * Fills the raw text of the block and exception filters from the filter database, keyed by
     * each filter's hash and passed through DownloadUtils.decode. A filter whose text is already
     * set is skipped, so repeat calls do no further lookups. Needs a Context to reach the
     * database.
     */
    public void loadFilterData(Context context) {
        if (filterType == FilterType.COSMETIC) {
            return;
        }

        if (this.blockFilter != null && blockFilter.getRawText() == null) {
            // Any exception here is swallowed and leaves the text null, so shouldAllow stays false
            // for this result.
            try {
                FilterDatabase db = AppUtils.getFilterDatabase(context);
                // A null database skips the lookup the same way and also leaves the text null.
                if (db != null) {
                    blockFilter.setRawText(DownloadUtils.decode(db.getFilter(blockFilter.getHash())));
                }
            } catch (Throwable ignored) {
            }
        }
        // Loaded in its own try so a failure on the block filter does not stop the exception
        // filter from loading.
        if (this.exceptionFilter != null && exceptionFilter.getRawText() == null) {
            try {
                FilterDatabase db = AppUtils.getFilterDatabase(context);
                if (db != null) {
                    exceptionFilter.setRawText(DownloadUtils.decode(db.getFilter(exceptionFilter.getHash())));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public boolean isRedirect() {
        return this.redirect;
    }

    /**
     * Example: setRedirect(true) with a block filter that has no redirect gives false here while
     * isRedirect gives true.
     */
    public boolean shouldRedirect() {
        return this.redirect && blockFilter != null && blockFilter.hasRedirect();
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public String getCss() {
        return this.css;
    }

    /**
     * Null when no block filter matched, and also when its text was never loaded, so
     * loadFilterData has to run first.
     */
    public String getBlockFilterName() {
        return blockFilter != null ? blockFilter.getRawText() : null;
    }

    /**
     * Null when no exception matched or its text has not been loaded yet.
     */
    public String getExceptionFilterName() {
        return exceptionFilter != null ? exceptionFilter.getRawText() : null;
    }

    public NetworkFilter getExceptionFilter() {
        return exceptionFilter;
    }

    public NetworkFilter getBlockFilter() {
        return blockFilter;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    /** Whether the request is to be blocked (a rule or a hosts entry matched and nothing excepted it). */
    public boolean blocked;

    /** Whether the request was let through because its host is on the user's whitelist. */
    public boolean whitelisted;

    public void setBlock(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    /** For a hosts-file match, the host that matched (the request's host); else null. */
    public String getHostsFilter() {
        return filterType == FilterType.HOSTS && requestInfo != null ? requestInfo.getRequestHost() : null;
    }

    // Unknown names give null; any failure gives an empty text response.
    public WebResourceResponse getResponse(String redirect) {
        // Stays null for any name that no case below lists.
        WebResourceResponse response = null;
        try {
            // A null name makes the string switch throw, and the catch turns that into the empty
            // text response.
            switch (redirect) {
                case "noopvast-3.0":
                    // VAST and VMAP names are served as XML documents. Each asset is opened fresh
                    // per call, so every response gets its own stream.
                    response = new WebResourceResponse("text/xml", "utf-8", AdBlockAssets.open("noopvast03.xml"));
                    break;
                case "noopvast-2.0":
                    response = new WebResourceResponse("text/xml", "utf-8", AdBlockAssets.open("noopvast02.xml"));
                    break;
                case "noopvmap-1.0":
                    response = new WebResourceResponse("text/xml", "utf-8", AdBlockAssets.open("noopvmap01.xml"));
                    break;
                case "nobab.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("nobab.js"));
                    break;
                // Both names serve the silent asset; the plain noeval.js name below serves a
                // different file.
                case "noeval-silent.js":
                case "noeval":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("noeval-silent.js"));
                    break;
                case "noeval.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("noeval.js"));
                    break;
                case "click2load.html":
                    response = new WebResourceResponse("text/html", "utf-8", AdBlockAssets.open("click2load.html"));
                    break;
                case "prevent-fab-3.2.0":
                case "nofab.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("nofab.js"));
                    break;
                case "prevent-popads-net":
                case "popads.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("popads.js"));
                    break;
                case "amazon-apstag":
                case "amazon_apstag.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("amazon_apstag.js"));
                    break;
                case "google-analytics-ga":
                case "google-analytics_ga.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("google-analytics_ga.js"));
                    break;
                case "googlesyndication-adsbygoogle":
                case "googlesyndication_adsbygoogle.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("googlesyndication_adsbygoogle.js"));
                    break;
                case "googletagmanager-gtm":
                case "googletagmanager_gtm.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("googletagmanager_gtm.js"));
                    break;
                case "scorecardresearch-beacon":
                case "scorecardresearch_beacon.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("scorecardresearch_beacon.js"));
                    break;
                case "set-popads-dummy":
                case "popads-dummy.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("popads-dummy.js"));
                    break;
                // Three alias spellings map to one text asset; every group of stacked cases here
                // works the same way.
                case "blank-text":
                case "nooptext":
                case "noop.txt":
                    response = new WebResourceResponse("text/plain", "utf-8", AdBlockAssets.open("noop.txt"));
                    break;
                case "empty":
                    // Built in memory rather than read from the assets, so this case cannot fail
                    // on a missing file.
                    ByteArrayInputStream empty = new ByteArrayInputStream(new byte[]{});
                    response = new WebResourceResponse("text/plain", "utf-8", empty);
                    break;
                case "1x1-transparent.gif":
                case "1x1.gif":
                case "1x1-transparent-gif":
                    // Binary media get an empty charset rather than utf-8.
                    response = new WebResourceResponse("image/gif", "", AdBlockAssets.open("1x1.gif"));
                    break;
                case "2x2-transparent-png":
                case "2x2-transparent.png":
                case "2x2.png":
                    response = new WebResourceResponse("image/png", "", AdBlockAssets.open("2x2.png"));
                    break;
                case "3x2-transparent-png":
                case "3x2-transparent.png":
                case "3x2.png":
                    response = new WebResourceResponse("image/png", "", AdBlockAssets.open("3x2.png"));
                    break;
                case "32x32-transparent-png":
                case "32x32-transparent.png":
                case "32x32.png":
                    response = new WebResourceResponse("image/png", "", AdBlockAssets.open("32x32.png"));
                    break;
                case "noopcss":
                case "blank-css":
                case "noop.css":
                    response = new WebResourceResponse("text/css", "utf-8", AdBlockAssets.open("noop.css"));
                    break;
                case "google-analytics_analytics.js":
                case "google-analytics":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("google-analytics_analytics.js"));
                    break;
                case "google-analytics_cx_api.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("google-analytics_cx_api.js"));
                    break;
                case "google-analytics_inpage_linkid.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("google-analytics_inpage_linkid.js"));
                    break;
                case "googletagservices-gpt":
                case "googletagservices_gpt.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("googletagservices_gpt.js"));
                    break;
                case "noopframe":
                case "blank-html":
                case "noop.html":
                    response = new WebResourceResponse("text/html", "utf-8", AdBlockAssets.open("noop.html"));
                    break;
                case "chartbeat.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("chartbeat.js"));
                    break;
                case "doubleclick_instream_ad_status.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("doubleclick_instream_ad_status.js"));
                    break;
                case "hd-main.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("hd-main.js"));
                    break;
                case "amazon_ads.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("amazon_ads.js"));
                    break;
                case "monkeybroker.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("monkeybroker.js"));
                    break;
                case "ligatus_angular-tag.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("ligatus_angular-tag.js"));
                    break;
                case "addthis_widget.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("addthis_widget.js"));
                    break;
                case "outbrain-widget.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("outbrain-widget.js"));
                    break;
                case "ampproject_v0.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("ampproject_v0.js"));
                    break;
                case "noopjs":
                case "blank-js":
                case "noop.js":
                    response = new WebResourceResponse("application/javascript", "utf-8", AdBlockAssets.open("noop.js"));
                    break;
                case "noop-1s.mp4":
                case "noopmp4-1s":
                case "blank-mp4":
                    response = new WebResourceResponse("video/mp4", "", AdBlockAssets.open("noop-1s.mp4"));
                    break;
                case "noop-0.1s.mp3":
                case "noopmp3-0.1s":
                case "blank-mp3":
                    response = new WebResourceResponse("audio/mp3", "", AdBlockAssets.open("noop-0.1s.mp3"));
                    break;
            }

            // setStatusCodeAndReasonPhrase exists only from API 21, so older releases skip it. The
            // null check keeps unknown names returning null instead of throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (response != null) response.setStatusCodeAndReasonPhrase(200, "OK");
            }

            return response;
        } catch (Throwable ignored) {
            // A fresh zero-length stream is built here, so even an asset that fails to open yields
            // a non-null body.
            ByteArrayInputStream empty = new ByteArrayInputStream(new byte[]{});
            return new WebResourceResponse("text/plain", "utf-8", empty);
        }
    }

    public WebResourceResponse getRedirectResponse() {
        // With no block filter the name falls back to empty, giving a zero-length text/plain body.
        // A null decoded redirect reaches the catch in getResponse and gives the same body, while
        // an unrecognised name yields null.
        String redirectToResource = this.blockFilter != null ? blockFilter.getDecodedRedirect() : "empty";

        return getResponse(redirectToResource);
    }
}
