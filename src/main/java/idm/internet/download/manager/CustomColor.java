package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;

import idm.internet.download.manager.adm.lite.R;

/**
 * One colour of the theme editor (ColorSelection): its colour type id, its title and description
 * in the screen's language, the colour being edited, and whether the user changed it. Search also
 * matches the group (the browser's colours or the app's) and the texts in the application's
 * language.
 */
public class CustomColor {

    private final int id;

    /**
     * The resource ids are kept so that init can resolve the same texts again with another
     * context.
     */
    private final int titleRes;

    private final int descRes;

    /**
     * setColor does not set changed. Callers that edit the colour must set the flag themselves.
     */
    private int color;

    private boolean changed;

    /**
     * Resolved once in the constructor from the activity and never refreshed.
     */
    private String title;

    private String description;

    private String group;

    /**
     * Null until init is called.
     */
    private String keywords;

    public CustomColor(Activity activity, int id, int titleRes, int descRes, int color) {
        this.id = id;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.color = color;
        this.title = activity.getString(titleRes);
        this.description = activity.getString(descRes);
        // ids 35 to 38 colour the browser's address bar and tabs
        this.group = activity.getString(id >= 35 && id <= 38 ? R.string.browser : R.string.my_app_name);
    }

    /**
     * Adds the texts in the application's language (which may differ from the screen's) as search
     * keywords.
     */
    public CustomColor init(Context context) {
        // Calling init again overwrites the keywords. It returns this so it can be chained after
        // the constructor.
        keywords = context.getString(titleRes) + " " + context.getString(descRes);
        return this;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup() {
        return group;
    }

    public String getKeywords() {
        return keywords;
    }

    public int getColor() {
        return color;
    }

    public CustomColor setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isChanged() {
        return changed;
    }

    public CustomColor setChanged(boolean changed) {
        this.changed = changed;
        return this;
    }
}
