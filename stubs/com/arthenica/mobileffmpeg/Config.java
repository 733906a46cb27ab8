// Stand-in for com.arthenica.mobileffmpeg.Config of the mobile-ffmpeg library (native FFmpeg for
// Android, not served from Maven Central). There is no native library here: every FFmpeg or
// FFprobe run fails with return code 1 and says so in the last command output. Only the members
// the app calls.
package com.arthenica.mobileffmpeg;

public class Config {
    private static final String NOT_AVAILABLE = "mobile-ffmpeg is not available";

    private static volatile int lastReturnCode = 0;
    private static volatile String lastCommandOutput = "";
    private static volatile StatisticsCallback statisticsCallback;
    private static volatile Statistics lastReceivedStatistics = new Statistics();
    private static volatile boolean redirectionEnabled;

    public static int nativeFFmpegExecute(String[] arguments) {
        lastCommandOutput = NOT_AVAILABLE;
        return 1;
    }

    public static int nativeFFprobeExecute(String[] arguments) {
        lastCommandOutput = NOT_AVAILABLE;
        return 1;
    }

    public static void setLastReturnCode(int returnCode) {
        lastReturnCode = returnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    public static void enableRedirection() {
        redirectionEnabled = true;
    }

    /**
     * The callback is only stored and never called here; mobile-ffmpeg calls it as statistics
     * arrive during a run.
     */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void resetStatistics() {
        lastReceivedStatistics = new Statistics();
    }
}
