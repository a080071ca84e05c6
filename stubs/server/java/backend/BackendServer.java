// Part of the stand-in for the app's backend: the replacement server (JDK HttpServer on HTTP and
// HTTPS, 127.0.0.1 only) that answers the app's requests by path, whatever the host.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static HttpServer http, https;
    private static ExecutorService pool;
    private static Store store;
    /** Every request as "METHOD scheme://host/path?query", oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        if (store == null) reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/tls/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.httpPort", 80)), 50);
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.httpsPort", 443)), 50);
        } catch (Exception e) {
            h.start();   // an HttpServer frees its port only once its dispatcher has run
            h.stop(0);
            throw e;
        }
        ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http = h;
        for (HttpServer x : new HttpServer[]{http, https}) {
            x.createContext("/", BackendServer::handle);
            x.setExecutor(pool);
            x.start();
        }
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        http = https = null;
    }

    /** Restores the initial data and clears the request log. */
    public static synchronized void reset() throws Exception {
        store = Store.load(Paths.get(System.getProperty("backend.data", "stubs/server/data")));
        requests.clear();
    }

    /** The live data; lock it (synchronized (data()) {...}) while changing it during a run. */
    public static synchronized Store data() { return store; }

    public static Store.Member member(String nick) { return data().member(nick); }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend up");
        Thread.currentThread().join();
    }

    /** One request: method, host, path, parameters (query, form or multipart text), files. */
    static final class Req {
        String method, host, path, query;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String k) { return p.getOrDefault(k, ""); }

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            path = ex.getRequestURI().getRawPath();
            query = ex.getRequestURI().getRawQuery();
            form(query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (body.length > 0) form(new String(body, StandardCharsets.ISO_8859_1));
        }

        void form(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        /** Parts split at "--boundary"; tolerates the app's leading CRLF and the space after the file part header. */
        void multipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || h < 0) continue;
                String head = part.substring(0, h), content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                else p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply(String type, String body) { this(200, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private static void handle(HttpExchange ex) {
        Reply r;
        try {
            Req q = new Req(ex);
            requests.add(q.method + " " + (ex instanceof HttpsExchange ? "https://" : "http://") + q.host + q.path + (q.query == null ? "" : "?" + q.query));
            Store s = data();
            synchronized (s) { r = Api.route(s, q); }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            out.write(r.body);
        } catch (Exception ignore) {
        }
    }
}
