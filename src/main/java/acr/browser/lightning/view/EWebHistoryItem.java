/*
 * Wraps a WebView history entry together with a flag marking it as the current page, and supplies
 * its numbered display text through IText. getText shows the 1-based position followed by the
 * title, or the URL when the title is null, and highlights the text when the entry is current. A
 * null entry yields an empty string.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;
import android.webkit.WebHistoryItem;

import app.download.DownloadUtils;

public class EWebHistoryItem implements IText {
    private WebHistoryItem item;

    private boolean current;

    public EWebHistoryItem(WebHistoryItem item, boolean current) {
        this.item = item;
        this.current = current;
    }

    public WebHistoryItem getItem() {
        return item;
    }

    @Override
    public CharSequence getText(int position) {
        if (item != null) {
            // For example, position 2 with the title "News" gives "3. News", highlighted only when
            // current is true.
            return current ? DownloadUtils.highlight(TextUtils.concat(String.valueOf(position + 1), ". ",
                    DownloadUtils.firstNonNull(item.getTitle(), item.getUrl()))) :
                    TextUtils.concat(String.valueOf(position + 1), ". ",
                            DownloadUtils.firstNonNull(item.getTitle(), item.getUrl()));
        }

        return "";
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setItem(WebHistoryItem item) {
        this.item = item;
    }
}
