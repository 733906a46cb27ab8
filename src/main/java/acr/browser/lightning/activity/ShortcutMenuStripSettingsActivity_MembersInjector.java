/*
 * Dagger member injector that sets the bookmark manager field on a
 * ShortcutMenuStripSettingsActivity. injectMembers asks the provider for a value on each call and
 * assigns it through the static setter.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.database.BookmarkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShortcutMenuStripSettingsActivity_MembersInjector implements MembersInjector<
    ShortcutMenuStripSettingsActivity> {
  private final Provider<BookmarkManager> mBookmarkManagerProvider;

  /**
   * The provider is kept unresolved until injectMembers runs.
   */
  public ShortcutMenuStripSettingsActivity_MembersInjector(
      Provider<BookmarkManager> mBookmarkManagerProvider) {
    this.mBookmarkManagerProvider = mBookmarkManagerProvider;
  }

  public static MembersInjector<ShortcutMenuStripSettingsActivity> create(
      Provider<BookmarkManager> mBookmarkManagerProvider) {
    return new ShortcutMenuStripSettingsActivity_MembersInjector(mBookmarkManagerProvider);
  }

  @Override
  public void injectMembers(ShortcutMenuStripSettingsActivity instance) {
    injectMBookmarkManager(instance, mBookmarkManagerProvider.get());
  }

  /**
   * Writes the field directly, so the field must be visible from this package.
   */
  public static void injectMBookmarkManager(ShortcutMenuStripSettingsActivity instance,
      BookmarkManager mBookmarkManager) {
    instance.mBookmarkManager = mBookmarkManager;
  }
}
