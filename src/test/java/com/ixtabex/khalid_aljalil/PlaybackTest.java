/*
 * Drives the audio activity under Robolectric against its playback service. It checks that row
 * taps, transport buttons, the seek bar, the shuffle and repeat controls and track completion
 * change both what the service plays and what the screen shows. Every test starts from a freshly
 * opened activity and the service that Host exposes. The helpers act on views, then call host.run
 * or advance the main looper's clock so posted work settles before anything is asserted. The tests
 * expect each bundled tone to last 5000 ms, as the seek bar maximum and the "0:05" total show.
 */
package com.ixtabex.khalid_aljalil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtabex.khalid_aljalil.Playlist.RepeatMode;
import com.ixtabex.khalid_aljalil.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio151163 a;
    private AudioService s;

    /**
     * Runs before every test, so each one starts from a newly opened activity whose first track,
     * Tone A, is already playing, as tapRowPlaysIt asserts before it acts.
     */
    @Before
    public void open() {
        host = new Host();
        a = host.open().get();
        s = host.audioService;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Index i counts track rows inside the recycler view's first child, which must be a
     * LinearLayout; any other view there makes the cast throw ClassCastException.
     */
    private View row(int i) {
        return ((LinearLayout) a.recyclerView.getChildAt(0)).getChildAt(i);
    }

    /**
     * Returns the playlist the adapter shows, which need not be the service's playlist, as
     * controlsWhenServicePlaysAnotherList relies on.
     */
    private Playlist list() {
        return ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist;
    }

    /**
     * Clicks the view, then lets the host run pending work so that listeners and service callbacks
     * finish before the caller asserts.
     */
    private void tap(View v) {
        v.performClick();
        host.run();
    }

    private void click(int id) {
        tap(a.findViewById(id));
    }

    /**
     * Advances the main looper's fake clock by ms so timed callbacks such as progress updates and
     * track completion fire, then runs the host so their effects reach the views.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * Reads a string from the private preferences file named after AudioActivity; a key that was
     * never saved reads as null.
     */
    private String pref(String key) {
        return a.getSharedPreferences("com.ixtabex.khalid_aljalil.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Folds playback into one string, the current title while playing or the state name otherwise,
     * so a single assertEquals covers both cases.
     */
    private String playing() {
        return s.isPlaying() ? s.getCurrentItem().title : s.getPlaybackState().name();
    }

    @Test
    public void tapRowPlaysIt() {
        assertEquals("Tone A", playing());
        tap(row(1));
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
    }

    /**
     * After 1000 ms, pause then play must resume from at least the paused position rather than
     * restart. The final tap on row 0, while its own track is paused, must restart it from under
     * 100 ms.
     */
    @Test
    public void controlsDriveServiceOnThisList() {
        idle(1000);
        click(R.id.pause);
        assertTrue(s.isPaused() && shows(R.id.play) && !shows(R.id.pause));
        final int at = s.getCurrentPosition();
        click(R.id.play);
        assertTrue(at >= 1000 && s.getCurrentPosition() >= at);
        assertTrue(s.isPlaying() && shows(R.id.pause));
        click(R.id.next);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", playing());
        idle(1000);
        click(R.id.pause);
        tap(row(0));
        assertTrue(s.isPlaying() && s.getCurrentPosition() < 100);
    }

    /**
     * The service holds another, empty playlist, so next and prev only move the shown list's
     * selection, and the service keeps that playlist and Tone A. Play then hands the shown list to
     * the service, which starts the selected track, Tone B.
     */
    @Test
    public void controlsWhenServicePlaysAnotherList() {
        final Playlist other = new Playlist.PlaylistBuilder("other", 0).build();
        s.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, list().getCurrentIndex());
        assertTrue(row(1).isSelected());
        assertSame(other, s.getPlaylist());
        click(R.id.prev);
        click(R.id.next);
        assertEquals("Tone A", playing());
        click(R.id.play);
        assertSame(list(), s.getPlaylist());
        assertEquals("Tone B", playing());
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void seekBarFollowsSeeksAndBlinksWhilePaused() {
        final SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        idle(2100);
        // After 2100 ms the progress must be at least 2000 and never ahead of the service
        // position, so the bar can lag the player but not lead it.
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() <= s.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        final long t = SystemClock.uptimeMillis();
        // A touch at 60% of the bar's width maps to roughly 0.6 × 5000 = 3000 ms, less padding, so
        // the position after the seek must pass 2500.
        final float x = bar.getWidth() * 0.6f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
        assertTrue(s.getCurrentPosition() > 2500);
        assertEquals(TimeFormatter.format(s.getCurrentPosition()), text(R.id.time_current));
        // While paused, the current-time view blinks: invisible after 500 ms, visible again after
        // another 500. Pressing play mid-cycle leaves it visible, and it stays visible while
        // playing.
        click(R.id.pause);
        final View time = a.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(1000);
        assertTrue(s.isPlaying() && time.getVisibility() == View.VISIBLE);
    }

    /**
     * The shuffle indicator toggles SHUFFLE and SEQUENTIAL, saves the mode under PLAYLIST_MODE and
     * changes its color filter; the menu items set the same modes. Each repeat click steps
     * ONE_TRACK, ALL_TRACKS, OFF, and only ONE_TRACK uses the repeat-one icon.
     */
    @Test
    public void shuffleAndRepeatButtonsAndMenu() {
        final ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = a.findViewById(R.id.indicator_repeat);
        final Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(off, shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, s.getShuffleMode());
        for (RepeatMode m : new RepeatMode[]{RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(m, s.getRepeatMode());
            assertEquals(m.name(), pref("REPEAT_MODE"));
            assertEquals(m == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                    : R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, s.getRepeatMode());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, s.getRepeatMode());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    /**
     * 5001 ms is one millisecond past a 5000 ms tone, enough to fire completion. After the last
     * track, with repeat off, the service stops and the title falls back to the no_track string.
     */
    @Test
    public void completionPlaysNextThenStopsAtEnd() {
        idle(5001);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        idle(5001);
        assertTrue(s.isStopped() && shows(R.id.play));
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
    }

    /**
     * ONE_TRACK replays Tone A, and ALL_TRACKS wraps from the last row to the first.
     */
    @Test
    public void completionFollowsRepeatAndShuffle() {
        s.setRepeatMode(RepeatMode.ONE_TRACK);
        idle(5001);
        assertEquals("Tone A", playing());
        s.setRepeatMode(RepeatMode.ALL_TRACKS);
        tap(row(1));
        idle(5001);
        assertEquals("Tone A", playing());
        s.setRepeatMode(RepeatMode.OFF);
        // Writing the shuffle fields directly replaces the random order with 1 then 0. Tone B's
        // completion then moves to Tone A, and Tone A, last in that order, stops playback on
        // completion.
        s.getPlaylist().shuffleMode = ShuffleMode.SHUFFLE;
        s.getPlaylist().shuffleOrder.clear();
        s.getPlaylist().shuffleOrder.addAll(Arrays.asList(1, 0));
        tap(row(1));
        idle(5001);
        assertEquals("Tone A", playing());
        idle(5001);
        assertTrue(s.isStopped());
    }

    /**
     * The provider gives every source except the stream 5000 ms of media and returns null for the
     * stream, counting each attempt. One tap must make exactly four attempts before the service
     * stops and shows the error title, and a second tap makes four more.
     */
    @Test
    public void failingStreamIsRetriedBoundedThenErrorShows() {
        final String uri = "http://127.0.0.1/live";
        final int[] tries = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!DataSource.toDataSource(uri).equals(source)) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
            tries[0]++;
            return null;
        });
        // Adding the track to the shown list and notifying the adapter creates row 2 directly on
        // the adapter's playlist.
        list().tracks.add(new AudioItem(uri, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        a.recyclerView.getAdapter().notifyDataSetChanged();
        tap(row(2));
        assertEquals(4, tries[0]);
        assertTrue(s.isStopped() && shows(R.id.play));
        assertEquals("Unable to play this track", text(R.id.track_title));
        tap(row(2));
        assertEquals(8, tries[0]);
    }

    /**
     * Hours appear only from 3600000 ms, minutes are unpadded unless hours precede them, and
     * partial seconds are dropped, so 59999 ms reads 0:59 and 43269000 ms reads 12:01:09.
     */
    @Test
    public void timeFormatter() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("12:01:09", TimeFormatter.format(43269000));
    }
}
