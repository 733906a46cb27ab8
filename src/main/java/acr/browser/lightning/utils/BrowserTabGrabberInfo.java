package acr.browser.lightning.utils;

import acr.browser.lightning.view.LightningView;

import android.content.Context;
import android.text.TextUtils;

import app.download.DownloadUtils;
import app.download.SettingsDialogs;

import idm.internet.download.manager.adm.lite.R;

import java.util.UUID;

/**
 * One tab as a dialog item, showing its position, title and url, with a marker line for the
 * current tab.
 */
public class BrowserTabGrabberInfo implements SettingsDialogs.TextProvider {
	private int position;
	private LightningView tab;
	private boolean current;
	private boolean lazy;
	private String title;
	private String url;
	/**
	 * Made once per instance, so two entries with the same title and url still tell apart.
	 */
	private final String uuid = UUID.randomUUID().toString();
	
	public BrowserTabGrabberInfo(int position, LightningView tab, boolean current, boolean lazy, String title, String url) {
		this.position = position;
		this.tab = tab;
		this.current = current;
		this.lazy = lazy;
		this.title = title;
		this.url = url;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @return the tab
	 */
	public LightningView getTab() {
		return tab;
	}

	@Override
	public CharSequence getText(Context context) {
		CharSequence sequence = null;
		// When title and url are the same text the url line is left out, so the entry does not
		// show it twice.
		boolean sameTitleAndUrl = DownloadUtils.isSameText(title, url);

		// The current tab gets a bold heading line and a styled title; other tabs get plain text.
		if (current) {
			// current tab
			if (sameTitleAndUrl)
				// title and url are the same, so the url is not repeated
				sequence = TextUtils.concat(DownloadUtils.boldText(context.getString(R.string.current_tab)), "\n",
						DownloadUtils.styleTitle(position + ". " + title));
			else
				sequence = TextUtils.concat(DownloadUtils.boldText(context.getString(R.string.current_tab)), "\n",
						DownloadUtils.styleTitle(position + ". " + title), "\n", url);
		} else {// not current tab
			if (sameTitleAndUrl)
				// title and url are the same, so the url is not repeated
				sequence = TextUtils.concat(String.valueOf(position), ". ", title);
			else
				sequence = TextUtils.concat(String.valueOf(position), ". ", title, "\n", url);
		}

		return sequence;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * @return the current
	 */
	public boolean isCurrent() {
		return current;
	}

	/**
	 * @return the lazy
	 */
	public boolean isLazy() {
		return lazy;
	}
	
	/**
	 * @param current the current to set
	 */
	public void setCurrent(boolean current) {
		this.current = current;
	}
	
	/**
	 * @param lazy the lazy to set
	 */
	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @param tab the tab to set
	 */
	public void setTab(LightningView tab) {
		this.tab = tab;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// A null title or url shows as "null" here.
		return TextUtils.concat(title, "\n", url).toString();
	}
}
