/*
 * Bottom sheet asking whether a page may open a popup window. newInstance packs the request into
 * fragment arguments. onCreate reads them back, finds the tab through the hosting UIController and
 * takes that tab's pending window-creation Message. Yes opens the window through the controller,
 * Preview shows a download preview whose confirm step also opens it, and No or close only
 * dismisses. onDismiss then answers an unopened request with an empty transport and clears the
 * tab's stored message. The host activity must implement UIController.
 */
package acr.browser.lightning.bottomsheets;

import acr.browser.lightning.activity.WebSiteSettingsActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.LightningView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import app.download.DownloadDialogs;
import app.download.DownloadUtils;
import app.download.RequestType;

import carbon.widget.CheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import idm.internet.download.manager.adm.lite.R;

import javax.inject.Inject;

public class PopupBottomSheet extends BottomSheetDialogFragment {

  public static final String TITLE_TEXT = "arg_title_text";
  public static final String TAB_ID = "arg_tab_id";
  public static final String SOURCE_URL = "arg_source_url";
  public static final String TARGET_URL = "arg_target_url";
  public static final String USER_AGENT = "arg_useragent";
  public static final String RESULT_MESSAGE_ID = "arg_result_msg_id";
  public static final String HIDE_SETTINGS = "arg_hide_settings";

  private CharSequence titleText;
  private int tabId;
  private String targetUrl;
  private String sourceUrl;
  private String userAgent;
  private String resultMsgId;
  /**
   * Set by the yes path; onDismiss reads it to decide whether the pending popup request is
   * answered with no WebView.
   */
  private boolean open = false;
  /**
   * Window-creation message taken from the tab in onCreate; null when the tab is gone or nothing
   * is stored under resultMsgId.
   */
  private Message resultMsg;
  private LightningView lightningView;
  private boolean incognito;
  private boolean hideSettings = false;
  /**
   * Set by Dagger in onCreate before any view exists, then handed to the download preview.
   */
  @Inject
  public AdBlock mAdBlock;

  /**
   * Values go into the argument bundle, which onCreate reads back; arguments are kept when the
   * fragment is recreated.
   */
  public static PopupBottomSheet newInstance(
          int tabId,
          String sourceUrl,
          String targetUrl,
          String userAgent,
          CharSequence titleText,
          String resultMsgId,
          boolean hideSettings) {
    PopupBottomSheet fragment = new PopupBottomSheet();
    Bundle bundle = new Bundle();
    bundle.putCharSequence(TITLE_TEXT, titleText);
    bundle.putInt(TAB_ID, tabId);
    bundle.putString(SOURCE_URL, sourceUrl);
    bundle.putString(TARGET_URL, targetUrl);
    bundle.putString(USER_AGENT, userAgent);
    bundle.putString(RESULT_MESSAGE_ID, resultMsgId);
    bundle.putBoolean(HIDE_SETTINGS, hideSettings);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Applies the stored bottom margin, in dp, to the sheet's root view. A positive setting is
   * converted with dpToPx and capped at screen height minus 70dp. For example, if the setting
   * converts to 1500px on a 1600px-tall screen where 70dp is 140px, the margin becomes 1460px. A
   * zero or negative setting clears an existing non-zero margin. When an existing margin changes,
   * the peek height is recomputed and the sheet expanded; freshly created params only get the
   * margin.
   */
  private void setBottomMargin(View root) {
    try {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
      if (DownloadUtils.getSettings(getActivity()).getBottomMargin() > 0) {
        int px = Math.min(
                DownloadUtils.dpToPx(DownloadUtils.getSettings(getActivity()).getBottomMargin()),
                Resources.getSystem().getDisplayMetrics().heightPixels - DownloadUtils.dpToPx(70)
        );

        if (layoutParams == null) {
          layoutParams = new ViewGroup.MarginLayoutParams(
                  ViewGroup.MarginLayoutParams.MATCH_PARENT,
                  ViewGroup.MarginLayoutParams.WRAP_CONTENT
          );
          layoutParams.setMargins(0, 0, 0, px);
          root.setLayoutParams(layoutParams);
        } else if (layoutParams.bottomMargin != px) {
          layoutParams.setMargins(0, 0, 0, px);
          root.setLayoutParams(layoutParams);
          setPeekHeight(getDialog(), true);
        }
      } else if (layoutParams != null && layoutParams.bottomMargin != 0) {
        layoutParams.setMargins(0, 0, 0, 0);
        root.setLayoutParams(layoutParams);
        setPeekHeight(getDialog(), true);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the sheet's current measured height as the peek height so the whole content shows, with
   * the bottom gesture inset ignored in that height. The sheet is expanded only when setState is
   * true, as after a margin change.
   */
  private void setPeekHeight(DialogInterface dialog, boolean setState) {
    try {
      if (dialog instanceof BottomSheetDialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
          BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
          bottomSheetBehavior.setGestureInsetBottomIgnored(true);

          bottomSheetBehavior.setPeekHeight(bottomSheet.getMeasuredHeight());
          if (setState)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection runs first so mAdBlock is ready before onCreateView builds the preview handler.
    BrowserApp.getAppComponent().inject(this);
    titleText = getArguments().getCharSequence(TITLE_TEXT);
    tabId = getArguments().getInt(TAB_ID);
    sourceUrl = getArguments().getString(SOURCE_URL);
    targetUrl = getArguments().getString(TARGET_URL);
    userAgent = getArguments().getString(USER_AGENT);
    resultMsgId = getArguments().getString(RESULT_MESSAGE_ID);
    hideSettings = getArguments().getBoolean(HIDE_SETTINGS);
    // The tab may have been closed; then lightningView is null, no message is taken and incognito
    // stays false.
    lightningView = ((UIController) getActivity()).getTabById(tabId);
    resultMsg = lightningView != null ? lightningView.consumeOnCreateWindowMessage(resultMsgId) : null;
    incognito = lightningView != null && lightningView.isIncognito();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The peek height is set in the show listener, where the sheet's measured height is read; the
    // state is left as is.
    dialog.setOnShowListener(di -> setPeekHeight(di, false));
    return dialog;
  }

  private void openSiteSettings(View view) {
    getActivity().startActivity(new Intent(getActivity(), WebSiteSettingsActivity.class)
            .putExtra("extra_domain", DownloadUtils.getDomain(sourceUrl))
            .putExtra("ext_highlight_keys", new int[]{8}));
  }

  /**
   * The preview's confirm callback runs yesReal with the close button, so confirming opens the
   * popup window and dismisses this sheet.
   */
  private void showDownloadPreview(View.OnClickListener yesReal, ImageView close, View view1) {
    DownloadDialogs.openPreview(
            getActivity(),
            incognito,
            targetUrl,
            sourceUrl,
            null,
            userAgent,
            null,
            null,
            RequestType.other,
            false,
            null,
            null,
            dialog -> yesReal.onClick(close),
            true,
            lightningView != null ? lightningView.getDownloadListener() : null,
            mAdBlock,
            false,
            DownloadUtils.getSettings(getActivity()).getUseProxy());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.bottomsheet_popup, container, false);
    setBottomMargin(root);
    View header = root.findViewById(R.id.header);
    TextView title = root.findViewById(R.id.title);
    TextView msg = root.findViewById(R.id.message);
    ImageView close = root.findViewById(R.id.close);
    ImageView settings = root.findViewById(R.id.settings);
    CheckBox closeCurrentTab = root.findViewById(R.id.closeCurrentTab);
    CheckBox openBackground = root.findViewById(R.id.open_background);
    Button btnPreview = root.findViewById(R.id.btnPreview);
    // Either colour may be null; a null header colour falls back to a theme colour chosen by the
    // controller's dark-theme flag, and a null text colour leaves the defaults.
    Integer headerColor = DownloadUtils.getSettings(root.getContext()).getHeaderColor();
    Integer textColor = DownloadUtils.getSettings(root.getContext()).getTextColor();
    if (headerColor != null) {
      header.setBackgroundColor(headerColor);
    } else {
      Context context = root.getContext();
      boolean isDark = ((UIController) getActivity()).isDarkTheme();
      @ColorRes int color = isDark ? R.color.snackview_bg_color : R.color.primary;
      header.setBackgroundColor(ContextCompat.getColor(context, color));
    }
    if (textColor != null) {
      title.setTextColor(textColor);
      settings.setColorFilter(textColor);
      close.setColorFilter(textColor);
    }
    title.setText(titleText);
    String domain = "";

    if (sourceUrl != null) {
      int end = sourceUrl.indexOf('/', 8);
      if (end != -1) {
        domain = sourceUrl.substring(0, end);
      } else {
        domain = sourceUrl;
      }
    }

    if (DownloadUtils.getSettings(root.getContext()).isShowUrl()) {
      String urlToShow = DownloadUtils.orDefault(targetUrl, "N/A");
      // With a length setting of 20 and a 35-character URL, the first 20 characters plus "…" are
      // shown; a setting of zero or less, or one at least the URL's length, shows it whole.
      if (DownloadUtils.getSettings(root.getContext()).getUrlLength() > 0 && DownloadUtils.getSettings(root.getContext()).getUrlLength() < urlToShow.length()) {
        CharSequence trimmed = urlToShow.substring(0, DownloadUtils.getSettings(root.getContext()).getUrlLength());
        msg.setText(DownloadUtils.formatString(root.getContext(), R.string.war_page_popup_x, domain, TextUtils.concat(trimmed, "…")));
      } else {
        msg.setText(DownloadUtils.formatString(root.getContext(), R.string.war_page_popup_x, domain, urlToShow));
      }
    } else {
      msg.setText(DownloadUtils.formatString(root.getContext(), R.string.war_page_popup, domain));
    }

    openBackground.setChecked(DownloadUtils.getSettings(root.getContext()).shouldOpenInBackground(sourceUrl, true));

    // The input callback does nothing; the value is read only on Set. Empty or non-numeric input
    // is stored as -1, which setBottomMargin treats as no margin, and a negative value shows an
    // empty prefill.
    root.findViewById(R.id.bottom_margin).setOnClickListener(view -> new MaterialDialog.Builder(getActivity())
            .title(R.string.set_bottom_margin_dp)
            .cancelable(false)
            .inputType(InputType.TYPE_CLASS_NUMBER)
            .input(
                    "0",
                    DownloadUtils.getSettings(getActivity()).getBottomMargin() >= 0 ? String.valueOf(DownloadUtils.getSettings(getActivity()).getBottomMargin()) : null,
                    (dialog, input) -> {
                    }
            )
            .negativeText(R.string.action_cancel)
            .positiveText(R.string.action_set)
            .onPositive((dialog, which) -> {
              DownloadUtils.getSettings(getActivity()).setBottomMargin(DownloadUtils.parseInt(dialog.getInputEditText().getText(), -1), true);
              setBottomMargin(root);
            }).show()
    );

    if (hideSettings) {
      settings.setVisibility(View.GONE);
    } else {
      settings.setOnClickListener(view -> openSiteSettings(view));
    }

    View.OnClickListener close2 = view -> dismiss();

    // open is set before the controller call, so even if opening throws, onDismiss does not send
    // the empty reply. The tab is looked up again by id at click time.
    View.OnClickListener yesReal = view -> {
      open = true;
      UIController controller = (UIController) getActivity();
      try {
        controller.onCreateWindow(controller.getTabById(tabId), sourceUrl, resultMsg, closeCurrentTab.isChecked(), openBackground.isChecked());
      } catch (Throwable e) {
        e.printStackTrace();
        DownloadUtils.showError(getActivity(), e.getMessage());
      }
      // The sheet is dismissed whether or not opening succeeded.
      close2.onClick(close);
    };
    root.findViewById(R.id.btnYes).setOnClickListener(yesReal);
    close.setOnClickListener(close2);
    root.findViewById(R.id.btnNo).setOnClickListener(close2);
    // Preview is offered only when there is a target URL to preview.
    if (TextUtils.isEmpty(targetUrl)) btnPreview.setVisibility(View.GONE);
    else {
      btnPreview.setOnClickListener(view -> showDownloadPreview(yesReal, close, view));
    }
    return root;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // When the user did not allow the popup, the pending request gets a transport with a null
    // WebView and is sent, so the page's window request completes without a window; failures are
    // shown to the user.
    if (!open && resultMsg != null) {
      try {
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(null);
        resultMsg.sendToTarget();
      } catch (Throwable e) {
        DownloadUtils.showError(getActivity(), e.getMessage());
      }
    }
    try {
      // The tab's stored message for this id is cleared and the reference dropped so the tab is no
      // longer held by this fragment.
      if (lightningView != null) {
        lightningView.setOnCreateWindowMessage(resultMsgId, null);
        lightningView = null;
      }
    } catch (Throwable ignore) {
    }
  }
}
