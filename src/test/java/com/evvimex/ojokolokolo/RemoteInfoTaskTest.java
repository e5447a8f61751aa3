package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streamserver.StreamServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private boolean success;
    private TrackMetadata found;

    private void lookUp(String url) throws Exception {
        // Cleared first, so a callback that never runs leaves null.
        found = null;
        RemoteInfoTask task = new RemoteInfoTask((ok, title, artist, album, year, genre, comment, metadata) -> {
            success = ok;
            found = metadata;
        });
        task.execute(url);
        // get() waits for the background work; the following idle() lets the result be delivered
        // on the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStatusPageOfTheStandInServerIsRead() throws Exception {
        // Port 0 takes a free port. The title contains a comma, which checks that the title, as
        // the last field of the status line, survives a comma of its own.
        StreamServer server = new StreamServer(0, new byte[8000], 64, 100, "Song, with a comma");
        try {
            String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
            // Reading from the stream waits until the server has counted this listener, so
            // current, peak and unique are all 1 at lookup time.
            InputStream listener = new URL(stream).openStream();
            listener.read(new byte[100]);
            lookUp(stream);
            listener.close();
        } finally {
            server.stop();
        }
        assertTrue(success);
        assertEquals(1, found.currentListeners);
        // The server always writes 1 in the second field.
        assertEquals(1, found.online);
        assertEquals(1, found.peakListeners);
        assertEquals(100, found.maxListeners);
        assertEquals(1, found.uniqueListeners);
        assertEquals(64, found.bitrate);
        assertEquals("Song, with a comma", found.getStreamName());
    }

    @Test
    public void aPageThatIsNoStatusPageFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers /7.html with HTML that holds no comma-separated status line; /stream is not
        // mapped at all.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        // Only success is checked, since found may be null on failure.
        assertFalse(success);
    }
}
