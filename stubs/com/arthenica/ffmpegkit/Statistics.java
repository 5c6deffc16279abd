package com.arthenica.ffmpegkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for FFmpegKit's statistics (see {@link FFmpegKit}): the figures of one FFmpeg progress
 * line ("frame=  25 fps=0.0 ... time=00:00:01.00 bitrate=... speed=...").
 */
public class Statistics {
    /**
     * Only toString reads these, unlike FFmpegKit's getters such as getTime.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    Statistics(String line) {
        Matcher matcher = Pattern.compile("(\\w+)=\\s*(\\S+)").matcher(line);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
        }
    }

    @Override
    public String toString() {
        return "Statistics" + values;
    }
}
