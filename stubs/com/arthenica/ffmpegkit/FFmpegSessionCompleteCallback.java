package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's callback at the end of an asynchronous command (see {@link FFmpegKit}). */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
