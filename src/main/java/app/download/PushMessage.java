package app.download;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

/**
 * A notification sent by push (cmd show_notification): its text, picture, where a tap and up to
 * three buttons lead (uri, or package and class), and the code and name it can be opted out by.
 */
public class PushMessage {
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String imageUrl;
    @Expose
    public String uri1;
    @Expose
    public String package1;
    @Expose
    public String class1;
    @Expose
    public String button1Text;
    @Expose
    public String button1Uri;
    @Expose
    public String button1Package;
    @Expose
    public String button1Class;
    @Expose
    public String button2Text;
    @Expose
    public String button2Uri;
    @Expose
    public String button2Package;
    @Expose
    public String button2Class;
    @Expose
    public String button3Text;
    @Expose
    public String button3Uri;
    @Expose
    public String button3Package;
    @Expose
    public String button3Class;
    @Expose
    public String code;
    @Expose
    public String name;

    /** False once the user opted out of this notification's code (NotificationOptOutActivity). */
    public boolean canShow(Context context) {
        // A null code can never be opted out, so such a message always shows; an unset "noo_" key
        // reads as false, so it shows too.
        return code == null || !PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("noo_" + code, false);
    }

    /**
     * Getters hand the fields back unchanged, null included; callers must handle each missing
     * text, uri, package or class.
     */
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getImageUrl() { return imageUrl; }
    public String getUri1() { return uri1; }
    public String getPackage1() { return package1; }
    public String getClass1() { return class1; }
    public String getButton1Text() { return button1Text; }
    public String getButton1Uri() { return button1Uri; }
    public String getButton1Package() { return button1Package; }
    public String getButton1Class() { return button1Class; }
    public String getButton2Text() { return button2Text; }
    public String getButton2Uri() { return button2Uri; }
    public String getButton2Package() { return button2Package; }
    public String getButton2Class() { return button2Class; }
    public String getButton3Text() { return button3Text; }
    public String getButton3Uri() { return button3Uri; }
    public String getButton3Package() { return button3Package; }
    public String getButton3Class() { return button3Class; }
    public String getCode() { return code; }
    public String getName() { return name; }
}
