/*
 * Supplies the stored Application to Smaato's dependency-injection container. Each get call first
 * passes the application and the DiConstructor to a SmaatoInstance static method, then returns
 * that same application.
 */
package app.download;

import android.app.Application;

import com.smaato.sdk.core.SmaatoInstance;
import com.smaato.sdk.core.di.ClassFactory;
import com.smaato.sdk.core.di.DiConstructor;

public final class ApplicationClassFactory implements ClassFactory {
    public final Application application;

    @Override
    public final Object get(DiConstructor diConstructor) {
        Application application = this.application;
        SmaatoInstance._lambda$null$8(application, diConstructor);
        return application;
    }

    public ApplicationClassFactory(Application application) {
        this.application = application;
    }
}
