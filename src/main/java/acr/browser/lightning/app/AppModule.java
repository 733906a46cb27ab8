package acr.browser.lightning.app;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;

/**
 * The application-wide objects that screens get injected: the application, its context and the
 * one event bus.
 */
public class AppModule {

    private final Application mApp;

    public AppModule(Application app) {
        this.mApp = app;
    }

    public Application provideApplication() {
        return mApp;
    }

    public Context provideContext() {
        return mApp.getApplicationContext();
    }

    /**
     * Each call makes a new Bus; objects share a bus only when they are handed the same instance.
     */
    public Bus provideBus() {
        return new Bus();
    }
}
