/*
 * Compresses the video entries of a URI list with FFmpegKit, re-encoding each one at 2M with a
 * scaled-down picture and a watermark in the top-right corner, and shows progress in one static
 * ProgressDialog. compressUriList creates the dialog and then runs the URIs one at a time through
 * compressSingle. Non-video URIs pass through unchanged. Videos go to compressVideo, which probes
 * the file, decides whether to re-encode, builds a hardware and a software command and hands them
 * to executeCommand. executeCommand falls back from the first command to the second on failure. It
 * turns FFmpeg's "time=" log lines into a percentage of the probed duration. The dialog is
 * dismissed when the whole list finishes or fails.
 */
package cc.dormerex.lib_webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.arthenica.ffmpegkit.StreamInformation;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegUtils {

    /**
     * Shared by every call. It is created by initProgressDialog and set back to null by
     * dismissProgressDialog, so each method that uses it checks for null first.
     */
    private static ProgressDialog progressDialog;
    /**
     * Numbers the fallback base names that getOutputBaseName makes when a path has no file name
     * with an extension.
     */
    private static AtomicInteger fileCounter = new AtomicInteger();

    /**
     * Emits a single array holding the result URI for each input, in input order. A null context
     * fails before any dialog is created. concatMap subscribes to the next URI's observable only
     * after the previous one completes, so only one FFmpeg job runs at a time. This matters
     * because executeCommand cancels whatever FFmpegKit is running.
     */
    @Keep
    public static Observable<Uri[]> compressUriList(Context context, final Uri[] uris) {
        if (context == null) {
            return Observable.error(new NullPointerException("Context cannot be null"));
        }

        // Creates the dialog but does not show it; showCurrentFile shows it once a video reaches
        // that step.
        initProgressDialog(context);

        return Observable.fromArray(uris)
                .concatMap(
                        uri -> toCompressObservable(context, uri)
                )
                .toList()
                .map(new Function<List<Uri>, Uri[]>() {
                    @Override
                    public Uri[] apply(List<Uri> uriList) {
                        // Dismisses the dialog on success; the doOnError below handles the failure
                        // path.
                        hideProgress();
                        return uriList.toArray(new Uri[uris.length]);
                    }
                })
                .doOnError(error -> hideProgress())
                .toObservable();
    }

    static void hideProgress() {
        dismissProgressDialog();
    }

    private static ObservableSource<Uri> toCompressObservable(Context context, Uri videoUri) {
        return compressSingle(context, videoUri);
    }


    /**
     * Returns non-video URIs unchanged. For videos, Observable.create defers compressVideo until
     * subscription, so concatMap controls when each video starts.
     */
    static Observable<Uri> compressSingle(Context context, final Uri videoUri) {
        if (!UriPathUtils.isVideo(context, videoUri)) {
            return Observable.just(videoUri);
        }
        return Observable.create(emitter -> compressVideo(
                context,
                videoUri,
                emitter
        ));
    }

    /**
     * executeCommand calls this with a null fallback, so a second failure ends in an error instead
     * of another retry.
     */
    static void retryCompression(String command, String fallbackCommand, File outputFile, long totalDuration, ObservableEmitter<Uri> emitter) {
        executeCommand(command, fallbackCommand, outputFile, totalDuration, emitter);
    }

    static void reportProgress(Long totalDuration, double currentDuration) {
        updateProgress(totalDuration, currentDuration);
    }

    /**
     * Replaces any earlier dialog. The dialog cannot be cancelled, and its maximum of 100 matches
     * the 0–100 range that updateProgress clamps to.
     */
    private static void initProgressDialog(Context context) {
        if (context == null) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("视频压缩中");
        progressDialog.setMax(100);
    }

    /**
     * Starts the command asynchronously. The completion callback signals the emitter, the log
     * callback drives the progress bar, and the statistics callback only logs.
     */
    private static void executeCommand(String command, String fallbackCommand, File outputFile, long totalDuration, ObservableEmitter<Uri> emitter) {
        Log.d("FFmpegUtils", "Execute command " + command);
        // Cancels any FFmpegKit session still running before this one starts.
        FFmpegKit.cancel();
        FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                // Only a successful return code emits the output file's URI.
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    emitter.onNext(Uri.fromFile(outputFile));
                    emitter.onComplete();
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    emitter.onComplete();
                } else {
                    SentryLogcatAdapter.w(
                            "FFmpegUtils",
                            "Execute command failed, trying fallback: " + session.getFailStackTrace()
                    );
                    // With no fallback left, the failure becomes an error on the emitter.
                    if (TextUtils.isEmpty(fallbackCommand)) {
                        emitter.onError(new Throwable("Failed to compress video."));
                        emitter.onComplete();
                    } else {
                        retryCompression(fallbackCommand, null, outputFile, totalDuration, emitter);
                    }
                }
            }
        }, new LogCallback() {
            @Override
            public void apply(com.arthenica.ffmpegkit.Log log) {
                String logText = log.getMessage();

                // Pulls an HH:MM:SS.hh timestamp out of FFmpeg's progress lines; lines without it
                // only get logged.
                Pattern pattern = Pattern.compile("time=(\\d{2}:\\d{2}:\\d{2}\\.\\d{2})");
                Matcher matcher = pattern.matcher(logText);
                if (matcher.find()) {
                    String timeString = matcher.group(1);
                    long currentDuration = parseDurationMillis(timeString);

                    // -1 is the parser's marker for an unparseable time, so such lines do not move
                    // the bar.
                    if (currentDuration != -1) {
                        reportProgress(totalDuration, currentDuration);
                    }
                }

                Log.v("FFmpegUtils", "FFmpeg Log: " + logText);
            }
        }, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                Log.i("FFmpegUtils", "Statistics: " + statistics.toString());
            }
        });
    }

    /**
     * Converts HH:MM:SS.hh to milliseconds. For example, "00:01:05.50" gives (0·3600 + 1·60 +
     * 5)·1000 + 50·10 = 65500.
     */
    private static long parseTimeMillis(String timeString) {
        try {
            Pattern pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
            Matcher matcher = pattern.matcher(timeString);

            if (matcher.find()) {
                long hours = Long.parseLong(matcher.group(1));
                long minutes = Long.parseLong(matcher.group(2));
                long seconds = Long.parseLong(matcher.group(3));
                long hundredths = Long.parseLong(matcher.group(4));

                return (hours * 3600 + minutes * 60 + seconds) * 1000 + hundredths * 10;
            }
        } catch (NumberFormatException e) {
            SentryLogcatAdapter.e("FFmpegUtils", "Error parsing time string: " + timeString, e);
        }
        // Returned both when the pattern does not match and when a number fails to parse.
        return -1;
    }

    private static long parseDurationMillis(String timeString) {
        return parseTimeMillis(timeString);
    }

    /**
     * Wraps the value in double quotes, or in single quotes if it contains a double quote. It
     * returns null when the value holds both kinds, and compressVideo treats that as an
     * unsupported path.
     */
    private static String quoteArgument(String value) {
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        return null;
    }

    /**
     * Also serves as the first show() of the dialog; an empty name leaves the dialog hidden.
     */
    private static void showCurrentFile(String filename) {
        if (progressDialog == null) {
            return;
        }
        if (!TextUtils.isEmpty(filename)) {
            progressDialog.setMessage("当前文件：" + filename);
            progressDialog.show();
        }
    }

    /**
     * Takes the last path segment without its extension, so "/sdcard/DCIM/clip.mov" gives "clip".
     * A path that does not end in /name.ext gets compress_video_1, compress_video_2 and so on.
     */
    private static String getOutputBaseName(String fullPath) {
        Pattern pattern = Pattern.compile("/([^/]+)\\.\\w+$");
        Matcher matcher = pattern.matcher(fullPath);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return String.format("compress_video_%s", fileCounter.addAndGet(1));
    }

    /**
     * Computes current·100/total, rounded half-up to a whole number. For example, 32750 ms of
     * 65500 ms gives 50. The result is clamped to 0–100 because the log time can exceed the probed
     * duration. A non-positive total leaves the bar unchanged.
     */
    private static void updateProgress(Long totalDuration, double currentDuration) {
        if (progressDialog != null && totalDuration > 0) {
            BigDecimal progress = BigDecimal.ZERO;
            if (currentDuration > 0) {
                progress = new BigDecimal(currentDuration)
                        .multiply(new BigDecimal(100))
                        .divide(new BigDecimal(totalDuration), 0, RoundingMode.HALF_UP);
            }
            int progressValue = progress.intValue();
            progressValue = progressValue < 0 ? 0 : progressValue;
            progressValue = progressValue > 100 ? 100 : progressValue;
            progressDialog.setProgress(progressValue);
        }
    }

    /**
     * Setting the field to null makes later progress and show calls no-ops until
     * initProgressDialog runs again.
     */
    private static void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * null means the check has not run yet; after the first check the cached result is reused.
     */
    private static Boolean hardwareCodecSupported = null;

    /**
     * Runs "-decoders" and, if needed, "-encoders" synchronously on the calling thread and
     * requires "h264_mediacodec" in each output. If the encoder listing fails, the positive
     * decoder result is kept.
     */
    private static boolean supportsHardwareCodec() {
        if (hardwareCodecSupported == null) {
            boolean supportsDecoder = false;
            FFmpegSession decoderTest = FFmpegKit.execute("-decoders");
            if (ReturnCode.isSuccess(decoderTest.getReturnCode())) {
                String decoderOutput = decoderTest.getOutput();
                supportsDecoder = decoderOutput.contains("h264_mediacodec");
            }

            if (supportsDecoder) {
                FFmpegSession encoderTest = FFmpegKit.execute("-encoders");
                if (ReturnCode.isSuccess(encoderTest.getReturnCode())) {
                    String encoderOutput = encoderTest.getOutput();
                    hardwareCodecSupported = encoderOutput.contains("h264_mediacodec");
                } else {
                    // encoder list unavailable: keep the decoder result
                    hardwareCodecSupported = supportsDecoder;
                }
            } else {
                hardwareCodecSupported = false;
            }
        }
        return hardwareCodecSupported;
    }

    /**
     * Reads the first video stream only. It returns true when either side exceeds 1280 or the
     * bitrate exceeds 2·1024·1024 = 2097152 bps. For example, 1920x1080 qualifies, but 1280x720 at
     * 1.5 Mbps does not. Null info or any exception returns false, which makes compressVideo pass
     * the original URI through.
     */
    private static boolean needsCompression(MediaInformation mediaInformation) {
        if (mediaInformation == null) {
            return false;
        }
        try {
            long width = 0, height = 0, bitrate = 0;

            List<StreamInformation> streams = mediaInformation.getStreams();
            for (StreamInformation stream : streams) {
                if (stream.getType().equals("video")) {
                    width = stream.getWidth();
                    height = stream.getHeight();
                    String bitrateText = stream.getBitrate();
                    // A missing bitrate counts as 0, so only the resolution can trigger
                    // compression.
                    bitrate = bitrateText != null && !bitrateText.isEmpty() ? Long.parseLong(bitrateText) : 0;
                    break;
                }
            }

            boolean isLargeResolution = width > 1280 || height > 1280;
            boolean isHighBitrate = bitrate > 2 * 1024 * 1024;

            Log.d("FFmpegUtils", "Width: " + width + ", Height: " + height);
            Log.d("FFmpegUtils", "Bitrate: " + bitrate + " bps");
            Log.d("FFmpegUtils", "Width/Height exceeds 1280: " + isLargeResolution);
            Log.d("FFmpegUtils", "Bitrate exceeds 2Mbps: " + isHighBitrate);

            return isLargeResolution || isHighBitrate;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each failure path calls onError, then onComplete, then returns, so the emitter gets exactly
     * one terminal outcome.
     */
    private static void compressVideo(Context context, Uri uri, ObservableEmitter<Uri> emitter) {
        try {
            String inputPath = UriPathUtils.getPath(context, uri);

            if (TextUtils.isEmpty(inputPath)) {
                emitter.onError(new Throwable("Input video path is null or empty."));
                emitter.onComplete();
                return;
            }

            String basename = getOutputBaseName(inputPath);
            // Output goes to the external cache as basename.mp4. Two inputs with the same base
            // name map to the same file, and an existing file is deleted first so the result is
            // never mixed up with stale output.
            File outputFile = new File(context.getExternalCacheDir(), String.format("%s.mp4", basename));
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    SentryLogcatAdapter.e(
                            "FFmpegUtils",
                            "Failed to delete existing target file: " + outputFile.getAbsolutePath()
                    );
                    emitter.onError(new Throwable("Failed to delete existing target file."));
                    emitter.onComplete();
                    return;
                }
            }

            // The dialog is shown before probing, so it also appears for videos that are later
            // passed through uncompressed.
            showCurrentFile(basename);

            // The watermark becomes FFmpeg's second input, which the filter refers to as [1].
            String watermarkImage = UriPathUtils.getAssetPath(context, "video-watermark.png");

            if (TextUtils.isEmpty(watermarkImage)) {
                emitter.onError(new Throwable("Watermark path is null or empty."));
                emitter.onComplete();
                return;
            }

            // Scales input [0] to a width of 1280 when its aspect ratio is wider than 16/9, and to
            // a height of 1280 otherwise. The -2 keeps the other side proportional and even. The
            // logo is scaled to 80 px wide and placed 10 px from the top and right edges.
            String videoFilter = "[0]scale='if(gt(a,16/9),1280,-2)':'if(gt(a,16/9),-2,1280)'[video];[1]scale=80:-1[logo];[video][logo]overlay=main_w-overlay_w-10:10";

            MediaInformation mediaInfo = FFprobeKit.getMediaInformation(inputPath).getMediaInformation();

            // Videos within the limits are emitted as the original URI, not a copy.
            if (!needsCompression(mediaInfo)) {
                emitter.onNext(uri);
                emitter.onComplete();
                return;
            }

            if (TextUtils.isEmpty(mediaInfo.getDuration())) {
                SentryLogcatAdapter.e(
                        "FFmpegUtils",
                        "Failed to get media information or duration for: " + inputPath
                );
                emitter.onError(new Throwable("Failed to retrieve video duration."));
                emitter.onComplete();
                return;
            }

            long totalDuration;

            try {
                // FFprobe reports the duration in seconds, so "12.345" becomes 12345 ms, the same
                // unit that parseTimeMillis produces.
                totalDuration = (long) (Double.parseDouble(mediaInfo.getDuration()) * 1000);
            } catch (NumberFormatException e) {
                SentryLogcatAdapter.e(
                        "FFmpegUtils",
                        "Error parsing video duration: " + mediaInfo.getDuration(),
                        e
                );
                emitter.onError(new Throwable("Error parsing video duration."));
                emitter.onComplete();
                return;
            }

            String quotedInput = quoteArgument(inputPath);
            String quotedWatermark = quoteArgument(watermarkImage);
            String quotedOutput = quoteArgument(outputFile.getAbsolutePath());

            // If any one path cannot be quoted, the whole video fails rather than running a broken
            // command line.
            if (quotedInput == null || quotedWatermark == null || quotedOutput == null) {
                SentryLogcatAdapter.e(
                        "FFmpegUtils",
                        "Unsupported characters in path for: " + inputPath
                );
                emitter.onError(new Throwable("Unsupported characters in video path."));
                emitter.onComplete();
                return;
            }

            // Hardware decode and encode through MediaCodec.
            String fastCommand = String.format(
                    "-hwaccel mediacodec -y -i %s -i %s -filter_complex \"%s\" -c:v h264_mediacodec -b:v 2M %s",
                    quotedInput,
                    quotedWatermark,
                    videoFilter,
                    quotedOutput
            );

            // Software libx264 encode; it serves as the retry command and as the only command when
            // no hardware codec is found.
            String fallbackCommand = String.format(
                    "-y -i %s -i %s -filter_complex \"%s\" -c:v libx264 -b:v 2M -preset fast %s",
                    quotedInput,
                    quotedWatermark,
                    videoFilter,
                    quotedOutput
            );

            Log.i("FFmpegUtils", "fastCommand: " + fastCommand + "\nfallbackCommand: " + fallbackCommand);

            // A fallback exists only on the hardware path; the software-only path fails directly
            // on error.
            if (supportsHardwareCodec()) {
                executeCommand(fastCommand, fallbackCommand, outputFile, totalDuration, emitter);
            } else {
                executeCommand(fallbackCommand, null, outputFile, totalDuration, emitter);
            }

        } catch (Exception e) {
            // Any unexpected exception during setup, such as from path lookup or probing, is
            // passed to the emitter.
            SentryLogcatAdapter.e(
                    "FFmpegUtils",
                    "Error during video compression setup",
                    e
            );
            emitter.onError(e);
            emitter.onComplete();
        }
    }

}
