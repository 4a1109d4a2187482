/*
 * Reads the PLAYER_TYPE name from a private preferences file and maps it to a
 * PlaylistManagerStatus, with STREAM as the default.
 */
package com.ixtabex.khalid_aljalil;

import android.content.Context;

/**
 * Player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaylistManagerStatus getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException when the stored name is not a constant.
        return PlaylistManagerStatus.valueOf(context.getSharedPreferences("com.ixtabex.khalid_aljalil.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlaylistManagerStatus.STREAM.name()));
    }
}
