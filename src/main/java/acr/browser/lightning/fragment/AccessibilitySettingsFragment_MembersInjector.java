/*
 * Dagger members injector that sets the bookmark manager field of an AccessibilitySettingsFragment
 * from a provider. create wraps the provider. Each injectMembers call asks the provider for a
 * value and passes it to the static injectMBookmarkManager, which writes the field directly and
 * can also be called without an injector instance.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.database.BookmarkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccessibilitySettingsFragment_MembersInjector implements MembersInjector<AccessibilitySettingsFragment> {

	/**
	 * Queried once per injectMembers call, so whether fragments share one manager depends on how
	 * the provider is scoped.
	 */
	private final Provider<BookmarkManager> mBookmarkManagerProvider;

	public AccessibilitySettingsFragment_MembersInjector(Provider<BookmarkManager> mBookmarkManagerProvider) {
		this.mBookmarkManagerProvider = mBookmarkManagerProvider;
	}

	public static MembersInjector<AccessibilitySettingsFragment> create(Provider<BookmarkManager> mBookmarkManagerProvider) {
		return new AccessibilitySettingsFragment_MembersInjector(mBookmarkManagerProvider);
	}

	public static void injectMBookmarkManager(AccessibilitySettingsFragment instance, BookmarkManager mBookmarkManager) {
		instance.mBookmarkManager = mBookmarkManager;
	}

	/**
	 * Also the untyped entry point (the compiler's bridge method for MembersInjector); a
	 * non-AccessibilitySettingsFragment argument throws ClassCastException.
	 */
	@Override
	public void injectMembers(AccessibilitySettingsFragment instance) {
		injectMBookmarkManager(instance, mBookmarkManagerProvider.get());
	}

}
