/*
 * Holds one theme record with its title, author, description, theme data, dark flag, download
 * count and date, plus a screenshot stored as Base64. The title, description and author getters
 * return an empty string instead of null. getScreenshot decodes the Base64 into a Bitmap at most
 * once and caches the result.
 */
package idm.internet.download.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.download.DownloadUtils;

public class DownloadedTheme {
    private int id = 0;
    private String title;
    private String description;
    private String author;
    private String data;
    private String screenshotBase64;
    /**
     * Transient, so Java serialization leaves out the decoded bitmap; it can be rebuilt from the
     * Base64 text.
     */
    private transient Bitmap screenshot;
    /**
     * Set when decoding fails, so later calls return null instead of trying again.
     */
    private  boolean exception = false;;
    private boolean dark;
    private long downloadCount;
    private long date;

    public DownloadedTheme(){

    }

    public DownloadedTheme(int id, String title, String description, String author, String data, String screenshotBase64, boolean dark, long downloadCount, long date) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.data = data;
        this.screenshotBase64 = screenshotBase64;
        this.dark = dark;
        this.downloadCount = downloadCount;
        this.date = date;
    }

    public String getAuthor() {
        return author == null ? "" : author;
    }

    public String getData() {
        return data;
    }

    public long getDate() {
        return date;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    public int getId() {
        return id;
    }

    /**
     * The decode is tried only while no bitmap is cached, no failure is recorded and Base64 text
     * is present. If the Base64 decode fails, bytes stays null, and reading bytes.length throws
     * into the inner catch, which records the failure.
     */
    public Bitmap getScreenshot() {
        try {
            if (!exception && screenshot == null && !DownloadUtils.isEmptyString(screenshotBase64)) {
                byte[] bytes = null;
                try {
                    bytes = Base64.decode(screenshotBase64.getBytes(), Base64.NO_WRAP);
                } catch (Throwable e) {
                }
                try {
                    screenshot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Throwable e) {
                    exception = true;
                } finally {
                    // The Base64 text is cleared whether decoding worked or not, so
                    // getScreenshotBase64 returns null after the first getScreenshot call.
                    screenshotBase64 = null;
                }
            }
        } catch (Throwable e) {
            exception = true;
        }
        return screenshot;
    }

    public String getScreenshotBase64() {
        return screenshotBase64;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * The page address is built only from the numeric id.
     */
    public String getUrl() {
        return "https://www.themes.example/theme/id/" + id;
    }

    public boolean isDark() {
        return dark;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloadCount(long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setScreenshotBase64(String screenshotBase64) {
        this.screenshotBase64 = screenshotBase64;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
