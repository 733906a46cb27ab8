package acr.browser.lightning.app;

import android.app.Application;
import android.content.Context;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.AdblockerSourceManagementActivity_MembersInjector;
import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.BrowserActivity_MembersInjector;
import acr.browser.lightning.activity.BrowserHistoryActivity;
import acr.browser.lightning.activity.BrowserHistoryActivity_MembersInjector;
import acr.browser.lightning.activity.PageResourceListActivity;
import acr.browser.lightning.activity.PageResourceListActivity_MembersInjector;
import acr.browser.lightning.activity.ShortcutMenuStripSettingsActivity;
import acr.browser.lightning.activity.ShortcutMenuStripSettingsActivity_MembersInjector;
import acr.browser.lightning.bottomsheets.PopupBottomSheet;
import acr.browser.lightning.bottomsheets.PopupBottomSheet_MembersInjector;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.fragment.AccessibilitySettingsFragment;
import acr.browser.lightning.fragment.AccessibilitySettingsFragment_MembersInjector;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.database.HistoryDatabase_Factory;

import com.squareup.otto.Bus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * The application component, written by hand. inject(target) runs the target's
 * {@code <Class>_MembersInjector} (the class's own, else its nearest superclass's), made by its
 * create method with the providers it asks for. Each provider hands out one instance per
 * application: the bus from AppModule_ProvideBusFactory, the application and its context from
 * AppModule, and any other class through its {@code @Inject} constructor (HistoryDatabase through
 * HistoryDatabase_Factory is such a class).
 */
public class AppComponent {

    private final AppModule module;
    private final Map<Class<?>, Provider<?>> providers = new HashMap<>();
    private final Map<Class<?>, MembersInjector<Object>> injectors = new HashMap<>();

    public AppComponent(AppModule module) {
        this.module = module;
        // The context is asked of the module on each call and is not kept here.
        final Provider<Context> contextProvider = new Provider<Context>() {
            @Override
            public Context get() {
                return AppComponent.this.module.provideContext();
            }
        };
        providers.put(Context.class, contextProvider);
        providers.put(Application.class, new Provider<Application>() {
            @Override
            public Application get() {
                return AppComponent.this.module.provideApplication();
            }
        });
        // Bus, HistoryDatabase and AdBlock are wrapped in SingleProvider, so every injection
        // shares one instance of each.
        providers.put(Bus.class, new SingleProvider<>(AppModule_ProvideBusFactory.create(module)));
        providers.put(HistoryDatabase.class, new SingleProvider<HistoryDatabase>(new Provider<HistoryDatabase>() {
            @Override
            public HistoryDatabase get() {
                // HistoryDatabase is built by its factory with the context provider, not by
                // construct, so it needs no public @Inject constructor.
                return HistoryDatabase_Factory.create(contextProvider).get();
            }
        }));
        // The ad-block engine is one per application and made by its own factory method.
        providers.put(AdBlock.class, new SingleProvider<AdBlock>(new Provider<AdBlock>() {
            @Override
            public AdBlock get() {
                return AdBlock.getInstance(contextProvider.get());
            }
        }));
    }

    /**
     * The one bus of the application.
     */
    public Bus bus() {
        return (Bus) provider(Bus.class).get();
    }

    /**
     * Fills the target's injected fields. A class with nothing to inject is left as it is.
     */
    @SuppressWarnings("unchecked")
    public void inject(Object target) {
        if (target == null) return;
        MembersInjector<Object> injector = injectorFor(target.getClass());
        if (injector != null) {
            injector.injectMembers(target);
        }
    }

    private synchronized MembersInjector<Object> injectorFor(Class<?> type) {
        // containsKey is used rather than a null check on get, so a class found to have no
        // injector is remembered as null and not searched again.
        if (injectors.containsKey(type)) {
            return injectors.get(type);
        }
        MembersInjector<Object> injector = null;
        // This walks up from the class until an injector is found. For example, MainActivity has
        // none of its own and gets BrowserActivity's, cached under MainActivity.
        for (Class<?> c = type; c != null && c != Object.class && injector == null; c = c.getSuperclass()) {
            injector = createInjector(c);
        }
        injectors.put(type, injector);
        return injector;
    }

    /**
     * The injector of a screen: the first commit's {@code <Class>_MembersInjector}, made by its own
     * create method with the providers it asks for; null for a class with nothing to inject.
     */
    @SuppressWarnings("unchecked")
    private MembersInjector<Object> createInjector(Class<?> type) {
        MembersInjector<?> injector = null;
        if (type == BrowserActivity.class) {
            // Providers are fetched here, but instances are asked for only when injectMembers
            // runs. BookmarkManager has no binding, so it must have a public @Inject constructor.
            injector = BrowserActivity_MembersInjector.create(provider(AdBlock.class), provider(Bus.class), provider(HistoryDatabase.class));
        } else if (type == AdblockerSourceManagementActivity.class) {
            injector = AdblockerSourceManagementActivity_MembersInjector.create(provider(AdBlock.class));
        } else if (type == BrowserHistoryActivity.class) {
            injector = BrowserHistoryActivity_MembersInjector.create(provider(Bus.class), provider(HistoryDatabase.class));
        } else if (type == PageResourceListActivity.class) {
            injector = PageResourceListActivity_MembersInjector.create(provider(Bus.class), provider(AdBlock.class));
        } else if (type == ShortcutMenuStripSettingsActivity.class) {
            injector = ShortcutMenuStripSettingsActivity_MembersInjector.create(provider(BookmarkManager.class));
        } else if (type == PopupBottomSheet.class) {
            injector = PopupBottomSheet_MembersInjector.create(provider(AdBlock.class));
        } else if (type == AccessibilitySettingsFragment.class) {
            injector = AccessibilitySettingsFragment_MembersInjector.create(provider(BookmarkManager.class));
        }
        return (MembersInjector<Object>) injector;
    }

    /**
     * The provider of a type: a bound one, else one that builds the type through its
     * {@code @Inject} constructor once and then hands out that instance.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Provider<T> provider(final Class<T> type) {
        Provider<?> provider = providers.get(type);
        if (provider == null) {
            // An unbound type gets a SingleProvider that is stored at once, so all later calls
            // share its one instance.
            provider = new SingleProvider<>(new Provider<T>() {
                @Override
                public T get() {
                    return construct(type);
                }
            });
            providers.put(type, provider);
        }
        return (Provider<T>) provider;
    }

    @SuppressWarnings("unchecked")
    private <T> T construct(Class<T> type) {
        // Interfaces and abstract classes can only come from bindings.
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalStateException("No binding for " + type.getName());
        }
        // Only public constructors are seen, and the first one found with @Inject is used.
        for (Constructor<?> constructor : type.getConstructors()) {
            if (!constructor.isAnnotationPresent(Inject.class)) continue;
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                // Each parameter is resolved by its class alone. The parameter types must not lead
                // back to the type being built.
                args[i] = provider(parameterTypes[i]).get();
            }
            try {
                T instance = (T) constructor.newInstance(args);
                // After construction, fields are filled through the same injector lookup that
                // inject uses.
                MembersInjector<Object> injector = injectorFor(type);
                if (injector != null) injector.injectMembers(instance);
                return instance;
            } catch (Exception e) {
                // Only failures after the arguments are resolved are wrapped here; a failure while
                // resolving a parameter propagates as it is.
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }
        throw new IllegalStateException("No @Inject constructor in " + type.getName());
    }

    /**
     * Asks the wrapped provider once and keeps the answer.
     */
    private static final class SingleProvider<T> implements Provider<T> {
        private final Provider<T> source;
        private volatile T instance;

        SingleProvider(Provider<T> source) {
            this.source = source;
        }

        @Override
        public T get() {
            // The volatile read lets callers skip the lock once the instance is set. The second
            // read under the lock keeps two threads from building it twice.
            T result = instance;
            if (result == null) {
                synchronized (this) {
                    result = instance;
                    if (result == null) {
                        // A null answer is not kept, so the source is asked again on the next
                        // call.
                        result = source.get();
                        instance = result;
                    }
                }
            }
            return result;
        }
    }
}
