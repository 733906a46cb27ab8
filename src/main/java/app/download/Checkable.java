/*
 * Declares checked-state, enabled-state and dismiss calls for a toggleable item.
 */
package app.download;

public interface Checkable {
      void dismiss();

       boolean isEnabled();

      boolean isChecked();

      void setChecked(boolean checked);
   }
