/*
 * Save handler for the overlay fields dialog. It reads the checked indices and sorts them, then
 * stores them on the row as a comma list and sets the matching labels, joined by commas, as its
 * summary. No selection stores and shows an empty string. For example, checking items 3 then 0
 * stores "0,3" and shows the first and fourth labels. The dialog does not auto-dismiss, so this
 * handler closes it.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import java.util.Arrays;

public class OverlayItemsClickListener implements MaterialDialog.SingleButtonCallback
{
    private final String[] labels;

    private final EPreference preference;

    private final IDMSettingsActivity.OverlayPreferenceFragment fragment;

    public OverlayItemsClickListener(IDMSettingsActivity.OverlayPreferenceFragment fragment, EPreference preference, String[] labels)
    {
        this.fragment = fragment;
        this.preference = preference;
        this.labels = labels;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action)
    {
        Integer[] selectedItems = dialog.getSelectedIndices();
        if ((selectedItems == null) || (selectedItems.length == 0)) {
            // no item selected
            preference.setSummary("");
            preference.persistString("");
        }
        else {
            // persist selected only
            Arrays.sort(selectedItems);
            StringBuilder indices = new StringBuilder(), selected = new StringBuilder();
            for (final Integer selectedItem : selectedItems) {
                if (indices.length() > 0) {
                    indices.append(",");
                }
                indices.append(selectedItem);

                if (selected.length() > 0) {
                    selected.append(", ");
                }
                // Each selected index is used directly as a position in labels, so labels must
                // cover every item in the dialog.
                selected.append(labels[selectedItem]);
            }
            preference.setSummary(selected.toString());
            preference.persistString(indices.toString());
        }
        dialog.dismiss();
    }
}
