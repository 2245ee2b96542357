/*
 * A local HttpServer on a free port serves a real-looking audio answer and an HTML one. The tests
 * drive AudioCacheService through onStartCommand with an action and extras. They then run the
 * IntentService it starts by hand and idle the main looper so broadcasts and listener calls land.
 * AsyncTasks run inline, so their work is done before the looper is idled. The checks cover state
 * sequences, broadcast extras, file presence, records that survive a restart, and a cancelled
 * transfer.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivorio.dev622020.app682037.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These 20 bytes are served as audio/mpeg. The tests compare the cached file with them byte
     * for byte and their count with the reported total.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    /**
     * Prefix of every extra key, as in EXTRA + FROM_URI.
     */
    private static final String EXTRA = "com.mivorio.dev622020.app682037.extra.";

    private HttpServer server;
    private String base;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", AUDIO));
        // An HTML answer at a path ending in .mp3 checks that the content type, not the extension,
        // decides.
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        // The base address uses the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // AsyncTask bodies now run on the calling thread; their completions still need the main
        // looper idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length sends a Content-Length header, which the first test expects back as
        // EXTRA_TOTAL_BYTES.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Hands the next started service its intent, as the system would, and delivers its broadcasts. */
    private Intent runNextIntentService() {
        // This consumes the next started intent. Any class other than the first two is taken to be
        // AudioCacheLoader.
        Intent intent = app.getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            // onHandleIntent is called directly, so the work is finished when this returns.
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling delivers the broadcasts and main-thread posts the service made.
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private void command(AudioCacheService service, String action, String uri) {
        // The action is the prefix plus a name, such as the prefix plus DOWNLOAD. AUTOPLAY is
        // always true so its pass-through can be checked, and the start id is always 1.
        service.onStartCommand(new Intent("com.mivorio.dev622020.app682037.AudioCache.action." + action)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true), 0, 1);
    }

    private AudioCacheService downloaded(AudioCacheService service, String uri) {
        // This assumes the DOWNLOAD command starts exactly one service, the one run next.
        command(service, "DOWNLOAD", uri);
        runNextIntentService();
        return service;
    }

    private static Intent lastBroadcast(String action) {
        // The last match is kept, so the result is the latest broadcast with that action, or null
        // when there is none.
        Intent found = null;
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadLandsInTheCacheAndReadsDownloaded() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        List<CacheState> heard = new ArrayList<>();
        // The listener records every status in call order.
        service.setListener((uri, status) -> heard.add(status));
        String uri = base + "/song.mp3";

        downloaded(service, uri);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        File file = new File(service.getLocalPath(uri));
        // The cached file sits directly in the cache folder.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
        // The sequence must be exactly these three states, with no repeats and nothing in between.
        assertEquals(List.of(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), heard);
        Intent done = lastBroadcast("com.mivorio.dev622020.app682037.AudioCache.broadcast.DOWNLOADED");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Both sides are compared as text; AUDIO has 20 bytes, so the value must be 20, and a
        // missing extra would read 0.
        assertEquals(String.valueOf(AUDIO.length), String.valueOf(lastBroadcast(FileDownloader.BROADCAST_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0)));
    }

    @Test
    public void htmlAnswerEndsInError() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/page.mp3";

        downloaded(service, uri);

        // An HTML answer must leave the item in ERROR, not downloaded, and with no file at its
        // local path.
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
        // The STATUS extra carries the state's name as text.
        assertEquals("ERROR", lastBroadcast("com.mivorio.dev622020.app682037.AudioCache.broadcast.STATUS_CHANGE")
                .getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheRecord() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        File file = new File(downloaded(service, uri).getLocalPath(uri));
        assertTrue(file.exists());

        // No started service is run here, so the delete is expected to finish within
        // onStartCommand and the main looper.
        command(service, "DELETE", uri);
        ShadowLooper.idleMainLooper();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // After a delete the item reads READY again rather than disappearing.
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertEquals(uri, lastBroadcast("com.mivorio.dev622020.app682037.AudioCache.broadcast.DELETED")
                .getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void recordsSurviveARestartOfTheService() {
        String uri = base + "/song.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Both services use the same file name, so the second one reads what the first saved.
        first.get().setCacheFile("Test_cache.dat");
        runNextIntentService(); // loader: no file yet, an empty map
        downloaded(first.get(), uri);
        first.destroy();
        // Destroying the first service must start AudioCacheSaver, which is checked and run in the
        // same step.
        assertEquals(AudioCacheSaver.class.getName(), runNextIntentService().getComponent().getClassName());

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // Until the loader runs, a new service knows nothing of the earlier download.
        assertFalse(second.hasItem(uri));
        second.setCacheFile("Test_cache.dat");
        runNextIntentService();

        assertEquals(CacheState.DOWNLOADED, second.getStatus(uri));
        assertTrue(second.isDownloaded(uri));
        // The stored path equals the one generated from the uri, so the path is derived the same
        // way after a restart.
        assertEquals(second.generatePath(uri), second.getLocalPath(uri));
    }

    @Test
    public void cancelledTransferStopsAndLeavesNoFile() throws Exception {
        // The temporary file exists at the start, so the final check shows the transfer removed
        // it.
        File file = File.createTempFile("part", ".mp3");
        // The transfer is driven through HttpDownloader directly, without any service.
        HttpURLConnection cnx = HttpDownloader.openConnection(base + "/song.mp3", "audio/*", null, 5000, 5000);
        List<Long> reported = new ArrayList<>();
        HttpDownloader.downloadToFile(cnx, file, new HttpDownloader.ProgressCallback() {
            @Override public boolean onProgress(long progressBytes) {
                reported.add(progressBytes);
                // Answering true to the first report must stop the transfer: exactly one report,
                // and the partial file deleted.
                return true;
            }
            @Override public void addBytes(long bytes) {
            }
        });
        assertEquals(1, reported.size());
        assertFalse(file.exists());
    }
}
