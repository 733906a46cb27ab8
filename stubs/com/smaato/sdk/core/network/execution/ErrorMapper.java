// Stand-in for the Smaato ad SDK (not served): maps an exception to a network error kind; the standard
// mapper is the app's own NetworkErrorMapper.
package com.smaato.sdk.core.network.execution;

import app.download.NetworkErrorMapper;

import com.smaato.sdk.core.network.NetworkClient;

public interface ErrorMapper {
    ErrorMapper STANDARD = new ErrorMapper() {
        @Override
        public NetworkClient.Error map(Exception e) {
            return NetworkErrorMapper.toClientError(e);
        }
    };

    NetworkClient.Error map(Exception e);
}
