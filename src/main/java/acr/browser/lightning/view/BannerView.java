/*
 * Shows one promotional banner (icon, title and action button) inside a frame layout, or hides
 * itself when a network ad is showing. After inflation, onFinishInflate looks up the three child
 * views once and applies the manager's current banner. Later banners arrive through the
 * Otto-subscribed onAdReceived, which carries the hash code of the activity the event targets.
 * Both paths go through setAd, which applies colors and texts and installs a click handler that
 * opens an app, a deep link, the browser or the market.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import idm.internet.download.manager.adm.lite.R;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.BannerDetail;
import com.squareup.otto.Subscribe;

public class BannerView extends FrameLayout {

    /**
     * Guards setupAdView so the child lookups and the first setAd run only once per view; it is
     * set only after all three lookups have run.
     */
    private volatile boolean initialized = false;

    private ImageView icon;

    private TextView title;

    private Button action;

    /**
     * The four defaults are used whenever the banner reports a color of 0, so 0 always means
     * "unset" and fully transparent black cannot be requested.
     */
    private final static int DEFAULT_TITLE_TEXT_COLOR = Color.BLACK;

    private final static int DEFAULT_ACTION_TEXT_COLOR = Color.WHITE;

    private final static int DEFAULT_BACKGROUND_COLOR = Color.argb(0xff, 0xcc, 0xcc, 0xcc);

    private final static int DEFAULT_ACTION_BACKGROUND_COLOR = Color.argb(0xff, 0x09, 0x69, 0x9b);

    /**
     * Calls setVisibility only when the value actually differs from the current one.
     */
    private static void setVisibilityIfChanged(View v, int visibility) {
        if (visibility != v.getVisibility()) {
            v.setVisibility(visibility);
        }
    }

    /**
     * A null activityHashCode means the event names no activity, as with the initial call from
     * setupAdView.
     */
    private void setAd(Integer activityHashCode, final BannerDetail banner) {
        // Nothing can be shown before the child views have been looked up, so calls made before
        // setupAdView are ignored.
        if (icon == null || title == null || action == null) {
            return;
        }

        final Activity activity = DownloadUtils.getActivity(getContext());

        // Hides when a network ad is showing, or when the banner is null and the event targets
        // this activity or no activity. For example, with banner null, hash 123 and this
        // activity's hash 123, the view is hidden; with hash 456 it falls through to the next
        // check.
        if (BannerManager.getInstance().isNetworkAdShowing(activity) || banner == null &&
                (activityHashCode == null || activity == null ||
                        activityHashCode.compareTo(activity.hashCode()) == 0)) {
            setVisibilityIfChanged(this, View.GONE);
            return;
        }

        // A null banner meant for another activity leaves this view exactly as it was.
        if (banner == null) {
            return;
        }

        if (banner.getBackgroundColor() == 0) {
            this.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
        } else {
            this.setBackgroundColor(banner.getBackgroundColor());
        }

        // The presence check uses getIcon, but the image drawn comes from getIconBitmap.
        if (banner.getIcon() == null) {
            setVisibilityIfChanged(icon, View.GONE);
        } else {
            this.icon.setImageBitmap(banner.getIconBitmap());
            setVisibilityIfChanged(icon, View.VISIBLE);
        }

        if (TextUtils.isEmpty(banner.getTitle())) {
            setVisibilityIfChanged(title, View.GONE);
        } else {
            if (banner.getTitleColor() == 0) {
                this.title.setTextColor(DEFAULT_TITLE_TEXT_COLOR);
            } else {
                this.title.setTextColor(banner.getTitleColor());
            }
            this.title.setText(banner.getTitle());
            setVisibilityIfChanged(title, View.VISIBLE);
        }

        if (TextUtils.isEmpty(banner.getActionText())) {
            setVisibilityIfChanged(action, View.GONE);
        } else {
            if (banner.getActionColor() == 0) {
                // Tinting the existing background with SRC_IN keeps the button's shape and
                // replaces only its color; a plain color fill is used only when there is no
                // drawable.
                final Drawable background = this.action.getBackground();
                if (background != null) {
                    background.setColorFilter(DEFAULT_ACTION_BACKGROUND_COLOR,
                            PorterDuff.Mode.SRC_IN);
                    this.action.setBackgroundDrawable(background);
                } else {
                    this.action.setBackgroundColor(DEFAULT_ACTION_BACKGROUND_COLOR);
                }
            } else {
                final Drawable background = this.action.getBackground();
                if (background != null) {
                    background.setColorFilter(banner.getActionColor(),
                            PorterDuff.Mode.SRC_IN);
                    this.action.setBackgroundDrawable(background);
                } else {
                    this.action.setBackgroundColor(banner.getActionColor());
                }
            }

            if (banner.getActionTextColor() == 0) {
                this.action.setTextColor(DEFAULT_ACTION_TEXT_COLOR);
            } else {
                this.action.setTextColor(banner.getActionTextColor());
            }

            this.action.setText(banner.getActionText());
            setVisibilityIfChanged(action, View.VISIBLE);
        }

        // The handler tries, in order: the original package or a custom tab, then the deep link,
        // then the browser when the package name is empty; the browser for market links; otherwise
        // the store page for the package.
        this.setOnClickListener(view -> {
            if (TextUtils.isEmpty(banner.getPackageName())) {
                try {
                    String targetApp = banner.getOriginalPackageName();
                    if (!TextUtils.isEmpty(targetApp)) {
                        // The value "customtabs" opens a custom tab if possible; if that fails, it
                        // falls back to the Chrome package.
                        if (targetApp.equals("customtabs")) {
                            if (AppUtils.canOpenCustomTab(getContext(), banner.getUrl())) {
                                return;
                            } else {
                                targetApp = "com.android.chrome";
                            }
                        }

                        // The URL opens in the target app only if that app is installed.
                        // FLAG_ACTIVITY_NEW_TASK is added because getContext() need not be an
                        // activity.
                        if (DownloadUtils.isPackageInstalled(getContext(), targetApp)) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(banner.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage(targetApp);
                            getContext().startActivity(intent);
                            return;
                        }
                    }

                    if (!TextUtils.isEmpty(banner.getDeepLink())) {
                        Intent intent;
                        // For "intent:" URIs, adding the browsable category and clearing the
                        // component and selector keeps the parsed intent from naming an explicit
                        // target.
                        if (banner.getDeepLink().toLowerCase().startsWith("intent:")) {
                            intent = Intent.parseUri(banner.getDeepLink(), Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(banner.getDeepLink()));
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        return;
                    }
                    // Throwing here sends control to the catch block, which also handles URI parse
                    // errors and failed starts, and opens the URL in the browser instead.
                    throw new Exception();
                } catch (Throwable throwable) {
                    DownloadUtils.openInBrowser(getContext(), banner.getUrl(), true, false);
                    return;
                }
            } else if (DownloadUtils.isMarketLink(banner.getUrl())) {
                DownloadUtils.openInBrowser(getContext(), banner.getUrl(), true, false);
            } else {
                DownloadUtils.openMarket(getContext(),
                        banner.getPackageName(),
                        DownloadUtils.toMarketSource(banner.getTracking()));
            }
        });

        // The view is made visible last, once every child and the click handler are set.
        setVisibilityIfChanged(this, View.VISIBLE);
    }

    private void setupAdView() {
        try {

            if (initialized) {
                return;
            }

            icon = findViewById(R.id.icon);
            title = findViewById(R.id.title);
            // This R is the same class as the imported one, written out in full.
            action = findViewById(idm.internet.download.manager.adm.lite.R.id.action);

            initialized = true;

            // Passing a null hash means a null current ad hides the view, as setAd treats a null
            // target as matching.
            setAd(null, BannerManager.getInstance().getCurrentAd());
        } catch (Throwable e) {
            // Any failure during setup is only logged; the view stays unconfigured.
            e.printStackTrace();
        }
    }

    /**
     * An Otto event handler; a null event is ignored and any other event is passed to setAd.
     */
    @Subscribe
    public void onAdReceived(DefaultBannerCallback ad) {
        if (ad == null) return;
        setAd(ad.getActivityHashCode(), ad.getBannerInfo());
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setupAdView();
    }

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
