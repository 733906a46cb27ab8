/*
 * Holds cosmetic filter rules split into one plain list and six hash-keyed ItemIndex groups, and
 * serves the rules that apply to a page URL. Rules arrive either from a raw list that the
 * cancellable constructor sorts into groups, or from a CodedStream through read, where a leading
 * flag byte marks which sections follow. write and getSerializedSize walk the same sections in the
 * same order as read. getSplit lazily builds and caches restText and restRules from the plain
 * list, and filter uses that cache when minimal generic blocking is on.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rules for one bundle, grouped by kind; the final fields are set once by a constructor, while
 * restRules and restText are a lazily filled cache.
 */
public class EntryBundle {
    public final List<CosmeticFilterRule> rules;
    public final ItemIndex<CosmeticFilterRule> urlRules;
    public final ItemIndex<CosmeticFilterRule> genericRules;
    public final ItemIndex<CosmeticFilterRule> elementRules;
    public final ItemIndex<CosmeticFilterRule> hidingRules;
    public final ItemIndex<CosmeticFilterRule> exemptRules;
    public final ItemIndex<CosmeticFilterRule> unconditionalRules;
    /**
     * Cache filled by getSplit; null means not yet computed, which getRestList and getRestText
     * both check before calling getSplit.
     */
    public List<CosmeticFilterRule> restRules;
    public String restText;

    /**
     * Used by read: takes the groups as given and leaves restRules and restText null, so the split
     * is computed on first use.
     */
    public EntryBundle(List<CosmeticFilterRule> rules,
                       ItemIndex<CosmeticFilterRule> urlRules,
                       ItemIndex<CosmeticFilterRule> genericRules,
                       ItemIndex<CosmeticFilterRule> elementRules,
                       ItemIndex<CosmeticFilterRule> hidingRules,
                       ItemIndex<CosmeticFilterRule> exemptRules,
                       ItemIndex<CosmeticFilterRule> unconditionalRules) {
        this.rules = rules;
        this.urlRules = urlRules;
        this.genericRules = genericRules;
        this.elementRules = elementRules;
        this.hidingRules = hidingRules;
        this.exemptRules = exemptRules;
        this.unconditionalRules = unconditionalRules;
    }

    /**
     * Sorts each entry into the first matching branch: unhide rules first, then HTML filtering
     * rules, then invalid rules into the plain list, and all others into the generic index. A null
     * or empty list, or a cancel mid-loop, yields an empty plain list and empty indexes, so
     * callers never see a partly built bundle. signal is dereferenced only when entries is
     * non-empty.
     */
    public EntryBundle(List<CosmeticFilterRule> entries, CancelSignal signal) {
        if (entries != null && entries.size() != 0) {
            rules = new ArrayList<>();
            List<CosmeticFilterRule> unconditionalRules = new ArrayList<>();
            List<CosmeticFilterRule> hidingRules = new ArrayList<>();
            List<CosmeticFilterRule> urlRules = new ArrayList<>();
            List<CosmeticFilterRule> restRules = new ArrayList<>();
            List<CosmeticFilterRule> elementRules = new ArrayList<>();
            List<CosmeticFilterRule> exemptRules = new ArrayList<>();

            for (CosmeticFilterRule cr : entries) {
                // Cancellation is checked before each entry, so a cancel stops sorting at the next
                // item.
                if (signal.isCancelled()) break;
                if (cr.isUnhide()) {
                    unconditionalRules.add(cr);
                } else if (cr.isHtmlFiltering()) {
                    hidingRules.add(cr);
                } else if (!cr.isValid()) {
                    rules.add(cr);
                } else {
                    restRules.add(cr);
                }
            }

            // Partial results are thrown away here rather than indexed, since a cancelled build
            // must end up empty.
            if (signal.isCancelled()) {
                rules.clear();
                this.urlRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
                this.genericRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
                this.elementRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
                this.hidingRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
                this.exemptRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
                this.unconditionalRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
                return;
            }

            this.urlRules = new ItemIndex<>(urlRules, new ArrayList<>(0), signal);
            // The local restRules list feeds genericRules; the restRules field stays null and is
            // filled later by getSplit.
            this.genericRules = new ItemIndex<>(restRules, new ArrayList<>(0), signal);
            this.elementRules = new ItemIndex<>(elementRules, new ArrayList<>(0), signal);
            this.hidingRules = new ItemIndex<>(hidingRules, new ArrayList<>(0), signal);
            this.exemptRules = new ItemIndex<>(exemptRules, new ArrayList<>(0), signal);
            this.unconditionalRules = new ItemIndex<>(unconditionalRules, new ArrayList<>(0), signal);
        } else {
            rules = new ArrayList<>();
            urlRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
            genericRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
            elementRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
            hidingRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
            exemptRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
            unconditionalRules = new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), signal);
        }
    }

    /**
     * Reads the layout produced by write: one flag byte, then only the sections whose bit is set,
     * in bit order 1, 2, 4, 8, 16, 32, 64. For example a flag of 5 means a length-prefixed plain
     * list followed by the generic index, with every other group left empty.
     */
    public static EntryBundle read(CodedStream stream) {
        int flag = stream.readByte();

        List<CosmeticFilterRule> rules;
        if ((flag & 1) != 1) rules = new ArrayList<>(0);
        else {
            int size = stream.readLength();
            rules = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                rules.add(CosmeticFilterRule.read(stream));
            }
        }

        // Indexes for absent sections are built with a signal that never cancels, since there is
        // nothing to stop.
        CancelSignal s = () -> false;
        ItemIndex<CosmeticFilterRule> urlRules = (flag & 2) == 2 ? ItemIndex.read(stream, CosmeticFilterRule::read)
                : new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), s);

        ItemIndex<CosmeticFilterRule> genericRules = (flag & 4) == 4 ? ItemIndex.read(stream, CosmeticFilterRule::read)
                : new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), s);

        ItemIndex<CosmeticFilterRule> elementRules = (flag & 8) == 8 ? ItemIndex.read(stream, CosmeticFilterRule::read)
                : new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), s);

        ItemIndex<CosmeticFilterRule> hidingRules = (flag & 16) == 16 ? ItemIndex.read(stream, CosmeticFilterRule::read)
                : new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), s);

        ItemIndex<CosmeticFilterRule> exemptRules = (flag & 32) == 32 ? ItemIndex.read(stream, CosmeticFilterRule::read)
                : new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), s);

        ItemIndex<CosmeticFilterRule> unconditionalRules = (flag & 64) == 64 ? ItemIndex
                .read(stream, CosmeticFilterRule::read)
                : new ItemIndex<>(new ArrayList<>(0), new ArrayList<>(0), s);

        return new EntryBundle(rules, urlRules, genericRules, elementRules, hidingRules, exemptRules, unconditionalRules);
    }

    /**
     * Expands each string into ints through BitUtil.toIntList, sorts them and removes duplicates
     * in place. Trace for values 3, 1, 3, 2: sorted gives 1, 2, 3, 3; pos moves to 2 and then 3,
     * the last 3 equals its predecessor and is skipped, and the result is 1, 2, 3. An empty array
     * returns an empty int array.
     */
    public static int[] toSortedIntArray(String[] hi) {
        List<Integer> list = new ArrayList<>();
        for (String s : hi) {
            IntList l = BitUtil.toIntList(s);
            for (int i = 0; i < l.size(); i++) {
                list.add(l.get(i));
            }
        }

        Collections.sort(list);

        // move distinct values to the front of the sorted list
        int pos = 1;
        // pos marks the end of the distinct prefix; each new value is swapped to pos, so the list
        // must already be sorted for equal values to sit next to each other.
        for (int i = 1; i < list.size(); i++) {
            if (!list.get(pos - 1).equals(list.get(i))) {
                Collections.swap(list, pos++, i);
            }
        }

        if (list.size() > 0) return list.subList(0, pos).stream().mapToInt(Integer::intValue).toArray();
        return new int[0];
    }

    /**
     * Computes the split once and caches it; later calls reuse restText and restRules until clear
     * nulls restText.
     */
    public final Split getSplit() {
        if (restText == null || restRules == null) {
            // Texts of unconditional rules are gathered so plain-list rules sharing that text are
            // kept out of restText.
            List<CosmeticFilterRule> rules = unconditionalRules.getItems();

            Set<String> uncondKeys = new HashSet<>(rules != null ? rules.size() : 0);
            if (rules != null) {
                for (CosmeticFilterRule cr : rules) {
                    uncondKeys.add(cr.getText());
                }
            }

            List<CosmeticFilterRule> first = new ArrayList<>();
            List<CosmeticFilterRule> rest = new ArrayList<>();

            if (this.rules != null) {
                for (CosmeticFilterRule cr : this.rules) {
                    // A rule goes into restText only if it is not an exception, not global, not a
                    // script inject, and its text matches no unconditional rule; every other rule
                    // goes into the restRules list.
                    if (!(cr.isException() || cr.isGlobal() || cr.isScriptInject() || uncondKeys.contains(cr.getText()))) {
                        first.add(cr);
                    } else {
                        rest.add(cr);
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            BitUtil.appendAll(first, sb);
            this.restText = sb.toString();
            sb.setLength(0);
            this.restRules = rest;
        }

        return new Split(this.restText, this.restRules);
    }

    /**
     * Writes a zero flag byte first, then each non-empty section in bit order, and finally patches
     * the real flag at the saved position, since which sections exist is only known after checking
     * each one. The order here must match read and getSerializedSize.
     */
    public void write(CodedStream stream) {
        int pos = stream.getPosition();
        byte flag = 0;
        // placeholder for the flag byte, patched once all sections are written
        stream.writeByteValue(0);

        if (rules != null && rules.size() > 0) {
            flag |= 1;
            stream.writeLength(rules.size());
            for (CosmeticFilterRule cr : rules) {
                cr.writeTo(stream);
            }
        }

        if (urlRules != null && urlRules.hasItems()) {
            flag |= 2;
            urlRules.writeTo(stream);
        }

        if (genericRules != null && genericRules.hasItems()) {
            flag |= 4;
            genericRules.writeTo(stream);
        }

        if (elementRules != null && elementRules.hasItems()) {
            flag |= 8;
            elementRules.writeTo(stream);
        }

        if (hidingRules != null && hidingRules.hasItems()) {
            flag |= 16;
            hidingRules.writeTo(stream);
        }

        if (exemptRules != null && exemptRules.hasItems()) {
            flag |= 32;
            exemptRules.writeTo(stream);
        }

        if (unconditionalRules != null && unconditionalRules.hasItems()) {
            flag |= 64;
            unconditionalRules.writeTo(stream);
        }

        stream.putByteAt(pos, flag);
    }

    /**
     * Collects candidate rules for a URL, drops those cancelled by matching unconditional rules,
     * and returns a pair whose key holds global rules and whose value holds text made from the
     * non-global ones. Generic rules are looked up by hashes of both URL forms; the url, exempt
     * and element groups are looked up only when minimal generic blocking and generic hiding are
     * both on and their hostname or token arrays are non-empty.
     */
    public KeyValuePair<List<CosmeticFilterRule>, String> filter(String url,
                                                                 String decodedURL,
                                                                 String[] hierarchicalTokens,
                                                                 String[] hierarchicalHostnameParts,
                                                                 String[] hierarchicalExemptHostnameParts,
                                                                 boolean minimalGenericBlocking,
                                                                 boolean enableGenericElementHiding,
                                                                 boolean disableCosmeticHiding,
                                                                 boolean disableElementHiding,
                                                                 boolean enableGenericHiding,
                                                                 boolean enableGenericFiltering) {

        int[] urlHashes = BitUtil.hashesOf(decodedURL, url);

        List<CosmeticFilterRule> rules = new ArrayList<>();
        if (enableGenericFiltering)
            genericRules.applyKeys(urlHashes, cr -> {
                // Non-global generic rules pass only when generic element hiding is enabled;
                // global ones always pass on to the URL match test.
                if ((enableGenericElementHiding || cr.isGlobal()) && cr.matches(decodedURL, url)) {
                    rules.add(cr);
                }
                return true;
            });

        if (minimalGenericBlocking && enableGenericFiltering) {
            List<CosmeticFilterRule> rest = getRestList();
            if (rest != null) {
                for (CosmeticFilterRule cr : rest) {
                    if (cr.matches(decodedURL, url)) {
                        rules.add(cr);
                    }
                }
            }
        }

        if (minimalGenericBlocking && enableGenericHiding && hierarchicalTokens != null
                && hierarchicalTokens.length > 0) {
            urlRules.applyKeys(BitUtil.hashAll(hierarchicalTokens), cr -> {
                if (cr.matches(decodedURL, url)) rules.add(cr);
                return true;
            });
        }

        if (minimalGenericBlocking && enableGenericHiding && hierarchicalExemptHostnameParts != null
                && hierarchicalExemptHostnameParts.length > 0) {
            exemptRules.applyKeys(BitUtil.hashAll(hierarchicalExemptHostnameParts), cr -> {
                if (cr.matches(decodedURL, url)) rules.add(cr);
                return true;
            });
        }

        if (minimalGenericBlocking && enableGenericHiding && hierarchicalHostnameParts != null
                && hierarchicalHostnameParts.length > 0) {
            // Element rules are keyed by the sorted, de-duplicated ints from toSortedIntArray
            // rather than by BitUtil.hashAll.
            elementRules.applyKeys(toSortedIntArray(hierarchicalHostnameParts), cr -> {
                if (cr.matches(decodedURL, url)) {
                    rules.add(cr);
                }
                return true;
            });
        }

        List<CosmeticFilterRule> up = new ArrayList<>();
        List<CosmeticFilterRule> scriptlets = new ArrayList<>();
        // Unconditional rules are looked up only when some candidate was found, because they serve
        // only to suppress candidates.
        if (rules.size() > 0) {
            AtomicBoolean uncondExists = new AtomicBoolean(false);
            Set<String> uncondKeys = new HashSet<>();

            unconditionalRules.applyKeys(urlHashes, e -> {
                if (e.matches(decodedURL, url)) {
                    uncondKeys.add(e.getText());
                    // A global unhide rule with empty text sets the flag that keeps every global
                    // candidate out of the result list.
                    if (e.isGlobal() && e.isUnhide() && TextUtils.isEmpty(e.getText())) {
                        uncondExists.set(true);
                    }
                }
                return true;
            });

            for (CosmeticFilterRule cr : rules) {
                // Candidates whose text matches a matching unconditional rule are skipped
                // whichever group they came from.
                if (uncondKeys.size() > 0 && uncondKeys.contains(cr.getText())) continue;
                if (cr.isGlobal()) {
                    // Global candidates are kept only when element hiding is disabled and no
                    // empty-text global unhide rule matched; otherwise they are dropped.
                    if (disableElementHiding && !uncondExists.get()) {
                        up.add(cr);
                    }
                } else scriptlets.add(cr);
            }
        }

        // The cached restText is added in front only when cosmetic hiding is disabled and minimal
        // generic blocking is on; scriptlet text is appended after it.
        StringBuilder sb = new StringBuilder(disableCosmeticHiding && minimalGenericBlocking ? getRestText() : "");
        if (scriptlets.size() > 0) {
            BitUtil.appendAll(scriptlets, sb);
        }

        return new KeyValuePair<>(up, sb.toString());
    }

    /**
     * Falls back to getSplit when the cache is empty; getSplit also fills the field, so later
     * calls skip it.
     */
    public final List<CosmeticFilterRule> getRestList() {
        return this.restRules == null ? getSplit().getRest() : restRules;
    }

    /**
     * Same lazy fallback as getRestList, for the cached text.
     */
    public final String getRestText() {
        return this.restText == null ? getSplit().getText() : restText;
    }

    /**
     * Mirrors write byte for byte: one flag byte, a varint count plus each rule's size for the
     * plain list, and each non-empty index's own size. For example three plain rules and no index
     * sections cost 1 plus the varint size of 3 plus the three rule sizes.
     */
    public int getSerializedSize() {
        int bytes = 1;

        if (rules != null && rules.size() > 0) {
            bytes += BitUtil.computeVarintSize(rules.size());
            for (CosmeticFilterRule cr : rules) {
                bytes += cr.getSerializedSize();
            }
        }

        if (urlRules != null && urlRules.hasItems()) {
            bytes += urlRules.getSerializedSize();
        }

        if (genericRules != null && genericRules.hasItems()) {
            bytes += genericRules.getSerializedSize();
        }

        if (elementRules != null && elementRules.hasItems()) {
            bytes += elementRules.getSerializedSize();
        }

        if (hidingRules != null && hidingRules.hasItems()) {
            bytes += hidingRules.getSerializedSize();
        }

        if (exemptRules != null && exemptRules.hasItems()) {
            bytes += exemptRules.getSerializedSize();
        }

        if (unconditionalRules != null && unconditionalRules.hasItems()) {
            bytes += unconditionalRules.getSerializedSize();
        }
        return bytes;
    }

    /**
     * Empties every group and the cached list, and nulls restText, so the next getRestText or
     * getRestList runs getSplit again over the now empty plain list. Any Throwable raised while
     * clearing is caught and ignored.
     */
    public void clear() {
        try {
            if (rules != null) rules.clear();
            if (urlRules != null) urlRules.clear();
            if (genericRules != null) genericRules.clear();
            if (elementRules != null) elementRules.clear();
            if (hidingRules != null) hidingRules.clear();
            if (exemptRules != null) exemptRules.clear();
            if (unconditionalRules != null) unconditionalRules.clear();
            if (restRules != null) restRules.clear();
            restText = null;
        } catch (Throwable e) {
        }
    }
}
