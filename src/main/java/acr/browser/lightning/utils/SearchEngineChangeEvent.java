/*
 * Event with no fields; the instance itself is the whole message.
 */
package acr.browser.lightning.utils;

public class SearchEngineChangeEvent {
    public SearchEngineChangeEvent() {
        //empty constructor
    }
}
