/*
 * Holds a download schedule's settings, each with a plain getter and setter: an enabled flag,
 * start and stop values, alarm, Wi-Fi, notification, vibration, sound and ringtone options, and a
 * retry count. equals compares all twelve fields, while isValid judges the schedule from the
 * enabled flag and start alone. The object is mutable and needs no particular call order.
 */
package com.aspsine.multithreaddownload.util;

import app.download.DownloadUtils;

public class Scheduler {
    /**
     * Defaults: disabled, start and stop at -1 (which isValid rejects), wifi true, every other
     * flag false, an empty ringtone and retryCount -1.
     */
    private boolean enabled = false;
    private int start = -1;
    private int stop = -1;
    private boolean alarmClock = false;
    private boolean wifi = true;
    private boolean wifiOn = false;
    private boolean wifiOff = false;
    private boolean notificationDisabled = false;
    private boolean vibration = false;
    private boolean sound = false;
    private String ringtone = "";
    private int retryCount = -1;

    public Scheduler() {
    }

    /**
     * Takes every field positionally; eight parameters are booleans, so swapping two of them still
     * compiles.
     */
    public Scheduler(boolean enabled, int start, int stop, boolean alarmClock, boolean wifi, boolean wifiOn,
                     boolean wifiOff, boolean notificationDisabled, boolean vibration, boolean sound, String ringtone, int retryCount) {
        this.enabled = enabled;
        this.start = start;
        this.stop = stop;
        this.alarmClock = alarmClock;
        this.wifi = wifi;
        this.wifiOn = wifiOn;
        this.wifiOff = wifiOff;
        this.notificationDisabled = notificationDisabled;
        this.vibration = vibration;
        this.sound = sound;
        this.ringtone = ringtone;
        this.retryCount = retryCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance of a subclass never equals a
        // plain Scheduler.
        if (o == null || getClass() != o.getClass()) return false;

        Scheduler scheduler = (Scheduler) o;

        // ringtone is compared through DownloadUtils.isEqual, and every other field with ==.
        return enabled == scheduler.enabled
                && start == scheduler.start
                && stop == scheduler.stop
                && alarmClock == scheduler.alarmClock
                && wifi == scheduler.wifi
                && wifiOn == scheduler.wifiOn
                && wifiOff == scheduler.wifiOff
                && notificationDisabled == scheduler.notificationDisabled
                && sound == scheduler.sound
                && DownloadUtils.isEqual(ringtone, scheduler.ringtone)
                && retryCount == scheduler.retryCount
                && vibration == scheduler.vibration;
    }

    public int getRetryCount() {
        // Stays -1 unless a constructor or setRetryCount gives another value.
        return retryCount;
    }

    public String getRingtone() {
        return ringtone;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    public boolean isAlarmClock() {
        return alarmClock;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotificationDisabled() {
        return notificationDisabled;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isValid() {
        // Requires enabled and a start from 0 to 1440 inclusive; stop is not checked. For example,
        // enabled with start 90 is valid, while start -1 (the default) or 1441 is not.
        return enabled && start >= 0 && start <= 1440;
    }

    public boolean isVibration() {
        return vibration;
    }

    public boolean isWifi() {
        return wifi;
    }

    public boolean isWifiOff() {
        return wifiOff;
    }

    public boolean isWifiOn() {
        return wifiOn;
    }

    public void setAlarmClock(boolean alarmClock) {
        this.alarmClock = alarmClock;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNotificationDisabled(boolean notificationDisabled) {
        this.notificationDisabled = notificationDisabled;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public void setWifiOff(boolean wifiOff) {
        this.wifiOff = wifiOff;
    }

    public void setWifiOn(boolean wifiOn) {
        this.wifiOn = wifiOn;
    }
}
