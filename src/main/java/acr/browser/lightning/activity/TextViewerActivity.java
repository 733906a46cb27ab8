/*
 * Shows a block of text (page source by default) handed over through DataHolder, with options to
 * wrap lines, change the text size, save the text to a folder, and search it with highlighting.
 * onCreate reads the title, wrap flag and text from DataHolder and picks a wrapping or
 * non-wrapping layout; toggling wrap writes these values back and recreates the activity.
 * SearchActionView callbacks are forwarded to the inner QueryTextListener. It compiles the query
 * as a case-insensitive regex, records every match start, and moves one pair of highlight spans
 * from match to match while scrolling to it. Saving launches FolderPicker with request code 123
 * and writes the text to a file in onActivityResult.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.view.SearchActionView;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DialogTask;
import app.download.DownloadUtils;
import app.download.StorageFile;

import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.adm.lite.R;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewerActivity extends MyAppCompatActivity implements SearchActionView.Callback {

    /**
     * Shown in the toolbar, used to build the saved file name, and passed back through DataHolder
     * when the wrap toggle recreates the activity.
     */
    private String title;
    private Toolbar toolbar;
    private TextView textView;
    private SearchActionView searchActionView;
    /**
     * Selects the layout in onCreate; the wrapping layout may lack the horizontal scroll view,
     * which is why scrollViewHorizontal is null-checked everywhere.
     */
    private boolean wrap = false;
    /**
     * Index from 0 to 5 fed to getTextSize, starting at 1 (14f); it is not saved to DataHolder, so
     * a wrap toggle resets it to 1.
     */
    private int mTextSize = 1;
    private final QueryTextListener mQueryTextListener = new QueryTextListener();
    private NestedScrollView scrollView;
    private HorizontalScrollView scrollViewHorizontal;

    /**
     * Builds the save name from the cleaned title plus ".html"; when cleaning leaves nothing, the
     * name falls back to the page_source string, an underscore and the current epoch millis, e.g.
     * "<page_source>_1700000000000.html".
     */
    private String getFileName() {
        String fileName = DownloadUtils.sanitizeFileName(DownloadUtils.removeInvalidChars(this.title));
        if (DownloadUtils.isEmpty(fileName)) {
            return getString(R.string.page_source) + "_" + System.currentTimeMillis() + ".html";
        } else {
            return fileName + ".html";
        }
    }

    private void setNavigationIcon() {
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
    }

    /**
     * While search is active, the back arrow is removed and only the search view child of the
     * toolbar stays visible; collapsing reverses this and restores the arrow.
     */
    private void toggleToolbarSearchLayout(boolean active) {
        if (active) {
            toolbar.setNavigationIcon(null);
        } else {
            setNavigationIcon();
        }

        for (int i = 0; i < this.toolbar.getChildCount(); i++) {
            View view = this.toolbar.getChildAt(i);

            if (view.getId() == R.id.search_actionview) {
                MyAppCompatActivity.setVisibility(view, active ? View.VISIBLE : View.GONE);
            } else {
                MyAppCompatActivity.setVisibility(view, active ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code used when the save item launches FolderPicker; the chosen folder
        // path comes back in the "result" extra.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            final String result = data.getStringExtra("result");
            if (DownloadUtils.isEmpty(result))
                return;

            // The background step creates and writes the file, then onPostExecute reports the
            // outcome; the two fields carry the file and the error from one step to the other.
            new DialogTask(this) {

                public StorageFile dest;
                // Starts as a generic message and is set to null only after the write succeeds, so
                // any exception before that point leaves a message to show.
                public String error = getString(R.string.some_error_occurred_try_again);

                @Override
                public Void doInBackground() {
                    OutputStream outputStream = null;
                    try {
                        dest = new StorageFile(result, getFileName());
                        outputStream = dest.openOutputStream();
                        // getBytes with no argument encodes using the platform default charset.
                        outputStream.write(textView.getText().toString().getBytes());
                        outputStream.flush();
                        outputStream.close();
                        error = null;
                    } catch (Throwable e) {
                        // Prefers the exception's own message; if it has none, names the target
                        // path when the file object was already built, otherwise uses the generic
                        // message.
                        error = DownloadUtils.isEmpty(e.getMessage())
                                ? dest != null ? getString(R.string.err_save_source_code, "\"" + dest.getPath() + "\"") : getString(R.string.some_error_occurred_try_again)
                                : e.getMessage();
                    } finally {
                        // Closes the stream even when the write or flush throws before the
                        // explicit close.
                        DownloadUtils.closeQuietly(outputStream);
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void value) {
                    super.onPostExecute(value);
                    if (DownloadUtils.isEmpty(error)) {
                        // autoDismiss(false) keeps the dialog open after Share or Open, so only
                        // Close dismisses it.
                        new MaterialDialog.Builder(TextViewerActivity.this).title(R.string.information).autoDismiss(false).content(getBoldString(R.string.source_code_saved_at_location, new CharSequence[]{"\"" + dest.getPath() + "\""})).positiveText(R.string.action_share).negativeText(R.string.close).neutralText(R.string.action_open).onNeutral((materialDialog1, dialogAction1) -> {
                            try {
                                DownloadUtils.openFile(TextViewerActivity.this, dest.getPath());
                            } catch (Throwable error1) {
                                DownloadUtils.showToast(getApplicationContext(), error1.getMessage());
                            }
                        }).onPositive((materialDialog1, dialogAction1) -> {
                            try {
                                DownloadUtils.shareFile(TextViewerActivity.this, getString(R.string.action_share), null, dest.getPath());
                            } catch (Throwable error1) {
                                DownloadUtils.showToast(getApplicationContext(), error1.getMessage());
                            }
                        }).onNegative((materialDialog1, dialogAction1) -> materialDialog1.dismiss()).show();
                    } else {
                        DownloadUtils.showToast(getApplicationContext(), error);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar and leaves the activity only when no search is
        // showing.
        if (searchActionView.getVisibility() == View.VISIBLE) {
            searchActionView.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isToolbarBackgroundWhite() {
        return false;
    }

    @Override
    public void onCollapse(SearchActionView search_bar) {
        toggleToolbarSearchLayout(false);
        mQueryTextListener.clearHighlight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys are written back by the wrap toggle in onOptionsItemSelected before recreate;
        // a missing wrap flag counts as false.
        Boolean wrapObject = (Boolean) DataHolder.getInstance().retrieve("extra_wrap_flag");
        title = (String) DataHolder.getInstance().retrieve("extra_title");

        wrap = wrapObject != null && wrapObject;

        if (wrap) {
            setContentView(R.layout.wrap);
        } else {
            setContentView(R.layout.non_wrap);
        }

        toolbar = findViewById(R.id.toolbar);
        searchActionView = findViewById(R.id.search_actionview);
        textView = findViewById(R.id.text);
        scrollView = findViewById(R.id.vscroll);
        scrollViewHorizontal = findViewById(R.id.hscroll);

        // Applies the starting size index to the text view, before any change from the size
        // dialog.
        textView.setTextSize(getTextSize(mTextSize));

        if (DownloadUtils.isEmpty(title)) {
            toolbar.setTitle(getString(R.string.page_source));
        } else {
            toolbar.setTitle(title);
        }

        // Failures from setSupportActionBar are ignored, and the navigation icon and click handler
        // are set on the toolbar either way.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        setNavigationIcon();
        toolbar.setNavigationOnClickListener(view -> {
            try {
                finish();
            } catch (Exception ignored) {
            }
        });

        searchActionView.setCallback(this);

        String html = (String) DataHolder.getInstance().retrieve("extra_html");
        // SPANNABLE buffer type makes getText return a spannable, which QueryTextListener casts to
        // SpannableString to add and remove highlight spans.
        textView.setText(html, TextView.BufferType.SPANNABLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_text_viewer, menu);

        MenuItem search = menu.findItem(R.id.action_search);

        // Tints the search icon only when the settings hold a colour; otherwise it keeps its
        // default look.
        Integer iconColor = DownloadUtils.getSettings(getApplicationContext()).getIconColor();
        if (iconColor != null) {
            AppUtils.setIconTint(search, iconColor, true);
        }

        MenuItem wrap3 = menu.findItem(R.id.wrap);
        // Checks the wrap item to match the layout chosen in onCreate.
        if (wrap3 != null)
            wrap3.setChecked(wrap);

        return true;
    }

    @Override
    public void onExpand(SearchActionView search_bar) {
        toggleToolbarSearchLayout(true);
        mQueryTextListener.clearHighlight();
    }

    @Override
    public void onNext(SearchActionView search_bar, String text) {
        this.mQueryTextListener.onQueryTextNext(text, search_bar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            searchActionView.show();
        } else if (item.getItemId() == R.id.save) {
            // Request code 123 ties the folder picker's result to the save handler in
            // onActivityResult.
            startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140), 123);
        } else if (item.getItemId() == R.id.wrap) {
            // Flips the check, saves the new flag, title and plain text to DataHolder, then
            // recreates so onCreate inflates the other layout; toString drops any search highlight
            // spans.
            item.setChecked(!item.isChecked());
            DataHolder.getInstance().save("extra_wrap_flag", item.isChecked());
            DataHolder.getInstance().save("extra_title", title);
            DataHolder.getInstance().save("extra_html", textView.getText().toString());
            recreate();
        } else if (item.getItemId() == R.id.text_size) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this).cancelable(false);

            View view = getLayoutInflater().inflate(R.layout.seek_layout, null);
            SeekBar seekBar = view.findViewById(R.id.text_size_seekbar);
            // Progress 0 to 5 matches the indices getTextSize handles; each move resizes the text
            // at once, and the dialog has only an OK button and cannot be cancelled.
            seekBar.setMax(5);
            seekBar.setProgress(mTextSize);
            builder.customView(view, false);

            builder.title(getString(R.string.size));
            builder.positiveText(getString(R.string.action_ok));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mTextSize = progress;
                    textView.setTextSize(getTextSize(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            builder.show();
        }
        return true;
    }

    @Override
    public void onPrevious(SearchActionView search_bar, String text) {
        this.mQueryTextListener.onQueryTextPrevious(text, search_bar);
    }

    @Override
    public void onQueryTextChange(SearchActionView search_bar, String text) {
        this.mQueryTextListener.onQueryTextChange(text, search_bar);
    }

    @Override
    public void onQueryTextSubmit(SearchActionView search_bar, String text) {
        // Submitting behaves exactly like pressing next.
        this.mQueryTextListener.onQueryTextNext(text, search_bar);
    }

    private static final float XSMALL = 10f;
    private static final float SMALL = 14f;
    private static final float MEDIUM = 18f;
    private static final float LARGE = 22f;
    private static final float XLARGE = 26f;
    private static final float XXLARGE = 30f;
    /**
     * Maps indices 0 to 5 to 10, 14, 18, 22, 26 and 30 sp; any other value, e.g. -1 or 6, falls to
     * the default and gives 18 like index 2.
     */
    private static float getTextSize(int mTextSize) {
        switch (mTextSize) {
            case 1:
                return SMALL;
            case 2:
            default:
                return MEDIUM;
            case 3:
                return LARGE;
            case 4:
                return XLARGE;
            case 5:
                return XXLARGE;
            case 0:
                return XSMALL;
        }
    }

    /**
     * Holds the search state: a matcher positioned at the current match, the start offsets of all
     * matches, and currentPosition, the 1-based number shown in the counter as "current/total".
     * found is set once a query has at least one match.
     */
    public class QueryTextListener {

        private SpannableString editable;
        /**
         * Viewport sizes captured on each query change; scrolling puts the match baseline a third
         * of the way down and centres the match end horizontally.
         */
        private int height;
        private int width;
        private final BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.YELLOW);
        private final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
        private Matcher matcher;
        private boolean found = false;
        private final List<Integer> totalFoundIndex = new ArrayList<>();
        private int currentPosition = 0;

        private QueryTextListener() {
        }

        /**
         * Resets the matcher, match list and position, and removes both highlight spans; any
         * exception, such as a failed cast, is swallowed.
         */
        public void clearHighlight() {
            found = false;
            try {
                if (matcher != null) {
                    matcher.reset();
                    matcher = null;
                }
                totalFoundIndex.clear();
                currentPosition = 0;
                editable = (SpannableString) textView.getText();
                editable.removeSpan(backgroundColorSpan);
                editable.removeSpan(foregroundColorSpan);
            } catch (Throwable ignored) {
            }
        }

        public boolean onQueryTextChange(String newText, final SearchActionView view) {
            height = scrollView.getHeight();
            width = scrollViewHorizontal != null ? scrollViewHorizontal.getWidth() : 0;
            editable = (SpannableString) textView.getText();
            String text = textView.getText().toString();
            // Clears old state after the new spannable is read, so the spans are removed from the
            // current text.
            clearHighlight();
            if (TextUtils.isEmpty(newText)) {
                view.setCounterText(null);
                view.enableNextPrevious(false);
                return false;
            }
            try {
                // The query is treated as a regex; an invalid pattern returns false with matcher
                // left null, so a later next shows the red 0/0 counter.
                Pattern pattern = Pattern.compile(newText, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(text);
            } catch (Throwable ignored) {
                return false;
            }
            totalFoundIndex.clear();
            currentPosition = 0;
            // First pass only counts matches; find(0) then resets the matcher onto the first
            // match, so later find() calls in onQueryTextNext go on from there. For "ab" in "ab ab
            // ab" the list is [0, 3, 6] and the counter reads 1/3.
            while (matcher.find()) {
                totalFoundIndex.add(matcher.start());
            }
            // Next and previous are enabled only when there are at least two matches.
            view.enableNextPrevious(totalFoundIndex.size() > 1);
            if (matcher.find(0)) {
                found = true;
                currentPosition = currentPosition + 1;
                view.setCounterText(TextUtils.concat(String.valueOf(currentPosition), "/", String.valueOf(totalFoundIndex.size())));
                int index = matcher.start();
                // With no layout yet, the counter already shows 1/N but no scrolling or
                // highlighting happens.
                if (textView.getLayout() == null) {
                    return false;
                }
                int line = textView.getLayout().getLineForOffset(index);
                int y = textView.getLayout().getLineBaseline(line);
                if (scrollViewHorizontal != null) {
                    float x = textView.getLayout().getPrimaryHorizontal(matcher.end());
                    scrollViewHorizontal.scrollTo((int) x - width / 2, 0);
                }
                // The scroll is posted after 50 ms; with a baseline at 900 px and a 600 px tall
                // view it scrolls to 700.
                scrollView.postDelayed(() -> scrollView.scrollTo(0, y - height / 3), 50);
                // Setting a span that is already attached moves it, so only one match is
                // highlighted at a time.
                editable.setSpan(backgroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(foregroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                clearHighlight();
                view.setCounterText(DownloadUtils.getColoredString("0/0", ContextCompat.getColor(TextViewerActivity.this, R.color.failureColor)));
            }
            return true;
        }

        public boolean onQueryTextNext(String query, final SearchActionView view) {
            if (TextUtils.isEmpty(query)) {
                clearHighlight();
                return false;
            } else if (matcher != null && matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                int line = textView.getLayout().getLineForOffset(start);
                int y = textView.getLayout().getLineBaseline(line);
                if (scrollViewHorizontal != null) {
                    float x = textView.getLayout().getPrimaryHorizontal(matcher.end());
                    scrollViewHorizontal.scrollTo((int) x - width / 2, 0);
                }
                scrollView.postDelayed(() -> scrollView.scrollTo(0, y - height / 3), 50);
                editable.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentPosition = currentPosition + 1;
                view.setCounterText(TextUtils.concat(String.valueOf(currentPosition), "/", String.valueOf(totalFoundIndex.size())));
                return true;
            } else if (!found) {
                clearHighlight();
                view.setCounterText(DownloadUtils.getColoredString("0/0", ContextCompat.getColor(TextViewerActivity.this, R.color.failureColor)));
                return true;
            } else {
                // past the last match: search again from the start
                onQueryTextChange(query, view);
                return true;
            }
        }

        public boolean onQueryTextPrevious(String query, final SearchActionView view) {
            // Needs a query and matches from a prior onQueryTextChange; otherwise it clears
            // everything.
            if (TextUtils.isEmpty(query) || totalFoundIndex.size() == 0 || matcher == null) {
                clearHighlight();
                return false;
            }
            int index;
            // currentPosition is 1-based, so the previous match sits at list index currentPosition
            // - 2 and the +1 below restores the counter. Showing 3/5 gives index 1 and then "2/5";
            // showing 1/5 wraps to index 4 and "5/5".
            if (currentPosition > totalFoundIndex.size()) {
                currentPosition = 0;
                index = totalFoundIndex.get(currentPosition);
            } else if (currentPosition < 2) {
                currentPosition = totalFoundIndex.size() - 1;
                index = totalFoundIndex.get(currentPosition);
            } else {
                currentPosition = currentPosition - 2;
                index = totalFoundIndex.get(currentPosition);
            }
            // find(int) resets the matcher and searches from one character before the stored
            // start, finding that match again and leaving the matcher there so a following next
            // continues forward; max guards a match at offset 0.
            if (matcher.find(Math.max(0, (index - 1)))) {
                int start = matcher.start();
                int end = matcher.end();
                int line = textView.getLayout().getLineForOffset(start);
                int y = textView.getLayout().getLineBaseline(line);
                if (scrollViewHorizontal != null) {
                    float x = textView.getLayout().getPrimaryHorizontal(matcher.end());
                    scrollViewHorizontal.scrollTo((int) x - width / 2, 0);
                }
                scrollView.postDelayed(() -> scrollView.scrollTo(0, y - height / 3), 50);
                editable.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentPosition = currentPosition + 1;
                view.setCounterText(TextUtils.concat(String.valueOf(currentPosition), "/", String.valueOf(totalFoundIndex.size())));
                return true;
            } else if (!found) {
                clearHighlight();
                view.setCounterText(DownloadUtils.getColoredString("0/0", ContextCompat.getColor(TextViewerActivity.this, R.color.failureColor)));
            } else {
                // If the stored offset no longer yields a match after a successful search, the
                // query is rerun from the start.
                onQueryTextChange(query, view);
            }
            return true;
        }
    }
}
