package app.download;

/**
 * One media file of a social-media post offered for download: its icon (by kind), its address,
 * its numbered title, its kind (3 video, 2 music, 1 photo, else other) and whether it is chosen.
 */
public class MediaItem {
    public final int iconRes;
    public final String url;
    public final String title;
    public final int type;
    /**
     * The only mutable field: the list adapter sets it from the row's check box and reads it when
     * it collects the chosen addresses.
     */
    public boolean selected;

    public MediaItem(int iconRes, String url, String title, int type, boolean selected) {
        this.iconRes = iconRes;
        this.url = url;
        this.title = title;
        this.type = type;
        this.selected = selected;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
