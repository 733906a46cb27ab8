// Stand-in for com.arthenica.mobileffmpeg.Statistics of the mobile-ffmpeg library (not served
// from Maven Central): the progress of a running FFmpeg command.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private int time;

    public int getTime() {
        return time;
    }
}
