package app.download;

import android.view.View;

import app.download.g30;

public interface WindowInsetsListener {
    g30 onApplyWindowInsets(View v, g30 insets);

}
