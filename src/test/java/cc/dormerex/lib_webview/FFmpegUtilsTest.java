/*
 * Checks FFmpegUtils.compressUriList on real clips made by an ffmpeg process on the test machine,
 * so ffmpeg must be on the PATH. A noisy clip at very low CRF has a high bitrate and must be
 * re-encoded into the external cache with the watermark burned in; a clip limited to 100k is
 * passed through unchanged. The watermark is detected by cropping a small patch near the top-right
 * corner of the first frame and averaging its RGB bytes. A second test shows that a path the tool
 * refuses ends in an error and leaves the progress dialog closed.
 */
package cc.dormerex.lib_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFmpegUtilsTest {
    @Test
    public void aHighBitrateClipIsReEncodedWithTheWatermarkALowOneIsPassedOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Noise on every frame plus -crf 5 keeps the bitrate high, which puts this clip on the
        // re-encode path.
        File high = clip(activity.getCacheDir(), "high.mp4", "-vf", "noise=alls=60:allf=t", "-crf", "5");
        // Capped at 100k, this clip stays under the re-encode point and keeps its original Uri.
        File low = clip(activity.getCacheDir(), "low.mp4", "-b:v", "100k");

        Uri[] out = FFmpegUtils.compressUriList(activity, new Uri[]{Uri.fromFile(high), Uri.fromFile(low)})
                .blockingFirst();

        // Output order follows input order, so index 1 is still the low clip.
        assertEquals(Uri.fromFile(low), out[1]);
        File compressed = new File(out[0].getPath());
        // The re-encoded copy keeps the input's file name but moves to the external cache folder.
        assertEquals(new File(activity.getExternalCacheDir(), "high.mp4"), compressed);
        // The top-right corner shows the (orange) watermark where the clip was blue.
        int[] before = cornerColour(high);
        int[] after = cornerColour(compressed);
        // A blue source gives low red and high blue in the patch; afterwards red is high, green is
        // middling and blue is low.
        assertTrue(Arrays.toString(before), before[0] < 80 && before[2] > 150);
        assertTrue(Arrays.toString(after), after[0] > 200 && after[1] > 60 && after[1] < 150 && after[2] < 60);
    }

    @Test
    public void aClipThatFailsTakesTheProgressDialogAway() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(activity.getCacheDir(), "Bob's clips");
        assertTrue(folder.mkdirs());
        // The folder and file names contain quote characters, which the tool refuses before
        // encoding.
        File clip = clip(folder, "shelf 5\".mp4", "-vf", "noise=alls=60:allf=t", "-crf", "5");

        FFmpegUtils.compressUriList(activity, new Uri[]{Uri.fromFile(clip)}).test()
                .assertError(e -> e.getMessage().equals("Unsupported characters in video path."));
        // The error path must dismiss the dialog shown while the list is processed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static File clip(File dir, String name, String... options) throws Exception {
        File file = new File(dir, name);
        // Each clip is 0.5 s of solid blue, 320x240 at 10 fps, encoded as H.264 with yuv420p;
        // caller options come before the output path.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "color=c=blue:s=320x240:r=10", "-t", "0.5", "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        // A non-zero exit code fails the test before the clip is used.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }

    /** The mean colour of the first frame's 20x20 square 40 px from the right and 20 px from the top. */
    private static int[] cornerColour(File video) throws Exception {
        // crop=20:20:iw-60:20 takes a 20x20 patch whose left edge is 60 px from the right edge,
        // for example x 260 to 280 on a 320 px frame, 20 px down; one frame is written as raw
        // rgb24 to stdout.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.getPath(), "-vf",
                "crop=20:20:iw-60:20", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb;
        try (InputStream in = process.getInputStream()) {
            rgb = in.readAllBytes();
        }
        assertEquals(0, process.waitFor());
        int[] mean = new int[3];
        // rgb24 packs R, G, B in turn, so i % 3 picks the channel; 400 pixels at most add up to
        // 102000 per channel, well within int.
        for (int i = 0; i < rgb.length; i++) {
            mean[i % 3] += rgb[i] & 0xff;
        }
        for (int c = 0; c < 3; c++) {
            // Dividing by rgb.length / 3, the pixel count (400 here), gives each channel's mean.
            mean[c] /= rgb.length / 3;
        }
        return mean;
    }
}
