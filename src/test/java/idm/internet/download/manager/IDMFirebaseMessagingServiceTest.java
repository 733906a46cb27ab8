package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadUtils;

@RunWith(RobolectricTestRunner.class)
public class IDMFirebaseMessagingServiceTest {

    private static RemoteMessage message(String cmd, String data) {
        Map<String, String> map = new HashMap<>();
        map.put("cmd", cmd);
        map.put("data", data);
        return new RemoteMessage(map);
    }

    @Test
    public void setSettingsMessageWritesItsValues() {
        IDMFirebaseMessagingService service = Robolectric.buildService(IDMFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("set_settings", "[{\"values\":{\"push_test_key\":\"pushed\"}}]"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("pushed", DownloadUtils.getSettings(context).getString("push_test_key"));
    }

    @Test
    public void itemForOtherAppVersionsIsNotApplied() {
        IDMFirebaseMessagingService service = Robolectric.buildService(IDMFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("set_settings", "[{\"minVersion\":999999,\"values\":{\"push_other_key\":\"x\"}}]"));
        assertNull(DownloadUtils.getSettings(RuntimeEnvironment.getApplication()).getString("push_other_key", null));
    }
}
