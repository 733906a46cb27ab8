/*
 * Find-in-page result callback taking the same arguments as WebView.FindListener.
 */
package acr.browser.lightning.view;

public interface WebViewTextFindListener {
    void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
}
