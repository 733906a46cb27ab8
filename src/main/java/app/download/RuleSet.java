package app.download;

import acr.browser.lightning.utils.IBadFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One group of network rules, indexed by their tokens (ItemIndex) so that a request is only
 * tested against the rules that share a token with it. "$badfilter" rules are kept apart: each
 * cancels the rule that equals it without the badfilter option. Rules the user disabled are
 * skipped through the IBadFilter, which is asked with the rule's id (its hash).
 */
public class RuleSet {
    public final ItemIndex<NetworkFilter> index;
    /** The "$badfilter" rules of the group. */
    public final List<NetworkFilter> badFilters;
    /** Hashes of the rules that the "$badfilter" rules cancel. */
    public final Set<Integer> cancelled;
    public final IBadFilter badFilter;

    public RuleSet(List<NetworkFilter> rules, CancelSignal cancelSignal, IBadFilter badFilter) {
        this.badFilter = badFilter;
        this.badFilters = new ArrayList<>();
        List<NetworkFilter> indexed = new ArrayList<>(rules.size());
        for (NetworkFilter rule : rules) {
            if (rule.isBadFilter()) {
                badFilters.add(rule);
            } else {
                indexed.add(rule);
            }
        }
        this.cancelled = cancelledBy(badFilters);
        // Rules without a key set land in the unsorted list; they are tested on every request.
        List<NetworkFilter> unsorted = new ArrayList<>();
        this.index = new ItemIndex<>(indexed, unsorted, cancelSignal);
        this.unsorted = unsorted;
    }

    /** Rules without index keys (kept beside the index and tested on every request). */
    public final List<NetworkFilter> unsorted;

    private RuleSet(ItemIndex<NetworkFilter> index, List<NetworkFilter> unsorted, List<NetworkFilter> badFilters, IBadFilter badFilter) {
        this.index = index;
        this.unsorted = unsorted;
        this.badFilters = badFilters;
        this.cancelled = cancelledBy(badFilters);
        this.badFilter = badFilter;
    }

    private static Set<Integer> cancelledBy(List<NetworkFilter> badFilters) {
        Set<Integer> set = new HashSet<>(badFilters.size());
        for (NetworkFilter rule : badFilters) {
            set.add(rule.getHashIgnoringBadFilter());
        }
        return set;
    }

    /** Whether the rule is in force: not cancelled by a "$badfilter" rule nor disabled by the user. */
    public boolean isActive(NetworkFilter rule) {
        if (cancelled.contains(rule.getHash())) {
            return false;
        }
        return badFilter == null || !badFilter.isBadFilter(rule.getHash());
    }

    /** The first rule in force that matches the request, or null. */
    public NetworkFilter match(RequestInfo request) {
        final NetworkFilter[] found = new NetworkFilter[1];
        for (NetworkFilter rule : unsorted) {
            if (isActive(rule) && rule.matches(request)) {
                return rule;
            }
        }
        index.applyKeys(request.getTypeHashes(), rule -> {
            if (isActive(rule) && rule.matches(request)) {
                found[0] = rule;
                // stops the search
                return false;
            }
            return true;
        });
        return found[0];
    }

    /** Every rule in force that matches the request. */
    public List<NetworkFilter> matchAll(RequestInfo request) {
        final List<NetworkFilter> result = new ArrayList<>();
        for (NetworkFilter rule : unsorted) {
            if (isActive(rule) && rule.matches(request)) {
                result.add(rule);
            }
        }
        index.applyKeys(request.getTypeHashes(), rule -> {
            if (isActive(rule) && rule.matches(request) && !result.contains(rule)) {
                result.add(rule);
            }
            return true;
        });
        return result;
    }

    /** Bytes that write takes. */
    public int byteSize() {
        int size = index.getSerializedSize() + 8;
        for (NetworkFilter rule : unsorted) {
            size += rule.getSerializedSize();
        }
        for (NetworkFilter rule : badFilters) {
            size += rule.getSerializedSize();
        }
        return size;
    }

    /** Layout: the index, then the count and rules of the unsorted list, then of the badfilter list. */
    public void write(CodedStream stream) {
        index.writeTo(stream);
        stream.writeInt(unsorted.size());
        for (NetworkFilter rule : unsorted) {
            rule.writeTo(stream);
        }
        stream.writeInt(badFilters.size());
        for (NetworkFilter rule : badFilters) {
            rule.writeTo(stream);
        }
    }

    public static RuleSet read(CodedStream stream, IBadFilter badFilter) {
        ItemIndex<NetworkFilter> index = ItemIndex.read(stream, NetworkFilter::read);
        int count = stream.readInt();
        List<NetworkFilter> unsorted = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            unsorted.add(NetworkFilter.read(stream));
        }
        count = stream.readInt();
        List<NetworkFilter> badFilters = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            badFilters.add(NetworkFilter.read(stream));
        }
        return new RuleSet(index, unsorted, badFilters, badFilter);
    }

    public void clear() {
        index.clear();
        index.buckets.clear();
        unsorted.clear();
        badFilters.clear();
        cancelled.clear();
    }
}
