/*
 * Lists supported sites, each with a numeric id; the static block fills BY_ID so an id maps back
 * to its constant, and unknown ids get null.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

public enum SocialMediaSite {
    NONE(0),
    TUMBLR(3),
    REDDIT(4),
    TWITTER(5),
    PINTEREST(6),
    TIKTOK(7),
    GOOGLE_APP_IMAGE(8),
    MEGA_FILE(9),
    MEGA_FOLDER(10),
    MEGA(11);

    public final int id;

    public static final Map<Integer, SocialMediaSite> BY_ID = new HashMap<>();
    static {
        for (SocialMediaSite e : values()) {
            BY_ID.put(e.id, e);
        }
    }

    SocialMediaSite(int id) {
        this.id = id;
    }
}
