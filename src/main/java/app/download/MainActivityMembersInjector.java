/*
 * Fills MainActivity's historyDatabase field from a Provider when Dagger injects that activity.
 */
package app.download;

import acr.browser.lightning.database.HistoryDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

import idm.internet.download.manager.MainActivity;

public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {
    private final Provider<HistoryDatabase> historyDatabaseProvider;

    public MainActivityMembersInjector(Provider<HistoryDatabase> historyDatabaseProvider) {
        this.historyDatabaseProvider = historyDatabaseProvider;
    }

    public static MembersInjector<MainActivity> create(Provider<HistoryDatabase> historyDatabaseProvider) {
        return new MainActivityMembersInjector(historyDatabaseProvider);
    }

    @Override
    public void injectMembers(MainActivity instance) {
        // The provider is asked again on each injection, so whether instances are shared depends
        // on its scope.
        injectHistoryDatabase(instance, historyDatabaseProvider.get());
    }

    /**
     * Writes the field directly and needs no injector instance.
     */
    public static void injectHistoryDatabase(MainActivity instance, HistoryDatabase historyDatabase) {
        instance.historyDatabase = historyDatabase;
    }

}
