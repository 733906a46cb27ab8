/*
 * Static methods that take a lifecycle observer and a lifecycle; every body is empty, so calling
 * any of them has no effect.
 */
package app.download;

import com.smaato.sdk.sys.Lifecycle;

/**
 * Final and holding only static methods, none of which reads or stores its arguments.
 */
public final class LifecycleObserverStubs {

    public static void attach(Lifecycle.Observer observer, Lifecycle lifecycle) {

    }

    public static void detach(Lifecycle.Observer observer, Lifecycle lifecycle) {

    }

    public static void observe(Lifecycle.Observer observer, Lifecycle lifecycle) {

    }

    public static void release(Lifecycle.Observer observer, Lifecycle lifecycle) {

    }

    public static void register(Lifecycle.Observer observer, Lifecycle lifecycle) {

    }

    public static void unregister(Lifecycle.Observer observer, Lifecycle lifecycle) {

    }

}
