package app.download;

/** Turns a whitelisted host into the id the ad-block engine keys it by (ThreadInfoDao.getWhitelistHostIds). */
public interface HostIdResolver {
    int resolve(String host);
}
