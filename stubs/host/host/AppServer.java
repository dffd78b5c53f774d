/*
 * Stands in for the app's two servers, https://alerts.example (alert events) and
 * https://app.example (update manifest and APK), which can't be reached from here. One HTTPS server
 * on port 443 of the address the hosts file gives app.example (127.0.0.1) does the real work for both; the hosts file (stubs/host/hosts) points the names
 * at it, and the JVM's default HttpsURLConnection socket factory trusts its self-signed certificate,
 * which keytool makes under target/host-tls when it is missing.
 *   GET /api/app-alerts?after=N  (Authorization: Bearer <key>): the events whose cursor (or id) is
 *       above N, read from the events file or text: {"events":[...], "cursor":max (or the source's), "call":...}.
 *   GET /app/update.json[?abi=X]: the manifest of the APK it was given (real size and SHA-256).
 *   GET /app/download?v=CODE[&abi=X]: the APK, with "Range: bytes=N-" answered by 206.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {
    public static final int PORT = 443;
    public static final String PACKAGE = "com.soltavex.soltavex";
    public static final File TLS_DIR = new File("target/host-tls");
    private static final String STORE_PASSWORD = "host-tls";
    /** The running server is kept here too, so a copy of this class in another sandbox can stop it. */
    private static final String RUNNING = "host.AppServer.running";

    /** The bearer key the alerts endpoint accepts; null rejects every request with 401. */
    public static volatile String alertKey;
    /** Where the events come from: the text if set, else the file (read on every request). */
    public static volatile String eventsText;
    public static volatile File eventsFile;
    /** The published release: the APK file and the version the manifest announces for it. */
    public static volatile File apkFile;
    public static volatile long versionCode;
    public static volatile String versionName;
    public static volatile String notes = "";
    public static volatile int minSdk = 24;
    /** Fields put over the computed manifest, as a faulty server would send them (JSONObject.NULL: null). */
    public static final Map<String, Object> manifestChanges = new ConcurrentHashMap<>();
    /** When not negative, the next download sends only this many bytes and then drops the connection. */
    public static volatile long cutNextAfter = -1;

    private static HttpsServer server;
    private static ExecutorService workers;

    private AppServer() {
    }

    /** Starts the server once per JVM and makes HTTPS clients trust its certificate. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof HttpsServer) {
            // Started by this class in another sandbox: its handlers read that copy's state.
            ((HttpsServer) other).stop(0);
            System.getProperties().remove(RUNNING);
        }
        KeyStore keys = loadOrCreateKeyStore();
        prepareTls();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Certificate cert = keys.getCertificate("app-server");
        trusted.setCertificateEntry("app-server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), PORT), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/api/app-alerts", AppServer::handleAlerts);
        https.createContext("/app/update.json", AppServer::handleManifest);
        https.createContext("/app/download", AppServer::handleDownload);
        workers = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "app-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(workers);
        https.start();
        server = https;
        System.getProperties().put(RUNNING, https);
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS cannot set
     * up its tables of named curves with Conscrypt's EC parameters. They are set up once per JVM,
     * here, with Conscrypt out of the way for that moment.
     */
    static void prepareTls() throws Exception {
        Provider[] providers = Security.getProviders();
        int position = -1;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                position = i;
            }
        }
        if (position >= 0) {
            Security.removeProvider("Conscrypt");
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            context.createSSLEngine();
        } finally {
            if (position >= 0) {
                Security.insertProviderAt(providers[position], position + 1);
            }
        }
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        workers.shutdownNow();
        System.getProperties().remove(RUNNING, server);
        server = null;
        workers = null;
    }

    /** Publishes a release: the manifest and the download then describe this file. */
    public static void setRelease(File apk, long code, String name) {
        apkFile = apk;
        versionCode = code;
        versionName = name;
    }

    /** The server's self-signed certificate. */
    public static Certificate certificate() throws Exception {
        return loadOrCreateKeyStore().getCertificate("app-server");
    }

    /** The server key pair: a PKCS12 store made once with keytool, for both host names. */
    static KeyStore loadOrCreateKeyStore() throws Exception {
        File store = new File(TLS_DIR, "server.p12");
        if (!store.isFile()) {
            TLS_DIR.mkdirs();
            File keytool = new File(System.getProperty("java.home"), "bin/keytool");
            Process process = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "app-server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=app.example", "-ext", "SAN=dns:alerts.example,dns:app.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("keytool did not finish");
            }
            if (process.exitValue() != 0 || !store.isFile()) {
                throw new IOException("keytool failed with exit code " + process.exitValue());
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        return keys;
    }

    static void handleAlerts(HttpExchange exchange) throws IOException {
        try {
            String key = alertKey;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            if (key == null || !("Bearer " + key).equals(auth)) {
                send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long after;
            try {
                String value = query(exchange).get("after");
                after = value == null ? 0L : Long.parseLong(value);
            } catch (NumberFormatException e) {
                send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            JSONObject source = readEvents();
            JSONArray all = source.optJSONArray("events");
            JSONArray events = new JSONArray();
            long cursor = after;
            if (all != null) {
                for (int i = 0; i < all.length(); i++) {
                    JSONObject event = all.optJSONObject(i);
                    if (event == null) {
                        continue;
                    }
                    long position = event.has("cursor") ? event.optLong("cursor") : event.optLong("id");
                    if (position > after) {
                        events.put(event);
                        cursor = Math.max(cursor, position);
                    }
                }
            }
            JSONObject body = new JSONObject();
            body.put("events", events);
            // A "cursor" in the source is sent as is, as a server that lost its place would send it.
            body.put("cursor", source.has("cursor") ? source.get("cursor") : cursor);
            if (source.has("call")) {
                body.put("call", source.get("call"));
            }
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The events source as an object with "events" (and maybe "call"); a bare array is the events. */
    static JSONObject readEvents() throws IOException, JSONException {
        String text = eventsText;
        if (text == null) {
            File file = eventsFile;
            if (file == null || !file.isFile()) {
                return new JSONObject();
            }
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        text = text.trim();
        if (text.startsWith("[")) {
            return new JSONObject().put("events", new JSONArray(text));
        }
        return new JSONObject(text);
    }

    static void handleManifest(HttpExchange exchange) throws IOException {
        File apk = apkFile;
        if (apk == null || !apk.isFile() || versionName == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        try {
            String abi = query(exchange).get("abi");
            JSONObject manifest = new JSONObject();
            manifest.put("schema", 1);
            manifest.put("package", PACKAGE);
            manifest.put("versionCode", versionCode);
            manifest.put("versionName", versionName);
            manifest.put("bytes", apk.length());
            manifest.put("sha256", sha256(apk));
            manifest.put("minSdk", minSdk);
            manifest.put("notes", notes);
            manifest.put("abi", abi == null ? JSONObject.NULL : abi);
            for (Map.Entry<String, Object> change : manifestChanges.entrySet()) {
                manifest.put(change.getKey(), change.getValue());
            }
            send(exchange, 200, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void handleDownload(HttpExchange exchange) throws IOException {
        File apk = apkFile;
        String version = query(exchange).get("v");
        if (apk == null || !apk.isFile() || !String.valueOf(versionCode).equals(version)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long total = apk.length();
        long start = 0L;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            if (!range.matches("bytes=[0-9]+-")) {
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= total) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
        }
        long length = total - start;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length);
        long limit = length;
        synchronized (AppServer.class) {
            if (cutNextAfter >= 0) {
                limit = Math.min(cutNextAfter, length);
                cutNextAfter = -1;
            }
        }
        OutputStream out = exchange.getResponseBody();
        try (InputStream in = new FileInputStream(apk)) {
            in.skipNBytes(start);
            byte[] buffer = new byte[64 * 1024];
            long sent = 0L;
            while (sent < limit) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - sent));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                sent += n;
            }
            out.flush();
        }
        if (limit < length) {
            // The announced length is not reached: the connection is dropped mid-transfer.
            exchange.close();
            return;
        }
        out.close();
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
