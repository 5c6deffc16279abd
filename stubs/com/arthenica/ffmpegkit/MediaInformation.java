package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for FFmpegKit's media information (see {@link FFprobeKit}): ffprobe's format and streams. */
public class MediaInformation {
    private final JSONObject json;

    MediaInformation(JSONObject json) {
        this.json = json;
    }

    /** In seconds, as ffprobe writes it ("12.500000"); null when unknown. */
    public String getDuration() {
        JSONObject format = json.optJSONObject("format");
        return format == null || !format.has("duration") ? null : format.optString("duration");
    }

    public List<StreamInformation> getStreams() {
        List<StreamInformation> streams = new ArrayList<>();
        JSONArray array = json.optJSONArray("streams");
        for (int i = 0; array != null && i < array.length(); i++) {
            streams.add(new StreamInformation(array.optJSONObject(i)));
        }
        return streams;
    }
}
