package acr.browser.lightning.utils;

import java.util.Locale;

/**
 * Checks on page addresses.
 */
public class UrlUtils {

    /**
     * True for a local file (file:) or a part of a saved web archive (cid:), addresses that no
     * server can be asked for, so they are never sent as a referer or fetched again.
     */
    public static boolean isFileOrCidUrl(String url) {
        if (url == null) {
            return false;
        }
        // Surrounding spaces and case are ignored, so " FILE:..." counts too.
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("file:") || lower.startsWith("cid:");
    }
}
