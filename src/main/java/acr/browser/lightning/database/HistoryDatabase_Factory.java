/*
 * Provider that builds a HistoryDatabase. Each get call asks contextProvider for a Context and
 * constructs a new HistoryDatabase with it.
 */
package acr.browser.lightning.database;

import android.content.Context;

import javax.inject.Provider;

public final class HistoryDatabase_Factory implements Provider {
  private final Provider<Context> contextProvider;

  public HistoryDatabase_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HistoryDatabase get() {
    return newInstance(contextProvider.get());
  }

  public static HistoryDatabase_Factory create(Provider<Context> contextProvider) {
    return new HistoryDatabase_Factory(contextProvider);
  }

  public static HistoryDatabase newInstance(Context context) {
    return new HistoryDatabase(context);
  }
}
