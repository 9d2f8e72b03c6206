/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on 127.0.0.1 (JDK's
 * com.sun.net.httpserver, no framework). Each endpoint computes its answer from the request, the server's
 * state and the data files under stubs/server/data. Tests start it in-process; the README's start command
 * starts it too.
 */
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReplacementServer {

    public static final int DEFAULT_PORT = 18321;

    /** One request: its path, its query and form parameters, its body. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            parse(ex.getRequestURI().getRawQuery(), params);
            body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }
    }

    /** An answer: status, content type and bytes. */
    public static class Resp {
        public final int status;
        public final String type;
        public final byte[] bytes;

        public Resp(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Resp json(String json) {
            return new Resp(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Resp html(String html) {
            return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** The app's JSON answer: code, msg and, where given, body. */
        public static Resp answer(int code, String msg, Object body) {
            JSONObject o = new JSONObject(true);
            o.put("code", code);
            o.put("msg", msg);
            if (body != null) o.put("body", body);
            return json(o.toJSONString());
        }

        public static Resp ok(Object body) {
            return answer(0, "", body);
        }

        public static Resp fail(String msg) {
            return answer(1, msg, null);
        }

        public static Resp notFound() {
            return new Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Resp handle(Req req) throws Exception;
    }

    private final HttpServer mServer;
    private final File mDataDir;
    private final File mStateDir;
    private final List<Req> mRequests = Collections.synchronizedList(new ArrayList<Req>());

    private ReplacementServer(int port, File dataDir, File stateDir) throws IOException {
        mDataDir = dataDir;
        mStateDir = stateDir;
        mStateDir.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        registerAll();
        mServer.start();
    }

    /** Every area of the app adds its endpoints here. */
    private void registerAll() {
        ImageEndpoints.register(this);
        FreeModeEndpoints.register(this);
        AnalyticsEndpoints.register(this);
        SignEndpoints.register(this);
        RewardEndpoints.register(this);
        ReadingEndpoints.register(this);
        PageEndpoints.register(this);
    }

    /** Starts the server on the port; data from stubs/server/data (or -Dserver.data), state in a new folder. */
    public static synchronized ReplacementServer start(int port) throws IOException {
        File data = new File(System.getProperty("server.data", "stubs/server/data"));
        File state = Files.createTempDirectory("replacement-server").toFile();
        // Another process (a parallel test run) may hold the port for a while: wait up to a minute for it.
        for (int tries = 0; ; tries++) {
            try {
                return new ReplacementServer(port, data, state);
            } catch (java.net.BindException e) {
                if (tries >= 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public File stateDir() {
        return mStateDir;
    }

    /** Every routed request so far, in order (tests look at what the app asked for). */
    public List<Req> requests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Serves every request whose path starts with the prefix. */
    public void route(String prefix, final Handler handler) {
        mServer.createContext(prefix, ex -> {
            Resp resp;
            try {
                Req req = new Req(ex);
                mRequests.add(req);
                resp = handler.handle(req);
            } catch (Exception e) {
                resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.bytes);
            }
        });
    }

    public byte[] readData(String name) throws IOException {
        File f = new File(mDataDir, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println("replacement server on 127.0.0.1:" + start(port).port());
    }
}
