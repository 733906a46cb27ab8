package acr.browser.lightning.activity;

/**
 * The normal browser screen: its tabs keep history, cookies and cache.
 */
public class MainActivity extends BrowserActivity {

    /**
     * Always false, and the only member that sets this screen apart.
     */
    @Override
    public boolean isIncognito() {
        return false;
    }
}
