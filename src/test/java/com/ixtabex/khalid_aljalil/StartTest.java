package com.ixtabex.khalid_aljalil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshStartListsBothTracksSavesAndPlaysTrack0() {
        final Host host = new Host();
        final Audio151163 activity = host.open().get();
        final Playlist shown = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        assertEquals(2, shown.size());
        assertEquals("Tone A", shown.getItem(0).title);
        assertEquals("Tone B", shown.getItem(1).title);
        assertTrue(new File(activity.getFilesDir(), "Audio151163_playlist.json").isFile());
        assertTrue(host.audioService.isPlaying());
        assertEquals("tone1.wav", host.audioService.getCurrentItem().uri);
    }
}
