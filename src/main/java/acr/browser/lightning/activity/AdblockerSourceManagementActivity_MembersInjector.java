/*
 * Supplies an AdblockerSourceManagementActivity with its AdBlock dependency: the injector keeps a
 * Provider, and injectMembers asks it for a value, then stores that value in the activity's
 * mAdBlock field through the static helper.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.AdBlock;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdblockerSourceManagementActivity_MembersInjector
    implements MembersInjector<AdblockerSourceManagementActivity> {
  private final Provider<AdBlock> mAdBlockProvider;

  public AdblockerSourceManagementActivity_MembersInjector(Provider<AdBlock> mAdBlockProvider) {
    this.mAdBlockProvider = mAdBlockProvider;
  }

  public static MembersInjector<AdblockerSourceManagementActivity> create(Provider<AdBlock> mAdBlockProvider) {
    return new AdblockerSourceManagementActivity_MembersInjector(mAdBlockProvider);
  }

  @Override
  public void injectMembers(AdblockerSourceManagementActivity instance) {
    // The provider is queried on every call, so each injected activity gets whatever get() returns
    // at that moment.
    injectMAdBlock(instance, mAdBlockProvider.get());
  }

  public static void injectMAdBlock(AdblockerSourceManagementActivity instance, AdBlock mAdBlock) {
    // The direct write requires mAdBlock to be non-private and visible within this package.
    instance.mAdBlock = mAdBlock;
  }
}
