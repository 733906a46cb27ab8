// Stand-in for the Smaato ad SDK (not served): the leak protection whose check LeakProtectionRunner runs.
// With no SDK objects to watch, the check finds nothing.
package com.smaato.sdk.core.util.memory;

public class LeakProtectionImpl {
    public void ۦۖ۫() {
    }
}
