package app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A theme sent to the theme gallery (ColorSelection's submit): what to do with it, its
 * description, its author, whether it is a dark theme (1) or a light one (0), the theme's colour
 * data, a screenshot (base64 PNG) and the sending device's id.
 */
public class ThemeSubmission {

    @Expose
    @SerializedName("action")
    private final String action;

    @Expose
    @SerializedName("title")
    private final String title;

    @Expose
    @SerializedName("description")
    private final String description;

    @Expose
    @SerializedName("author")
    private final String author;

    @Expose
    @SerializedName("email")
    private final String email;

    /**
     * Sent as a number, 1 or 0, not as a JSON boolean.
     */
    @Expose
    @SerializedName("dark")
    private final int dark;

    @Expose
    @SerializedName("data")
    private final String data;

    @Expose
    @SerializedName("screenshot")
    private final String screenshot;

    @Expose
    @SerializedName("device_id")
    private final String deviceId;

    /**
     * Nothing is checked here. Under Gson's default settings a null argument leaves its key out of
     * the JSON.
     */
    public ThemeSubmission(String action, String title, String description, String author, String email, int dark, String data, String screenshot, String deviceId) {
        this.action = action;
        this.title = title;
        this.description = description;
        this.author = author;
        this.email = email;
        this.dark = dark;
        this.data = data;
        this.screenshot = screenshot;
        this.deviceId = deviceId;
    }
}
