/*
 * Supplies the text for a string resource id as a CharSequence.
 */
package acr.browser.lightning.view;

public interface IText {
    public abstract CharSequence getText(int resId);
}
