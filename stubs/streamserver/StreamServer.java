// Stand-in for a SHOUTcast-style stream server, which cannot be had here. It serves an audio file as a
// live stream at /stream, paced at its bitrate and looped, and beside it the status page /7.html, which
// it computes from its own state: current listeners, status, peak, max, unique listeners, bitrate and
// title. Run it on this machine with
//   java -cp target/classes streamserver.StreamServer 8765 src/main/assets/Audio481990/playlist_913554_781143_481990/tone_a.wav
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    private final HttpServer server;
    private final byte[] audio;
    private final int bitrateKbps;
    private final int maxListeners;
    private final String title;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    public StreamServer(int port, byte[] audio, int bitrateKbps, int maxListeners, String title) throws IOException {
        this.audio = audio;
        this.bitrateKbps = bitrateKbps;
        this.maxListeners = maxListeners;
        this.title = title;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    /**
     * The second field is fixed at 1 here, whereas a SHOUTcast server reports 0 there while no
     * source is connected.
     */
    private synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
                + "," + bitrateKbps + "," + title;
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        int chunk = Math.max(1, bitrateKbps * 1000 / 8 / 10);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            // Loops the given bytes as the stream, whereas a SHOUTcast server relays audio from a
            // live source.
            for (int at = 0; running; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        byte[] audio = Files.readAllBytes(Paths.get(args.length > 1 ? args[1]
                : "src/main/assets/Audio481990/playlist_913554_781143_481990/tone_a.wav"));
        new StreamServer(port, audio, 64, 100, "Local test stream");
        System.out.println("Streaming on http://127.0.0.1:" + port + "/stream");
    }
}
