/*
 * Returns a ContextWrapper whose resources use a chosen language. An empty tag or "default" in any
 * case wraps the context unchanged. Otherwise the tag becomes a Locale that is set as the process
 * default and applied through a configuration context on API 17+, or through in-place
 * updateConfiguration below that.
 */
package acr.browser.lightning.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import app.download.DownloadUtils;

import java.util.Locale;

public class IDMContextWrapper {

    @SuppressWarnings("deprecation")
    public static ContextWrapper wrap(Context context, String lang) {
        if (!DownloadUtils.isEmpty(lang) && lang.compareToIgnoreCase("default") != 0) {
            Locale locale;
            if(lang.contains("_")) {
                // A tag such as "pt_BR" becomes language "pt" and country "BR"; anything after a
                // second underscore is dropped.
                locale = new Locale(lang.split("_")[0], lang.split("_")[1]);
            }else {
                locale = new Locale(lang);
            }
            // Changes the default Locale for the whole process, not only for the returned wrapper.
            Locale.setDefault(locale);
            Configuration config;
            // Below O a copy of the current configuration is edited; from O onward the object
            // returned by getConfiguration is edited directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                config = new Configuration(context.getResources().getConfiguration());
            } else {
                config = context.getResources().getConfiguration();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // If building the configuration context throws, the locale is pushed into the
                // existing resources instead and the original context is wrapped.
                try {
                    return new ContextWrapper(context.createConfigurationContext(config));
                }catch (Throwable e){
                    e.printStackTrace();
                    try {
                        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                    }catch (Throwable ee){
                        ee.printStackTrace();
                    }
                    return new ContextWrapper(context);
                }
            } else {
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                return new ContextWrapper(context);
            }
        }else {
            return new ContextWrapper(context);
        }
    }

}
