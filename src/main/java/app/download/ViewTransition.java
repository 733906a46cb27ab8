/*
 * Sets a visibility value and transitions a view inside a ViewGroup.
 */
package app.download;

import android.view.View;
import android.view.ViewGroup;

public interface ViewTransition {
    void setVisibility(int i);

    void transition(ViewGroup viewGroup, View view);
}
