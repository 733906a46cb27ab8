/*
 * Copies six switch states and two number fields from a settings dialog into an AdBlockSettings
 * object, saves that object to preferences, and closes the dialog. The shared changed flag is
 * raised when the first switch differs from the stored option1, so the caller that passed it in
 * can read the result afterwards.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.widget.EditText;

import com.rengwuxian.materialedittext.ESwitch;

import java.util.concurrent.atomic.AtomicBoolean;

public class SaveSettingsTask extends LoadingTask<Void> {

    public final AdBlockSettings settings;
    public final ESwitch switch1;
    public final AtomicBoolean changed;
    public final ESwitch switch2;
    public final ESwitch switch3;
    public final ESwitch switch4;
    public final ESwitch switch5;
    public final ESwitch switch6;
    public final EditText limitText1;
    public final EditText limitText2;
    public final MaterialDialog dialog;

    public SaveSettingsTask(TaskHost owner, AdBlockSettings settings, ESwitch switch1, AtomicBoolean changed, ESwitch switch2, ESwitch switch3, ESwitch switch4, ESwitch switch5, ESwitch switch6, EditText limitText1, EditText limitText2, MaterialDialog dialog) {
        super(owner);
        this.settings = settings;
        this.switch1 = switch1;
        this.changed = changed;
        this.switch2 = switch2;
        this.switch3 = switch3;
        this.switch4 = switch4;
        this.switch5 = switch5;
        this.switch6 = switch6;
        this.limitText1 = limitText1;
        this.limitText2 = limitText2;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {

        // This check has to run before setOption1 below, or it would compare the switch with
        // itself and never fire; the flag is only ever set to true here, never cleared.
        if (settings.getOption1() != switch1.isChecked()) {
            changed.set(true);
        }
        settings.setOption2(switch2.isChecked());
        settings.setOption3(switch3.isChecked());
        settings.setOption4(switch4.isChecked());
        settings.setOption5(switch5.isChecked());
        settings.setOption1(switch1.isChecked());
        settings.setOption6(switch6.isChecked());

        // Each limit field is read as text and parsed with 0 passed as the default value.
        settings.setLimit1(DownloadUtils.parseInt(DownloadUtils.getText(limitText1), 0));
        settings.setLimit2(DownloadUtils.parseInt(DownloadUtils.getText(limitText2), 0));

        DownloadUtils.getPrefs(DownloadUtils.getContext()).saveAdBlockSettings(settings, true);

        return null;
    }

    @Override
    public void onSuccess2(Void v) throws Exception {
        dialog.dismiss();
    }
}
