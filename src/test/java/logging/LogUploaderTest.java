/*
 * Checks the logging path end to end: Logger writes tagged lines into today's file and starts the
 * file again once it would pass its size limit, and LogUploader sends the latest finished day to a
 * local Backend through ReportClient before deleting older files. ApiClient points at that
 * backend, which is stopped in finally whatever the outcome.
 */
package logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import api.ApiClient;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import report.ReportClient;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    @Test
    public void theLogIsWrittenRolledAndTheLastFinishedDayUploaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "logs");
        File today = new File(dir, LogUploader.todayLogName());
        // Each line is written as tag, comma, space, message and newline, so "first" takes 13
        // bytes.
        Logger.setConfig(dir.getPath(), today.getName(), "scale");
        Logger.log("first");
        assertEquals("scale, first\n", read(today));

        // Lines of 1008 bytes: the 51st would pass 51200 bytes, so the file starts again with it.
        String line = "x".repeat(1000);
        for (int i = 1; i < 61; i++) {
            Logger.log(line);
        }
        assertEquals(10 * 1008, today.length());

        Files.write(new File(dir, "20000101.log").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "20000102.log").toPath(), "scale, 12.5kg\n".getBytes(StandardCharsets.UTF_8));
        Backend backend = Backend.start();
        try {
            ApiClient.setBaseUrl(backend.url());
            new LogUploader(dir.getPath(), ReportClient.create(context, "zone-1")).uploadAndCleanup();

            assertEquals(1, backend.reports.size());
            JSONObject sent = backend.reports.get(0);
            assertEquals("zone-1", sent.getString("zoneId"));
            assertEquals("scale, 12.5kg\n", new JSONObject(sent.getString("data")).getString("error"));
            // Both older files are deleted, the uploaded day and the one before it.
            assertArrayEquals(new String[]{today.getName()}, dir.list());
        } finally {
            backend.stop();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
