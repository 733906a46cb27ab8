/*
 * Fragment base that applies a push-left transition after every startActivity or
 * startActivityForResult call, unless the app settings disable animation. The override runs after
 * the super call so that it affects the activity that was just launched. When no activity is
 * attached, the launch still happens but no transition is set.
 */
package acr.browser.lightning.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class MyFragment extends Fragment {

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        super.startActivity(intent,options);
        if(getActivity()!=null && !DownloadUtils.getAppSettings(getActivity()).isAnimationDisabled()) getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent,requestCode,options);
        if(getActivity()!=null && !DownloadUtils.getAppSettings(getActivity()).isAnimationDisabled()) getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
