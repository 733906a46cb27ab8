package acr.browser.lightning.activity;

/**
 * The incognito browser screen: its tabs keep no history, and what their pages stored is dropped
 * when it closes.
 */
public class IncognitoActivity extends BrowserActivity {

    /**
     * Always true, and the only member that sets this screen apart.
     */
    @Override
    public boolean isIncognito() {
        return true;
    }
}
