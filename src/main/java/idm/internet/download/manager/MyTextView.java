/*
 * A text view that takes the app's configured text colour when created, tracks its single-line
 * mode and keeps its text across instance-state save and restore. Both constructors record a style
 * value and then call init, which applies the colour from settings and reads the
 * android:singleLine attribute. onSaveInstanceState wraps the parent's state in a Bundle together
 * with the text, and onRestoreInstanceState unwraps the same keys before it hands the inner state
 * to the parent.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.download.DownloadUtils;

public class MyTextView extends AppCompatTextView {
    /**
     * Style from defStyleAttr, or from the android:textStyle attribute in the two-argument
     * constructor; it is 0 when none is found.
     */
    public int style = 0;
    /**
     * Kept in step by the attribute read in init and by both setSingleLine overrides, and read
     * through isSingleLineEnabled.
     */
    public boolean singleLine = false;

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.style = defStyleAttr;
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {

        try {
            Integer color = DownloadUtils.getSettings(context).getTextColor();
            // A null colour leaves the theme's text colour in place.
            if (color != null) {
                this.setTextColor(color);
            }
        } catch (Throwable ignored) {
        }
        if (attrs != null) {
            try {
                // Reads the raw android:singleLine attribute and keeps the current value when the
                // attribute is absent.
                this.singleLine = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "singleLine", this.singleLine);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        try {
            if (state instanceof Bundle) {
                Bundle b = (Bundle) state;
                // The parent's state is nested under instanceState. A state that is not a Bundle
                // goes to the parent unchanged.
                state = (Parcelable) b.getParcelable("instanceState");
                String currentText = b.getString("text");
                // Missing or empty saved text leaves the text that the view already has.
                if (currentText != null && currentText.length() > 0) {
                    this.setText(currentText);
                }
            }
        } catch (Exception ignored) {
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        Parcelable parcelable = super.onSaveInstanceState();
        b.putParcelable("instanceState", parcelable);
        // Empty text is not stored, so restore sets no text in that case.
        if (this.getText() != null && this.getText().length() > 0) {
            b.putString("text", this.getText().toString());
        }
        return b;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        this.singleLine = true;
    }

    public boolean isSingleLineEnabled() {
        return singleLine;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        this.singleLine = singleLine;
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // A missing or unparsable value gives -1, which maps to style 0. A null attrs throws
            // here and is caught, which also leaves style 0.
            int value = DownloadUtils.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle"), -1);
            style = value != -1 ? value : 0;
        } catch (Exception e) {
            // ignore
        }
        init(context, attrs);
    }
}
