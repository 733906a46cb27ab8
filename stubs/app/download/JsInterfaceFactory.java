// Stand-in for the Explorestack MRAID SDK (not served): makes a JavaScript interface object for an ad view,
// named as the page sees it (AttributesBridge.AttributesBridgeFactory implements it).
package app.download;

import com.explorestack.iab.mraid.i_2;

import java.lang.ref.WeakReference;

public interface JsInterfaceFactory<T> {
    String getName();

    T create(WeakReference<i_2> mraidRef);
}
