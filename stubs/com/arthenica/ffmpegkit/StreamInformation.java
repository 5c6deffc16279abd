package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/** Stand-in for FFmpegKit's stream information (see {@link FFprobeKit}): one stream as ffprobe describes it. */
public class StreamInformation {
    private final JSONObject json;

    StreamInformation(JSONObject json) {
        this.json = json;
    }

    /** "video", "audio", ... */
    public String getType() {
        return json.optString("codec_type", null);
    }

    public Long getWidth() {
        return json.has("width") ? json.optLong("width") : null;
    }

    public Long getHeight() {
        return json.has("height") ? json.optLong("height") : null;
    }

    /** Bits per second, as text; null when unknown. */
    public String getBitrate() {
        return json.has("bit_rate") ? json.optString("bit_rate") : null;
    }
}
