/*
 * Dagger member injector that sets the event bus and ad-block fields on a
 * PageResourceListActivity. injectMembers asks each provider for a value on every call and passes
 * it to the static setters, which write the fields directly.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.AdBlock;

import com.squareup.otto.Bus;
import dagger.MembersInjector;

import javax.inject.Provider;

public final class PageResourceListActivity_MembersInjector implements MembersInjector<PageResourceListActivity> {
  private final Provider<Bus> mEventBusProvider;

  private final Provider<AdBlock> mAdBlockProvider;

  /**
   * Providers are stored unresolved, so values are fetched only when injectMembers runs.
   */
  public PageResourceListActivity_MembersInjector(Provider<Bus> mEventBusProvider,
      Provider<AdBlock> mAdBlockProvider) {
    this.mEventBusProvider = mEventBusProvider;
    this.mAdBlockProvider = mAdBlockProvider;
  }

  public static MembersInjector<PageResourceListActivity> create(
      Provider<Bus> mEventBusProvider, Provider<AdBlock> mAdBlockProvider) {
    return new PageResourceListActivity_MembersInjector(mEventBusProvider, mAdBlockProvider);
  }

  @Override
  public void injectMembers(PageResourceListActivity instance) {
    injectMEventBus(instance, mEventBusProvider.get());
    injectMAdBlock(instance, mAdBlockProvider.get());
  }

  /**
   * The static setters let a caller assign a field without going through a provider.
   */
  public static void injectMEventBus(PageResourceListActivity instance, Bus mEventBus) {
    instance.mEventBus = mEventBus;
  }

  public static void injectMAdBlock(PageResourceListActivity instance, AdBlock mAdBlock) {
    instance.mAdBlock = mAdBlock;
  }
}
