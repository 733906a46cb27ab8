/*
 * Base preference screen that may receive setting info in its arguments under "ext_app_setting"
 * and uses it the next time it resumes. onCreate injects dependencies and captures that info.
 * onResume then scrolls the list to the first stored position and notifies up to four listed items
 * of the activity's theme. The info is used once and then dropped, so later resumes do nothing,
 * and errors while reading or applying it are swallowed.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.app.BrowserApp;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import app.download.ThemeListener;

import idm.internet.download.manager.AppSettingInfo;

public class LightningPreferenceFragment extends PreferenceFragment {

    /**
     * Set only in onCreate and cleared by the first onResume that finds it, so the
     * scroll-and-theme pass runs at most once per creation.
     */
    private AppSettingInfo settingInfo;

    public String getTAG(){
        return LightningPreferenceFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        try{
            if(getArguments()!=null){
                // Any Throwable while unpacking is caught and ignored, which leaves settingInfo
                // null so that onResume skips its work.
                settingInfo = getArguments().getParcelable("ext_app_setting");
            }
        }catch (Throwable ex){}
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            if(settingInfo!=null) {
                final int firstPosition = settingInfo.getFirstPosition();
                final int secondPosition = settingInfo.getSecondPosition();
                final int thirdPosition = settingInfo.getThirdPosition();
                final int fourPosition = settingInfo.getFourthPosition();
                // A negative first position cancels the whole pass, including the other three
                // positions, and settingInfo is still cleared below.
                if (getView() != null && firstPosition >= 0) {
                    final ListView view = (ListView) getView().findViewById(android.R.id.list);
                    if (view != null) {
                        // Queued on the list's message queue, so it runs after onResume has
                        // returned and uses the positions copied into the final locals above.
                        view.post(() -> {
                            view.setSelection(firstPosition);
                            Object firstItem = view.getItemAtPosition(firstPosition);
                            if(firstItem instanceof ThemeListener) ((ThemeListener) firstItem).onThemeChanged(getActivity().getTheme());
                            try {
                                // Each further position is bounds-checked against the item count
                                // and guarded on its own, so one bad position does not stop the
                                // others; for example, with 10 items and a second position of 12,
                                // only that step is skipped.
                                if (secondPosition >= 0 && secondPosition < view.getCount()) {
                                    Object secondItem = view.getItemAtPosition(secondPosition);
                                    if(secondItem instanceof ThemeListener)((ThemeListener) secondItem).onThemeChanged(getActivity().getTheme());
                                }
                            } catch (Throwable ex) {
                            }
                            try {
                                if (thirdPosition >= 0 && thirdPosition < view.getCount()) {
                                    Object thirdItem = view.getItemAtPosition(thirdPosition);
                                    if(thirdItem instanceof ThemeListener)((ThemeListener) thirdItem).onThemeChanged(getActivity().getTheme());
                                }
                            } catch (Throwable ex) {
                            }
                            try {
                                if (fourPosition >= 0 && fourPosition < view.getCount()) {
                                    Object fourItem = view.getItemAtPosition(fourPosition);
                                    if(fourItem instanceof ThemeListener)((ThemeListener) fourItem).onThemeChanged(getActivity().getTheme());
                                }
                            } catch (Throwable ex) {
                            }
                        });
                    }
                }
                // Cleared even when no view or list was found, so the stored info is never applied
                // on a later resume.
                settingInfo = null;
            }
        }catch (Throwable ex){
            ex.printStackTrace();
        }
    }

}
