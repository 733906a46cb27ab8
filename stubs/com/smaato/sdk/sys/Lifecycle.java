// Stand-in for the Smaato ad SDK (not served): the lifecycle type and its observer, as LifecycleObserverStubs names them.
package com.smaato.sdk.sys;

public interface Lifecycle {
    interface Observer {
    }
}
