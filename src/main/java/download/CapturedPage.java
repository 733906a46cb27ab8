package download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the link grabber: its address, its source when it came with one, the recursion level
 * it was found at, and the links found in it (pages one level deeper). Children carry the id of
 * the captured page they descend from.
 */
public class CapturedPage {
    public final int id;
    public final int level;
    public final String url;
    /**
     * Not final: setSource can fill it later for a page that came without one.
     */
    public String source;
    public boolean selected = true;
    public final List<CapturedPage> children = new ArrayList<>();

    public CapturedPage(int id, int level, String url, String source) {
        this.id = id;
        this.level = level;
        this.url = url;
        this.source = source;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getUrl() {
        return url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<CapturedPage> getChildren() {
        return children;
    }

    /**
     * Adds a link found in this page as a child, once per address. The host, the grab level and
     * the same-domain flag of the grab are checked when the child is queued, not here.
     */
    public void addLink(int pageId, int level, String url, String source, String host, int grabLevel, boolean sameDomainOnly) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        for (CapturedPage child : children) {
            if (url.equals(child.url)) {
                return;
            }
        }
        // The child takes the pageId given, not this page's id, so the caller passes the id it
        // should carry.
        children.add(new CapturedPage(pageId, level, url, source));
    }
}
