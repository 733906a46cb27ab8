/*
 * Acts as a pass-through screen that opens the general settings fragment of IDMSettingsActivity,
 * handing it an AppSettingInfo that carries the tile ids 2 to 5, the same ids the four tile
 * services return, and then closes itself.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DownloadUtils;

public class IDMTileSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle args = new Bundle();
            AppSettingInfo appArg = new AppSettingInfo();
            appArg.setPrimaryId(2);
            appArg.setSecondaryId(3);
            appArg.setTertiaryId(4);
            appArg.setQuaternaryId(5);
            args.putParcelable("ext_app_setting", appArg);

            Intent intent = new Intent(IDMTileSettingsActivity.this, IDMSettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, IDMSettingsActivity.GENERAL_FRAGMENT);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            // The settings screen is started in a new task; any failure is shown as a toast with
            // the exception message, and finish runs in both cases, so this activity never stays
            // open.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ex) {
            DownloadUtils.showToast(getApplicationContext(), ex.getMessage());
        } finally {
            finish();
        }
    }
}
