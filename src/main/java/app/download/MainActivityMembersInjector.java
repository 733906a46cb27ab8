package app.download;

import acr.browser.lightning.database.HistoryDatabase;

import dagger.MembersInjector;

import idm.internet.download.manager.MainActivity;

public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {


    /**
     * Assigns the field directly and overwrites any earlier value.
     */
    public static void injectHistoryDatabase(MainActivity instance, HistoryDatabase historyDatabase) {
        instance.historyDatabase = historyDatabase;
    }

}
