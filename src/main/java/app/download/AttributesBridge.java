package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.explorestack.iab.mraid.i_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public final class AttributesBridge {

    public final WeakReference<i_2> mraidRef;

    private AttributesBridge(final WeakReference<i_2> mraidRef) {
        this.mraidRef = mraidRef;
    }

    @JavascriptInterface
    public final void collectFileAttributes(final String name,
                                            final String collectSuccessCallback,
                                            final String collectFailureCallback) {
        if (TextUtils.isEmpty(name)) {
            callJs(collectFailureCallback, null);
            return;
        }
        final i_2 mraid = mraidRef.get();
        if (null == mraid || mraid.ۦۖۤ) {
            callJs(collectFailureCallback, null);
            return;
        }
        if (null == mraid.getContext()) {
            callJs(collectFailureCallback, null);
            return;
        }
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            // Try reading the file and encode using Base64
            final Context context = mraid.getContext();
            final File f = context.getFileStreamPath(Keywords.prefix + name);
            if (null == f || !f.exists()) {
                callJs(collectFailureCallback, null);
                return;
            }
            in = context.openFileInput(Keywords.prefix + name);
            out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            if (null != in) {
                while (true) {
                    int n = in.read(buf);
                    if (-1 == n) break;
                    out.write(buf, 0, n);
                }
            }
            final byte[] bytes = out.toByteArray();
            if (bytes.length > 0) {
                callJs(collectSuccessCallback, Base64.encodeToString(bytes,
                        Base64.NO_WRAP));
            } else {
                callJs(collectFailureCallback, null);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            callJs(collectFailureCallback, null);
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    @JavascriptInterface
    public final void collectStoreAttributes(final String name,
                                             final String key,
                                             final String collectSuccessCallback,
                                             final String collectFailureCallback) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(key)) {
            callJs(collectFailureCallback, null);
            return;
        }
        final i_2 mraid = mraidRef.get();
        if (null == mraid || mraid.ۦۖۤ) {
            callJs(collectFailureCallback, null);
            return;
        }
        if (null == mraid.getContext()) {
            callJs(collectFailureCallback, null);
            return;
        }
        try {
            // First get the bridge's shared preference with given name, then load key as String and encode using Base64, if string does not exist
            // fail with callback
            final SharedPreferences prefs = mraid.getContext().getSharedPreferences(Keywords.prefix + name, Context.MODE_PRIVATE);
            final String value = prefs.getString(key, "");
            if (TextUtils.isEmpty(value)) {
                callJs(collectFailureCallback, null);
                return;
            }
            assert null != value;
            callJs(collectSuccessCallback, Base64.encodeToString(value.getBytes(),
                    Base64.NO_WRAP));
        } catch (final Throwable t) {
            t.printStackTrace();
            callJs(collectFailureCallback, null);
        }
    }

    @JavascriptInterface
    public final void storeFileAttributes(final String name,
                                          final String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            return;
        }
        final i_2 mraid = mraidRef.get();
        if (null == mraid || mraid.ۦۖۤ) {
            return;
        }
        if (null == mraid.getContext()) {
            return;
        }
        FileOutputStream os = null;
        try {
            os = mraid.getContext().openFileOutput(Keywords.prefix + name, 0);
            os.write(Base64.decode(value, Base64.NO_WRAP));
        } catch (final Throwable ignore) {
            ignore.printStackTrace();
        } finally {
            IoUtils.flushQuietly(os);
            IoUtils.closeQuietly(os);
        }
    }

    @JavascriptInterface
    public final void storeStoreAttributes(final String name,
                                           final String key,
                                           final String b64value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(key) || TextUtils.isEmpty(b64value)) {
            return;
        }
        final i_2 mraid = mraidRef.get();
        if (null == mraid || mraid.ۦۖۤ) {
            return;
        }
        if (null == mraid.getContext()) {
            return;
        }
        try {
            final byte[] valueBytes = Base64.decode(b64value, Base64.NO_WRAP);
            mraid.getContext().getSharedPreferences(Keywords.prefix + name, Context.MODE_PRIVATE).edit().putString(key, new String(valueBytes)).apply();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }


    public final void callJs(final String callback, final String param) {
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        final String p;
        if (null == param) {
            p = "";
        } else {
            p = "'" + param + "'";
        }
        final String script = String.format("%s(%s);", callback, p);
        IoUtils.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                final i_2 mraid = mraidRef.get();
                if (null != mraid) {
                    mraid.ۦۖ۬(script);
                }
            }
        });
    }


    private final static class Keywords {

        private final static String namespace = "AttributesInterface";

        /** Starts the name of every file and preference file the bridge reads or writes. */
        private final static String prefix = namespace + "_";

    }


    public static final class AttributesBridgeFactory implements JsInterfaceFactory<AttributesBridge> {


        @Override
        public final String getName() {
            return Keywords.namespace;
        }

        @Override
        public final AttributesBridge create(final WeakReference<i_2> mraidRef) {
            return new AttributesBridge(mraidRef);
        }


    }

}
