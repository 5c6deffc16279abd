package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for FFmpegKit's FFprobe part: the system's {@code ffprobe} binary describes the file
 * in JSON, which {@link MediaInformation} reads.
 */
public class FFprobeKit {
    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformation information = null;
        try {
            // Runs whatever ffprobe the system's PATH finds, unlike FFmpegKit, which runs the
            // ffprobe built into the library.
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-hide_banner", "-print_format", "json",
                    "-show_format", "-show_streams", "-i", path).redirectInput(new File("/dev/null"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String json;
            try (InputStream in = process.getInputStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (process.waitFor() == 0) {
                information = new MediaInformation(new JSONObject(json));
            }
        } catch (IOException | JSONException e) {
            information = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new MediaInformationSession(information);
    }
}
