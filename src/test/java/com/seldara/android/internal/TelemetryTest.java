/*
 * Exercises the SDK's telemetry under Robolectric: API calls measured as events, the HTTP sink's
 * batching, retries, disk store and overflow limit, and how SeldaRaTelemetry puts discard reports
 * and sampling stamps before events. Sink tests build SeldaRaHttpSink directly with an OkHttp
 * client that sends every request to the local test server, then read the deliveries back from its
 * request log as JSON arrays. Event tests install a recording sink through the factory hook
 * instead. Telemetry is static, so it is reset before and after each test.
 */
package com.seldara.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.seldara.android.internal.transport.RetrofitService;
import com.seldara.android.internal.transport.Transport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private ApiStandIn mStandIn;

    /** The SDK starts only where a test needs it, so that the sink tests have the store alone. */
    @Before
    public void start() throws Exception {
        SdkHost.resetSingletons();
        mStandIn = new ApiStandIn().start();
    }

    @After
    public void stop() throws Exception {
        SeldaRaTelemetry.resetForTesting();
        mStandIn.close();
    }

    /**
     * Gives the events of the batch-th delivery, counting from 1: it waits until that many POSTs
     * have reached the logs path, skips the earlier ones and parses the text after the request
     * prefix, the body, as a JSON array. For example, delivered(2) skips the first POST and parses
     * the second.
     */
    private List<JSONObject> delivered(int batch) throws Exception {
        SdkHost.await(() -> SdkHost.count(mStandIn, "POST /api/v2/logs ") >= batch);
        String post = mStandIn.requests().stream().filter(r -> r.startsWith("POST /api/v2/logs "))
                .skip(batch - 1).findFirst().get();
        JSONArray array = new JSONArray(post.substring("POST /api/v2/logs ".length()));
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            events.add(array.getJSONObject(i));
        }
        return events;
    }

    @Test
    public void everyApiCallIsMeasuredAndTwentyEventsLeaveAsOneBatch() throws Exception {
        SdkHost.start(mStandIn);
        mStandIn.answerJson("session", SdkHost.SESSION);
        mStandIn.answer("/v1/wallopen", 200, "text/plain", new byte[0]);
        Robolectric.buildActivity(Activity.class).setup();
        SdkHost.request(mStandIn, "GET /v1/session");
        RetrofitService service =
                ((Transport) SdkHost.field(RealGem.get(), "mTransport")).getRetrofitService();
        service.trackOfferWallOpen().execute();
        // At least four GETs under /v1/, the session and the offer wall open among them, must be
        // logged before padding starts.
        SdkHost.await(() -> SdkHost.count(mStandIn, "GET /v1/") >= 4);
        // Each GET is measured as one event, so padding the log to 20 GETs fills exactly one batch
        // of 20.
        while (SdkHost.count(mStandIn, "GET ") < 20) {
            service.get(mStandIn.url("/track/1")).execute();
        }

        List<JSONObject> events = delivered(1);
        assertEquals(20, events.size());
        Map<String, JSONObject> byEndpoint = new HashMap<>();
        for (JSONObject event : events) {
            // Keyed by message and endpoint; a repeated key keeps the last event, and only one
            // status per key is checked.
            byEndpoint.put(event.getString("message") + " " + event.optString("endpoint"), event);
            assertEquals("4242", event.getString("app_id"));
            assertTrue(event.getInt("duration_ms") >= 0);
        }
        assertEquals(200, byEndpoint.get("net.request session").getInt("http_status"));
        assertEquals(200, byEndpoint.get("net.request wallopen").getInt("http_status"));
        assertEquals("http_status", byEndpoint.get("net.failed unmapped").getString("error_kind"));
        assertEquals(404, byEndpoint.get("net.failed click_track").getInt("http_status"));
        assertTrue(((List<?>) SdkHost.field(RealGem.get(), "mInFlightNetworkCalls")).isEmpty());
    }

    /**
     * Makes a sink whose deliveries get the given status; the added interceptor runs after the
     * redirect and records each request's DD-API-KEY header, so the token can be checked.
     */
    private SeldaRaHttpSink sink(int status, List<String> headers) {
        mStandIn.answer("/api/v2/logs", status, "application/json", new byte[0]);
        OkHttpClient client = SdkHost.deliveringTo(mStandIn.url("/api/v2/logs")).newBuilder()
                .addInterceptor(chain -> {
                    headers.add(chain.request().header("DD-API-KEY"));
                    return chain.proceed(chain.request());
                }).build();
        return new SeldaRaHttpSink(SdkHost.app(), "client-token", client);
    }

    /**
     * Sends test.event once for each count from from up to, but not including, to, so an event's
     * count shows its place in the order sent.
     */
    private static void send(SeldaRaHttpSink sink, int from, int to) {
        for (int i = from; i < to; i++) {
            sink.send("test.event", SeldaRaTelemetrySink.Level.INFO, Collections.singletonMap("count", i));
        }
    }

    /**
     * The sink's disk mirror of pending events, one JSON line per event.
     */
    private static File store() {
        return new File(SdkHost.app().getCacheDir(), "com.seldara.telemetry/pending.ndjson");
    }

    /**
     * Counts stored events; 0 when the file is absent, which is how an emptied queue shows.
     */
    private static int stored() {
        try {
            return store().exists() ? Files.readAllLines(store().toPath()).size() : 0;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An empty string for a missing file or line lets an await retry while the sink rewrites the
     * store.
     */
    private static String stored(int line) {
        try {
            return Files.readAllLines(store().toPath()).get(line);
        } catch (IOException | IndexOutOfBoundsException e) {
            return ""; // being written
        }
    }

    @Test
    public void aBatchStaysFor5xxAnd429AndIsDroppedAndCountedForOther4xx() throws Exception {
        List<String> headers = new ArrayList<>();
        SeldaRaHttpSink sink = sink(503, headers);
        send(sink, 0, 20);
        // Twenty events trigger the first delivery, and the sink's token goes out as the header.
        assertEquals(20, delivered(1).size());
        assertEquals("client-token", headers.get(0));

        mStandIn.answer("/api/v2/logs", 429, "application/json", new byte[0]);
        send(sink, 20, 21);
        // One more event prompts a resend that still starts at count 0: the batch refused with 503
        // was kept, and after 429 below it is kept again.
        assertEquals(0, delivered(2).get(0).getInt("count"));
        mStandIn.answer("/api/v2/logs", 202, "application/json", new byte[0]);
        send(sink, 21, 22);
        assertEquals(0, delivered(3).get(0).getInt("count"));
        // Once 202 accepts the 20, only events 20 and 21 remain on disk.
        SdkHost.await(() -> stored() == 2);

        mStandIn.answer("/api/v2/logs", 400, "application/json", new byte[0]);
        // Eighteen more make 20 pending, so the fourth delivery starts at count 20; the 400 drops
        // that batch, empties the store and counts all 20 as rejected_400.
        send(sink, 22, 40);
        assertEquals(20, delivered(4).get(0).getInt("count"));
        SdkHost.await(() -> !store().exists());
        assertEquals(Collections.singletonMap("rejected_400", 20), sink.drainDiscarded());
        sink.shutdown();
    }

    @Test
    public void theQueueIsMirroredToDiskAndReplayedByTheNextSink() throws Exception {
        List<String> headers = new ArrayList<>();
        SeldaRaHttpSink first = sink(503, headers);
        send(first, 0, 3);
        // Fewer than 20 events are not delivered, but each is mirrored to disk.
        SdkHost.await(() -> stored() == 3);
        first.shutdown();

        // The new sink reads the three back from disk, so 17 more fill a batch whose counts run
        // from 0 to 19 in order.
        SeldaRaHttpSink next = sink(202, headers);
        send(next, 3, 20);
        List<JSONObject> events = delivered(1);
        assertEquals(20, events.size());
        assertEquals(0, events.get(0).getInt("count"));
        assertEquals(19, events.get(19).getInt("count"));
        SdkHost.await(() -> !store().exists());
        next.shutdown();
    }

    @Test
    public void theBufferKeeps200AfterTransportFailuresAndCountsTheOverflow() throws Exception {
        // Every request fails with an IOException, as when offline, so nothing leaves the buffer.
        SeldaRaHttpSink sink = new SeldaRaHttpSink(SdkHost.app(), "client-token", new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    throw new IOException("offline");
                }).build());
        send(sink, 0, 205);
        int[] overflow = {0};
        // Overflow may be reported across several drains, so the counts are summed until they
        // reach 5.
        SdkHost.await(() -> (overflow[0] += sink.drainDiscarded().getOrDefault("buffer_overflow", 0)) == 5);
        // 205 events against a limit of 200 drop the oldest five, so the store ends with 200 lines
        // starting at count 5; \D rules out counts such as 50.
        SdkHost.await(() -> stored() == 200 && stored(0).matches(".*\"count\":5\\D.*"));
        sink.shutdown();
    }

    /** A sink that keeps what it is sent and reports three rejected events once. */
    private static final class RecordingSink implements SeldaRaTelemetrySink {
        final List<Map<String, Object>> sent = new ArrayList<>();
        /**
         * drainDiscarded hands this out once and then zero, so a discard report can appear only
         * once.
         */
        int discarded = 3;

        @Override
        public void send(String name, Level level, Map<String, Object> attributes) {
            Map<String, Object> event = new HashMap<>(attributes);
            event.put("name", name);
            event.put("level", level);
            sent.add(event);
        }

        @Override
        public Map<String, Integer> drainDiscarded() {
            Map<String, Integer> drained = discarded == 0 ? Collections.emptyMap()
                    : Collections.singletonMap("rejected_400", discarded);
            discarded = 0;
            return drained;
        }

        @Override
        public void shutdown() {}
    }

    private static RecordingSink recording() {
        RecordingSink sink = new RecordingSink();
        SeldaRaTelemetry.resetForTesting();
        SeldaRaTelemetry.setSinkFactoryForTesting(context -> sink);
        // Configuring after the factory is set makes telemetry use this sink, with 4242 as the app
        // id.
        SeldaRaTelemetry.configure(SdkHost.app(), "4242");
        return sink;
    }

    @Test
    public void countedDiscardsLeaveAsAnErrorEventBeforeTheNextEvent() {
        RecordingSink sink = recording();
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.NET_REQUEST);
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.NET_REQUEST);

        // The first event is preceded by one telemetry.discarded error carrying the three rejected
        // events; the second gets no report, since the sink has none left.
        assertEquals(3, sink.sent.size());
        assertEquals("telemetry.discarded", sink.sent.get(0).get("name"));
        assertEquals(SeldaRaTelemetrySink.Level.ERROR, sink.sent.get(0).get("level"));
        assertEquals("rejected_400", sink.sent.get(0).get("reason"));
        assertEquals(3, sink.sent.get(0).get("count"));
        assertEquals("net.request", sink.sent.get(1).get("name"));
        assertEquals("4242", sink.sent.get(1).get("app_id"));
    }

    @Test
    public void aSampledOutSessionSendsOnlyTheAlwaysEmittedEvents() {
        RecordingSink sink = recording();
        sink.discarded = 0;
        // Rate 0 samples the session out: of the two events only the initialized one goes out,
        // after a stamp with rate 0.
        SeldaRaTelemetry.setSampleRate(0);
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.NET_REQUEST);
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.LIFECYCLE_INITIALIZED);
        assertEquals(2, sink.sent.size());
        assertEquals("env.stamp", sink.sent.get(0).get("name"));
        assertEquals(0, sink.sent.get(0).get("sample_rate"));
        assertEquals(false, sink.sent.get(1).get("session_sampled"));

        // The next event records 250 as 100 and the session as sampled, ahead of the net.request.
        SeldaRaTelemetry.setSampleRate(250);
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.NET_REQUEST);
        assertEquals(100, sink.sent.get(2).get("sample_rate"));
        assertEquals(true, sink.sent.get(2).get("session_sampled"));
        assertEquals("net.request", sink.sent.get(3).get("name"));
    }

    @Test
    public void aReInitCancelsTheRealCallInFlight() throws Exception {
        SdkHost.start(mStandIn);
        // A loopback socket that accepts connections but never answers, so the session call stays
        // in flight.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RealGem.get().init(SdkHost.app(), "http://localhost:" + silent.getLocalPort() + "/v1/");
            Robolectric.buildActivity(Activity.class).setup();
            Socket connection = silent.accept();
            // A read now times out after 5 s instead of hanging the test.
            connection.setSoTimeout(5000);
            BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while (!request.readLine().startsWith("GET /v1/session")) {
                // the stores' calls are not kept in flight
                connection = silent.accept();
                connection.setSoTimeout(5000);
                request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            List<?> inFlight = (List<?>) SdkHost.field(RealGem.get(), "mInFlightNetworkCalls");
            Call<?> session = (Call<?>) inFlight.get(0);
            // Initialising again with the test server's URL must cancel the call still waiting on
            // the silent socket.
            RealGem.get().init(SdkHost.app(), mStandIn.baseUrl());

            assertTrue(session.isCanceled());
            while (request.readLine() != null) {
                // the rest of the request, until the cancelled call closes the connection
            }
        }
    }
}
