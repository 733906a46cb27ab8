/*
 * Callbacks to apply a Resources.Theme to one View and to react to a theme change.
 */
package app.download;

import android.content.res.Resources;
import android.view.View;

public interface ThemeListener {
	void applyThemeToView(Resources.Theme theme, View view);
	void onThemeChanged(Resources.Theme theme);
}
