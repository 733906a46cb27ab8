/*
 * Runs a repeating reveal animation over four child views: icon, title, rating and install. A
 * timer fires every 250 ms and posts one step to the main thread. On every tenth tick all four
 * children are hidden, and over the next four ticks they reappear one at a time. init is called
 * from both onFinishInflate and onAttachedToWindow, and the initialized flag lets only one of
 * those calls start the timer. onDetachedFromWindow stops the timer, drops pending steps and
 * clears the flag, so attaching the view again starts a new cycle.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import idm.internet.download.manager.adm.lite.R;

import java.util.Timer;
import java.util.TimerTask;

public class BannerView extends RelativeLayout {
    public LinearLayout install;
    public RatingBar rating;
    public MyTextView title;
    public ImageView icon;
    /**
     * Starts at -1 so that the first increment gives 0, which hides everything before the first
     * reveal.
     */
    public long tickCount = -1;
    /**
     * Bound to the main looper because the timer thread must not touch views; every visibility
     * change is posted through this handler.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public boolean initialized = false;
    public Timer timer;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) timer.cancel();
        // Drops steps that were already posted, so no visibility change runs after the view leaves
        // the window.
        handler.removeCallbacksAndMessages(null);
        // Clearing the flag makes the next onAttachedToWindow run init again and start a fresh
        // timer.
        initialized = false;
        super.onDetachedFromWindow();
    }

    /**
     * Runs at most once with success per attachment; if any child view is missing it returns without setting the
     * flag, so a later call can retry.
     */
    public void init() {
        if (initialized) {
            return;
        }

        try {
            if (icon == null) {
                icon = findViewById(R.id.icon);
            }
            if (title == null) {
                title = findViewById(R.id.title);
            }
            if (install == null) {
                install = findViewById(idm.internet.download.manager.adm.lite.R.id.install);
            }

            if (rating == null) {
                rating = findViewById(idm.internet.download.manager.adm.lite.R.id.rating);
            }

            // If any child is still missing, the method returns without setting the flag, so a
            // later callback can retry the lookup.
            if (icon == null || title == null || install == null || rating == null) {
                return;
            }

            title.setText(Html.fromHtml("1DM+: Fastest download manager (<b>$1.99</b>)"));
            initialized = true;

            final long duration = 250L;

            // Cancels any earlier timer before replacing it, so two timers never step the same
            // counter.
            if (timer != null) timer.cancel();

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (getVisibility() == GONE) timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The counter is only changed here on the main thread, so it needs
                                // no locking.
                                tickCount++;
                                // For example, tick 0 hides all four, ticks 1 to 4 show icon,
                                // title, rating and install in turn, ticks 5 to 9 change nothing,
                                // and tick 10 hides them again.
                                if (tickCount % 10L == 0) {
                                    icon.setVisibility(GONE);
                                    title.setVisibility(GONE);
                                    rating.setVisibility(GONE);
                                    install.setVisibility(GONE);
                                } else if (tickCount % 10L == 1L) {
                                    icon.setVisibility(VISIBLE);
                                } else if (tickCount % 10L == 2L) {
                                    title.setVisibility(VISIBLE);
                                } else if (tickCount % 10L == 3L) {
                                    rating.setVisibility(VISIBLE);
                                } else if (tickCount % 10L == 4L) {
                                    install.setVisibility(VISIBLE);
                                }
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            }, 0L, duration);

        } catch (Exception ignored) {

        }
    }
}
