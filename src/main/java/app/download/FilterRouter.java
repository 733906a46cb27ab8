/*
 * Sorts network filters into lists by kind as they are added, and answers ad-block queries by
 * searching those lists in a fixed order, skipping any filter whose hash the optional IBadFilter
 * rejects. addFilter fills the lists that matchFull and matchBasic read. Both build an
 * AdBlockResult, fill its block, exception and secondary slots, and set block only when a block
 * filter was found and no exception was. Cosmetic rules are only collected here.
 */
package app.download;

import acr.browser.lightning.utils.IBadFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterRouter {
    public final List<NetworkFilter> whitelist;
    public final List<NetworkFilter> documentFilters;
    public final List<NetworkFilter> elemHideFilters;
    public final List<NetworkFilter> genericFilters;
    public final List<NetworkFilter> otherFilters;
    public final List<CosmeticFilterRule> cosmeticRules;
    public final IBadFilter badFilter;
    public boolean important;

    public FilterRouter(IBadFilter badFilter) {
        this.important = false;
        this.whitelist = new ArrayList<>();
        this.documentFilters = new ArrayList<>();
        this.elemHideFilters = new ArrayList<>();
        this.genericFilters = new ArrayList<>();
        this.otherFilters = new ArrayList<>();
        this.cosmeticRules = new ArrayList<>();
        this.badFilter = badFilter;
    }

    /**
     * Returns the first filter in list order that matches and is not rejected by badFilter, or
     * null when none does; with no badFilter nothing is skipped.
     */
    public final NetworkFilter findMatch(List<NetworkFilter> lists, RequestInfo request) {
        for (NetworkFilter filter : lists) {
            if (filter.matches(request)) {
                if (this.badFilter == null || !this.badFilter.isBadFilter(filter.getHash())) {
                    return filter;
                }
            }
        }
        return null;
    }

    /**
     * 匹配所有可能的规则
     */
    public final List<NetworkFilter> findAllMatches(List<NetworkFilter> lists, RequestInfo request) {
        List<NetworkFilter> result = new ArrayList<>();
        // Keeps list order and every passing match, where findMatch stops at the first.
        for (NetworkFilter filter : lists) {
            if (filter.matches(request)) {
                if (this.badFilter == null || !this.badFilter.isBadFilter(filter.getHash())) {
                    result.add(filter);
                }
            }
        }
        return result;
    }

    public boolean isImportant() {
        return this.important;
    }

    public AdBlockResult matchFull(RequestInfo request) throws Throwable {
        AdBlockResult result = new AdBlockResult();
        result.addFilter(findMatch(elemHideFilters, request));
        NetworkFilter regexRedirectFilter = null;
        // Generic and other filters are consulted only when the element-hiding list gave no block
        // filter. When it did give one, the redirect candidate stays null, so the later secondary
        // override cannot fire.
        if (result.getBlockFilter() == null) {
            List<NetworkFilter> genericFilters = findAllMatches(this.genericFilters, request);
            NetworkFilter noneFilter = null;
            // Generic matches split three ways: a decoded redirect of none is set aside, any other
            // redirect is held back, and the rest go straight into the result; for each of the
            // first two kinds the last match wins.
            if (genericFilters.size() != 0) {
                // generic filters
                for (NetworkFilter f : genericFilters) {
                    if ("none".equals(f.getDecodedRedirect())) {
                        noneFilter = f;
                    } else if (f.hasRedirect()) {
                        regexRedirectFilter = f;
                    } else {
                        result.addFilter(f);
                    }
                }
            }
            if (result.getBlockFilter() == null) {
                result.addFilter(findMatch(this.otherFilters, request));
                // A held-back redirect filter is attached only when otherFilters supplied a block
                // filter.
                if (regexRedirectFilter != null && result.getBlockFilter() != null) {
                    result.addFilter(regexRedirectFilter);
                }
            }
            result.setSecondary(findMatch(this.documentFilters, request));
            // from here on the "none" option filter is the candidate for the secondary slot
            regexRedirectFilter = noneFilter;
        }
        // The none filter replaces the document match as secondary only for a generic block filter
        // with no exception.
        if (result.getBlockFilter() != null && result.getExceptionFilter() == null) {
            if (result.getBlockFilter().isGeneric() && regexRedirectFilter != null) {
                result.setSecondary(regexRedirectFilter);
            }
        }
        result.setBlock(result.getExceptionFilter() == null && result.getBlockFilter() != null);
        return result;
    }

    public AdBlockResult matchBasic(RequestInfo request) throws Throwable {
        AdBlockResult result = new AdBlockResult();
        result.addFilter(findMatch(elemHideFilters, request));
        // Skips the generic list and all redirect handling.
        if (result.getBlockFilter() == null) {
            result.addFilter(findMatch(otherFilters, request));
            result.setSecondary(findMatch(documentFilters, request));
        }
        result.setBlock(result.getExceptionFilter() == null && result.getBlockFilter() != null);
        return result;
    }

    public void addFilter(NetworkFilter filter) {
        // Order decides the list: an exception that is also a document filter goes to the
        // whitelist, and a generic filter lands in genericFilters only if none of the earlier
        // tests hold.
        if (filter.isException() || filter.isGenericHide()) {
            this.whitelist.add(filter);
        } else if (filter.isDocument()) {
            this.documentFilters.add(filter);
        } else if (filter.isHideBoth()) {
            this.elemHideFilters.add(filter);
        } else if (filter.isGeneric()) {
            this.genericFilters.add(filter);
        } else {
            this.otherFilters.add(filter);
        }
        // The important flag only ever turns on; clear empties the lists but leaves it set.
        if (filter.isImportant()) {
            this.important = true;
        }
    }

    public void addCosmetic(CosmeticFilterRule filter) {
        this.cosmeticRules.add(filter);
    }

    public void clear() {
        this.whitelist.clear();
        this.documentFilters.clear();
        this.elemHideFilters.clear();
        this.genericFilters.clear();
        this.otherFilters.clear();
        this.cosmeticRules.clear();
    }
}
