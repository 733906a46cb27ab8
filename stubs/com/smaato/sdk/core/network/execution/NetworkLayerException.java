// Stand-in for the Smaato ad SDK (not served): a network failure with the error kind it was mapped to.
package com.smaato.sdk.core.network.execution;

import com.smaato.sdk.core.network.NetworkClient;

public class NetworkLayerException extends Exception {
    public final NetworkClient.Error error;

    public NetworkLayerException(NetworkClient.Error error, Exception cause) {
        super(cause);
        this.error = error;
    }
}
