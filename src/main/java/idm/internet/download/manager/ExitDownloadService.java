/*
 * Activity that sends only the exit-service broadcast, as tile action 12 does, then moves its task
 * to the back and finishes. Unlike ExitAppUiAndDownloadService, it sends no service-stopped
 * broadcast, so the app UI is not asked to close.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DownloadUtils;

public class ExitDownloadService extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_exit_service_tile"));
        } catch (Throwable e) {
            DownloadUtils.showError(getApplicationContext(), e.getMessage());
        } finally {
            try {
                //move to bottom of tasks lists, not hide the activity
                moveTaskToBack(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Runs even when moveTaskToBack fails, because that error is only printed.
            finish();
        }

    }

}
