/*
 * Gathers app and device details for a support report. The constructor reads the install type and
 * the SHA-1 fingerprints of the signing certificates from the package manager. It then reads
 * device build fields, fixed version numbers and the WebView version. getInfo renders all of these
 * as labeled lines. A failure while reading package info is caught, so construction still
 * completes, with an error text in place of the signature.
 */
package app.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import idm.internet.download.manager.adm.lite.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class SupportInfo {

    public String appName;
    public String appType;
    public String appVersion;
    public int appVersionCode;
    public int appDbVersion;
    public String appSignature;

    public String deviceProduct;
    public String deviceManufacturer;
    public String deviceBrand;
    public String deviceModel;
    public String buildDisplay;
    public String cpuType;
    public int androidVersion;
    public String webview;

    public SupportInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // The updated-system check comes first, so it wins when both flag bits are set.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                appType = "UPDATED";
            } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                appType = "SYSTEM";
            } else {
                appType = "USER";
            }
            Signature[] signs = packageInfo.signatures;
            // A set, so identical fingerprints are listed once; HashSet gives no defined order in
            // the joined result.
            Set<String> finalSignatures = new HashSet<>(signs.length);
            for (Signature signature : signs) {
                byte[] signatureByte = signature.toByteArray();
                InputStream input = new ByteArrayInputStream(signatureByte);
                CertificateFactory cf = null;
                try {
                    cf = CertificateFactory.getInstance("X509");
                } catch (Exception ignore) {
                }

                // If the factory lookup failed, cf is null and this throws inside the try, leaving
                // c null. The digest step then fails as well, and the signature is skipped.
                X509Certificate c = null;
                try {
                    c = (X509Certificate) cf.generateCertificate(input);
                } catch (Exception ignore) {
                }

                String hexString = "";
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    // The digest covers the whole encoded certificate.
                    byte[] publicKey = md.digest(c.getEncoded());
                    hexString = DownloadUtils.toHex(publicKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Signatures whose fingerprint could not be computed are left out rather than
                // added as empty entries.
                if (!TextUtils.isEmpty(hexString)) {
                    finalSignatures.add(hexString);
                }
            }

            // An empty set joins to an empty string.
            appSignature = TextUtils.join(", ", finalSignatures);
        } catch (Throwable e) {
            // Throwable is caught so that a missing package or any runtime error still yields a
            // usable object. appType keeps any value set before the failure, for example "USER",
            // and otherwise becomes "NONE".
            if (TextUtils.isEmpty(appType)) {
                appType = "NONE";
            }

            appSignature = "Error: " + e.getMessage();
        }

        // These fields are filled whether or not the package lookup succeeded.
        appName = context.getString(R.string.my_app_name);
        cpuType = DownloadUtils.getCpuType();

        buildDisplay = Build.DISPLAY;
        deviceManufacturer = Build.MANUFACTURER;
        deviceBrand = Build.BRAND;
        deviceProduct = Build.PRODUCT;
        deviceModel = Build.MODEL;
        androidVersion = Build.VERSION.SDK_INT;

        // Version numbers are fixed literals here, not read from the installed package info.
        appVersion = "15.2";
        appVersionCode = 206;
        appDbVersion = 61;

        String webView = DownloadUtils.getWebViewVersion(context, false);
        webview = DownloadUtils.replaceSpacesWith(webView, "-");
    }

    /**
     * Builds one "Label: value" line per field, each ending in a newline. A null field prints as
     * the text "null", and buildDisplay goes through replaceSpacesWith only here.
     */
    public String getInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("App name: ").append(appName).append("\n");
        builder.append("App type: ").append(appType).append("\n");
        builder.append("App version: ").append(appVersion).append("\n");
        builder.append("App version code: ").append(appVersionCode).append("\n");
        builder.append("App DB version: ").append(appDbVersion).append("\n");
        builder.append("App signature: ").append(appSignature).append("\n");
        builder.append("Android version: ").append(androidVersion).append("\n");
        builder.append("CPU type: ").append(cpuType).append("\n");
        builder.append("Device manufacturer: ").append(deviceManufacturer).append("\n");
        builder.append("Device brand: ").append(deviceBrand).append("\n");
        builder.append("Device product: ").append(deviceProduct).append("\n");
        builder.append("Device model: ").append(deviceModel).append("\n");
        builder.append("Device ROM: ").append(DownloadUtils.replaceSpacesWith(buildDisplay, "-")).append("\n");
        builder.append("Webview: ").append(webview).append("\n");

        return builder.toString();
    }
}
