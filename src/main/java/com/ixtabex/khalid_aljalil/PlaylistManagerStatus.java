/*
 * Single-constant enum; STREAM is also the default that PodcastPreferences returns.
 */
package com.ixtabex.khalid_aljalil;

/**
 * How the player gets its tracks.
 */
public enum PlaylistManagerStatus {
    STREAM
}
