package acr.browser.lightning.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.Tracker;
import com.frostwire.jlibtorrent.Priority;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.IncognitoActivity;
import app.download.AppUtils;
import app.download.DownloadUtils;
import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's small helpers; those that DownloadUtils also offers are handed to it.
 */
public class Utils {

    private static volatile ShortcutMenuStrip shortcutMenuStrip;
    private static final AtomicBoolean refreshToolbarShortcutsNormal = new AtomicBoolean(false);
    private static final AtomicBoolean refreshToolbarShortcutsIncognito = new AtomicBoolean(false);

    public static void close(Closeable closeable) {
        DownloadUtils.closeQuietly(closeable);
    }

    public static boolean isEmpty(String text) {
        return DownloadUtils.isEmpty(text);
    }

    public static Context getContext() {
        return AppUtils.appContext;
    }

    public static int dpToPx(float dp) {
        return AppUtils.dpToPx(dp);
    }

    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The first of the texts that is not empty, else null.
     */
    public static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return null;
    }

    /**
     * Web views take extra request headers with a page load from Android 4.4 on.
     */
    public static boolean doesSupportHeaders() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isTorrentEnabled() {
        return DownloadUtils.isTorrentEnabled();
    }

    public static String decodePassword(String stored) {
        return DownloadUtils.decodePassword(stored);
    }

    public static Priority[] parsePriorities(String stored) {
        return DownloadUtils.parsePriorities(stored);
    }

    public static long[] parseLongArray(String stored) {
        return DownloadUtils.parseProgress(stored);
    }

    public static ArrayList<Tracker> parseTrackers(String stored) {
        return DownloadUtils.parseTrackers(stored);
    }

    /**
     * A mail to the given address, with subject, body and copy, for the user's mail app.
     */
    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * The icon with a transparent margin of 4dp around it, so it does not touch its frame.
     */
    public static Bitmap padFavicon(Bitmap icon) {
        int padding = AppUtils.dpToPx(4);
        Bitmap padded = Bitmap.createBitmap(icon.getWidth() + padding, icon.getHeight() + padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawBitmap(icon, padding / 2f, padding / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        return padded;
    }

    /**
     * Shows the subtitle file's text; its positive button downloads it.
     */
    public static void showSubtitlePreView(Activity activity, byte[] subtitle, final Runnable onDownload) {
        if (activity == null || activity.isFinishing()) return;
        TextView textView = new TextView(activity);
        int padding = AppUtils.dpToPx(16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        textView.setText(new String(subtitle, Charset.forName("UTF-8")));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(textView);
        new MaterialDialog.Builder(activity)
                .customView(scrollView, false)
                .positiveText(R.string.download)
                .negativeText(R.string.close)
                .onPositive((dialog, which) -> {
                    if (onDownload != null) onDownload.run();
                })
                .show();
    }

    /**
     * The shortcut menu strip of the browser, as last saved.
     */
    public static ShortcutMenuStrip getShortcutMenuStrip() {
        ShortcutMenuStrip strip = shortcutMenuStrip;
        if (strip == null) {
            synchronized (Utils.class) {
                strip = shortcutMenuStrip;
                if (strip == null) {
                    strip = ShortcutMenuStrip.newInstance(DownloadUtils.getPrefs(getContext()).getString("sc_menu_strip"));
                    shortcutMenuStrip = strip;
                }
            }
        }
        return strip;
    }

    public static void setShortcutMenuStrip(ShortcutMenuStrip strip) {
        shortcutMenuStrip = strip;
    }

    /**
     * Marks the address bar shortcuts of the browser window (normal or incognito; both when no
     * window is given) to be built anew.
     */
    public static void setRefreshToolbarShortcuts(BrowserActivity activity, boolean refresh) {
        if (activity == null) {
            refreshToolbarShortcutsNormal.set(refresh);
            refreshToolbarShortcutsIncognito.set(refresh);
        } else if (activity instanceof IncognitoActivity) {
            refreshToolbarShortcutsIncognito.set(refresh);
        } else {
            refreshToolbarShortcutsNormal.set(refresh);
        }
    }

    public static boolean isRefreshToolbarShortcuts(BrowserActivity activity) {
        return (activity instanceof IncognitoActivity ? refreshToolbarShortcutsIncognito : refreshToolbarShortcutsNormal).get();
    }
}
