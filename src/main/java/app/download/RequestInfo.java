/*
 * Describes one request for filtering: its URL, hosts, base domains, initiator, resolved type and
 * scheme flags, plus integer hash and token arrays built by BitUtil. create parses the request and
 * initiator URLs, resolves the type, and passes everything to the constructor. The constructor
 * normalises the URL and classifies its scheme, and createCosmetic builds an entry of type
 * cosmetic. Initiator hashes and tokens are computed up front. Request hashes, request tokens and
 * the type hash list are computed on first use and cached in their fields.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import idm.internet.download.manager.adm.lite.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestInfo{
    /**
     * Null until getRequestHashes fills it.
     */
    public int[] requestHashes;
    public final int[] initiatorHashes;
    /**
     * Null until getRequestTokens fills it.
     */
    public int[] requestTokens;
    public final int[] initiatorTokens;
    public final String requestDomain;
    public final String requestHost;
    public final String host;
    public final String initiator;
    public String url;
    /**
     * Lower-cased url, or null when url is null; for data URLs it holds only the header.
     */
    public String lowerUrl;
    public RequestType type;
    public final int id;
    /**
     * Cache for getTypeHashes; once set it is never recomputed.
     */
    public int[] cachedTypeHashes;
    public final boolean thirdParty;
    public final boolean firstParty;
    public final boolean http;
    public final boolean https;
    public final boolean audio;
    /**
     * Construction time in milliseconds since the epoch.
     */
    public final long createdAt=System.currentTimeMillis();

    /**
     * The constructor clears this only when the URL matches none of the recognised schemes and the
     * type is not websocket.
     */
    public boolean valid;

    public RequestInfo(int id, RequestType requestType, String requestDomain, String requestHost, String url, String initiatorDomain, String initiatorHost, String initiator, boolean audio) {
        this.id = id;
        this.type = requestType;
        this.url = url;
        this.lowerUrl = url != null ? url.toLowerCase() : null;
        this.initiator = initiator;
        host=requestHost.startsWith("www.")?requestHost.substring(4):requestHost;
        this.requestHost =requestHost;
        this.requestDomain=requestDomain;
        // An empty or null initiator host gives BitUtil.EMPTY for both the hashes and the tokens.
        initiatorHashes = TextUtils.isEmpty(initiatorHost)?BitUtil.EMPTY:BitUtil.hashesOf(initiatorHost,initiatorDomain);
        initiatorTokens = TextUtils.isEmpty(initiatorHost)?BitUtil.EMPTY:BitUtil.tokensOf(initiatorHost,initiatorDomain);
        // firstParty is always the negation of thirdParty.
        thirdParty = BitUtil.isThirdParty(requestHost, requestDomain,initiatorHost,initiatorDomain);
        firstParty=!thirdParty;
        this.audio=audio;
        valid=true;

        String lowUrl=this.url.toLowerCase();

        // Schemes are checked in this order on the lower-cased URL, and a ws: or wss: URL forces
        // the type to websocket whatever was resolved. The "http:" prefix cannot match an https
        // URL because of the colon.
        if(this.type==RequestType.websocket || lowUrl.startsWith("ws:") || lowUrl.startsWith("wss:")){
            https =http =false;
            type = RequestType.websocket;
        }else if(lowUrl.startsWith("http:")){
            http =true;
            https=false;
        }else if(lowUrl.startsWith("https:")){
            https=true;
            http=false;
        }else if(lowUrl.startsWith("data:")){
            this.http = this.https = false;

            // keep only the data url header
            int index=this.url.indexOf(',');
            if(index!=-1){
                this.url=this.url.substring(0,index);
                this.lowerUrl=this.url.toLowerCase();
            }

        }else{
            https =http =false;
            valid=false;
        }
    }

    /**
     * Passes the given initiator string as create's url argument with an empty initiator, then
     * overwrites the type with cosmetic. Any throwable from create, such as one from a string
     * whose parsed host is null, falls back to direct construction with empty hosts and the same
     * string as the URL.
     */
    public static RequestInfo createCosmetic(int id,String initiator){
        try {
            RequestInfo requestInfo = create(id,"",initiator,null,null,null,null,null,null,null,null,null);
            requestInfo.type=RequestType.cosmetic;
            return requestInfo;
        }catch (Throwable e){
            return new RequestInfo(id,RequestType.cosmetic,"","",initiator,"","","",false);
        }
    }

    /**
     * An empty url or initiator leaves that host and domain as empty strings, and hosts are
     * lower-cased before the base domain is taken. Uri.getHost returns null for strings without an
     * authority; the toLowerCase call then throws, and the exception reaches the caller.
     */
    public static RequestInfo create(int id,String initiator,String url, Map<String,String> reqHeaders, Boolean image, Boolean script, Boolean xmlHttpReq, Boolean stylesheet, Boolean subdocument, Boolean media, Boolean font, Boolean websocket) throws Exception {
        String requestHost = "";
        String requestDomain = "";
        if(!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            requestHost = uri.getHost().toLowerCase();
            requestDomain = DownloadUtils.getBaseDomain(requestHost);
        }

        String initiatorHost = "";
        String initiatorDomain = "";
        if(!TextUtils.isEmpty(initiator)) {
            Uri initiatorUrl = Uri.parse(initiator);
            initiatorHost = initiatorUrl.getHost().toLowerCase();
            initiatorDomain = DownloadUtils.getBaseDomain(initiatorHost);
        }
        // Used as an out parameter: resolveType may set it, and its final value becomes the audio
        // flag.
        AtomicBoolean isAudio = new AtomicBoolean(false);
        RequestType type = BitUtil.resolveType(url, reqHeaders, image,script,xmlHttpReq, stylesheet,subdocument, media, font,websocket,isAudio);
        return new RequestInfo(id,type,requestDomain,requestHost, url,initiatorDomain,initiatorHost,initiator,isAudio.get());
    }

    public boolean isAudio(){
        return audio;
    }

    public boolean isFirstParty(){
        return firstParty;
    }

    public boolean isHttp(){
        return http;
    }

    public RequestType getType() {
        return type;
    }

    /**
     * Maps the type to a localized label; media picks audio or video from the audio flag. Any type
     * without a case falls out of the switch and gets the unknown label.
     */
    public String getLabel(Context context) {
        switch (type) {
            case popup:
                return context.getString(R.string.popup);
            case newTab:
                return context.getString(R.string.action_new_tab);
            case download:
                return context.getString(R.string.action_download);
            case document:
                return context.getString(R.string.action_webpage);
            case sub_frame:
                return context.getString(R.string.iframe);
            case xhr:
                return context.getString(R.string.ajax);
            case websocket:
                return context.getString(R.string.websocket);
            case image:
                return context.getString(R.string.image);
            case script:
                return context.getString(R.string.js);
            case stylesheet:
                return context.getString(R.string.css);
            case font:
                return context.getString(R.string.font);
            case media:
                return context.getString(audio ? R.string.audio : R.string.video);
            case cosmetic:
                return context.getString(R.string.cosmetic_filter);
            case loadUrl:
                return context.getString(R.string.load_url);
        }

        return context.getString(R.string.unknown);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Built on the first call from the initiator hashes, then the type's value, then the hashes
     * BitUtil adds from lowerUrl. Example: two initiator hashes put the type value at index 2. The
     * result is cached, so later changes to type or lowerUrl do not change it.
     */
    public int[] getTypeHashes() {
        if(cachedTypeHashes==null) {
            IntList result = new IntList();
            if(initiatorHashes!=null)
            for (int i : initiatorHashes)
                result.add(i);// hash of initiator host

            result.add(type.getValue());
            BitUtil.addUrlHashes(lowerUrl, result);
            cachedTypeHashes = result.toArray();
        }
        return cachedTypeHashes;
    }

    public String getLowerUrl() {
        return lowerUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * sub_frame maps to "subdocument", and cosmetic, like any type without a case, returns
     * "other".
     */
    public String getTypeName(){
        switch (type){
            case popup:
                return "popup";
            case newTab:
                return "newtab";
            case download:
                return "download";
            case document:
                return "document";
            case sub_frame:
                return "subdocument";
            case xhr:
                return "xhr";
            case websocket:
                return "websocket";
            case image:
                return "image";
            case script:
                return "script";
            case stylesheet:
                return "stylesheet";
            case font:
                return "font";
            case media:
                return "media";
            case loadUrl:
                return "loadurl";
            default:
                return "other";
        }
    }

    public String getRequestHost() {
        return requestHost;
    }

    /**
     * Computed on the first call; an empty host gives BitUtil.EMPTY.
     */
    public int[] getRequestTokens() {
        if(requestTokens==null) // computed lazily
            requestTokens= TextUtils.isEmpty(requestHost)?BitUtil.EMPTY:BitUtil.tokensOf(requestHost,requestDomain);
        return requestTokens;
    }

    public int[] getInitiatorHashes() {
        return initiatorHashes;
    }

    public String getInitiator() {
        return initiator;
    }

    /**
     * Follows the same lazy pattern as getRequestTokens, using hashesOf.
     */
    public int[] getRequestHashes() {
        if(requestHashes==null) // computed lazily
            requestHashes= TextUtils.isEmpty(requestHost)?BitUtil.EMPTY:BitUtil.hashesOf(requestHost,requestDomain);
        return requestHashes;
    }

    public int[] getInitiatorTokens() {
        return initiatorTokens;
    }

    public String getHost() {
        return host;
    }

    public boolean isHttps() {
        return https;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }
}
