/*
 * Holds proxy settings: host, port, credentials and two type fields, proxyType defaulting to NONE
 * and a java.net Proxy.Type defaulting to DIRECT, all returned unchanged by the getters.
 */
package app.download;

import java.net.Proxy;

public class BrowserConfig {
    public String host;
    public String password;
    public int port;
    public ProxyType proxyType = ProxyType.NONE;
    public Proxy.Type type = Proxy.Type.DIRECT;
    public String username;

    public Proxy.Type getType() {
        return this.type;
    }

    public ProxyType getProxyType() {
        return this.proxyType;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Requires a non-empty host, a positive port and a type other than DIRECT; proxyType is not
     * consulted.
     */
    public boolean hasProxy() {
        return !DownloadUtils.isEmpty(this.host) && this.port > 0 && this.type != Proxy.Type.DIRECT;
    }

    public int getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isSocks() {
        return this.type == Proxy.Type.SOCKS;
    }

    public String getPassword() {
        return this.password;
    }
}
