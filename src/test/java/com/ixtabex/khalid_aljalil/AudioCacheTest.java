/*
 * These tests drive AudioCacheService through its start intents under Robolectric against a local
 * HTTP server, Web, and check files, the cache map and broadcasts. start delivers one intent, then
 * Host.run passes every intent the service starts on to its target until none remain, so downloads
 * and saves finish before the asserts. Tests that involve a background thread poll with await
 * instead. Each test gets a new service, server and mounted storage from setUp, and tearDown
 * closes the server.
 */
package com.ixtabex.khalid_aljalil;

import static com.ixtabex.khalid_aljalil.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes for actions and broadcasts (A) and for extras (X); they must match the strings the
     * service builds.
     */
    private static final String A = "com.ixtabex.khalid_aljalil.AudioCache.", X = "com.ixtabex.khalid_aljalil.extra.";
    /**
     * The file name the service uses when a save or load carries no name, checked after a
     * LOAD_CACHE with a null name.
     */
    private static final String DEFAULT = "com.ixtabex.khalid_aljalil_cache.dat";
    private Host host;
    private AudioCacheService service;
    private Web web;

    @Before
    public void setUp() throws IOException {
        // Storage is mounted before each test because downloads are refused otherwise, as the
        // no-storage case below shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        service = host.service(AudioCacheService.class);
        // By default the server answers every path with a small WAV body; a test can change the
        // answer with serve.
        web = new Web().serve("audio/x-wav", "RIFF tone");
    }

    @After
    public void tearDown() {
        web.close();
    }

    private Intent intent(String action, String extra, String value) {
        // An explicit intent aimed at the service class, with the value in the X-prefixed extra.
        return new Intent(A + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + extra, value);
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // run also delivers the intents the service itself started, such as the downloader's, so
        // the whole chain completes before start returns.
        host.run();
    }

    private String download(String path) {
        final String uri = web.url(path);
        start(intent("DOWNLOAD", "FROM_URI", uri));
        return uri;
    }

    private List<Intent> sent(String action) {
        final List<Intent> list = new ArrayList<>();
        // Returns every broadcast the application has sent so far, including those from earlier
        // steps of the same test, filtered by exact action.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) if (action.equals(i.getAction())) list.add(i);
        return list;
    }

    private static void await(BooleanSupplier done) {
        // Gives up after 10 s of wall time; between checks it idles the main looper and sleeps 10
        // ms so background threads and posted callbacks can progress.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    private String read(String name) throws Exception {
        // Cache map files are read from the app's files directory.
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), name).toPath()));
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloaded() throws IOException {
        final String uri = web.url("/music/tone.wav");
        // AUTOPLAY is set so the test can check that it is carried on to both the DOWNLOADING and
        // the DOWNLOADED broadcasts.
        start(intent("DOWNLOAD", "FROM_URI", uri).putExtra(X + "AUTOPLAY", true));
        final String path = service.getFilePath(uri);
        // The cached file is the uri's last path segment inside the cache directory.
        assertEquals(new File(service.getCacheDirPath(), "tone.wav").getPath(), path);
        assertEquals("RIFF tone", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.getItem(uri).downloaded);
        final List<String> states = new ArrayList<>();
        for (Intent i : sent(A + "broadcast.STATUS_CHANGE")) {
            assertEquals(uri, i.getStringExtra(X + "FILE"));
            states.add(i.getStringExtra(X + "STATUS"));
        }
        // The STATUS_CHANGE broadcasts must be exactly these three, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            final Intent i = sent(A + "broadcast." + b).get(0);
            assertEquals(uri, i.getStringExtra(X + "FROM_URI"));
            assertEquals(path, i.getStringExtra(X + "TO_PATH"));
            assertTrue(b, i.getBooleanExtra(X + "AUTOPLAY", false));
        }
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndNoStorageRefuses() {
        final String uri = download("/a.wav");
        // A second request for a cached uri must answer ALREADY_IN_CACHE without fetching again,
        // so the downloader's DOWNLOADING broadcast stays at one.
        start(intent("DOWNLOAD", "FROM_URI", uri));
        assertEquals(uri, sent(A + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(1, sent("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.DOWNLOADING").size());
        assertEquals(READY, service.getStatus(uri));
        // Once storage is unmounted, both the DOWNLOAD intent and a direct startDownload call must
        // be refused, leaving status NONE and no service started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final String other = download("/b.wav");
        assertFalse(service.startDownload(other, false, false));
        assertEquals(NONE, service.getStatus(other));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        // An HTML content type must fail even with status 200, and the next answer is a 404 with
        // an audio type; each must leave no file and send one ERROR broadcast.
        web.serve("text/html; charset=utf-8", "<html>sorry</html>");
        final String html = download("/c.wav");
        web.serve("audio/x-wav", "x").status = 404;
        final String missing = download("/d.wav");
        for (String uri : new String[] {html, missing}) {
            assertEquals(ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertEquals(2, sent(A + "broadcast.ERROR").size());
    }

    @Test
    public void downloaderCancelEndsInCancelled() throws Exception {
        final CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        // The handler sends 100 bytes, signals reached, then blocks until release, so the cancel
        // arrives while the download is still streaming.
        web.server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server use chunked encoding, so the client gets no content
            // length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
                out.flush();
                reached.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        final String uri = web.url("/slow/e.mp3");
        // This is called directly rather than through start, so the downloader intent it starts
        // stays queued for the lines below instead of being run by Host.run.
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 1);
        Host.idle();
        // The test builds its own FileDownloader so that the cancel reaches the same instance that
        // runs the download.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand returns while the server is still blocked, since reached is awaited
        // afterwards, so the transfer runs off the test thread.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent("com.ixtabex.khalid_aljalil.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", uri), 0, 2);
        // Release is counted down only after the cancel is sent, so the cancel is in place before
        // the download could finish.
        release.countDown();
        // The cancel shows up later, so the status is polled, and the partial file must be gone
        // afterwards.
        await(() -> service.getStatus(uri) == CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        downloader.onDestroy();
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws IOException {
        final String uri = download("/f.wav");
        final String path = service.getFilePath(uri);
        // DELETED is awaited rather than checked at once, so it may arrive after start returns.
        start(intent("DELETE", "FROM_URI", uri));
        await(() -> !sent(A + "broadcast.DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);
        // After deletion the item stays in the map as READY, with downloaded false.
        assertEquals(READY, service.getStatus(uri));
        final String stuck = download("/g.wav");
        final File dir = new File(service.getFilePath(stuck));
        // Replacing the cached file with a non-empty directory of the same name makes the delete
        // fail; that must send ERROR with the unable_to_delete_file message for that path.
        assertTrue(dir.delete() && dir.mkdir() && new File(dir, "x").createNewFile());
        start(intent("DELETE", "FROM_URI", stuck));
        await(() -> !sent(A + "broadcast.ERROR").isEmpty());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()),
                sent(A + "broadcast.ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void saveThenLoadRestoresTheMap() {
        final String uri = download("/h.wav"), other = web.url("/i.wav");
        // One downloaded item and one with a set path, ERROR state and 40 progress are used so
        // that every field is checked after the round trip.
        service.setProgress(uri, 100);
        service.setPath(other, "/x/i.wav");
        service.setStatus(other, ERROR);
        service.setProgress(other, 40);
        // A null FILENAME makes the save use the default name.
        start(intent("SAVE_CACHE", "FILENAME", null));
        assertEquals(1, sent(A + "broadcast.SAVED").size());
        // These are changed after the save, so the load must bring back ERROR and 40 from the file
        // rather than keep the live values.
        service.setStatus(other, READY);
        service.setProgress(other, 0);
        // The load must replace the cache object, not edit it in place, and assertNotSame checks
        // that.
        final CacheEntry before = service.cache;
        start(intent("LOAD_CACHE", "FILENAME", null));
        assertNotSame(before, service.cache);
        assertEquals(DEFAULT, service.cacheFileName);
        final CacheItem a = service.getItem(uri), b = service.getItem(other);
        assertEquals(new File(service.getCacheDirPath(), "h.wav").getPath(), a.path);
        assertTrue(a.downloaded);
        assertEquals(DOWNLOADED, a.state);
        assertEquals(100, a.progress);
        assertEquals("/x/i.wav", b.path);
        assertEquals(ERROR, b.state);
        assertEquals(40, b.progress);
    }

    @Test
    public void loadOfFileBeingSavedWaitsForTheSave() {
        final String uri = web.url("/l.wav");
        service.setPath(uri, "/x/l.wav");
        // A save and a load of the same file are queued back to back, with nothing run in between.
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "a.dat"), 0, 1);
        service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "a.dat"), 0, 2);
        // While the save is pending, the load must not have started a loader service.
        for (Intent i : shadowOf(host.app).getAllStartedServices()) {
            assertNotEquals(AudioCacheLoader.class.getName(), i.getComponent().getClassName());
        }
        // Once everything has run, the load has happened after the save, so it reads back the
        // saved path.
        host.run();
        assertEquals("a.dat", service.cacheFileName);
        assertEquals("/x/l.wav", service.getFilePath(uri));
    }

    @Test
    public void pendingLoadWaitsForSaveAndDestroySavesLoadedFile() throws Exception {
        final String uri = web.url("/j.wav");
        service.setPath(uri, "/x/j.wav");
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "a.dat"), 0, 1);
        // The pending load is set directly, so after the save completes the service switches to
        // b.dat, which holds nothing yet, and the item disappears.
        service.pendingLoadFileName = "b.dat";
        // The save must go through AudioCacheSaver, which is the next started service.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.run();
        assertEquals("/x/j.wav", AudioCacheMap.fromJson(read("a.dat")).getFilePath(uri));
        assertEquals("b.dat", service.cacheFileName);
        assertFalse(service.hasItem(uri));
        service.setPath(uri, "/x/k.wav");
        // Destroying the service must save the current map under the loaded name, b.dat.
        service.onDestroy();
        host.run();
        assertEquals("/x/k.wav", AudioCacheMap.fromJson(read("b.dat")).getFilePath(uri));
    }
}
