/*
 * Stand-in for the servers and devices the app talks to, which cannot be had here: one program that
 * plays, on 127.0.0.1, the app's REST server with its file storage, web portal and Firebase Realtime
 * Database (RestApi, FirebaseTree), the THETA and ONE X cameras' HTTP APIs (Cameras), and the Panono
 * cloud and Street View Publish APIs (CloudApis). This file starts them, reads the settings and holds
 * the HTTP plumbing that they share (com.sun.net.httpserver and Gson, nothing else).
 *
 * Settings are system properties (or "name=value" arguments of main), else lines of a properties file:
 * the one that vrcamera.server.settings names, or the class path resource /standin-server.properties.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Starts one loopback HTTP server carrying the REST, upload, CDN, portal, Firebase-tree, Panono
 * and Street View routes, plus one server per camera, each running on a cached pool of daemon
 * threads. Every setting resolves as system property first, then settings-file value, then
 * default. Once all three servers are running, start publishes their addresses as system
 * properties and sets vrcamera.server.started, so later ensureStarted calls do nothing. handler
 * wraps each Route: a thrown Fail becomes its status and JSON body, any other Exception or Error
 * becomes a 500, and the exchange is closed in every case. Call reads and caches the request body
 * once, so json and param can both use it.
 */
public class StandInServer {
    static final Gson GSON = new Gson();
    private static final Properties FILE_SETTINGS = new Properties();

    /** Starts everything on the ports the settings give (8089, 8090 and 8091 by default) and prints the URLs. */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String setting = arg.startsWith("-D") ? arg.substring(2) : arg;
            int eq = setting.indexOf('=');
            if (eq > 0) {
                System.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
            }
        }
        start(8089, 8090, 8091);
        System.out.println("REST API   " + System.getProperty("vrcamera.server") + "/vrcam-test-api/");
        System.out.println("Firebase   " + System.getProperty("vrcamera.server") + "/firebase/");
        System.out.println("Portal     " + System.getProperty("vrcamera.server") + "/portal/m/plan");
        System.out.println("THETA      " + System.getProperty("vrcamera.theta.address"));
        System.out.println("ONE X      " + System.getProperty("vrcamera.insta.address"));
        System.out.println("Run the app with -Dvrcamera.server=" + System.getProperty("vrcamera.server")
                + " -Dvrcamera.theta.address=" + System.getProperty("vrcamera.theta.address")
                + " -Dvrcamera.insta.address=" + System.getProperty("vrcamera.insta.address"));
    }

    /**
     * Starts the servers once per JVM on free ports (or the ports that the settings name) and sets
     * vrcamera.server, vrcamera.theta.address and vrcamera.insta.address. Robolectric loads this class
     * once per sandbox, so "once" is kept in a system property.
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty("vrcamera.server.started") == null) {
                try {
                    start(0, 0, 0);
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in server did not start", e);
                }
            }
        }
    }

    private static void start(int serverPort, int thetaPort, int instaPort) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String settingsFile = System.getProperty("vrcamera.server.settings");
        try (InputStream in = settingsFile != null ? new FileInputStream(settingsFile)
                : StandInServer.class.getResourceAsStream("/standin-server.properties")) {
            if (in != null) {
                FILE_SETTINGS.load(in);
            }
        }
        String dataSetting = setting("vrcamera.server.data", null);
        File data = dataSetting != null ? new File(dataSetting) : Files.createTempDirectory("standin-server").toFile();
        HttpServer main = bind(Integer.parseInt(setting("vrcamera.server.port", String.valueOf(serverPort))));
        String base = "http://127.0.0.1:" + main.getAddress().getPort();
        FirebaseTree tree = new FirebaseTree();
        RestApi rest = new RestApi(tree, new File(data, "storage"), base);
        main.createContext("/vrcam-test-api/", handler(rest::api));
        main.createContext("/gcs/", handler(rest::upload));
        main.createContext("/cdn/", handler(rest::cdn));
        main.createContext("/portal/", handler(rest::portal));
        main.createContext("/firebase/", handler(tree));
        CloudApis cloud = new CloudApis(base, new File(data, "cloud"));
        main.createContext("/panono", handler(cloud::panono));
        main.createContext("/streetviewpublish", handler(cloud::streetView));

        HttpServer theta = bind(Integer.parseInt(setting("vrcamera.theta.port", String.valueOf(thetaPort))));
        String thetaAddress = "127.0.0.1:" + theta.getAddress().getPort();
        theta.createContext("/", handler(new Cameras("RICOH", "RICOH THETA S", "R%2$07d.JPG", thetaAddress, new File(data, "theta"), "files/100RICOH")));
        HttpServer insta = bind(Integer.parseInt(setting("vrcamera.insta.port", String.valueOf(instaPort))));
        String instaAddress = "127.0.0.1:" + insta.getAddress().getPort();
        String instaStorage = setting("vrcamera.insta.storage", new File(data, "insta").getPath());
        insta.createContext("/", handler(new Cameras("Insta360", "Insta360 ONE X", "IMG_%1$s_00_%2$03d.jpg", instaAddress, new File(instaStorage), "DCIM/Camera01")));
        for (HttpServer s : new HttpServer[]{main, theta, insta}) {
            s.start();
        }
        System.setProperty("vrcamera.server", base);
        System.setProperty("vrcamera.theta.address", thetaAddress);
        System.setProperty("vrcamera.insta.address", instaAddress);
        System.setProperty("vrcamera.insta.storage", instaStorage);
        System.setProperty("vrcamera.server.started", "true");
    }

    private static HttpServer bind(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        return server;
    }

    /** A setting: the system property, else the settings file's value, else the default. */
    static String setting(String name, String def) {
        return System.getProperty(name, FILE_SETTINGS.getProperty(name, def));
    }

    interface Route {
        void handle(Call call) throws Exception;
    }

    /** An error answer: the HTTP status and the body {"code": code, "error": message} that the app parses. */
    static final class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, int code, String message) {
            this(status, error(code, message));
        }

        Fail(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }

        static JsonObject error(int code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("error", message);
            return o;
        }
    }

    static HttpHandler handler(Route route) {
        return exchange -> {
            Call call = new Call(exchange);
            try {
                route.handle(call);
            } catch (Fail f) {
                call.json(f.status, f.body);
            } catch (Exception | Error e) {
                e.printStackTrace();
                call.json(500, Fail.error(500, String.valueOf(e)));
            } finally {
                exchange.close();
            }
        };
    }

    /** One request: its method, path, query, headers and body, and the ways to answer it. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        private byte[] body;
        private Map<String, String> form;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(out);
                body = out.toByteArray();
            }
            return body;
        }

        JsonElement json() throws IOException {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            try {
                return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            } catch (RuntimeException e) {
                throw new Fail(400, 400, "body is not JSON");
            }
        }

        /** A parameter of the form body, a JSON object body, or the query. */
        String param(String name) throws IOException {
            if (form == null) {
                String type = String.valueOf(header("Content-Type"));
                if (type.contains("json")) {
                    form = new LinkedHashMap<>();
                    JsonElement json = json();
                    if (json.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                            JsonElement v = e.getValue();
                            form.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
                        }
                    }
                } else {
                    form = decodeForm(new String(body(), StandardCharsets.UTF_8));
                }
            }
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        void json(int status, Object value) throws IOException {
            String text = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
            send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void html(String html) throws IOException {
            send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + html + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }

        void file(File file) throws IOException {
            if (!file.isFile()) {
                throw new Fail(404, 404, "not found");
            }
            String type = file.getName().matches("(?i).*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            send(200, type, Files.readAllBytes(file.toPath()));
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
