/*
 * Creates HTTP calls routed through one fixed proxy.
 */
package app.download;

import java.net.Proxy;

public class ProxyConnectionFactory {
    public final Proxy proxy;

    public ProxyConnectionFactory(Proxy proxy) {
        this.proxy = proxy;
    }

    public HttpCall newCall(HttpRequest request) {
       // The timeout setting is read at each call and multiplied by 1000, e.g. 15 becomes 15000.
       return new HttpConnection(request, DownloadUtils.getAppSettings(DownloadUtils.getAppContext())
                .getConnectTimeout() * 1000, proxy);
    }
}
