package acr.browser.lightning.activity;

import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.AdBlock;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of the browser screens (MainActivity and IncognitoActivity find it as
 * their superclass's injector); called from onCreate through the app component.
 */
public final class BrowserActivity_MembersInjector implements MembersInjector<BrowserActivity> {
  private final Provider<AdBlock> mAdBlockProvider;
  private final Provider<Bus> mEventBusProvider;
  private final Provider<HistoryDatabase> mHistoryDatabaseProvider;

  public BrowserActivity_MembersInjector(Provider<AdBlock> mAdBlockProvider, Provider<Bus> mEventBusProvider, Provider<HistoryDatabase> mHistoryDatabaseProvider) {
    this.mAdBlockProvider = mAdBlockProvider;
    this.mEventBusProvider = mEventBusProvider;
    this.mHistoryDatabaseProvider = mHistoryDatabaseProvider;
  }

  public static MembersInjector<BrowserActivity> create(Provider<AdBlock> mAdBlockProvider, Provider<Bus> mEventBusProvider, Provider<HistoryDatabase> mHistoryDatabaseProvider) {
    return new BrowserActivity_MembersInjector(mAdBlockProvider, mEventBusProvider, mHistoryDatabaseProvider);
  }

  @Override
  public void injectMembers(BrowserActivity instance) {
    // Each provider is asked anew on every injection; with AppComponent's providers, every screen
    // receives the same AdBlock, Bus and HistoryDatabase instances.
    injectMAdBlock(instance, mAdBlockProvider.get());
    injectMEventBus(instance, mEventBusProvider.get());
    injectMHistoryDatabase(instance, mHistoryDatabaseProvider.get());
  }

  /**
   * Writes the field as given, null included, so the field must be reachable from this package.
   */
  public static void injectMAdBlock(BrowserActivity instance, AdBlock mAdBlock) {
    instance.mAdBlock = mAdBlock;
  }

  public static void injectMEventBus(BrowserActivity instance, Bus mEventBus) {
    instance.mEventBus = mEventBus;
  }

  public static void injectMHistoryDatabase(BrowserActivity instance, HistoryDatabase mHistoryDatabase) {
    instance.mHistoryDatabase = mHistoryDatabase;
  }
}
