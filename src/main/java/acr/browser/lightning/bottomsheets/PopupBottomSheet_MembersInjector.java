/*
 * Dagger members injector for PopupBottomSheet: injectMembers asks the provider for an AdBlock on
 * each call and assigns it straight to the sheet's mAdBlock field, which therefore cannot be
 * private.
 */
package acr.browser.lightning.bottomsheets;

import acr.browser.lightning.utils.AdBlock;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PopupBottomSheet_MembersInjector implements MembersInjector<PopupBottomSheet> {
  private final Provider<AdBlock> mAdBlockProvider;

  public PopupBottomSheet_MembersInjector(Provider<AdBlock> mAdBlockProvider) {
    this.mAdBlockProvider = mAdBlockProvider;
  }

  public static MembersInjector<PopupBottomSheet> create(Provider<AdBlock> mAdBlockProvider) {
    return new PopupBottomSheet_MembersInjector(mAdBlockProvider);
  }

  @Override
  public void injectMembers(PopupBottomSheet instance) {
    // Whether repeated injections share one AdBlock depends on how the provider is bound, not on
    // this class.
    injectMAdBlock(instance, mAdBlockProvider.get());
  }

  public static void injectMAdBlock(PopupBottomSheet instance, AdBlock mAdBlock) {
    instance.mAdBlock = mAdBlock;
  }
}
