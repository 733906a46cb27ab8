// Stand-in for the Smaato ad SDK (not served): one of the network failures NetworkErrorMapper tells apart.
package com.smaato.sdk.core.network.exception;

public class HttpsOnlyPolicyViolationOnRedirectException extends Exception {
}
