/*
 * Keeps the preference's text encrypted in the secure preferences under the preference key instead
 * of the default store, decrypting it when read.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DownloadUtils;

public class PasswordPreference extends EEditTextPreference {
    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            // On any failure the default value is decrypted and returned, so a default must be in
            // encrypted form.
            return DownloadUtils.decrypt(DownloadUtils.getSecurePrefs(this.getContext()).getString(this.getKey(), defaultReturnValue));
        }catch (Throwable e){}
        return DownloadUtils.decrypt(defaultReturnValue);
    }

    @Override
    public boolean persistString(String value) {
        try {
            // Returns the store's success flag, or false if encryption or writing throws.
            return DownloadUtils.getSecurePrefs(this.getContext()).putString(this.getKey(), DownloadUtils.encrypt(value));
        }catch (Throwable e){}
        return false;
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue is ignored: the persisted value is always read, with the XML default as
        // fallback.
        this.setText(this.getPersistedString((String)defaultValue));
    }

    public PasswordPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PasswordPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordPreference(Context context) {
        super(context);
    }
}
