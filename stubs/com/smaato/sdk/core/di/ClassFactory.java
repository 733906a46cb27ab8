// Stand-in for the Smaato ad SDK (not served): the factory type that ApplicationClassFactory implements.
package com.smaato.sdk.core.di;

public interface ClassFactory<T> {
    T get(DiConstructor diConstructor);
}
