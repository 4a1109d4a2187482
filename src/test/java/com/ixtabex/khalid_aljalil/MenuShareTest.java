/*
 * These tests cover the activity's options and context menus. JUnit makes a new instance per test,
 * so each test gets a fresh Host, an opened activity, its options menu and the current playlist
 * through the field initialisers. select performs a menu action and then lets Host run any
 * services it started. shared takes the ACTION_SEND intent the activity launched and returns its
 * text.
 */
package com.ixtabex.khalid_aljalil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MenuShareTest {
    final Host host = new Host();
    final Audio151163 a = host.open().get();
    /**
     * Robolectric keeps the options menu the activity created.
     */
    final Menu menu = shadowOf(a).getOptionsMenu();
    /**
     * This is read after open, so it is the playlist the activity loaded.
     */
    final Playlist playlist = Audio151163_PlaylistManager.getCurrentPlaylist();

    private void select(final int id) {
        a.onOptionsItemSelected(menu.findItem(id));
        host.run();
    }

    private String shared() {
        final Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuShowsItemsWithStoredModesChecked() {
        final MenuItemImpl share = (MenuItemImpl) menu.findItem(R.id.share);
        // Share must appear as an action button with an icon.
        assertTrue(share.requiresActionButton() && (share.getIcon() != null));
        assertTrue(menu.findItem(R.id.refresh).isVisible() && menu.findItem(R.id.stop).isVisible()
                && menu.findItem(R.id.goto_current_track).isVisible());
        // Both modes must start in their off state.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && menu.findItem(R.id.repeat_mode_off).isChecked());
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_on);
        // Rebuilding the menu makes the checks read the stored modes, not only the items ticked by
        // the taps.
        a.invalidateOptionsMenu();
        Host.idle();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void stopResetsSeekBarAndTime() {
        // Advancing the main clock 2.5 s lets playback of a 5 s track under Host move the seek bar
        // past zero.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        final SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        select(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedOrError() {
        a.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While a refresh runs, its item shows an expanded action view, and running the started
        // services must collapse it.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        a.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Clearing the started services means this refresh never completes normally, so only the
        // ERROR broadcast below can collapse the spinner.
        shadowOf(host.app).clearStartedServices();
        a.sendBroadcast(new Intent("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        Host.idle();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void shareFromMenu() {
        playlist.getItem(0).uri = "http://h/a.mp3";
        select(R.id.share);
        // With the first track current and no artist, the text is the title followed by the uri.
        assertEquals("Listening to Tone A http://h/a.mp3", shared());
        // After a stop, share still names the current track, now with the artist in brackets.
        select(R.id.stop);
        playlist.getItem(0).artist = "Ar";
        select(R.id.share);
        assertEquals("Listening to Tone A (Ar) http://h/a.mp3", shared());
        // With no current track, the text falls back to a name instead of track details.
        playlist.setCurrentIndex(-1);
        select(R.id.share);
        assertEquals("Listening to Khalid Aljalil", shared());
    }

    @Test
    public void shareTrackFromContextMenu() {
        final AudioItem item = playlist.getItem(1);
        // Each line is album|artist|year|uri|expected text. A non-empty uri replaces the item's,
        // and an expected text not starting with "Tone" also blanks the title. For example, album
        // and year set with no artist gives "Tone B (Al, 2001)".
        for (String line : new String[] {"Al|Ar|2001||Tone B (Al, Ar, 2001)", "Al||2001||Tone B (Al, 2001)",
                "|Ar|2001||Tone B (Ar, 2001)", "||2001||Tone B (2001)", "|||https://h/b|Tone B https://h/b", "||||https://h/b"}) {
            // The limit of -1 keeps trailing empty fields, so every line splits into five entries.
            final String[] c = line.split("\\|", -1);
            item.album = c[0];
            item.artist = c[1];
            item.year = c[2];
            item.title = c[4].startsWith("Tone") ? item.title : "";
            item.uri = c[3].isEmpty() ? item.uri : c[3];
            // Group 4 of row 1's context menu is the entry whose selection must start the share.
            assertTrue(a.onContextItemSelected(Host.trackMenuItem(a, 1, 4)));
            assertEquals("Listening to " + c[4], shared());
        }
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        select(R.id.goto_current_track);
        // The toast text is compared literally, so this depends on the default English strings.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
