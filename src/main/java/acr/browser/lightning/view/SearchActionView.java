/*
 * Implements an in-page search bar: a text field with a match counter, previous and next buttons
 * and a close button, all reporting to a Callback set by the host. The child views are looked up
 * and wired once, lazily, on the first show(). That setup also tints them from the custom icon
 * color preference or, when none is set and the callback reports a white toolbar, from the
 * light-theme icon color. Text edits, the keyboard action and the arrow buttons pass the current
 * query to the callback, while show() and hide() toggle visibility, clear the field, move the
 * keyboard and report expand or collapse.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.NonCustomColorImageView;
import com.rengwuxian.materialedittext.NonCustomColorTextView;

import app.download.AppUtils;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class SearchActionView extends LinearLayoutCompat {
    private NonCustomColorTextView counter;
    private MaterialEditText search;
    private NonCustomColorImageView next;
    private NonCustomColorImageView previous;
    /**
     * Set only after every child is found and wired; if anything throws first it stays false, so
     * the next show() tries the setup again.
     */
    private volatile boolean initialized = false;
    /**
     * Tint given to the arrow buttons when they are disabled; it stays gray unless setupSearchView
     * derives one from a custom color.
     */
    private int disableColor = Color.GRAY;
    private Callback callback;
    public SearchActionView(Context context) {
        super(context);
    }

    public SearchActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs its body only once per view, and the white-toolbar check reads the callback, so
     * setCallback should come before the first show() for that check to count.
     */
    private void setupSearchView() {
        try {
            if (initialized) return;

            search = (MaterialEditText) findViewById(R.id.search);
            counter = (NonCustomColorTextView) findViewById(R.id.counter);
            View separator = findViewById(R.id.separator);
            previous = (NonCustomColorImageView) findViewById(R.id.previous);
            next = (NonCustomColorImageView) findViewById(R.id.next);

            NonCustomColorImageView close = findViewById(idm.internet.download.manager.adm.lite.R.id.close);

            // Null means no custom color; the field, counter, separator and buttons then keep
            // their layout colors unless the white-toolbar fallback below supplies one.
            Integer color = DownloadUtils.getPreferences(getContext()).getCustomIconColor();
            if (color == null) {
                if (callback != null && callback.isToolbarBackgroundWhite()) {
                    color = ContextCompat.getColor(getContext(), R.color.icon_light_theme);
                }
            }

            if (color != null) {
                search.setBaseColor(color);
                counter.setTextColor(color);
                separator.setBackgroundColor(color);
                previous.setCustomColor(color);
                next.setCustomColor(color);
                // The disabled tint computed next keeps the RGB bits and replaces the alpha with
                // 0x44, e.g. an opaque 0xFF2196F3 becomes 0x442196F3.
                close.setCustomColor(color);
                // same color with reduced alpha for disabled buttons
                disableColor = color & 0x00ffffff | 0x44000000;
            }

            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires on every edit, including the clearing done by show() and hide(), so
                    // the callback also receives empty queries.
                    if (callback != null) callback.onQueryTextChange(SearchActionView.this, s.toString());
                }
            });
            // Submits the current text, and returning true marks every editor action as handled,
            // whatever its id.
            search.setOnEditorActionListener((v, actionId, event) -> {
                if (callback != null) callback.onQueryTextSubmit(SearchActionView.this, DownloadUtils.safeToString(search.getText()));
                return true;
            });
            next.setOnClickListener(v -> {
                if (callback != null) callback.onNext(SearchActionView.this, DownloadUtils.safeToString(search.getText()));
            });
            previous.setOnClickListener(v -> {
                if (callback != null) callback.onPrevious(SearchActionView.this, DownloadUtils.safeToString(search.getText()));
            });
            close.setOnClickListener(v -> hide());

            initialized = true;
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Uses the buttons bound in setupSearchView, so it needs an earlier show(); disabled buttons
     * take disableColor.
     */
    public void enableNextPrevious(boolean flag) {
        previous.setEnabledColor(flag, disableColor);
        next.setEnabledColor(flag, disableColor);
    }

    public void show() {
        setupSearchView();

        // Opening a bar that is already visible does nothing and keeps the query; otherwise the
        // field starts empty and focused, with the keyboard up.
        if (getVisibility() != View.VISIBLE) {
            search.setText("");
            setVisibility(View.VISIBLE);
            search.requestFocus();
            AppUtils.showKeyboard(getContext());
            if (callback != null) callback.onExpand(this);
        }
    }

    public void hide() {
        // Hiding resets the text as well, so a later show() always starts from an empty query.
        if (getVisibility() != View.GONE) {
            search.setText("");
            setVisibility(View.GONE);
            AppUtils.hideKeyboard(search);
            if (callback != null) callback.onCollapse(this);
        }
    }

    public void setCounterText(CharSequence text) {
        counter.setText(text);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Each event passes this view, and each query argument is the field text at the moment of the
     * event; isToolbarBackgroundWhite is read only during the one-time setup.
     */
    public interface Callback {
        void onCollapse(SearchActionView searchView);

        void onExpand(SearchActionView searchView);

        boolean isToolbarBackgroundWhite();

        void onQueryTextSubmit(SearchActionView searchView, String query);

        void onQueryTextChange(SearchActionView searchView, String newText);

        void onNext(SearchActionView searchView, String query);

        void onPrevious(SearchActionView searchView, String query);
    }
}
