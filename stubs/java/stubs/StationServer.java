// Stand-in for the radio stations and the logo hosts the database links to
// (http://stations.example:8089/... in stubs/data): a JDK HttpServer on 127.0.0.1:8089. Paths
// ending in .png get a small generated PNG (a solid 32x32 colour picked from the path), paths
// containing "missing" get 404, anything else an endless audio/mpeg stream of silent MP3 frames.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StationServer implements HttpHandler {
    public static final int PORT = 8089;
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: a 4-byte header and silence. */
    private static final byte[] FRAME = new byte[417];
    private static HttpServer server;
    /** The audio streams being sent now. */
    public static final AtomicInteger STREAMS = new AtomicInteger();

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private StationServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            s.createContext("/", new StationServer());
            s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "StationServer");
                    t.setDaemon(true);
                    return t;
                }
            }));
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("station server did not start on port " + PORT, e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith(".png")) {
                byte[] png = png(32, 32, path.hashCode() & 0xFFFFFF);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            } else {
                STREAMS.incrementAndGet();
                try {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, 0); // chunked, no end
                    OutputStream out = exchange.getResponseBody();
                    // Each pass writes four 417-byte frames, about 104 ms of audio at 1152 samples
                    // per frame and 44.1 kHz, then sleeps 20 ms. That is up to about 83,000 bytes
                    // a second against the 16,000 that 128 kbit/s playback uses, so this stream
                    // can run about five times faster than real time whenever the client reads
                    // that quickly. A live station sends at roughly the playback rate after its
                    // first burst.
                    while (true) { // ends with an IOException when the client goes away
                        for (int i = 0; i < 4; i++) {
                            out.write(FRAME);
                        }
                        out.flush();
                        Thread.sleep(20);
                    }
                } finally {
                    STREAMS.decrementAndGet();
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // client disconnected
        } finally {
            exchange.close();
        }
    }

    /** An 8-bit RGB PNG of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] raw = new byte[height * (1 + 3 * width)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0}); // bit depth 8, colour type RGB, default methods
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
