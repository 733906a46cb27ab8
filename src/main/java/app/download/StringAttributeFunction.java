/*
 * Wraps a string-attribute step as a shared checked function that passes each value through
 * unchanged.
 */
package app.download;

import com.smaato.sdk.video.fi.CheckedFunction;
import com.smaato.sdk.video.vast.parser.RegistryXmlParser;

public final class StringAttributeFunction implements CheckedFunction<String, String> {

    public static final StringAttributeFunction INSTANCE = new StringAttributeFunction();

    @Override
    public String apply(String node) throws Exception {
        // Any exception thrown by this call propagates out of apply. If the call returns normally,
        // the node is returned as it was given.
        RegistryXmlParser._lambda$parseStringAttribute$1(node);
        return node;
    }
}
