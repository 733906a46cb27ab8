/*
 * Carries one loaded flag, set at construction and read back through isLoaded.
 */
package acr.browser.lightning.view;

public class BannerCallback {
  private boolean loaded = false;

  public BannerCallback(boolean loaded) {
    this.loaded = loaded;
  }

  public boolean isLoaded() {
    return loaded;
  }
}
