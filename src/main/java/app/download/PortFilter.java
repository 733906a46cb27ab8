package app.download;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for number fields: an edit is kept only when the whole resulting text is a number
 * from 0 to 65535; an empty field is allowed.
 */
public class PortFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit, so inserts, pastes and deletes in the
        // middle are judged on the whole value.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.length() == 0) {
            return null;
        }
        try {
            // Digits too long for an int, such as "99999999999", throw here and the edit is
            // refused; "+80" or "007" parse and pass if in range.
            int value = Integer.parseInt(result);
            if (value >= 0 && value <= 65535) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        // An empty replacement drops the edit and leaves the field unchanged; null keeps it.
        return "";
    }
}
