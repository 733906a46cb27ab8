// Stand-in for the AppLovin ad SDK (not served): the load steps whose times AdTimings keeps.
package app.download;

public enum TimingKey { LOAD_START, LOAD_END }
