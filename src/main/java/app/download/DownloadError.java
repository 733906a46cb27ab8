/*
 * Exception carrying a numeric code, an optional subcode and a detail string, which
 * getErrorMessage turns into user-facing text from string resources. A code selects a fixed
 * string, a string formatted with a host, a settings limit or a path, or a text joined from
 * several strings. Some codes also check free space and folder location, and whether the
 * DownloadInfo's referer and page URL share a host. Codes without a case fall back to detail or
 * the exception message.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.R$string;

public class DownloadError extends Exception {
    /**
     * Stays 0 unless a constructor that takes a code sets it; no case matches 0, so such errors
     * take the default branch.
     */
    public int errorCode;
    /**
     * Only the constructors that take a message set it; the Throwable-only ones leave it null.
     */
    public String detail;
    public int subCode;

    public DownloadError() {
    }

    /**
     * Returns this, so the subcode can be set in the same expression that creates the error;
     * getErrorMessage never reads it.
     */
    public DownloadError setSubCode(int code) {
        subCode = code;
        return this;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getDetail() {
        return detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public DownloadError(String message) {
        super(message);
        detail = message;
    }

    public DownloadError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        detail = message;
    }

    public DownloadError(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public DownloadError(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        detail = message;
    }

    public DownloadError(Throwable cause) {
        super(cause);
    }

    /**
     * isZero is read only by code 117, and downloading only by the size and space checks; codes
     * that read downloadInfo need it to be non-null.
     */
    public String getErrorMessage(Context context, boolean isZero, long downloading, DownloadInfo downloadInfo) {

        switch (errorCode) {
            case 166:
                // The string is formatted with the URL's host, or with a fixed label when the
                // download is in bare-name state.
                return context.getString(R$string.ۦۤۧۗ, !downloadInfo.isBareNameState() ? AppUtils.getHost(downloadInfo.getUrl()) : "Mega");
            case 167:
                return context.getString(R$string.ۦ۟ۖ, !downloadInfo.isBareNameState() ? AppUtils.getHost(downloadInfo.getUrl()) : "Mega");
            case 132:
                // 2 GB and more
                if (downloading >= 2147483648L && !AppUtils.downloadToInternal(context, downloadInfo.getFolder())) {
                    return context.getString(R$string.ۦۘۤ, "<b>" + context.getString(R$string.ۦۚ۠) + "</b>");
                }
                // When AppUtils.isEnoughSpace reports too little room for downloading bytes, a
                // shared extra string is appended after ". ".
                if (!AppUtils.isEnoughSpace(downloadInfo.getFolder(), downloading)) {
                    return TextUtils.concat(context.getString(R$string.ۦۘۥ) , ". " , context.getString(R$string.ۦۚۦ)).toString();
                }
                return context.getString(R$string.ۦۘۥ);
            case 122:
                // Codes 117 and 127 follow the same pattern: when the hosts match, the trimmed
                // base text is passed with "." through AppUtils.stripEnd, then ". " and a second
                // string formatted with a third are added; otherwise bare-name state picks a
                // separate string, and the base text comes last.
                boolean name = AppUtils.isSameRefererHost(downloadInfo.getReferer(), downloadInfo.getPageUrl());
                if (name) {
                    return AppUtils.stripEnd(context.getString(R$string.ۦۖۨ).trim(), ".").trim() + ". " + context.getString(R$string.ۦۙۡ, context.getString(R$string.ۦۖۡ));
                } else {
                    if (downloadInfo.isBareNameState()) {
                        return context.getString(R$string.ۦۜۙ);
                    }
                    return context.getString(R$string.ۦۖۨ);
                }
            case 157:
                return context.getString(R$string.ۦۖ۫);
            case 154:
            case 156:
                // The suffix rule here is the same as under 132.
                if (!AppUtils.isEnoughSpace(downloadInfo.getFolder(), downloading)) {
                    return TextUtils.concat(context.getString(R$string.ۦۘۨ) , ". " , context.getString(R$string.ۦۚۦ)).toString();
                }
                return context.getString(R$string.ۦۘۨ);
            case 148:
                // Formatted with the limit from the download settings, boxed for the varargs call.
                return context.getString(R$string.ۦۗ۟, Integer.valueOf(DownloadUtils.getSettings(context).getLimit()));
            case 171:
                if (!AppUtils.isEnoughSpace(downloadInfo.getFolder(), downloading)) {
                    return TextUtils.concat(context.getString(R$string.ۦۘۢ) , ". " , context.getString(R$string.ۦۚۦ)).toString();
                }
                return context.getString(R$string.ۦۘۢ);
            case 172:
                return context.getString(R$string.ۦۘۛ);
            case 141:
                return context.getString(R$string.ۦۜۧ);
            case 169:
                return context.getString(R$string.ۦۜۙ);
            case 128:
                return context.getString(R$string.ۦۜۛ);
            case 140:
                return context.getString(R$string.ۦۜۦ);
            case 126:
                return context.getString(R$string.ۦۙۨ);
            case 120:
                return context.getString(R$string.ۦۘ۫);
            case 146:
                return context.getString(R$string.ۦۙۦ);
            case 125:
                return context.getString(R$string.ۦۚۚ);
            case 147:
                return context.getString(R$string.ۦۙۤ);
            case 121:
                return context.getString(R$string.ۦۘۡ);
            case 110:
                return context.getString(R$string.ۦۙۧ);
            case 145:
            case 155:
                // 2 GB and more
                if (downloading >= 2147483648L && !AppUtils.downloadToInternal(context, downloadInfo.getFolder())) {
                    // This case keeps the base text and appends a nested format whose innermost
                    // argument is the same resource used under 132.
                    return TextUtils.concat(context.getString(R$string.ۦۘۨ), ". ",
                            context.getString(R$string.ۦۚۡ,
                                    context.getString(R$string.ۦۙۖ, context.getString(R$string.ۦۚ۠)))).toString();
                }
                if (!AppUtils.isEnoughSpace(downloadInfo.getFolder(), downloading)) {
                    return TextUtils.concat(context.getString(R$string.ۦۘۨ) , ". " , context.getString(R$string.ۦۚۦ)).toString();
                }
                return context.getString(R$string.ۦۘۨ);
            case 124:
                return context.getString(R$string.ۦۘ۬);
            case 162:
                return context.getString(R$string.ۦۗ۫);
            case 118:
                return context.getString(R$string.ۦۚۦ);
            case 129:
                return context.getString(R$string.ۦۙۘ);
            case 123:
                return context.getString(R$string.ۦۙۜ);
            case 161:
                // getMessage is not overridden, so it returns the constructor's message, or the
                // cause's toString() for the Throwable-only constructors.
                return AppUtils.getCause(detail, getMessage(), context.getString(R$string.ۦۛۡ));
            case 165:
                return context.getString(R$string.ۦۗۡ);
            case 164:
                return context.getString(R$string.ۦۗۢ);
            case 163:
                return context.getString(R$string.ۦۗۧ);
            case 119:
                return AppUtils.stripEnd(context.getString(R$string.ۦ۟ۗ).trim(), ".").trim() + " (" + context.getString(R$string.ۦۥۗۗ) + ")";
            case 117:
                // isZero selects a parenthesized variant before any host check.
                if (isZero) {
                    return AppUtils.stripEnd(context.getString(R$string.ۦۜۗ).trim(), ".").trim() + " (" + context.getString(R$string.ۦۜۨ) + ")";
                }
                boolean refererHost = AppUtils.isSameRefererHost(downloadInfo.getReferer(), downloadInfo.getPageUrl());
                if (refererHost) {
                    return AppUtils.stripEnd(context.getString(R$string.ۦۜۗ).trim(), ".").trim() + ". " + context.getString(R$string.ۦۙۡ, context.getString(R$string.ۦۖۡ));
                } else {
                    if (downloadInfo.isBareNameState()) {
                        return context.getString(R$string.ۦۜۙ);
                    }
                    return context.getString(R$string.ۦۜۗ);
                }
            case 127:
                boolean b = AppUtils.isSameRefererHost(downloadInfo.getReferer(), downloadInfo.getPageUrl());
                if (b) {
                    return AppUtils.stripEnd(context.getString(R$string.ۦۗۙ).trim(), ".").trim() + ". " + context.getString(R$string.ۦۙۡ, context.getString(R$string.ۦۖۡ));
                } else {
                    if (downloadInfo.isBareNameState()) {
                        return context.getString(R$string.ۦۜۙ);
                    }
                    return context.getString(R$string.ۦۗۙ);
                }
            case 142:
                return context.getString(R$string.ۦۜ۫);
            case 159:
                // The result has two lines: a string formatted with the download path, then a
                // label, ": " and the cause, with the class name as getCause's fallback.
                String cause = AppUtils.getCause(detail, getMessage(), DownloadError.class.getName());
                return TextUtils.concat(
                        context.getString(R$string.ۦۘۧ, downloadInfo.getPath())
                        , "\n"
                        , (context.getString(R$string.ۦۘۦ)) , ": " , cause
                ).toString();
            case 138:
                return context.getString(R$string.ۦۜ۠);
            case 168:
                // The label stays the fixed default when isBareNameState() is true. Otherwise it depends on
                // whether getReferer() and getPageUrl() share a host.
                String host = "Mega";
                if (!downloadInfo.isBareNameState()) {
                    if (AppUtils.isSameRefererHost(downloadInfo.getReferer(), downloadInfo.getPageUrl())) {
                        host = "Google";
                    } else {
                        host = AppUtils.getHost(downloadInfo.getUrl());
                    }
                }
                return context.getString(R$string.ۦۖۤ, host);
            default:
                String message;
                // If AppUtils.isEmpty treats detail as empty, the exception message is used
                // instead.
                if (AppUtils.isEmpty(detail)) {
                    message = super.getMessage();
                } else {
                    message = detail;
                }
                return message;
        }

    }
}
