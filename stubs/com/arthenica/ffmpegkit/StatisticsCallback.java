package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's statistics callback (see {@link FFmpegKit}): called for each progress line. */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
