package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.download.AppSettings;
import app.download.SettingsDialogs;
import app.download.DownloadUtils;

/**
 * targetActivity is not written to the parcel, so it is null on any instance created from a
 * Parcel.
 */
public class AppSettingInfo implements Parcelable, SettingsDialogs.TextProvider {
	public String key, value;
	public String dialogTitle, dialogMessage, positiveText, negativeText;
	public String title, summary, hint, defaultValue;
	public Class<? extends Activity> targetActivity;
	public boolean enabled;
	/**
	 * -1 marks an id, group or order that was never set.
	 */
	public int itemId = -1, iconId = -1, groupId = -1, order = -1;

	/**
	 * Settings search: the page (fragment class name) the row is on, the page's title in the
	 * screen's and in the application's language, and the row's texts in the application's language
	 * (null where they equal the screen's). Entries are the list choices joined with "`~>".
	 */
	public String fragmentName, group, altGroup, altTitle, description, altSummary, entries, altEntries;

	/**
	 * Rows of the opened page: the page scrolls to the first and re-themes all four; -1 is unset.
	 */
	public int firstPosition = -1, secondPosition = -1, thirdPosition = -1, fourthPosition = -1;
    
    public static final Creator<AppSettingInfo> CREATOR = new Creator<AppSettingInfo>() {
        @Override
        public AppSettingInfo createFromParcel(Parcel in) {  return new AppSettingInfo(in);  }
        @Override
        public AppSettingInfo[] newArray(int size) {  return new AppSettingInfo[size];  }
    };
    
	/**
	 * Fields must be read in exactly the order writeToParcel writes them: the enabled byte, title,
	 * summary, key, four ints, seven strings, then the eight search strings and the four row
	 * positions. Any change must be made on both sides.
	 */
	public AppSettingInfo (Parcel in) {
	  enabled = in.readByte() != 0;
	  title = in.readString();
      summary = in.readString();
      key = in.readString();
      itemId = in.readInt();
      iconId = in.readInt();
      groupId = in.readInt();
      order = in.readInt();
      hint = in.readString();
      value = in.readString();
      defaultValue = in.readString();
      dialogTitle = in.readString();
      dialogMessage = in.readString();
      positiveText = in.readString();
      negativeText = in.readString();
      fragmentName = in.readString();
      group = in.readString();
      altGroup = in.readString();
      altTitle = in.readString();
      description = in.readString();
      altSummary = in.readString();
      entries = in.readString();
      altEntries = in.readString();
      firstPosition = in.readInt();
      secondPosition = in.readInt();
      thirdPosition = in.readInt();
      fourthPosition = in.readInt();
	}

	public AppSettingInfo (boolean isEnabled, String sKey, String sTitle, String sSummary) {
	  enabled = isEnabled;
		key = sKey;
		title = sTitle;
		summary = sSummary;
		fragmentName = sKey;
		group = sTitle;
		altGroup = sSummary;
	}
	    
    /**
     * This constructor leaves key null; the item is identified by its target activity instead.
     */
    public AppSettingInfo (boolean isEnabled, Class<? extends Activity> activityClass, String sTitle, String sSummary) {
      enabled = isEnabled;
      title = sTitle;
      summary = sSummary;
      targetActivity = activityClass;
      group = sTitle;
      altGroup = sSummary;
    }

    public AppSettingInfo() {
	}

	public void setPositiveText(String sPositiveText) {
		positiveText = sPositiveText;
	}
	
	public void setNegativeText(String sNegativeText) {
		negativeText = sNegativeText;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The enabled flag is stored as a byte, 1 or 0, because it is read back with readByte() !=
		// 0.
		out.writeByte((byte) (enabled ? 1 : 0));
		out.writeString(title);
		out.writeString(summary);
		out.writeString(key);
		out.writeInt(itemId);
        out.writeInt(iconId);
        out.writeInt(groupId);
        out.writeInt(order);
        out.writeString(hint);
        out.writeString(value);
        out.writeString(defaultValue);
        out.writeString(dialogTitle);
        out.writeString(dialogMessage);
        out.writeString(positiveText);
        out.writeString(negativeText);
        out.writeString(fragmentName);
        out.writeString(group);
        out.writeString(altGroup);
        out.writeString(altTitle);
        out.writeString(description);
        out.writeString(altSummary);
        out.writeString(entries);
        out.writeString(altEntries);
        out.writeInt(firstPosition);
        out.writeInt(secondPosition);
        out.writeInt(thirdPosition);
        out.writeInt(fourthPosition);
	}

	public String getHint() {
        return hint;
    }
	
	public String getDefaultValue() {
      return defaultValue;
    }
	
	public String getValue() {
		return value;
	}

	public void setDefaultValue(String sDefaultValue) {
		defaultValue = sDefaultValue;
	}
	
	public int getGroupId() {
      return groupId;
    }

    public int getOrder() {
      return order;
    }

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

    public String getKey() {
      return key;
    }
	
	public int getItemId() {
		return itemId;
	}

	public int getIconId() {
		return iconId;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public CharSequence getText(Context context) {
	  // Shows the value when DownloadUtils.valueOrDefault picks it, otherwise the default value.
	  return DownloadUtils.valueOrDefault(value, defaultValue);
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public String getPositiveText() {
		return positiveText;
	}

	public String getNegativeText() {
		return negativeText;
	}

	public Class<? extends Activity> getTargetActivity() {
		return targetActivity;
	}

	public void setGroupId(int sGroupId) {
		groupId = sGroupId;
	}
	
	public void setOrder(int sOrder) {
      order = sOrder;
    }

    public void setIconId(int sIconId) {
      iconId = sIconId;
    }

	public void setValue(String sValue) {
		value = sValue;
	}

	public void setDialogMessage(String sDialogMessage) {
		dialogMessage = sDialogMessage;
	}
	
	public void setDialogTitle(String sDialogTitle) {
		dialogTitle = sDialogTitle;
	}

	public void setHint(String sHint) {
		hint = sHint;
	}

	public void setItemId(int sItemId) {
		itemId = sItemId;
	}

	public void setKey(String sKey) {
		key = sKey;
	}

	public void setTitle(String sTitle) {
		title = sTitle;
	}

	public String getAltTitle() {
		return altTitle;
	}

	public void setAltTitle(String sAltTitle) {
		altTitle = sAltTitle;
	}

	public void setSummary(String sSummary) {
		summary = sSummary;
		description = sSummary;
	}

	public String getDescription() {
		return description;
	}

	public String getAltSummary() {
		return altSummary;
	}

	public String getAltDescription() {
		return altSummary;
	}

	public void setAltSummary(String sAltSummary) {
		altSummary = sAltSummary;
	}

	public String getEntries() {
		return entries;
	}

	public void setEntries(String sEntries) {
		entries = sEntries;
	}

	public String getAltEntries() {
		return altEntries;
	}

	public void setAltEntries(String sAltEntries) {
		altEntries = sAltEntries;
	}

	/**
	 * The choices of a list row are searched as keywords.
	 */
	public String getSearchKeywords() {
		return entries;
	}

	public String getAltSearchKeywords() {
		return altEntries;
	}

	public String getGroup() {
		return group;
	}

	public String getAltGroup() {
		return altGroup;
	}

	public String getFragmentName() {
		return fragmentName;
	}

	/**
	 * The first constructor argument of a search row tells a browser page (SettingsActivity) from a
	 * download-manager page (IDMSettingsActivity).
	 */
	public boolean isBrowserSetting() {
		return enabled;
	}

	public int getFirstPosition() {
		return firstPosition;
	}

	public int getSecondPosition() {
		return secondPosition;
	}

	public int getThirdPosition() {
		return thirdPosition;
	}

	public int getFourthPosition() {
		return fourthPosition;
	}

	/**
	 * Position of the row among the keyed preferences of its page.
	 */
	public void setPosition(int position) {
		firstPosition = position;
	}

	/**
	 * A tile opens the settings at its own tile row (2 to 5 on the general page).
	 */
	public void setSettingId(int id) {
		firstPosition = id;
	}

	public void setPage(int page) {
		firstPosition = page;
	}

	public void setMode(int mode) {
		firstPosition = mode;
	}

	public void setPrimaryId(int id) {
		firstPosition = id;
	}

	public void setSecondaryId(int id) {
		secondPosition = id;
	}

	public void setTertiaryId(int id) {
		thirdPosition = id;
	}

	public void setQuaternaryId(int id) {
		fourthPosition = id;
	}

	/**
	 * Website permissions: the normal-browser row of the permission ...
	 */
	public void setPermissionGroup(int row) {
		firstPosition = row;
	}

	/**
	 * ... and its incognito row.
	 */
	public void setPermissionId(int row) {
		secondPosition = row;
	}
}
