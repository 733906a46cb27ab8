package acr.browser.lightning.controller;

import acr.browser.lightning.activity.TabsManager;
import acr.browser.lightning.view.LightningView;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.fragment.app.FragmentManager;

import app.download.TaskHost;

/**
 * What a tab and its clients ask of the browser screen that holds it: tab lookup, window
 * creation and closing, address bar and progress updates, history, custom views and file choosers.
 */
public interface UIController {
    LightningView getTabById(int id);

    boolean isDarkTheme();

    TabsManager getTabModel();

    TaskHost getLoadingOverlaySubject();

    FragmentManager getSupportFragmentManager();

    /**
     * resultMsg is the message that WebChromeClient.onCreateWindow hands over for the new window's
     * WebView.
     */
    void onCreateWindow(LightningView opener, String sourceUrl, Message resultMsg, boolean closeCurrentTab, boolean openInBackground);

    void onCloseWindow(LightningView view);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, int requestedOrientation);

    void onHideCustomView();

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    /**
     * The chooser of WebChromeClient.onShowFileChooser; the callback takes the chosen files, or
     * null when the pick is cancelled.
     */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void updateUrl(String url, boolean isShortUrl);

    void updateProgress(int progress);

    void updateHistory(String title, String url);

    void tabChanged(LightningView view, boolean bringToFront);

    void showSnackView(CharSequence message, CharSequence actionText, Runnable action, boolean removeWhenHidden, int duration);
}
