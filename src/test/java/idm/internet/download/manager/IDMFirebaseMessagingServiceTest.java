package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.download.DownloadUtils;

@RunWith(RobolectricTestRunner.class)
public class IDMFirebaseMessagingServiceTest {

    /**
     * Every message here carries its command under "cmd" and its JSON payload under "data", both
     * as plain strings in the data map.
     */
    private static RemoteMessage message(String cmd, String data) {
        Map<String, String> map = new HashMap<>();
        map.put("cmd", cmd);
        map.put("data", data);
        return new RemoteMessage(map);
    }

    /** The settings these tests read or wrote stay cached with this test's app: dropped. */
    @After
    public void tearDown() {
        DownloadUtils.notifySettingsChanged(null, false);
    }

    @Test
    public void setSettingsMessageWritesItsValues() {
        IDMFirebaseMessagingService service = Robolectric.buildService(IDMFirebaseMessagingService.class).create().get();
        // The set_settings payload is a JSON array of items; each item's "values" object holds the
        // setting keys and values to write.
        service.onMessageReceived(message("set_settings", "[{\"values\":{\"push_test_key\":\"pushed\"}}]"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("pushed", DownloadUtils.getSettings(context).getString("push_test_key"));
    }

    @Test
    public void itemForOtherAppVersionsIsNotApplied() {
        IDMFirebaseMessagingService service = Robolectric.buildService(IDMFirebaseMessagingService.class).create().get();
        // minVersion is set high enough that this build does not meet it, so the item is skipped.
        // The null default tells an unset key apart from any stored string.
        service.onMessageReceived(message("set_settings", "[{\"minVersion\":999999,\"values\":{\"push_other_key\":\"x\"}}]"));
        assertNull(DownloadUtils.getSettings(RuntimeEnvironment.getApplication()).getString("push_other_key", null));
    }

    @Test
    public void showNotificationPostsItsTextAndButtonsUntilItsCodeIsOptedOut() {
        IDMFirebaseMessagingService service = Robolectric.buildService(IDMFirebaseMessagingService.class).create().get();
        Context context = RuntimeEnvironment.getApplication();
        // The button names this app's package and NotificationOptOutActivity, so its saved intent
        // can be started below. "code" is what the opt-out is kept under for later messages.
        String data = "{\"title\":\"News\",\"text\":\"Version 2 is out\",\"uri1\":\"http://127.0.0.1/news\","
                + "\"button1Text\":\"Opt out\",\"button1Package\":\"" + context.getPackageName() + "\","
                + "\"button1Class\":\"" + NotificationOptOutActivity.class.getName() + "\",\"code\":\"news\",\"name\":\"News\"}";
        service.onMessageReceived(message("show_notification", data));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        Notification notification = shown[0].getNotification();
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("News", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Version 2 is out", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("http://127.0.0.1/news", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        assertEquals(1, notification.actions.length);
        // The button opens the opt-out screen; once opted out, the next message with its code
        // posts nothing.
        Intent optOut = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // setup() takes the activity to resumed, so its dialog is already showing when the
        // positive button is pressed.
        Robolectric.buildActivity(NotificationOptOutActivity.class, optOut).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The first notification is cleared here, so a count of zero afterwards means the second
        // message posted nothing, rather than replacing the first one.
        manager.cancelAll();
        service.onMessageReceived(message("show_notification", data));
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
