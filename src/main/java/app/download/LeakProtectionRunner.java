/*
 * Runnable that, when run, calls one method on the LeakProtectionImpl it was given.
 */
package app.download;

import com.smaato.sdk.core.util.memory.LeakProtectionImpl;

public final class LeakProtectionRunner implements Runnable {

    public final LeakProtectionImpl protection;

    public LeakProtectionRunner(LeakProtectionImpl protection) {
        this.protection = protection;
    }

    @Override
    public final void run() {
        protection.ۦۖ۫();
    }
}
