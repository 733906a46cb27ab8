/*
 * Lets the user edit the color set of the app's custom light or dark theme, save it, move it
 * through Base64 text files, and search, preview, apply or submit themes on a remote theme server.
 * buildColorList turns each numeric color id into a CustomColor whose value comes from
 * resolveColor, and ColorAdapter shows those rows. The color picker reports back through
 * onColorSelected, keyed by the same id. The floating button serializes only the edited rows with
 * buildCustomThemeString into the theme preferences. The darkTheme flag, fixed in onCreate,
 * decides which preference key ("theme_custom_dark_colors" or "theme_custom_light_colors") every
 * read and write uses. The network work runs in BackgroundTask subclasses that post JSON and
 * report through MaterialDialogs, and themeChanged makes onDestroy enable the custom theme and
 * broadcast the change.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.DrawableUtils;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ESearchView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.RadioButton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.ERecyclerView;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppUtils;
import app.ThemeSubmission;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.NameComparator;
import app.download.DownloadUtils;
import app.download.HttpCall;
import app.download.HttpRequest;
import app.download.ByteMessage;
import app.download.HttpConnection;
import app.download.PayloadType;
import app.download.BackgroundTask;
import app.download.DialogTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Screen that edits the colors of one theme mode; it also receives color picker results, through
 * ColorPickerDialogListener, with the dialog id set to the edited color's numeric id.
 */
public class ColorSelection extends MyAppCompatActivity implements ColorPickerDialogListener {

    /**
     * The one adapter behind the color list; import, submit and reset change its contents in place
     * instead of creating a new adapter.
     */
    private ColorAdapter colorAdapter;
    /**
     * Search box taken from the toolbar search view in onCreateOptionsMenu. The color click
     * handler uses it to clear focus and hide the keyboard. It is set to null in onDestroy so the
     * destroyed view is not kept.
     */
    private EditText searchEditText;
    /**
     * Empty-state label; ColorAdapter shows it whenever a replace or search leaves no visible
     * rows.
     */
    private MyTextView noRecordView;
    /**
     * Last filter text applied to the adapter. The query listeners compare new text against it to
     * skip redundant filtering, and SubmitThemeTask re-applies it after restoring the rows.
     */
    private String searchQuery;
    /**
     * Which mode is being edited. It selects the preference key for the colors, the activity
     * style, the "D~" or "L~" export prefix and the dark flag sent to the server.
     */
    private boolean darkTheme = false;
    /**
     * When true, onDestroy enables the custom theme and notifies the app of a theme change.
     * Saving, importing and the "show" intent extra set it; the reset action clears it because
     * reset notifies on its own.
     */
    private boolean themeChanged = false;
    /**
     * Placeholder bitmap for theme rows without a screenshot, built once on first use and then
     * reused.
     */
    private Bitmap defaultThumbnail;
    /**
     * Request codes for the folder picker. onActivityResult routes by them: 13 writes an export
     * file, 14 reads an import file.
     */
    private final int exportRequestCode = 13, importRequestCode = 14;
    /**
     * Resolved window background, stored as a side effect of resolveColor case 3 and null until
     * that runs. createSwatchDrawable uses it to outline transparent swatches, and the default for
     * disabled text is blended from it.
     */
    private Integer windowBackgroundColor;

    /**
     * Returns theme label with or without HTML bold tags
     */
    private String getThemeLabel(boolean isDark, boolean useHtml) {
        // The HTML form is used inside Html.fromHtml messages, so the mode name renders in bold;
        // the plain form goes into the share title.
        if (useHtml) {
            return "<b>" + (isDark ? getString(R.string.theme_dark) : getString(R.string.theme_light)) + "</b>";
        }
        return isDark ? getString(R.string.theme_dark) : getString(R.string.theme_light);
    }

    /**
     * Checks the submit form and starts SubmitThemeTask only when every field passes. Each field
     * is checked even after an earlier one fails, so all errors show at once. The submit dialog
     * uses autoDismiss(false), so it stays open for corrections. The data argument holds the
     * stored color string read by loadThemeData, not any unsaved edits.
     */
    private void validateAndSubmit(MaterialEditText title, MaterialEditText desc, MaterialEditText author, MaterialEditText email, String data, MaterialDialog dialog, DialogAction which) {
        boolean ok = true;

        // Emptiness is tested on the trimmed text, but the length limit uses the raw length. With
        // a limit of 50, a 49-character title plus two trailing spaces (51 characters) is rejected
        // even though only the trimmed 49 characters would be sent.
        if (title.getText().toString().trim().length() == 0) {
            title.setError(getString(R.string.err_title_missing));
            ok = false;
        } else if (title.length() > title.getMaxCharacters()) {
            title.setError(getString(R.string.err_length_more_than_x, title.getMaxCharacters()));
            ok = false;
        }

        if (desc.getText().toString().trim().length() == 0) {
            desc.setError(getString(R.string.err_desc_missing));
            ok = false;
        } else if (desc.length() > desc.getMaxCharacters()) {
            desc.setError(getString(R.string.err_length_more_than_x, desc.getMaxCharacters()));
            ok = false;
        }

        if (author.getText().toString().trim().length() == 0) {
            author.setError(getString(R.string.err_author_missing));
            ok = false;
        } else if (author.length() > author.getMaxCharacters()) {
            author.setError(getString(R.string.err_length_more_than_x, author.getMaxCharacters()));
            ok = false;
        }

        // Email is optional, so only its length is limited. An empty email passes and is sent as
        // an empty string.
        if (email.length() > email.getMaxCharacters()) {
            email.setError(getString(R.string.err_length_more_than_x, email.getMaxCharacters()));
            ok = false;
        }

        if (ok) {
            // The values are trimmed again here, so the task receives the same text that was
            // checked for emptiness. The parent dialog is passed along so the task can close it
            // only after a successful submission.
            new SubmitThemeTask(dialog, data,
                    title.getText().toString().trim(),
                    desc.getText().toString().trim(),
                    author.getText().toString().trim(),
                    email.getText().toString().trim(),
                    darkTheme).execute();
        }
    }

    /**
     * The server is asked for the mode being edited only: dark is "1" and light "0" while editing
     * the dark theme, and the reverse otherwise.
     */
    private void searchThemes(MaterialEditText search, MaterialDialog dialog, DialogAction which) {
        new SearchThemesTask(dialog, search.getText().toString().trim(), darkTheme, !darkTheme).execute();
    }

    /**
     * Returns theme label with HTML bold tags
     */
    private String getBoldThemeLabel(boolean isDark) {
        // Used in the theme mismatch message, where the current mode and the file's mode both
        // appear in bold.
        return getThemeLabel(isDark, true);
    }

    /**
     * Chooses the activity style from darkTheme, which is why onCreate sets darkTheme before
     * calling super.onCreate.
     */
    @Override
    public int getActivityTheme(Context context) {
        return darkTheme ? R.style.AppThemeDark : R.style.AppTheme;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picker results are ignored. Any exception in handling is swallowed by the
        // outer catch, so a failed export or import setup leaves the screen unchanged and shows no
        // message.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The folder picker returns its path in the "result" extra. For export this is a
                // directory; for import it is the chosen file, which is why the import task opens
                // directoryPath directly as a StorageFile.
                final String directoryPath = data == null ? null : data.getStringExtra("result");
                if (!DownloadUtils.isEmpty(directoryPath)) {


                    if (requestCode == exportRequestCode) {
                        // Runs the file write off the UI thread. onPostExecute reports the name
                        // built in doInBackground, so fileName must be assigned before the stream
                        // is opened.
                        new DialogTask(this) {
                            String fileName;

                            @Override
                            public Void doInBackground() throws Throwable {
                                OutputStream out = null;
                                try {
                                    // The name combines a fixed prefix, "Dark-" or "Light-", and
                                    // the current time in FILE_DATE_FORMAT. Exporting the same
                                    // mode twice therefore gives two files, unless the format's
                                    // resolution makes two names equal.
                                    fileName = directoryPath + "/1DM_Theme_" + (darkTheme ? "Dark-" : "Light-") + DownloadUtils.FILE_DATE_FORMAT.format(new Date()) + ".txt";
                                    out = new StorageFile(fileName).openOutputStream();
                                    // The file contains one Base64 line with no wrapping. Its
                                    // decoded text is "D~" or "L~" followed by the stored color
                                    // string, for example "D~color_1:-65536". The import branch
                                    // reverses exactly this: it decodes, checks the two-character
                                    // prefix, and strips it with substring(2).
                                    out.write(Base64.encode(((darkTheme ? "D~" : "L~") + loadThemeData()).getBytes(), Base64.NO_WRAP));
                                    out.flush();
                                } finally {
                                    DownloadUtils.closeQuietly(out);
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The path is wrapped in bold tags and passed through
                                // Html.fromHtml, so a path containing '<' or '&' is read as
                                // markup.
                                DownloadUtils.showSuccess(getApplicationContext(), Html.fromHtml(getString(R.string.export_theme_success, ("<b>" + fileName + "</b>"))));
                            }
                        }.execute();
                    } else if (requestCode == importRequestCode) {
                        try {
                            new DialogTask(this) {
                                String themeData;

                                /**
                                 * Saves colors to the selected mode (dark or light)
                                 */
                                private void importForMode(boolean isDarkMode, MaterialDialog dialog, DialogAction which) {
                                    // Handles the "Yes" answer to a mode mismatch by saving the
                                    // imported colors under the file's mode instead of the current
                                    // one. The two characters removed are the "D~" or "L~" prefix.
                                    // The active theme is set from darkTheme while the theme data
                                    // goes to isDarkMode. The list is then rebuilt from the store
                                    // and themeChanged makes onDestroy broadcast the change.
                                    String colors = themeData.substring(2);
                                    DownloadUtils.getThemePrefs(getApplicationContext()).putString(isDarkMode ? "theme_custom_dark_colors" : "theme_custom_light_colors", colors);
                                    DownloadUtils.getThemeStore(getApplicationContext()).setActiveTheme(darkTheme);
                                    DownloadUtils.getThemeStore(getApplicationContext()).setThemeData(isDarkMode, colors);
                                    DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.import_theme_success));
                                    colorAdapter.replace(buildColorList());
                                    themeChanged = true;
                                }

                                @Override
                                public Void doInBackground() throws Throwable {
                                    StorageFile file = new StorageFile(directoryPath);
                                    // Only an existing file smaller than 1024 * 1024 = 1,048,576
                                    // bytes is read; a file of exactly that size counts as too
                                    // large. If nothing is read, themeData stays null and
                                    // onPostExecute reports an invalid file.
                                    if (file.exists() && file.getLength(true) < (1024 * 1024)) {
                                        byte[] bytes = DownloadUtils.readBytes(file);
                                        if (bytes != null && bytes.length > 0) {
                                            // The bytes are decoded with the platform default
                                            // charset. Text that is not valid Base64 makes decode
                                            // throw; that propagates out of doInBackground, and
                                            // how DialogTask reports it is not visible here.
                                            themeData = new String(Base64.decode(bytes, Base64.NO_WRAP));
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Two checks run in order: no data means the file was missing,
                                    // too large, empty or decoded to nothing; a wrong prefix means
                                    // the file was not produced by export or share. Both show the
                                    // same invalid-file message.
                                    if (TextUtils.isEmpty(themeData)) {
                                        DownloadUtils.showError(getApplicationContext(), getString(R.string.invalid_file));
                                    } else if (!themeData.startsWith("D~") && !themeData.startsWith("L~")) {
                                        DownloadUtils.showError(getApplicationContext(), getString(R.string.invalid_file));
                                    } else {
                                        boolean themeMakeDark = themeData.startsWith("D~");
                                        // A "D~" file imported while editing the light theme, or
                                        // the reverse, asks the user where the colors should go
                                        // instead of overwriting silently.
                                        if (themeMakeDark != darkTheme) {
                                            Spanned message = Html.fromHtml(getString(R.string.theme_mismatch_desc, getBoldThemeLabel(darkTheme), getBoldThemeLabel(themeMakeDark), getBoldThemeLabel(themeMakeDark)));
                                            // The three buttons map to three outcomes. Yes stores
                                            // the colors under the file's own mode via
                                            // importForMode. No stores them under the mode being
                                            // edited, as the matching-mode branch does. Cancel
                                            // changes nothing. autoDismiss(true) closes the dialog
                                            // after any of them.
                                            new MaterialDialog.Builder(ColorSelection.this)
                                                    .autoDismiss(true)
                                                    .title(getString(R.string.theme_mismatch_tilte) + "!")
                                                    .content(message)
                                                    .positiveText(getString(R.string.action_yes))
                                                    .negativeText(getString(R.string.action_no))
                                                    .neutralText(getString(R.string.action_cancel))
                                                    .onPositive((dialog, which) -> importForMode(themeMakeDark, dialog, which))
                                                    .onNegative((dialog, which) -> {
                                                        String colors = themeData.substring(2);
                                                        DownloadUtils.getThemePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", colors);
                                                        DownloadUtils.getThemeStore(getApplicationContext()).setActiveTheme(darkTheme);
                                                        DownloadUtils.getThemeStore(getApplicationContext()).setThemeData(darkTheme, colors);
                                                        DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.import_theme_success));
                                                        colorAdapter.replace(buildColorList());
                                                        themeChanged = true;
                                                    }).show();
                                        } else {
                                            // The file matches the mode being edited, so the
                                            // colors are written to the current mode's key and
                                            // theme data, and the visible list is rebuilt from the
                                            // store.
                                            String colors = themeData.substring(2);
                                            DownloadUtils.getThemePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", colors);
                                            DownloadUtils.getThemeStore(getApplicationContext()).setActiveTheme(darkTheme);
                                            DownloadUtils.getThemeStore(getApplicationContext()).setThemeData(darkTheme, colors);
                                            DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.import_theme_success));
                                            colorAdapter.replace(buildColorList());
                                            themeChanged = true;
                                        }
                                    }
                                }
                            }.execute();
                        } catch (Throwable e) {
                            // Catches only exceptions thrown while creating or starting the task;
                            // failures inside the task body do not reach this catch.
                            DownloadUtils.showError(getApplicationContext(), e.getMessage());
                        }
                    }
                } else {
                    // An empty or missing path is reported as an invalid file when the request was
                    // the import code (the literal 14 equals importRequestCode), and as an invalid
                    // path for export.
                    DownloadUtils.showError(getApplicationContext(), requestCode == 14 ? getString(R.string.invalid_file) : getString(R.string.invalid_path));
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        try {
            colorAdapter.updateColor(dialogId, color);
        } catch (Throwable e) {
        }
    }

    
    public void onDialogCancelClicked(int dialogId) {
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Theme setup and darkTheme must be in place before super.onCreate so getActivityTheme can
     * pick the right style. The intent may force the mode with the "dark" extra; otherwise
     * isDarkTheme() decides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.initTheme();
        BrowserApp.initApp(getApplication(), getApplicationContext());
        darkTheme = getIntent() != null ? getIntent().getBooleanExtra("dark", isDarkTheme()) : isDarkTheme();
        super.onCreate(savedInstanceState);
        // When the launcher passes "show" = true, themeChanged starts true, so leaving the screen
        // enables the custom theme and notifies even without any edits.
        themeChanged = getIntent() != null && getIntent().getBooleanExtra("show", false);

        setContentView(R.layout.activity_color_selection);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        final ERecyclerView colorList = findViewById(R.id.color_list);
        final FloatingActionButton fab = findViewById(R.id.fab);
        noRecordView = findViewById(R.id.noRecord);
        // The empty-state label is colored from the primary text color so it stays readable on a
        // customized background.
        noRecordView.setTextColor(DownloadUtils.getPrimaryTextColor(getApplicationContext()));

        // The list built here becomes the adapter's visible list itself; the adapter keeps a
        // separate copy as its full list.
        colorAdapter = new ColorAdapter(buildColorList());
        // Without an item animator, the remove-all and insert-all notifications from search and
        // replace redraw at once instead of animating every row.
        colorList.setItemAnimator(null);
        colorList.setLayoutManager(new LinearLayoutManager(this));
        colorList.setAdapter(colorAdapter);

        // Uses the intent's "name" extra when it is not empty, otherwise the generic custom theme
        // title.
        toolbar.setTitle(resolveTitle(getIntent()));
        // Setting the toolbar as the action bar may throw, for example when the window theme
        // already provides an action bar. The exception is swallowed, and the toolbar then keeps
        // its own title and navigation setup.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener((View v) -> {
            try {
                finish();
            } catch (Exception e) {
            }
        });

        // Saves only the rows marked changed, so a color left at its default is stored as absent
        // and not as a fixed value. finish() then leads to onDestroy, which broadcasts the change
        // because themeChanged was set.
        fab.setOnClickListener(v -> {
            DownloadUtils.getThemePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", colorAdapter.buildCustomThemeString());
            themeChanged = true;
            finish();
        });
    }

    private String resolveTitle(Intent intent) {
        // An intent without a "name" extra, or with an empty one, gets the generic custom theme
        // title.
        return intent != null && !DownloadUtils.isEmpty(intent.getStringExtra("name")) ?
                intent.getStringExtra("name") : getString(R.string.theme_custom);
    }

    /**
     * Builds the round 48dp swatch for a row, with a 1-pixel outline chosen for contrast. Light
     * colors get a white outline and dark colors a black one; a fully transparent color is judged
     * by the window background instead.
     */
    public GradientDrawable createSwatchDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int size = DownloadUtils.dpToPx(getApplicationContext(), 48);
        drawable.setSize(size, size);
        drawable.setColor(color);
        // A color with alpha 0 shows only what lies behind it, so the outline is chosen from
        // windowBackgroundColor. If that is still null, the color's own lightness decides, through
        // the else branch.
        if (Color.alpha(color) == 0 && windowBackgroundColor != null) {
            if (DownloadUtils.isLightColor(windowBackgroundColor, false)) {
                // the background is white a stroke should be used on the drawable
                drawable.setStroke(1, Color.WHITE);
            } else {
                // the background is black a stroke should be used on the drawable
                drawable.setStroke(1, Color.BLACK);
            }
        } else {
            if (DownloadUtils.isLightColor(color, false)) {
                // the background is white a stroke should be used on the drawable
                drawable.setStroke(1, Color.WHITE);
            } else {
                // the background is black a stroke should be used on the drawable
                drawable.setStroke(1, Color.BLACK);
            }
        }

        return drawable;
    }


    /**
     * Builds one row for every editable color in display order; each row's current value comes
     * from resolveColor with defaultColor false. The numeric ids are not in display order but are
     * the keys used by the picker, the saved "color_<id>" string and resolveColor. Row order
     * matters: the background (id 3) appears before disabled text (id 22), so
     * windowBackgroundColor is set before it is needed.
     */
    private List<CustomColor> buildColorList() {
        List<CustomColor> list = new ArrayList<>();
        // The status bar (29) and navigation bar (30) rows exist only from Lollipop on;
        // getNavigationBarColor also returns 0 below that level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            list.add(new CustomColor(this, 29, R.string.status_bar_color_title, R.string.status_bar_color_desc, resolveColor(29, false)).init(getApplicationContext()));
            list.add(new CustomColor(this, 30, R.string.navigation_bar_color_title, R.string.navigation_bar_color_desc, resolveColor(30, false)).init(getApplicationContext()));
        }
        list.add(new CustomColor(this, 1, R.string.toolbar_color_title, R.string.toolbar_color_desc, resolveColor(1, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 2, R.string.toolbar_text_color_title, R.string.toolbar_text_color_desc, resolveColor(2, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 4, R.string.icon_color_title, R.string.icon_color_desc, resolveColor(4, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 3, R.string.background_color_title, R.string.background_color_desc, resolveColor(3, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 5, R.string.background_popup_color_title, R.string.background_popup_color_desc, resolveColor(5, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 6, R.string.popup_text_color_title, R.string.popup_text_color_desc, resolveColor(6, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 39, R.string.popup_icon_color_title, R.string.popup_icon_color_desc, resolveColor(39, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 7, R.string.primary_color_title, R.string.primary_color_desc, resolveColor(7, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 8, R.string.accent_color_title, R.string.accent_color_desc, resolveColor(8, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 33, R.string.fab_color_title, R.string.fab_color_desc, resolveColor(33, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 16, R.string.text_color_title, R.string.text_color_desc, resolveColor(16, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 22, R.string.text_color_disabled_title, R.string.text_color_disabled_desc, resolveColor(22, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 17, R.string.edittext_color_title, R.string.edittext_color_desc, resolveColor(17, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 23, R.string.success_color_toast_title, R.string.success_color_toast_desc, resolveColor(23, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 13, R.string.success_color_title, R.string.success_color_desc, resolveColor(13, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 24, R.string.failure_color_toast_title, R.string.failure_color_toast_desc, resolveColor(24, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 14, R.string.failure_color_title, R.string.failure_color_desc, resolveColor(14, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 34, R.string.progressview_background_color_title, R.string.progressview_background_color_desc, resolveColor(34, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 9, R.string.progressview_normal_color_title, R.string.progressview_normal_color_desc, resolveColor(9, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 10, R.string.progressview_text_color_title, R.string.progressview_text_color_desc, resolveColor(10, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 32, R.string.progressview_pause_color_title, R.string.progressview_pause_color_desc, resolveColor(32, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 31, R.string.progressview_finish_color_title, R.string.progressview_finish_color_desc, resolveColor(31, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 11, R.string.progressview_error_color_title, R.string.progressview_error_color_desc, resolveColor(11, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 12, R.string.progressview_selection_color_title, R.string.progressview_selection_color_desc, resolveColor(12, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 15, R.string.vpn_offer_color_title, R.string.vpn_offer_color_desc, resolveColor(15, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 18, R.string.tab_active_text_color_title, R.string.tab_active_text_color_desc, resolveColor(18, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 19, R.string.tab_inactive_text_color_title, R.string.tab_inactive_text_color_desc, resolveColor(19, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 20, R.string.tab_selection_color_title, R.string.tab_selection_color_desc, resolveColor(20, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 21, R.string.divider_color_title, R.string.divider_color_desc, resolveColor(21, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 25, R.string.add_link_menu_color_title, R.string.add_link_menu_color_desc, resolveColor(25, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 26, R.string.clipboard_menu_color_title, R.string.clipboard_menu_color_desc, resolveColor(26, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 27, R.string.import_text_menu_color_title, R.string.import_text_menu_color_desc, resolveColor(27, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 28, R.string.overlay_color_title, R.string.overlay_color_desc, resolveColor(28, false)).init(getApplicationContext()));

        list.add(new CustomColor(this, 36, R.string.browser_address_bar_inner_background_color_title, R.string.browser_address_bar_inner_background_color_desc, resolveColor(36, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 37, R.string.browser_address_bar_progress_color_title, R.string.browser_address_bar_progress_color_desc, resolveColor(37, false)).init(getApplicationContext()));
        list.add(new CustomColor(this, 35, R.string.browser_address_bar_focus_overlay_color_title, R.string.browser_address_bar_focus_overlay_color_desc, resolveColor(35, false)).init(getApplicationContext()));

        list.add(new CustomColor(this, 38, R.string.browser_current_tab_selection_color_title, R.string.browser_current_tab_selection_color_desc, resolveColor(38, false)).init(getApplicationContext()));
        return list;
    }

    /**
     * Returns the built-in color (defaultColor) or the stored custom color for a color type id
     */
    private int resolveColor(int colorId, boolean defaultColor) {
        // A throwaway TextView supplies the theme's default text color, used as the default for
        // text, popup text and progress text. It is created on every call, including once per row
        // in buildColorList.
        TextView textView = new TextView(this);
        int defaultTextColor = textView.getTextColors().getDefaultColor();
        // For each id, the built-in default is computed first. With defaultColor true it is
        // returned directly, as the per-row reset and resetAll need. With false it is passed to
        // the matching theme store getter as that getter's argument, and whatever the getter
        // returns is used.
        switch (colorId) {
            case 1: // toolbar
                return defaultColor ? getPrimaryColor() : DownloadUtils.getThemeStore(getApplicationContext()).colorToolbar(getPrimaryColor());
            case 2: // toolbar text
                return defaultColor ? getResources().getColor(R.color.white) : DownloadUtils.getThemeStore(getApplicationContext()).colorToolbarText(getResources().getColor(R.color.white));
            case 4: // icon
                return defaultColor ? 0 : DownloadUtils.getThemeStore(getApplicationContext()).colorIcon(0);
            case 3: // background
                Integer background;
                if (defaultColor) {
                    background = getColorFromAttr(android.R.attr.windowBackground);
                } else {
                    background = DownloadUtils.getThemeStore(getApplicationContext()).colorBackground(getColorFromAttr(android.R.attr.windowBackground));
                }
                // Side effect relied on by createSwatchDrawable and by the default for id 22. It
                // holds the stored or the default background, whichever was resolved most
                // recently.
                windowBackgroundColor = background;
                return background;
            case 5: // popup background
                // The popup background default depends on the mode being edited: the dark or light
                // material background resource.
                int def = darkTheme ? R.color.background_material_dark_app : R.color.background_material_light_app;
                return defaultColor ? getResources().getColor(def) : DownloadUtils.getThemeStore(getApplicationContext()).colorPopupBackground(getResources().getColor(def));
            case 6: // popup text
                return defaultColor ? defaultTextColor : DownloadUtils.getThemeStore(getApplicationContext()).colorPopupText(defaultTextColor);
            case 39: // popup icon
                return defaultColor ? 0 : DownloadUtils.getThemeStore(getApplicationContext()).colorPopupIcon(0);
            case 7: // primary
                return defaultColor ? getPrimaryColor() : DownloadUtils.getThemeStore(getApplicationContext()).colorPrimary(getPrimaryColor());
            case 8: // accent
                return defaultColor ? getAccentColor() : DownloadUtils.getThemeStore(getApplicationContext()).colorAccent(getAccentColor());
            case 33: // floating action button
                return defaultColor ? getAccentColor() : DownloadUtils.getThemeStore(getApplicationContext()).colorFab(getAccentColor());
            case 9: // progress normal
                return defaultColor ? getColorFromAttr(R.attr.progressViewColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressNormal(getColorFromAttr(R.attr.progressViewColor));
            case 10: // progress text
                // The default progress text color differs by mode: the progressViewTextColor
                // attribute in dark mode, the plain default text color in light mode.
                return defaultColor ? (darkTheme ? getColorFromAttr(R.attr.progressViewTextColor) : defaultTextColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressText(darkTheme ? getColorFromAttr(R.attr.progressViewTextColor) : defaultTextColor);
            case 11: // progress error
                return defaultColor ? getResources().getColor(R.color.progressview_error) : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressError(getResources().getColor(R.color.progressview_error));
            case 12: // progress selection
                return defaultColor ? getResources().getColor(R.color.progressview_selection) : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressSelection(getResources().getColor(R.color.progressview_selection));
            case 15: // vpn offer
                return defaultColor ? getResources().getColor(R.color.vpnHeader) : DownloadUtils.getThemeStore(getApplicationContext()).colorVpn(getResources().getColor(R.color.vpnHeader));
            case 16: // text
                return defaultColor ? defaultTextColor : DownloadUtils.getThemeStore(getApplicationContext()).colorText(defaultTextColor);
            case 17: // edit text
                return defaultColor ? getColorFromAttr(R.attr.editTextTextColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorEditText(getColorFromAttr(R.attr.editTextTextColor));
            case 13: // success
                return defaultColor ? getResources().getColor(R.color.successColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorSuccess(getResources().getColor(R.color.successColor));
            case 14: // failure
                return defaultColor ? getResources().getColor(R.color.failureColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorFailure(getResources().getColor(R.color.failureColor));
            case 32: // progress pause
                return defaultColor ? getColorFromAttr(R.attr.progressViewColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressPause(getColorFromAttr(R.attr.progressViewColor));
            case 29: // status bar
                return defaultColor ? getPrimaryColorDark() : DownloadUtils.getThemeStore(getApplicationContext()).colorStatusBar(getPrimaryColorDark());
            case 30: // navigation bar
                return defaultColor ? getNavigationBarColor() : DownloadUtils.getThemeStore(getApplicationContext()).colorNavigationBar(getNavigationBarColor());
            case 31: // progress finish
                return defaultColor ? getColorFromAttr(R.attr.progressViewColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressFinish(getColorFromAttr(R.attr.progressViewColor));
            case 34: // progress background
                return defaultColor ? 0 : DownloadUtils.getThemeStore(getApplicationContext()).colorProgressBackground(0);
            case 18: // active tab text
                return defaultColor ? getResources().getColor(R.color.white) : DownloadUtils.getThemeStore(getApplicationContext()).colorTabActiveText(getResources().getColor(R.color.white));
            case 19: // inactive tab text
                return defaultColor ? getResources().getColor(R.color.tabNotSelected) : DownloadUtils.getThemeStore(getApplicationContext()).colorTabInactiveText(getResources().getColor(R.color.tabNotSelected));
            case 20: // tab selection
                return defaultColor ? getResources().getColor(R.color.tabIndicator) : DownloadUtils.getThemeStore(getApplicationContext()).colorTabSelection(getResources().getColor(R.color.tabIndicator));
            case 21: // divider
                return defaultColor ? getColorFromAttr(R.attr.layoutDivider) : DownloadUtils.getThemeStore(getApplicationContext()).colorDivider(getColorFromAttr(R.attr.layoutDivider));
            case 22: // disabled text
                // The default is blended from windowBackgroundColor with a different argument for
                // dark and light, so it depends on id 3 having been resolved first. The stored
                // lookup passes defaultTextColor instead of the blended value.
                return defaultColor ? DownloadUtils.blendColor(null, windowBackgroundColor, darkTheme ? 3 : 2) : DownloadUtils.getThemeStore(getApplicationContext()).colorTextDisabled(defaultTextColor);
            case 23: // success toast
                return defaultColor ? getResources().getColor(R.color.successColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorSuccessToast(getResources().getColor(R.color.successColor));
            case 24: // failure toast
                return defaultColor ? getResources().getColor(R.color.failureColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorFailureToast(getResources().getColor(R.color.failureColor));
            case 25: // add link menu
                return defaultColor ? getResources().getColor(R.color.primary) : DownloadUtils.getThemeStore(getApplicationContext()).colorAddLinkMenu(getResources().getColor(R.color.primary));
            case 26: // clipboard menu
                return defaultColor ? getResources().getColor(R.color.failureColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorClipboardMenu(getResources().getColor(R.color.failureColor));
            case 27: // import text menu
                return defaultColor ? getResources().getColor(R.color.successColor) : DownloadUtils.getThemeStore(getApplicationContext()).colorImportTextMenu(getResources().getColor(R.color.successColor));
            case 28: // overlay
                return defaultColor ? getResources().getColor(R.color.transparent_cccccc) : DownloadUtils.getThemeStore(getApplicationContext()).colorOverlay(getResources().getColor(R.color.transparent_cccccc));
            case 36: // address bar inner background
                return defaultColor ? 0 : DownloadUtils.getThemeStore(getApplicationContext()).colorAddressInnerBackground(0);
            case 37: // address bar progress
                return defaultColor ? Color.RED : DownloadUtils.getThemeStore(getApplicationContext()).colorAddressProgress(Color.RED);
            case 35: // address bar focus overlay
                // This default follows AppUtils.isDarkModeEnabled for the whole app, not the
                // darkTheme flag of this screen.
                return defaultColor ? getResources().getColor(AppUtils.isDarkModeEnabled(getApplicationContext()) ? R.color.browser_overlay_dark : R.color.browser_overlay_light) : DownloadUtils.getThemeStore(getApplicationContext()).colorAddressFocusOverlay(getResources().getColor(AppUtils.isDarkModeEnabled(getApplicationContext()) ? R.color.browser_overlay_dark : R.color.browser_overlay_light));
            case 38: // current tab selection
                return defaultColor ? 0 : DownloadUtils.getThemeStore(getApplicationContext()).colorCurrentTabSelection(0);
        }
        // Unknown ids resolve to 0, which is fully transparent, so such a swatch would be outlined
        // according to the window background.
        return 0;
    }

    /**
     * On Lollipop and later the framework colorPrimary attribute is read. On older versions the
     * app's own "colorPrimary" attribute is looked up by name. null comes back when that lookup
     * finds nothing or anything throws.
     */
    private Integer getPrimaryColor() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return getColorFromAttr(android.R.attr.colorPrimary);
            } else {
                int id = getResources().getIdentifier("colorPrimary", "attr", getPackageName());
                if (id != 0) {
                    return getColorFromAttr(id);
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Follows the same lookup pattern as getPrimaryColor, using colorAccent.
     */
    private Integer getAccentColor() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return getColorFromAttr(android.R.attr.colorAccent);
            } else {
                int id = getResources().getIdentifier("colorAccent", "attr", getPackageName());
                if (id != 0) {
                    return getColorFromAttr(id);
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * The navigation bar color attribute exists only from Lollipop on; below that, or on any
     * error, 0 is returned.
     */
    private Integer getNavigationBarColor() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return getColorFromAttr(android.R.attr.navigationBarColor);
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * Applies a theme picked from the server results. It sends a "download_update" request
     * carrying the theme id, then stores the theme's color data and details under the mode being
     * edited. Finally it closes the results dialog and broadcasts the theme change.
     */
    private class ApplyThemeTask extends BackgroundTask<Void> {

        private int themeId;
        private MaterialDialog progressDialog, parentDialog;
        private MaterialDialog.Builder progressBuilder;
        private String title, author, description, data;

        private ApplyThemeTask(MaterialDialog dialog, int themeId, String title, String author, String description,
                               String data) {
            this.themeId = themeId;
            parentDialog = dialog;
            this.title = title;
            this.author = author;
            this.description = description;
            this.data = data;
            // The progress dialog cannot be dismissed by back or an outside touch, so it stays up
            // until onPostExecute closes it.
            progressBuilder = new MaterialDialog.Builder(ColorSelection.this)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.applying))
                    .content(getString(R.string.please_wait));
        }

        @Override
        public void onPreExecute() {
            progressDialog = progressBuilder.show();
        }

        @Override
        public Void doInBackground() {
            // The response is never read; the connection is only opened and closed. Every
            // exception is swallowed, so the result of the request does not affect the storing
            // step below.
            try {
                HttpConnection httpConnection = null;
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("transaction", "download_update");
                    map.put("id", String.valueOf(themeId));
                    // The device id travels with every server request made from this screen:
                    // search, preview, apply and submit.
                    map.put("did", DownloadUtils.getDeviceId(ColorSelection.this));
                    HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder()
                            .url(new URL("https://themes.example/theme"));
                    httpRequestBuilder.header("Accept-Encoding", "gzip, deflate");
                    httpRequestBuilder.header("CONNECT_TIMEOUT", "60000");
                    httpRequestBuilder.header("READ_TIMEOUT", "60000");
                    httpRequestBuilder.post(ByteMessage.fromString(PayloadType.parse("application/json"), DownloadUtils.getGson().toJson(map)));
                    // Clearing the map is harmless here because toJson has already turned it into
                    // the request body string.
                    map.clear();
                    HttpCall httpCall = DownloadUtils.getHttpClient(DownloadUtils.getThemeStore(getApplicationContext()).getHttpConfig()).newCall(httpRequestBuilder.build());
                    httpConnection = httpCall.execute();
                } catch (Exception e) {

                } finally {
                    DownloadUtils.closeQuietly(httpConnection);
                }
            } catch (Throwable e) {

            }

            try {
                // Runs whether or not the request succeeded. The downloaded string replaces the
                // stored colors of the mode being edited, and the theme details are saved with a
                // link built from the server id.
                DownloadUtils.getThemePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", data);
                DownloadUtils.getThemeStore(getApplicationContext()).saveTheme(title, author, description, "https://themes.example/theme/id/" + themeId, darkTheme, true);
            } catch (Throwable e) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Both dialogs close first. Enabling the custom theme and notifying then lets the rest
            // of the app pick up the new colors. The adapter rows on this screen are not rebuilt
            // here.
            parentDialog.dismiss();
            progressDialog.dismiss();

            DownloadUtils.setCustomThemeEnabled(getApplicationContext(), true);
            AppUtils.notifyThemeChanged(getApplicationContext());
        }
    }

    /**
     * Searches the theme server and, on success, replaces the search dialog with a selectable
     * list. That list offers sort, preview, apply and cancel actions. The progress dialog's Cancel
     * button can stop both the task and the HTTP call in flight.
     */
    private class SearchThemesTask extends BackgroundTask<Void> {
        private MaterialDialog parentDialog, progressDialog;
        private MaterialDialog.Builder progressBuilder;

        /**
         * The background thread stores the call here and the UI thread's Cancel handler reads it,
         * so the reference is held atomically between the two threads.
         */
        private final AtomicReference<HttpCall> activeCall = new AtomicReference<>();

        private String keyword, errorMessage;
        private boolean dark, light;
        private List<DownloadedTheme> themes;

        private SearchThemesTask(MaterialDialog dialog, String keyword, boolean dark, boolean light) {
            this.parentDialog = dialog;
            this.keyword = keyword;
            this.dark = dark;
            this.light = light;

            progressBuilder = new MaterialDialog.Builder(ColorSelection.this)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.searching))
                    .content(getString(R.string.please_wait))
                    .positiveText(R.string.action_cancel)
                    .onPositive((dialog1, which) -> {
                        // The task is marked cancelled before the call is aborted. The read loop
                        // and onPostExecute both check isCancelled, so no results dialog appears
                        // afterward.
                        cancel();
                        try {
                            if (activeCall.get() != null) {
                                activeCall.get().cancel();
                            }
                            activeCall.set(null);
                        } catch (Throwable e) {
                        }
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable e) {
                        }

                    });
        }

        /**
         * Downloads and shows the preview image of the selected theme
         */
        private void previewSelected(ThemeListAdapter adapter, MaterialDialog dialog, DialogAction which) {
            // Shows an error dialog when no row is chosen; otherwise it downloads the selected
            // theme's preview image in a PreviewThemeTask.
            if (!adapter.hasSelection()) {
                new MaterialDialog.Builder(ColorSelection.this)
                        .autoDismiss(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.err_select_theme))
                        .positiveText(getString(R.string.action_ok))
                        .show();
            } else {
                new PreviewThemeTask(adapter.getSelectedThemeId()).execute();
            }
        }

        /**
         * Gets selected theme and applies its colors
         */
        private void applySelected(ThemeListAdapter adapter, MaterialDialog dialog, DialogAction which) {
            // getSelectedTheme returns null when nothing is chosen, which leads to the error
            // dialog instead of the apply task.
            DownloadedTheme selected = adapter.getSelectedTheme();
            if (selected == null) {
                new MaterialDialog.Builder(ColorSelection.this)
                        .autoDismiss(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.err_select_theme))
                        .positiveText(getString(R.string.action_ok))
                        .show();
            } else {
                new ApplyThemeTask(dialog,
                        selected.getId(),
                        selected.getTitle(),
                        selected.getAuthor(),
                        selected.getDescription(),
                        selected.getData()).execute();
            }
        }

        /**
         * Shows sort dialog
         */
        private void showSortOptions(ThemeListAdapter adapter, MaterialDialog dialog, View anchor) {
            // Lists the sort choices in the same order as ThemeComparator's constants 0 to 9, so
            // the chosen index can be used directly as the sort type. The current type is
            // preselected, and OK applies the dialog's selected index.
            new MaterialDialog.Builder(ColorSelection.this)
                    .autoDismiss(false)
                    .title(getString(R.string.sort))
                    .items(getString(R.string.download_desc), getString(R.string.download_asc),
                            getString(R.string.date_desc), getString(R.string.date_asc),
                            getString(R.string.title_asc), getString(R.string.title_desc),
                            getString(R.string.description_asc), getString(R.string.description_desc),
                            getString(R.string.author_asc), getString(R.string.author_desc))
                    .itemsCallbackSingleChoice(adapter.getSortType(), (dialog1, view, which, text) -> false)
                    .positiveText(getString(R.string.action_ok))
                    .negativeText(getString(R.string.action_cancel))
                    .onPositive((dialog1, which) -> adapter.sortBy(dialog1.getSelectedIndex()))
                    .show();
        }

        @Override
        public void onPreExecute() {
            progressDialog = progressBuilder.show();
        }

        @Override
        public Void doInBackground() {
            try {
                // The map is sized 4 but receives five entries; HashMap grows as needed.
                Map<String, String> map = new HashMap<>(4);
                map.put("transaction", "search");
                map.put("keyword", keyword);
                map.put("dark", dark ? "1" : "0");
                map.put("light", light ? "1" : "0");
                map.put("did", DownloadUtils.getDeviceId(ColorSelection.this));
                HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder()
                        .url(new URL("https://themes.example/theme"));
                httpRequestBuilder.header("Accept-Encoding", "gzip, deflate");
                httpRequestBuilder.header("CONNECT_TIMEOUT", "60000");
                httpRequestBuilder.header("READ_TIMEOUT", "60000");
                httpRequestBuilder.post(ByteMessage.fromString(PayloadType.parse("application/json"), DownloadUtils.getGson().toJson(map)));
                map.clear();
                HttpCall httpCall = DownloadUtils.getHttpClient(DownloadUtils.getThemeStore(getApplicationContext()).getHttpConfig()).newCall(httpRequestBuilder.build());
                // The call is published before execute() so that Cancel can abort it while it is
                // still blocking on the network.
                activeCall.set(httpCall);
                HttpConnection httpConnection = null;
                try {
                    httpConnection = httpCall.execute();
                    // Any status other than 200 becomes an exception, whose message ("Failed :
                    // HTTP error code : 404", for example) is shown as the error.
                    if (httpConnection.getResponseCode() != 200) {
                        throw new RuntimeException("Failed : HTTP error code : " + httpConnection.getResponseCode());
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Checked once per line, so a cancelled search stops reading and leaves
                        // themes unset.
                        if (isCancelled()) {
                            return null;
                        }
                        output.append(line).append("\n");
                    }
                    // The body must be a JSON array of DownloadedTheme objects. A JSON null leaves
                    // themes null, which onPostExecute treats as no results.
                    themes = DownloadUtils.getGson().fromJson(output.toString().trim(), new TypeToken<List<DownloadedTheme>>() {
                    }.getType());
                    if (themes != null) {
                        for (DownloadedTheme theme : themes) {
                            // getScreenshot is called once on each theme here, on the background
                            // thread, before the list is shown; the result is not used at this
                            // point.
                            theme.getScreenshot();
                        }
                        try {
                            // The initial order is downloads, most first, which matches
                            // ThemeListAdapter's starting sortType of 0. The sort dialog therefore
                            // opens with the right choice marked.
                            Collections.sort(themes, new ThemeComparator(ThemeComparator.SORT_BY_DOWNLOADS_DESC));
                        } catch (Throwable e1) {
                        }
                    }
                    output.setLength(0);
                } catch (Exception e) {
                    // Network and parsing errors keep their exception message for display. A
                    // message that is null or empty will not be treated as an error by
                    // onPostExecute's isEmpty check.
                    errorMessage = e.getMessage();
                } finally {
                    DownloadUtils.closeQuietly(httpConnection);
                }
            } catch (Throwable e) {
                errorMessage = e.getMessage();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The progress dialog closes in every case; a cancelled search then ends without
            // showing anything else.
            progressDialog.dismiss();
            if (isCancelled()) {
                return;
            }
            Integer bgColor = DownloadUtils.getThemeStore(getApplicationContext()).getBackgroundOverride();
            if (bgColor == null) {
                bgColor = getResources().getColor(darkTheme ? R.color.back_dark : R.color.cccccc);
            }
            // An empty result is turned into an error message, so the list dialog is never shown
            // without rows.
            if (themes == null || themes.size() == 0) {
                errorMessage = getString(R.string.no_themes_found);
            }
            // On error the search dialog is left open, since it was built with autoDismiss(false),
            // so the user can change the keyword and search again.
            if (!DownloadUtils.isEmpty(errorMessage)) {
                new MaterialDialog.Builder(ColorSelection.this)
                        .autoDismiss(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(errorMessage)
                        .positiveText(getString(R.string.action_ok))
                        .show();
            } else {
                parentDialog.dismiss();
                // The adapter wraps the parsed list directly, so sorting in the adapter reorders
                // that same list.
                final ThemeListAdapter adapter = new ThemeListAdapter(themes);
                View view = getLayoutInflater().inflate(R.layout.download_theme_list, null, false);
                ListView listView = (ListView) view.findViewById(R.id.themeList);
                listView.setAdapter(adapter);

                // A tap stores the row position and redraws all rows so that only that row's radio
                // button is checked.
                listView.setOnItemClickListener((parent, view1, position, id) -> {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                });
                new MaterialDialog.Builder(ColorSelection.this)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .title(getString(R.string.themes) + "!")
                        .iconRes(isDarkTheme() ? R.drawable.ic_action_sort_dark : R.drawable.ic_action_sort_light).showListener(shown -> {
                            MaterialDialog dialog = (MaterialDialog) shown;
                            dialog.getIconView().setOnClickListener(view1 -> showSortOptions(adapter, dialog, view1));
                        })
                        .customView(view, false)
                        .positiveText(getString(R.string.apply))
                        .negativeText(getString(R.string.action_cancel))
                        .neutralText(getString(R.string.preview))
                        .onPositive((dialog, which) -> applySelected(adapter, dialog, which))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onNeutral((dialog, which) -> previewSelected(adapter, dialog, which))
                        .show();
            }
        }

        /**
         * Caches the row's views so recycled rows skip the findViewById lookups.
         */
        private class ThemeViewHolder {
            ImageView thumbnail;
            ImageView copyLink;
            RadioButton selection;
            MyTextView author;
            MyTextView title;
            MyTextView desc;
            MyTextView type;
        }

        /**
         * Shows search results with a single-choice radio button per row. The selection is stored
         * as a list position, and sortType records the order applied last.
         */
        private class ThemeListAdapter extends ArrayAdapter<DownloadedTheme> {
            private int sortType = 0;
            /**
             * -1 means nothing is selected; hasSelection, getSelectedTheme and getSelectedThemeId
             * rely on it.
             */
            private int selectedPosition = -1;

            ThemeListAdapter(List<DownloadedTheme> themes) {
                super(ColorSelection.this, 0, themes);
            }

            /**
             * Copies link to clipboard
             */
            private void copyLink(DownloadedTheme theme, View view) {
                if (DownloadUtils.copyToClipboard(ColorSelection.this, theme.getUrl())) {
                    DownloadUtils.showSuccess(ColorSelection.this, getString(R.string.message_link_copied));
                } else {
                    DownloadUtils.showError(ColorSelection.this, getString(R.string.unable_to_copy_text));
                }
            }

            /**
             * Inflates a row only when there is no recycled view. Everything that depends on the
             * theme is rebound on every call, because a recycled row may have shown a different
             * theme.
             */
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final DownloadedTheme theme = getItem(position);
                final ThemeViewHolder viewHolder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.downloaded_theme_row, null, false);
                    viewHolder = new ThemeViewHolder();

                    viewHolder.selection = (RadioButton) convertView.findViewById(R.id.selection);
                    viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                    viewHolder.desc = (MyTextView) convertView.findViewById(R.id.desc);
                    viewHolder.title = (MyTextView) convertView.findViewById(R.id.title);
                    viewHolder.type = (MyTextView) convertView.findViewById(R.id.type);
                    viewHolder.author = (MyTextView) convertView.findViewById(R.id.author);
                    viewHolder.copyLink = (ImageView) convertView.findViewById(R.id.copy_link);

                    // The text colors do not depend on the theme, so they are set once per
                    // inflated row instead of on every bind.
                    viewHolder.type.setTextColor(DownloadUtils.getPrimaryTextColor(getApplicationContext()));
                    viewHolder.author.setTextColor(DownloadUtils.getSecondaryTextColor(getApplicationContext()));
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ThemeViewHolder) convertView.getTag();
                }

                // Themes without a screenshot show the shared "N/A" placeholder from
                // getDefaultThumbnail.
                if (theme.getScreenshot() != null) {
                    viewHolder.thumbnail.setImageBitmap(theme.getScreenshot());
                } else {
                    viewHolder.thumbnail.setImageBitmap(getDefaultThumbnail());
                }
                viewHolder.title.setText(theme.getTitle());
                viewHolder.desc.setText(theme.getDescription());
                // The author and download count are inserted in bold into the author_download
                // string and rendered as HTML, so markup characters in a server-supplied author
                // name are interpreted as HTML.
                viewHolder.author.setText(Html.fromHtml(getString(R.string.author_download,
                        "<b>" + theme.getAuthor() + "</b>",
                        "<b>" + theme.getDownloadCount() + "</b>")));
                viewHolder.type.setText(theme.isDark() ? getString(R.string.theme_dark) : getString(R.string.theme_light));
                viewHolder.selection.setChecked(selectedPosition == position);
                // The listener is reassigned on every bind so a recycled row copies the link of
                // the theme it now shows.
                viewHolder.copyLink.setOnClickListener(v -> copyLink(theme, v));

                return convertView;
            }

            boolean hasSelection() {
                return selectedPosition >= 0;
            }

            void setSelectedPosition(int pos) {
                selectedPosition = pos;
            }

            /**
             * Re-sorts only when the type changes, since the list is already in the order of the
             * current type.
             */
            void sortBy(int type) {
                if (type != sortType) {
                    sort(new ThemeComparator(type));
                }
                sortType = type;
            }

            /**
             * getItem(-1) or a stale position throws; the exception is swallowed and null is
             * returned, which applySelected treats as no selection.
             */
            DownloadedTheme getSelectedTheme() {
                try {
                    return getItem(selectedPosition);
                } catch (Throwable e) {
                }
                return null;
            }

            /**
             * Returns -1 when nothing valid is selected. previewSelected checks hasSelection
             * first, so it does not reach this fallback.
             */
            int getSelectedThemeId() {
                try {
                    return getItem(selectedPosition).getId();
                } catch (Throwable e) {
                }
                return -1;
            }

            int getSortType() {
                return sortType;
            }
        }
    }

    /**
     * Orders server themes by downloads, date, title, description or author, ascending or
     * descending. Equal primary keys fall back to a second key so the order is stable. The
     * constant values match the item order of the sort dialog.
     */
    static class ThemeComparator implements Comparator<DownloadedTheme> {
        private final static int SORT_BY_DOWNLOADS_DESC = 0;
        private final static int SORT_BY_DOWNLOADS_ASC = 1;
        private final static int SORT_BY_DATE_DESC = 2;
        private final static int SORT_BY_DATE_ASC = 3;
        private final static int SORT_BY_TITLE_ASC = 4;
        private final static int SORT_BY_TITLE_DESC = 5;
        private final static int SORT_BY_DESCRIPTION_ASC = 6;
        private final static int SORT_BY_DESCRIPTION_DESC = 7;
        private final static int SORT_BY_AUTHOR_ASC = 8;
        private final static int SORT_BY_AUTHOR_DESC = 9;

        int sortType = 0;
        private final NameComparator nameComparator = new NameComparator();

        ThemeComparator(int type) {
            this.sortType = type;
        }

        @Override
        public int compare(DownloadedTheme search1, DownloadedTheme search2) {
            // Any exception while comparing, for example from a null field, makes the two themes
            // compare equal instead of stopping the sort.
            try {
                switch (sortType) {
                    case SORT_BY_DOWNLOADS_ASC:
                        // Themes with equal download counts are ordered by title ascending,
                        // whichever direction the counts are sorted in.
                        if (search1.getDownloadCount() == search2.getDownloadCount()) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        // Double.compare is used for the counts and dates; for example counts 5
                        // and 12 give a negative result in the ascending case.
                        return Double.compare(search1.getDownloadCount(), search2.getDownloadCount());
                    case SORT_BY_DOWNLOADS_DESC:
                        if (search1.getDownloadCount() == search2.getDownloadCount()) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return Double.compare(search2.getDownloadCount(), search1.getDownloadCount());
                    case SORT_BY_DATE_ASC:
                        if (search1.getDate() == search2.getDate()) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return Double.compare(search1.getDate(), search2.getDate());
                    case SORT_BY_DATE_DESC:
                        if (search1.getDate() == search2.getDate()) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return Double.compare(search2.getDate(), search1.getDate());
                    // For the title orders, equal titles are broken by download count, most
                    // downloaded first.
                    case SORT_BY_TITLE_ASC:
                        int result = nameComparator.compare(search1.getTitle(), search2.getTitle());
                        if (result == 0) {
                            return Double.compare(search2.getDownloadCount(), search1.getDownloadCount());
                        }
                        return result;
                    case SORT_BY_TITLE_DESC:
                        result = nameComparator.compare(search2.getTitle(), search1.getTitle());
                        if (result == 0) {
                            return Double.compare(search2.getDownloadCount(), search1.getDownloadCount());
                        }
                        return result;
                    case SORT_BY_DESCRIPTION_ASC:
                        result = nameComparator.compare(search1.getDescription(), search2.getDescription());
                        if (result == 0) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return result;
                    // For the descending description and author orders, only the main key is
                    // reversed; ties are still broken by title ascending.
                    case SORT_BY_DESCRIPTION_DESC:
                        result = nameComparator.compare(search2.getDescription(), search1.getDescription());
                        if (result == 0) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return result;
                    case SORT_BY_AUTHOR_ASC:
                        result = nameComparator.compare(search1.getAuthor(), search2.getAuthor());
                        if (result == 0) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return result;
                    case SORT_BY_AUTHOR_DESC:
                        result = nameComparator.compare(search2.getAuthor(), search1.getAuthor());
                        if (result == 0) {
                            return nameComparator.compare(search1.getTitle(), search2.getTitle());
                        }
                        return result;
                    // Unknown sort types fall back to title ascending.
                    default:
                        return nameComparator.compare(search1.getTitle(), search2.getTitle());
                }
            } catch (Throwable e) {
            }
            return 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, so calling this again does not duplicate items.
        if (menu != null) {
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.menu_custom_theme, menu);

        // The theme store may supply a tint for the search icon, its close button and the typed
        // text; null keeps the default look.
        Integer searchItemColor = DownloadUtils.getThemeStore(getApplicationContext()).getIconTint();

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchItemColor != null) {
            AppUtils.tintMenuItem(searchMenuItem, searchItemColor, true);
        }
        final ESearchView searchView = (ESearchView) searchMenuItem.getActionView();
        final EditText searchTextBox = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText = searchTextBox;
        Integer searchText = DownloadUtils.getThemeStore(getApplicationContext()).getSearchTextColor();
        if (searchText != null) {
            DownloadUtils.tintEditText(searchTextBox, searchText);
        }

        if (searchItemColor != null) {
            try {
                ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(searchItemColor);
                }
                if (searchTextBox != null) {
                    searchTextBox.setTextColor(searchItemColor);
                    // The AND keeps the RGB channels and caps the alpha: an opaque tint 0xFFFFFFFF
                    // becomes 0x80FFFFFF, a half-transparent hint. A tint whose alpha is below
                    // 0x80 ends up with alpha 0.
                    searchTextBox.setHintTextColor(searchItemColor & 0x80ffffff);
                }
            } catch (Throwable e) {
            }
        }

        // Without a custom tint, the hint is derived from the current text color with the same
        // alpha mask. If the search text box is not found, the search view's own query hint is set
        // instead.
        if (searchTextBox != null) {
            searchTextBox.setHint(R.string.hint_search);
            if (searchItemColor == null) {
                searchTextBox.setHintTextColor(searchTextBox.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Changes caused by collapsing the search view in code are ignored, so they do not
                // reset the filter.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // Refilters only when the text really changed. The adapter's search rebuilds the
                // whole visible list, so repeated identical queries would only redraw it for
                // nothing.
                if (!DownloadUtils.isSameText(query, searchQuery)) {
                    searchQuery = query;
                    colorAdapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameText(query, searchQuery)) {
                    searchQuery = query;
                    colorAdapter.search(searchQuery);
                }
                return true;
            }
        });

        // Opening or closing the search clears a non-empty filter so the full list shows again.
        // Changes made by code are skipped.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    colorAdapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    colorAdapter.search(searchQuery);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Returns the data of the colors as one string
     */
    private String loadThemeData() {
        // Reads the saved color string of the mode being edited. Any exception yields an empty
        // string, which the submit action treats as no theme.
        try {
            return DownloadUtils.getThemePrefs(getApplicationContext()).getString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors");
        } catch (Throwable e) {
        }
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action uses darkTheme to choose which mode it works on. The method returns
        // true for every item, including ones it does not handle.
        final int id = item.getItemId();

        OutputStream out = null;
        switch (id) {
            case (R.id.action_about):
                // Shows the stored details of the current mode: its type, title, author, date and
                // description. Missing values appear as "-".
                String themeDescription = DownloadUtils.getThemeStore(this).getThemeDescription(darkTheme);
                // A description of 30 or more characters is preceded by an extra blank line to
                // separate it from the date.
                new MaterialDialog.Builder(this)
                        .title(R.string.current_theme_details)
                        .content(TextUtils.concat(Html.fromHtml(TextUtils.concat(
                                getString(R.string.type), "<b>: ",
                                getString(darkTheme ? R.string.theme_dark_custom : R.string.theme_light_custom), "</b><br />",
                                getString(R.string.hint_title), "<b>: ",
                                DownloadUtils.orDefault(DownloadUtils.getThemeStore(this).getThemeTitle(darkTheme), "-"), "</b><br />",
                                getString(R.string.author_name), "<b>: ",
                                DownloadUtils.orDefault(DownloadUtils.getThemeStore(this).getThemeAuthor(darkTheme), "-"), "</b><br />",
                                getString(R.string.theme_link)).toString()),
                                DownloadUtils.textOf(": "),
                                DownloadUtils.textOf(DownloadUtils.orDefaultValue(AppUtils.formatDate(this, DownloadUtils.getThemeStore(this).getThemeDate(darkTheme)), "-")),
                                Html.fromHtml(TextUtils.concat((!TextUtils.isEmpty(themeDescription) && themeDescription.length() >= 30 ? "<br /><br />" : "<br />"),
                                        getString(R.string.description), "<b>: ",
                                        DownloadUtils.orDefault(themeDescription, "-")).toString())))
                        .positiveText(getString(R.string.close))
                        .show();
                break;
            case (R.id.action_reset):
                new MaterialDialog.Builder(this)
                        .autoDismiss(true)
                        .title(getString(R.string.confirm))
                        .content(getString(R.string.q_reset_colors))
                        .negativeText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_yes))
                        .onPositive((dialog, which) -> {
                            // themeChanged is cleared because this handler enables and broadcasts
                            // the theme itself, so onDestroy should not do it again. The stored
                            // colors are removed and every row is set back to its built-in
                            // default.
                            themeChanged = false;
                            DownloadUtils.getThemePrefs(getApplicationContext()).remove(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors");
                            DownloadUtils.getThemeStore(getApplicationContext()).setActiveTheme(darkTheme);
                            colorAdapter.resetAll();
                            DownloadUtils.setCustomThemeEnabled(getApplicationContext(), true);
                            AppUtils.notifyThemeChanged(getApplicationContext());
                        })
                        .show();
                break;
            case (R.id.action_export_theme):
                // Both actions open the folder picker with different type extras. The import
                // result is a file path and the export result a directory, as used in
                // onActivityResult.
                startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140), exportRequestCode);
                break;
            case (R.id.action_import_theme):
                startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 114), importRequestCode);
                break;
            case (R.id.action_share_theme):
                try {

                    // Writes the same format as export: Base64 of the mode prefix plus the stored
                    // colors. The file goes to the download directory and is then shared.
                    String fileName = DownloadUtils.getDownloadDirectory() + "/1DM_Theme_" + (darkTheme ? "Dark-" : "Light-") + DownloadUtils.FILE_DATE_FORMAT.format(new Date()) + ".txt";
                    out = new StorageFile(fileName).openOutputStream();
                    out.write(Base64.encode(((darkTheme ? "D~" : "L~") + loadThemeData()).getBytes(), Base64.NO_WRAP));
                    out.flush();
                    // The stream is closed before sharing so the file is complete; the finally
                    // block closes it again, ignoring any error.
                    out.close();
                    DownloadUtils.shareFile(this, getString(R.string.share_theme_title, getThemeLabel(darkTheme, false)), getString(R.string.share_theme_message, "\nhttps://play.google.com/store/apps/details?id=idm.internet.download.manager"), fileName);
                } catch (Exception e) {
                    DownloadUtils.showError(getApplicationContext(), e.getMessage());
                } catch (Throwable e) {
                    DownloadUtils.showError(getApplicationContext(), e.getMessage());
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Throwable e) {
                    }
                }
                break;
            case (R.id.action_submit_theme):
                String colors = loadThemeData();
                // Submitting requires saved colors. Edits that were never saved with the floating
                // button are not part of the submission.
                if (DownloadUtils.isEmpty(colors)) {
                    new MaterialDialog.Builder(this)
                            .autoDismiss(false)
                            .title(getString(R.string.title_error) + "!")
                            .content(getString(R.string.err_theme_missing))
                            .positiveText(getString(R.string.action_ok))
                            .show();
                    break;
                }

                final View view = getLayoutInflater().inflate(R.layout.submit_theme_layout, null, false);
                ((MyTextView) view.findViewById(R.id.note)).setTextColor(DownloadUtils.getPrimaryTextColor(getApplicationContext()));
                final MaterialEditText title = (MaterialEditText) view.findViewById(R.id.title);
                final MaterialEditText desc = (MaterialEditText) view.findViewById(R.id.description);
                final MaterialEditText author = (MaterialEditText) view.findViewById(R.id.author);
                final MaterialEditText email = (MaterialEditText) view.findViewById(R.id.email);
                // autoDismiss(false) keeps the form open while validateAndSubmit shows field
                // errors; SubmitThemeTask closes it after a successful submission.
                new MaterialDialog.Builder(this)
                        .cancelable(false)
                        .autoDismiss(false)
                        .title(getString(R.string.submit_theme) + "!")
                        .customView(view, false)
                        .negativeText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_submit))
                        .onPositive((dialog, which) -> validateAndSubmit(title, desc, author, email, colors, dialog, which))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .show();
                break;
            case (R.id.action_download_theme):

                final View searchView = getLayoutInflater().inflate(R.layout.search_theme_layout, null, false);
                final MaterialEditText search = (MaterialEditText) searchView.findViewById(R.id.search);
                ((MyTextView) searchView.findViewById(R.id.note_theme)).setTextColor(DownloadUtils.getPrimaryTextColor(getApplicationContext()));

                // The search dialog stays open until Cancel or a successful search, which
                // dismisses it from SearchThemesTask.onPostExecute.
                new MaterialDialog.Builder(this)
                        .cancelable(false)
                        .autoDismiss(false)
                        .title(getString(R.string.search_theme) + "!")
                        .customView(searchView, false)
                        .negativeText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.search_hint))
                        .onPositive((dialog, which) -> searchThemes(search, dialog, which))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .show();
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        searchEditText = null;
        // Makes saves, imports and the "show" launch extra take effect in the rest of the app once
        // the screen closes.
        if (themeChanged) {
            DownloadUtils.setCustomThemeEnabled(getApplicationContext(), true);
            AppUtils.notifyThemeChanged(getApplicationContext());
        }
        super.onDestroy();
    }

    public Bitmap getDefaultThumbnail() {
        // The tint is computed on every call but affects only the first bitmap, since the result
        // is cached in defaultThumbnail.
        Integer iconColor = DownloadUtils.getThemeStore(getApplicationContext()).getIconTint();
        if (iconColor == null) {
            iconColor = darkTheme ? ContextCompat.getColor(getApplicationContext(), R.color.icon_dark_theme) : ContextCompat.getColor(getApplicationContext(), R.color.icon_light_theme);
        }
        if (defaultThumbnail == null) {
            // A 48dp rounded image with the text "N/A", shared by every row without a screenshot.
            defaultThumbnail = DrawableUtils.getRoundedTextImage("N/A", Utils.dpToPx(48f), Utils.dpToPx(48f), iconColor, 0);
        }
        return defaultThumbnail;
    }

    /**
     * Holds the reset button, title, description and swatch view of one color row; the click
     * listeners are attached by the adapter.
     */
    private static class ColorViewHolder extends RecyclerView.ViewHolder {
        private final MyTextView reset, name, desc;
        private final View color;

        ColorViewHolder(View itemView) {
            super(itemView);
            reset = (MyTextView) itemView.findViewById(R.id.reset);
            name = (MyTextView) itemView.findViewById(R.id.name);
            desc = (MyTextView) itemView.findViewById(R.id.desc);
            color = itemView.findViewById(R.id.color);
        }
    }

    /**
     * Downloads one theme's preview image with a "download_image" request. It shows the image in a
     * dialog and recycles the bitmap when that dialog closes.
     */
    private class PreviewThemeTask extends BackgroundTask<Void> {
        private int themeId;
        private Bitmap preview;
        private MaterialDialog progressDialog;
        private MaterialDialog.Builder progressBuilder;
        private String errorMessage;

        private PreviewThemeTask(int themeId) {
            this.themeId = themeId;


            progressBuilder = new MaterialDialog.Builder(ColorSelection.this)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.downloading))
                    .content(getString(R.string.please_wait));
        }

        @Override
        public void onPreExecute() {
            progressDialog = progressBuilder.show();
        }

        @Override
        public Void doInBackground() {

            try {
                HttpConnection httpConnection = null;
                try {
                    Map<String, String> map = new HashMap<>(4);
                    map.put("transaction", "download_image");
                    map.put("id", String.valueOf(themeId));
                    map.put("did", DownloadUtils.getDeviceId(ColorSelection.this));
                    HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder()
                            .url(new URL("https://themes.example/theme"));
                    httpRequestBuilder.header("Accept-Encoding", "gzip, deflate");
                    httpRequestBuilder.header("CONNECT_TIMEOUT", "60000");
                    httpRequestBuilder.header("READ_TIMEOUT", "60000");
                    httpRequestBuilder.post(ByteMessage.fromString(PayloadType.parse("application/json"), DownloadUtils.getGson().toJson(map)));
                    map.clear();
                    HttpCall httpCall = DownloadUtils.getHttpClient(DownloadUtils.getThemeStore(getApplicationContext()).getHttpConfig()).newCall(httpRequestBuilder.build());
                    httpConnection = httpCall.execute();
                    if (httpConnection.getResponseCode() != 200) {
                        throw new RuntimeException("Failed : HTTP error code : " + httpConnection.getResponseCode());
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {

                        output.append(line).append("\n");
                    }
                    try {
                        // The response body is read as Base64 text of an encoded image. Decoding
                        // failures are swallowed and leave preview null, which onPostExecute
                        // reports as a missing preview.
                        byte[] bytes = Base64.decode(output.toString().trim().getBytes(), Base64.NO_WRAP);
                        preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Throwable e2) {
                    }
                    output.setLength(0);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                } finally {
                    DownloadUtils.closeQuietly(httpConnection);
                }
            } catch (Throwable e) {
                errorMessage = e.getMessage();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            // A missing image overrides any earlier error message, so the user always sees the
            // preview-not-found text in that case.
            if (preview == null) {
                errorMessage = getString(R.string.preview_not_found);
            }
            if (!DownloadUtils.isEmpty(errorMessage)) {

                new MaterialDialog.Builder(ColorSelection.this)
                        .autoDismiss(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(errorMessage)
                        .positiveText(getString(R.string.action_ok))
                        .show();
            } else {
                final View view = getLayoutInflater().inflate(R.layout.image_preview, null, false);
                final ImageView imageView = view.findViewById(R.id.preview);
                imageView.setImageBitmap(preview);

                // The bitmap is recycled and cleared in the dismiss listener, once the ImageView
                // no longer displays it.
                new MaterialDialog.Builder(ColorSelection.this)
                        .autoDismiss(false)
                        .customView(view, false)
                        .positiveText(getString(R.string.close))
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                try {
                                    if (preview != null) {
                                        preview.recycle();
                                        preview = null;
                                    }
                                } catch (Throwable e1) {
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Submits the saved colors of the current mode to the theme server, together with a screenshot
     * of this screen. On the UI thread it swaps in the saved colors for the capture and restores
     * the user's rows afterward. It returns the new theme's link, or null when no usable id came
     * back.
     */
    private class SubmitThemeTask extends BackgroundTask<String> {

        private MaterialDialog parentDialog, progressDialog;
        private String title, description, author, email, errorMessage, themeData, screenshotBase64;
        private Bitmap screenshot;
        /**
         * Holds the same CustomColor objects the adapter showed, changed flags included, so
         * unsaved edits come back after the screenshot.
         */
        private List<CustomColor> savedColors = new ArrayList<>();
        private MaterialDialog.Builder progressBuilder;
        private boolean dark;

        private SubmitThemeTask(MaterialDialog dialog, String data, String title, String desc, String author, String email, boolean dark) {
            this.title = title;
            this.parentDialog = dialog;
            this.themeData = data;
            this.description = desc;
            this.author = author;
            this.email = email;
            this.dark = dark;

            progressBuilder = new MaterialDialog.Builder(ColorSelection.this)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.submitting))
                    .content(getString(R.string.please_wait));
        }

        private void copyLinkAction(String link, MaterialDialog dialog, DialogAction which) {
            if (DownloadUtils.copyToClipboard(ColorSelection.this, link)) {
                DownloadUtils.showSuccess(ColorSelection.this, getString(R.string.message_link_copied));
            } else {
                DownloadUtils.showError(ColorSelection.this, getString(R.string.unable_to_copy_text));
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog = progressBuilder.show();
            // save current colors
            for (int i = 0; i < colorAdapter.allItems.size(); i++) {
                savedColors.add(colorAdapter.allItems.get(i));
            }
            // reload the stored colors for the screenshot
            colorAdapter.replace(buildColorList());
        }

        @Override
        public void onPostExecute(final String result) {
            progressDialog.dismiss();
            // restore colors
            colorAdapter.replace(savedColors);
            // replace shows every row, so the previous search filter is applied again.
            colorAdapter.search(searchQuery);

            // release colors
            savedColors.clear();
            // On error the form dialog stays open for another attempt. On success it is closed and
            // the link, if any, is offered for copying.
            if (!DownloadUtils.isEmpty(errorMessage)) {

                new MaterialDialog.Builder(ColorSelection.this)
                        .autoDismiss(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(errorMessage)
                        .positiveText(getString(R.string.action_ok))
                        .show();
            } else {
                parentDialog.dismiss();
                // Without a link only the success text is shown, and the copy button is hidden by
                // passing a null label.
                final CharSequence message = TextUtils.isEmpty(result) ? getString(R.string.submit_theme_success) :
                        TextUtils.concat(getString(R.string.submit_theme_success), "\n\n",
                                getString(R.string.theme_link), " - ", result);
                new MaterialDialog.Builder(ColorSelection.this)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .title(getString(R.string.information))
                        .content(message)
                        .neutralText(TextUtils.isEmpty(result) ? null : getString(R.string.dialog_copy_link))
                        .positiveText(getString(R.string.action_ok))
                        .onPositive((dialog, which) -> dialog.dismiss())
                        .onNeutral((dialog, which) -> copyLinkAction(result, dialog, which))
                        .show();
            }
        }

        /**
         * Runs on the UI thread through View.post. The drawing cache is copied into a new bitmap
         * before the cache is turned off. The flag is set even when capture fails, so the waiting
         * thread can continue without a screenshot.
         */
        private void captureView(View rootView, AtomicBoolean screenCaptured) {
            try {
                rootView.setDrawingCacheEnabled(true);
                screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);
            } catch (Throwable e) {
            }
            screenCaptured.set(true);
        }

        @Override
        public String doInBackground() {
            String transactionId = null;
            try {
                // The 2 s pause gives the list, reloaded in onPreExecute, time to redraw before it
                // is captured.
                SystemClock.sleep(2000);
                final AtomicBoolean screenCaptured = new AtomicBoolean(false);
                try {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                    // Drawing must happen on the UI thread, so the capture is posted there while
                    // this thread waits on screenCaptured.
                    rootView.post(() -> {
                        captureView(rootView, screenCaptured);
                    });
                } catch (Throwable e) {
                    // If the capture cannot even be scheduled, the flag is set at once so the loop
                    // below does not wait for nothing.
                    screenCaptured.set(true);
                }
                // Waits at most 50 × 200 ms = 10 s. After the flag is set, the remaining passes
                // finish at once without sleeping.
                int waitCount = 0;
                while (waitCount < 50) {
                    try {
                        if (!screenCaptured.get()) {
                            SystemClock.sleep(200);
                        }
                    } catch (Throwable e) {
                    }
                    waitCount++;
                }
                try {
                    if (screenshot != null) {
                        final ByteArrayOutputStream bamboutput = new ByteArrayOutputStream();
                        // Encodes at JPEG quality 100. The bitmap is recycled right after, and
                        // only the Base64 text is kept for the request.
                        screenshot.compress(Bitmap.CompressFormat.JPEG, 100, bamboutput);
                        screenshot.recycle();
                        screenshot = null;
                        screenshotBase64 = Base64.encodeToString(bamboutput.toByteArray(), Base64.NO_WRAP);
                    }
                } catch (Throwable e) {
                    try {
                        if (screenshot != null) {
                            screenshot.recycle();
                        }
                    } catch (Throwable e1) {
                    }
                } finally {
                    try {
                        if (screenshot != null) {
                            screenshot.recycle();
                        }
                    } catch (Throwable e) {
                    }
                    screenshot = null;
                }
                HttpConnection connection = null;
                try {
                    // The request carries the form fields, the mode as 1 or 0, the color string,
                    // the screenshot, which may be null, and the device id.
                    ThemeSubmission theme = new ThemeSubmission("submit", title, description, author, email, dark ? 1 : 0, themeData, screenshotBase64, DownloadUtils.getDeviceId(ColorSelection.this));
                    HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder()
                            .url(new URL("https://themes.example/theme"));
                    httpRequestBuilder.header("Accept-Encoding", "gzip, deflate");
                    httpRequestBuilder.header("CONNECT_TIMEOUT", "60000");
                    httpRequestBuilder.header("READ_TIMEOUT", "60000");
                    httpRequestBuilder.post(ByteMessage.fromString(PayloadType.parse("application/json"), DownloadUtils.getGson().toJson(theme)));
                    HttpCall call = DownloadUtils.getHttpClient(DownloadUtils.getThemeStore(getApplicationContext()).getHttpConfig()).newCall(httpRequestBuilder.build());
                    connection = call.execute();
                    if (connection.getResponseCode() != 200) {
                        throw new RuntimeException("Failed : HTTP error code : " + connection.getResponseCode());
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    String response = output.toString().trim();
                    // Success is detected by a case-insensitive "submit_success" anywhere in the
                    // response. Any other body is shown to the user as the error text.
                    if (!response.toLowerCase().contains("submit_success")) {
                        errorMessage = response;
                    } else {
                        // an unreadable id only leaves the link out
                        long themeId = 0;
                        try {
                            JSONObject object = new JSONObject(response);
                            String id = object.getString("id");
                            // The id comes from the response JSON's "id" field through
                            // DownloadUtils.parseId.
                            themeId = DownloadUtils.parseId(id);
                        } catch (Throwable e) {
                        }
                        // A positive id produces the link, and the submitted colors become the
                        // current mode's stored theme. The author is recorded with " (You)"
                        // appended.
                        if (themeId > 0) {
                            transactionId = "https://themes.example/theme/id/" + themeId;
                            try {
                                DownloadUtils.getThemePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", themeData);
                                DownloadUtils.getThemeStore(getApplicationContext()).saveTheme(title, author + " (You)", description, transactionId, darkTheme, true);
                                DownloadUtils.setCustomThemeEnabled(getApplicationContext(), true);
                            } catch (Throwable e) {

                            }
                        }
                    }
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                } finally {
                    DownloadUtils.closeQuietly(connection);
                }
            } catch (Throwable e) {
                errorMessage = e.getMessage();
            } finally {
                if (screenshotBase64 != null) {
                    // The Base64 screenshot can be large, so the task drops it once the request is
                    // finished.
                    screenshotBase64 = null;
                }
            }
            // The link reaches onPostExecute as its argument; null means no link to show.
            return transactionId;
        }
    }

    /**
     * Keeps two lists: allItems, every color row in build order, and visibleItems, the rows
     * matching the search. Picker results, resets and the saved string all act on the same
     * CustomColor objects, so an edit made while filtered stays in allItems.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {

        private final List<CustomColor> visibleItems;
        private final List<CustomColor> allItems;

        private ColorAdapter(List<CustomColor> itemList) {
            // The visible list is the caller's list itself, while allItems is a copy. search and
            // replace clear and refill both lists in place.
            this.visibleItems = itemList;
            allItems = new ArrayList<>(itemList);
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are attached once per holder and read the adapter position at click time,
            // so they stay correct after rows are filtered or replaced.
            final ColorViewHolder holder = new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_selection_row, parent, false));
            holder.itemView.setOnClickListener(view -> onColorClick(holder, view));
            holder.reset.setOnClickListener(view -> onResetClick(holder, view));
            return holder;
        }

        private void onResetClick(ColorViewHolder holder, View view) {
            int position = holder.getAdapterPosition();
            // A negative position means the holder is no longer bound to an item, for example
            // during a removal, so the click is ignored.
            if (position < 0) {
                return;
            }
            CustomColor item = visibleItems.get(position);
            // The built-in default comes back, and the row is marked unchanged so
            // buildCustomThemeString leaves it out. Saving afterwards drops any stored value for
            // that id.
            item.setColor(resolveColor(item.getId(), true)).setChanged(false);
            notifyItemChanged(position);
        }

        /**
         * Replaces all items with the given list
         */
        void replace(List<CustomColor> data) {
            // Removes everything and then inserts the new rows, telling the RecyclerView about
            // both steps. The old size is read before the lists are cleared.
            int count = visibleItems.size();
            allItems.clear();
            visibleItems.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }

            if (data != null && data.size() > 0) {
                allItems.addAll(data);
                visibleItems.addAll(data);
                notifyItemRangeInserted(0, data.size());
            }
            // The empty label follows the new data; the search filter is not applied here, which
            // is why SubmitThemeTask calls search afterward.
            setVisibility(noRecordView, data.size() == 0 ? View.VISIBLE : View.GONE);
        }

        private void onColorClick(ColorViewHolder holder, View view) {
            final int position = holder.getAdapterPosition();
            if (position < 0) {
                return;
            }
            // The dialog id is set to the color id, so onColorSelected can find the row even if
            // the list order changes before the picker closes.
            final CustomColor item = visibleItems.get(position);
            // the background color (id 3) is picked without alpha
            ColorPickerDialog.newBuilder()
                    .setDialogId(item.getId())
                    .setShowAlphaSlider(item.getId() != 3)
                    .setColor(item.getColor())
                    .show(ColorSelection.this);
            // Closes the keyboard from the toolbar search, if any, so it does not cover the picker
            // dialog.
            try {
                if (searchEditText != null) {
                    searchEditText.clearFocus();
                    AppUtils.hideKeyboard(searchEditText);
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Filters the list of colors
         *
         * @param query query
         */
        void search(String query) {
            // Rebuilds visibleItems from allItems: the whole list for an empty query, otherwise
            // the matching rows in their original order. The RecyclerView gets a full remove
            // followed by a full insert.
            int count = visibleItems.size();
            visibleItems.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (TextUtils.isEmpty(query)) {
                visibleItems.addAll(allItems);
            } else {
                // Matching is case-insensitive on title, keywords, description or group. For
                // example the query "Tab" becomes "tab" and keeps every row where any of those
                // four fields contains "tab".
                query = query.toLowerCase();
                List<CustomColor> filtered = new ArrayList<>(allItems.size());
                for (CustomColor color : allItems) {
                    if ((color.getTitle() != null && color.getTitle().toLowerCase().contains(query)) ||
                            (color.getKeywords() != null && color.getKeywords().toLowerCase().contains(query)) ||
                            (color.getDescription() != null && color.getDescription().toLowerCase().contains(query)) ||
                            (color.getGroup() != null && color.getGroup().toLowerCase().contains(query))) {
                        filtered.add(color);
                    }
                }
                visibleItems.addAll(filtered);
                filtered.clear();
            }

            if (visibleItems.size() > 0) {
                notifyItemRangeInserted(0, visibleItems.size());
            }
            setVisibility(noRecordView, visibleItems.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Scans only the visible rows and stops at the first id match. The matching object is also
         * in allItems, so the saved string includes the edit.
         */
        void updateColor(int colorId, int color) {
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i).getId() == colorId) {
                    visibleItems.get(i).setColor(color).setChanged(true);
                    notifyItemChanged(i);
                    return;
                }
            }
        }

        /**
         * Resets every color to its default value
         */
        void resetAll() {
            // Resets all rows, including those hidden by the search. resolveColor with the
            // background (id 3) runs before disabled text (id 22), so id 22's blended default uses
            // the default background.
            try {
                // update color values
                for (int i = 0; i < allItems.size(); i++) {
                    allItems.get(i).setColor(resolveColor(allItems.get(i).getId(), true)).setChanged(false);
                }
                notifyDataSetChanged();
            } catch (Throwable e) {
            }
        }

        @Override
        public void onBindViewHolder(final ColorViewHolder holder, int position) {
            final CustomColor item = visibleItems.get(position);
            holder.name.setText(item.getTitle());
            holder.desc.setText(item.getDescription());
            // Each bind builds a new swatch drawable, so its outline follows windowBackgroundColor
            // as it is at that moment.
            holder.color.setBackgroundDrawable(createSwatchDrawable(item.getColor()));
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        /**
         * Joins the changed rows as "color_<id>:<color>" separated by commas, in build order, with
         * each color written as a signed ARGB int. For example toolbar text (id 2) set to white
         * and address bar progress (id 37) set to red give "color_2:-1,color_37:-65536". No
         * changes give an empty string.
         */
        String buildCustomThemeString() {
            StringBuilder spec = new StringBuilder();
            for (int i = 0; i < allItems.size(); i++) {
                CustomColor color = allItems.get(i);
                if (color.isChanged()) {
                    if (spec.length() > 0) {
                        spec.append(",");
                    }
                    spec.append("color_").append(color.getId()).append(":").append(color.getColor());
                }
            }
            return spec.toString();
        }

        /**
         * Returns color at specified position
         *
         * @param position position of the color
         * @return color
         */
        CustomColor getItem(int position) {
            // Indexes the visible list, so positions refer to the filtered rows rather than to
            // allItems.
            return visibleItems.get(position);
        }
    }
}
