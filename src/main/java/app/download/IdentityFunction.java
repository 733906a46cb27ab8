/*
 * Singleton Function whose apply hands its argument to a FunctionUtils helper, then returns that
 * same argument unchanged.
 */
package app.download;

import com.smaato.sdk.core.util.fi.Function;
import com.smaato.sdk.core.util.fi.FunctionUtils;

public final class IdentityFunction implements Function {

    public static final IdentityFunction INSTANCE = new IdentityFunction();

    @Override
    public final Object apply(Object o) {
        FunctionUtils._lambda$identity$2(o);
        return o;
    }
}
