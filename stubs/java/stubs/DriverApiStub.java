/*
 * Stand-in for the driver API server, which can't be had here: a small working replacement that
 * serves the endpoints of ApiContract over HTTP on 127.0.0.1, from the data files in stubs/data
 * (drivers with their invite codes, the route catalogue, the offered app version). It keeps
 * tokens, tracks and points in memory, and shows what it holds at GET /stub/state.
 * The offered APK is built from the project's own manifest by Debian's aapt on first request.
 * Run: mvn -q -Dapi.url=http://127.0.0.1:8787 test-compile exec:java   (or new DriverApiStub(...).start())
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriverApiStub {
    /** Failed invite codes after which logins are throttled (429). */
    public static final int MAX_FAILED_LOGINS = 5;
    static final int MAX_POINTS_PER_REQUEST = 500;
    private static final Pattern TRACK_PATH = Pattern.compile("/api/driver/tracks/(\\d+)/(points|finish)");

    private final int port;
    private final Path data;
    private HttpServer server;
    private String routes;
    private JsonObject version;
    private byte[] apk;
    private int failedLogins;
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();

    private static final class Track {
        final long id;
        final JsonObject start;
        String finishedAt;
        final Map<String, JsonObject> points = new LinkedHashMap<>();

        Track(long id, JsonObject start) {
            this.id = id;
            this.start = start;
        }
    }

    public DriverApiStub(int port, Path data) throws IOException {
        this.port = port;
        this.data = data;
        this.routes = Files.readString(data.resolve("routes.json"));
        this.version = JsonParser.parseString(Files.readString(data.resolve("version.json"))).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new DriverApiStub(port, Paths.get(args.length > 1 ? args[1] : "stubs/data")).start();
        System.out.println("driver API stand-in on http://127.0.0.1:" + port);
    }

    public synchronized DriverApiStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves another route catalogue, in the API's {"data": ...} form. */
    public synchronized void setRoutes(String json) {
        routes = json;
    }

    /** Offers another version: what the API reports, and the package and version code of its APK. */
    public synchronized void setVersion(int versionCode, String notes, String apkPackage, int apkVersionCode) {
        version = new JsonObject();
        version.addProperty("versionCode", versionCode);
        version.addProperty("notes", notes);
        version.addProperty("apkPackage", apkPackage);
        version.addProperty("apkVersionCode", apkVersionCode);
        apk = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (method.equals("GET") && path.equals("/stub/state")) {
                    send(ex, 200, state());
                } else if (method.equals("POST") && path.equals("/api/driver/login")) {
                    login(ex, body(ex));
                } else if (method.equals("GET") && path.equals("/api/app/version")) {
                    JsonObject out = new JsonObject();
                    out.addProperty("versionCode", version.get("versionCode").getAsInt());
                    out.addProperty("url", "/files/update.apk");
                    out.addProperty("notes", version.get("notes").getAsString());
                    send(ex, 200, wrap(out));
                } else if (method.equals("GET") && path.equals("/files/update.apk")) {
                    byte[] bytes = apk();
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    ex.sendResponseHeaders(200, bytes.length);
                    ex.getResponseBody().write(bytes);
                } else if (!authorized(ex)) {
                    send(ex, 401, error("Unauthenticated."));
                } else if (method.equals("GET") && path.equals("/api/driver/routes")) {
                    send(ex, 200, JsonParser.parseString(routes));
                } else if (method.equals("POST") && path.equals("/api/driver/tracks")) {
                    startTrack(ex, body(ex));
                } else {
                    Matcher m = TRACK_PATH.matcher(path);
                    if (!method.equals("POST") || !m.matches()) {
                        send(ex, 404, error("Not found."));
                        return;
                    }
                    Track track = tracks.get(Long.parseLong(m.group(1)));
                    if (track == null) send(ex, 404, error("Track not found."));
                    else if (m.group(2).equals("points")) points(ex, track, body(ex));
                    else finish(ex, track, body(ex));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 422, error("Unreadable request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, JsonObject body) throws IOException {
        if (failedLogins >= MAX_FAILED_LOGINS) {
            send(ex, 429, error("Too many attempts."));
            return;
        }
        String code = body.has("code") ? body.get("code").getAsString() : "";
        JsonArray drivers = JsonParser.parseString(Files.readString(data.resolve("drivers.json"))).getAsJsonArray();
        for (JsonElement e : drivers) {
            JsonObject driver = e.getAsJsonObject();
            if (driver.get("code").getAsString().equals(code)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, driver.get("name").getAsString());
                JsonObject who = new JsonObject();
                who.add("id", driver.get("id"));
                who.add("name", driver.get("name"));
                JsonObject out = new JsonObject();
                out.addProperty("token", token);
                out.add("driver", who);
                send(ex, 200, wrap(out));
                return;
            }
        }
        failedLogins++;
        send(ex, 422, error("The invite code is invalid."));
    }

    /** One track per client_track_id: asked again, the same track answers. */
    private void startTrack(HttpExchange ex, JsonObject body) throws IOException {
        String clientId = required(body, "client_track_id");
        required(body, "route_id");
        Instant.parse(required(body, "started_at"));
        Track track = tracks.values().stream()
                .filter(t -> t.start.get("client_track_id").getAsString().equals(clientId))
                .findFirst().orElse(null);
        int status = 200;
        if (track == null) {
            track = new Track(tracks.size() + 1L, body);
            tracks.put(track.id, track);
            status = 201;
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", track.id);
        send(ex, status, wrap(out));
    }

    /** Each point is stored once per client_point_id; one request takes at most MAX_POINTS_PER_REQUEST. */
    private void points(HttpExchange ex, Track track, JsonObject body) throws IOException {
        JsonArray points = body.getAsJsonArray("points");
        if (points.size() > MAX_POINTS_PER_REQUEST) {
            send(ex, 422, error("Too many points in one request."));
            return;
        }
        int stored = 0;
        for (JsonElement e : points) {
            JsonObject p = e.getAsJsonObject();
            String id = required(p, "client_point_id");
            p.get("lat").getAsDouble();
            p.get("lng").getAsDouble();
            Instant.parse(required(p, "recorded_at"));
            if (track.points.putIfAbsent(id, p) == null) stored++;
        }
        JsonObject out = new JsonObject();
        out.addProperty("stored", stored);
        send(ex, 200, wrap(out));
    }

    private void finish(HttpExchange ex, Track track, JsonObject body) throws IOException {
        track.finishedAt = Instant.parse(required(body, "finished_at")).toString();
        JsonObject out = new JsonObject();
        out.addProperty("id", track.id);
        send(ex, 200, wrap(out));
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.containsKey(auth.substring(7));
    }

    private JsonObject state() {
        JsonArray list = new JsonArray();
        for (Track t : tracks.values()) {
            JsonObject o = t.start.deepCopy();
            o.addProperty("id", t.id);
            o.addProperty("finished_at", t.finishedAt);
            o.addProperty("points", t.points.size());
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("tokens", tokens.size());
        out.addProperty("failed_logins", failedLogins);
        out.add("tracks", list);
        return out;
    }

    /** An APK of this app made by aapt from the project's manifest, with the offered package and version code. */
    private byte[] apk() throws IOException {
        if (apk != null) return apk;
        Path out = Files.createTempFile("update", ".apk");
        try {
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-I", "target/app.ap_",
                    "--version-code", version.get("apkVersionCode").getAsString(),
                    "--rename-manifest-package", version.get("apkPackage").getAsString(),
                    "-F", out.toString()).inheritIO().start();
            if (aapt.waitFor() != 0) throw new IOException("aapt failed");
            apk = Files.readAllBytes(out);
            return apk;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(out);
        }
    }

    private static String required(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) throw new IllegalArgumentException(name + " is required");
        return e.getAsString();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
