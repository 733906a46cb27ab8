package app.download;

/**
 * The ad-block filter options, as the filter settings dialog shows them:
 * option1 keep the raw rule texts, option2 block with the hosts list, option3 cosmetic filters,
 * option4 generic cosmetic filters, option5 cache iframe URLs, option6 update the lists
 * automatically; limit1 the update interval in days, limit2 the number of parts a list download
 * uses. Read with DownloadUtils.getAdBlockSettings, saved with AppSettings.saveAdBlockSettings.
 */
public class AdBlockSettings {

    /**
     * These are the preference row names AppSettings reads and writes. Renaming one loses the
     * saved value.
     */
    static final String KEY_RAW_LINES = "abf_save_raw_lines";
    static final String KEY_HOSTS = "abf_use_hosts";
    static final String KEY_COSMETIC = "abf_cosmetic";
    static final String KEY_GENERIC_COSMETIC = "abf_generic_cosmetic";
    static final String KEY_IFRAME_CACHE = "abf_cache_iframe";
    static final String KEY_AUTO_UPDATE = "abf_auto_update";
    static final String KEY_INTERVAL = "abf_auto_update_interval";
    static final String KEY_PARTS = "abf_number_of_parts";

    private boolean option1;
    private boolean option2;
    private boolean option3;
    private boolean option4;
    private boolean option5;
    private boolean option6;
    /**
     * limit1 reads as 7 and limit2 as 0 while nothing was saved (AppSettings.getAdBlockSettings).
     */
    private int limit1;
    private int limit2;

    /**
     * Six booleans in a row: the compiler cannot catch two swapped arguments, so callers must keep
     * the order of the class comment.
     */
    public AdBlockSettings(boolean option1, boolean option2, boolean option3, boolean option4,
                           boolean option5, boolean option6, int limit1, int limit2) {
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.option5 = option5;
        this.option6 = option6;
        this.limit1 = limit1;
        this.limit2 = limit2;
    }

    public boolean getOption1() {
        return option1;
    }

    public boolean getOption2() {
        return option2;
    }

    public boolean getOption3() {
        return option3;
    }

    public boolean getOption4() {
        return option4;
    }

    public boolean getOption5() {
        return option5;
    }

    public boolean getOption6() {
        return option6;
    }

    public int getLimit1() {
        return limit1;
    }

    public int getLimit2() {
        return limit2;
    }

    /**
     * Setters change only this object. Nothing is stored until AppSettings.saveAdBlockSettings
     * runs.
     */
    public void setOption1(boolean option1) {
        this.option1 = option1;
    }

    public void setOption2(boolean option2) {
        this.option2 = option2;
    }

    public void setOption3(boolean option3) {
        this.option3 = option3;
    }

    public void setOption4(boolean option4) {
        this.option4 = option4;
    }

    public void setOption5(boolean option5) {
        this.option5 = option5;
    }

    public void setOption6(boolean option6) {
        this.option6 = option6;
    }

    public void setLimit1(int limit1) {
        this.limit1 = limit1;
    }

    public void setLimit2(int limit2) {
        this.limit2 = limit2;
    }

    /**
     * keepRuleTexts and isSaveRawLines are two names for option1.
     */
    public boolean keepRuleTexts() {
        return option1;
    }

    public boolean isSaveRawLines() {
        return option1;
    }

    public boolean useHostsToBlock() {
        return option2;
    }

    public boolean isCosmeticEnabled() {
        return option3;
    }

    public boolean isGenericCosmeticEnabled() {
        return option4;
    }

    public boolean isCacheIframeEnabled() {
        return option5;
    }

    public boolean isAutoUpdateEnabled() {
        return option6;
    }

    public int getAutoUpdateInterval() {
        return limit1;
    }

    public int getNumberOfParts() {
        return limit2;
    }
}
