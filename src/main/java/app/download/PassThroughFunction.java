/*
 * Shared identity function: apply passes its argument to a Functions helper, then returns that
 * same argument unchanged.
 */
package app.download;

import com.smaato.sdk.flow.Function1;
import com.smaato.sdk.flow.Functions;

public final class PassThroughFunction implements Function1<Object, Object> {

    public static final PassThroughFunction INSTANCE = new PassThroughFunction();

    @Override
    public final Object apply(Object o) throws Throwable {
        Functions._lambda$static$2(o);
        return o;
    }
}
