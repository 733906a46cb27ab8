// Stand-in for the Smaato ad SDK (not served): the network client's error kinds that NetworkErrorMapper maps to.
package com.smaato.sdk.core.network;

public interface NetworkClient {
    enum Error {
        CANCELLED, IO_ERROR, NO_NETWORK_CONNECTION, TIMEOUT, GENERIC, IO_TOO_MANY_REDIRECTS
    }
}
