package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's log callback (see {@link FFmpegKit}): called for each line FFmpeg prints. */
public interface LogCallback {
    void apply(Log log);
}
