package acr.browser.lightning.app;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.download.AppUtils;
import app.download.DownloadUtils;

/**
 * The application. Every activity, service and tile calls initApp first, so the component, the
 * bus and the activity tracking are set up whichever entry point the process starts from.
 */
public class BrowserApp extends Application {

    private static AppComponent appComponent;
    private static Application application;
    private static final ActivityLifecycleListener activityLifecycleListener = new ActivityLifecycleListener();

    @Override
    public void onCreate() {
        super.onCreate();
        initApp(this, getApplicationContext());
    }

    /**
     * Sets up the application once: the application context for AppUtils, the component (with
     * the one bus) and the listener that reports activity starts and ends. Later calls for the
     * same application do nothing.
     */
    public static synchronized void initApp(Application app, Context context) {
        // With no application given, the context must be non-null and its application context must
        // be an Application.
        if (app == null) {
            app = (Application) context.getApplicationContext();
        }
        // Repeat calls for the same application stop here; a different application instance sets
        // everything up again.
        if (appComponent != null && application == app) return;
        application = app;
        // AppUtils gets the context's application context, or the application itself when the
        // context is null.
        AppUtils.appContext = context != null ? context.getApplicationContext() : app;
        appComponent = new AppComponent(new AppModule(app));
        app.registerActivityLifecycleCallbacks(activityLifecycleListener);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(activityLifecycleListener);
        DownloadUtils.initialized.set(true);
    }

    /**
     * The application that the context belongs to.
     */
    public static Application get(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            return (Application) appContext;
        }
        // Falls back to the application last set up, which is null if initApp never ran.
        return application;
    }

    public static AppComponent getAppComponent() {
        // Sets up lazily from AppUtils.appContext; returns null when initApp never ran and that
        // context is not set.
        if (appComponent == null && AppUtils.appContext != null) {
            initApp(null, AppUtils.appContext);
        }
        return appComponent;
    }

    /**
     * The application's one event bus.
     */
    public static Bus getBus(Context context) {
        // When nothing is set up yet, the context must be non-null.
        if (appComponent == null) {
            initApp(context instanceof Application ? (Application) context : null, context);
        }
        return appComponent.bus();
    }
}
