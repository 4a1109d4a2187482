/*
 * Declares the contract only: readers return an item, its state or one of its paths for a name or
 * source uri, and writers change one uri's path, completion flag, state, position or progress.
 * setListener installs the single listener that receives state changes.
 */
package com.ixtabex.khalid_aljalil;

import com.ixtabex.khalid_aljalil.CacheItem.CacheItemState;

/** The audio cache: one CacheItem per source uri, with the file it is stored in. */
public interface CacheEntry {
    interface Listener {
        void onStatusChanged(String fromUri, CacheItemState status);
    }

    CacheItem getItem(String name);
    boolean hasItem(String name);
    CacheItemState getStatus(String name);
    boolean isCached(String fromUri);
    String getCacheDirPath();
    String getFilePath(String fromUri);
    String getTempPath(String fromUri);
    String generateFilePath(String fromUri);
    void setListener(Listener listener);
    void setPath(String fromUri, String toPath);
    void setDownloaded(String fromUri, boolean downloaded);
    void setStatus(String fromUri, CacheItemState status);
    void setStatusAt(String fromUri, int pos, CacheItemState status);
    void setProgress(String fromUri, int percent);
}
