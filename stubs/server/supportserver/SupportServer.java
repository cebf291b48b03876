/*
 * Stand-in for the support server (the server that commands its agents' devices), which cannot be
 * had here. A plain HTTPS + WSS server on one localhost port (random), built on OkHttp's
 * mockwebserver3 and okhttp-tls, with a certificate for "localhost" made at start. It answers the
 * endpoints ESPrefs builds from what it is sent and keeps what it got, for tests.
 * JWT claims it writes: "base_url" (its own base URL) and "company_name".
 */
package supportserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public class SupportServer {
    public static final String COMPANY = "Example Support Desk";
    private static final Pattern CONNECT = Pattern.compile("GET /api/app/v1/(global)?connect/([^/]+)");
    private static final Pattern DEVICE = Pattern.compile("(POST|PUT) /api/app/v1/sessiondevice/([^/]+)/(devicecapability|deviceinfo)");
    private static final Pattern UPLOAD = Pattern.compile("POST /api/app/v1/(session/[^/]+/uploadfile|sessiondevice/[^/]+/uploadPausedImage)");

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = key(32);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "support-server-kong");
        t.setDaemon(true);
        return t;
    });
    private String base;
    private volatile boolean heartbeat = true;
    private volatile boolean deskOpen = true; // whether the support desk is within working hours

    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> its device id
    private final Map<String, String> codes = new ConcurrentHashMap<>();    // connection code -> session id
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String[]> bodies = new CopyOnWriteArrayList<>();   // {path, body}
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> uploadTypes = new ConcurrentHashMap<>();
    private final List<String> socketMessages = new CopyOnWriteArrayList<>();
    private final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();

    private final WebSocketListener deviceSocket = new WebSocketListener() {
        @Override public void onOpen(WebSocket ws, Response response) { sockets.add(ws); }
        @Override public void onMessage(WebSocket ws, String text) { socketMessages.add(text); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { sockets.remove(ws); ws.close(1000, null); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { sockets.remove(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { sockets.remove(ws); }
    };

    public static SupportServer start() {
        SupportServer s = new SupportServer();
        HeldCertificate cert = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build();
        s.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
        s.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return s.handle(r); }
        });
        try {
            s.server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.base = "https://localhost:" + s.server.getPort() + "/";
        s.timer.scheduleAtFixedRate(() -> { if (s.heartbeat) s.sendToDevices("kong"); }, 3, 3, TimeUnit.SECONDS);
        return s;
    }

    public static void main(String[] args) throws InterruptedException {
        SupportServer s = start();
        System.out.println("Support server stand-in listening at " + s.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() { return base; }

    public void close() {
        timer.shutdownNow();
        closeSockets();
        server.close();
    }

    public List<String> requests() { return requests; }

    public String lastBody(String pathPart) {
        for (int i = bodies.size() - 1; i >= 0; i--)
            if (bodies.get(i)[0].contains(pathPart)) return bodies.get(i)[1];
        return null;
    }

    public byte[] upload(String fileName) { return uploads.get(fileName); }

    public String uploadContentType(String fileName) { return uploadTypes.get(fileName); }

    public List<String> socketMessages() { return socketMessages; }

    public void sendToDevices(String text) { sockets.forEach(ws -> ws.send(text)); }

    public void closeSockets() {
        for (WebSocket ws : sockets) {
            sockets.remove(ws);
            ws.close(1000, "closed by server");
        }
    }

    public int openSockets() { return sockets.size(); }

    public void setHeartbeat(boolean on) { heartbeat = on; }

    public void setDeskOpen(boolean open) { deskOpen = open; }

    private MockResponse handle(RecordedRequest r) {
        requests.add(r.getMethod() + " " + r.getTarget());
        ByteString raw = r.getBody();
        byte[] bytes = raw == null ? new byte[0] : raw.toByteArray();
        String body = new String(bytes, StandardCharsets.UTF_8);
        String path = r.getUrl().encodedPath();
        bodies.add(new String[] {path, body});
        String route = r.getMethod() + " " + path;
        String type = r.getHeaders().get("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded") ? form(body) : Map.of();
        Matcher m;

        if (route.equals("POST /api/selfservice/v1/startSession")) {
            String sid = id(), dev = id();
            sessions.put(sid, dev);
            devices.add(dev);
            return json(200, "{\"session_id\":" + q(sid) + ",\"session_device_id\":" + q(dev)
                    + ",\"session_context_id\":" + q(id()) + ",\"token\":" + q(jwt(sid, dev)) + "}");
        }
        if (route.equals("POST /api/selfservice/v1/startAssistedService")) {
            String sid = form.get("session_id");
            if (sid == null || !sessions.containsKey(sid)) return json(404, "{\"error\":\"unknown session\"}");
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(code, sid);
            return json(200, "{\"ttl\":600,\"connectionCode\":" + q(code) + ",\"companyName\":" + q(COMPANY)
                    + ",\"isWorkingHours\":" + deskOpen + "}");
        }
        if (route.equals("POST /api/selfservice/v1/hoursOfOperation")) return json(200, "{\"isWorkingHours\":" + deskOpen + "}");
        if ((m = CONNECT.matcher(route)).matches()) {
            String sid = codes.get(m.group(2));
            if (sid == null) return json(404, "{\"error\":\"unknown connection code\"}");
            String dev = id();
            devices.add(dev);
            return json(200, "{\"token\":" + q(jwt(sid, dev)) + ",\"session_id\":" + q(sid)
                    + ",\"session_device_id\":" + q(dev) + ",\"attachment_active\":true"
                    + ",\"opentok_api_key\":" + q(String.valueOf(10000000 + random.nextInt(90000000)))
                    + ",\"opentok_session_id\":" + q(id()) + ",\"opentok_token\":" + q(id())
                    + ",\"opentok_token_ttl\":3600,\"support_cam_default_inactive_time\":10"
                    + ",\"relay_config\":\"{}\",\"unique_connection_id\":" + q(id())
                    + ",\"symmetric_key\":" + q(Base64.getEncoder().encodeToString(key(16))) + "}");
        }
        if ((m = DEVICE.matcher(route)).matches()) {
            return devices.contains(m.group(2)) ? json(200, "{\"code\":\"200\"}") : json(404, "{\"code\":\"404\"}");
        }
        if (route.equals("POST /api/selfservice/v2.0/wrapSession")) {
            // Only reports whether the session id is known; the session and its device stay stored
            // afterwards.
            return json(200, "{\"success\":" + sessions.containsKey(String.valueOf(form.get("sessionId"))) + "}");
        }
        // Events get success without any checking; they are kept only in the request and body
        // logs.
        if (route.equals("POST /api/selfservice/v1/logSelfServiceEvent")) return json(200, "{\"success\":true}");
        if (UPLOAD.matcher(route).matches()) {
            String cd = r.getHeaders().get("content-disposition");
            int at = cd == null ? -1 : cd.indexOf("file=");
            if (at < 0) return json(400, "{\"success\":false}");
            String name = cd.substring(at + 5).trim();
            uploads.put(name, bytes);
            if (type != null) uploadTypes.put(name, type);
            return json(200, "{\"success\":true}");
        }
        if (route.equals("GET /api/app/v1/websocket/connect")) {
            String token = r.getUrl().queryParameter("auth_token");
            if (token == null || !tokens.contains(token)) return json(401, "{\"error\":\"unauthorized\"}");
            return new MockResponse.Builder().webSocketUpgrade(deviceSocket).build();
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    /** A form body's URL-encoded fields (name=value&...). */
    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** An HS256 JWT signed with this server's key; remembered so the websocket can check it. */
    private String jwt(String sid, String dev) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = "{\"base_url\":" + q(base) + ",\"company_name\":" + q(COMPANY) + ",\"session_id\":" + q(sid)
                + ",\"session_device_id\":" + q(dev) + ",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String unsigned = head + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            tokens.add(token);
            return token;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body).build();
    }

    private static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private byte[] key(int n) {
        byte[] k = new byte[n];
        random.nextBytes(k);
        return k;
    }

    private static String id() { return UUID.randomUUID().toString(); }
}
