/*
 * Every visitor is reported as disabled; the argument is ignored.
 */
package app.download;

public final class FeatureFlags {
  public static boolean isEnabled(DownloadInfoCache.ValueVisitor visitor) {
    return false;
  }
}
