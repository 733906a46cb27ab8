package app.download;

import acr.browser.lightning.database.HistoryDatabase;

import idm.internet.download.manager.MainActivity;

public final class MainActivityMembersInjector implements Holder<MainActivity> {


    /**
     * Assigns the field directly and overwrites any earlier value.
     */
    public static void injectHistoryDatabase(MainActivity instance, HistoryDatabase historyDatabase) {
        instance.historyDatabase = historyDatabase;
    }

}
