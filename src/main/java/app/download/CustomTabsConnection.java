package app.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

/**
 * A connection to the {@link android.support.customtabs.CustomTabsService} that provides a
 * {@link CustomTabsSession}.
 */
public abstract class CustomTabsConnection implements ServiceConnection {

    /**
     * Null until setApplicationContext is called.
     */
    private Context mApplicationContext;

    /**
     * Called when the service is connected.
     * @param name      The name of the service that was connected
     * @param client    The session to communicate on.
     */
    public abstract void onCustomTabsServiceConnected(ComponentName name,
                                                      CustomTabsSession client);

    /**
     * Wraps the raw binder in a session and hands it to the subclass. setApplicationContext must
     * run before binding, or this throws IllegalStateException.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder client) {
        if (mApplicationContext == null) throw new IllegalStateException(
                "Custom Tabs Service connected before an applicationcontext " +
                        "has been provided.");
        // A new session is built on every connect, so a reconnect gives the subclass a fresh one.
        final CustomTabsSession session = new CustomTabsSession(
                ICustomTabsService.Stub.asInterface(client), name, mApplicationContext) {};
        onCustomTabsServiceConnected(name, session);
    }

    /**
     * Sets the application context passed to the session.
     * @param context   The application context.
     */
    public void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
