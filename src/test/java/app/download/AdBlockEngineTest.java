package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad-block engine: a filter list decides block or allow for requests through
 * FilterManager.matchRequest (blocking rule, "@@" exception, third-party, domain=, types,
 * $badfilter), a hosts-file entry blocks its host, a cosmetic rule gives its selector on its
 * domains only, and rules survive the binary rule files.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockEngineTest {
    private static final CancelSignal NEVER = () -> false;

    private static final String[] LIST = {
            "! a comment line",
            "||ads.example.com^",
            "@@||ads.example.com/allowed/",
            "/banner/*$third-party",
            "||tracker.net^$script,domain=news.com|~sub.news.com",
            "||evil.org^",
            "||evil.org^$badfilter",
            "0.0.0.0 hosts-blocked.com",
            "example.com,~shop.example.com##.ad-box",
    };

    private FilterManager manager;
    private final List<CosmeticFilterRule> cosmetic = new ArrayList<>();

    /** Sorts the list as FilterManager.parseDownload does and makes the manager ready. */
    @Before
    public void loadList() {
        manager = new FilterManager(null);
        List<NetworkFilter> exceptions = new ArrayList<>();
        List<NetworkFilter> important = new ArrayList<>();
        List<NetworkFilter> redirects = new ArrayList<>();
        List<NetworkFilter> generic = new ArrayList<>();
        List<NetworkFilter> cosmeticExceptions = new ArrayList<>();
        manager.hostHashes = new HashSet<>();
        StringBuilder host = new StringBuilder();
        for (String line : LIST) {
            FilterType type = BitUtil.classify(line, host);
            if (type == FilterType.HOSTS) {
                manager.hostHashes.add(DownloadUtils.hostHash(host.toString()));
            } else if (type == FilterType.COSMETIC) {
                cosmetic.add(CosmeticFilterRule.parse(line));
            } else if (type == FilterType.NETWORK) {
                NetworkFilter filter = NetworkFilter.parse(line);
                assertNotNull(line, filter);
                if (filter.isGenericHide() || filter.isSpecificHide()) {
                    cosmeticExceptions.add(filter);
                } else if (filter.isException()) {
                    exceptions.add(filter);
                } else if (filter.isImportant()) {
                    important.add(filter);
                } else if (filter.hasRedirect()) {
                    redirects.add(filter);
                } else {
                    generic.add(filter);
                }
            }
        }
        manager.exceptionRules = new RuleSet(cosmeticExceptions, NEVER, null);
        manager.domainRules = new RuleSet(exceptions, NEVER, null);
        manager.urlRules = new RuleSet(important, NEVER, null);
        manager.wildcardRules = new RuleSet(redirects, NEVER, null);
        manager.genericRules = new RuleSet(generic, NEVER, null);
        manager.hostsReady.set(true);
    }

    private boolean blocked(String page, String url) throws Throwable {
        RequestInfo request = RequestInfo.create(1, page, url, null, null, null, null, null, null, null, null, null);
        AdBlockResult result = manager.matchRequest(request, false);
        assertNotNull(result);
        return result.isBlocked();
    }

    private boolean blockedScript(String page, String url) throws Throwable {
        RequestInfo request = RequestInfo.create(1, page, url, null, null, Boolean.TRUE, null, null, null, null, null, null);
        return manager.matchRequest(request, false).isBlocked();
    }

    @Test
    public void classifySortsTheLinesOfAList() {
        StringBuilder host = new StringBuilder();
        assertEquals(FilterType.NOT_SUPPORTED, BitUtil.classify("! comment", host));
        assertEquals(FilterType.NOT_SUPPORTED, BitUtil.classify("[Adblock Plus 2.0]", host));
        assertEquals(FilterType.HOSTS, BitUtil.classify("127.0.0.1 ads.host.com # note", host));
        assertEquals("ads.host.com", host.toString());
        assertEquals(FilterType.NOT_SUPPORTED, BitUtil.classify("127.0.0.1 localhost", host));
        assertEquals(FilterType.COSMETIC, BitUtil.classify("example.com##.ad", host));
        assertEquals(FilterType.COSMETIC, BitUtil.classify("example.com#@#.ad", host));
        assertEquals(FilterType.NOT_SUPPORTED, BitUtil.classify("example.com#?#div:has(a)", host));
        assertEquals(FilterType.NETWORK, BitUtil.classify("||x.com^$third-party", host));
        assertEquals(FilterType.NETWORK, BitUtil.classify("@@||x.com/#anchor", host));
    }

    @Test
    public void blockingRuleAndExceptionDecide() throws Throwable {
        assertTrue(blocked("https://site.com/", "https://ads.example.com/x.js"));
        assertTrue(blocked("https://site.com/", "https://sub.ads.example.com/x.js"));
        // the "@@" rule allows this path
        assertFalse(blocked("https://site.com/", "https://ads.example.com/allowed/x.js"));
        // "||" matches on label boundaries only
        assertFalse(blocked("https://site.com/", "https://notads.example.com.other.net/x.js"));
        assertFalse(blocked("https://site.com/", "https://example.com/x.js"));
    }

    @Test
    public void thirdPartyOptionBlocksOnlyOtherSites() throws Throwable {
        assertTrue(blocked("https://site.com/", "https://img.cdn.com/banner/1.png"));
        assertFalse(blocked("https://cdn.com/", "https://img.cdn.com/banner/1.png"));
        assertFalse(blocked("https://site.com/", "https://img.cdn.com/banners/1.png"));
    }

    @Test
    public void domainOptionAndTypeOptionLimitTheRule() throws Throwable {
        assertTrue(blockedScript("https://www.news.com/a", "https://tracker.net/t.js"));
        // excluded sub-domain and other sites
        assertFalse(blockedScript("https://sub.news.com/a", "https://tracker.net/t.js"));
        assertFalse(blockedScript("https://blog.com/a", "https://tracker.net/t.js"));
        // $script: an image from the same host passes
        RequestInfo image = RequestInfo.create(1, "https://www.news.com/a", "https://tracker.net/p.gif",
                null, Boolean.TRUE, null, null, null, null, null, null, null);
        assertFalse(manager.matchRequest(image, false).isBlocked());
    }

    @Test
    public void badfilterCancelsItsRule() throws Throwable {
        assertFalse(blocked("https://site.com/", "https://evil.org/x"));
    }

    @Test
    public void caretInAPathRuleMatchesASeparator() throws Throwable {
        NetworkFilter filter = NetworkFilter.parse("/adserver^");
        assertTrue(filter.matches(RequestInfo.create(1, "https://site.com/", "https://cdn.com/adserver?id=1",
                null, null, null, null, null, null, null, null, null)));
        assertFalse(filter.matches(RequestInfo.create(1, "https://site.com/", "https://cdn.com/adservers/1",
                null, null, null, null, null, null, null, null, null)));
    }

    @Test
    public void hostsEntryBlocksItsHost() throws Throwable {
        RequestInfo request = RequestInfo.create(1, "https://site.com/", "https://hosts-blocked.com/a.js",
                null, null, null, null, null, null, null, null, null);
        AdBlockResult result = manager.matchRequest(request, false);
        assertTrue(result.isBlocked());
        assertEquals(FilterType.HOSTS, result.getFilterType());
        assertFalse(blocked("https://site.com/", "https://other-host.com/a.js"));
    }

    @Test
    public void cosmeticRuleGivesItsSelectorOnItsDomainsOnly() {
        CosmeticFilterRule rule = cosmetic.get(0);
        assertEquals(".ad-box", rule.getText());
        assertTrue(rule.matches("www.example.com", "example.com"));
        assertTrue(rule.matches("example.com", "example.com"));
        assertFalse(rule.matches("shop.example.com", "example.com"));
        assertFalse(rule.matches("other.com", "other.com"));
        // a rule without domains applies everywhere
        assertTrue(CosmeticFilterRule.parse("##.banner").matches("any.org", "any.org"));
    }

    @Test
    public void rulesSurviveTheBinaryRuleFiles() throws Throwable {
        RuleSet generic = manager.genericRules;
        CodedStream out = CodedStream.allocate(generic.byteSize());
        generic.write(out);
        RuleSet read = RuleSet.read(CodedStream.wrap(Arrays.copyOf(out.store.data, out.getPosition())), null);
        RequestInfo ad = RequestInfo.create(1, "https://site.com/", "https://ads.example.com/x.js",
                null, null, null, null, null, null, null, null, null);
        assertNotNull(read.match(ad));
        // the $badfilter rule still cancels after reading
        RequestInfo evil = RequestInfo.create(1, "https://site.com/", "https://evil.org/x",
                null, null, null, null, null, null, null, null, null);
        assertNull(read.match(evil));

        CosmeticFilterRule rule = cosmetic.get(0);
        CodedStream cosmeticOut = CodedStream.allocate(rule.getSerializedSize());
        rule.writeTo(cosmeticOut);
        assertEquals(rule.getSerializedSize(), cosmeticOut.getPosition());
        CosmeticFilterRule back = CosmeticFilterRule.read(CodedStream.wrap(cosmeticOut.store.data));
        assertEquals(".ad-box", back.getText());
        // the domains are read back too
        assertFalse(back.matches("shop.example.com", "example.com"));
        assertTrue(back.matches("example.com", "example.com"));
    }
}
