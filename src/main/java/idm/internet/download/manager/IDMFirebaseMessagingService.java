/*
 * Handles push messages delivered through Firebase Cloud Messaging by reading the "cmd" field of
 * the message's data map, ignoring case, and taking one of three actions: apply a remote
 * configuration payload, post a notification described by JSON, or write key/value pairs into the
 * app settings. Each action reads its payload from the "data" field after trimming it.
 * createPendingIntent builds the intents for tapping the notification and for its buttons. The
 * whole handler is wrapped in a catch of Throwable that only prints, so a malformed message is
 * dropped rather than thrown back to the messaging framework.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.view.BannerManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;

import app.download.AppUtils;
import app.download.SettingsEditor;
import app.download.JsonHelper;
import app.download.DownloadUtils;
import androidx.core.app.NotificationCompat;
import app.download.PushMessage;
import app.download.SettingItem;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;
import java.util.Map;

public class IDMFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs the app-wide initialiser before any message is handled, since the messaging
        // framework can create this service while no activity of the app is running.
        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String value = remoteMessage.getData().get("cmd");
            // A missing or empty command ends handling with nothing done.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            if (value.equalsIgnoreCase("rf_config")) {
                String data = remoteMessage.getData().get("data");
                if(data != null) {
                    data = data.trim();
                }
                // An empty or whitespace-only payload removes "server_check_day" from the settings
                // and parses nothing.
                if (TextUtils.isEmpty(data)) {
                    DownloadUtils.getSettings(getApplicationContext()).remove("server_check_day");
                } else {
                    try {
                        // Banner lists are saved only when the parsed map has at least one entry,
                        // and any of the four keys absent from the map is passed on as null.
                        Map<String, String> map = DownloadUtils.fetchMap(getApplicationContext(), 206, data);
                        if(map.size() > 0) {
                            BannerManager.getInstance().save(
                                    map.get("b_i_list"),
                                    map.get("b_e_list"),
                                    map.get("b_d_list"),
                                    map.get("b_r_list")
                            );
                        }
                        // Settings are refreshed even when the map was empty; a failure here is
                        // caught on its own, so it does not reach the outer catch that clears the
                        // check day.
                        try {
                            AppUtils.updateSettings(getApplicationContext());
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    } catch (Throwable th) {
                        // On failure the check day is cleared so the config is fetched again
                        try {
                            DownloadUtils.getSettings(getApplicationContext()).remove("server_check_day");
                        } catch (Throwable th2) {
                            th2.printStackTrace();
                        }
                    }
                }
            } else if (value.equalsIgnoreCase("show_notification")) {
                String data = remoteMessage.getData().get("data");
                if (data != null) {
                    data = data.trim();
                }
                if (!TextUtils.isEmpty(data)) {
                    PushMessage message = JsonHelper.getInstance().fromJson(data, PushMessage.class);
                    // The payload is parsed as a PushMessage and posted only when canShow returns
                    // true for this context; otherwise nothing is shown.
                    if (message.canShow(getApplicationContext())) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getServerChannelId(getApplicationContext()));
                        builder.setWhen(System.currentTimeMillis());

                        Resources resources = getResources();
                        Bitmap icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
                        // From Lollipop on the small icon is the white drawable, below it the
                        // launcher icon; the notification is ongoing and not auto-cancelled, so
                        // tapping it does not remove it.
                        builder.setContentTitle(message.getTitle()).setContentText(message.getText())
                                .setLargeIcon(icon).setSmallIcon(
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                                R.drawable.idm_notification_white : R.mipmap.ic_launcher
                                )
                                .setAutoCancel(false).setOngoing(true).setShowWhen(true);

                        String imageUrl = message.getImageUrl();
                        // When the image loads, the expanded view shows it as a big picture; when
                        // loadBitmap returns null it falls back to a text style, and in both cases
                        // the message text becomes the summary only if it is non-empty.
                        Bitmap imageBitmap = DownloadUtils.loadBitmap(imageUrl);
                        if (imageBitmap != null) {
                            NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle().setBigContentTitle(message.getTitle()).bigPicture(imageBitmap).bigLargeIcon(icon);
                            if (!TextUtils.isEmpty(message.getText())) {
                                picStyle.setSummaryText(message.getText());
                            }
                            builder.setStyle(picStyle);
                        } else {
                            NotificationCompat.BigTextStyle txtStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(message.getTitle()).bigText(message.getTitle());
                            if (!TextUtils.isEmpty(message.getText())) {
                                txtStyle.setSummaryText(message.getText());
                            }
                            builder.setStyle(txtStyle);
                        }
                        // Request codes 50 for the body and 51 to 53 for the buttons keep each
                        // PendingIntent separate even when two of them carry equal intents, which
                        // FLAG_UPDATE_CURRENT would otherwise merge into one, overwriting its
                        // extras.
                        PendingIntent pendingIntent = createPendingIntent(message.getUri1(), message.getPackage1(), message.getClass1(), 50, message);
                        if (pendingIntent != null) {
                            builder.setContentIntent(pendingIntent);
                        }
                        // A button is added only when its text is non-empty and
                        // createPendingIntent returns non-null, so a button with text but no uri,
                        // package or class is dropped.
                        if (!TextUtils.isEmpty(message.getButton1Text())) {
                            pendingIntent = createPendingIntent(message.getButton1Uri(), message.getButton1Package(), message.getButton1Class(), 51, message);
                            if (pendingIntent != null) {
                                builder.addAction(new NotificationCompat.Action(0, message.getButton1Text(), pendingIntent));
                            }
                        }
                        if (!TextUtils.isEmpty(message.getButton2Text())) {
                            pendingIntent = createPendingIntent(message.getButton2Uri(), message.getButton2Package(), message.getButton2Class(), 52, message);
                            if (pendingIntent != null) {
                                builder.addAction(new NotificationCompat.Action(0, message.getButton2Text(), pendingIntent));
                            }
                        }
                        if (!TextUtils.isEmpty(message.getButton3Text())) {
                            pendingIntent = createPendingIntent(message.getButton3Uri(), message.getButton3Package(), message.getButton3Class(), 53, message);
                            if (pendingIntent != null) {
                                builder.addAction(new NotificationCompat.Action(0, message.getButton3Text(), pendingIntent));
                            }
                        }
                        // Each post takes a fresh id from the shared counter, so a new push does
                        // not replace an earlier one still on screen.
                        notificationManager.notify(AppUtils.notificationId.getAndIncrement(), builder.build());
                    }
                }
            } else if (value.equalsIgnoreCase("set_settings")) {
                String data = remoteMessage.getData().get("data");
                if (data != null) {
                    data = data.trim();
                }
                if (!TextUtils.isEmpty(data)) {
                    // The payload must be a JSON array of SettingItem; for each item that
                    // isApplicable accepts, every entry with a non-empty key is written, with its
                    // value as given, even null.
                    List<SettingItem> list = JsonHelper.getInstance().fromJson(data, new TypeToken<List<SettingItem>>() {
                    }.getType());
                    boolean changed = false;
                    SettingsEditor editor = DownloadUtils.getSettings(getApplicationContext());
                    for (SettingItem item : list) {
                        if (item.isApplicable(getApplicationContext())) {
                            Map<String, String> values = item.getValues();
                            for (Map.Entry<String, String> entry : values.entrySet()) {
                                String key = entry.getKey();
                                if (!TextUtils.isEmpty(key)) {
                                    String value2 = entry.getValue();
                                    editor.put(key, value2);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // The change mark and settings refresh happen only when at least one entry was
                    // written; an empty list, or one with no applicable items, leaves settings
                    // untouched.
                    if (changed) {
                        DownloadUtils.markChanged(getApplicationContext(), true);
                        try {
                            AppUtils.updateSettings(getApplicationContext());
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable th3) {
            th3.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String s) {
        // The new token is only passed to the superclass; nothing here stores it or sends it
        // anywhere.
        super.onNewToken(s);
    }

    /**
     * Returns null when uri, package and class are all empty, otherwise a VIEW intent wrapped for
     * starting an activity. Example: package set, class empty and the package installed gives an
     * intent limited to that package; the same package not installed leaves the intent implicit,
     * so any app that handles the uri may open it, and the class is then ignored as well.
     */
    public final PendingIntent createPendingIntent(String uri, String packageName, String classValue, int requestCode, PushMessage message) {
        if (TextUtils.isEmpty(uri) && TextUtils.isEmpty(packageName) && TextUtils.isEmpty(classValue)) {
            return null;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        // Target the given package or component only when that package is installed
        if (!TextUtils.isEmpty(packageName) && DownloadUtils.isPackageInstalled(getApplicationContext(), packageName)) {
            if (!TextUtils.isEmpty(classValue)) {
                intent.setComponent(new ComponentName(packageName, classValue));
            } else {
                intent.setPackage(packageName);
            }
        }
        if (!TextUtils.isEmpty(uri)) {
            intent.setData(Uri.parse(uri));
        }
        // The class name is compared alone, so the opt-out extras (message code and name) are
        // added whenever the class matches, whether or not the package was applied.
        if (NotificationOptOutActivity.class.getName().equals(classValue) && message != null) {
            intent.putExtra("notification_code", message.getCode());
            intent.putExtra("notification_name", message.getName());
        }
        return PendingIntent.getActivity(this, requestCode, intent, DownloadUtils.adjustPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
