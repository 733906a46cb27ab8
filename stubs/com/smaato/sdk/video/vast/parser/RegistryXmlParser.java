// Stand-in for the Smaato ad SDK (not served): the string-attribute step of its VAST parser, which keeps the text as it is.
package com.smaato.sdk.video.vast.parser;

public final class RegistryXmlParser {
    public static String _lambda$parseStringAttribute$1(String node) {
        return node;
    }
}
