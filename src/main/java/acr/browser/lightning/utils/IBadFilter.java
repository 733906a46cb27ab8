/*
 * Single-method contract answering a yes/no question about an integer position.
 */
package acr.browser.lightning.utils;

public interface IBadFilter {

    public boolean isBadFilter(int position);

}
