/*
 * Robolectric tests of the track info dialog that a row's context menu opens. add() appends a
 * track to the current playlist and sends the PLAYLIST_LOADED broadcast. info() selects menu item
 * 6 on a row, and shown() polls until a non-progress dialog is showing. The cases are an asset, a
 * remote file with metadata faked through ShadowMediaMetadataRetriever, a live stream whose status
 * page comes from Web, cancelling while a fetch hangs, and recreating the screen with the dialog
 * open.
 */
package com.ixtabex.khalid_aljalil;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.ixtabex.khalid_aljalil.AudioItem.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own Host and a fresh
     * screen holding the two starting tones at positions 0 and 1.
     */
    final Host host = new Host();
    final ActivityController<Audio151163> controller = host.open();
    final Audio151163 a = controller.get();

    private void add(final String uri, final String title, final TrackType type) {
        // Tracks added here take positions 2, 3 and so on. The broadcast announces the changed
        // list, and host.run() is called before a test uses the new position.
        Audio151163_PlaylistManager.getCurrentPlaylist().tracks.add(new AudioItem(uri, title, "", type));
        a.sendBroadcast(new Intent("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    private Dialog info(final int position) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only on creation, a device on every show.
        a.removeDialog(2);
        assertTrue(a.onContextItemSelected(Host.trackMenuItem(a, position, 6)));
        return shown();
    }

    /**
     * The metadata is read by a background task, so this polls up to 1000 times at 10 ms each,
     * about ten seconds. It skips the ProgressDialog that shows while the task runs.
     */
    private static Dialog shown() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Host.idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && !(dialog instanceof ProgressDialog) && dialog.isShowing()) return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // A hidden view gives null, so a test can tell a section that is missing from one that is
        // empty.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTitleAndDescriptionEvenIfUnreadable() throws Exception {
        final Dialog dialog = info(0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A short 440 Hz tone", text(dialog, R.id.description_text));
        for (int id : new int[] {R.id.artist_heading, R.id.album_line, R.id.year_text, R.id.shoutcast_heading}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        // missing.wav cannot be read, yet the dialog must still open and show the stored title
        // "Gone" at position 2.
        add("missing.wav", "Gone", TrackType.ASSET);
        assertEquals("Gone", text(info(2), R.id.title_text));
    }

    @Test
    public void remoteFileShowsEmbeddedTitleAndBitrate() throws Exception {
        // Only a.mp3 gets fake metadata. b.mp3 has none, so its dialog shows just the playlist
        // title and hides the bitrate text.
        ShadowMediaMetadataRetriever.addMetadata("http://h/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("http://h/a.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        add("http://h/a.mp3", "Remote", TrackType.REMOTE_FILE);
        add("http://h/b.mp3", "Plain", TrackType.REMOTE_FILE);
        Dialog dialog = info(2);
        // The embedded title goes under the playlist title after a blank line, and 128000 is shown
        // as "128 kbps".
        assertEquals("Remote\n\nSong", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("Plain", text(dialog = info(3), R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamReadsShoutcastPageAndRemembersBadOne() throws Exception {
        try (Web web = new Web()) {
            // The asserts below read the fields in this order: 5 listeners, 1 (status online), 10
            // peak, 100 max, 7 unique, 128 kbps, and then the title, which keeps its own comma.
            web.serve("text/html", "<html><body>5,1,10,100,7,128,Show, live</body></html>");
            add(web.url("/live"), "Radio", TrackType.LIVE_STREAM);
            Dialog dialog = info(2);
            // The request goes to /7.html on the stream's host and port, not to the stream's own
            // path /live.
            assertEquals("/7.html", web.lastPath);
            assertEquals("Radio\n\nShow, live", text(dialog, R.id.title_text));
            assertEquals("Status: online\nListeners: 5 (7 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            // A page without the comma list counts as bad. The dialog falls back to the plain
            // title, and the stream URL is kept in lastBadHtml.
            web.serve("text/html", "<html>busy</html>");
            dialog = info(2);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals(web.url("/live"), a.lastBadHtml);
            // lastPath is cleared and is still null after the next open, so the URL kept as bad is
            // not requested again.
            web.lastPath = null;
            assertEquals("Radio", text(info(2), R.id.title_text));
            assertNull(web.lastPath);
        }
    }

    @Test
    public void cancellingProgressStopsTask() throws Exception {
        // The socket never accepts, so a connection waits in its backlog of one and the fetch
        // hangs while the progress dialog shows.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            add("http://127.0.0.1:" + silent.getLocalPort() + "/live", "Radio", TrackType.LIVE_STREAM);
            assertTrue(a.onContextItemSelected(Host.trackMenuItem(a, 2, 6)));
            final TrackMetadata<?> task = a.metadataTask;
            final Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            Host.idle();
            assertTrue(task.isCancelled());
            // Closing the socket ends the hung read so the cancelled task can reach FINISHED. The
            // loop waits for that for up to about ten seconds.
            silent.close();
            for (int i = 0; (i < 1000) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
                Thread.sleep(10);
                Host.idle();
            }
            // The latest dialog is still the progress one, so a cancelled task opens no info
            // dialog.
            assertEquals(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void dialogSurvivesRecreation() throws Exception {
        add("http://h/a.mp3", "Remote", TrackType.REMOTE_FILE);
        assertTrue(a.onContextItemSelected(Host.trackMenuItem(a, 2, 6)));
        // Robolectric's showDialog bypasses the managed dialogs a device restores (creates, prepares, shows).
        controller.recreate();
        controller.get().showDialog(3);
        host.run();
        assertEquals("Remote", text(shown(), R.id.title_text));
        // The second recreation shows the dialog again with no host.run() before the check, and
        // the title must still be "Remote".
        controller.recreate();
        controller.get().showDialog(2);
        assertEquals("Remote", text(shown(), R.id.title_text));
    }
}
