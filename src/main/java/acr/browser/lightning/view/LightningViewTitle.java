package acr.browser.lightning.view;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Title and favicon of one tab, as the tab list and address bar show them.
 */
public class LightningViewTitle {
    private Bitmap mFavicon;
    private String mTitle;

    /**
     * Unlike setTitle, the constructor keeps a null title as given, so getTitle can return null
     * until setTitle runs.
     */
    public LightningViewTitle(String title) {
        this.mTitle = title;
    }

    public Bitmap getFavicon() {
        return mFavicon;
    }

    public void setFavicon(Bitmap favicon) {
        this.mFavicon = favicon;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * A null title is kept as an empty one so the tab list never shows "null".
     */
    public void setTitle(String title) {
        this.mTitle = TextUtils.isEmpty(title) ? "" : title;
    }
}
