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

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private boolean success;
    private TrackMetadata found;

    private void lookUp(final String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            found = null;
            RemoteInfoTask task = new RemoteInfoTask((ok, title, artist, album, year, genre, comment, metadata) -> {
                success = ok;
                found = metadata;
            });
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            task.get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theStatusPageOfAStreamIsRead() throws Exception {
        lookUp("<html><body>3,1,7,100,2,128,Song, with a comma</body></html>");
        assertTrue(success);
        assertEquals(3, found.currentListeners);
        assertEquals(1, found.online);
        assertEquals(7, found.peakListeners);
        assertEquals(100, found.maxListeners);
        assertEquals(2, found.uniqueListeners);
        assertEquals(128, found.bitrate);
        assertEquals("Song, with a comma", found.getStreamName());
    }

    @Test
    public void aPageThatIsNoStatusPageFails() throws Exception {
        lookUp("<html><body>Not found</body></html>");
        assertFalse(success);
    }
}
