// Stand-in for the Firebase Realtime Database servers the app reads (app-database.example and
// <country>1server.firebaseio.com): a TLS WebSocket server on 127.0.0.1:443 speaking the legacy
// client's wire protocol (v5), with one JSON tree per host loaded from <stubs.data>/<host>.json.
// Names reach it through -Djdk.net.hosts.file=stubs/hosts; the client trusts its self-signed key
// through -Djavax.net.ssl.trustStore. Frames are JSON: the server's hello {"t":"c","d":{"t":"h",..}},
// requests {"t":"d","d":{"a":action,"r":id,"b":body}}, answers {"t":"d","d":{"r":id,"b":{"s":"ok",
// "d":..}}} and data pushes {"t":"d","d":{"a":"d","b":{"p":path,"d":value}}}. Writes stay in memory.
// A transaction's put is checked against the hash of the current value, as the client's own
// snapshot classes compute it.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.snapshot.NodeUtilities;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DatabaseServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** -Dstubs.debug=true prints every frame. */
    private static final boolean DEBUG = Boolean.getBoolean("stubs.debug");
    /** Guards TREES, LISTENS and the sending of pushes. */
    private static final Object LOCK = new Object();
    private static final Map<String, Object> TREES = new HashMap<>();
    private static final List<Listen> LISTENS = new ArrayList<>();
    private static Endpoint server;

    /** An active listen ("q") of one connection; the tag is set only for filtered queries. */
    private static final class Listen {
        final WebSocket conn;
        final List<String> path;
        final Object tag;

        Listen(WebSocket conn, List<String> path, Object tag) {
            this.conn = conn; this.path = path; this.tag = tag;
        }
    }

    /** Per connection: its host, and the frames of a message announced by a count frame. */
    private static final class Session {
        final String host;
        int remaining;
        StringBuilder pending = new StringBuilder();

        Session(String host) {
            this.host = host;
        }
    }

    private DatabaseServer() {
    }

    /**
     * Loads the data files and starts the server, once per JVM (per class loader: Robolectric keeps
     * one sandbox per SDK), and waits until it listens. Throws if port 443 cannot be bound.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        load();
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.jks"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            // The first TLS provider: the JDK's own, as the tests run with Robolectric's
            // Conscrypt off (with it, a frame sent now and then never reached the client).
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            Endpoint s = new Endpoint(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            s.setTcpNoDelay(true);
            s.setReuseAddr(true);
            s.setDaemon(true);
            s.setConnectionLostTimeout(0);
            s.start();
            if (!s.started.await(10, TimeUnit.SECONDS) || s.startError != null) {
                throw new IllegalStateException("database server did not start", s.startError);
            }
            // TLS ends in blocking sockets on 443 that relay to the plain WebSocket port: the
            // library's own TLS channel now and then left a frame unsent or unread for good.
            ServerSocket front = ssl.getServerSocketFactory().createServerSocket();
            front.setReuseAddress(true);
            front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443));
            thread(() -> {
                while (true) {
                    Socket outer = front.accept();
                    Socket inner = new Socket(InetAddress.getLoopbackAddress(), s.getPort());
                    outer.setTcpNoDelay(true);
                    inner.setTcpNoDelay(true);
                    thread(() -> relay(outer, inner));
                    thread(() -> relay(inner, outer));
                }
            });
            server = s;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("database server did not start", e);
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                if (DEBUG) {
                    System.err.println("DatabaseServer: " + e);
                }
            }
        }, "DatabaseServer");
        t.setDaemon(true);
        t.start();
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void relay(Socket from, Socket to) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
                to.getOutputStream().flush();
            }
        } finally {
            from.close();
            to.close();
        }
    }

    /** Reloads every tree from the data files, dropping writes made since. */
    public static void load() {
        File[] files = new File(System.getProperty("stubs.data", "stubs/data")).listFiles();
        synchronized (LOCK) {
            TREES.clear();
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().endsWith(".json")) {
                    try {
                        TREES.put(f.getName().substring(0, f.getName().length() - 5), normalize(JSON.readValue(f, Object.class)));
                    } catch (Exception e) {
                        throw new IllegalStateException("bad data file " + f, e);
                    }
                }
            }
        }
    }

    /** Same as load(). */
    public static void reset() {
        load();
    }

    /** The current value at path ("/" or "" for the root) of host's tree, as the client's getValue() gives it. */
    public static Object read(String host, String path) {
        synchronized (LOCK) {
            return export(get(TREES.get(host), split(path)));
        }
    }

    /** Sets a value as a client's put would (null removes) and pushes it to listeners. */
    public static void write(String host, String path, Object value) {
        synchronized (LOCK) {
            put(host, split(path), value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(WebSocket conn, String host, Map<String, Object> message) {
        if (!"d".equals(message.get("t"))) {
            return; // control messages from the client need no answer
        }
        Map<String, Object> d = (Map<String, Object>) message.get("d");
        Object action = d.get("a"), request = d.get("r");
        Map<String, Object> body = d.get("b") instanceof Map ? (Map<String, Object>) d.get("b") : new HashMap<String, Object>();
        List<String> path = split((String) body.get("p"));
        synchronized (LOCK) {
            if ("q".equals(action)) {
                Listen listen = new Listen(conn, path, body.get("t"));
                LISTENS.add(listen);
                push(listen, host);
            } else if ("n".equals(action)) {
                unlisten(conn, path);
            } else if ("p".equals(action)) {
                // A transaction's put carries the hash ("h") of the value it was run on; when the
                // value has changed since, it is refused and the client runs it again.
                if (body.containsKey("h") && !body.get("h").equals(NodeUtilities.NodeFromJSON(get(TREES.get(host), path)).getHash())) {
                    send(conn, map("t", "d", "d", map("r", request, "b", map("s", "datastale", "d", "the value has changed"))));
                    return;
                }
                put(host, path, body.get("d"));
            } else if ("m".equals(action) && body.get("d") instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) body.get("d")).entrySet()) {
                    List<String> child = new ArrayList<>(path);
                    child.addAll(split(e.getKey()));
                    put(host, child, e.getValue());
                }
            } else if ("g".equals(action)) {
                sendResponse(conn, request, export(get(TREES.get(host), path)));
                return;
            }
            // "s" (stats), "n", "auth", onDisconnect operations and the rest: just ok
            sendResponse(conn, request, new HashMap<String, Object>());
        }
    }

    private static void sendResponse(WebSocket conn, Object request, Object data) {
        if (request != null) {
            send(conn, map("t", "d", "d", map("r", request, "b", map("s", "ok", "d", data))));
        }
    }

    /** Applies a put under LOCK and sends the new value to every listen whose path overlaps. */
    private static void put(String host, List<String> path, Object value) {
        TREES.put(host, set(TREES.get(host), path, 0, value));
        for (Listen l : new ArrayList<>(LISTENS)) {
            int n = Math.min(l.path.size(), path.size());
            if (host.equals(((Session) l.conn.getAttachment()).host) && l.path.subList(0, n).equals(path.subList(0, n))) {
                push(l, host);
            }
        }
    }

    /** Drops conn's listens of path, or all of them for null. Called under LOCK. */
    private static void unlisten(WebSocket conn, List<String> path) {
        for (int i = LISTENS.size() - 1; i >= 0; i--) {
            if (LISTENS.get(i).conn == conn && (path == null || LISTENS.get(i).path.equals(path))) {
                LISTENS.remove(i);
            }
        }
    }

    private static void push(Listen l, String host) {
        Map<String, Object> b = map("p", String.join("/", l.path), "d", get(TREES.get(host), l.path));
        if (l.tag != null) {
            b.put("t", l.tag);
        }
        send(l.conn, map("t", "d", "d", map("a", "d", "b", b)));
    }

    private static void send(WebSocket conn, Object message) {
        try {
            String text = JSON.writeValueAsString(message);
            if (DEBUG) {
                System.err.println("DatabaseServer -> " + text);
            }
            conn.send(text);
        } catch (Exception e) {
            System.err.println("DatabaseServer: cannot send to " + conn + ": " + e);
        }
    }

    /** The WebSocket side: one Session per connection, every request handled under LOCK. */
    private static final class Endpoint extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception startError;

        Endpoint(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String host = handshake.getFieldValue("Host");
            host = host == null || host.isEmpty() ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase();
            conn.setAttachment(new Session(host));
            Map<String, Object> hello = map("ts", System.currentTimeMillis(), "v", "5", "h", host,
                    "s", UUID.randomUUID().toString().replace("-", ""));
            send(conn, map("t", "c", "d", map("t", "h", "d", hello)));
        }

        @Override
        public void onMessage(WebSocket conn, String frame) {
            Session session = conn.getAttachment();
            if (DEBUG) {
                System.err.println("DatabaseServer <- " + session.host + ": " + frame);
            }
            if (session.remaining > 0) {
                session.pending.append(frame);
                if (--session.remaining > 0) {
                    return;
                }
                frame = session.pending.toString();
                session.pending = new StringBuilder();
            } else if (frame.matches("\\d{1,6}")) {
                session.remaining = Integer.parseInt(frame); // "0" is the keep-alive: nothing follows
                return;
            }
            try {
                handle(conn, session.host, JSON.readValue(frame, Map.class));
            } catch (Exception e) {
                System.err.println("DatabaseServer: cannot handle " + frame + ": " + e);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (LOCK) {
                unlisten(conn, null);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) { // the server itself failed to start
                startError = e;
                started.countDown();
            }
            System.err.println("DatabaseServer: " + e);
        }
    }

    // ---- the JSON trees: Map<String, Object> branches, String/Number/Boolean leaves, no nulls

    private static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : (path == null ? "" : path).split("/")) {
            if (!s.isEmpty()) {
                parts.add(s);
            }
        }
        return parts;
    }

    @SuppressWarnings("unchecked")
    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return node;
    }

    /** Returns node with value set at path[i..]; null and empty branches vanish. */
    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return normalize(value);
        }
        Map<String, Object> branch = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = set(branch.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            branch.remove(path.get(i));
        } else {
            branch.put(path.get(i), child);
        }
        return branch.isEmpty() ? null : branch;
    }

    /** Copies a parsed JSON value into tree form: arrays become maps keyed "0", "1", ... */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        Map<Object, Object> in = new LinkedHashMap<>();
        if (value instanceof List) {
            for (Object v : (List<Object>) value) {
                in.put(in.size(), v);
            }
        } else if (value instanceof Map) {
            in = (Map<Object, Object>) value;
        } else {
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : in.entrySet()) {
            Object v = normalize(e.getValue());
            if (v != null) {
                out.put(String.valueOf(e.getKey()), v);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** A copy for tests; maps keyed by integers (most slots filled) become lists, as DataSnapshot.getValue() gives them. */
    @SuppressWarnings("unchecked")
    private static Object export(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> m = (Map<String, Object>) node;
        int max = -1;
        for (String k : m.keySet()) {
            max = k.matches("0|[1-9]\\d{0,8}") && max > -2 ? Math.max(max, Integer.parseInt(k)) : -2;
        }
        if (max >= 0 && max < 2 * m.size()) {
            List<Object> list = new ArrayList<>(Arrays.asList(new Object[max + 1]));
            for (Map.Entry<String, Object> e : m.entrySet()) {
                list.set(Integer.parseInt(e.getKey()), export(e.getValue()));
            }
            return list;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            copy.put(e.getKey(), export(e.getValue()));
        }
        return copy;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
