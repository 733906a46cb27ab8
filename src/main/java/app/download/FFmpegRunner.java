package app.download;

import com.arthenica.mobileffmpeg.Config;

/**
 * Runs one FFmpeg command (concatenating HLS/DASH parts, muxing video and audio, converting TS
 * to MP4) through mobile-ffmpeg and records its return code.
 */
public class FFmpegRunner {

    /** The return code of the run: 0 on success, 255 when cancelled, else an FFmpeg error. */
    public static int execute(String[] arguments) {
        int rc = Config.nativeFFmpegExecute(arguments);
        Config.setLastReturnCode(rc);
        return rc;
    }
}
