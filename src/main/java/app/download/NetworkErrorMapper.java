/*
 * Converts network exceptions into NetworkClient.Error categories and wraps raw exceptions into
 * NetworkLayerException. toLayerException keeps the original exception as the cause, and
 * toClientError later pulls that cause back out to classify it.
 */
package app.download;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.network.NetworkClient;
import com.smaato.sdk.core.network.exception.HttpsOnlyPolicyViolationException;
import com.smaato.sdk.core.network.exception.HttpsOnlyPolicyViolationOnRedirectException;
import com.smaato.sdk.core.network.exception.NetworkNotAvailableException;
import com.smaato.sdk.core.network.exception.TaskCancelledException;
import com.smaato.sdk.core.network.exception.TooManyRedirectsException;
import com.smaato.sdk.core.network.execution.ErrorMapper;
import com.smaato.sdk.core.network.execution.NetworkLayerException;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class NetworkErrorMapper {

    @NonNull
    public static NetworkClient.Error toClientError(@NonNull Exception networkLayerException) {
        // Rethrows the exception to dispatch on its type.
        Throwable cause = networkLayerException.getCause();
        try {
            // A NetworkLayerException is replaced by its cause when that cause is an Exception, so
            // a wrapped SocketTimeoutException maps to TIMEOUT. Any other input, or a wrapper
            // whose cause is null or an Error, is thrown as is.
            throw networkLayerException instanceof NetworkLayerException && cause instanceof Exception
                    ? (Exception) cause
                    : networkLayerException;
        } catch (TaskCancelledException e) {
            return NetworkClient.Error.CANCELLED;
        } catch (ProtocolException e) {
            return NetworkClient.Error.IO_ERROR;
        } catch (UnknownHostException e) {
            return NetworkClient.Error.IO_ERROR;
        } catch (SocketException e) {
            return NetworkClient.Error.IO_ERROR;
        } catch (NetworkNotAvailableException e) {
            return NetworkClient.Error.NO_NETWORK_CONNECTION;
        } catch (SocketTimeoutException e) {
            return NetworkClient.Error.TIMEOUT;
        } catch (IOException e) {
            // Reached only by IOExceptions that no more specific clause above matched.
            // SocketTimeoutException is an IOException, so its clause has to stay before this one,
            // and Java rejects a subclass catch placed after its superclass.
            return NetworkClient.Error.IO_ERROR;
        } catch (HttpsOnlyPolicyViolationException | HttpsOnlyPolicyViolationOnRedirectException ignored) {
            return NetworkClient.Error.GENERIC;
        } catch (TooManyRedirectsException e) {
            return NetworkClient.Error.IO_TOO_MANY_REDIRECTS;
        } catch (Exception e) {
            // Anything not matched above, including unchecked exceptions, becomes GENERIC.
            return NetworkClient.Error.GENERIC;
        }
    }

    @NonNull
    public static Exception unwrap(@NonNull Exception e) {
        // Returns its argument unchanged; no cause is extracted here.
        return e;
    }

    @NonNull
    public static NetworkLayerException toLayerException(@NonNull Exception e) {
        return new NetworkLayerException(ErrorMapper.STANDARD.map(e), e);
    }
}
