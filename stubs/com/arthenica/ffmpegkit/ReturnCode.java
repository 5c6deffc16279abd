package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's return code (see {@link FFmpegKit}): the exit code of {@code ffmpeg},
 * or {@link #CANCEL} for a cancelled command.
 */
public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;

    /**
     * Unlike FFmpegKit's ReturnCode, this has no getValue.
     */
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    public static boolean isCancel(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == CANCEL;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
