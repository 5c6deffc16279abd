package com.arthenica.ffmpegkit;

import java.util.List;

/**
 * Stand-in for FFmpegKit's session (see {@link FFmpegKit}): one run of the {@code ffmpeg} binary.
 */
public class FFmpegSession {
    final List<String> arguments;
    final StringBuffer output = new StringBuffer();
    volatile Process process;
    volatile boolean cancelled;
    volatile ReturnCode returnCode;
    volatile String failStackTrace;

    FFmpegSession(List<String> arguments) {
        this.arguments = arguments;
    }

    /** All that the command printed, one line each. */
    public String getOutput() {
        return output.toString();
    }

    /** Null while the command runs. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** The stack trace of the error that kept the command from running; null when it ran. */
    public String getFailStackTrace() {
        return failStackTrace;
    }
}
