/*
 * Serves a PLS and an M3U body from a local HttpServer and checks that PlaylistExpander replaces
 * each remote playlist entry with the streams listed inside it while keeping asset entries. It
 * also checks that an unreachable playlist or a cancelled expander builds null.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 binds a free port; base is formed after start from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/one\nTitle1=One\nFile2=http://127.0.0.1/two\n");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Three\nthree\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        // Each context answers every request with status 200 and the fixed UTF-8 body, sending its
        // exact byte length as the content length.
        server.createContext(path, exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Every file but the last is typed playlist and the last is typed asset. The file list also
     * serves as the descriptions, and the titles P, Q and R allow at most three files.
     */
    private Playlist.PlaylistExpander expander(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "playlist");
        types[types.length - 1] = "asset";
        return new Playlist.PlaylistExpander("id", "Radio/id").expand(files, new String[] {"P", "Q", "R"}, files, types);
    }

    @Test
    public void remotePlaylistsBecomeTheirLiveStreams() {
        Playlist.PlaylistExpander expander = expander(base + "/radio.pls", base + "/radio.m3u", "a.mp3");
        expander.author = "The station";
        Playlist p = expander.build();
        // Worked result: the PLS gives item 0 with its own title One and item 1 with no title,
        // which falls back to the entry's title P. The M3U's relative line resolves against its
        // URL to base/three titled Three. The asset stays last, making 4 items.
        assertEquals("The station", p.author);
        assertEquals(4, p.size());
        assertEquals("http://127.0.0.1/one", p.getUri(0));
        assertEquals("One", p.getItem(0).title);
        assertEquals("P", p.getItem(1).title);
        assertEquals(base + "/three", p.getUri(2));
        assertEquals("Three", p.getItem(2).title);
        assertTrue(p.getItem(2).type.isLiveStream());
        assertTrue(p.getItem(3).isAsset());
    }

    @Test
    public void unreachableOrCancelledExpansionGivesNoPlaylist() {
        // An unmatched path gets a 404 from HttpServer, and one failed entry makes the whole build
        // null.
        assertNull(expander(base + "/missing.pls", "a.mp3").build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Radio/id");
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        // Cancelling before expand makes build return null even for a reachable playlist; null
        // titles and descriptions are accepted here.
        assertNull(cancelled.expand(new String[] {base + "/radio.pls"}, null, null, new String[] {"playlist"}).build());
    }
}
