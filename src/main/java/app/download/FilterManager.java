/*
 * Builds, stores, reloads and queries ad-block filter data kept in three binary files: network
 * rules, host hashes and cosmetic rules. update() parses each enabled download into per-category
 * lists and writes the three files. Two of its steps run on worker threads while the network file
 * is written on the calling thread, and update() ends by clearing all in-memory state.
 * loadFromFiles() or loadFromDatabase() then repopulates the rule sets and sets the two ready
 * flags. matchRequest(), matchRules() and getCosmeticFilters() return null until the matching flag
 * is set, so a caller can tell "not loaded" apart from "not blocked".
 */
package app.download;

import acr.browser.lightning.utils.IBadFilter;

import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

/**
 * Holds the loaded rules in public fields that the static loader writes directly, so every field
 * here may be replaced while matching runs on other threads; the AtomicBoolean flags are the only
 * gate the matching methods check.
 */
public class FilterManager {
    /**
     * Receives the parsed rules with isException() set. Both parse paths sort a rule into the
     * first bucket whose test passes, in this order: hide flags, exception, important, redirect,
     * everything else.
     */
    public RuleSet domainRules;
    /**
     * Receives rules whose isImportant() is set but which are neither hide-flag rules nor
     * exceptions; matchRules() and matchRequest() consult this set first.
     */
    public RuleSet urlRules;
    /**
     * Receives non-important rules that carry a redirect; matchRequest() scans every match here to
     * choose among redirect outcomes.
     */
    public RuleSet wildcardRules;
    /**
     * Receives every parsed rule that fits none of the other four buckets.
     */
    public RuleSet genericRules;
    /**
     * Receives rules with a generic-hide or specific-hide flag; getCosmeticFilters() uses them to
     * turn off CSS or script injection for a page.
     */
    public RuleSet exceptionRules;
    public EntryBundle cosmeticRules;

    /**
     * Hashes produced by DownloadUtils.hostHash for every hosts-format line; it is null only
     * between clear() and the next load.
     */
    public Set<Integer> hostHashes;
    /**
     * False while rules are being rebuilt or after clear(); set true in finally blocks once every
     * rule set field is non-null, even when loading failed or was cancelled.
     */
    public final AtomicBoolean hostsReady = new AtomicBoolean(false);
    public final AtomicBoolean cosmeticReady = new AtomicBoolean(false);
    /**
     * Filled by loadBlockedHosts() from the database's getWhitelistedHosts(); a hit here makes
     * matchRequest() return a whitelisted result before any filter is consulted.
     */
    public final Set<Integer> blockedHosts = new HashSet<>();
    public final IBadFilter badFilter;
    /**
     * Set when any parsed network rule is important; it is written as the flag byte after the
     * version in the network file and read back by loadFromFiles().
     */
    public boolean hasImportant = false;
    /**
     * Maps a rule hash to its raw line, or to an empty string when rule texts are not kept;
     * parseDownload() uses it to skip duplicate rules across all downloads of one run.
     */
    public final Map<Integer, String> ruleTexts = new HashMap<>();
    /**
     * The three versions are written as the first four bytes of their files and are overwritten by
     * whatever the files hold when they are loaded.
     */
    public int networkVersion = 1;
    public int cosmeticVersion = 1;
    public int hostsVersion = 1;

    public FilterManager(IBadFilter badFilter) {
        this.badFilter = badFilter;
    }

    /**
     * Fills parent from the files directory; a missing file has length 0 and is skipped. Only an
     * exception from reading the network file leaves this method, and it does so after the first
     * finally. In that case the cosmetic block never runs and cosmeticReady stays false.
     */
    public static void loadFromFiles(Context context, FilterManager parent, boolean throwIfMissing)
            throws Exception {
        // Dropping both flags first makes the matching methods return null while fields are
        // half-replaced.
        parent.hostsReady.set(false);
        parent.cosmeticReady.set(false);
        File folder = DownloadUtils.resolveContext(context, DownloadUtils.getAppContext()).getFilesDir();
        File networkFile = new File(folder, "abnfp.bin");
        File hostsFile = new File(folder, "abnhp.bin");
        File cosmeticFile = new File(folder, "abcfp.bin");

        // A signal that never cancels, used only to build the empty fallback sets.
        CancelSignal cancelSignal = () -> false;
        // Becomes true when any of the three files is non-empty; with throwIfMissing it decides
        // whether the caller must parse the source downloads instead.
        boolean dataExists = false;
        try {
            if (networkFile.length() > 0) {
                RandomAccessFile file = new RandomAccessFile(networkFile, "r");
                // The whole file is read into one array, so its length must fit in an int.
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                DownloadUtils.closeQuietly(file);
                CodedStream stream = CodedStream.wrap(bytes);
                // The read order here (version, important byte, then exception, domain, url,
                // wildcard and generic sets) must match the write order in writeNetworkFile().
                parent.networkVersion = stream.readInt();
                parent.hasImportant = stream.readByte() == 1;
                parent.exceptionRules = RuleSet.read(stream, parent.badFilter);
                parent.domainRules = RuleSet.read(stream, parent.badFilter);
                parent.urlRules = RuleSet.read(stream, parent.badFilter);
                parent.wildcardRules = RuleSet.read(stream, parent.badFilter);
                parent.genericRules = RuleSet.read(stream, parent.badFilter);
                stream.release();
                dataExists = true;
            }
            if (hostsFile.length() > 0) {
                int version = 1;
                Set<Integer> hosts = null;
                RandomAccessFile file = null;
                boolean loaded = false;
                try {
                    // Fast path: decode the whole file with CodedStream; any failure, including
                    // running out of memory for the array or the set, falls through to the chunked
                    // reader.
                    file = new FullReadFile(hostsFile, "r");
                    byte[] bytes = new byte[(int) file.length()];
                    file.readFully(bytes);
                    DownloadUtils.closeQuietly(file);
                    CodedStream stream = CodedStream.wrap(bytes);
                    version = stream.readInt();
                    int length = stream.readLength();
                    // The stored count only sizes the set; duplicates collapse because it is a
                    // set.
                    hosts = new HashSet<>(length);
                    for (int i = 0; i < length; i++) {
                        hosts.add(stream.readInt());
                    }
                    stream.release();
                    loaded = true;
                } catch (Throwable e) {
                    // handled by the chunked reader below
                }
                // If the fast path failed partway, hosts already holds some hashes; for example,
                // 500 of 1000 read before an error. The chunked reader clears them and starts
                // again from the file header.
                if (!loaded) {
                    // Read the raw layout in chunks: 4-byte version, a count byte
                    // (0xFF means a 4-byte count follows), then 4-byte host hashes.
                    FullReadFile rawFile = null;
                    try {
                        // Closing the fast-path handle first is harmless when it was already
                        // closed, and needed when the error came before its close.
                        DownloadUtils.closeQuietly(file);
                        rawFile = new FullReadFile(hostsFile, "r");
                        byte[] header = new byte[4];
                        rawFile.readFullBuffer(header);
                        version = BitUtil.bytesToInt(header);
                        // read() gives 0 to 255, or -1 at end of file; casting to byte turns both
                        // 255 and -1 into -1. That is the case where a 4-byte count follows, while
                        // a byte such as 7 is used as the count directly.
                        int count = rawFile.read();
                        if ((byte) count == -1) {
                            byte[] countBytes = new byte[4];
                            rawFile.readFullBuffer(countBytes);
                            count = BitUtil.bytesToInt(countBytes);
                        }
                        // The count is only a capacity hint, since the loop below reads until end
                        // of file rather than count entries.
                        if (hosts != null) {
                            hosts.clear();
                        } else {
                            hosts = new HashSet<>(count);
                        }
                        byte[] buffer = new byte[8192];
                        int readCount;
                        // Each chunk is decoded as consecutive big-endian 4-byte values, the same
                        // layout writeHostsFile() produces.
                        while ((readCount = rawFile.readFullBuffer(buffer)) != -1) {
                            for (int i = 0; i < readCount; i += 4) {
                                hosts.add(BitUtil.toInt(
                                        buffer[i],
                                        buffer[i + 1],
                                        buffer[i + 2],
                                        buffer[i + 3]
                                ));
                            }
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    } finally {
                        DownloadUtils.closeQuietly(rawFile != null ? rawFile : file);
                    }
                }
                // If both readers failed before any host was read, version stays 1 and hosts stays
                // null; the finally below then substitutes an empty set.
                parent.hostsVersion = version;
                parent.hostHashes = hosts;
                dataExists = true;
            }
        } finally {
            // Guarantees non-null rule sets and host hashes before hostsReady is set, so
            // matchRequest() never dereferences null after the flag goes true.
            if (parent.exceptionRules == null)
                parent.exceptionRules = new RuleSet(new ArrayList<>(0), cancelSignal, parent.badFilter);
            if (parent.domainRules == null)
                parent.domainRules = new RuleSet(new ArrayList<>(0), cancelSignal, parent.badFilter);
            if (parent.urlRules == null)
                parent.urlRules = new RuleSet(new ArrayList<>(0), cancelSignal, parent.badFilter);
            if (parent.wildcardRules == null)
                parent.wildcardRules = new RuleSet(new ArrayList<>(0), cancelSignal, parent.badFilter);
            if (parent.genericRules == null)
                parent.genericRules = new RuleSet(new ArrayList<>(0), cancelSignal, parent.badFilter);
            if (parent.hostHashes == null)
                parent.hostHashes = new HashSet<>(0);
            // hostsReady becomes true even when reading failed, which means matching proceeds
            // against whatever was loaded, possibly empty sets.
            parent.hostsReady.set(true);
        }

        // The cosmetic file is loaded separately so a failure here cannot affect the network and
        // host data already published.
        try {
            if (cosmeticFile.length() > 0) {
                RandomAccessFile file = new RandomAccessFile(cosmeticFile, "r");
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                DownloadUtils.closeQuietly(file);
                CodedStream stream = CodedStream.wrap(bytes);
                parent.cosmeticVersion = stream.readInt();
                parent.cosmeticRules = EntryBundle.read(stream);
                stream.release();
                dataExists = true;
            }
        } finally {
            // The empty-bundle fallback lets getCosmeticFilters() run once cosmeticReady is true,
            // even if the file was missing or unreadable.
            if (parent.cosmeticRules == null)
                parent.cosmeticRules = new EntryBundle(new ArrayList<>(0), cancelSignal);
            parent.cosmeticReady.set(true);
        }
        // The exception comes after both flags are set and defaults are in place, so the manager
        // stays usable with empty rules.
        if (!dataExists && throwIfMissing) {
            throw new Exception("Source files parsing required");
        }
    }

    /**
     * Puts the calling thread back to the platform default priority; any failure to do so is
     * ignored.
     */
    public static void resetThreadPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the in-memory rules without writing files: first from the built-in filter download,
     * then from the filter database. The outer finally fills any still-null field with an empty
     * set and raises both flags. After a cancel, fields that were non-null keep their previous
     * contents.
     */
    public void loadFromDatabase(Context context, CancelSignal cancelSignal) {
        // Both flags go down first so matching returns null while the lists are collected.
        hostsReady.set(false);
        cosmeticReady.set(false);

        try {
            hasImportant = false;
            ruleTexts.clear();
            List<NetworkFilter> exceptionNetwork = new ArrayList<>();
            List<NetworkFilter> domainNetwork = new ArrayList<>();
            List<NetworkFilter> urlNetwork = new ArrayList<>();
            List<NetworkFilter> wildcardNetwork = new ArrayList<>();
            List<NetworkFilter> genericNetwork = new ArrayList<>();
            List<CosmeticFilterRule> cosmeticList = new ArrayList<>();
            Set<Integer> hostsSet = new HashSet<>();
            // The built-in download is parsed with indexOnly true, so each rule keeps its raw
            // text; ruleTexts is cleared right after because here it served only for
            // de-duplication.
            DownloadRecord2 download = DownloadStore.getInstance(context).getDownload(DownloadUtils.builtInFilterId);
            if (download != null && download.isEnabled()) {
                parseDownload(context, download, cancelSignal, genericNetwork, domainNetwork, urlNetwork, wildcardNetwork, exceptionNetwork, cosmeticList, hostsSet, true, DownloadUtils.getAdBlockSettings(context));
                ruleTexts.clear();
            }
            try {
                // Database rules are classified with the same bucket order as parseDownload(). For
                // example, a rule that is both an exception and important lands in domainNetwork,
                // because the exception test comes first.
                if (DownloadUtils.useFilterDatabase()) {
                    FilterDatabase database = AppUtils.getFilterDatabase(context);
                    if (database != null) {
                        try {
                            database.readFilters(new FilterListener() {
                                @Override
                                public void totalCount(int total) {
                                }

                                @Override
                                public void processCosmeticFilter(String filter) throws Exception {
                                    try {
                                        CosmeticFilterRule rule = CosmeticFilterRule.parse(filter);
                                        if (rule != null) {
                                            rule.setRawLine(filter);
                                            cosmeticList.add(rule);
                                        }
                                    } catch (Throwable error) {
                                        error.printStackTrace();
                                    }
                                }

                                @Override
                                public void processNetworkFilter(String filter) throws Exception {
                                    try {
                                        NetworkFilter rule = NetworkFilter.parse(filter);
                                        if (rule != null) {
                                            rule.setRawText(filter);
                                            // Unlike parseDownload(), this path does no
                                            // de-duplication through ruleTexts, so a database rule
                                            // equal to a built-in one is added twice.
                                            if (rule.isGenericHide() || rule.isSpecificHide()) {
                                                exceptionNetwork.add(rule);
                                            } else if (rule.isException()) {
                                                domainNetwork.add(rule);
                                            } else if (rule.isImportant()) {
                                                urlNetwork.add(rule);
                                            } else if (rule.hasRedirect()) {
                                                wildcardNetwork.add(rule);
                                            } else {
                                                genericNetwork.add(rule);
                                            }
                                            if (rule.isImportant())
                                                hasImportant = true;
                                        }
                                    } catch (Throwable error) {
                                        error.printStackTrace();
                                    }
                                }

                                @Override
                                public void processNetworkHost(String filter) throws Exception {
                                    try {
                                        hostsSet.add(DownloadUtils.hostHash(filter));
                                    } catch (Throwable error) {
                                        error.printStackTrace();
                                    }
                                }
                            }, cancelSignal);
                        } catch (Throwable error) {
                            error.printStackTrace();
                        }
                    }
                }

                // Each rule set is built and assigned one at a time, with a cancel check between
                // them; a cancel partway leaves later fields at their previous values, or null
                // until the finally fills them.
                if (cancelSignal.isCancelled()) {
                    return;
                }

                exceptionRules = new RuleSet(exceptionNetwork, cancelSignal, badFilter);
                if (cancelSignal.isCancelled()) {
                    return;
                }

                domainRules = new RuleSet(domainNetwork, cancelSignal, badFilter);
                if (cancelSignal.isCancelled()) {
                    return;
                }

                urlRules = new RuleSet(urlNetwork, cancelSignal, badFilter);
                if (cancelSignal.isCancelled()) {
                    return;
                }

                wildcardRules = new RuleSet(wildcardNetwork, cancelSignal, badFilter);
                if (cancelSignal.isCancelled()) {
                    return;
                }

                genericRules = new RuleSet(genericNetwork, cancelSignal, badFilter);
                if (cancelSignal.isCancelled()) {
                    return;
                }

                // The set is assigned directly, so the instance shares the collected set rather
                // than a copy.
                hostHashes = hostsSet;
                if (cancelSignal.isCancelled()) {
                    return;
                }

                // The cosmetic bundle is built from cosmeticList, which the inner finally then
                // clears; clearing the list does not clear the bundle.
                cosmeticRules = new EntryBundle(cosmeticList, cancelSignal);
            } finally {
                cosmeticList.clear();
            }
        } finally {
            // Same null-to-empty guarantee as in loadFromFiles(), applied to all seven data
            // fields, including the cosmetic bundle.
            if (exceptionRules == null)
                exceptionRules = new RuleSet(new ArrayList<>(0), cancelSignal, badFilter);
            if (domainRules == null)
                domainRules = new RuleSet(new ArrayList<>(0), cancelSignal, badFilter);
            if (urlRules == null)
                urlRules = new RuleSet(new ArrayList<>(0), cancelSignal, badFilter);
            if (wildcardRules == null)
                wildcardRules = new RuleSet(new ArrayList<>(0), cancelSignal, badFilter);
            if (genericRules == null)
                genericRules = new RuleSet(new ArrayList<>(0), cancelSignal, badFilter);
            if (hostHashes == null)
                hostHashes = new HashSet<>(0);
            if (cosmeticRules == null)
                cosmeticRules = new EntryBundle(new ArrayList<>(0), cancelSignal);
            hostsReady.set(true);
            cosmeticReady.set(true);
        }
    }

    /**
     * Parses all enabled downloads, writes the hosts, network and cosmetic files, and pushes rule
     * texts to the filter database. The outer finally always calls clear(), including after a
     * cancel, so afterwards every field is null and both flags are false until a load method runs.
     */
    public void update(Context context, List<DownloadRecord2> downloads, CancelSignal cancelSignal) throws Exception {
        try {
            resetThreadPriority();
            hostsReady.set(false);
            cosmeticReady.set(false);
            AdBlockSettings settings = DownloadUtils.getAdBlockSettings(context);
            hasImportant = false;
            ruleTexts.clear();
            List<NetworkFilter> exceptionNetwork = new ArrayList<>();
            List<NetworkFilter> domainNetwork = new ArrayList<>();
            List<NetworkFilter> urlNetwork = new ArrayList<>();
            List<NetworkFilter> wildcardNetwork = new ArrayList<>();
            List<NetworkFilter> genericNetwork = new ArrayList<>();
            List<CosmeticFilterRule> cosmeticList = new ArrayList<>();
            Set<Integer> hostsSet = new HashSet<>();

            // Each download goes through parseDownload() with indexOnly false; ruleTexts spans the
            // whole loop, so a rule already seen in an earlier download is skipped in later ones.
            if (downloads.size() > 0) {
                for (DownloadRecord2 download : downloads) {
                    if (cancelSignal.isCancelled())
                        return;
                    if (!download.isEnabled())
                        continue;
                    parseDownload(context, download, cancelSignal, genericNetwork, domainNetwork, urlNetwork,
                            wildcardNetwork, exceptionNetwork, cosmeticList, hostsSet, false, settings);
                }
            }
            File folder = DownloadUtils.resolveContext(context, DownloadUtils.getAppContext()).getFilesDir();
            try {
                // When rule texts are not to be kept, the map is emptied here; pushCosmeticRules()
                // then passes null to the database anyway.
                if (!settings.keepRuleTexts())
                    ruleTexts.clear();
            } catch (Throwable ignored) {
            }

            if (cancelSignal.isCancelled())
                return;

            // The hosts file is written first; writeHostsFile() empties hostsSet whether or not
            // the write succeeds.
            try {
                writeHostsFile(folder, hostsSet);
            } catch (Throwable error) {
                error.printStackTrace();
            }

            // The latch counts the two worker tasks. Each task counts down in its own finally, so
            // await() returns even if a task throws.
            final CountDownLatch countDownLatch = new CountDownLatch(2);
            final ExecutorService pool = Executors.newFixedThreadPool(2);
            final File finalFolder = folder;
            try {
                pool.execute(() -> pushCosmeticAsync(context, settings, cancelSignal, countDownLatch));

                pool.execute(() -> buildCosmeticFileAsync(finalFolder, cosmeticList, cancelSignal, countDownLatch));

                try {
                    writeNetworkFile(folder, genericNetwork, domainNetwork, urlNetwork, wildcardNetwork, exceptionNetwork, cancelSignal);
                } catch (Throwable error) {
                    error.printStackTrace();
                }

                // Waits only for the two pool tasks; writeNetworkFile() has already finished on
                // this thread by this point.
                countDownLatch.await();
            } finally {
                try {
                    // shutdownNow() runs after the await, or after an interrupt or other exception
                    // from it; in that case still-running tasks are interrupted.
                    pool.shutdownNow();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        } finally {
            try {
                // Releases all rule data once the files are written; the caller must reload from
                // the files to match again.
                clear();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Worker-thread wrapper: resets priority, pushes rule texts to the database, and always counts
     * down the latch.
     */
    private void pushCosmeticAsync(Context context, AdBlockSettings adBlockSettings, CancelSignal cancelSignal,
                                   CountDownLatch latch) {
        try {
            resetThreadPriority();
            pushCosmeticRules(context, adBlockSettings, cancelSignal);
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            latch.countDown();
        }
    }

    /**
     * Worker-thread wrapper around writeCosmeticFile(); it counts down the latch even on error so
     * update() is never left waiting.
     */
    private void buildCosmeticFileAsync(File folder, List<CosmeticFilterRule> cosmeticList, CancelSignal cancelSignal,
                                        CountDownLatch latch) {
        try {
            resetThreadPriority();
            writeCosmeticFile(folder, cosmeticList, cancelSignal);
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            latch.countDown();
        }
    }

    /**
     * Reads the first entry of the download's zip archive line by line and sorts each line by
     * BitUtil.classify into the caller's lists and hostsSet. Errors on a single line are logged
     * and that line skipped. The line count is stored on the record on success or failure, but not
     * after a cancel, which returns early.
     */
    public final void parseDownload(Context context, DownloadRecord2 record, CancelSignal cancelSignal,
                                    List<NetworkFilter> genericNetwork, List<NetworkFilter> domainNetwork,
                                    List<NetworkFilter> urlNetwork, List<NetworkFilter> wildcardNetwork,
                                    List<NetworkFilter> exceptionNetwork, List<CosmeticFilterRule> cosmeticList,
                                    Set<Integer> hostsSet, boolean indexOnly, AdBlockSettings settings) {
        // A download whose file does not exist adds nothing and leaves its stored count unchanged.
        StorageFile source = new StorageFile(record.getFilePath(true));
        if (!source.exists()) {
            return;
        }

        int totalCount = 0;

        BufferedReader reader = null;
        try {
            // Only the first zip entry is read; any further entries are ignored.
            ZipInputStream zip = new ZipInputStream(source.openInputStream());
            zip.getNextEntry();
            reader = new BufferedReader(new InputStreamReader(zip));
            String line;
            FilterType fType;
            StringBuilder host = new StringBuilder();
            // When keepRuleTexts is false, ruleTexts still gets an entry per rule for
            // de-duplication, but with an empty string in place of the line.
            boolean adblockStyle = settings.keepRuleTexts();

            while ((line = reader.readLine()) != null) {
                try {
                    if (cancelSignal.isCancelled()) {
                        return;
                    }
                    line = line.trim();
                    // classify also writes the extracted host name into the reused builder for
                    // hosts-format lines.
                    fType = BitUtil.classify(line, host);
                    if (fType == FilterType.HOSTS) {
                        int hash = DownloadUtils.hostHash(host.toString());
                        hostsSet.add(hash);
                        totalCount++;
                        continue;
                    } else if (fType == FilterType.NETWORK) {
                        NetworkFilter filter = NetworkFilter.parse(line);
                        if (filter != null) {
                            // A duplicate still counts toward totalCount. For example, the same
                            // rule in two lines gives a count of 2 but adds one filter.
                            if (ruleTexts.containsKey(filter.getHash())) {
                                totalCount++;
                                continue;
                            }
                            // Raw text is attached to the rule object only on the index path used
                            // by loadFromDatabase().
                            if (indexOnly)
                                filter.setRawText(line);
                            ruleTexts.put(filter.getHash(), adblockStyle ? line : "");

                            // The bucket order decides where overlapping flags go. An important
                            // rule with a redirect lands in urlNetwork, not wildcardNetwork,
                            // because the important test comes first.
                            if (filter.isGenericHide() || filter.isSpecificHide()) {
                                exceptionNetwork.add(filter);
                            } else if (filter.isException()) {
                                domainNetwork.add(filter);
                            } else if (filter.isImportant()) {
                                urlNetwork.add(filter);
                            } else if (filter.hasRedirect()) {
                                wildcardNetwork.add(filter);
                            } else {
                                genericNetwork.add(filter);
                            }
                            if (filter.isImportant())
                                hasImportant = true;
                            totalCount++;
                        }
                    } else if (fType == FilterType.COSMETIC) {
                        CosmeticFilterRule rule = CosmeticFilterRule.parse(line);
                        if (rule != null) {
                            if (ruleTexts.containsKey(rule.getHash())) {
                                totalCount++;
                                continue;
                            }
                            if (indexOnly)
                                rule.setRawLine(line);
                            ruleTexts.put(rule.getHash(), adblockStyle ? line : "");
                            cosmeticList.add(rule);
                            totalCount++;
                        }
                    }
                } catch (Throwable error) {
                    // Logs the failing line and carries on with the next one.
                    Log.e("ABParserError", line + " -> " + error.getMessage());
                    error.printStackTrace();
                }
            }
            // totalCount includes hosts lines, accepted rules and duplicates, but not lines that
            // failed to parse or returned null.
            record.setTotalFilterCount(totalCount);
            try {
                DownloadStore.getInstance(context).updateDownload(record);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        } catch (Throwable error) {
            error.printStackTrace();
            // After a read failure the partial count is still saved, so the record reflects how
            // many lines were handled before the error.
            record.setTotalFilterCount(totalCount);
            try {
                DownloadStore.getInstance(context).updateDownload(record);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        } finally {
            DownloadUtils.closeQuietly(reader);
        }
    }

    /**
     * Rebuilds blockedHosts from the database's getWhitelistedHosts(); any failure is ignored and
     * can leave the set partly filled.
     */
    public void loadBlockedHosts() {
        try {
            blockedHosts.clear();
            for (String host : DownloadManager.getInstance().getDatabase().getWhitelistedHosts()) {
                blockedHosts.add(DownloadUtils.hostHash(host));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null until hostsReady is set. Exception rules are consulted only when a generic rule
     * matched or the request is a main frame. A hit in blockedHosts overrides a non-important
     * generic block and returns a whitelisted result.
     */
    public AdBlockResult matchRules(RequestInfo request, boolean isMainFrame) throws Throwable {
        if (!hostsReady.get()) {
            return null;
        }

        AdBlockResult adBlockResult = new AdBlockResult();
        // urlRules holds the important rules, so a hit here is final: exceptions are not consulted
        // and the request is blocked.
        adBlockResult.setBlockFilter(urlRules.match(request));
        if (adBlockResult.getBlockFilter() == null) {
            adBlockResult.setBlockFilter(genericRules.match(request));
            // A main frame asks for an exception even with no block filter, so the result can
            // carry the matching exception rule.
            if (adBlockResult.getBlockFilter() != null || isMainFrame) {
                if (domainRules != null) {
                    adBlockResult.setExceptionFilter(domainRules.match(request));
                }
                // Example: a generic rule matches, no exception matches, the rule is not
                // important, and the URL's host hash is in blockedHosts. The result then has block
                // false and whitelisted true.
                if (adBlockResult.getExceptionFilter() == null && adBlockResult.getBlockFilter() != null && adBlockResult.getBlockFilter().isImportant() == false) {
                    if (this.isHostBlocked(DownloadUtils.hostHash(request.getUrl()))) {
                        adBlockResult.setBlock(false);
                        adBlockResult.setWhitelisted(true);
                        return adBlockResult;
                    }
                }
            }
        }
        // The request is blocked only when a block filter matched and no exception filter did.
        boolean block = adBlockResult.getExceptionFilter() != null || adBlockResult.getBlockFilter() == null;
        adBlockResult.setBlock(!block);
        return adBlockResult;
    }

    /**
     * Decides blocking for one request. First it checks hosts; document requests skip this step
     * unless the checkDocumentHosts setting is on. Then it checks important rules, redirect rules,
     * generic rules and finally exceptions. Returns null if not ready, except that a blockedHosts
     * hit is reported even before the rules are loaded.
     */
    public AdBlockResult matchRequest(RequestInfo request, boolean isMainFrame) throws Throwable {
        if (request.getType() != RequestType.document || DownloadUtils.getSettings(DownloadUtils.getAppContext()).checkDocumentHosts()) {
            int requestHost = DownloadUtils.hostHash(request.getUrl());
            // A blockedHosts hit returns before the ready check, with the HOSTS type and
            // whitelisted set and no block decision.
            if (isHostBlocked(requestHost)) {
                AdBlockResult adBlockResult = new AdBlockResult();
                adBlockResult.setFilterType(FilterType.HOSTS);
                adBlockResult.setWhitelisted(true);
                return adBlockResult;
            }

            if (!hostsReady.get())
                return null;

            // A listed host blocks unless badFilter vetoes its hash or a domainRules exception
            // matches the request.
            if (hostHashes.contains(requestHost) && (badFilter == null || !badFilter.isBadFilter(requestHost))) {
                AdBlockResult adBlockResult = new AdBlockResult();
                adBlockResult.setFilterType(FilterType.HOSTS);
                adBlockResult.setExceptionFilter(domainRules.match(request));
                adBlockResult.setBlock(adBlockResult.getExceptionFilter() == null);
                return adBlockResult;
            }
        }
        if (!hostsReady.get())
            return null;
        AdBlockResult adBlockResult = new AdBlockResult();
        // An important-rule hit skips the redirect and generic stages and their exceptions, so it
        // blocks outright.
        adBlockResult.setBlockFilter(urlRules.match(request));
        NetworkFilter important = null;
        if (adBlockResult.getBlockFilter() == null) {
            NetworkFilter defaultFilter = null;
            // Among all matching redirect rules, a "none" redirect is remembered, an important one
            // is kept aside, and any other becomes the block filter, the last one found winning.
            List<NetworkFilter> rules = wildcardRules.matchAll(request);
            if (rules.size() != 0) {
                for (NetworkFilter rule : rules) {
                    if ("none".equals(rule.getDecodedRedirect())) {
                        defaultFilter = rule;
                    } else if (rule.isImportant()) {
                        important = rule;
                    } else {
                        adBlockResult.setBlockFilter(rule);
                    }
                }
            }
            // Generic rules are consulted only when no plain redirect rule matched. If one does
            // match and an important redirect rule was found, the important redirect replaces it
            // as the block filter.
            if (adBlockResult.getBlockFilter() == null) {
                adBlockResult.setBlockFilter(genericRules.match(request));
                if (important != null && adBlockResult.getBlockFilter() != null) {
                    adBlockResult.setBlockFilter(important);
                }
            }
            // Exceptions are looked up for any match, or for a main frame even without one.
            if (adBlockResult.getBlockFilter() != null || isMainFrame) {
                adBlockResult.setExceptionFilter(domainRules.match(request));
            }
            // The variable now carries the "none" redirect rule for the check below; an important
            // redirect rule found earlier is no longer referenced there.
            important = defaultFilter;
        }
        // Example: a block filter with a redirect matched, no exception matched, and a "none"
        // redirect rule was also found. That rule becomes the exception filter, so the request is
        // not blocked.
        if (adBlockResult.getBlockFilter() != null && adBlockResult.getExceptionFilter() == null && adBlockResult.getBlockFilter().hasRedirect()) {
            if (important != null)
                adBlockResult.setExceptionFilter(important);
        }
        boolean block = adBlockResult.getExceptionFilter() == null && adBlockResult.getBlockFilter() != null;
        adBlockResult.setBlock(block);
        return adBlockResult;
    }

    /**
     * Works out which element-hiding rules apply to a page and whether styles and scripts may be
     * injected, using hide-flag rules from exceptionRules. It returns null until cosmeticReady is
     * set; otherwise it returns a response with the de-duplicated rule texts, or null for them
     * when none apply, plus the string value from the bundle's filter result.
     */
    public WebResponse getCosmeticFilters(int domainHash, String url, String[] classes, String[] ids, String[] hidden,
                                     boolean speedy, boolean nativeCss, boolean isFirstRequest,
                                     boolean applyExceptions, boolean injectStyles) {
        if (!cosmeticReady.get()) {
            return null;
        }

        List<NetworkFilter> rules;
        RequestInfo info = null;
        try {
            // The request is built from the domain hash and URL alone; if creation fails, no
            // exception rules apply.
            info = RequestInfo.create(domainHash, "", url, null, null, null, null, null, null, null, null, null);
        } catch (Throwable ignored) {
        }

        boolean shouldInjectJavascript = true;
        boolean shouldInjectStyles = injectStyles;
        if (info != null) {
            // A hide-both rule turns off both injections at once and stops the scan. Other rules
            // collect specific-hide ones for the script decision and generic-hide ones for the
            // style decision.
            rules = exceptionRules.matchAll(info);
        } else {
            rules = new ArrayList<>(0);
        }

        List<NetworkFilter> cssExceptionList = new ArrayList<>();
        List<NetworkFilter> jsExceptionList = new ArrayList<>();
        for (NetworkFilter filter : rules) {
            if (filter.isHideBoth()) {
                shouldInjectJavascript = false;
                shouldInjectStyles = false;
                break;
            } else if (filter.isSpecificHide()) {
                jsExceptionList.add(filter);
            } else if (filter.isGenericHide()) {
                cssExceptionList.add(filter);
            }
        }
        // Each list then only disables its kind of injection when BitUtil.blocksInjection reports
        // that it does.
        if (shouldInjectJavascript) {
            shouldInjectJavascript = !BitUtil.blocksInjection(jsExceptionList);
        }
        if (shouldInjectStyles) {
            shouldInjectStyles = !BitUtil.blocksInjection(cssExceptionList);
        }

        // The host is lowercased; the base domain of the www-stripped host and the full host are
        // both handed to the bundle. An empty URL gives empty strings for both.
        String domain = "", domainWithoutWWW;
        if (!TextUtils.isEmpty(url)) {
            // getHost() can be null for a URL without a host, which then gives an empty domain.
            String host = Uri.parse(url).getHost();
            domain = host != null ? host.toLowerCase() : "";
            domainWithoutWWW = DownloadUtils.stripWww(domain);
        } else {
            domainWithoutWWW = "";
        }

        KeyValuePair<List<CosmeticFilterRule>, String> result = cosmeticRules.filter(
                DownloadUtils.getBaseDomain(domainWithoutWWW), domain, classes, ids, hidden,
                shouldInjectStyles, shouldInjectJavascript, speedy, nativeCss,
                isFirstRequest, applyExceptions);

        // A LinkedHashSet drops repeated texts while keeping the bundle's order; rules with empty
        // text add nothing.
        Set<String> cssSelectors = new LinkedHashSet<>(result.getKey().size());
        for (CosmeticFilterRule rule : result.getKey()) {
            String stylesToInject = rule.getText();
            if (!TextUtils.isEmpty(stylesToInject)) {
                cssSelectors.add(stylesToInject);
            }
        }
        return new WebResponse(true, cssSelectors.size() > 0 ? cssSelectors.toArray(new String[0]) : null, result.getValue());
    }

    /**
     * Reports whether the hash is in blockedHosts; any error gives false.
     */
    public final boolean isHostBlocked(int hostHash) {
        try {
            return blockedHosts.contains(hostHash);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Adds the host's hash to hostHashes, not to blockedHosts. After clear() hostHashes is null,
     * and the resulting error is swallowed, so the call then does nothing.
     */
    public void addBlockedHost(String host) {
        try {
            hostHashes.add(DownloadUtils.hostHash(host));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes a hash from blockedHosts, so matching no longer short-circuits for that host.
     */
    public void removeBlockedHost(int host) {
        try {
            blockedHosts.remove(host);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the version, the encoded count and each hash as four big-endian bytes. It tries one
     * buffer sized to the whole set first. On any error it closes and deletes the file, then
     * rewrites it through an 8 KB buffer. The passed set is always emptied afterwards.
     */
    public final void writeHostsFile(File folder, Set<Integer> hostHashes) {
        RandomAccessFile hostsFile = null;
        try {
            File hosts = new File(folder, "abnhp.bin");
            hostsFile = new RandomAccessFile(hosts, "rw");

            hostsFile.write(BitUtil.intToBytes(hostsVersion));
            // lengthToBytes writes the count in the form loadFromFiles() expects after the
            // version.
            hostsFile.write(BitUtil.lengthToBytes(hostHashes.size()));

            if (hostHashes.size() > 0) {
                try {
                    // One buffer of four bytes per hash; for example, 1000 hashes need a 4000-byte
                    // buffer.
                    byte[] buff = new byte[hostHashes.size() * 4];
                    int position = -1;
                    for (int item : hostHashes) {
                        // Big-endian order: a hash such as 0x0A0B0C0D is written as 0A 0B 0C 0D,
                        // matching BitUtil.toInt on load.
                        buff[++position] = (byte) (item >>> 24);
                        buff[++position] = (byte) (item >>> 16);
                        buff[++position] = (byte) (item >>> 8);
                        buff[++position] = (byte) item;
                    }
                    hostsFile.write(buff);
                } catch (Throwable error) {
                    // Not enough memory for one buffer: rewrite the file in 8 KB chunks.
                    DownloadUtils.closeQuietly(hostsFile);
                    DownloadUtils.deleteFile(hosts);

                    hosts = new File(folder, "abnhp.bin");
                    hostsFile = new RandomAccessFile(hosts, "rw");
                    hostsFile.write(BitUtil.intToBytes(hostsVersion));
                    hostsFile.write(BitUtil.lengthToBytes(hostHashes.size()));
                    byte[] buff = new byte[8192];
                    int position = -1;
                    for (int item : hostHashes) {
                        // position is the index of the last byte written; since 8192 is a multiple
                        // of 4, it reaches 8191 exactly after 2048 hashes, and the full buffer is
                        // flushed before the next hash.
                        if (position >= buff.length - 1) {
                            hostsFile.write(buff);
                            position = -1;
                        }
                        buff[++position] = (byte) (item >>> 24);
                        buff[++position] = (byte) (item >>> 16);
                        buff[++position] = (byte) (item >>> 8);
                        buff[++position] = (byte) item;
                    }
                    // Writes only the filled part of the last buffer; for example, 3 leftover
                    // hashes leave position at 11, so 12 bytes are written.
                    if (position != -1)
                        hostsFile.write(buff, 0, position + 1);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            // Emptying the caller's set frees memory on every path, including errors.
            hostHashes.clear();
            DownloadUtils.closeQuietly(hostsFile);
        }
    }

    /**
     * Builds each rule set into its field, serializes them in the order loadFromFiles() reads, and
     * writes the network file. On every exit it empties the input lists and the rule sets, so the
     * fields remain non-null but hold no rules afterwards.
     */
    public final void writeNetworkFile(File folder, List<NetworkFilter> genericNetwork, List<NetworkFilter> domainNetwork,
                                       List<NetworkFilter> urlNetwork, List<NetworkFilter> wildcardNetwork,
                                       List<NetworkFilter> exceptionNetwork, CancelSignal cancelSignal) {
        RandomAccessFile networkFile = null;
        try {
            // A cancel between builds returns early; the finally still clears the lists and any
            // rule sets already built, and nothing is written.
            exceptionRules = new RuleSet(exceptionNetwork, cancelSignal, badFilter);
            if (cancelSignal.isCancelled())
                return;
            domainRules = new RuleSet(domainNetwork, cancelSignal, badFilter);
            if (cancelSignal.isCancelled())
                return;
            urlRules = new RuleSet(urlNetwork, cancelSignal, badFilter);
            if (cancelSignal.isCancelled())
                return;
            wildcardRules = new RuleSet(wildcardNetwork, cancelSignal, badFilter);
            if (cancelSignal.isCancelled())
                return;
            genericRules = new RuleSet(genericNetwork, cancelSignal, badFilter);
            if (cancelSignal.isCancelled())
                return;

            // 5 bytes cover the 4-byte version and the important flag; the extra 10240 bytes leave
            // headroom beyond the sizes each rule set reports.
            int byteCount = 5 + domainRules.byteSize() + urlRules.byteSize() + wildcardRules.byteSize()
                    + genericRules.byteSize() + exceptionRules.byteSize() + 10240;
            CodedStream stream = CodedStream.allocate(byteCount);

            stream.writeInt(networkVersion);
            stream.writeByteValue(hasImportant ? 1 : 0);

            // Each set is cleared right after it is serialized to free its memory before the next
            // one is written.
            exceptionRules.write(stream);
            exceptionRules.clear();
            domainRules.write(stream);
            domainRules.clear();
            urlRules.write(stream);
            urlRules.clear();
            wildcardRules.write(stream);
            wildcardRules.clear();
            genericRules.write(stream);
            genericRules.clear();

            networkFile = new RandomAccessFile(new File(folder, "abnfp.bin"), "rw");
            // When the stream has spare room, only the bytes up to the current position are
            // written; otherwise the whole backing array is.
            if (stream.hasRemaining()) {
                networkFile.write(stream.store.data, 0, stream.getPosition());
            } else {
                networkFile.write(stream.store.data);
            }
            stream.release();
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            // Runs on success, cancel and error alike, so the caller's lists are always left
            // empty.
            exceptionNetwork.clear();
            if (exceptionRules != null)
                exceptionRules.clear();
            domainNetwork.clear();
            if (domainRules != null)
                domainRules.clear();
            urlNetwork.clear();
            if (urlRules != null)
                urlRules.clear();
            wildcardNetwork.clear();
            if (wildcardRules != null)
                wildcardRules.clear();
            genericNetwork.clear();
            if (genericRules != null)
                genericRules.clear();
            DownloadUtils.closeQuietly(networkFile);
        }
    }

    /**
     * Builds the cosmetic bundle into its field, writes the version and the serialized bundle to
     * the cosmetic file, and always empties both the input list and the bundle afterwards.
     */
    public final void writeCosmeticFile(File folder, List<CosmeticFilterRule> cosmeticList, CancelSignal cancelSignal) {
        RandomAccessFile cosmeticFile = null;
        try {
            cosmeticRules = new EntryBundle(cosmeticList, cancelSignal);
            if (cancelSignal.isCancelled())
                return;

            // 4 bytes hold the version, followed by the bundle's reported size plus 10240 bytes of
            // headroom.
            int byteCount = 4 + cosmeticRules.getSerializedSize() + 10240;
            CodedStream stream = CodedStream.allocate(byteCount);

            stream.writeInt(cosmeticVersion);

            cosmeticRules.write(stream);
            cosmeticRules.clear();

            cosmeticFile = new RandomAccessFile(new File(folder, "abcfp.bin"), "rw");
            // As with the network file, only the used part of the stream is written when space
            // remains.
            if (stream.hasRemaining()) {
                cosmeticFile.write(stream.store.data, 0, stream.getPosition());
            } else {
                cosmeticFile.write(stream.store.data);
            }
            stream.release();
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            // The list is emptied even on cancel or error, which matters because update() owns it
            // and does not clear it itself.
            cosmeticList.clear();
            if (cosmeticRules != null)
                cosmeticRules.clear();
            DownloadUtils.closeQuietly(cosmeticFile);
        }
    }

    /**
     * Replaces the filter database's stored rules with ruleTexts when texts are kept, or with null
     * otherwise, then empties ruleTexts in every case.
     */
    public final void pushCosmeticRules(Context context, AdBlockSettings adBlockSettings, CancelSignal cancelSignal) {
        try {
            FilterDatabase database = AppUtils.getFilterDatabase(context);
            if (database != null) {
                database.replaceFilters(adBlockSettings.keepRuleTexts() ? ruleTexts : null, cancelSignal);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            ruleTexts.clear();
        }
    }

    /**
     * Empties every rule set, hash set and map, then nulls the rule fields and lowers both flags.
     * Matching then returns null until loadFromFiles() or loadFromDatabase() runs again, except
     * that a blockedHosts hit, which no longer occurs because that set is empty too.
     */
    public synchronized void clear() {
        ruleTexts.clear();

        if (exceptionRules != null)
            exceptionRules.clear();

        if (domainRules != null)
            domainRules.clear();

        if (urlRules != null)
            urlRules.clear();

        if (wildcardRules != null)
            wildcardRules.clear();

        if (genericRules != null)
            genericRules.clear();

        if (hostHashes != null)
            hostHashes.clear();

        if (cosmeticRules != null)
            cosmeticRules.clear();

        blockedHosts.clear();

        // The fields are nulled after clearing so the load methods' null checks install fresh
        // empty sets.
        exceptionRules = null;
        domainRules = null;
        urlRules = null;
        wildcardRules = null;
        genericRules = null;
        hostHashes = null;
        cosmeticRules = null;

        // Lowering the flags last means a reader that sees true has not yet seen the nulled fields
        // being published as ready.
        hostsReady.set(false);
        cosmeticReady.set(false);
    }

    /**
     * Reports only the hosts and network flag; cosmetic readiness is checked separately inside
     * getCosmeticFilters().
     */
    public boolean isReady() {
        return hostsReady.get();
    }

    /**
     * Reflects the value set by the last parse or file load; update() resets it to false before
     * parsing.
     */
    public boolean hasImportantRule() {
        return hasImportant;
    }
}
