// Stand-in for Google's datatransport runtime (not served): the backend a batch of events goes to.
package com.google.android.datatransport.runtime;

public class TransportContext {
    public final String backendName;

    public TransportContext(String backendName) {
        this.backendName = backendName;
    }

    public String getBackendName() {
        return backendName;
    }
}
