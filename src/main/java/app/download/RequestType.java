/*
 * Maps request-type names, including several aliases, to the mask of a FilterOption. Several names
 * share one mask, e.g. fetch, xhr and xmlhttprequest. Many less common kinds, such as csp_report,
 * manifest and xslt, share the mask of the "other" option.
 */
package app.download;

public enum RequestType {
    document(FilterOption.fromDocument),
    fetch(FilterOption.fromXmlHttpRequest),
    font(FilterOption.fromFont),
    image(FilterOption.fromImage),
    imageset(FilterOption.fromImage),
    mainFrame(FilterOption.fromDocument),
    main_frame(FilterOption.fromDocument),
    media(FilterOption.fromMedia),
    object(FilterOption.fromObject),
    object_subrequest(FilterOption.fromObject),
    script(FilterOption.fromScript),
    stylesheet(FilterOption.fromStylesheet),
    subFrame(FilterOption.fromSubdocument),
    sub_frame(FilterOption.fromSubdocument),
    websocket(FilterOption.fromWebsocket),
    xhr(FilterOption.fromXmlHttpRequest),
    xmlhttprequest(FilterOption.fromXmlHttpRequest),
    popup(FilterOption.fromPopup),
    newTab(FilterOption.fromNewTab),
    download(FilterOption.fromDownload),
    loadUrl(FilterOption.fromShouldOverrideUrlLoading),
    csp_report(FilterOption.fromOther),
    eventsource(FilterOption.fromOther),
    manifest(FilterOption.fromOther),
    other(FilterOption.fromOther),
    speculative(FilterOption.fromOther),
    texttrack(FilterOption.fromOther),
    web_manifest(FilterOption.fromOther),
    xml_dtd(FilterOption.fromOther),
    xslt(FilterOption.fromOther),

    /**
     * Unlike the others, this constant carries the mask of the cosmetic-rule option, not a
     * request-source option.
     */
    cosmetic(FilterOption.isCosmeticRule);

    public final int value;

    RequestType(FilterOption option) {
        // The mask is read once, when each constant is built, and getValue returns it.
        this.value = option.getMask();
    }

    public int getValue() {
        return value;
    }
}
