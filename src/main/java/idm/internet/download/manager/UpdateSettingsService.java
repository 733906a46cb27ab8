/*
 * Applies settings sent in an intent and then ends its process. onHandleIntent filters the extras
 * of an UPDATE_SETTINGS intent into string entries and writes them through a SettingsEditor. It
 * then broadcasts a settings refresh and shows a toast for the outcome unless the quiet extras say
 * otherwise. On Android O and later a foreground notification may cover the work, and it is
 * removed in the finally block before the process is killed.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.EditSession;
import androidx.core.app.NotificationCompat;
import app.download.SettingsEditor;

import idm.internet.download.manager.adm.lite.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateSettingsService extends IntentService {

    /**
     * Maps keys that must hold integers to their inclusive allowed range; createIntegerRanges
     * builds it empty.
     */
    public static final Map<String, IntegerPair> INTEGER_RANGES;
    /**
     * Keys whose values must read as booleans; createBooleanKeys also returns an empty set, so
     * with both empty only extras whose values are CharSequence get through.
     */
    public static final Set<String> BOOLEAN_KEYS;

    static {
        INTEGER_RANGES = createIntegerRanges();
        BOOLEAN_KEYS = createBooleanKeys();
    }

    public UpdateSettingsService() {
        super("UpdateSettingsService");
    }

    public static Map<String, IntegerPair> createIntegerRanges() {
        return new HashMap<>();
    }

    public static Set<String> createBooleanKeys() {
        return new HashSet<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // These flags are declared outside the try so the catch and finally blocks can read them;
        // the quiet flags stay false for a null intent.
        boolean syncNotificationShown = false;
        boolean quietAll = false;
        boolean quietSuccess = false;
        boolean quietError = false;
        Map<String, String> entries = null;
        try {
            syncNotificationShown = showSyncNotification(getString(R.string.syncing_settings));
            if (intent != null) {
                // quiet silences both toasts, while quietOnError and quietOnSuccess each silence
                // one.
                quietAll = intent.getBooleanExtra("quiet", false);
                quietError = intent.getBooleanExtra("quietOnError", false);
                quietSuccess = intent.getBooleanExtra("quietOnSuccess", false);
                // Any other action leaves entries null, so the check below fails with a
                // nothing-to-save error.
                if ("android.1dm.action.UPDATE_SETTINGS".equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        entries = new HashMap<>(extras.size());
                        for (String key : extras.keySet()) {
                            Object obj = extras.get(key);
                            if (obj != null) {
                                String value = obj.toString();
                                if (BOOLEAN_KEYS.contains(key)) {
                                    // A Boolean object, or the text true or false in any letter
                                    // case, is stored as its string form; for example TRUE is kept
                                    // as TRUE.
                                    if ((obj instanceof Boolean) || "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                                        entries.put(key, value);
                                    }
                                } else if (INTEGER_RANGES.containsKey(key)) {
                                    // An Integer object or an integer-looking string qualifies,
                                    // and then the range is checked inclusively: with a range of 1
                                    // to 8, the value 8 is kept and 9 is dropped.
                                    if ((obj instanceof Integer) || DownloadUtils.isInteger(value)) {
                                        IntegerPair range = INTEGER_RANGES.get(key);
                                        if (range != null) {
                                            int number = Integer.parseInt(value);
                                            // only values inside the allowed range are accepted
                                            if (number >= range.getMin() && number <= range.getMax()) {
                                                entries.put(key, value);
                                            }
                                        }
                                    }
                                } else if (CharSequence.class.isAssignableFrom(obj.getClass())) {
                                    entries.put(key, value);
                                }
                            }
                        }
                    }
                }
            }
            if (entries == null || entries.size() <= 0) {
                // Throwing sends the empty case through the catch, which shows the error toast
                // unless quiet is set.
                throw new Exception(getString(R.string.nothing_to_x, getString(R.string.action_save)));
            }
            SettingsEditor editor = DownloadUtils.getSettingsEditor(getApplicationContext());
            ((EditSession) editor.getSession()).setBatchMode(false);
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                editor.put(entry.getKey(), entry.getValue());
            }
            ((EditSession) editor.getSession()).setBatchMode(true);
            if (!quietAll && !quietSuccess) {
                DownloadUtils.showToast(this, getString(R.string.success_action));
            }
            // The refresh broadcast goes out only after every entry was written without an
            // exception.
            sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_refresh_settings"));
        } catch (Throwable e) {
            if (!quietAll && !quietError) {
                DownloadUtils.showErrorToast(this, e.getMessage());
            }
            e.printStackTrace();
        } finally {
            if (syncNotificationShown) {
                stopForeground(true);
            }
            // the service always ends its own process when done
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public final boolean showSyncNotification(CharSequence title) {
        // The notification is used only from Android O onward and when the app's sync notification
        // setting allows it; otherwise the method returns false and the finally block skips
        // stopForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DownloadUtils.isSyncNotificationEnabled(getApplicationContext())) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getNotificationChannelId(this));
            notificationBuilder.setContentTitle(title).setSmallIcon(R.drawable.idm_notification_white);
            notificationBuilder.setColor(Color.WHITE);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentText(getString(R.string.my_app_name));
            notificationBuilder.setOngoing(true);
            startForeground(5, notificationBuilder.build());
            return true;
        }
        return false;
    }
}
