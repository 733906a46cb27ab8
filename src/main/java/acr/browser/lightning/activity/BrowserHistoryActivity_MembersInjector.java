/*
 * Implements Dagger's MembersInjector for BrowserHistoryActivity. It holds one provider for the
 * event bus and one for the history database, and injectMembers takes a value from each and
 * assigns it straight to the activity's fields. create and the two static inject methods let
 * callers build the injector or set a single field without going through the providers.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.database.HistoryDatabase;

import com.squareup.otto.Bus;
import dagger.MembersInjector;

import javax.inject.Provider;

public final class BrowserHistoryActivity_MembersInjector implements MembersInjector<BrowserHistoryActivity> {
    private final Provider<Bus> mEventBusProvider;
    private final Provider<HistoryDatabase> mHistoryDatabaseProvider;

    public BrowserHistoryActivity_MembersInjector(Provider<Bus> provider, Provider<HistoryDatabase> provider2) {
        this.mEventBusProvider = provider;
        this.mHistoryDatabaseProvider = provider2;
    }

    public static MembersInjector<BrowserHistoryActivity> create(Provider<Bus> provider, Provider<HistoryDatabase> provider2) {
        return new BrowserHistoryActivity_MembersInjector(provider, provider2);
    }

    /**
     * Writes the field directly, so mEventBus and mHistoryDatabase must be visible from this
     * package, not private.
     */
    public static void injectMEventBus(BrowserHistoryActivity browserHistoryActivity, Bus eventBus) {
        browserHistoryActivity.mEventBus = eventBus;
    }

    public static void injectMHistoryDatabase(BrowserHistoryActivity browserHistoryActivity, HistoryDatabase historyDatabase) {
        browserHistoryActivity.mHistoryDatabase = historyDatabase;
    }

    @Override
    public void injectMembers(BrowserHistoryActivity browserHistoryActivity) {
        injectMEventBus(browserHistoryActivity, this.mEventBusProvider.get());
        injectMHistoryDatabase(browserHistoryActivity, this.mHistoryDatabaseProvider.get());
    }
}
