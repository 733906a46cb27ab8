/*
 * Runs a libtorrent session configured from the app's download settings and uses it to turn a
 * magnet link into torrent metadata. start fills a settings pack (user agent, DHT bootstrap,
 * proxy, listen port, discovery, encryption, limits) and starts the session; onAfterStart then
 * sets sessionStarted, which waitForStart polls together with the DHT node count. fetchTorrentInfo
 * relies on the running session: it downloads the metadata, saves it to a file chosen from the
 * referer, parses it and copies name, size and trackers into the caller's objects. Errors are
 * swallowed throughout, so callers get null, defaults or a partly configured session instead of
 * exceptions.
 */
package app.download;

import static com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t.http;
import static com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t.http_pw;
import static com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t.none;
import static com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t.socks4;
import static com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t.socks5;
import static com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t.socks5_pw;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.settings_pack.bool_types;
import com.frostwire.jlibtorrent.swig.settings_pack.enc_level;
import com.frostwire.jlibtorrent.swig.settings_pack.enc_policy;
import com.frostwire.jlibtorrent.swig.settings_pack.int_types;
import com.frostwire.jlibtorrent.swig.settings_pack.proxy_type_t;
import com.frostwire.jlibtorrent.swig.settings_pack.string_types;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MagnetFetcher extends SessionManager {
  /**
   * Set only in onAfterStart; waitForStart reads it to tell when the session has finished
   * starting.
   */
  public final AtomicBoolean sessionStarted = new AtomicBoolean(false);

  public Context context;

  public MagnetFetcher(Context context) {
    this.context = context;
  }



  /**
   * Comma-separated host:port list used as the DHT bootstrap nodes.
   */
  private String dhtBootstrapNodes() {
    StringBuilder sb = new StringBuilder();
    sb.append("dht.libtorrent.org:25401").append(",");
    sb.append("router.bittorrent.com:6881").append(",");
    sb.append("dht.transmissionbt.com:6881").append(",");
    sb.append("outer.silotis.us:6881");
    return sb.toString();
  }

  @Override
  public void onAfterStart() {
    super.onAfterStart();
    sessionStarted.set(true);
  }


  @Override
  public void start() {
    SessionParams params = new SessionParams();
    boolean proxyEnabled = false;

    try {
      // The proxy config is read only when the proxy switch is on; otherwise proxy stays null and
      // the else branch below sets proxy_type to none.
      BrowserConfig proxy = DownloadUtils.getSettings(context).isProxyEnabled()
          ? DownloadUtils.getProxyConfig()
          : null;
      // An exception anywhere below skips the remaining settings, but it is caught and start still
      // runs with whatever was set so far.
      SettingsPack settings = params.settings();

      // torrent
      String torrentAgent = DownloadUtils.getPreferences(context).getString("idm_pref_torrent_user_agent");
      // An empty or missing preference leaves libtorrent's default user agent.
      if (!TextUtils.isEmpty(torrentAgent)) {
        setStringSetting(settings, string_types.user_agent.swigValue(), torrentAgent);
      }

      // bootstrap
      setStringSetting(settings, string_types.dht_bootstrap_nodes.swigValue(), dhtBootstrapNodes());

      // proxy
      if (proxy != null && proxy.hasProxy()) {
        proxyEnabled = true;
        proxy_type_t type = none;
        // Proxy kinds not listed here keep type none, though host, port and credentials are still
        // written below.
        switch (proxy.getProxyType()) {
          case SOCKS4:
            type = socks4;
            break;
          case SOCKS5:
            // A non-empty username picks the authenticating variant: SOCKS5 with a user gives
            // socks5_pw, without one socks5.
            type = TextUtils.isEmpty(proxy.getUsername())
                ? socks5
                : socks5_pw;
            break;
          case HTTP:
            type = TextUtils.isEmpty(proxy.getUsername())
                ? http
                : http_pw;
            break;
        }
        setIntSetting(settings, int_types.proxy_type.swigValue(), type.swigValue());
        setIntSetting(settings, int_types.proxy_port.swigValue(), proxy.getPort());
        setStringSetting(settings, string_types.proxy_hostname.swigValue(), proxy.getHost());
        setStringSetting(settings, string_types.proxy_username.swigValue(), proxy.getUsername());
        setStringSetting(settings, string_types.proxy_password.swigValue(), proxy.getPassword());
        setBoolSetting(settings, bool_types.proxy_peer_connections.swigValue(), true);
      }
      else { // No proxy
        setIntSetting(settings, int_types.proxy_type.swigValue(), none.swigValue());
      }

      // ports
      int listenPort = DownloadUtils.getSettings(context).getListenPort();
      // Picks a port via DownloadUtils.randomPort(20000, 37000) when random ports are chosen or
      // the stored port is zero, negative or above 99999.
      if (DownloadUtils.getSettings(context).isRandomPort() || listenPort <= 0 || listenPort > 99999) {
        listenPort = DownloadUtils.randomPort(20000, 37000);
      }
      setStringSetting(settings, string_types.listen_interfaces.swigValue(), "0.0.0.0:" + listenPort + ",[::]:" + listenPort);

      // discovery and network stuff
      setBoolSetting(settings, bool_types.enable_dht.swigValue(), DownloadUtils.getSettings(context).isDhtEnabled());
      setBoolSetting(settings, bool_types.enable_lsd.swigValue(), DownloadUtils.getSettings(context).isLsdEnabled());
      setBoolSetting(settings, bool_types.enable_incoming_utp.swigValue(), DownloadUtils.getSettings(context).isUtpEnabled());
      setBoolSetting(settings, bool_types.enable_outgoing_utp.swigValue(), DownloadUtils.getSettings(context).isUtpEnabled());
      setBoolSetting(settings, bool_types.enable_upnp.swigValue(), DownloadUtils.getSettings(context).isUpnpEnabled());
      setBoolSetting(settings, bool_types.enable_natpmp.swigValue(), DownloadUtils.getSettings(context).isNatPmpEnabled());

      // encryption
      int inEncPolicy = DownloadUtils.getSettings(context).getInEncryptionPolicy();
      // Code 1 forces encryption, 2 disables it, and any other value allows both; the outgoing
      // policy below uses the same mapping.
      if (inEncPolicy == 1) {
        setIntSetting(settings, int_types.in_enc_policy.swigValue(), enc_policy.pe_forced.swigValue());
      } else if (inEncPolicy == 2) {
        setIntSetting(settings, int_types.in_enc_policy.swigValue(), enc_policy.pe_disabled.swigValue());
      } else {
        setIntSetting(settings, int_types.in_enc_policy.swigValue(), enc_policy.pe_enabled.swigValue());
      }

      int outEncPolicy = DownloadUtils.getSettings(context).getOutEncryptionPolicy();
      if (outEncPolicy == 1) {
        setIntSetting(settings, int_types.out_enc_policy.swigValue(), enc_policy.pe_forced.swigValue());
      } else if (outEncPolicy == 2) {
        setIntSetting(settings, int_types.out_enc_policy.swigValue(), enc_policy.pe_disabled.swigValue());
      } else {
        setIntSetting(settings, int_types.out_enc_policy.swigValue(), enc_policy.pe_enabled.swigValue());
      }

      int encryptionLevel = DownloadUtils.getSettings(context).getEncryptionLevel();
      // prefer_rc4 is reset first so only level 1 turns it on; 2 and 3 restrict to plaintext or
      // RC4, and any other value allows both without preference.
      setBoolSetting(settings, bool_types.prefer_rc4.swigValue(), false);
      if (encryptionLevel == 1) {
        setIntSetting(settings, int_types.allowed_enc_level.swigValue(), enc_level.pe_both.swigValue());
        setBoolSetting(settings, bool_types.prefer_rc4.swigValue(), true);
      } else if (encryptionLevel == 2) {
        setIntSetting(settings, int_types.allowed_enc_level.swigValue(), enc_level.pe_plaintext.swigValue());
      } else if (encryptionLevel == 3) {
        setIntSetting(settings, int_types.allowed_enc_level.swigValue(), enc_level.pe_rc4.swigValue());
      } else {
        setIntSetting(settings, int_types.allowed_enc_level.swigValue(), enc_level.pe_both.swigValue());
      }

      // limits of the torrent settings; unset (0) keeps libtorrent's own
      if (DownloadUtils.getSettings(context).getTorrentMaxConnections() > 0) {
        setIntSetting(settings, int_types.connections_limit.swigValue(), DownloadUtils.getSettings(context).getTorrentMaxConnections());
      }
      if (DownloadUtils.getSettings(context).getTorrentMaxPeers() > 0) {
        setIntSetting(settings, int_types.max_peerlist_size.swigValue(), DownloadUtils.getSettings(context).getTorrentMaxPeers());
      }

      // Fixed values not taken from user settings: stop_tracker_timeout 0, an alert queue of 5000
      // entries, and UPnP ignoring devices that are not routers.
      setIntSetting(settings, int_types.stop_tracker_timeout.swigValue(), 0);
      setIntSetting(settings, int_types.alert_queue_size.swigValue(), 5000);
      setBoolSetting(settings, bool_types.upnp_ignore_nonrouters.swigValue(), true);

    } catch (Throwable ignore) {}

    // The params built above are passed on the proxy path and on the path without a proxy
    // alike.
    if (proxyEnabled) {
      super.start(params);
    } else {
      super.start(params);
    }
  }

  @Override
  public void stop() {
    // Clears SessionManager's private alertsLoop field by reflection before the normal stop;
    // failures in either step are swallowed, so stop never throws.
    try {
      Field alertsLoop = SessionManager.class.getDeclaredField("alertsLoop");
      alertsLoop.setAccessible(true);
      alertsLoop.set(this, null);
    } catch (Throwable ignore) {}

    try {
      super.stop();
    } catch (Throwable ignore) {}
  }

  /**
   * Each setter swallows errors, so one rejected setting does not cut short the rest of start's
   * configuration.
   */
  public final void setIntSetting(SettingsPack sp, int name, int value) {
    try {
      sp.setInteger(name, value);
    } catch (Throwable ignore) {}
  }

  public final void setBoolSetting(SettingsPack sp, int name, boolean value) {
    try {
      sp.setBoolean(name, value);
    } catch (Throwable ignore) {}
  }

  public final void setStringSetting(SettingsPack sp, int name, String value) {
    try {
      sp.setString(name, value);
    } catch (Throwable ignore) {}
  }

  public final boolean hasDhtNodes() {
    try {
      // Ready once the DHT knows more than five nodes; if stats cannot be read it returns true, so
      // the DHT check stops holding waitForStart back.
      return stats().dhtNodes() > 5;
    } catch (Throwable ignore) {
      return true;
    }
  }

  /**
   * Starts the session, then checks every 50 ms, at most ms / 50 times; e.g. ms = 3000 allows 60
   * checks, about 3 s. It returns on timeout without reporting failure, and ms below 50 means no
   * waiting.
   */
  public void waitForStart(int ms) {
    start();
    try {
      final int sleep = 50;
      for (int i = 0; i < ms / sleep; i++) {
        if (sessionStarted.get() && hasDhtNodes()) {
          break;
        }
        SystemClock.sleep(sleep);
      }
    } catch (Throwable ignore) {}
  }

  /**
   * Returns null when no path comes from referer, the fetch yields nothing, the callback reports
   * cancellation, the file is not a valid torrent, or anything throws.
   */
  public TorrentInfo fetchTorrentInfo(String referer, String magnet, DownloadInfo info, FetchCallback callback, List<String> trackerList) {
    String filePath = null;
    try {
      filePath = DownloadUtils.torrentPath(context, referer);

      if (!DownloadUtils.isEmptyString(filePath)) {
        // Fetches metadata through this session with timeout argument 200 and a cap of 10 * 1024 *
        // 1024 = 10,485,760 bytes.
        byte[] data = fetchMagnet(magnet, 200, true, 10 * 1024 * 1024);
        if (data == null) {
          return null;
        }
        // Cancellation is checked only after the blocking fetch has returned.
        if (callback != null && callback.isCancelled()) {
          return null;
        }
        // The bytes are written before parsing, so the file stays at filePath even when it turns
        // out invalid.
        StorageFile storageFile = new StorageFile(filePath);
        storageFile.writeBytes(data);
        TorrentInfo ti = new TorrentInfo(storageFile.getFile());
        if (ti.isValid()) {
          info.setFileName(ti.name());
          info.setTotalSize(ti.totalSize());
          // Non-empty tracker URLs are appended to whatever trackerList already holds, so repeated
          // calls can add duplicates.
          if (trackerList != null) {
            for (AnnounceEntry item : ti.trackers()) {
              if (!DownloadUtils.isEmptyString(item.url())) {
                trackerList.add(item.url());
              }
            }
          }
          return ti;
        }
      }
    }
    catch (Throwable ignore) {}
    return null;
  }

}
