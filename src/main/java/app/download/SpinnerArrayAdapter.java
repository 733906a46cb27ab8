package app.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The list adapter of the app's drop-down spinners: plain text rows, drawn in the given colour
 * when one is set (null keeps the theme's colour).
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String> {
    private final Integer textColor;

    public SpinnerArrayAdapter(Context context, Integer textColor, String[] entries) {
        super(context, android.R.layout.simple_spinner_dropdown_item, entries);
        this.textColor = textColor;
    }

    public SpinnerArrayAdapter(Context context, Integer textColor, java.util.List<String> entries) {
        super(context, android.R.layout.simple_spinner_dropdown_item, entries);
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return tint(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return tint(super.getDropDownView(position, convertView, parent));
    }

    private View tint(View view) {
        if (textColor != null && view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
        return view;
    }
}
