/*
 * Pairs a checked flag with a label; both fields are public, so direct writes and the getters see
 * the same values.
 */
package app.download;

public class CheckedLabel {
    public boolean checked;
    public CharSequence label;

    public CheckedLabel(boolean checked, CharSequence label) {
        this.checked = checked;
        this.label = label;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public CharSequence getLabel() {
        return this.label;
    }
}
