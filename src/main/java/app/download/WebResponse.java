package app.download;

/**
 * What the cosmetic filters give a page: the selectors to hide (null when none) and the script
 * text to run (scriptlets and the CSS of the rules that apply everywhere).
 */
public class WebResponse {
    private final boolean ready;
    private final String[] selectors;
    private final String script;

    public WebResponse(boolean ready, String[] selectors, String script) {
        this.ready = ready;
        this.selectors = selectors;
        this.script = script;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The array itself is returned, not a copy; a change by a caller shows in this response.
     */
    public String[] getSelectors() {
        return selectors;
    }

    public String getScript() {
        return script;
    }
}
