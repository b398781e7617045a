package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

/**
 * Stand-in for the SDK's API server. That server is an ad service and is not rebuilt here; this
 * plain replacement only lets the SDK's code run on this machine. It listens on loopback, on a
 * port chosen at start, and answers each path with what its caller gave it: the API's calls under
 * /v1/ (session, cache, statuscheck, wall, ...), ad files (video, image, icon, HTML) and anything
 * else. A key with a query ("/v1/cache?standard=true") answers only requests whose path and query
 * start with it; the longest matching key wins, and a path nobody gave is answered 404. Every
 * request is recorded, in arrival order, as its method, path with query and any body.
 *
 * <p>Run by itself, {@code ApiStandIn DIR} serves each file under DIR at its relative path (JSON for
 * .json, HTML for .html) and prints every request it gets.
 */
public final class ApiStandIn extends Dispatcher implements Closeable {

    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, Answer> mAnswers = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile boolean mPrintRequests;

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public ApiStandIn start() throws IOException {
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    /** The base URL to hand the SDK: the API under /v1/. */
    public String baseUrl() {
        return url("/v1/");
    }

    public String url(String path) {
        return mServer.url(path).toString();
    }

    public void answer(String key, int status, String contentType, byte[] body) {
        mAnswers.put(key, new Answer(status, contentType, body));
    }

    /** Answers /v1/{endpoint} (a query may follow) with 200 and the JSON given. */
    public void answerJson(String endpoint, String json) {
        answer("/v1/" + endpoint, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public List<String> requests() {
        return mRequests;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String target = request.getPath();
        String line = request.getMethod() + " " + target
                + (request.getBodySize() > 0 ? " " + request.getBody().readUtf8() : "");
        mRequests.add(line);
        if (mPrintRequests) {
            System.out.println("stand-in received: " + line);
        }

        String best = null;
        for (String key : mAnswers.keySet()) {
            boolean matches = key.contains("?") ? target.startsWith(key)
                    : target.equals(key) || target.startsWith(key + "?");
            if (matches && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        if (best == null) {
            return new MockResponse().setResponseCode(404);
        }
        Answer answer = mAnswers.get(best);
        return new MockResponse()
                .setResponseCode(answer.status)
                .setHeader("Content-Type", answer.contentType)
                .setBody(new Buffer().write(answer.body));
    }

    @Override
    public void close() throws IOException {
        mServer.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ApiStandIn DIR");
            System.exit(2);
        }
        ApiStandIn standIn = new ApiStandIn();
        Path root = Paths.get(args[0]);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = file.getFileName().toString();
                String type = name.endsWith(".json") ? "application/json"
                        : name.endsWith(".html") ? "text/html" : "application/octet-stream";
                String path = "/" + root.relativize(file).toString().replace('\\', '/');
                standIn.answer(name.endsWith(".json") ? path.substring(0, path.length() - 5) : path,
                        200, type, Files.readAllBytes(file));
            }
        }
        standIn.mPrintRequests = true;
        standIn.start();
        System.out.println("stand-in serving " + root + " at " + standIn.baseUrl());
        Thread.currentThread().join();
    }
}
