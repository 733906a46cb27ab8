// Stand-in for the Smaato ad SDK (not served): its dependency container, as ApplicationClassFactory receives it.
package com.smaato.sdk.core.di;

public class DiConstructor {
}
