/*
 * Tests the playlist manager intent service and the Playlist model. It covers loading, saving and
 * expanding resource track lists and M3U links into tracks, cancelling that work, and how the
 * restarted activity picks its next step from a saved status. handle builds a service from a
 * Manager, passes it one intent through IntentServiceController and returns the last broadcast as
 * its action suffix plus its STATUS extra, for example "PLAYLIST_SAVED null". The playlist itself
 * lives in the manager's static current playlist, so tests set it before SAVE or EXPAND and read
 * it after LOAD. Every intent names the same JSON file in the app's files folder.
 */
package com.ixtabex.khalid_aljalil;

import static com.ixtabex.khalid_aljalil.Audio151163_PlaylistManager.getCurrentPlaylist;
import static com.ixtabex.khalid_aljalil.Audio151163_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import com.ixtabex.khalid_aljalil.Playlist.AdvanceReason;
import com.ixtabex.khalid_aljalil.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A prefixes actions, broadcasts and the manager's preferences name; X prefixes every extra
     * key, STATUS included.
     */
    static final String A = "com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager", X = "com.ixtabex.khalid_aljalil.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final File file = new File(app.getFilesDir(), "Audio151163_playlist.json");

    /** The manager with another files array; with cancel, a CANCEL arrives while it expands. */
    static class Manager extends Audio151163_PlaylistManager {
        final boolean cancel;
        final String[] files;

        Manager(boolean cancel, String... files) {
            this.cancel = cancel;
            this.files = files;
        }

        /**
         * Wraps the real resources so each getStringArray call can first deliver a CANCEL, which
         * then reaches the manager in the middle of expansion. The wrapper also swaps in the given
         * files array, while an empty files argument keeps the real one.
         */
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (cancel) onStartCommand(new Intent(A + ".action.CANCEL"), 0, 2);
                    return (id == R.array.Audio151163_track_files) && (files.length > 0) ? files : super.getStringArray(id);
                }
            };
        }
    }

    Intent intent(String action) {
        return new Intent(A + ".action." + action, null, app, Audio151163_PlaylistManager.class).putExtra(X + "FILENAME", file.getName());
    }

    /**
     * A max age of 0 still loads a file that was just saved, as saveReadsBackEqual shows, so it
     * does not mark fresh files as stale.
     */
    Intent load() {
        return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Resets the current playlist to an empty one first, because expansion fills the current
     * playlist from the four resource arrays and then saves it, since SAVE_AFTER_EXPANDING is
     * true.
     */
    Intent expand() {
        setCurrentPlaylist(playlist(0));
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio151163_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio151163_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio151163_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio151163_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * With cancelFirst, the CANCEL arrives after create but before handleIntent, so the intent
     * runs already cancelled. Broadcasts pile up across calls within a test, so only the last one
     * is returned, and an empty list throws.
     */
    String handle(Audio151163_PlaylistManager m, Intent i, boolean cancelFirst) {
        IntentServiceController<Audio151163_PlaylistManager> c = IntentServiceController.of(m, i).create();
        if (cancelFirst) m.onStartCommand(new Intent(A + ".action.CANCEL"), 0, 2);
        c.handleIntent();
        List<String> sent = sent();
        return sent.get(sent.size() - 1);
    }

    String handle(Intent i) {
        return handle(new Manager(false), i, false);
    }

    List<String> sent() {
        List<String> s = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            s.add(i.getAction().replace(A + ".broadcast.", "") + " " + i.getStringExtra(X + "STATUS"));
        }
        return s;
    }

    /**
     * Builds playlist id p with n tracks that alternate tone1.wav and tone2.wav, supplying only
     * one title, Mine. n of 0 gives the empty list that expand starts from.
     */
    Playlist playlist(int n) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "p";
        String[] uris = new String[n];
        for (int i = 0; i < n; i++) uris[i] = "tone" + (i % 2 + 1) + ".wav";
        b.setTracks(uris, new String[]{"Mine"}, null, null);
        return b.build();
    }

    void save(Playlist p) {
        setCurrentPlaylist(p);
        assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE")));
    }

    /**
     * Stops the activity, clears the recorded service starts and writes STATUS into the manager's
     * preferences before restarting, so the next started service shows which action the activity
     * chose for that status.
     */
    void restartWith(ActivityController<Audio151163> c, String status) {
        c.stop();
        shadowOf(app).clearStartedServices();
        app.getSharedPreferences(A, Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
        c.restart();
    }

    /**
     * Joins each track's title and type with a trailing comma and space, which the expected
     * strings repeat exactly.
     */
    static String titles(Playlist p) {
        String t = "";
        for (AudioItem item : p.tracks) t += item.title + " " + item.type + ", ";
        return t;
    }

    static String shown(Audio151163 a) {
        return titles(((PlaylistAdapter) a.recyclerView.getAdapter()).playlist);
    }

    @Test
    public void loadFresh() {
        save(playlist(1));
        assertEquals("Mine ASSET, ", shown(new Host().open().get()));
    }

    /**
     * Rewriting the saved timestamp to 1 makes the file far older than any age limit. The opened
     * activity then receives STALE and falls back to expanding the resource arrays into Tone A and
     * Tone B.
     */
    @Test
    public void loadStaleThenExpands() throws Exception {
        save(playlist(1));
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceAll("\"timestamp\":\\d+", "\"timestamp\":1"));
        assertEquals("Tone A ASSET, Tone B ASSET, ", shown(new Host().open().get()));
        assertTrue(sent().contains("PLAYLIST_NOT_LOADED STALE"));
    }

    @Test
    public void loadMissingOrUnreadable() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(load()));
        Files.writeString(file.toPath(), "{not json");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(load()));
    }

    @Test
    public void expandAssetM3uAndSave() {
        handle(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), sent());
        assertEquals("Tone A ASSET, Tone B ASSET, ", titles(getCurrentPlaylist()));
        assertTrue(file.length() > 0);
    }

    /**
     * The files array is tone1.wav plus the served M3U. The link yields the -1 entry as
     * LIVE_STREAM, the 3-second https entry as REMOTE_FILE and the bare tone2.wav as an ASSET
     * titled More tones, and the run ends with PLAYLIST_SAVED.
     */
    @Test
    public void expandHttpM3u() throws Exception {
        try (Web web = new Web().serve("audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://a/live\n"
                + "#EXTINF:3,Song\nhttps://a/s.mp3\ntone2.wav\n")) {
            assertEquals("PLAYLIST_SAVED null", handle(new Manager(false, "tone1.wav", web.url("/list.m3u")), expand(), false));
        }
        assertEquals("Tone A ASSET, Radio LIVE_STREAM, Song REMOTE_FILE, More tones ASSET, ",
                titles(getCurrentPlaylist()));
    }

    /**
     * Status EXPANDED makes the restarted activity start a service and expand the refresh action
     * view. Handling that intent with the unreadable gone.m3u link broadcasts ERROR_EXPANDING, and
     * the view then collapses. Status SAVED starts a LOAD instead.
     */
    @Test
    public void restartByStatus_unreadableLinkStopsSpinner() {
        ActivityController<Audio151163> c = new Host().open();
        restartWith(c, "EXPANDED");
        MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ERROR ERROR_EXPANDING", handle(new Manager(false, "tone1.wav", "gone.m3u"), started, false));
        Host.idle();
        assertFalse(refresh.isActionViewExpanded());
        restartWith(c, "SAVED");
        assertEquals(A + ".action.LOAD", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Every attribute named by comparedAttributes, including the shuffle order and current track,
     * must survive a save and a load. Clearing the current playlist first makes the loaded
     * playlist a separate object.
     */
    @Test
    public void saveReadsBackEqual() throws Exception {
        Playlist p = playlist(3);
        p.title = "T";
        p.folder = "f";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.targetClassName = "C";
        p.currentTrack = 2;
        p.shuffle();
        AudioItem item = p.tracks.get(1);
        item.album = "Al";
        item.artist = "Ar";
        item.year = "1999";
        item.type = AudioItem.TrackType.REMOTE_FILE;
        save(p);
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", handle(load()));
        for (String name : Playlist.comparedAttributes()) {
            // Field.get works here without setAccessible only while these fields are accessible
            // from this package; a private field would throw IllegalAccessException.
            Field f = Playlist.class.getDeclaredField(name);
            assertEquals(name, f.get(p), f.get(getCurrentPlaylist()));
        }
    }

    /**
     * Covers a CANCEL before LOAD runs, a CANCEL before EXPAND runs, and, through Manager(true), a
     * CANCEL arriving during expansion.
     */
    @Test
    public void cancelLoadOrExpansion() {
        save(playlist(1));
        assertEquals("ERROR CANCELLED_LOADING", handle(new Manager(false), load(), true));
        assertEquals("ERROR CANCELLED_EXPANDING", handle(new Manager(false), expand(), true));
        assertEquals("ERROR CANCELLED_EXPANDING", handle(new Manager(true), expand(), false));
    }

    /**
     * Same id and target class count as the same playlist whatever the track count; any other
     * target class or id, or null, does not.
     */
    @Test
    public void isSamePlaylist() {
        Playlist a = playlist(1), b = playlist(1), c = playlist(1);
        b.targetClassName = "Other";
        c.id = "q";
        assertTrue(a.isSamePlaylist(playlist(2)));
        assertFalse(a.isSamePlaylist(b) || a.isSamePlaylist(c) || a.isSamePlaylist(null));
    }

    /**
     * After shuffle, advance follows shuffleOrder: from the fifth entry it moves to the sixth, and
     * from the last entry, with the default repeat mode, it returns false.
     */
    @Test
    public void shuffleOrderIsPermutation() {
        Playlist p = playlist(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertTrue(p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2, 3, 4, 5)) && p.shuffleOrder.size() == 6);
        p.currentTrack = p.shuffleOrder.get(4);
        assertTrue(p.advance(AdvanceReason.MANUAL) && p.currentTrack == p.shuffleOrder.get(5));
        assertFalse(p.advance(AdvanceReason.MANUAL));
    }

    /**
     * At the last of three tracks, COMPLETED under the default repeat mode fails, and ONE_TRACK
     * keeps index 2. Under ALL_TRACKS, MANUAL wraps 2 to 0 and previous wraps 0 back to 2. Under
     * OFF, previous at 0 fails and leaves index 0.
     */
    @Test
    public void advancePreviousAtEnds() {
        Playlist p = playlist(3);
        p.currentTrack = 2;
        assertFalse(p.advance(AdvanceReason.COMPLETED));
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.COMPLETED) && p.currentTrack == 2);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceReason.MANUAL) && p.currentTrack == 0);
        assertTrue(p.previous() && p.currentTrack == 2);
        p.currentTrack = 0;
        p.repeatMode = RepeatMode.OFF;
        assertFalse(p.previous() || p.currentTrack != 0);
    }
}
