// Stand-in for com.arthenica.mobileffmpeg.StatisticsCallback of the mobile-ffmpeg library (not
// served from Maven Central).
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
