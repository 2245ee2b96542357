/*
 * Runs ShoutcastInfoTask against local HTTP servers and records, in order, what its
 * PlaybackListener hears. A ShoutcastStandIn reply must arrive as one LoadResult with each status
 * field parsed. A page not in the status form must give error -3, and a 404 or a closed port must
 * give -1. Each error is followed by LoadResult.empty().
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.mivorio.dev622020.app682037.stubs.ShoutcastStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    /** What the listener heard, in order: "error <url> <code>" entries, then the result. */
    private final List<Object> heard = new ArrayList<>();

    private void fetch(String streamUri) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.PlaybackListener() {
            @Override
            public void onLoaded(LoadResult result) {
                heard.add(result);
            }

            @Override
            public void onError(String url, int error) {
                heard.add("error " + url + " " + error);
            }
        });
        task.execute(streamUri);
        // get() waits for the background work. Idling the main looper then runs the listener
        // callbacks, which are delivered on that thread.
        task.get();
        ShadowLooper.idleMainLooper();
    }

    /** A server whose /7.html answers with the given status and body. */
    private static HttpServer serving(int status, String body) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress. Every path on
        // this server returns the same status and body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void assertFailedWith(String uri, int code) {
        // A failure is exactly two calls: onError first, then onLoaded with the shared empty
        // result, compared by identity. Clearing the list lets the loop reuse it for the next
        // case.
        assertEquals(2, heard.size());
        assertEquals("error " + uri + " " + code, heard.get(0));
        assertSame(LoadResult.empty(), heard.get(1));
        heard.clear();
    }

    @Test
    public void theStreamServersStatusPageReachesTheListener() throws Exception {
        try (ShoutcastStandIn server = new ShoutcastStandIn()) {
            server.setListeners(7, 5);
            server.setPeakListeners(9);
            server.setMaxListeners(50);
            server.setBitrate(64);
            server.setSongTitle("Band, The - Song, Live");
            server.setAudio(ShoutcastStandIn.silentMp3Frame());

            fetch(server.getStreamUri());
        }
        assertEquals(1, heard.size());
        LoadResult result = (LoadResult) heard.get(0);
        assertEquals(1, result.online);
        assertEquals(7, result.currentListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Band, The - Song, Live", result.getSongTitle());
    }

    @Test
    public void aPageThatIsNotA7HtmlIsBadHtml() throws Exception {
        // The three bodies cover a line with too few fields, a line with a non-numeric field, and
        // a page with no field line at all.
        for (String body : new String[] {"<html><body>3,1,5</body></html>",
                "<html><body>3,1,x,9,2,128,Song</body></html>", "<html><h1>Icecast status</h1></html>"}) {
            HttpServer server = serving(200, body);
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            fetch(uri);
            server.stop(0);
            assertFailedWith(uri, -3);
        }
    }

    @Test
    public void anUnreachablePageIsNotFetched() throws Exception {
        HttpServer server = serving(404, "not found");
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        fetch(uri);
        server.stop(0);
        assertFailedWith(uri, -1);

        int closedPort;
        // Binding a ServerSocket and closing it at once yields a port that is no longer listening,
        // so the task's connection there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        uri = "http://127.0.0.1:" + closedPort + "/";
        fetch(uri);
        assertFailedWith(uri, -1);
    }
}
