/*
 * A plain mutable holder with public fields and no checks. A new item starts at state NONE, with
 * an empty path, downloaded false, and zero progress and position.
 */
package com.ixtabex.khalid_aljalil;

/** State of one cached uri: its file, whether the file is complete, and what the app is doing with it. */
public class CacheItem {
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    public String path = "";
    /** Download progress in percent. */
    public int progress;
    /** Playback position (ms) recorded with the last setStatusAt. */
    public int position;

    /** A fresh item for a uri the cache does not hold. */
    public static CacheItem empty() {
        // Each call makes a new instance, so a caller may change it freely.
        return new CacheItem();
    }
}
