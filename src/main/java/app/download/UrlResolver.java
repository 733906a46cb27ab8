package app.download;

import android.text.TextUtils;

import java.net.URI;
import java.net.URL;

/**
 * Resolves links found in pages, playlists and manifests against the address they were found at.
 */
public class UrlResolver {

    /**
     * The reference resolved against the base (RFC 3986). A reference starting with "//" takes the
     * base's scheme; an empty reference gives the base, an empty base the reference. Where either
     * part is no valid URI, the reference is returned as it is.
     */
    public static String resolveUrl(String base, String reference) {
        // An empty reference gives the base untrimmed, null included.
        if (TextUtils.isEmpty(reference)) {
            return base;
        }
        String ref = reference.trim();
        if (TextUtils.isEmpty(base)) {
            return ref;
        }
        try {
            // java.net.URI rejects raw spaces, so they are encoded first.
            URI baseUri = new URI(base.trim().replace(" ", "%20"));
            URI refUri = new URI(ref.replace(" ", "%20"));
            if (refUri.isAbsolute()) {
                return ref;
            }
            if (ref.startsWith("?")) {
                // a query alone replaces the query of the base path
                String b = base.trim();
                int q = b.indexOf('?');
                int h = b.indexOf('#');
                int end = q >= 0 ? q : (h >= 0 ? h : b.length());
                return b.substring(0, end) + ref;
            }
            if (TextUtils.isEmpty(baseUri.getPath()) && baseUri.getAuthority() != null && !ref.startsWith("/") && !ref.startsWith("#")) {
                baseUri = new URI(baseUri.getScheme(), baseUri.getAuthority(), "/", null, null);
            }
            return baseUri.resolve(refUri).toString();
        } catch (Throwable e) {
            // When URI parsing fails, java.net.URL's resolution is tried; if that fails too, the
            // trimmed reference is returned.
            try {
                return new URL(new URL(base.trim()), ref).toString();
            } catch (Throwable e2) {
                return ref;
            }
        }
    }

    /** The same as {@link #resolveUrl(String, String)}. */
    public static String resolve(String base, String reference) {
        return resolveUrl(base, reference);
    }
}
