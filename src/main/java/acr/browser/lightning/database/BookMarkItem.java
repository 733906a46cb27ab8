/*
 * Models one bookmark or bookmark folder for the browser's bookmark lists and icon views. Fields
 * marked @Expose carry fixed Gson names, while the bitmap, image id, database id, folder flag and
 * icon-fetch flag carry no such marks. The javascript flag is recomputed from the URL whenever a
 * constructor or setUrl sets the URL, so it stays in step with it. A single order id is routed to
 * the folder order for folders and to the bookmark order otherwise. Items sort by title through
 * NameComparator, with the URL breaking ties.
 */
package acr.browser.lightning.database;

import acr.browser.lightning.utils.Preconditions;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Patterns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.download.DownloadUtils;
import common.IconItem;
import common.IconItemDefaults;
import app.download.NameComparator;

public class BookMarkItem implements Comparable<BookMarkItem>, IconItem {

    @Expose
    @SerializedName("uuid") private String uuid = "";
    @Expose
    @SerializedName("mUrl") private String mUrl = "";
    @Expose
    @SerializedName("mTitle") private String mTitle = "";
    @Expose
    @SerializedName("mFolder") private String mFolder = "";
    @Expose
    @SerializedName("mJavascript") private boolean mJavascript = false;

    private Bitmap mBitmap = null;
    private int mImageId = 0;
    private long mId;

    @Expose
    @SerializedName("mOrder") private int mOrder = -1;
    @Expose
    @SerializedName("mFolderOrder") private int mFolderOrder = -1;

    private boolean mIsFolder = false;

    /**
     * New items start selected, so a default-constructed or deserialized item without this field
     * reports true.
     */
    @Expose
    @SerializedName("selected")
    private boolean selected = true;
    @Expose
    @SerializedName("modifiedDate")
    private long modifiedDate = 0;

    /**
     * Each item owns its own comparator instance, and compareTo uses the receiver's one.
     */
    public final NameComparator alphanumComparator = new NameComparator();

    public BookMarkItem() { }

    // A non-empty URL that is not a web URL is treated as a javascript bookmark
    private boolean isJavaScriptInternal() {
        return !DownloadUtils.isNullOrEmpty(mUrl) && (!Patterns.WEB_URL.matcher(mUrl).matches());
    }

    public BookMarkItem(String uuid, String url, String title) {
        // Constructors reject a null url or title, while the setters turn null into an empty
        // string; uuid is not checked.
        Preconditions.checkNonNull(url);
        Preconditions.checkNonNull(title);
        this.uuid = uuid;
        mUrl = url;
        // Must follow the mUrl assignment, because isJavaScriptInternal reads mUrl; run earlier,
        // it would see the empty default and yield false.
        mJavascript = isJavaScriptInternal();
        mTitle = title;
        mBitmap = null;
    }

    public BookMarkItem(String uuid, String url, String title, int imageId) {
        Preconditions.checkNonNull(url);
        Preconditions.checkNonNull(title);
        this.uuid = uuid;
        mUrl = url;
        mJavascript = isJavaScriptInternal();
        mTitle = title;
        mBitmap = null;
        mImageId = imageId;
    }

    /**
     * Copies every stored field, but the Bitmap reference is shared rather than duplicated, and
     * the javascript flag is recomputed from the source URL.
     */
    public BookMarkItem(BookMarkItem item) {
        uuid = item.uuid;
        mId = item.mId;
        mUrl = item.mUrl;
        mJavascript = item.isJavaScriptInternal();
        mTitle = item.mTitle;
        mFolder = item.mFolder;
        mOrder = item.mOrder;
        mFolderOrder = item.mFolderOrder;
        mIsFolder = item.mIsFolder;
        modifiedDate = item.modifiedDate;
        mImageId = item.mImageId;
        mBitmap = item.mBitmap;
        selected = item.selected;
        fetchingIcon = item.fetchingIcon;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (!(object instanceof BookMarkItem)) {
            return false;
        }
        BookMarkItem comparison = (BookMarkItem) object;
        return (mImageId == comparison.mImageId && mTitle
                .equals(comparison.mTitle) && mUrl.equals(comparison.mUrl)
                && mFolder.equals(comparison.mFolder));
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getFolder() {
        return mFolder;
    }

    public int getFolderOrder() {
        return mFolderOrder;
    }

    /** The order among bookmarks, as setOrder keeps it (folders keep theirs in the folder order). */
    public int getOrder() {
        return mOrder;
    }

    public long getId() {
        return mId;
    }

    public int getImageId() {
        return mImageId;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items get equal hashes.
        int hash = mUrl.hashCode();
        hash = hash * 31 + mImageId;
        hash = hash * 31 + mTitle.hashCode();
        hash = hash * 32 + mFolder.hashCode();
        hash = hash * 31 + mImageId;
        return hash;
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    public boolean isJavaScript() {
        return mJavascript;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setFolder(String folder) {
        // Null becomes "" so equals and hashCode can call methods on mFolder without a null check.
        mFolder = folder != null ? folder : "";
    }

    public void setFolderOrder(int order) {
        mFolderOrder = order;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setImageId(int id) {
        mImageId = id;
    }

    public void setIsFolder(boolean isFolder) {
        mIsFolder = isFolder;
    }

    public void setModifiedDate(long date) {
        modifiedDate = date;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setTitle(String title) {
        mTitle = title != null ? title : "";
    }

    public void setUrl(String url) {
        mUrl = url != null ? url : "";
        // Recomputed here so changing the URL cannot leave a stale javascript flag.
        mJavascript = isJavaScriptInternal();
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    @Override
    public CharSequence getName(Context context) {
        // The context argument is unused; the name comes from the title and URL alone.
        return DownloadUtils.titleOrUrl(mTitle, mUrl);
    }

    @Override
    public void setOrderId(int order) {
        // Writes the folder order for folders and the bookmark order otherwise, mirroring
        // getOrderId.
        if (mIsFolder) {
            mFolderOrder = order;
        } else {
            mOrder = order;
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFetchingIcon() {
        return this.fetchingIcon;
    }

    public void setFetchingIcon(boolean fetchingIcon) {
        this.fetchingIcon = fetchingIcon;
    }

    @Override
    public int compareTo(BookMarkItem another) {
        String title1 = this.mTitle;
        String title2 = another.mTitle;
        int result = alphanumComparator.compare(title1, title2);
        if (result == 0) {
            return alphanumComparator.compare(this.mUrl, another.mUrl);
        }
        return result;
    }

    private boolean fetchingIcon;

    public int getOrderId() {
        // A folder with folder order 3 and bookmark order -1 returns 3; the same values on a
        // non-folder return -1.
        return mIsFolder ? mFolderOrder : mOrder;
    }

    public BookMarkItem copy() {
        // Same result as the copy constructor, including the shared bitmap.
        return new BookMarkItem(this);
    }

    @Override
    public Bitmap getIconBitmap() {
        // The icon accessors all delegate to IconItemDefaults, passing this item.
        return IconItemDefaults.getIconBitmap(this);
    }

    @Override
    public int getIconResDark() {
        return IconItemDefaults.getIconResDark(this);
    }

    @Override
    public int getIconResLight() {
        return IconItemDefaults.getIconResLight(this);
    }

    @Override
    public boolean isDisabled() {
        // Bookmarks are never reported as disabled.
        return false;
    }

    @Override
    public String getIconKey() {
        return IconItemDefaults.getIconKey(this);
    }

    @Override
    public IconItem setIconBitmap(Bitmap bitmap) {
        return IconItemDefaults.setIconBitmap(this, bitmap);
    }
}
