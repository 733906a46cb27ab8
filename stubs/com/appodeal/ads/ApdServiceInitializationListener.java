// Stand-in for the Appodeal ad SDK (not served): told when a service finished starting.
package com.appodeal.ads;

public interface ApdServiceInitializationListener {
    void onInitializationFinished();
}
