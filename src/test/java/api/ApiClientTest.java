/*
 * Checks that ApiClient joins request paths onto its base URL and sends the configured User-Agent,
 * for both a blocking GET and an asynchronous POST with a callback. A local MockWebServer serves
 * two queued responses in order and records what it received. The test compares both response
 * bodies and then each recorded request.
 */
package api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ApiClientTest {
    @Test
    public void pathsJoinTheBaseUrlAndCarryTheUserAgent() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer answers requests in the order their responses were enqueued: the GET
            // gets the data list and the POST gets the success body.
            server.enqueue(new MockResponse().setBody("{\"data\":[]}"));
            server.enqueue(new MockResponse().setBody("{\"success\":true}"));
            // Port 0 lets the system pick a free port on the loopback address.
            server.start(InetAddress.getLoopbackAddress(), 0);
            String base = server.url("/").toString();
            // The trailing slash from server.url("/") is cut, so that paths starting with "/" join
            // without a double slash.
            ApiClient.setBaseUrl(base.substring(0, base.length() - 1));
            ApiClient.setUserAgent("Producer/1.0 (test)");

            try (Response response = ApiClient.get("/api/producer/local/printer/search?mac_list=A,B")) {
                assertEquals("{\"data\":[]}", response.body().string());
            }
            // The POST answers on a callback; this future carries its body or failure back to the
            // test thread, which waits at most 10 seconds.
            CompletableFuture<String> body = new CompletableFuture<>();
            ApiClient.post("/api/producer/bluetooth/scale/save",
                    RequestBody.create("{}", MediaType.get("application/json; charset=utf-8")), new Callback() {
                        @Override
                        public void onFailure(Call call, java.io.IOException e) {
                            body.completeExceptionally(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws java.io.IOException {
                            body.complete(response.body().string());
                        }
                    });
            assertEquals("{\"success\":true}", body.get(10, TimeUnit.SECONDS));

            // The GET finished before the POST was sent, so it is the first recorded request. Its
            // recorded path keeps the query string.
            RecordedRequest get = server.takeRequest();
            assertEquals("/api/producer/local/printer/search?mac_list=A,B", get.getPath());
            assertEquals("Producer/1.0 (test)", get.getHeader("User-Agent"));
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("/api/producer/bluetooth/scale/save", post.getPath());
            assertEquals("Producer/1.0 (test)", post.getHeader("User-Agent"));
        }
    }
}
