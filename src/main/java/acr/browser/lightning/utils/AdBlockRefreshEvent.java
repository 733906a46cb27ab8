/*
 * Immutable holder of a single flag, parseList, which stays false unless passed to the
 * constructor.
 */
package acr.browser.lightning.utils;

public class AdBlockRefreshEvent {

	private final boolean parseList;
	public boolean isParseList() {
		return parseList;
	}
	public AdBlockRefreshEvent() {
		parseList = false;
	}
	
	public AdBlockRefreshEvent(boolean parseList) {
		this.parseList = parseList;
	}
}
