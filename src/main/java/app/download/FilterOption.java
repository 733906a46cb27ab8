package app.download;

/**
 * The option bits of a network filter, one bit each in the filter's int flags. The request-type
 * bits come first (RequestType maps each request type to one of them), then the scheme, party,
 * kind and pattern-shape bits that NetworkFilter.parse sets.
 */
public enum FilterOption {
    fromDocument,
    fromFont,
    fromImage,
    fromMedia,
    fromObject,
    fromOther,
    fromScript,
    fromStylesheet,
    fromSubdocument,
    fromWebsocket,
    fromXmlHttpRequest,
    fromPopup,
    fromNewTab,
    fromDownload,
    fromShouldOverrideUrlLoading,
    fromHttp,
    fromHttps,
    thirdParty,
    firstParty,
    isCosmeticRule,
    isException,
    isImportant,
    isRedirectRule,
    isGenericHide,
    isSpecificHide,
    isBadFilter,
    isFullRegex,
    isRegex,
    isLeftAnchor,
    isRightAnchor,
    isHostnameAnchor,
    isUnicode;

    /** The bit of this option in a flags int. */
    public int getMask() {
        return 1 << ordinal();
    }
}
