/*
 * Runs ffprobe through mobile-ffmpeg's native call, asking for JSON format and stream data, and
 * turns the captured output into a MediaInfo; a non-zero exit code yields null.
 */
package app.download;

import com.arthenica.mobileffmpeg.Config;

public class MediaParser {
    public static MediaInfo parse(String mediaPath){
        return parseArgs(new String[]{
                "-v", "error",
                "-hide_banner",
                "-print_format", "json",
                "-show_format",
                "-show_streams",
                "-i", mediaPath
        });
    }

    public static int runFFprobe(String []args){
        int rt = Config.nativeFFprobeExecute(args);
        // Records the code so Config reports it as the last return code.
        Config.setLastReturnCode(rt);
        return rt;
    }
    public static MediaInfo parseArgs(String []args){
        if(runFFprobe(args) == 0){
            return MediaInfoParser.parse(Config.getLastCommandOutput());
        }else{
            Config.getLastCommandOutput();
        }
        return null;
    }
}
