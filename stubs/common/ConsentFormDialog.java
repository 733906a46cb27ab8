// Stand-in for the ad consent SDK (not served): the consent form. With no consent service here no form can
// be shown, so showing it reports that no consent was given.
package common;

import android.app.Activity;

public class ConsentFormDialog {
    public interface Callback {
        void onResult(boolean consentShown);
    }

    public final Activity activity;
    public final boolean cancelable;
    public final Callback callback;
    public ConsentFormOption[] options = new ConsentFormOption[0];

    public ConsentFormDialog(Activity activity, boolean cancelable, Callback callback) {
        this.activity = activity;
        this.cancelable = cancelable;
        this.callback = callback;
    }

    public void setOptions(ConsentFormOption... options) {
        this.options = options;
    }

    public void show() {
        callback.onResult(false);
    }
}
