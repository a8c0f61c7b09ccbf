// Stand-in for the vendor's cloud HTTP API (webapi / discovery hosts of environment 3), on this machine.
package com.renledex.xiangshui.hosts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The cloud API the app reaches through NetUtils: form-urlencoded requests (POST body or GET query),
 * session cookie JSESSIONID, replies {"status":0,"msg":"..","data":..}. One HTTPS server answers for
 * every host name of environment 3 (the tests map those names to 127.0.0.1 with a hosts file); it
 * keeps accounts and their data in memory and serves content from stubs/hosts/content.json.
 * <p>
 * Start: {@link #start()} (idempotent), or {@code main}. A code sent by SMS or e-mail is logged and
 * kept in the system property cloud.sms.ACCOUNT (the inbox tests read). Settings (system properties):
 * cloud.port (443), cloud.http.port (80, TraceLog's log service), cloud.stub.dir (stubs/hosts, for
 * content.json), javax.net.ssl.trustStore (the key pair server.p12 is read from the same folder; both
 * are made with keytool when missing, and the trust store is set when none is).
 * Status codes: 1 not signed in, 2001 bad arguments, 2009 account exists, 2010 no such account,
 * 2011 wrong verification code, 2012 device bound to another account, 2017 wrong password, 2020 not
 * found.
 */
public class CloudServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final String STORE_PASS = "changeit";
    private static final String RUNNING = "cloud.stub.running";
    private static final Pattern INT = Pattern.compile("-?(0|[1-9][0-9]{0,17})");

    /** A request handler; returns the reply data (status 0) or a {@link Reply}. */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    /** A reply with its own status. */
    public static class Reply {
        final int status;
        final String msg;
        final Object data;

        Reply(int status, String msg, Object data) {
            this.status = status;
            this.msg = msg;
            this.data = data;
        }
    }

    static Reply fail(int status, String msg) {
        return new Reply(status, msg, null);
    }

    /** Raw bytes (images). */
    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** An account and everything the server keeps for it. */
    static class User {
        int id;
        String account;
        String password;
        JsonObject info = new JsonObject();     // user: nickname, gender, email, mobile...
        JsonObject ext = new JsonObject();      // userExt: timeType, temperatureType, clock sleep...
        JsonArray platforms = new JsonArray();  // bound third-party accounts
        List<JsonObject> devices = new ArrayList<>();
        Map<Integer, JsonObject> scenes = new LinkedHashMap<>();
        Map<String, JsonObject> configs = new LinkedHashMap<>();   // "sceneId/deviceType"
        List<JsonObject> alarms = new ArrayList<>();
        Map<String, JsonObject> nightLights = new HashMap<>();     // deviceId
        Map<String, JsonObject> settings = new HashMap<>();        // deviceType
        List<JsonObject> aromaTimers = new ArrayList<>();
        JsonObject remind;
        List<JsonObject> history = new ArrayList<>();
        Map<Integer, String> remarks = new HashMap<>();
        List<JsonObject> collections = new ArrayList<>();
        Map<String, Long> selectedAlbums = new HashMap<>();        // "sceneId/deviceType" -> albumId
        List<String> feedback = new ArrayList<>();
        List<JsonObject> messages = new ArrayList<>();
        int timezone;
    }

    /** One request: path, host, parameters (query and form body) and the signed-in user. */
    public static class Req {
        String method;
        String path;
        String host;
        final Map<String, String> params = new LinkedHashMap<>();
        User user;
        String setCookie;

        String str(String key) {
            return params.get(key);
        }

        String str(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        long num(String key, long def) {
            try {
                return Long.parseLong(params.get(key).trim());
            } catch (Exception e) {
                return def;
            }
        }

        boolean has(String key) {
            String v = params.get(key);
            return v != null && !v.isEmpty();
        }

        /** The parameters as a JSON object, whole numbers as numbers (but keep "seqid" etc. numeric too). */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!"timezone".equals(e.getKey())) {
                    o.add(e.getKey(), value(e.getValue()));
                }
            }
            return o;
        }

        /** "https://host" of this request. */
        String base() {
            return "https://" + host;
        }
    }

    static JsonElement value(String v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (INT.matcher(v).matches()) {
            return new JsonPrimitive(Long.parseLong(v));
        }
        return new JsonPrimitive(v);
    }

    // ------------------------------------------------------------------ state

    static final Map<String, Route> ROUTES = new HashMap<>();
    static final Map<String, User> USERS = new ConcurrentHashMap<>();       // account -> user
    static final Map<String, User> SESSIONS = new ConcurrentHashMap<>();    // JSESSIONID -> user
    static JsonObject content;
    private static int sNextUserId = 1000;
    private static HttpsServer sServer;
    private static HttpServer sLogServer;

    static {
        AccountApi.register(ROUTES);
        DeviceApi.register(ROUTES);
        ContentApi.register(ROUTES);
    }

    static synchronized int nextUserId() {
        return ++sNextUserId;
    }

    static void log(String s) {
        System.out.println("[cloud] " + s);
    }

    // ------------------------------------------------------------------ start / stop

    public static void main(String[] args) throws Exception {
        start();
        log("listening on port " + port() + "; Ctrl-C stops");
    }

    static int port() {
        return Integer.getInteger("cloud.port", 443);
    }

    /**
     * Starts the server once per JVM (a second call, also from another class loader such as a
     * second Robolectric sandbox, finds it running). Waits up to ten minutes when another process
     * holds the port.
     */
    public static synchronized void start() throws Exception {
        if (sServer != null || "true".equals(System.getProperty(RUNNING))) {
            return;
        }
        content = loadContent();
        SSLContext ssl = sslContext();
        HttpsServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 50);
            } catch (BindException e) {
                // another test run on this machine holds the port until its JVM ends
                if (i >= 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CloudServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        sServer = server;
        System.setProperty(RUNNING, "true");
        log("started on 127.0.0.1:" + port());
        // the log service (TraceLog, plain http): best effort, the app keeps its logs when it is away
        try {
            HttpServer logs = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cloud.http.port", 80)), 50);
            logs.createContext("/", CloudServer::serve);
            logs.setExecutor(server.getExecutor());
            logs.start();
            sLogServer = logs;
        } catch (BindException e) {
            log("log service not started: " + e);
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
            System.clearProperty(RUNNING);
        }
        if (sLogServer != null) {
            sLogServer.stop(0);
            sLogServer = null;
        }
    }

    private static JsonObject loadContent() throws Exception {
        File f = new File(System.getProperty("cloud.stub.dir", "stubs/hosts"), "content.json");
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** The server's key pair (server.p12) next to the trust store; both made with keytool when missing. */
    private static SSLContext sslContext() throws Exception {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        File dir;
        if (trust == null) {
            dir = new File(System.getProperty("java.io.tmpdir"), "cloud-stub-keys");
            System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
        } else {
            dir = new File(trust).getAbsoluteFile().getParentFile();
        }
        File keys = new File(dir, "server.p12");
        if (!keys.exists() || !new File(dir, "trust.p12").exists()) {
            makeKeys(dir);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        // the JDK's own TLS engine, whatever provider comes first (tests run with Robolectric's
        // Conscrypt off: with it first, the JDK's TLS classes fail to initialise)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void makeKeys(File dir) throws Exception {
        dir.mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String ks = new File(dir, "server.p12").getPath();
        String crt = new File(dir, "cloud.crt").getPath();
        new File(ks).delete();
        new File(dir, "trust.p12").delete();
        run(keytool, "-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", STORE_PASS,
                "-keypass", STORE_PASS, "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=webapi.vendor-b.example",
                "-ext", "SAN=dns:webapi.vendor-b.example,dns:discovery.vendor-b.example,dns:ccc.vendor-b.example,dns:localhost,ip:127.0.0.1");
        run(keytool, "-exportcert", "-rfc", "-keystore", ks, "-storetype", "PKCS12", "-storepass", STORE_PASS,
                "-alias", "cloud", "-file", crt);
        run(keytool, "-importcert", "-noprompt", "-keystore", new File(dir, "trust.p12").getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASS, "-alias", "cloud", "-file", crt);
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ dispatch

    private static void serve(HttpExchange ex) {
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            req.host = host == null ? "localhost" : host.replaceFirst(":443$", "");
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            if ("POST".equals(req.method)) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req.params);
            }
            String sid = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
            if (sid != null) {
                req.user = SESSIONS.get(sid);
            }
            // NetUtils adds the phone's offset in seconds to every request
            if (req.user != null && req.has("timezone") && INT.matcher(req.str("timezone")).matches()) {
                req.user.timezone = Integer.parseInt(req.str("timezone"));
            }
            Route route = ROUTES.get(req.path);
            if (route == null && (req.path.startsWith("/static/") || req.path.startsWith("/xmly/"))) {
                route = ContentApi::image;
            }
            if (route == null) {
                log(req.method + " " + req.path + " -> 404");
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object result;
            synchronized (CloudServer.class) {
                result = route.handle(req);
            }
            if (result instanceof Raw) {
                send(ex, 200, ((Raw) result).type, ((Raw) result).body);
                return;
            }
            Reply reply = result instanceof Reply ? (Reply) result : new Reply(0, "ok", result);
            JsonObject body = new JsonObject();
            body.addProperty("status", reply.status);
            body.addProperty("msg", reply.msg);
            body.add("data", reply.data instanceof JsonElement ? (JsonElement) reply.data : GSON.toJsonTree(reply.data));
            log(req.method + " " + req.host + req.path + " " + req.params.toString().replaceAll("(assword2?)=[^,}]*", "$1=***")
                    + " -> " + reply.status);
            if (req.setCookie != null) {
                setCookie(ex, "JSESSIONID=" + req.setCookie + ";Path=/");
            }
            send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            log("error " + ex.getRequestURI() + ": " + t);
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        }
    }

    /**
     * Sends "Set-Cookie" spelled as servers spell it: the JDK's client looks response headers up
     * case-sensitively, and Headers would send "Set-cookie". Needs the run's
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED; without it the header keeps
     * Headers' spelling.
     */
    @SuppressWarnings("unchecked")
    private static void setCookie(HttpExchange ex, String value) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(ex.getResponseHeaders())).put("Set-Cookie", Collections.singletonList(value));
        } catch (Exception e) {
            log("Set-Cookie sent as Set-cookie: " + e);
            ex.getResponseHeaders().add("Set-Cookie", value);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static String sessionId(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("JSESSIONID=")) {
                return part.substring("JSESSIONID=".length());
            }
        }
        return null;
    }

    /** Opens a session for the user; the reply sets its cookie. */
    static void signIn(Req req, User user) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(sid, user);
        req.user = user;
        req.setCookie = sid;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    /** An object of content.json as a copy, with "{base}" replaced by this host's https address. */
    static JsonElement content(Req req, String key) {
        JsonElement e = content.get(key);
        if (e == null) {
            return JsonNull.INSTANCE;
        }
        return JsonParser.parseString(e.toString().replace("{base}", "https://discovery.vendor-b.example"));
    }
}
