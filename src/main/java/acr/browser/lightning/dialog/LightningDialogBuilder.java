package acr.browser.lightning.dialog;

import android.app.Activity;

import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Dialogs the browser's page clients open on their own.
 */
public class LightningDialogBuilder {

    // The advanced page's row (a list preference: the choice is kept as its text, "0" to "4").
    private static final String PREF_DRM_PERMISSION = "drm_protected_video_handling";

    /**
     * Picks how pages asking to play protected (DRM) media are answered: 0 block, 1 allow, 2 ask
     * every time, 3 ask once per session, 4 ask once and remember the answer per site.
     */
    public static void openDrmProtectionHandlePicker(final Activity activity) {
        String[] items = new String[]{activity.getString(R.string.block), activity.getString(R.string.action_allow),
                activity.getString(R.string.always_ask), activity.getString(R.string.ask_session), activity.getString(R.string.ask_persistent)};
        int current = DownloadUtils.getSettings(activity).getInt(PREF_DRM_PERMISSION, 0);
        // A stored value outside 0 to 4 opens the dialog with the first choice, block, marked.
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.drm_protected_video_handling))
                .items(items)
                .itemsCallbackSingleChoice(current < 0 || current >= items.length ? 0 : current, (dialog, itemView, which, text) -> {
                    // which is the index of the chosen row, so choosing ask once per session
                    // stores "3".
                    DownloadUtils.getSettings(activity).putString(PREF_DRM_PERMISSION, String.valueOf(which));
                    return true;
                })
                .positiveText(activity.getString(R.string.action_ok))
                .negativeText(activity.getString(R.string.action_cancel))
                .show();
    }
}
