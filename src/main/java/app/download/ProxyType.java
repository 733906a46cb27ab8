package app.download;

/**
 * Represents the type of a proxy.
 */
public enum ProxyType {
  /**
   * Indicates no proxy is to be used.
   */
  NONE(0),
  /**
   * Indicates the that the protocol used for the proxy is SOCKS4.
   */
  SOCKS4(1),
  /**
   * Indicates the that the protocol used for the proxy is SOCKS5.
   */
  SOCKS5(2),
  /**
   * Indicates the that the protocol used for the proxy is HTTP.
   */
  HTTP(3);

  /**
   * Numeric code of each constant, 0 to 3 in declaration order.
   */
  public final int value;

  private ProxyType(final int value) {
    this.value = value;
  }
}
