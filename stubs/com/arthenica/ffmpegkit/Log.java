package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's log entry (see {@link FFmpegKit}): one line that FFmpeg printed. */
public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
