// Stand-in for the Smaato ad SDK (not served): its application-provider step, which hands back the application.
package com.smaato.sdk.core;

import android.app.Application;

import com.smaato.sdk.core.di.DiConstructor;

public final class SmaatoInstance {
    public static Application _lambda$null$8(Application application, DiConstructor diConstructor) {
        return application;
    }
}
