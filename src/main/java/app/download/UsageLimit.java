package app.download;

/**
 * One data-usage limit (mobile "M", Wi-Fi "W" or both "B") with its current session: a cap of
 * limitMb megabytes per interval of interval hours ("H"), days ("D") or weeks ("W"). The data-usage
 * dialog builds and edits it, the download service holds one per network type and pauses downloads
 * while a session's usage stands above the cap. Stored as JSON (the fields below).
 */
public class UsageLimit {

    /**
     * Which parts of a limit a save writes: the settings only, the session data only, or both.
     */
    public enum SessionScope {
        BOTH, SESSION_SETTING, SESSION_DATA
    }

    public String type;
    public boolean enabled;
    public boolean includeUpload;
    public int interval;
    public String intervalType = "D";
    public long limitMb;
    public long sessionStart;
    public long sessionEnd;
    public long usageBytes;
    public transient volatile boolean active;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isIncludeUpload() {
        return includeUpload;
    }

    public void setIncludeUpload(boolean includeUpload) {
        this.includeUpload = includeUpload;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(String intervalType) {
        this.intervalType = intervalType;
    }

    public long getLimitMb() {
        return limitMb;
    }

    public void setLimitMb(long limitMb) {
        this.limitMb = limitMb;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public long getSessionEnd() {
        return sessionEnd;
    }

    public long getUsageBytes() {
        return usageBytes;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Length of one session in milliseconds: interval hours, days or weeks.
     */
    public long getIntervalMillis() {
        long unit = "H".equals(intervalType) ? 3600000L : "W".equals(intervalType) ? 7L * 86400000L : 86400000L;
        return Math.max(0, interval) * unit;
    }

    /**
     * Starts a new session now: usage back to zero, the session ending one interval later.
     */
    public void resetSession() {
        sessionStart = System.currentTimeMillis();
        sessionEnd = sessionStart + getIntervalMillis();
        usageBytes = 0;
    }

    public void reset() {
        resetSession();
    }

    /**
     * Takes the session and usage of another copy of this limit (the one read back from storage).
     */
    public void syncUsageFrom(UsageLimit other) {
        if (other == null) return;
        sessionStart = other.sessionStart;
        sessionEnd = other.sessionEnd;
        usageBytes = other.usageBytes;
    }

    /**
     * True once the current session's end has passed (or no session was ever started).
     */
    public boolean isPeriodElapsed() {
        return sessionEnd <= 0 || System.currentTimeMillis() >= sessionEnd;
    }

    /**
     * True while the limit is on and the usage of the running session has reached its cap.
     */
    public boolean isExceeded() {
        return enabled && limitMb > 0 && !isPeriodElapsed() && usageBytes >= limitMb * 1024 * 1024;
    }
}
