/*
 * Popup contract: show, dismiss, check visibility and reach its ListView.
 */
package app.download;

import android.widget.ListView;

public interface ListPopup {

    void dismiss();
    boolean isShowing();
    ListView getListView();
    void show();
}
