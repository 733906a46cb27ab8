/*
 * Activity that asks both the download service and the app UI to stop. It sends the same two
 * broadcasts as tile action 10 and finishes right away, even if sending fails, showing any error
 * message.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DownloadUtils;

public class ExitAppUiAndDownloadService extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_exit_service_tile"));
            sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_service_stopped").putExtra("close_app", true));
        } catch (Throwable e) {
            DownloadUtils.showError(getApplicationContext(), e.getMessage());
        } finally {
            finish();
        }
    }
}
