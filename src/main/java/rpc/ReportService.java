/*
 * Each public call builds a JSON body with the zone id, posts it through ApiClient and blocks the
 * calling thread on a latch until OkHttp's callback runs. A failed request or a non-2xx status
 * makes post return null. report passes that null on, and logCollect turns it into false.
 */
package rpc;

import androidx.annotation.NonNull;

import api.ApiClient;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends reports and collected logs to the server that ApiClient points at, as JSON with the zone
 * they belong to, and waits for its answer.
 */
public class ReportService {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String zoneId;

    ReportService(String zoneId) {
        this.zoneId = zoneId;
    }

    /** The server's answer, or null when none came. */
    public JSONObject report(DataReportRequest request) throws InterruptedException {
        try {
            JSONObject body = new JSONObject().put("zoneId", zoneId).put("bizType", request.bizType)
                    .put("bizData", request.bizData == null ? null : new JSONObject(request.bizData));
            String reply = post("/api/report/data", body);
            return reply == null ? null : new JSONObject(reply);
        } catch (JSONException e) {
            return null;
        }
    }

    /** True when the server took the log. */
    public boolean logCollect(String data) throws JSONException {
        String reply;
        try {
            reply = post("/api/report/log", new JSONObject().put("zoneId", zoneId).put("data", data));
        } catch (InterruptedException e) {
            // When await throws it clears the interrupt flag, so the flag is set again here for
            // the caller's thread to see.
            Thread.currentThread().interrupt();
            return false;
        }
        // A reply that is not JSON throws to the caller. A reply without a true "success" field
        // counts as not taken.
        return reply != null && new JSONObject(reply).optBoolean("success");
    }

    /** The body of a successful answer, or null. */
    private static String post(String path, JSONObject body) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The one-slot array lets the callback, which runs on another thread, hand back the body.
        // The callback counts down before await returns, and that ordering makes its write visible
        // here.
        String[] reply = new String[1];
        ApiClient.post(path, RequestBody.create(body.toString(), JSON), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try (response) {
                    reply[0] = response.isSuccessful() ? response.body().string() : null;
                } finally {
                    // Counting down in finally releases the waiting thread even when the body
                    // fails to read; reply then stays null.
                    done.countDown();
                }
            }
        });
        done.await();
        return reply[0];
    }
}
