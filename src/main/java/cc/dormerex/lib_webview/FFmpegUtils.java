package cc.dormerex.lib_webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.arthenica.ffmpegkit.e_2;
import com.arthenica.ffmpegkit.g_2;
import com.arthenica.ffmpegkit.h_2;
import com.arthenica.ffmpegkit.j_2;
import com.arthenica.ffmpegkit.k_2;
import com.arthenica.ffmpegkit.m_2;
import com.arthenica.ffmpegkit.s_2;
import com.arthenica.ffmpegkit.t_2;
import com.arthenica.ffmpegkit.v_2;
import com.arthenica.ffmpegkit.w_2;
import com.arthenica.ffmpegkit.x_2;

import io.sentry.android.core.q1_2;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oa.c_2;
import oa.d_2;
import oa.f_2;

/**
 * Holds one shared progress dialog and a counter for output names. Each compressUriList call
 * replaces the dialog reference, so hideProgress only dismisses the latest one.
 */
public class FFmpegUtils {

    private static ProgressDialog progressDialog;
    private static AtomicInteger fileCounter = new AtomicInteger();

    @Keep
    public static c_2 compressUriList(Context context, final Uri[] uris) {
        // A null context fails before any dialog is created, so nothing is left on screen.
        if (context == null) {
            return c_2.p(new NullPointerException("Context cannot be null"));
        }

        initProgressDialog(context);

        return c_2.w(uris)
                .g(
                        uri -> toCompressObservable(context, (Uri) uri)
                )
                .N()
                .c(new ra.d_2() {
                    @Override
                    public Object apply(Object uriList) {
                        hideProgress();
                        // The array is sized to the input, so it has one entry per input Uri, in
                        // input order. Non-video inputs pass through unchanged.
                        return ((List) uriList).toArray(new Uri[uris.length]);
                    }
                })
                .g();
    }

    static void hideProgress() {
        dismissProgressDialog();
    }

    private static f_2 toCompressObservable(Context context, Uri videoUri) {
        return compressSingle(context, videoUri);
    }


    static c_2 compressSingle(Context context, final Uri videoUri) {
        // Non-video Uris are passed through as they are. No FFmpeg work runs and the dialog stays
        // hidden.
        if (!UriPathUtils.isVideo(context, videoUri)) {
            return c_2.z(videoUri);
        }
        return c_2.i(emitter -> compressVideo(
                context,
                videoUri,
                emitter
        ));
    }

    static void retryCompression(String command, String fallbackCommand, File outputFile, long totalDuration, d_2 emitter) {
        executeCommand(command, fallbackCommand, outputFile, totalDuration, emitter);
    }

    static void reportProgress(Long totalDuration, double currentDuration) {
        updateProgress(totalDuration, currentDuration);
    }

    private static void initProgressDialog(Context context) {
        if (context == null) {
            return;
        }
        // The dialog is not cancelable because an FFmpeg session has no cancel path here. Progress
        // is on a 0..100 scale to match updateProgress.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("视频压缩中");
        progressDialog.setMax(100);
    }

    private static void executeCommand(String command, String fallbackCommand, File outputFile, long totalDuration, d_2 emitter) {
        Log.d("FFmpegUtils", "Execute command " + command);
        e_2.a();
        e_2.c(command, new g_2() {
            @Override
            public void a(com.arthenica.ffmpegkit.f_2 session) {
                if (s_2.c(session.f())) {
                    emitter.e(Uri.fromFile(outputFile));
                    emitter.b();
                } else if (s_2.b(session.f())) {
                    emitter.b();
                } else {
                    q1_2.f(
                            "FFmpegUtils",
                            "Execute command failed, trying fallback: " + session.m()
                    );
                    if (TextUtils.isEmpty(fallbackCommand)) {
                        emitter.a(new Throwable("Failed to compress video."));
                        emitter.b();
                    } else {
                        // The fallback is retried with a null fallback, so a failing command is
                        // followed by at most one retry.
                        retryCompression(fallbackCommand, null, outputFile, totalDuration, emitter);
                    }
                }
            }
        }, new k_2() {
            @Override
            public void a(j_2 log) {
                String logText = log.b();

                // Only lines with exactly two-digit hundredths, such as "time=00:01:02.50", update
                // the progress. All other lines are only logged.
                Pattern pattern = Pattern.compile("time=(\\d{2}:\\d{2}:\\d{2}\\.\\d{2})");
                Matcher matcher = pattern.matcher(logText);
                if (matcher.find()) {
                    String timeString = matcher.group(1);
                    long currentDuration = parseDurationMillis(timeString);

                    if (currentDuration != -1) {
                        reportProgress(totalDuration, currentDuration);
                    }
                }

                Log.v("FFmpegUtils", "FFmpeg Log: " + logText);
            }
        }, new w_2() {
            @Override
            public void a(v_2 statistics) {
                Log.i("FFmpegUtils", "Statistics: " + statistics.toString());
            }
        });
    }

    private static long parseTimeMillis(String timeString) {
        try {
            Pattern pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
            Matcher matcher = pattern.matcher(timeString);

            if (matcher.find()) {
                long hours = Long.parseLong(matcher.group(1));
                long minutes = Long.parseLong(matcher.group(2));
                long seconds = Long.parseLong(matcher.group(3));
                long hundredths = Long.parseLong(matcher.group(4));

                // For example, "00:01:02.50" gives (0*3600 + 1*60 + 2)*1000 + 50*10 = 62500 ms. A
                // string that does not match returns -1.
                return (hours * 3600 + minutes * 60 + seconds) * 1000 + hundredths * 10;
            }
        } catch (NumberFormatException e) {
            q1_2.e("FFmpegUtils", "Error parsing time string: " + timeString, e);
        }
        return -1;
    }

    private static long parseDurationMillis(String timeString) {
        return parseTimeMillis(timeString);
    }

    private static String quoteArgument(String value) {
        // Double quotes are tried first and single quotes second. A value containing both kinds
        // gets null, and callers must reject it.
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        return null;
    }

    private static void showCurrentFile(String filename) {
        if (progressDialog == null) {
            return;
        }
        if (!TextUtils.isEmpty(filename)) {
            progressDialog.setMessage("当前文件：" + filename);
            progressDialog.show();
        }
    }

    private static String getOutputBaseName(String fullPath) {
        // "/sdcard/DCIM/clip.mov" gives "clip". A path with no slash-prefixed name and extension
        // falls back to compress_video_1, compress_video_2, and so on.
        Pattern pattern = Pattern.compile("/([^/]+)\\.\\w+$");
        Matcher matcher = pattern.matcher(fullPath);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return String.format("compress_video_%s", fileCounter.addAndGet(1));
    }

    private static void updateProgress(Long totalDuration, double currentDuration) {
        // The totalDuration > 0 check guards the division. Log times can run past the probed
        // duration, so the result is clamped. For example, 31250 of 62500 ms rounds to 50.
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

    private static void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    private static Boolean hardwareCodecSupported = null;

    private static boolean supportsHardwareCodec() {
        // The result is computed once and cached for the life of the process. Hardware is used
        // only when h264_mediacodec shows up in the decoder list and, where that list is readable,
        // in the encoder list.
        if (hardwareCodecSupported == null) {
            boolean supportsDecoder = false;
            t_2 decoderTest = e_2.b("-decoders");
            if (s_2.c(decoderTest.f())) {
                String decoderOutput = decoderTest.a();
                supportsDecoder = decoderOutput.contains("h264_mediacodec");
            }

            if (supportsDecoder) {
                t_2 encoderTest = e_2.b("-encoders");
                if (s_2.c(encoderTest.f())) {
                    String encoderOutput = encoderTest.a();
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

    private static boolean needsCompression(m_2 mediaInformation) {
        // With no media information, or a bitrate that fails to parse, the method returns false.
        // The original Uri is then passed on uncompressed.
        if (mediaInformation == null) {
            return false;
        }
        try {
            long width = 0, height = 0, bitrate = 0;

            List<x_2> streams = mediaInformation.c();
            // Only the first video stream is inspected.
            for (x_2 stream : streams) {
                if (stream.f().equals("video")) {
                    width = stream.g();
                    height = stream.c();
                    String bitrateText = stream.b();
                    bitrate = bitrateText != null && !bitrateText.isEmpty() ? Long.parseLong(bitrateText) : 0;
                    break;
                }
            }

            boolean isLargeResolution = width > 1280 || height > 1280;
            // 2 * 1024 * 1024 = 2097152 bps, which is the same 2M target the commands use.
            boolean isHighBitrate = bitrate > 2 * 1024 * 1024;

            Log.d("FFmpegUtils", "Width: " + width + ", Height: " + height);
            Log.d("FFmpegUtils", "Bitrate: " + bitrate + " bps");
            Log.d("FFmpegUtils", "Width/Height exceeds 1280: " + isLargeResolution);
            Log.d("FFmpegUtils", "Bitrate exceeds 2Mbps: " + isHighBitrate);

            return isHighBitrate;

        } catch (Exception e) {
            return false;
        }
    }

    private static void compressVideo(Context context, Uri uri, d_2 emitter) {
        try {
            String inputPath = UriPathUtils.getPath(context, uri);

            if (TextUtils.isEmpty(inputPath)) {
                emitter.a(new Throwable("Input video path is null or empty."));
                emitter.b();
                return;
            }

            String basename = getOutputBaseName(inputPath);
            // The output goes into the external cache under the input's base name with .mp4. A
            // leftover file of that name is removed first, and the run aborts if it cannot be
            // removed.
            File outputFile = new File(context.getExternalCacheDir(), String.format("%s.mp4", basename));
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    q1_2.d(
                            "FFmpegUtils",
                            "Failed to delete existing target file: " + outputFile.getAbsolutePath()
                    );
                    emitter.a(new Throwable("Failed to delete existing target file."));
                    emitter.b();
                    return;
                }
            }

            // The dialog first shows here, once a video actually has a target file.
            showCurrentFile(basename);

            String watermarkImage = UriPathUtils.getAssetPath(context, "video-watermark.png");

            if (TextUtils.isEmpty(watermarkImage)) {
                emitter.a(new Throwable("Watermark path is null or empty."));
                emitter.b();
                return;
            }

            // Frames wider than 16:9 get a width of 1280, and all others get a height of 1280. The
            // -2 keeps the aspect ratio with an even size. For example, 2560x1080 becomes
            // 1280x540. The logo is scaled to 80 px wide and placed 10 px in from the top-right
            // corner.
            String videoFilter = "[0]scale='if(gt(a,16/9),1280,-2)':'if(gt(a,16/9),-2,1280)'[video];[1]scale=80:-1[logo];[video][logo]overlay=main_w-overlay_w-10:10";

            m_2 mediaInfo = h_2.b(inputPath).u();

            if (!needsCompression(mediaInfo)) {
                emitter.e(uri);
                emitter.b();
                return;
            }

            // An empty duration would leave progress with no scale, so the run stops here.
            if (TextUtils.isEmpty(mediaInfo.a())) {
                q1_2.d(
                        "FFmpegUtils",
                        "Failed to get media information or duration for: " + inputPath
                );
                emitter.a(new Throwable("Failed to retrieve video duration."));
                emitter.b();
                return;
            }

            long totalDuration;

            try {
                // The value is scaled by 1000 to match the millisecond log times. For example,
                // "12.5" becomes 12500.
                totalDuration = Double.valueOf(Double.parseDouble(mediaInfo.a()) * 1000).longValue();
            } catch (NumberFormatException e) {
                q1_2.e(
                        "FFmpegUtils",
                        "Error parsing video duration: " + mediaInfo.a(),
                        e
                );
                emitter.a(new Throwable("Error parsing video duration."));
                emitter.b();
                return;
            }

            String quotedInput = quoteArgument(inputPath);
            String quotedWatermark = quoteArgument(watermarkImage);
            String quotedOutput = quoteArgument(outputFile.getAbsolutePath());

            // Every path is quoted because the whole command is a single string. A path that
            // cannot be quoted would break argument splitting.
            if (quotedInput == null || quotedWatermark == null || quotedOutput == null) {
                q1_2.d(
                        "FFmpegUtils",
                        "Unsupported characters in path for: " + inputPath
                );
                emitter.a(new Throwable("Unsupported characters in video path."));
                emitter.b();
                return;
            }

            // The -y flag lets FFmpeg overwrite the output. Both commands share the inputs, filter
            // and output so the fallback can replace the fast command directly.
            String fastCommand = String.format(
                    "-hwaccel mediacodec -y -i %s -i %s -filter_complex \"%s\" -c:v h264_mediacodec -b:v 2M %s",
                    quotedInput,
                    quotedWatermark,
                    videoFilter,
                    quotedOutput
            );

            String fallbackCommand = String.format(
                    "-y -i %s -i %s -filter_complex \"%s\" -c:v libx264 -b:v 2M -preset fast %s",
                    quotedInput,
                    quotedWatermark,
                    videoFilter,
                    quotedOutput
            );

            Log.i("FFmpegUtils", "fastCommand: " + fastCommand + "\nfallbackCommand: " + fallbackCommand);

            // Without hardware support, the software command runs alone and has no retry.
            if (supportsHardwareCodec()) {
                executeCommand(fastCommand, fallbackCommand, outputFile, totalDuration, emitter);
            } else {
                executeCommand(fallbackCommand, null, outputFile, totalDuration, emitter);
            }

        } catch (Exception e) {
            q1_2.e(
                    "FFmpegUtils",
                    "Error during video compression setup",
                    e
            );
            emitter.a(e);
            emitter.b();
        }
    }

}
