// Stand-in for the AppLovin ad SDK (not served): the listener type that AdDisplayFailureListener extends.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
}
