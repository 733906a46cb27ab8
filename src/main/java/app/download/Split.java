package app.download;

import java.util.List;

/**
 * EntryBundle's split of its unindexed cosmetic rules: the CSS text of the rules that apply on
 * every page, and the rest, which are matched against each page.
 */
public class Split {
    private final String text;
    private final List<CosmeticFilterRule> rest;

    /**
     * Both values are kept as given; the list is held, not copied, and neither value is checked
     * for null.
     */
    public Split(String text, List<CosmeticFilterRule> rest) {
        this.text = text;
        this.rest = rest;
    }

    public String getText() {
        return text;
    }

    public List<CosmeticFilterRule> getRest() {
        return rest;
    }
}
