package download;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import app.download.DownloadUtils;

public class DeviceConfig {

    public enum SessionScope {
        SESSION_SETTING,
        SESSION_DATA,
        BOTH
    }

    // Global settings of this device
    @SerializedName("enabled")
    @Expose
    private volatile boolean enabled; // Is usage restriction enabled ?

    @SerializedName("limit_mb")
    @Expose
    private long limitMb;             // MB limit for the interval

    @SerializedName("intervalType")
    @Expose
    private String intervalType;      // H, D or W

    @SerializedName("interval")
    @Expose
    private int interval;             // 1, 2, .. etc depending on the intervalType

    @SerializedName("type")
    @Expose
    private String type;              // M, W or B (B also tracks the secondary counters)

    @SerializedName("inc_upload")
    @Expose
    private volatile boolean incUpload;        // Whether to include upload in the limit calculation

    // Usage tracking values
    public final AtomicBoolean running = new AtomicBoolean(false);  // While set, refresh() does nothing
    public final AtomicLong primaryBase = new AtomicLong(-1);       // Base amount
    public final AtomicLong primaryUsed = new AtomicLong(0);        // Current total
    public final AtomicLong primaryBaseEnd = new AtomicLong(-1);    // Base amount
    public final AtomicLong primaryUsedEnd = new AtomicLong(0);     // Current total
    public final AtomicLong secondaryBase = new AtomicLong(-1);     // Base for the secondary counter
    public final AtomicLong secondaryUsed = new AtomicLong(0);      // Current total for the secondary counter
    public final AtomicLong secondaryBaseEnd = new AtomicLong(-1);  // Base for the secondary counter
    public final AtomicLong secondaryUsedEnd = new AtomicLong(0);   // Current total for the secondary counter
    public final AtomicLong periodStart = new AtomicLong(0);        // Calendar date/time at which the period starts
    public final AtomicLong periodEnd = new AtomicLong(-1);         // Calendar date/time at which the period ends

    /**
     * Loads the usage values from the given JSON string
     */
    public synchronized void loadFrom(String str) {
        if (TextUtils.isEmpty(str))
            return;

        try {
            // The short keys must match those written by serialize(). Any parse failure, including
            // a null map, is swallowed by the catch below, and values set before the failure stay.
            Map<String,Long> map = DownloadUtils.getGson().fromJson(str, new TypeToken<Map<String, Long>>() { }.getType());
            this.periodStart.set(valueOr(map, "a", 0L));
            this.periodEnd.set(valueOr(map, "b", -1L));

            // Primary type
            this.primaryBase.set(valueOr(map, "c", -1L));
            this.primaryUsed.set(valueOr(map, "d", 0L));
            this.primaryBaseEnd.set(valueOr(map, "e", -1L));
            this.primaryUsedEnd.set(valueOr(map, "f", 0L));

            // Second type
            if ("B".equals(type)) {
                this.secondaryBase.set(valueOr(map, "g", -1L));
                this.secondaryUsed.set(valueOr(map, "h", 0L));
                this.secondaryBaseEnd.set(valueOr(map, "i", -1L));
                this.secondaryUsedEnd.set(valueOr(map, "j", 0L));
            }

        } catch (Throwable e) {
            // Ignore
        }
    }

    public final Long valueOr(Map<String,Long> map, String key, Long defaultVal) {
        Long value = map.get(key);
        return value != null ? value : defaultVal;
    }

    /**
     * Writes the same short keys that loadFrom reads. The secondary counters are written only for
     * type B.
     */
    public synchronized String serialize() {
        Map<String, Long> map = new HashMap<>(10);
        map.put("a", this.periodStart.get());
        map.put("b", this.periodEnd.get());

        // Primary type
        map.put("c", this.primaryBase.get());
        map.put("d", this.primaryUsed.get());
        map.put("e", this.primaryBaseEnd.get());
        map.put("f", this.primaryUsedEnd.get());

        // Second type
        if ("B".equals(type)) {
            map.put("g", this.secondaryBase.get());
            map.put("h", this.secondaryUsed.get());
            map.put("i", this.secondaryBaseEnd.get());
            map.put("j", this.secondaryUsedEnd.get());
        }

        return DownloadUtils.getGson().toJson(map);
    }

    /**
     * Resets the primary monitor values
     */
    public void resetPrimary()
    {
        // -1 marks the base as not captured, which refresh() uses to decide which fields the
        // checks receive.
        primaryBase.set(-1);
        primaryBaseEnd.set(-1);
        primaryUsed.set(0);
        primaryUsedEnd.set(0);
    }

    /**
     * Resets the secondary monitor values
     */
    public void resetSecondary()
    {
        secondaryBase.set(-1);
        secondaryBaseEnd.set(-1);
        secondaryUsed.set(0);
        secondaryUsedEnd.set(0);
    }

    /**
     * Sets the periodStart and automatically determines the periodEnd for next value
     * @param milliseconds The periodStart of this item in milliseconds
     */
    public final void setPeriodStart(long milliseconds) {
        this.periodStart.set(milliseconds);
        // A start of 0 or less, or a missing interval type, clears the end to -1. An unknown type
        // keeps the end at the start of the hour of the given start.
        if (milliseconds <= 0 || this.intervalType == null) {
            periodEnd.set(-1);
            return;
        }

        // Truncation to the hour mirrors nextPeriodTime, so both compute ends on the same
        // boundaries.
        Calendar cal = DownloadUtils.getCalendar(milliseconds);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (this.intervalType) {
            case "D":
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.DAY_OF_YEAR, this.interval);
                break;
            case "H":
                cal.add(Calendar.HOUR_OF_DAY, this.interval);
                break;
            case "W":
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.DAY_OF_YEAR, this.interval * 7);
                break;
        }

        periodEnd.set(cal.getTimeInMillis());
    }

    /**
     * Steps lastValue forward by the interval until the next step lies in the future.
     * @return The last step that is not in the future plus one, but at least lowerBound;
     *         0 if lastValue is not positive or the interval type is not H, D or W
     */
    public static long nextPeriodTime(long lowerBound, long lastValue, String intervalType, int intervalValue) {
        // Returns 0 so the caller can fall back to the current time; an intervalType other than H,
        // D or W never enters the loop.
        if(lastValue <= 0 || !DownloadUtils.isValidIntervalType(intervalType, "H", "D", "W"))
             return 0;

        // Steps are counted from the start of the hour of lastValue, so minutes, seconds and
        // milliseconds of the old end are dropped.
        Calendar cal = DownloadUtils.getCalendar(lastValue);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        boolean reprocess;
        do {
            switch (intervalType) {
                case "H":
                    cal.add(Calendar.HOUR_OF_DAY, intervalValue);
                    break;
                case "D":
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.add(Calendar.DAY_OF_YEAR, intervalValue);
                    break;
                case "W":
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.add(Calendar.DAY_OF_YEAR, intervalValue * 7);
                    break;
            }

            // Each step that is not in the future becomes the new lastValue. For example, with an
            // H interval of 1, a lastValue of 10:30 and a current time of 13:15, the steps are
            // 11:00, 12:00, 13:00 and then 14:00, which stops the loop with lastValue still at
            // 13:00.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
                lastValue = cal.getTimeInMillis();
                reprocess = true;
            }
            else {
                // Adds one millisecond past the last step, for example 13:00:00.001 in the example
                // above. lowerBound keeps the result from lying before the old period start.
                lastValue = Math.max(lastValue+1, lowerBound);
                reprocess = false;
            }
        } while(reprocess);

        return lastValue;
    }

    /**
     * Gets the usage based on the type and duration of this entity
     * @return The number of bytes consumed by this device or 0
     */
    public long getUsage() {
        long value = 0;
        if ("B".equals(this.type)) {
            // This is a 'both'-type entry
            if (this.incUpload) {
                // Include upload values
                value += Math.max(primaryUsed.get() > 0 ? (primaryUsed.get() - (primaryBase.get() > 0 ? primaryBase.get() : 0)) : 0, 0);
                value += Math.max(secondaryUsed.get() > 0 ? (secondaryUsed.get() - (secondaryBase.get() > 0 ? secondaryBase.get() : 0)) : 0, 0);
                value += Math.max(primaryUsedEnd.get() > 0 ? (primaryUsedEnd.get() - (primaryBaseEnd.get() > 0 ? primaryBaseEnd.get() : 0)) : 0, 0);
                value += Math.max(secondaryUsedEnd.get() > 0 ? (secondaryUsedEnd.get() - (secondaryBaseEnd.get() > 0 ? secondaryBaseEnd.get() : 0)) : 0, 0);
            }
            else {
                // Add only download values
                value += Math.max(primaryUsed.get() > 0 ? (primaryUsed.get() - (primaryBase.get() > 0 ? primaryBase.get() : 0)) : 0, 0);
                value += Math.max(secondaryUsed.get() > 0 ? (secondaryUsed.get() - (secondaryBase.get() > 0 ? secondaryBase.get() : 0)) : 0, 0);
            }
        }
        else
        if (this.incUpload) {
            value += Math.max(primaryUsed.get() > 0 ? (primaryUsed.get() - (primaryBase.get() > 0 ? primaryBase.get() : 0)) : 0, 0);
            value += Math.max(primaryUsedEnd.get() > 0 ? (primaryUsedEnd.get() - (primaryBaseEnd.get() > 0 ? primaryBaseEnd.get() : 0)) : 0, 0);
        }
        else {
            value += Math.max(primaryUsed.get() > 0 ? (primaryUsed.get() - (primaryBase.get() > 0 ? primaryBase.get() : 0)) : 0, 0);
        }

        return value;
    }

    /**
     * Copies the period and usage values from the given configuration
     * @param source The configuration element to load this instance with.
     */
    public void copyFrom(DeviceConfig source) {
        // Copies only the period and the counters. Settings such as enabled, limit and type are
        // left as they are, and the secondary counters are copied whatever the type.
        if (source == null)
            return;

        this.periodStart.set(source.periodStart.get());
        this.periodEnd.set(source.periodEnd.get());

        this.primaryBase.set(source.primaryBase.get());
        this.primaryBaseEnd.set(source.primaryBaseEnd.get());
        this.primaryUsed.set(source.primaryUsed.get());
        this.primaryUsedEnd.set(source.primaryUsedEnd.get());

        this.secondaryBase.set(source.secondaryBase.get());
        this.secondaryBaseEnd.set(source.secondaryBaseEnd.get());
        this.secondaryUsed.set(source.secondaryUsed.get());
        this.secondaryUsedEnd.set(source.secondaryUsedEnd.get());
    }

    /**
     * Determines whether the current period has ended
     * @return true if the period has passed, false otherwise; without a period start, whether this configuration is enabled
     */
    public final boolean isPeriodElapsed() {
        if(this.periodStart.get() <= 0)
            return this.enabled;

        // A periodEnd of -1 makes any positive current time count as elapsed.
        return System.currentTimeMillis() >= this.periodEnd.get();
    }

    /**
     * Determines whether the current data usage is within the set limits. This method always returns true if the current device configuration is disabled.
     * @return True if the current data usage is within limit, false otherwise
     */
    public boolean isWithinLimit() {
        // The multiplication is done in long arithmetic. For example, a limitMb of 5 gives 5 *
        // 1024 * 1024 = 5,242,880 bytes. A usage equal to the limit counts as over it.
        return !this.enabled || getUsage() < (limitMb * 1024L * 1024L);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isIncUpload() {
        return this.incUpload;
    }

    /**
     * Resets this instance so it can start a new monitoring interval
     */
    public void resetPeriod() {
        // Bases go back to -1 and totals to 0, while the period times are kept.
        resetPrimary();
        resetSecondary();
    }

    /**
     * Resets the usage values and clears the period
     */
    public void restartPeriod() {
        resetPeriod();
        // A start of 0 makes setPeriodStart set the end to -1, which leaves no active period.
        this.setPeriodStart(0);
    }

    public long getLimitMb() {
        return limitMb;
    }

    public int getInterval() {
        return interval;
    }

    public String getIntervalType() {
        return intervalType;
    }

    public long getPeriodEnd() {
        return periodEnd.get();
    }

    public long getPeriodStart() {
        return periodStart.get();
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIncUpload(boolean incUpload) {
        this.incUpload = incUpload;
    }

    public void setLimitMb(long limitMb) {
        this.limitMb = limitMb;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setIntervalType(String intervalType) {
        this.intervalType = intervalType;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Starts a new period when the current one has elapsed, updates the counters and stores the session data
     * @param force Refresh even when this configuration is disabled
     */
    public synchronized void refresh(boolean force) {
        try {
            // refresh does nothing while running is set, and when the configuration is disabled
            // unless force is true.
            if(running.get() || (!force && !enabled))
                return;

            // With no period start, isPeriodElapsed() returns the enabled flag, so an enabled
            // configuration begins its first period here.
            if (isPeriodElapsed()) {
                this.resetPeriod();

                // Determine when the next period starts
                long nextTime = nextPeriodTime(getPeriodStart(), getPeriodEnd(), intervalType, interval);

                // Start the next period
                setPeriodStart(nextTime > 0 ? nextTime : System.currentTimeMillis());
            }

            // Only update the counters while a period is active
            if(periodStart.get() > 0) {
                // Both flags start as true, so a monitor whose check is not run below is never
                // reset.
                boolean keep = true;
                boolean keep2 = true;
                // A base of -1 means no base has been captured yet. In that case the base fields
                // are handed to the AppSettings checks instead of the used fields.
                boolean resetPrimary = primaryBase.get() == -1;
                boolean resetSecondary = secondaryBase.get() == -1;

                if("M".equals(type)) {
                    // Only the primary monitor is used
                    keep = DownloadUtils.isWithinMonth(periodStart.get(), resetPrimary ? primaryBase : primaryUsed, resetPrimary ? primaryBaseEnd : primaryUsedEnd);
                }
                else if("W".equals(type)) {
                    // Only the primary monitor is used
                    keep = DownloadUtils.isWithinWeek(periodStart.get(), resetPrimary ? primaryBase : primaryUsed, resetPrimary ? primaryBaseEnd : primaryUsedEnd);
                }
                else {
                    // Both monitors are in place
                    keep = DownloadUtils.isWithinMonth(periodStart.get(), resetPrimary ? primaryBase : primaryUsed, resetPrimary ? primaryBaseEnd : primaryUsedEnd);
                    keep2 = DownloadUtils.isWithinWeek(periodStart.get(), resetSecondary ? secondaryBase : secondaryUsed, resetSecondary ? secondaryBaseEnd: secondaryUsedEnd);
                }

                // A monitor is reset only while its base was still unset when this call began and
                // its check returned false.
                if(resetPrimary && !keep)
                    resetPrimary();

                if(resetSecondary && !keep2)
                    resetSecondary();

                // running is read again because it may have been set while the checks above ran.
                // In that case nothing is saved.
                if (running.get())
                    return;

                if ("M".equals(type)) {
                    DownloadUtils.getStore(DownloadUtils.getContext()).saveMonthly(this, DeviceConfig.SessionScope.SESSION_DATA);
                } else if ("W".equals(type)) {
                    DownloadUtils.getStore(DownloadUtils.getContext()).saveWeekly(this, DeviceConfig.SessionScope.SESSION_DATA);
                } else {
                    // Any type other than M or W, including B and null, is stored with saveDaily.
                    DownloadUtils.getStore(DownloadUtils.getContext()).saveDaily(this, DeviceConfig.SessionScope.SESSION_DATA);
                }
            }
            else {
                // With no period start, the counters are cleared so that stale values are not
                // kept.
                resetPeriod();
            }
        }
        catch(Throwable e) {
            // Every failure in this method is only printed, and counters updated before the
            // failure keep their new values.
            e.printStackTrace();
        }
    }
}
