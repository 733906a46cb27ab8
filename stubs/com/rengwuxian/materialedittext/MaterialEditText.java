// Stand-in for com.rengwuxian.materialedittext.MaterialEditText as changed by the app (the served
// library 2.1.4 lacks setTextProgrammatically, isUpdating and isSettingTextProgrammatically). This
// is a stand-in with the library's binary name: it replaces the library class in the build, so it
// carries every member the app calls on it, of the library (getMaxCharacters, get/setUnderlineColor,
// setBaseColor and the met_maxCharacters, met_baseColor, met_underlineColor XML attributes) and
// of the app's copy.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

public class MaterialEditText extends AppCompatEditText {

    private int maxCharacters;
    private int baseColor = -1;
    private int underlineColor = -1;
    private boolean settingTextProgrammatically;

    public MaterialEditText(Context context) {
        super(context);
        init(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialEditText);
        try {
            maxCharacters = a.getInt(R.styleable.MaterialEditText_met_maxCharacters, 0);
            if (a.hasValue(R.styleable.MaterialEditText_met_underlineColor)) {
                underlineColor = a.getColor(R.styleable.MaterialEditText_met_underlineColor, -1);
            }
            if (a.hasValue(R.styleable.MaterialEditText_met_baseColor)) {
                setBaseColor(a.getColor(R.styleable.MaterialEditText_met_baseColor, 0));
            }
        } finally {
            a.recycle();
        }
        applyUnderline();
    }

    /**
     * Sets the text from code; while the text watchers run, isSettingTextProgrammatically() and
     * isUpdating() are true so they can tell this change from typing.
     */
    public void setTextProgrammatically(CharSequence text) {
        settingTextProgrammatically = true;
        try {
            setText(text);
        } finally {
            settingTextProgrammatically = false;
        }
    }

    public boolean isSettingTextProgrammatically() {
        return settingTextProgrammatically;
    }

    public boolean isUpdating() {
        return settingTextProgrammatically;
    }

    /**
     * The most characters the field allows before it counts as too long; 0 means no limit.
     */
    public int getMaxCharacters() {
        return maxCharacters;
    }

    public int getUnderlineColor() {
        return underlineColor;
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        applyUnderline();
    }

    /**
     * The base color gives the text (87% alpha) and hint (27% alpha) colors and, when no underline
     * color is set, the underline.
     */
    public void setBaseColor(int color) {
        baseColor = color;
        setTextColor((color & 0x00ffffff) | 0xdf000000);
        setHintTextColor((color & 0x00ffffff) | 0x44000000);
        applyUnderline();
    }

    /**
     * This tints the platform background to colour the underline; the library instead clears the
     * background and draws its own underline in onDraw.
     */
    private void applyUnderline() {
        int color = underlineColor != -1 ? underlineColor : baseColor;
        if (color != -1) {
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
        }
    }
}
