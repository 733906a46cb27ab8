package acr.browser.lightning.bus;

import com.aspsine.multithreaddownload.StringPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the events other screens post to the browser screen; the class itself is never
 * instantiated.
 */
public final class BrowserEvents {

    private BrowserEvents() {
        // No instances.
    }

    /**
     * Links (each a pair of URL and title) to open in new tabs of the normal or the incognito
     * browser.
     */
    public static class OpenUrlInNewTab {

        public enum Location {
            NEW_TAB,
            INCOGNITO
        }

        private final List<StringPair> urls;
        private final Location location;
        /**
         * Both flags start false; the setters return the event so they can be chained.
         */
        private boolean fromHistory;
        private boolean openInBackgroundTab;

        public OpenUrlInNewTab(List<StringPair> urls, Location location) {
            // A copy, so later changes to the caller's list do not reach the event; null gives an
            // empty list that cannot be changed.
            this.urls = urls == null ? Collections.<StringPair>emptyList() : new ArrayList<>(urls);
            this.location = location;
        }

        public OpenUrlInNewTab(String url, Location location) {
            // One link, given by its URL alone.
            this(Collections.singletonList(new StringPair(url)), location);
        }

        public List<StringPair> getUrls() {
            return urls;
        }

        public Location getLocation() {
            return location;
        }

        public boolean isFromHistory() {
            return fromHistory;
        }

        public OpenUrlInNewTab setFromHistory(boolean fromHistory) {
            this.fromHistory = fromHistory;
            return this;
        }

        public boolean isOpenInBackgroundTab() {
            return openInBackgroundTab;
        }

        public OpenUrlInNewTab setOpenInBackgroundTab(boolean openInBackgroundTab) {
            this.openInBackgroundTab = openInBackgroundTab;
            return this;
        }
    }
}
