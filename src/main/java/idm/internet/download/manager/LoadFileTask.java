/*
 * Loads a file's full contents in the background and shows them in an EditText once the task
 * finishes.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.widget.EditText;

import app.download.DialogTask;
import app.download.StorageFile;

public class LoadFileTask extends DialogTask {
    public final EditText editText;
    public final String filePath;
    public String content;
    public final MainActivity activity;

    public LoadFileTask(MainActivity activity, Activity context, String filePath, EditText editText) {
        super(context);
        this.activity = activity;
        this.filePath = filePath;
        this.editText = editText;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The bytes are decoded with the platform default charset, since the String constructor is
        // given none.
        content = new String(new StorageFile(filePath).readBytes());
        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);
        editText.setText(content);
        // Places the cursor after the last character of the loaded text.
        editText.setSelection(editText.length());
    }
}
