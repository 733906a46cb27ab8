// Stand-in for com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner as changed by the
// app (the served library-material 1.1.0 lacks getSelectedIndex, setSelectedIndex,
// setSelectedIndexAndText, setSelectedText, setCallback and the nested callback `a`). This is a
// stand-in with the library's binary name: it replaces the library class in the build and keeps
// the library's behaviour (a non-editable drop-down that opens on a tap) besides the app's members.
package com.weiwangcn.betterspinner.library.material;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.Calendar;

public class MaterialBetterSpinner extends MaterialAutoCompleteTextView implements AdapterView.OnItemClickListener {

    /**
     * Asked before the list opens on a tap; returning true keeps it closed.
     */
    public interface a {
        boolean ۦۖ۫(View view);
    }

    private static final int MAX_CLICK_DURATION = 200;
    private long startClickTime;
    private boolean isPopup;
    private int selectedIndex = -1;
    private AdapterView.OnItemClickListener itemClickListener;
    private a callback;

    public MaterialBetterSpinner(Context context) {
        super(context);
        init();
    }

    public MaterialBetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialBetterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnItemClickListener(this);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            performFiltering("", 0);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            setKeyListener(null);
            dismissDropDown();
        } else {
            isPopup = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startClickTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_UP:
                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                if (clickDuration < MAX_CLICK_DURATION && isEnabled()) {
                    if (isPopup) {
                        dismissDropDown();
                        isPopup = false;
                    } else if (callback == null || !callback.ۦۖ۫(this)) {
                        requestFocus();
                        showDropDown();
                        isPopup = true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        isPopup = false;
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * The app's listener is called after the spinner has taken the picked position.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // The library does not override this, so an app listener there replaces the spinner's own.
        // Here the spinner keeps its listener and forwards to this one.
        itemClickListener = listener;
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        Drawable dropdownIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_more_black_18dp);
        if (dropdownIcon != null) {
            right = dropdownIcon;
            right.mutate().setAlpha(128);
        }
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setCallback(a callback) {
        this.callback = callback;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Selects the adapter item at index and shows its text; an index outside the items clears
     * the text.
     */
    public void setSelectedIndexAndText(int index) {
        selectedIndex = index;
        ListAdapter adapter = getAdapter();
        if (adapter != null && index >= 0 && index < adapter.getCount()) {
            setText(String.valueOf(adapter.getItem(index)), false);
        } else {
            setText(null, false);
        }
    }

    /**
     * Shows the text and selects the adapter item with the same text (-1 when none has it).
     */
    public void setSelectedText(CharSequence text) {
        selectedIndex = -1;
        ListAdapter adapter = getAdapter();
        if (adapter != null && text != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (text.toString().equals(String.valueOf(adapter.getItem(i)))) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        setText(text, false);
    }
}
