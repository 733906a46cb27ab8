package app.download;

/**
 * The flag bits of a cosmetic rule (CosmeticFilterRule.flags): exception ("#@#"), scriptlet
 * injection ("+js(...)"), a non-ASCII selector, HTML filtering, and the kind of a plain selector
 * that decides how the rule is indexed.
 */
public enum RuleFlags {
    unhide,
    scriptInject,
    isUnicode,
    htmlFiltering,
    isClassSelector,
    isIdSelector,
    isHrefSelector;

    public int getMask() {
        return 1 << ordinal();
    }
}
