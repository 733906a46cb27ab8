/*
 * Keeps a time-stamped pool of banner bid responses from the Amazon APS SDK and hands the best one
 * out when asked. A repeating timer calls fetchAd, which first purges responses older than eight
 * minutes and then, while the pool is below the configured maximum, asks the SDK for another bid
 * tagged with a privacy target string taken from the stored consent state. Each successful bid is
 * stored in responseCache with the time it arrived. getBestResponse reads a request string,
 * chooses a response by price threshold, by highest price, or by exact price point, and removes
 * what it hands out along with any stale entries. Prices are compared through the pricePoints
 * table, which turns each SDK price-point string into a float.
 */
package app.download;

import acr.browser.lightning.utils.Utils;
import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A single BidCache is normally shared through getInstance, and every method works on the same
 * responseCache, so the timer's fetch cycle and callers of getBestResponse both read and change
 * one pool.
 */
public class BidCache {
    /**
     * Lazily created singleton. It stays null until getInstance runs, and isInitialized reports
     * exactly that.
     */
    public static BidCache instance;
    /**
     * Maps each cached bid response to the System.currentTimeMillis() value taken when cache
     * stored it. Every expiry check treats an entry as stale once that stamp is positive and more
     * than 480000 ms old. A stamp of zero or less never expires.
     */
    public final ThreadMap<DTBAdResponse, Long> responseCache = new ThreadMap<>();
    /**
     * Lookup from SDK price-point strings to prices, filled once in the constructor with 1300
     * entries. A HashMap with initial capacity 1300 gets a 2048-slot table with a resize threshold
     * of 1536, so loading all 1300 entries never triggers a rehash.
     */
    public final Map<String, Float> pricePoints = new HashMap<>(1300);
    /**
     * Final banner size sent with every bid request. It is fixed at construction from the device
     * type and cannot change afterwards.
     */
    public final DTBAdSize adSize;
    /**
     * Consent regime, loaded by ensureConsent on first use and reused afterwards. fetchAd compares
     * it with AdConsent.CCPA to choose the privacy target.
     */
    public AdConsent adConsent;
    /**
     * Consent answer, loaded by ensureConsent. It is read again in fetchAd to choose between the
     * two CCPA privacy strings.
     */
    public ActivityHandler consentStatus;

    /**
     * Active fetch timer, or null while stopped. start and stop replace and clear it under the
     * instance lock.
     */
    public Timer timer;

    /**
     * Fills the price table, registers the app key with AdRegistration, and chooses the banner
     * size. The passed context is used only for the tablet check; registration uses
     * Utils.getContext() instead.
     */
    public BidCache(Context context) {
        // Entries run in order from 0.01 up to 13.0 in steps of 0.01, one per line. Keys are
        // matched as exact strings, so a price point outside this table has no price at all.
        pricePoints.put("1ex0ni8", 0.01F);
        pricePoints.put("x5qn0g", 0.02F);
        pricePoints.put("1woao00", 0.03F);
        pricePoints.put("6itm9s", 0.04F);
        pricePoints.put("161dn9c", 0.05F);
        pricePoints.put("oa3mrk", 0.06F);
        pricePoints.put("1nsnnr4", 0.07F);
        pricePoints.put("ayn4e8", 0.08F);
        pricePoints.put("1ah75ds", 0.09F);
        pricePoints.put("spx4w0", 0.1F);
        pricePoints.put("1s8h5vk", 0.11F);
        pricePoints.put("23045c", 0.12F);
        pricePoints.put("11lk54w", 0.13F);
        pricePoints.put("jua4n4", 0.14F);
        pricePoints.put("1jcu5mo", 0.15F);
        pricePoints.put("hmddkw", 0.16F);
        pricePoints.put("1h4xekg", 0.17F);
        pricePoints.put("zdne2o", 0.18F);
        pricePoints.put("1yw7f28", 0.19F);
        pricePoints.put("8qqdc0", 0.2F);
        pricePoints.put("189aebk", 0.21F);
        pricePoints.put("qi0dts", 0.22F);
        pricePoints.put("1q0ketc", 0.23F);
        pricePoints.put("d6jvgg", 0.24F);
        pricePoints.put("1cp3wg0", 0.25F);
        pricePoints.put("uxtvy8", 0.26F);
        pricePoints.put("1ugdwxs", 0.27F);
        pricePoints.put("4awv7k", 0.28F);
        pricePoints.put("13tgw74", 0.29F);
        pricePoints.put("m26vpc", 0.3F);
        pricePoints.put("1lkqwow", 0.31F);
        pricePoints.put("eai8zk", 0.32F);
        pricePoints.put("1dt29z4", 0.33F);
        pricePoints.put("w1s9hc", 0.34F);
        pricePoints.put("1vkcagw", 0.35F);
        pricePoints.put("5ev8qo", 0.36F);
        pricePoints.put("14xf9q8", 0.37F);
        pricePoints.put("n6598g", 0.38F);
        pricePoints.put("1mopa80", 0.39F);
        pricePoints.put("9uoqv4", 0.4F);
        pricePoints.put("19d8ruo", 0.41F);
        pricePoints.put("rlyrcw", 0.42F);
        pricePoints.put("1r4iscg", 0.43F);
        pricePoints.put("z1qm8", 0.44F);
        pricePoints.put("10hlrls", 0.45F);
        pricePoints.put("iqbr40", 0.46F);
        pricePoints.put("1i8vs3k", 0.47F);
        pricePoints.put("gif01s", 0.48F);
        pricePoints.put("1g0z11c", 0.49F);
        pricePoints.put("y9p0jk", 0.5F);
        pricePoints.put("1xs91j4", 0.51F);
        pricePoints.put("7mrzsw", 0.52F);
        pricePoints.put("175c0sg", 0.53F);
        pricePoints.put("pe20ao", 0.54F);
        pricePoints.put("1owm1a8", 0.55F);
        pricePoints.put("c2lhxc", 0.56F);
        pricePoints.put("1bl5iww", 0.57F);
        pricePoints.put("ttvif4", 0.58F);
        pricePoints.put("1tcfjeo", 0.59F);
        pricePoints.put("36yhog", 0.6F);
        pricePoints.put("12piio0", 0.61F);
        pricePoints.put("ky8i68", 0.62F);
        pricePoints.put("1kgsj5s", 0.63F);
        pricePoints.put("euhfr4", 0.64F);
        pricePoints.put("1ed1gqo", 0.65F);
        pricePoints.put("wlrg8w", 0.66F);
        pricePoints.put("1w4bh8g", 0.67F);
        pricePoints.put("5yufi8", 0.68F);
        pricePoints.put("15heghs", 0.69F);
        pricePoints.put("nq4g00", 0.7F);
        pricePoints.put("1n8ogzk", 0.71F);
        pricePoints.put("aenxmo", 0.72F);
        pricePoints.put("19x7ym8", 0.73F);
        pricePoints.put("s5xy4g", 0.74F);
        pricePoints.put("1rohz40", 0.75F);
        pricePoints.put("1j0xds", 0.76F);
        pricePoints.put("111kydc", 0.77F);
        pricePoints.put("jaaxvk", 0.78F);
        pricePoints.put("1isuyv4", 0.79F);
        pricePoints.put("h2e6tc", 0.8F);
        pricePoints.put("1gky7sw", 0.81F);
        pricePoints.put("yto7b4", 0.82F);
        pricePoints.put("1yc88ao", 0.83F);
        pricePoints.put("86r6kg", 0.84F);
        pricePoints.put("17pb7k0", 0.85F);
        pricePoints.put("py1728", 0.86F);
        pricePoints.put("1pgl81s", 0.87F);
        pricePoints.put("cmkoow", 0.88F);
        pricePoints.put("1c54pog", 0.89F);
        pricePoints.put("udup6o", 0.9F);
        pricePoints.put("1tweq68", 0.91F);
        pricePoints.put("3qxog0", 0.92F);
        pricePoints.put("139hpfk", 0.93F);
        pricePoints.put("li7oxs", 0.94F);
        pricePoints.put("1l0rpxc", 0.95F);
        pricePoints.put("dqj280", 0.96F);
        pricePoints.put("1d9337k", 0.97F);
        pricePoints.put("vht2ps", 0.98F);
        pricePoints.put("1v0d3pc", 0.99F);
        pricePoints.put("4uw1z4", 1.0F);
        pricePoints.put("14dg2yo", 1.01F);
        pricePoints.put("mm62gw", 1.02F);
        pricePoints.put("1m4q3gg", 1.03F);
        pricePoints.put("9apk3k", 1.04F);
        pricePoints.put("18t9l34", 1.05F);
        pricePoints.put("r1zklc", 1.06F);
        pricePoints.put("1qkjlkw", 1.07F);
        pricePoints.put("f2juo", 1.08F);
        pricePoints.put("zxmku8", 1.09F);
        pricePoints.put("i6ckcg", 1.1F);
        pricePoints.put("1howlc0", 1.11F);
        pricePoints.put("fyfta8", 1.12F);
        pricePoints.put("1fgzu9s", 1.13F);
        pricePoints.put("xppts0", 1.14F);
        pricePoints.put("1x89urk", 1.15F);
        pricePoints.put("72st1c", 1.16F);
        pricePoints.put("16lcu0w", 1.17F);
        pricePoints.put("ou2tj4", 1.18F);
        pricePoints.put("1ocmuio", 1.19F);
        pricePoints.put("bimb5s", 1.2F);
        pricePoints.put("1b16c5c", 1.21F);
        pricePoints.put("t9wbnk", 1.22F);
        pricePoints.put("1ssgcn4", 1.23F);
        pricePoints.put("2mzaww", 1.24F);
        pricePoints.put("125jbwg", 1.25F);
        pricePoints.put("ke9beo", 1.26F);
        pricePoints.put("1jwtce8", 1.27F);
        pricePoints.put("f4h14w", 1.28F);
        pricePoints.put("1en124g", 1.29F);
        pricePoints.put("wvr1mo", 1.3F);
        pricePoints.put("1web2m8", 1.31F);
        pricePoints.put("68u0w0", 1.32F);
        pricePoints.put("15re1vk", 1.33F);
        pricePoints.put("o041ds", 1.34F);
        pricePoints.put("1nio2dc", 1.35F);
        pricePoints.put("aonj0g", 1.36F);
        pricePoints.put("1a77k00", 1.37F);
        pricePoints.put("sfxji8", 1.38F);
        pricePoints.put("1ryhkhs", 1.39F);
        pricePoints.put("1t0irk", 1.4F);
        pricePoints.put("11bkjr4", 1.41F);
        pricePoints.put("jkaj9c", 1.42F);
        pricePoints.put("1j2uk8w", 1.43F);
        pricePoints.put("hcds74", 1.44F);
        pricePoints.put("1guxt6o", 1.45F);
        pricePoints.put("z3nsow", 1.46F);
        pricePoints.put("1ym7tog", 1.47F);
        pricePoints.put("8gqry8", 1.48F);
        pricePoints.put("17zasxs", 1.49F);
        pricePoints.put("q80sg0", 1.5F);
        pricePoints.put("1pqktfk", 1.51F);
        pricePoints.put("cwka2o", 1.52F);
        pricePoints.put("1cf4b28", 1.53F);
        pricePoints.put("unuakg", 1.54F);
        pricePoints.put("1u6ebk0", 1.55F);
        pricePoints.put("40x9ts", 1.56F);
        pricePoints.put("13jhatc", 1.57F);
        pricePoints.put("ls7abk", 1.58F);
        pricePoints.put("1larbb4", 1.59F);
        pricePoints.put("e0inls", 1.6F);
        pricePoints.put("1dj2olc", 1.61F);
        pricePoints.put("vrso3k", 1.62F);
        pricePoints.put("1vacp34", 1.63F);
        pricePoints.put("54vncw", 1.64F);
        pricePoints.put("14nfocg", 1.65F);
        pricePoints.put("mw5nuo", 1.66F);
        pricePoints.put("1mepou8", 1.67F);
        pricePoints.put("9kp5hc", 1.68F);
        pricePoints.put("19396gw", 1.69F);
        pricePoints.put("rbz5z4", 1.7F);
        pricePoints.put("1quj6yo", 1.71F);
        pricePoints.put("p258g", 1.72F);
        pricePoints.put("107m680", 1.73F);
        pricePoints.put("igc5q8", 1.74F);
        pricePoints.put("1hyw6ps", 1.75F);
        pricePoints.put("g8feo0", 1.76F);
        pricePoints.put("1fqzfnk", 1.77F);
        pricePoints.put("xzpf5s", 1.78F);
        pricePoints.put("1xi9g5c", 1.79F);
        pricePoints.put("7csef4", 1.8F);
        pricePoints.put("16vcfeo", 1.81F);
        pricePoints.put("p42eww", 1.82F);
        pricePoints.put("1ommfwg", 1.83F);
        pricePoints.put("bslwjk", 1.84F);
        pricePoints.put("1bb5xj4", 1.85F);
        pricePoints.put("tjvx1c", 1.86F);
        pricePoints.put("1t2fy0w", 1.87F);
        pricePoints.put("2wywao", 1.88F);
        pricePoints.put("12fixa8", 1.89F);
        pricePoints.put("ko8wsg", 1.9F);
        pricePoints.put("1k6sxs0", 1.91F);
        pricePoints.put("ekhudc", 1.92F);
        pricePoints.put("1e31vcw", 1.93F);
        pricePoints.put("wbruv4", 1.94F);
        pricePoints.put("1vubvuo", 1.95F);
        pricePoints.put("5ouu4g", 1.96F);
        pricePoints.put("157ev40", 1.97F);
        pricePoints.put("ng4um8", 1.98F);
        pricePoints.put("1myovls", 1.99F);
        pricePoints.put("a4oc8w", 2.0F);
        pricePoints.put("19n8d8g", 2.01F);
        pricePoints.put("rvycqo", 2.02F);
        pricePoints.put("1reidq8", 2.03F);
        pricePoints.put("191c00", 2.04F);
        pricePoints.put("10rlczk", 2.05F);
        pricePoints.put("j0bchs", 2.06F);
        pricePoints.put("1iivdhc", 2.07F);
        pricePoints.put("gselfk", 2.08F);
        pricePoints.put("1gaymf4", 2.09F);
        pricePoints.put("yjolxc", 2.1F);
        pricePoints.put("1y28mww", 2.11F);
        pricePoints.put("7wrl6o", 2.12F);
        pricePoints.put("17fbm68", 2.13F);
        pricePoints.put("po1log", 2.14F);
        pricePoints.put("1p6lmo0", 2.15F);
        pricePoints.put("ccl3b4", 2.16F);
        pricePoints.put("1bv54ao", 2.17F);
        pricePoints.put("u3v3sw", 2.18F);
        pricePoints.put("1tmf4sg", 2.19F);
        pricePoints.put("3gy328", 2.2F);
        pricePoints.put("12zi41s", 2.21F);
        pricePoints.put("l883k0", 2.22F);
        pricePoints.put("1kqs4jk", 2.23F);
        pricePoints.put("dgjgu8", 2.24F);
        pricePoints.put("1cz3hts", 2.25F);
        pricePoints.put("v7thc0", 2.26F);
        pricePoints.put("1uqdibk", 2.27F);
        pricePoints.put("4kwglc", 2.28F);
        pricePoints.put("143ghkw", 2.29F);
        pricePoints.put("mc6h34", 2.3F);
        pricePoints.put("1luqi2o", 2.31F);
        pricePoints.put("90pyps", 2.32F);
        pricePoints.put("18j9zpc", 2.33F);
        pricePoints.put("qrzz7k", 2.34F);
        pricePoints.put("1qak074", 2.35F);
        pricePoints.put("52ygw", 2.36F);
        pricePoints.put("znmzgg", 2.37F);
        pricePoints.put("hwcyyo", 2.38F);
        pricePoints.put("1hewzy8", 2.39F);
        pricePoints.put("fog7wg", 2.4F);
        pricePoints.put("1f708w0", 2.41F);
        pricePoints.put("xfq8e8", 2.42F);
        pricePoints.put("1wya9ds", 2.43F);
        pricePoints.put("6st7nk", 2.44F);
        pricePoints.put("16bd8n4", 2.45F);
        pricePoints.put("ok385c", 2.46F);
        pricePoints.put("1o2n94w", 2.47F);
        pricePoints.put("b8mps0", 2.48F);
        pricePoints.put("1ar6qrk", 2.49F);
        pricePoints.put("szwq9s", 2.5F);
        pricePoints.put("1sigr9c", 2.51F);
        pricePoints.put("2czpj4", 2.52F);
        pricePoints.put("11vjqio", 2.53F);
        pricePoints.put("k49q0w", 2.54F);
        pricePoints.put("1jmtr0g", 2.55F);
        pricePoints.put("f9gtts", 2.56F);
        pricePoints.put("1es0utc", 2.57F);
        pricePoints.put("x0qubk", 2.58F);
        pricePoints.put("1wjavb4", 2.59F);
        pricePoints.put("6dttkw", 2.6F);
        pricePoints.put("15wdukg", 2.61F);
        pricePoints.put("o53u2o", 2.62F);
        pricePoints.put("1nnnv28", 2.63F);
        pricePoints.put("atnbpc", 2.64F);
        pricePoints.put("1ac7cow", 2.65F);
        pricePoints.put("skxc74", 2.66F);
        pricePoints.put("1s3hd6o", 2.67F);
        pricePoints.put("1y0bgg", 2.68F);
        pricePoints.put("11gkcg0", 2.69F);
        pricePoints.put("jpaby8", 2.7F);
        pricePoints.put("1j7ucxs", 2.71F);
        pricePoints.put("hhdkw0", 2.72F);
        pricePoints.put("1gzxlvk", 2.73F);
        pricePoints.put("z8nlds", 2.74F);
        pricePoints.put("1yr7mdc", 2.75F);
        pricePoints.put("8lqkn4", 2.76F);
        pricePoints.put("184almo", 2.77F);
        pricePoints.put("qd0l4w", 2.78F);
        pricePoints.put("1pvkm4g", 2.79F);
        pricePoints.put("d1k2rk", 2.8F);
        pricePoints.put("1ck43r4", 2.81F);
        pricePoints.put("usu39c", 2.82F);
        pricePoints.put("1ube48w", 2.83F);
        pricePoints.put("45x2io", 2.84F);
        pricePoints.put("13oh3i8", 2.85F);
        pricePoints.put("lx730g", 2.86F);
        pricePoints.put("1lfr400", 2.87F);
        pricePoints.put("e5igao", 2.88F);
        pricePoints.put("1do2ha8", 2.89F);
        pricePoints.put("vwsgsg", 2.9F);
        pricePoints.put("1vfchs0", 2.91F);
        pricePoints.put("59vg1s", 2.92F);
        pricePoints.put("14sfh1c", 2.93F);
        pricePoints.put("n15gjk", 2.94F);
        pricePoints.put("1mjphj4", 2.95F);
        pricePoints.put("9poy68", 2.96F);
        pricePoints.put("1988z5s", 2.97F);
        pricePoints.put("rgyyo0", 2.98F);
        pricePoints.put("1qziznk", 2.99F);
        pricePoints.put("u1xxc", 3.0F);
        pricePoints.put("10clyww", 3.01F);
        pricePoints.put("ilbyf4", 3.02F);
        pricePoints.put("1i3vzeo", 3.03F);
        pricePoints.put("gdf7cw", 3.04F);
        pricePoints.put("1fvz8cg", 3.05F);
        pricePoints.put("y4p7uo", 3.06F);
        pricePoints.put("1xn98u8", 3.07F);
        pricePoints.put("7hs740", 3.08F);
        pricePoints.put("170c83k", 3.09F);
        pricePoints.put("p927ls", 3.1F);
        pricePoints.put("1orm8lc", 3.11F);
        pricePoints.put("bxlp8g", 3.12F);
        pricePoints.put("1bg5q80", 3.13F);
        pricePoints.put("tovpq8", 3.14F);
        pricePoints.put("1t7fqps", 3.15F);
        pricePoints.put("31yozk", 3.16F);
        pricePoints.put("12kipz4", 3.17F);
        pricePoints.put("kt8phc", 3.18F);
        pricePoints.put("1kbsqgw", 3.19F);
        pricePoints.put("ephn28", 3.2F);
        pricePoints.put("1e81o1s", 3.21F);
        pricePoints.put("wgrnk0", 3.22F);
        pricePoints.put("1vzbojk", 3.23F);
        pricePoints.put("5tumtc", 3.24F);
        pricePoints.put("15censw", 3.25F);
        pricePoints.put("nl4nb4", 3.26F);
        pricePoints.put("1n3ooao", 3.27F);
        pricePoints.put("a9o4xs", 3.28F);
        pricePoints.put("19s85xc", 3.29F);
        pricePoints.put("s0y5fk", 3.3F);
        pricePoints.put("1rji6f4", 3.31F);
        pricePoints.put("1e14ow", 3.32F);
        pricePoints.put("10wl5og", 3.33F);
        pricePoints.put("j5b56o", 3.34F);
        pricePoints.put("1inv668", 3.35F);
        pricePoints.put("gxee4g", 3.36F);
        pricePoints.put("1gfyf40", 3.37F);
        pricePoints.put("yooem8", 3.38F);
        pricePoints.put("1y78fls", 3.39F);
        pricePoints.put("81rdvk", 3.4F);
        pricePoints.put("17kbev4", 3.41F);
        pricePoints.put("pt1edc", 3.42F);
        pricePoints.put("1pblfcw", 3.43F);
        pricePoints.put("chkw00", 3.44F);
        pricePoints.put("1c04wzk", 3.45F);
        pricePoints.put("u8uwhs", 3.46F);
        pricePoints.put("1trexhc", 3.47F);
        pricePoints.put("3lxvr4", 3.48F);
        pricePoints.put("134hwqo", 3.49F);
        pricePoints.put("ld7w8w", 3.5F);
        pricePoints.put("1kvrx8g", 3.51F);
        pricePoints.put("dlj9j4", 3.52F);
        pricePoints.put("1d43aio", 3.53F);
        pricePoints.put("vcta0w", 3.54F);
        pricePoints.put("1uvdb0g", 3.55F);
        pricePoints.put("4pw9a8", 3.56F);
        pricePoints.put("148ga9s", 3.57F);
        pricePoints.put("mh69s0", 3.58F);
        pricePoints.put("1lzqark", 3.59F);
        pricePoints.put("95preo", 3.6F);
        pricePoints.put("18o9se8", 3.61F);
        pricePoints.put("qwzrwg", 3.62F);
        pricePoints.put("1qfjsw0", 3.63F);
        pricePoints.put("a2r5s", 3.64F);
        pricePoints.put("zsms5c", 3.65F);
        pricePoints.put("i1crnk", 3.66F);
        pricePoints.put("1hjwsn4", 3.67F);
        pricePoints.put("ftg0lc", 3.68F);
        pricePoints.put("1fc01kw", 3.69F);
        pricePoints.put("xkq134", 3.7F);
        pricePoints.put("1x3a22o", 3.71F);
        pricePoints.put("6xt0cg", 3.72F);
        pricePoints.put("16gd1c0", 3.73F);
        pricePoints.put("op30u8", 3.74F);
        pricePoints.put("1o7n1ts", 3.75F);
        pricePoints.put("bdmigw", 3.76F);
        pricePoints.put("1aw6jgg", 3.77F);
        pricePoints.put("t4wiyo", 3.78F);
        pricePoints.put("1sngjy8", 3.79F);
        pricePoints.put("2hzi80", 3.8F);
        pricePoints.put("120jj7k", 3.81F);
        pricePoints.put("k99ips", 3.82F);
        pricePoints.put("1jrtjpc", 3.83F);
        pricePoints.put("ezh8g0", 3.84F);
        pricePoints.put("1ei19fk", 3.85F);
        pricePoints.put("wqr8xs", 3.86F);
        pricePoints.put("1w9b9xc", 3.87F);
        pricePoints.put("63u874", 3.88F);
        pricePoints.put("15me96o", 3.89F);
        pricePoints.put("nv48ow", 3.9F);
        pricePoints.put("1ndo9og", 3.91F);
        pricePoints.put("ajnqbk", 3.92F);
        pricePoints.put("1a27rb4", 3.93F);
        pricePoints.put("saxqtc", 3.94F);
        pricePoints.put("1rthrsw", 3.95F);
        pricePoints.put("1o0q2o", 3.96F);
        pricePoints.put("116kr28", 3.97F);
        pricePoints.put("jfaqkg", 3.98F);
        pricePoints.put("1ixurk0", 3.99F);
        pricePoints.put("h7dzi8", 4.0F);
        pricePoints.put("1gpy0hs", 4.01F);
        pricePoints.put("yyo000", 4.02F);
        pricePoints.put("1yh80zk", 4.03F);
        pricePoints.put("8bqz9c", 4.04F);
        pricePoints.put("17ub08w", 4.05F);
        pricePoints.put("q30zr4", 4.06F);
        pricePoints.put("1pll0qo", 4.07F);
        pricePoints.put("crkhds", 4.08F);
        pricePoints.put("1ca4idc", 4.09F);
        pricePoints.put("uiuhvk", 4.1F);
        pricePoints.put("1u1eiv4", 4.11F);
        pricePoints.put("3vxh4w", 4.12F);
        pricePoints.put("13ehi4g", 4.13F);
        pricePoints.put("ln7hmo", 4.14F);
        pricePoints.put("1l5rim8", 4.15F);
        pricePoints.put("dviuww", 4.16F);
        pricePoints.put("1de2vwg", 4.17F);
        pricePoints.put("vmsveo", 4.18F);
        pricePoints.put("1v5cwe8", 4.19F);
        pricePoints.put("4zvuo0", 4.2F);
        pricePoints.put("14ifvnk", 4.21F);
        pricePoints.put("mr5v5s", 4.22F);
        pricePoints.put("1m9pw5c", 4.23F);
        pricePoints.put("9fpcsg", 4.24F);
        pricePoints.put("18y9ds0", 4.25F);
        pricePoints.put("r6zda8", 4.26F);
        pricePoints.put("1qpje9s", 4.27F);
        pricePoints.put("k2cjk", 4.28F);
        pricePoints.put("102mdj4", 4.29F);
        pricePoints.put("ibcd1c", 4.3F);
        pricePoints.put("1htwe0w", 4.31F);
        pricePoints.put("g3flz4", 4.32F);
        pricePoints.put("1flzmyo", 4.33F);
        pricePoints.put("xupmgw", 4.34F);
        pricePoints.put("1xd9ngg", 4.35F);
        pricePoints.put("77slq8", 4.36F);
        pricePoints.put("16qcmps", 4.37F);
        pricePoints.put("oz2m80", 4.38F);
        pricePoints.put("1ohmn7k", 4.39F);
        pricePoints.put("bnm3uo", 4.4F);
        pricePoints.put("1b664u8", 4.41F);
        pricePoints.put("tew4cg", 4.42F);
        pricePoints.put("1sxg5c0", 4.43F);
        pricePoints.put("2rz3ls", 4.44F);
        pricePoints.put("12aj4lc", 4.45F);
        pricePoints.put("kj943k", 4.46F);
        pricePoints.put("1k1t534", 4.47F);
        pricePoints.put("efi1og", 4.48F);
        pricePoints.put("1dy22o0", 4.49F);
        pricePoints.put("w6s268", 4.5F);
        pricePoints.put("1vpc35s", 4.51F);
        pricePoints.put("5jv1fk", 4.52F);
        pricePoints.put("152f2f4", 4.53F);
        pricePoints.put("nb51xc", 4.54F);
        pricePoints.put("1mtp2ww", 4.55F);
        pricePoints.put("9zojk0", 4.56F);
        pricePoints.put("19i8kjk", 4.57F);
        pricePoints.put("rqyk1s", 4.58F);
        pricePoints.put("1r9il1c", 4.59F);
        pricePoints.put("141jb4", 4.6F);
        pricePoints.put("10mlkao", 4.61F);
        pricePoints.put("ivbjsw", 4.62F);
        pricePoints.put("1idvksg", 4.63F);
        pricePoints.put("gnesqo", 4.64F);
        pricePoints.put("1g5ytq8", 4.65F);
        pricePoints.put("yeot8g", 4.66F);
        pricePoints.put("1xx8u80", 4.67F);
        pricePoints.put("7rrshs", 4.68F);
        pricePoints.put("17abthc", 4.69F);
        pricePoints.put("pj1szk", 4.7F);
        pricePoints.put("1p1ltz4", 4.71F);
        pricePoints.put("c7lam8", 4.72F);
        pricePoints.put("1bq5bls", 4.73F);
        pricePoints.put("tyvb40", 4.74F);
        pricePoints.put("1thfc3k", 4.75F);
        pricePoints.put("3byadc", 4.76F);
        pricePoints.put("12uibcw", 4.77F);
        pricePoints.put("l38av4", 4.78F);
        pricePoints.put("1klsbuo", 4.79F);
        pricePoints.put("dbjo5c", 4.8F);
        pricePoints.put("1cu3p4w", 4.81F);
        pricePoints.put("v2ton4", 4.82F);
        pricePoints.put("1uldpmo", 4.83F);
        pricePoints.put("4fwnwg", 4.84F);
        pricePoints.put("13ygow0", 4.85F);
        pricePoints.put("m76oe8", 4.86F);
        pricePoints.put("1lpqpds", 4.87F);
        pricePoints.put("8vq60w", 4.88F);
        pricePoints.put("18ea70g", 4.89F);
        pricePoints.put("qn06io", 4.9F);
        pricePoints.put("1q5k7i8", 4.91F);
        pricePoints.put("35s0", 4.92F);
        pricePoints.put("zin6rk", 4.93F);
        pricePoints.put("hrd69s", 4.94F);
        pricePoints.put("1h9x79c", 4.95F);
        pricePoints.put("fjgf7k", 4.96F);
        pricePoints.put("1f20g74", 4.97F);
        pricePoints.put("xaqfpc", 4.98F);
        pricePoints.put("1wtagow", 4.99F);
        pricePoints.put("6nteyo", 5.0F);
        pricePoints.put("166dfy8", 5.01F);
        pricePoints.put("of3fgg", 5.02F);
        pricePoints.put("1nxngg0", 5.03F);
        pricePoints.put("b3mx34", 5.04F);
        pricePoints.put("1am6y2o", 5.05F);
        pricePoints.put("suwxkw", 5.06F);
        pricePoints.put("1sdgykg", 5.07F);
        pricePoints.put("27zwu8", 5.08F);
        pricePoints.put("11qjxts", 5.09F);
        pricePoints.put("jz9xc0", 5.1F);
        pricePoints.put("1jhtybk", 5.11F);
        pricePoints.put("fgyiv4", 5.12F);
        pricePoints.put("1ezijuo", 5.13F);
        pricePoints.put("x88jcw", 5.14F);
        pricePoints.put("1wqskcg", 5.15F);
        pricePoints.put("6lbim8", 5.16F);
        pricePoints.put("163vjls", 5.17F);
        pricePoints.put("oclj40", 5.18F);
        pricePoints.put("1nv5k3k", 5.19F);
        pricePoints.put("b150qo", 5.2F);
        pricePoints.put("1ajp1q8", 5.21F);
        pricePoints.put("ssf18g", 5.22F);
        pricePoints.put("1saz280", 5.23F);
        pricePoints.put("25i0hs", 5.24F);
        pricePoints.put("11o21hc", 5.25F);
        pricePoints.put("jws0zk", 5.26F);
        pricePoints.put("1jfc1z4", 5.27F);
        pricePoints.put("hov9xc", 5.28F);
        pricePoints.put("1h7faww", 5.29F);
        pricePoints.put("zg5af4", 5.3F);
        pricePoints.put("1yypbeo", 5.31F);
        pricePoints.put("8t89og", 5.32F);
        pricePoints.put("18bsao0", 5.33F);
        pricePoints.put("qkia68", 5.34F);
        pricePoints.put("1q32b5s", 5.35F);
        pricePoints.put("d91rsw", 5.36F);
        pricePoints.put("1crlssg", 5.37F);
        pricePoints.put("v0bsao", 5.38F);
        pricePoints.put("1uivta8", 5.39F);
        pricePoints.put("4derk0", 5.4F);
        pricePoints.put("13vysjk", 5.41F);
        pricePoints.put("m4os1s", 5.42F);
        pricePoints.put("1ln8t1c", 5.43F);
        pricePoints.put("ed05c0", 5.44F);
        pricePoints.put("1dvk6bk", 5.45F);
        pricePoints.put("w4a5ts", 5.46F);
        pricePoints.put("1vmu6tc", 5.47F);
        pricePoints.put("5hd534", 5.48F);
        pricePoints.put("14zx62o", 5.49F);
        pricePoints.put("n8n5kw", 5.5F);
        pricePoints.put("1mr76kg", 5.51F);
        pricePoints.put("9x6n7k", 5.52F);
        pricePoints.put("19fqo74", 5.53F);
        pricePoints.put("rognpc", 5.54F);
        pricePoints.put("1r70oow", 5.55F);
        pricePoints.put("11jmyo", 5.56F);
        pricePoints.put("10k3ny8", 5.57F);
        pricePoints.put("istngg", 5.58F);
        pricePoints.put("1ibdog0", 5.59F);
        pricePoints.put("gkwwe8", 5.6F);
        pricePoints.put("1g3gxds", 5.61F);
        pricePoints.put("yc6ww0", 5.62F);
        pricePoints.put("1xuqxvk", 5.63F);
        pricePoints.put("7p9w5c", 5.64F);
        pricePoints.put("177tx4w", 5.65F);
        pricePoints.put("pgjwn4", 5.66F);
        pricePoints.put("1oz3xmo", 5.67F);
        pricePoints.put("c53e9s", 5.68F);
        pricePoints.put("1bnnf9c", 5.69F);
        pricePoints.put("twderk", 5.7F);
        pricePoints.put("1texfr4", 5.71F);
        pricePoints.put("39ge0w", 5.72F);
        pricePoints.put("12s0f0g", 5.73F);
        pricePoints.put("l0qeio", 5.74F);
        pricePoints.put("1kjafi8", 5.75F);
        pricePoints.put("ewzc3k", 5.76F);
        pricePoints.put("1efjd34", 5.77F);
        pricePoints.put("wo9clc", 5.78F);
        pricePoints.put("1w6tdkw", 5.79F);
        pricePoints.put("61cbuo", 5.8F);
        pricePoints.put("15jwcu8", 5.81F);
        pricePoints.put("nsmccg", 5.82F);
        pricePoints.put("1nb6dc0", 5.83F);
        pricePoints.put("ah5tz4", 5.84F);
        pricePoints.put("19zpuyo", 5.85F);
        pricePoints.put("s8fugw", 5.86F);
        pricePoints.put("1rqzvgg", 5.87F);
        pricePoints.put("1litq8", 5.88F);
        pricePoints.put("1142ups", 5.89F);
        pricePoints.put("jcsu80", 5.9F);
        pricePoints.put("1ivcv7k", 5.91F);
        pricePoints.put("h4w35s", 5.92F);
        pricePoints.put("1gng45c", 5.93F);
        pricePoints.put("yw63nk", 5.94F);
        pricePoints.put("1yeq4n4", 5.95F);
        pricePoints.put("8992ww", 5.96F);
        pricePoints.put("17rt3wg", 5.97F);
        pricePoints.put("q0j3eo", 5.98F);
        pricePoints.put("1pj34e8", 5.99F);
        pricePoints.put("cp2l1c", 6.0F);
        pricePoints.put("1c7mm0w", 6.01F);
        pricePoints.put("ugclj4", 6.02F);
        pricePoints.put("1tywmio", 6.03F);
        pricePoints.put("3tfksg", 6.04F);
        pricePoints.put("13bzls0", 6.05F);
        pricePoints.put("lkpla8", 6.06F);
        pricePoints.put("1l39m9s", 6.07F);
        pricePoints.put("dt0ykg", 6.08F);
        pricePoints.put("1dbkzk0", 6.09F);
        pricePoints.put("vkaz28", 6.1F);
        pricePoints.put("1v2v01s", 6.11F);
        pricePoints.put("4xdybk", 6.12F);
        pricePoints.put("14fxzb4", 6.13F);
        pricePoints.put("monytc", 6.14F);
        pricePoints.put("1m77zsw", 6.15F);
        pricePoints.put("9d7gg0", 6.16F);
        pricePoints.put("18vrhfk", 6.17F);
        pricePoints.put("r4hgxs", 6.18F);
        pricePoints.put("1qn1hxc", 6.19F);
        pricePoints.put("hkg74", 6.2F);
        pricePoints.put("1004h6o", 6.21F);
        pricePoints.put("i8ugow", 6.22F);
        pricePoints.put("1hrehog", 6.23F);
        pricePoints.put("g0xpmo", 6.24F);
        pricePoints.put("1fjhqm8", 6.25F);
        pricePoints.put("xs7q4g", 6.26F);
        pricePoints.put("1xarr40", 6.27F);
        pricePoints.put("75apds", 6.28F);
        pricePoints.put("16nuqdc", 6.29F);
        pricePoints.put("owkpvk", 6.3F);
        pricePoints.put("1of4qv4", 6.31F);
        pricePoints.put("bl47i8", 6.32F);
        pricePoints.put("1b3o8hs", 6.33F);
        pricePoints.put("tce800", 6.34F);
        pricePoints.put("1suy8zk", 6.35F);
        pricePoints.put("2ph79c", 6.36F);
        pricePoints.put("128188w", 6.37F);
        pricePoints.put("kgr7r4", 6.38F);
        pricePoints.put("1jzb8qo", 6.39F);
        pricePoints.put("f6yxhc", 6.4F);
        pricePoints.put("1epiygw", 6.41F);
        pricePoints.put("wy8xz4", 6.42F);
        pricePoints.put("1wgsyyo", 6.43F);
        pricePoints.put("6bbx8g", 6.44F);
        pricePoints.put("15tvy80", 6.45F);
        pricePoints.put("o2lxq8", 6.46F);
        pricePoints.put("1nl5yps", 6.47F);
        pricePoints.put("ar5fcw", 6.48F);
        pricePoints.put("1a9pgcg", 6.49F);
        pricePoints.put("siffuo", 6.5F);
        pricePoints.put("1s0zgu8", 6.51F);
        pricePoints.put("1vif40", 6.52F);
        pricePoints.put("11e2g3k", 6.53F);
        pricePoints.put("jmsfls", 6.54F);
        pricePoints.put("1j5cglc", 6.55F);
        pricePoints.put("hevojk", 6.56F);
        pricePoints.put("1gxfpj4", 6.57F);
        pricePoints.put("z65p1c", 6.58F);
        pricePoints.put("1yopq0w", 6.59F);
        pricePoints.put("8j8oao", 6.6F);
        pricePoints.put("181spa8", 6.61F);
        pricePoints.put("qaiosg", 6.62F);
        pricePoints.put("1pt2ps0", 6.63F);
        pricePoints.put("cz26f4", 6.64F);
        pricePoints.put("1chm7eo", 6.65F);
        pricePoints.put("uqc6ww", 6.66F);
        pricePoints.put("1u8w7wg", 6.67F);
        pricePoints.put("43f668", 6.68F);
        pricePoints.put("13lz75s", 6.69F);
        pricePoints.put("lup6o0", 6.7F);
        pricePoints.put("1ld97nk", 6.71F);
        pricePoints.put("e30jy8", 6.72F);
        pricePoints.put("1dlkkxs", 6.73F);
        pricePoints.put("vuakg0", 6.74F);
        pricePoints.put("1vculfk", 6.75F);
        pricePoints.put("57djpc", 6.76F);
        pricePoints.put("14pxkow", 6.77F);
        pricePoints.put("mynk74", 6.78F);
        pricePoints.put("1mh7l6o", 6.79F);
        pricePoints.put("9n71ts", 6.8F);
        pricePoints.put("195r2tc", 6.81F);
        pricePoints.put("reh2bk", 6.82F);
        pricePoints.put("1qx13b4", 6.83F);
        pricePoints.put("rk1kw", 6.84F);
        pricePoints.put("10a42kg", 6.85F);
        pricePoints.put("iiu22o", 6.86F);
        pricePoints.put("1i1e328", 6.87F);
        pricePoints.put("gaxb0g", 6.88F);
        pricePoints.put("1fthc00", 6.89F);
        pricePoints.put("y27bi8", 6.9F);
        pricePoints.put("1xkrchs", 6.91F);
        pricePoints.put("7faark", 6.92F);
        pricePoints.put("16xubr4", 6.93F);
        pricePoints.put("p6kb9c", 6.94F);
        pricePoints.put("1op4c8w", 6.95F);
        pricePoints.put("bv3sw0", 6.96F);
        pricePoints.put("1bdntvk", 6.97F);
        pricePoints.put("tmdtds", 6.98F);
        pricePoints.put("1t4xudc", 6.99F);
        pricePoints.put("2zgsn4", 7.0F);
        pricePoints.put("12i0tmo", 7.01F);
        pricePoints.put("kqqt4w", 7.02F);
        pricePoints.put("1k9au4g", 7.03F);
        pricePoints.put("emzqps", 7.04F);
        pricePoints.put("1e5jrpc", 7.05F);
        pricePoints.put("we9r7k", 7.06F);
        pricePoints.put("1vwts74", 7.07F);
        pricePoints.put("5rcqgw", 7.08F);
        pricePoints.put("159wrgg", 7.09F);
        pricePoints.put("nimqyo", 7.1F);
        pricePoints.put("1n16ry8", 7.11F);
        pricePoints.put("a768lc", 7.12F);
        pricePoints.put("19pq9kw", 7.13F);
        pricePoints.put("ryg934", 7.14F);
        pricePoints.put("1rh0a2o", 7.15F);
        pricePoints.put("1bj8cg", 7.16F);
        pricePoints.put("10u39c0", 7.17F);
        pricePoints.put("j2t8u8", 7.18F);
        pricePoints.put("1ild9ts", 7.19F);
        pricePoints.put("guwhs0", 7.2F);
        pricePoints.put("1gdgirk", 7.21F);
        pricePoints.put("ym6i9s", 7.22F);
        pricePoints.put("1y4qj9c", 7.23F);
        pricePoints.put("7z9hj4", 7.24F);
        pricePoints.put("17htiio", 7.25F);
        pricePoints.put("pqji0w", 7.26F);
        pricePoints.put("1p93j0g", 7.27F);
        pricePoints.put("cf2znk", 7.28F);
        pricePoints.put("1bxn0n4", 7.29F);
        pricePoints.put("u6d05c", 7.3F);
        pricePoints.put("1tox14w", 7.31F);
        pricePoints.put("3jfzeo", 7.32F);
        pricePoints.put("13200e8", 7.33F);
        pricePoints.put("lapzwg", 7.34F);
        pricePoints.put("1kta0w0", 7.35F);
        pricePoints.put("dj1d6o", 7.36F);
        pricePoints.put("1d1le68", 7.37F);
        pricePoints.put("vabdog", 7.38F);
        pricePoints.put("1usveo0", 7.39F);
        pricePoints.put("4necxs", 7.4F);
        pricePoints.put("145ydxc", 7.41F);
        pricePoints.put("meodfk", 7.42F);
        pricePoints.put("1lx8ef4", 7.43F);
        pricePoints.put("937v28", 7.44F);
        pricePoints.put("18lrw1s", 7.45F);
        pricePoints.put("quhvk0", 7.46F);
        pricePoints.put("1qd1wjk", 7.47F);
        pricePoints.put("7kutc", 7.48F);
        pricePoints.put("zq4vsw", 7.49F);
        pricePoints.put("hyuvb4", 7.5F);
        pricePoints.put("1hhewao", 7.51F);
        pricePoints.put("fqy48w", 7.52F);
        pricePoints.put("1f9i58g", 7.53F);
        pricePoints.put("xi84qo", 7.54F);
        pricePoints.put("1x0s5q8", 7.55F);
        pricePoints.put("6vb400", 7.56F);
        pricePoints.put("16dv4zk", 7.57F);
        pricePoints.put("oml4hs", 7.58F);
        pricePoints.put("1o555hc", 7.59F);
        pricePoints.put("bb4m4g", 7.6F);
        pricePoints.put("1aton40", 7.61F);
        pricePoints.put("t2emm8", 7.62F);
        pricePoints.put("1skynls", 7.63F);
        pricePoints.put("2fhlvk", 7.64F);
        pricePoints.put("11y1mv4", 7.65F);
        pricePoints.put("k6rmdc", 7.66F);
        pricePoints.put("1jpbncw", 7.67F);
        pricePoints.put("fbyq68", 7.68F);
        pricePoints.put("1euir5s", 7.69F);
        pricePoints.put("x38qo0", 7.7F);
        pricePoints.put("1wlsrnk", 7.71F);
        pricePoints.put("6gbpxc", 7.72F);
        pricePoints.put("15yvqww", 7.73F);
        pricePoints.put("o7lqf4", 7.74F);
        pricePoints.put("1nq5reo", 7.75F);
        pricePoints.put("aw581s", 7.76F);
        pricePoints.put("1aep91c", 7.77F);
        pricePoints.put("snf8jk", 7.78F);
        pricePoints.put("1s5z9j4", 7.79F);
        pricePoints.put("20i7sw", 7.8F);
        pricePoints.put("11j28sg", 7.81F);
        pricePoints.put("jrs8ao", 7.82F);
        pricePoints.put("1jac9a8", 7.83F);
        pricePoints.put("hjvh8g", 7.84F);
        pricePoints.put("1h2fi80", 7.85F);
        pricePoints.put("zb5hq8", 7.86F);
        pricePoints.put("1ytpips", 7.87F);
        pricePoints.put("8o8gzk", 7.88F);
        pricePoints.put("186shz4", 7.89F);
        pricePoints.put("qfihhc", 7.9F);
        pricePoints.put("1py2igw", 7.91F);
        pricePoints.put("d41z40", 7.92F);
        pricePoints.put("1cmm03k", 7.93F);
        pricePoints.put("uvbzls", 7.94F);
        pricePoints.put("1udw0lc", 7.95F);
        pricePoints.put("48eyv4", 7.96F);
        pricePoints.put("13qyzuo", 7.97F);
        pricePoints.put("lzozcw", 7.98F);
        pricePoints.put("1li90cg", 7.99F);
        pricePoints.put("e80cn4", 8.0F);
        pricePoints.put("1dqkdmo", 8.01F);
        pricePoints.put("vzad4w", 8.02F);
        pricePoints.put("1vhue4g", 8.03F);
        pricePoints.put("5cdce8", 8.04F);
        pricePoints.put("14uxdds", 8.05F);
        pricePoints.put("n3ncw0", 8.06F);
        pricePoints.put("1mm7dvk", 8.07F);
        pricePoints.put("9s6uio", 8.08F);
        pricePoints.put("19aqvi8", 8.09F);
        pricePoints.put("rjgv0g", 8.1F);
        pricePoints.put("1r20w00", 8.11F);
        pricePoints.put("wju9s", 8.12F);
        pricePoints.put("10f3v9c", 8.13F);
        pricePoints.put("inturk", 8.14F);
        pricePoints.put("1i6dvr4", 8.15F);
        pricePoints.put("gfx3pc", 8.16F);
        pricePoints.put("1fyh4ow", 8.17F);
        pricePoints.put("y77474", 8.18F);
        pricePoints.put("1xpr56o", 8.19F);
        pricePoints.put("7ka3gg", 8.2F);
        pricePoints.put("172u4g0", 8.21F);
        pricePoints.put("pbk3y8", 8.22F);
        pricePoints.put("1ou44xs", 8.23F);
        pricePoints.put("c03lkw", 8.24F);
        pricePoints.put("1binmkg", 8.25F);
        pricePoints.put("trdm2o", 8.26F);
        pricePoints.put("1t9xn28", 8.27F);
        pricePoints.put("34glc0", 8.28F);
        pricePoints.put("12n0mbk", 8.29F);
        pricePoints.put("kvqlts", 8.3F);
        pricePoints.put("1keamtc", 8.31F);
        pricePoints.put("erzjeo", 8.32F);
        pricePoints.put("1eajke8", 8.33F);
        pricePoints.put("wj9jwg", 8.34F);
        pricePoints.put("1w1tkw0", 8.35F);
        pricePoints.put("5wcj5s", 8.36F);
        pricePoints.put("15ewk5c", 8.37F);
        pricePoints.put("nnmjnk", 8.38F);
        pricePoints.put("1n66kn4", 8.39F);
        pricePoints.put("ac61a8", 8.4F);
        pricePoints.put("19uq29s", 8.41F);
        pricePoints.put("s3g1s0", 8.42F);
        pricePoints.put("1rm02rk", 8.43F);
        pricePoints.put("1gj11c", 8.44F);
        pricePoints.put("10z320w", 8.45F);
        pricePoints.put("j7t1j4", 8.46F);
        pricePoints.put("1iqd2io", 8.47F);
        pricePoints.put("gzwagw", 8.48F);
        pricePoints.put("1gigbgg", 8.49F);
        pricePoints.put("yr6ayo", 8.5F);
        pricePoints.put("1y9qby8", 8.51F);
        pricePoints.put("849a80", 8.52F);
        pricePoints.put("17mtb7k", 8.53F);
        pricePoints.put("pvjaps", 8.54F);
        pricePoints.put("1pe3bpc", 8.55F);
        pricePoints.put("ck2scg", 8.56F);
        pricePoints.put("1c2mtc0", 8.57F);
        pricePoints.put("ubcsu8", 8.58F);
        pricePoints.put("1ttwtts", 8.59F);
        pricePoints.put("3ofs3k", 8.6F);
        pricePoints.put("136zt34", 8.61F);
        pricePoints.put("lfpslc", 8.62F);
        pricePoints.put("1ky9tkw", 8.63F);
        pricePoints.put("do15vk", 8.64F);
        pricePoints.put("1d6l6v4", 8.65F);
        pricePoints.put("vfb6dc", 8.66F);
        pricePoints.put("1uxv7cw", 8.67F);
        pricePoints.put("4se5mo", 8.68F);
        pricePoints.put("14ay6m8", 8.69F);
        pricePoints.put("mjo64g", 8.7F);
        pricePoints.put("1m28740", 8.71F);
        pricePoints.put("987nr4", 8.72F);
        pricePoints.put("18qroqo", 8.73F);
        pricePoints.put("qzho8w", 8.74F);
        pricePoints.put("1qi1p8g", 8.75F);
        pricePoints.put("ckni8", 8.76F);
        pricePoints.put("zv4ohs", 8.77F);
        pricePoints.put("i3uo00", 8.78F);
        pricePoints.put("1hmeozk", 8.79F);
        pricePoints.put("fvxwxs", 8.8F);
        pricePoints.put("1fehxxc", 8.81F);
        pricePoints.put("xn7xfk", 8.82F);
        pricePoints.put("1x5ryf4", 8.83F);
        pricePoints.put("70awow", 8.84F);
        pricePoints.put("16iuxog", 8.85F);
        pricePoints.put("orkx6o", 8.86F);
        pricePoints.put("1oa4y68", 8.87F);
        pricePoints.put("bg4etc", 8.88F);
        pricePoints.put("1ayofsw", 8.89F);
        pricePoints.put("t7efb4", 8.9F);
        pricePoints.put("1spygao", 8.91F);
        pricePoints.put("2khekg", 8.92F);
        pricePoints.put("1231fk0", 8.93F);
        pricePoints.put("kbrf28", 8.94F);
        pricePoints.put("1jubg1s", 8.95F);
        pricePoints.put("f1z4sg", 8.96F);
        pricePoints.put("1ekj5s0", 8.97F);
        pricePoints.put("wt95a8", 8.98F);
        pricePoints.put("1wbt69s", 8.99F);
        pricePoints.put("66c4jk", 9.0F);
        pricePoints.put("15ow5j4", 9.01F);
        pricePoints.put("nxm51c", 9.02F);
        pricePoints.put("1ng660w", 9.03F);
        pricePoints.put("am5mo0", 9.04F);
        pricePoints.put("1a4pnnk", 9.05F);
        pricePoints.put("sdfn5s", 9.06F);
        pricePoints.put("1rvzo5c", 9.07F);
        pricePoints.put("1qimf4", 9.08F);
        pricePoints.put("1192neo", 9.09F);
        pricePoints.put("jhsmww", 9.1F);
        pricePoints.put("1j0cnwg", 9.11F);
        pricePoints.put("h9vvuo", 9.12F);
        pricePoints.put("1gsfwu8", 9.13F);
        pricePoints.put("z15wcg", 9.14F);
        pricePoints.put("1yjpxc0", 9.15F);
        pricePoints.put("8e8vls", 9.16F);
        pricePoints.put("17wswlc", 9.17F);
        pricePoints.put("q5iw3k", 9.18F);
        pricePoints.put("1po2x34", 9.19F);
        pricePoints.put("cu2dq8", 9.2F);
        pricePoints.put("1ccmeps", 9.21F);
        pricePoints.put("ulce80", 9.22F);
        pricePoints.put("1u3wf7k", 9.23F);
        pricePoints.put("3yfdhc", 9.24F);
        pricePoints.put("13gzegw", 9.25F);
        pricePoints.put("lppdz4", 9.26F);
        pricePoints.put("1l89eyo", 9.27F);
        pricePoints.put("dy0r9c", 9.28F);
        pricePoints.put("1dgks8w", 9.29F);
        pricePoints.put("vparr4", 9.3F);
        pricePoints.put("1v7usqo", 9.31F);
        pricePoints.put("52dr0g", 9.32F);
        pricePoints.put("14kxs00", 9.33F);
        pricePoints.put("mtnri8", 9.34F);
        pricePoints.put("1mc7shs", 9.35F);
        pricePoints.put("9i794w", 9.36F);
        pricePoints.put("190ra4g", 9.37F);
        pricePoints.put("r9h9mo", 9.38F);
        pricePoints.put("1qs1am8", 9.39F);
        pricePoints.put("mk8w0", 9.4F);
        pricePoints.put("10549vk", 9.41F);
        pricePoints.put("idu9ds", 9.42F);
        pricePoints.put("1hweadc", 9.43F);
        pricePoints.put("g5xibk", 9.44F);
        pricePoints.put("1fohjb4", 9.45F);
        pricePoints.put("xx7itc", 9.46F);
        pricePoints.put("1xfrjsw", 9.47F);
        pricePoints.put("7aai2o", 9.48F);
        pricePoints.put("16suj28", 9.49F);
        pricePoints.put("p1kikg", 9.5F);
        pricePoints.put("1ok4jk0", 9.51F);
        pricePoints.put("bq4074", 9.52F);
        pricePoints.put("1b8o16o", 9.53F);
        pricePoints.put("the0ow", 9.54F);
        pricePoints.put("1szy1og", 9.55F);
        pricePoints.put("2ugzy8", 9.56F);
        pricePoints.put("12d10xs", 9.57F);
        pricePoints.put("klr0g0", 9.58F);
        pricePoints.put("1k4b1fk", 9.59F);
        pricePoints.put("ehzy0w", 9.6F);
        pricePoints.put("1e0jz0g", 9.61F);
        pricePoints.put("w99yio", 9.62F);
        pricePoints.put("1vrtzi8", 9.63F);
        pricePoints.put("5mcxs0", 9.64F);
        pricePoints.put("154wyrk", 9.65F);
        pricePoints.put("ndmy9s", 9.66F);
        pricePoints.put("1mw6z9c", 9.67F);
        pricePoints.put("a26fwg", 9.68F);
        pricePoints.put("19kqgw0", 9.69F);
        pricePoints.put("rtgge8", 9.7F);
        pricePoints.put("1rc0hds", 9.71F);
        pricePoints.put("16jfnk", 9.72F);
        pricePoints.put("10p3gn4", 9.73F);
        pricePoints.put("ixtg5c", 9.74F);
        pricePoints.put("1igdh4w", 9.75F);
        pricePoints.put("gpwp34", 9.76F);
        pricePoints.put("1g8gq2o", 9.77F);
        pricePoints.put("yh6pkw", 9.78F);
        pricePoints.put("1xzqqkg", 9.79F);
        pricePoints.put("7u9ou8", 9.8F);
        pricePoints.put("17ctpts", 9.81F);
        pricePoints.put("pljpc0", 9.82F);
        pricePoints.put("1p43qbk", 9.83F);
        pricePoints.put("ca36yo", 9.84F);
        pricePoints.put("1bsn7y8", 9.85F);
        pricePoints.put("u1d7gg", 9.86F);
        pricePoints.put("1tjx8g0", 9.87F);
        pricePoints.put("3eg6ps", 9.88F);
        pricePoints.put("12x07pc", 9.89F);
        pricePoints.put("l5q77k", 9.9F);
        pricePoints.put("1koa874", 9.91F);
        pricePoints.put("de1khs", 9.92F);
        pricePoints.put("1cwllhc", 9.93F);
        pricePoints.put("v5bkzk", 9.94F);
        pricePoints.put("1unvlz4", 9.95F);
        pricePoints.put("4iek8w", 9.96F);
        pricePoints.put("140yl8g", 9.97F);
        pricePoints.put("m9okqo", 9.98F);
        pricePoints.put("1ls8lq8", 9.99F);
        pricePoints.put("8y82dc", 10.0F);
        pricePoints.put("18gs3cw", 10.01F);
        pricePoints.put("qpi2v4", 10.02F);
        pricePoints.put("1q823uo", 10.03F);
        pricePoints.put("2l24g", 10.04F);
        pricePoints.put("zl5340", 10.05F);
        pricePoints.put("htv2m8", 10.06F);
        pricePoints.put("1hcf3ls", 10.07F);
        pricePoints.put("flybk0", 10.08F);
        pricePoints.put("1f4icjk", 10.09F);
        pricePoints.put("xd8c1s", 10.1F);
        pricePoints.put("1wvsd1c", 10.11F);
        pricePoints.put("6qbbb4", 10.12F);
        pricePoints.put("168vcao", 10.13F);
        pricePoints.put("ohlbsw", 10.14F);
        pricePoints.put("1o05csg", 10.15F);
        pricePoints.put("b64tfk", 10.16F);
        pricePoints.put("1aoouf4", 10.17F);
        pricePoints.put("sxetxc", 10.18F);
        pricePoints.put("1sfyuww", 10.19F);
        pricePoints.put("2aht6o", 10.2F);
        pricePoints.put("11t1u68", 10.21F);
        pricePoints.put("k1rtog", 10.22F);
        pricePoints.put("1jkbuo0", 10.23F);
        pricePoints.put("ffpkow", 10.24F);
        pricePoints.put("1ey9log", 10.25F);
        pricePoints.put("x6zl6o", 10.26F);
        pricePoints.put("1wpjm68", 10.27F);
        pricePoints.put("6k2kg0", 10.28F);
        pricePoints.put("162mlfk", 10.29F);
        pricePoints.put("obckxs", 10.3F);
        pricePoints.put("1ntwlxc", 10.31F);
        pricePoints.put("azw2kg", 10.32F);
        pricePoints.put("1aig3k0", 10.33F);
        pricePoints.put("sr6328", 10.34F);
        pricePoints.put("1s9q41s", 10.35F);
        pricePoints.put("2492bk", 10.36F);
        pricePoints.put("11mt3b4", 10.37F);
        pricePoints.put("jvj2tc", 10.38F);
        pricePoints.put("1je33sw", 10.39F);
        pricePoints.put("hnmbr4", 10.4F);
        pricePoints.put("1h66cqo", 10.41F);
        pricePoints.put("zewc8w", 10.42F);
        pricePoints.put("1yxgd8g", 10.43F);
        pricePoints.put("8rzbi8", 10.44F);
        pricePoints.put("18ajchs", 10.45F);
        pricePoints.put("qj9c00", 10.46F);
        pricePoints.put("1q1tczk", 10.47F);
        pricePoints.put("d7stmo", 10.48F);
        pricePoints.put("1cqcum8", 10.49F);
        pricePoints.put("uz2u4g", 10.5F);
        pricePoints.put("1uhmv40", 10.51F);
        pricePoints.put("4c5tds", 10.52F);
        pricePoints.put("13upudc", 10.53F);
        pricePoints.put("m3ftvk", 10.54F);
        pricePoints.put("1llzuv4", 10.55F);
        pricePoints.put("ebr75s", 10.56F);
        pricePoints.put("1dub85c", 10.57F);
        pricePoints.put("w317nk", 10.58F);
        pricePoints.put("1vll8n4", 10.59F);
        pricePoints.put("5g46ww", 10.6F);
        pricePoints.put("14yo7wg", 10.61F);
        pricePoints.put("n7e7eo", 10.62F);
        pricePoints.put("1mpy8e8", 10.63F);
        pricePoints.put("9vxp1c", 10.64F);
        pricePoints.put("19ehq0w", 10.65F);
        pricePoints.put("rn7pj4", 10.66F);
        pricePoints.put("1r5rqio", 10.67F);
        pricePoints.put("10aosg", 10.68F);
        pricePoints.put("10iups0", 10.69F);
        pricePoints.put("irkpa8", 10.7F);
        pricePoints.put("1ia4q9s", 10.71F);
        pricePoints.put("gjny80", 10.72F);
        pricePoints.put("1g27z7k", 10.73F);
        pricePoints.put("yaxyps", 10.74F);
        pricePoints.put("1xthzpc", 10.75F);
        pricePoints.put("7o0xz4", 10.76F);
        pricePoints.put("176kyyo", 10.77F);
        pricePoints.put("pfaygw", 10.78F);
        pricePoints.put("1oxuzgg", 10.79F);
        pricePoints.put("c3ug3k", 10.8F);
        pricePoints.put("1bmeh34", 10.81F);
        pricePoints.put("tv4glc", 10.82F);
        pricePoints.put("1tdohkw", 10.83F);
        pricePoints.put("387fuo", 10.84F);
        pricePoints.put("12qrgu8", 10.85F);
        pricePoints.put("kzhgcg", 10.86F);
        pricePoints.put("1ki1hc0", 10.87F);
        pricePoints.put("evqdxc", 10.88F);
        pricePoints.put("1eeaeww", 10.89F);
        pricePoints.put("wn0ef4", 10.9F);
        pricePoints.put("1w5kfeo", 10.91F);
        pricePoints.put("603dog", 10.92F);
        pricePoints.put("15ineo0", 10.93F);
        pricePoints.put("nrde68", 10.94F);
        pricePoints.put("1n9xf5s", 10.95F);
        pricePoints.put("afwvsw", 10.96F);
        pricePoints.put("19ygwsg", 10.97F);
        pricePoints.put("s76wao", 10.98F);
        pricePoints.put("1rpqxa8", 10.99F);
        pricePoints.put("1k9vk0", 11.0F);
        pricePoints.put("112twjk", 11.01F);
        pricePoints.put("jbjw1s", 11.02F);
        pricePoints.put("1iu3x1c", 11.03F);
        pricePoints.put("h3n4zk", 11.04F);
        pricePoints.put("1gm75z4", 11.05F);
        pricePoints.put("yux5hc", 11.06F);
        pricePoints.put("1ydh6gw", 11.07F);
        pricePoints.put("8804qo", 11.08F);
        pricePoints.put("17qk5q8", 11.09F);
        pricePoints.put("pza58g", 11.1F);
        pricePoints.put("1phu680", 11.11F);
        pricePoints.put("cntmv4", 11.12F);
        pricePoints.put("1c6dnuo", 11.13F);
        pricePoints.put("uf3ncw", 11.14F);
        pricePoints.put("1txnocg", 11.15F);
        pricePoints.put("3s6mm8", 11.16F);
        pricePoints.put("13aqnls", 11.17F);
        pricePoints.put("ljgn40", 11.18F);
        pricePoints.put("1l20o3k", 11.19F);
        pricePoints.put("drs0e8", 11.2F);
        pricePoints.put("1dac1ds", 11.21F);
        pricePoints.put("vj20w0", 11.22F);
        pricePoints.put("1v1m1vk", 11.23F);
        pricePoints.put("4w505c", 11.24F);
        pricePoints.put("14ep14w", 11.25F);
        pricePoints.put("mnf0n4", 11.26F);
        pricePoints.put("1m5z1mo", 11.27F);
        pricePoints.put("9byi9s", 11.28F);
        pricePoints.put("18uij9c", 11.29F);
        pricePoints.put("r38irk", 11.3F);
        pricePoints.put("1qlsjr4", 11.31F);
        pricePoints.put("gbi0w", 11.32F);
        pricePoints.put("zyvj0g", 11.33F);
        pricePoints.put("i7liio", 11.34F);
        pricePoints.put("1hq5ji8", 11.35F);
        pricePoints.put("fzorgg", 11.36F);
        pricePoints.put("1fi8sg0", 11.37F);
        pricePoints.put("xqyry8", 11.38F);
        pricePoints.put("1x9isxs", 11.39F);
        pricePoints.put("741r7k", 11.4F);
        pricePoints.put("16mls74", 11.41F);
        pricePoints.put("ovbrpc", 11.42F);
        pricePoints.put("1odvsow", 11.43F);
        pricePoints.put("bjv9c0", 11.44F);
        pricePoints.put("1b2fabk", 11.45F);
        pricePoints.put("tb59ts", 11.46F);
        pricePoints.put("1stpatc", 11.47F);
        pricePoints.put("2o8934", 11.48F);
        pricePoints.put("126sa2o", 11.49F);
        pricePoints.put("kfi9kw", 11.5F);
        pricePoints.put("1jy2akg", 11.51F);
        pricePoints.put("f5pzb4", 11.52F);
        pricePoints.put("1eoa0ao", 11.53F);
        pricePoints.put("wwzzsw", 11.54F);
        pricePoints.put("1wfk0sg", 11.55F);
        pricePoints.put("6a2z28", 11.56F);
        pricePoints.put("15sn01s", 11.57F);
        pricePoints.put("o1czk0", 11.58F);
        pricePoints.put("1njx0jk", 11.59F);
        pricePoints.put("apwh6o", 11.6F);
        pricePoints.put("1a8gi68", 11.61F);
        pricePoints.put("sh6hog", 11.62F);
        pricePoints.put("1rzqio0", 11.63F);
        pricePoints.put("1u9gxs", 11.64F);
        pricePoints.put("11cthxc", 11.65F);
        pricePoints.put("jljhfk", 11.66F);
        pricePoints.put("1j43if4", 11.67F);
        pricePoints.put("hdmqdc", 11.68F);
        pricePoints.put("1gw6rcw", 11.69F);
        pricePoints.put("z4wqv4", 11.7F);
        pricePoints.put("1yngruo", 11.71F);
        pricePoints.put("8hzq4g", 11.72F);
        pricePoints.put("180jr40", 11.73F);
        pricePoints.put("q99qm8", 11.74F);
        pricePoints.put("1prtrls", 11.75F);
        pricePoints.put("cxt88w", 11.76F);
        pricePoints.put("1cgd98g", 11.77F);
        pricePoints.put("up38qo", 11.78F);
        pricePoints.put("1u7n9q8", 11.79F);
        pricePoints.put("426800", 11.8F);
        pricePoints.put("13kq8zk", 11.81F);
        pricePoints.put("ltg8hs", 11.82F);
        pricePoints.put("1lc09hc", 11.83F);
        pricePoints.put("e1rls0", 11.84F);
        pricePoints.put("1dkbmrk", 11.85F);
        pricePoints.put("vt1m9s", 11.86F);
        pricePoints.put("1vbln9c", 11.87F);
        pricePoints.put("564lj4", 11.88F);
        pricePoints.put("14oomio", 11.89F);
        pricePoints.put("mxem0w", 11.9F);
        pricePoints.put("1mfyn0g", 11.91F);
        pricePoints.put("9ly3nk", 11.92F);
        pricePoints.put("194i4n4", 11.93F);
        pricePoints.put("rd845c", 11.94F);
        pricePoints.put("1qvs54w", 11.95F);
        pricePoints.put("qb3eo", 11.96F);
        pricePoints.put("108v4e8", 11.97F);
        pricePoints.put("ihl3wg", 11.98F);
        pricePoints.put("1i054w0", 11.99F);
        pricePoints.put("g9ocu8", 12.0F);
        pricePoints.put("1fs8dts", 12.01F);
        pricePoints.put("y0ydc0", 12.02F);
        pricePoints.put("1xjiebk", 12.03F);
        pricePoints.put("7e1clc", 12.04F);
        pricePoints.put("16wldkw", 12.05F);
        pricePoints.put("p5bd34", 12.06F);
        pricePoints.put("1onve2o", 12.07F);
        pricePoints.put("btuups", 12.08F);
        pricePoints.put("1bcevpc", 12.09F);
        pricePoints.put("tl4v7k", 12.1F);
        pricePoints.put("1t3ow74", 12.11F);
        pricePoints.put("2y7ugw", 12.12F);
        pricePoints.put("12grvgg", 12.13F);
        pricePoints.put("kphuyo", 12.14F);
        pricePoints.put("1k81vy8", 12.15F);
        pricePoints.put("elqsjk", 12.16F);
        pricePoints.put("1e4atj4", 12.17F);
        pricePoints.put("wd0t1c", 12.18F);
        pricePoints.put("1vvku0w", 12.19F);
        pricePoints.put("5q3sao", 12.2F);
        pricePoints.put("158nta8", 12.21F);
        pricePoints.put("nhdssg", 12.22F);
        pricePoints.put("1mzxts0", 12.23F);
        pricePoints.put("a5xaf4", 12.24F);
        pricePoints.put("19ohbeo", 12.25F);
        pricePoints.put("rx7aww", 12.26F);
        pricePoints.put("1rfrbwg", 12.27F);
        pricePoints.put("1aaa68", 12.28F);
        pricePoints.put("10sub5s", 12.29F);
        pricePoints.put("j1kao0", 12.3F);
        pricePoints.put("1ik4bnk", 12.31F);
        pricePoints.put("gtnjls", 12.32F);
        pricePoints.put("1gc7klc", 12.33F);
        pricePoints.put("ykxk3k", 12.34F);
        pricePoints.put("1y3hl34", 12.35F);
        pricePoints.put("7y0jcw", 12.36F);
        pricePoints.put("17gkkcg", 12.37F);
        pricePoints.put("ppajuo", 12.38F);
        pricePoints.put("1p7uku8", 12.39F);
        pricePoints.put("cdu1hc", 12.4F);
        pricePoints.put("1bwe2gw", 12.41F);
        pricePoints.put("u541z4", 12.42F);
        pricePoints.put("1tno2yo", 12.43F);
        pricePoints.put("3i718g", 12.44F);
        pricePoints.put("130r280", 12.45F);
        pricePoints.put("l9h1q8", 12.46F);
        pricePoints.put("1ks12ps", 12.47F);
        pricePoints.put("dhsf0g", 12.48F);
        pricePoints.put("1d0cg00", 12.49F);
        pricePoints.put("v92fi8", 12.5F);
        pricePoints.put("1urmghs", 12.51F);
        pricePoints.put("4m5erk", 12.52F);
        pricePoints.put("144pfr4", 12.53F);
        pricePoints.put("mdff9c", 12.54F);
        pricePoints.put("1lvzg8w", 12.55F);
        pricePoints.put("91yww0", 12.56F);
        pricePoints.put("18kixvk", 12.57F);
        pricePoints.put("qt8xds", 12.58F);
        pricePoints.put("1qbsydc", 12.59F);
        pricePoints.put("6bwn4", 12.6F);
        pricePoints.put("zovxmo", 12.61F);
        pricePoints.put("hxlx4w", 12.62F);
        pricePoints.put("1hg5y4g", 12.63F);
        pricePoints.put("fpp62o", 12.64F);
        pricePoints.put("1f89728", 12.65F);
        pricePoints.put("xgz6kg", 12.66F);
        pricePoints.put("1wzj7k0", 12.67F);
        pricePoints.put("6u25ts", 12.68F);
        pricePoints.put("16cm6tc", 12.69F);
        pricePoints.put("olc6bk", 12.7F);
        pricePoints.put("1o3w7b4", 12.71F);
        pricePoints.put("b9vny8", 12.72F);
        pricePoints.put("1asfoxs", 12.73F);
        pricePoints.put("t15og0", 12.74F);
        pricePoints.put("1sjppfk", 12.75F);
        pricePoints.put("2e8npc", 12.76F);
        pricePoints.put("11wsoow", 12.77F);
        pricePoints.put("k5io74", 12.78F);
        pricePoints.put("1jo2p6o", 12.79F);
        pricePoints.put("faps00", 12.8F);
        pricePoints.put("1et9szk", 12.81F);
        pricePoints.put("x1zshs", 12.82F);
        pricePoints.put("1wkjthc", 12.83F);
        pricePoints.put("6f2rr4", 12.84F);
        pricePoints.put("15xmsqo", 12.85F);
        pricePoints.put("o6cs8w", 12.86F);
        pricePoints.put("1nowt8g", 12.87F);
        pricePoints.put("auw9vk", 12.88F);
        pricePoints.put("1adgav4", 12.89F);
        pricePoints.put("sm6adc", 12.9F);
        pricePoints.put("1s4qbcw", 12.91F);
        pricePoints.put("1z99mo", 12.92F);
        pricePoints.put("11htam8", 12.93F);
        pricePoints.put("jqja4g", 12.94F);
        pricePoints.put("1j93b40", 12.95F);
        pricePoints.put("himj28", 12.96F);
        pricePoints.put("1h16k1s", 12.97F);
        pricePoints.put("z9wjk0", 12.98F);
        pricePoints.put("1ysgkjk", 12.99F);
        // Top of the table. A response whose price point is missing from the table makes
        // isHigherThan return false, makes isBetterThan return true, and gives 0 from
        // getPriceValue.
        pricePoints.put("8mzitc", 13.0F);

        // Initialises the APS SDK with the app key before any request is built. fetchAd relies on
        // this having run, and it always has, because fetchAd is an instance method and the
        // constructor runs first.
        AdRegistration.getInstance("YOUR_APS_APP_KEY", Utils.getContext());
        // Tablets request a 728x90 leaderboard; every other device requests a 320x50 banner. Each
        // size carries its own slot id string.
        if (AppUtils.isTablet(context)) {
            adSize = new DTBAdSize(728, 90, "YOUR_TABLET_SLOT_ID");
        } else {
            adSize = new DTBAdSize(320, 50, "YOUR_PHONE_SLOT_ID");
        }
    }

    /**
     * Visitor step for the "min-" mode of getBestResponse. It puts stale entries into expired and
     * otherwise keeps in best the highest-priced response whose table price is strictly above
     * minPriceValue. For example, with a minimum of 1.5 and entries priced 1.5, 2.0 and 3.1, the
     * 1.5 entry is rejected, 2.0 is taken, and 3.1 then replaces it.
     */
    private void visitMinPrice(List<DTBAdResponse> expired, AtomicReference<DTBAdResponse> best, float minPriceValue, Map.Entry<DTBAdResponse, Long> entry) {
        // Same eight-minute rule as collectExpired. A stale entry is only recorded here and is
        // never considered as a candidate.
        if (entry.getValue() > 0 && (System.currentTimeMillis() - entry.getValue()) > 480000L) {
            expired.add(entry.getKey());
            return;
        }

        // The first response above the threshold becomes best without a price comparison. Later
        // entries must also beat it through isBetterThan.
        if (best.get() == null) {
            if (isHigherThan(entry.getKey(), minPriceValue)) {
                best.set(entry.getKey());
            }
        } else if (isHigherThan(entry.getKey(), minPriceValue) && isBetterThan(entry.getKey(), best.get())) {
            best.set(entry.getKey());
        }
    }

    /**
     * True once getInstance has created the shared cache. Callers can test for the singleton
     * without creating it.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    // Responses cached for more than eight minutes count as expired.
    public static void collectExpired(List<DTBAdResponse> expired, Map.Entry<DTBAdResponse, Long> entry) {
        // Used by callers outside this class as well, since it is public and static. It only
        // records stale keys; removal is left to the caller, for example through
        // responseCache.removeAll.
        if (entry.getValue() > 0 && (System.currentTimeMillis() - entry.getValue()) > 480000L) {
            expired.add(entry.getKey());
        }
    }

    /**
     * Restarts the fetch cycle. When refresh is true, cached responses are also dropped, because
     * the flag is passed on to stop as clearData. Any throwable from timer setup is swallowed,
     * which leaves timer null or partly set up without telling the caller.
     */
    public synchronized void start(boolean refresh) {
        try {
            // Cancelling first means repeated start calls never leave two timers fetching at once.
            // Both methods share the instance lock, so this nested call does not block.
            stop(refresh);
            timer = new Timer();
            // First fetch runs immediately (delay 0), then every 10000 ms on the Timer's own
            // background thread. With fixed-rate scheduling, runs that were delayed are followed
            // by catch-up runs.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    fetchAd();
                }
            }, 0L, 10000L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels the repeating fetch and, if clearData is set, empties the response pool. Calling it
     * when no timer exists is harmless, because of the null check.
     */
    public synchronized void stop(boolean clearData) {
        try {
            if (timer != null) {
                // cancel stops future runs. A fetchAd already in progress, or an SDK callback
                // still pending, can still reach cache afterwards.
                timer.cancel();
                // Clearing the reference lets a later start tell that no timer is running.
                timer = null;
            }

            // Dropping cached bids is optional, so a pause can keep the pool for a later resume.
            if (clearData) {
                responseCache.clear();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns one cached response for a request string, or null. "min-X" picks the highest-priced
     * response above X. "any" (in any case) picks the highest-priced response. Any other text is
     * matched exactly against each response's SDK price point. Whatever is returned is taken out
     * of the pool, so one response is never handed out twice. Every error is turned into null.
     */
    public DTBAdResponse getBestResponse(String requestedPrice) {
        try {
            // Empty pool or missing request means nothing to choose, so the method exits before
            // any scanning or expiry cleanup.
            if (responseCache.size() == 0 || requestedPrice == null) {
                return null;
            }

            // Surrounding whitespace is ignored, so " any " works like "any". A request that is
            // only spaces is treated as empty.
            final String trimmed = requestedPrice.trim();
            if (trimmed.length() == 0) {
                return null;
            }

            // The anonymous and helper visitors need a writable slot for the current winner. A
            // holder object does this, because captured locals must be effectively final.
            final AtomicReference<DTBAdResponse> best = new AtomicReference<>();
            // Collects responses that should leave the pool after the scan. The removal is done in
            // one removeAll call rather than during iteration.
            final List<DTBAdResponse> expired = new ArrayList<>();

            // The prefix test is case-insensitive, so "MIN-2.5" and "min-2.5" behave the same. The
            // substring after the first four characters is parsed as the threshold.
            if (trimmed.toLowerCase().startsWith("min-")) {
                try {
                    // "min- 1.25" gives " 1.25", which is trimmed and parsed as 1.25. Text that is
                    // not a number throws, the inner catch absorbs it, and execution continues
                    // below with the same request string.
                    float minPriceValue = Float.parseFloat(trimmed.substring(4).trim());
                    // A threshold of zero or below, including a parsed negative value or NaN,
                    // skips the price scan here.
                    if (minPriceValue > 0f) {
                        // The filter visitor is built with this cache, the expired list, the best
                        // holder and the parsed threshold.
                        responseCache.forEachEntry(new MinPriceFilter(this, expired, best, minPriceValue));

                        // When a response qualified, only that response is removed before it is
                        // returned. If none qualified, execution continues to the checks below
                        // with the original "min-" string.
                        if (best.get() != null) {
                            responseCache.remove(best.get());
                            return best.get();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // equalsIgnoreCase accepts "ANY" or "Any" but not a string that merely starts with
            // "any".
            if ("any".equalsIgnoreCase(trimmed)) {
                // The visitor is given this cache, the expired list and the best holder. Unlike
                // the min- mode, there is no threshold.
                responseCache.forEachEntry(new AnyPriceFilter(this, expired, best));
                if (best.get() != null) {
                    // Putting the winner into the expired list lets the single removeAll below
                    // take it out of the pool together with the stale entries.
                    expired.add(best.get());
                }
            } else {
                // Exact-match mode. The request is compared as a raw string with each response's
                // price point, with no lookup in pricePoints, so even a price point missing from
                // the table can be requested by name.
                responseCache.forEachEntry(new ThreadMap.EntryVisitor<Map.Entry<DTBAdResponse, Long>>() {
                    @Override
                    public void visit(Map.Entry<DTBAdResponse, Long> entry) {
                        // Stale entries are recorded for removal and cannot be matched, even when
                        // their price point is equal to the request.
                        if (entry.getValue() > 0 && (System.currentTimeMillis() - entry.getValue()) > 480000L) {
                            expired.add(entry.getKey());
                            return;
                        }
                        // trimmed is compared as-is, so case and formatting must match the SDK's
                        // price-point string exactly. The matched response is also queued for
                        // removal so it leaves the pool with the stale ones.
                        if (trimmed.equals(SDKUtilities.getPricePoint(entry.getKey()))) {
                            best.set(entry.getKey());
                            expired.add(entry.getKey());
                        }
                    }

                    @Override
                    public boolean isStopped() {
                        // Reports stopped as soon as a match has been stored. Whether iteration
                        // actually ends at that point depends on how ThreadMap uses this flag.
                        return best.get() != null;
                    }
                });
            }
            // Removes stale entries and, in the "any" and exact-match modes, the response being
            // returned, in one call after iteration has finished.
            responseCache.removeAll(expired);
            // Null when nothing matched. That includes a pool where every entry turned out to be
            // stale and was just removed.
            return best.get();
        } catch (Throwable ignored) {
            // Any failure during selection, including an error from the SDK while reading price
            // points, gives "no response" rather than reaching the caller.
            return null;
        }
    }

    /**
     * Turns an SDK price-point string into its price from the table. The lookup goes through
     * Utils.orDefault with 0f as the fallback argument, and any thrown error also gives 0f. A real
     * price is never zero, because the smallest table value is 0.01.
     */
    public float getPriceValue(String pricePoint) {
        try {
            return Utils.orDefault(pricePoints.get(pricePoint), 0f).floatValue();
        } catch (Throwable ignored) {
        }
        return 0f;
    }

    /**
     * One refill cycle, run by the timer every ten seconds: settle the consent state, drop stale
     * bids, and request one more bid if the pool has room. The request completes asynchronously,
     * so the new response reaches the pool later, through cache. Every error is swallowed, so a
     * failing cycle never cancels the timer.
     */
    public final void fetchAd() {
        try {
            // Consent must be loaded before the privacy target below reads adConsent and
            // consentStatus. On the first cycle this is also when the GDPR flags are passed to
            // AdRegistration.
            ensureConsent();

            // Stale entries are gathered into a list and removed afterwards instead of inside the
            // visitor. The collector is built around that list only.
            final List<DTBAdResponse> expired = new ArrayList<>();
            responseCache.forEachEntry(new ResponseListCollector(expired));
            responseCache.removeAll(expired);

            // The limit is read from settings on every cycle, so a change takes effect on the next
            // tick. At most one request is started per tick. For example, with a limit of 3 and 2
            // live bids, one more request goes out; with 3, nothing is requested until entries
            // expire or are handed out.
            if (responseCache.size() < DownloadUtils.getSettings(Utils.getContext()).getMaxCacheSize()) {
                // A fresh request object is built for every cycle, so targeting from one cycle
                // never carries over to the next.
                final DTBAdRequest adLoader = new DTBAdRequest();
                // Chooses the "aps_privacy" target: under CCPA, a DENIED status sends "1YN" and
                // any other status sends "1YY". Under every other regime, including GDPR or a null
                // regime, "1--" is sent.
                if (adConsent == AdConsent.CCPA) {
                    if (consentStatus == ActivityHandler.DENIED) {
                        adLoader.putCustomTarget("aps_privacy", "1YN");
                    } else {
                        adLoader.putCustomTarget("aps_privacy", "1YY");
                    }
                } else {
                    adLoader.putCustomTarget("aps_privacy", "1--");
                }
                // Asks only for the banner size chosen at construction.
                adLoader.setSizes(adSize);
                // The result arrives through this callback, after fetchAd has already returned. A
                // failure only builds a message string, and nothing is retried until the next
                // timer tick.
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError e) {
                        final String msg = "Fail to load ad: " + e.getMessage();
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        // The price point is read here only to build the message text. What gets
                        // stored is the whole response object, stamped with the current time by
                        // cache.
                        final String pricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
                        final String msg = "Ad loaded: " + pricePoint + " - " + getPriceValue(pricePoint);
                        // A response can arrive after stop has run, and it is still added to the
                        // pool.
                        cache(dtbAdResponse);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Strict comparison: a response priced exactly at the minimum fails. For example, table price
     * 2.0 against minimum 2.0 gives Float.compare 0, so the result is false. A price point that is
     * not in the table, or an error, also gives false.
     */
    public final boolean isHigherThan(DTBAdResponse response, float minPriceValue) {
        try {
            Float priceValue = pricePoints.get(SDKUtilities.getPricePoint(response));
            if (priceValue == null) {
                return false;
            }

            // Float.compare is used rather than >, but both operands come from the table or from a
            // threshold already checked to be positive, so the ordering is the usual numeric one.
            return Float.compare(priceValue, minPriceValue) > 0;
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Decides whether candidate should replace current as the best response. It returns true only
     * when candidate's table price is strictly higher, or when either price is unknown or the
     * lookup fails. Equal prices keep the earlier response, so ties go to whichever entry was
     * visited first.
     */
    public final boolean isBetterThan(DTBAdResponse candidate,
                                      DTBAdResponse current) {
        try {
            Float currentPrice = pricePoints.get(SDKUtilities.getPricePoint(current));
            Float candidatePrice = pricePoints.get(SDKUtilities.getPricePoint(candidate));
            // An unknown price on either side counts as better. In the "any" mode this means an
            // unpriced response replaces the current best, and any later candidate replaces an
            // unpriced best.
            if (currentPrice == null || candidatePrice == null) {
                return true;
            }
            // For example, a candidate at 3.1 against a current best at 2.0 gives a positive
            // compare, so the candidate wins; 2.0 against 2.0 gives 0 and current stays.
            return Float.compare(candidatePrice, currentPrice) > 0;
        } catch (Throwable ignored) {
        }
        // Reached only when reading a price point throws, and treated the same way as an unknown
        // price.
        return true;
    }

    /**
     * Loads the consent regime and the consent answer once each, then keeps them for every later
     * fetch. Because the fields are not reloaded, a consent change made while the app runs is not
     * seen by this cache until new values are assigned to these fields.
     */
    public final void ensureConsent() {
        // Reloaded on each call only while the lookup keeps returning null.
        if (adConsent == null) {
            adConsent = AppUtils.getAdConsent(Utils.getContext());
        }

        // The AdRegistration consent calls sit inside this block, so they run only on the call
        // that first loads a non-null consent status, not on every fetch.
        if (consentStatus == null) {
            consentStatus = AppUtils.getConsentStatus(Utils.getContext());
            // SDK consent flags are set only under GDPR. For CCPA and other regimes, consent is
            // expressed solely through the privacy target that fetchAd adds to each request.
            if (adConsent == AdConsent.GDPR) {
                AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
                // DENIED maps to EXPLICIT_NO and GRANTED to EXPLICIT_YES. Any other status value
                // maps to UNKNOWN.
                if (consentStatus == ActivityHandler.DENIED) {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
                } else if (consentStatus == ActivityHandler.GRANTED) {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                } else {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.UNKNOWN);
                }
            }
        }
    }

    /**
     * Stores a response with the current time as its age stamp, which starts its eight-minute
     * lifetime. Errors while storing are dropped, so the response is simply lost.
     */
    public final void cache(DTBAdResponse adResponse) {
        try {
            responseCache.put(adResponse, System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Visitor step for the "any" mode of getBestResponse. Stale entries go to expired; every other
     * entry competes on table price alone, with no threshold. For example, entries priced 0.5, 4.0
     * and 2.0 leave the 4.0 response in best.
     */
    private void visitAny(List<DTBAdResponse> expired, AtomicReference<DTBAdResponse> best, Map.Entry<DTBAdResponse, Long> entry) {
        // Same age rule as the other visitors: a positive stamp older than 480000 ms is stale.
        if (entry.getValue() > 0 && (System.currentTimeMillis() - entry.getValue()) > 480000L) {
            expired.add(entry.getKey());
            return;
        }

        // The first live entry always becomes best. After that, isBetterThan decides, so equal
        // prices keep the earlier entry and unknown prices replace it.
        if (best.get() == null || isBetterThan(entry.getKey(), best.get())) {
            best.set(entry.getKey());
        }
    }

    /**
     * Creates the cache on first call using that call's context, which only affects the
     * tablet-or-phone size choice. Later calls return the same object and ignore their context
     * argument.
     */
    public static BidCache getInstance(Context context) {
        if (instance == null) {
            instance = new BidCache(context);
        }
        return instance;
    }

    /**
     * Public entry point to the min-price visitor step, so code outside the class can run the same
     * selection rule.
     */
    public void collectMinPrice(List<DTBAdResponse> expired, AtomicReference<DTBAdResponse> best, float minPriceValue, Map.Entry<DTBAdResponse, Long> entry) {
        visitMinPrice(expired, best, minPriceValue, entry);
    }

    /**
     * Public entry point to the any-price visitor step, with the same expiry and price rules as
     * visitAny.
     */
    public void collectAny(List<DTBAdResponse> expired, AtomicReference<DTBAdResponse> best, Map.Entry<DTBAdResponse, Long> entry) {
        visitAny(expired, best, entry);
    }
}
