/*
 * An empty class with no fields or methods.
 */
package acr.browser.lightning.view;

public class UserScriptInterface {
}
