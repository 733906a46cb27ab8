/*
 * Dagger-style provider that asks AppModule for the Otto Bus on every get() call.
 */
package acr.browser.lightning.app;

import com.squareup.otto.Bus;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideBusFactory implements Provider<Bus> {
  private final AppModule module;

  public AppModule_ProvideBusFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Bus get() {
    return provideBus(module);
  }

  public static AppModule_ProvideBusFactory create(AppModule module) {
    return new AppModule_ProvideBusFactory(module);
  }

  /**
   * checkNotNull turns a null from provideBus into an exception carrying this message, so callers
   * never receive a null Bus.
   */
  public static Bus provideBus(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideBus(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
