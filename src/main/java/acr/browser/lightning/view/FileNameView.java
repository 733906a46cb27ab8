/*
 * Wraps two MaterialEditText children, one for a file's base name and one for its extension, into
 * a single file-name field. The children are picked up by id as they are added. Text watchers on
 * both recolor the extension underline and pass the combined name to an optional listener. Getters
 * rebuild "name.extension", and setFileName splits a full name back into the two fields.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class FileNameView extends LinearLayout {

    /**
     * Both are set only in addView when a child with the matching id arrives, so the setters,
     * setEnabled and requestFocusName need the layout's children to be added first.
     */
    private MaterialEditText nameView;
    private MaterialEditText extensionView;
    private OnFileNameChangeListener listener;
    /**
     * The extension underline color as first read from the child, kept so the watchers can restore
     * it after showing the failure color.
     */
    private int extensionUnderlineColor;


    public FileNameView(Context context) {
        super(context);

    }

    public FileNameView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public FileNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public FileNameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    /**
     * Shows failureColor on the extension underline when the trimmed name has text but the
     * extension is empty, for example name "report" with no extension, and restores the saved
     * color otherwise; the listener is told afterwards.
     */
    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != extensionView)
                extensionView.setUnderlineColor(!TextUtils.isEmpty(s.toString().trim()) && TextUtils.isEmpty(DownloadUtils.textOf(extensionView)) ? ContextCompat.getColor(getContext(), R.color.failureColor) : extensionUnderlineColor);
            if (null != listener) {
                listener.afterFileNameChangeChanged(getFileNameWithExtension());
            }
        }

    };

    /**
     * Mirror of the name watcher for extension edits: the name is tested untrimmed while the new
     * extension is trimmed, so an extension of only spaces still counts as empty.
     */
    private final TextWatcher extensionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != extensionView)
                extensionView.setUnderlineColor(null != nameView && !TextUtils.isEmpty(DownloadUtils.textOf(nameView)) && TextUtils.isEmpty(s.toString().trim()) ? ContextCompat.getColor(getContext(), R.color.failureColor) : extensionUnderlineColor);
            if (null != listener) {
                listener.afterFileNameChangeChanged(getFileNameWithExtension());
            }
        }

    };

    /**
     * Children inflated from the layout pass through here, so the fields are found by id rather
     * than built in the constructors. The extension's underline color is saved before any recolor,
     * and other children are added unchanged.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MaterialEditText) {
            if (child.getId() == R.id.file_name_view) {
                nameView = (MaterialEditText) child;
                nameView.addTextChangedListener(nameTextWatcher);
            } else if (child.getId() == R.id.file_extension_view) {
                extensionView = (MaterialEditText) child;
                extensionUnderlineColor = extensionView.getUnderlineColor();
                extensionView.setTextColor(DownloadUtils.themeTextColor(child.getContext()));
                extensionView.addTextChangedListener(extensionTextWatcher);
            }
        }

        super.addView(child, index, params);
    }

    public MaterialEditText getExtensionView() {
        return extensionView;
    }

    /**
     * Unlike getFileNameWithExtension, this keeps the extension's case.
     */
    public String getFileExtension() {
        return DownloadUtils.stripLeadingDots(DownloadUtils.textOf(extensionView), ".");
    }

    public String getFileName() {
        return DownloadUtils.stripTrailingDots(DownloadUtils.textOf(nameView), ".");
    }

    /**
     * The dot is added only for a non-empty extension, so name "report" with extension "PDF" gives
     * "report.pdf", while an empty extension gives just "report".
     */
    public String getFileNameWithExtension() {
        String fileExtension = DownloadUtils.stripLeadingDots(DownloadUtils.textOf(extensionView).toLowerCase(), ".");
        String fileName = DownloadUtils.stripTrailingDots(DownloadUtils.textOf(nameView), ".");

        if (fileExtension.length() > 0)
            return TextUtils.concat(fileName, ".", fileExtension).toString();

        return fileName;
    }

    /**
     * Splits defaultFileName at its last dot, so "archive.tar.gz" gives "archive.tar" and "gz",
     * and hands each field's text with its part to DownloadUtils.orDefault; a default without a
     * dot supplies only a name.
     */
    public String getFileNameWithExtension(String defaultFileName) {
        int lastIndexOfDot = defaultFileName.lastIndexOf('.');
        String defaultNameWithoutExtension = lastIndexOfDot == -1 ? defaultFileName : defaultFileName.substring(0, lastIndexOfDot);
        String defaultExtensionWithoutFileName = lastIndexOfDot == -1 ? "" : defaultFileName.substring(lastIndexOfDot + 1);

        String fileExtension = DownloadUtils.stripLeadingDots(DownloadUtils.orDefault(DownloadUtils.textOf(extensionView).toLowerCase(), defaultExtensionWithoutFileName), ".");
        String fileName = DownloadUtils.stripTrailingDots(DownloadUtils.orDefault(DownloadUtils.textOf(nameView), defaultNameWithoutExtension), ".");

        if (fileExtension.length() > 0)
            return TextUtils.concat(fileName, ".", fileExtension).toString();

        return fileName;
    }

    public MaterialEditText getNameView() {
        return nameView;
    }

    public boolean requestFocusName() {
        return nameView.requestFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        nameView.setEnabled(enabled);
        extensionView.setEnabled(enabled);
    }

    /**
     * The error is shown on the name field only.
     */
    public void setError(CharSequence error) {
        nameView.setError(error);
    }

    /**
     * Splits at the last dot only when the trimmed, lowercased part after it passes
     * isKnownExtension or isSpecialExtension; " Photo.JPG" becomes "Photo" and "jpg" if "jpg"
     * passes, otherwise everything goes into the name. Each setText fires a watcher, so the
     * listener also hears the in-between state.
     */
    public void setFileName(String text) {
        if (TextUtils.isEmpty(text)) {
            nameView.setText("");
            extensionView.setText("");
        } else {
            final int i = text.lastIndexOf('.');
            if (i != -1) {
                String extension = text.substring(i + 1).trim().toLowerCase();
                if (DownloadUtils.isKnownExtension(extension) || DownloadUtils.isSpecialExtension(extension)) {
                    nameView.setText(text.substring(0, i).trim());
                    extensionView.setText(extension);
                } else {
                    nameView.setText(text.trim());
                    extensionView.setText("");
                }
            } else {
                nameView.setText(text.trim());
                extensionView.setText("");
            }
        }
    }

    /**
     * Writes both fields as given, with no trimming, lowercasing or extension check.
     */
    public void setFileNameRaw(String fileName, String fileExtension) {
        nameView.setText(fileName);
        extensionView.setText(fileExtension);
    }

    public void setListener(OnFileNameChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Called by both watchers after each edit with getFileNameWithExtension().
     */
    public interface OnFileNameChangeListener {
        void afterFileNameChangeChanged(String fileNameWithExtension);
    }

}
