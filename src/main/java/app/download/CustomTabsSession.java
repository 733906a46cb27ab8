package app.download;

import android.content.ComponentName;
import android.content.Context;
import android.support.customtabs.ICustomTabsService;

/**
 * The session that CustomTabsConnection hands to its subclass: the bound Custom Tabs service with
 * its component. androidx.browser keeps its own constructor (CustomTabsClient's) package-private,
 * so this piece stands here beside its one user.
 */
public abstract class CustomTabsSession {
    /**
     * A binder interface: calls on it cross into the service's process and can throw
     * RemoteException.
     */
    public final ICustomTabsService service;
    public final ComponentName componentName;
    public final Context applicationContext;

    public CustomTabsSession(ICustomTabsService service, ComponentName componentName, Context applicationContext) {
        this.service = service;
        this.componentName = componentName;
        this.applicationContext = applicationContext;
    }
}
