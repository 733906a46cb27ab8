/*
 * Lets callers add and remove views, on top of ViewGroupHost.
 */
package app.download;

import android.view.View;

public interface ViewListener extends ViewGroupHost {
  void add(View v);

  void remove(View v);
}
