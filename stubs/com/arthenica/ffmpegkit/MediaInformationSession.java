package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's FFprobe session (see {@link FFprobeKit}). */
public class MediaInformationSession {
    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    /** Null when the file could not be read. */
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
