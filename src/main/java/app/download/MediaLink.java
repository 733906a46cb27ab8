package app.download;

import android.text.TextUtils;

/**
 * A media file found behind a page or a social-media post: the link to the file, the page it was
 * found on (sent as referer), the text gathered while resolving it (log), and the title, file
 * name, alternate name and description the site gives.
 */
public class MediaLink {
    public final String link;
    public final String referer;
    public final String log;
    public String title;
    public String fileName;
    public String alternateName;
    public String description;

    /**
     * @param key the link to the media file (absolute, or relative to the page)
     * @param link the page the media was found on
     * @param log what the lookup wrote while resolving (also the description when none is given)
     */
    public MediaLink(String key, String link, String log) {
        // key is stored as link (the media file) and link as referer (the page), so the parameter
        // and field names differ.
        this.link = key;
        this.referer = link;
        this.log = log;
    }

    public MediaLink(String key, String link, String log, String title, String fileName, String alternateName, String description) {
        this(key, link, log);
        this.title = title;
        this.fileName = fileName;
        this.alternateName = alternateName;
        this.description = description;
    }

    /** The link to the media file as it was found. */
    public String getLink() {
        return link;
    }

    /** The link to the media file resolved against the page it was found on. */
    public String getUrl() {
        // With no page to resolve against, the link is returned as it was found.
        return TextUtils.isEmpty(referer) ? link : UrlResolver.resolveUrl(referer, link);
    }

    public String getReferer() {
        return referer;
    }

    public String getLog() {
        return log;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file name given by the site, else the one the link's path ends in. */
    public String getName() {
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        // Built from getUrl, so a relative link is resolved against the page before a name is
        // taken from it.
        return DownloadUtils.resolveFileName(getUrl(), null, null, title);
    }

    public String getAlternateName() {
        return alternateName;
    }

    /** The description given by the site, else the text written while resolving the link. */
    public String getDescription() {
        // An empty description counts as missing, so log is returned instead, and log may itself
        // be null.
        return !TextUtils.isEmpty(description) ? description : log;
    }
}
