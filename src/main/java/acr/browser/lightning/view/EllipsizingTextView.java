/*
 * Shrinks its text to a line limit and appends a colored ellipsis label for "more", or for "less"
 * when the text is shown past its XML limit. The untruncated text is kept in fullText, which
 * onTextChanged captures only for changes that resetText did not make. Line-limit, size and
 * padding changes mark the view stale, and the next onDraw re-measures with StaticLayout and calls
 * setText. Listeners keyed by string are told after each recompute whether truncation was needed
 * and whether it was done. A maxLines of Integer.MAX_VALUE means filling as many whole lines as
 * the height allows.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.ETextView;

import idm.internet.download.manager.adm.lite.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EllipsizingTextView extends ETextView {
    /**
     * Matches a trailing run of periods, commas, ellipses, semicolons, colons and whitespace,
     * which is removed before the label so that "end, " becomes "end" followed by the label.
     */
    private final Pattern DEFAULT_END_PUNCTUATION = Pattern.compile("[.,…;:\\s]*$", Pattern.DOTALL);
    private final ConcurrentHashMap<String, EllipsizeListener> ellipsizeListeners = new ConcurrentHashMap<>();
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;
    private boolean enableLess = false;
    private boolean ellipsizeNeeded = true;
    private boolean isEllipsized;
    private boolean isStale;
    private boolean programmaticChange;
    /**
     * The limit read from XML. setMaxLines never changes it afterwards, so it marks where an
     * expanded text earns the "less" label.
     */
    private int maxLinesInternal = Integer.MAX_VALUE;
    private int maxLines;
    private CharSequence fullText;
    private Pattern endPunctuationPattern;
    /**
     * Built on first use and cached: an uncolored "…" followed by the lowercased label in the
     * ellipsis color.
     */
    private CharSequence ELLIPSIS_TEXT_MORE;
    private CharSequence ELLIPSIS_TEXT_LESS;

    public EllipsizingTextView(Context context) {
        super(context);
        init(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private Layout createWorkingLayout(CharSequence workingText) {
        // Measures at the current content width with the view's paint and line spacing, so line
        // counts match what the view draws.
        int textWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return new StaticLayout(workingText, getPaint(),
                textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false);
    }

    private CharSequence getEllipsisStringLess() {
        if (ELLIPSIS_TEXT_LESS == null) {
            Spannable spannable = new SpannableString(getEllipsizedTextLess());
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.ellipsistextcolor)), 0, getEllipsizedTextLess().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ELLIPSIS_TEXT_LESS = TextUtils.concat("…", spannable);
        }
        return ELLIPSIS_TEXT_LESS;
    }

    private CharSequence getEllipsisStringMore() {
        if (ELLIPSIS_TEXT_MORE == null) {
            Spannable spannable = new SpannableString(getEllipsizedTextMore());
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.ellipsistextcolor)), 0, getEllipsizedTextMore().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ELLIPSIS_TEXT_MORE = TextUtils.concat("…", spannable);
        }
        return ELLIPSIS_TEXT_MORE;
    }

    private String getEllipsizedTextLess() {
        return getContext().getString(R.string.less).toLowerCase();
    }

    private String getEllipsizedTextMore() {
        return getContext().getString(R.string.more).toLowerCase();
    }

    private int getFullyVisibleLinesCount() {
        Layout layout = createWorkingLayout("");

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int lineHeight = layout.getLineBottom(0);

        // Line height comes from the first line of an empty layout. Only whole lines count:
        // height 100 with line height 30 gives 3.
        return (int) Math.floor((double) height / (double) lineHeight);
    }

    /**
     * Determines how many lines to show in the view.
     *
     * @return the number of lines to show
     */
    private int getLinesCount() {
        if (ellipsizingLastFullyVisibleLine()) {
            int fullyVisibleLinesCount = getFullyVisibleLinesCount();
            // At least one line is kept, so a view shorter than a line still shows text.
            return fullyVisibleLinesCount <= 0 ? 1 : fullyVisibleLinesCount;
        } else {
            return maxLines;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Turns platform truncation off; the no-op setEllipsize keeps it off.
        super.setEllipsize(null);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});

        // Stores the XML limit in maxLinesInternal and, through setMaxLines, in maxLines; with no
        // attribute both are unlimited.
        setMaxLines(maxLinesInternal = a.getInt(0, Integer.MAX_VALUE));
        a.recycle();
        setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);
    }

    private void resetText() {
        ellipsizeNeeded = true;
        CharSequence workingText = fullText;
        boolean ellipsized = false;
        Layout layout = createWorkingLayout(workingText);
        int linesCount = getLinesCount();
        if (layout.getLineCount() > linesCount) {
            // getLineEnd(linesCount - 1) is the character offset where the last allowed line ends.
            // With a limit of 2, the text is first cut at the end of line two.
            CharSequence fullText = this.fullText.subSequence(0, layout.getLineEnd(linesCount - 1));
            // We have more lines of text than we are allowed to display.
            workingText = fullText;
            // Then whole words are dropped from the end until the text plus the label fits. If no
            // space is left, the loop stops even while the text still overflows.
            while (createWorkingLayout(TextUtils.concat(workingText, getEllipsisStringMore())).getLineCount() > linesCount) {
                int lastSpace = workingText.toString().lastIndexOf(' ');
                if (lastSpace == -1) break;
                workingText = workingText.subSequence(0, lastSpace);
            }
            // Spanned text is edited in a builder so its styling survives. With the default
            // pattern find always succeeds, since the pattern may match an empty run at the end.
            if (workingText instanceof Spanned) {
                SpannableStringBuilder newText = new SpannableStringBuilder(workingText);
                Matcher matcher = endPunctuationPattern.matcher(workingText);
                if (matcher.find()) newText.replace(matcher.start(), workingText.length(), getEllipsisStringMore());
                workingText = newText;
            } else workingText = TextUtils.concat(endPunctuationPattern.matcher(workingText).replaceFirst(""), getEllipsisStringMore());
            ellipsized = true;
        } else if (enableLess && layout.getLineCount() > maxLinesInternal) {
            if (workingText instanceof Spanned) {
                SpannableStringBuilder newText = new SpannableStringBuilder(workingText);
                Matcher matcher = endPunctuationPattern.matcher(workingText);
                if (matcher.find()) newText.replace(matcher.start(), workingText.length(), getEllipsisStringLess());
                workingText = newText;
            } else workingText = TextUtils.concat(endPunctuationPattern.matcher(workingText).replaceFirst(""), getEllipsisStringLess());
        } else ellipsizeNeeded = false;
        if (!workingText.equals(getText())) {
            // The flag stops onTextChanged from taking the truncated text as fullText; finally
            // clears it even if setText throws.
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        if (ellipsized != isEllipsized) isEllipsized = ellipsized;
        // Listeners are called on every recompute, not only when the state changes.
        for (Map.Entry<String, EllipsizeListener> listener : ellipsizeListeners.entrySet())
            listener.getValue().ellipsizeStateChanged(this, listener.getKey(), ellipsizeNeeded, ellipsized);
    }

    public void addEllipsizeListener(String listenerKey, EllipsizeListener listener) {
        // An empty key or a null listener is rejected with a NullPointerException.
        if (TextUtils.isEmpty(listenerKey) || listener == null) throw new NullPointerException();
        ellipsizeListeners.put(listenerKey, listener);
    }

    /**
     * Checks if the last fully visible line is being ellipsized.
     *
     * @return true if the maxLines is set to Integer.MAX_VALUE
     */
    public boolean ellipsizingLastFullyVisibleLine() {
        return maxLines == Integer.MAX_VALUE;
    }

    /**
     * @return the maximum number of lines to display in this view
     */
    public int getMaxLines() {
        return maxLines;
    }

    public boolean isEllipsizeNeeded() {
        return ellipsizeNeeded;
    }

    public boolean isEnableLess() {
        return enableLess;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The recompute waits for drawing so the width and height are final.
        if (isStale) resetText();
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size changes mark the view stale only in fill-height mode.
        if (ellipsizingLastFullyVisibleLine()) isStale = true;
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Only outside text changes replace fullText and trigger a recompute.
        if (!programmaticChange) {
            fullText = text;
            isStale = true;
        }
    }

    public void removeEllipsizeListener(String listenerKey) {
        ellipsizeListeners.remove(listenerKey);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    public void setEnableLess(boolean enableLess) {
        this.enableLess = enableLess;
    }

    /**
     * The default punctuation that signals the end of a sentence that we
     * should use to end the string (in addition to whitespace).
     * <p>
     * The matching uses Pattern.find, so the "$" will match the end of the
     * string (or right before a "\n" at the end of the string).
     *
     * @param endPunctuationPattern The pattern to determine what type of punctuation to end
     *                              the string with.
     */
    public void setEndPunctuationPattern(Pattern endPunctuationPattern) {
        this.endPunctuationPattern = endPunctuationPattern;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored so working layouts measure with the same spacing the view draws with.
        lineAdditionalVerticalPadding = add;
        lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    /**
     * Sets the maximum number of lines to display in the  {@code EllipsizingTextView}. To
     * ellipsize the last fully visible line of text, set this to
     * {@code Integer.MAX_VALUE}.
     */
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Leaves maxLinesInternal unchanged; the new limit takes effect at the next draw.
        this.maxLines = maxLines;
        isStale = true;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (ellipsizingLastFullyVisibleLine()) isStale = true;
    }


    /**
     * Listener notified when the ellipsize state changes.
     */
    public interface EllipsizeListener {
        /**
         * Called when the ellipsize state changes.
         *
         * @param ellipsized  True if the view is showing "…".
         *                    False otherwise.
         */
        void ellipsizeStateChanged(EllipsizingTextView textView, String listenerKey, boolean needed, boolean ellipsized);
    }
}
