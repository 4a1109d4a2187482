/*
 * Robolectric tests of the first launch of Audio151163 through Host. They check the list the
 * adapter shows, the saved playlist file and the track the service plays. The second test destroys
 * a screen whose service plays track 1, opens a new screen and hands it the service connection by
 * hand, so that the connection arrives late.
 */
package com.ixtabex.khalid_aljalil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshStartListsBothTracksSavesAndPlaysTrack0() {
        final Host host = new Host();
        final Audio151163 activity = host.open().get();
        // The adapter's own playlist is checked, since that is what the list draws: two rows,
        // "Tone A" then "Tone B".
        final Playlist shown = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        assertEquals(2, shown.size());
        assertEquals("Tone A", shown.getItem(0).title);
        assertEquals("Tone B", shown.getItem(1).title);
        assertTrue(new File(activity.getFilesDir(), "Audio151163_playlist.json").isFile());
        // With nothing chosen yet, the service plays position 0, whose uri is tone1.wav.
        assertTrue(host.audioService.isPlaying());
        assertEquals("tone1.wav", host.audioService.getCurrentItem().uri);
    }

    @Test
    public void freshStartKeepsTrackTheServiceIsPlaying() {
        final Host host = new Host();
        final ActivityController<Audio151163> first = host.open();
        first.get().onTrackSelected(1);
        host.run();
        first.pause().stop().destroy();
        // The service connects only after the new screen has its playlist.
        final ComponentName audio = new ComponentName(host.app, AudioService.class);
        // This stops Robolectric from connecting the new screen's binding by itself, so the test
        // decides when it connects.
        shadowOf(host.app).declareComponentUnbindable(audio);
        host.open();
        final List<ServiceConnection> connections = shadowOf(host.app).getBoundServiceConnections();
        // The newest bound connection belongs to the screen just opened, and it gets the binder of
        // the service that is still playing Tone B.
        connections.get(connections.size() - 1).onServiceConnected(audio, host.audioService.onBind(null));
        host.run();
        assertTrue(host.audioService.isPlaying());
        // Tone B shows the new screen kept the service's track and did not restart at position 0.
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
    }
}
