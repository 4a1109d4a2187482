/*
 * Both checks test whether shared external storage is mounted, so downloads stop being allowed as
 * soon as storage is removed.
 */
package com.ixtabex.khalid_aljalil;

import android.os.Environment;

/** Checks on the external storage the audio cache lives on. */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; read-only, unmounted and shared states all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start on their own whenever the cache storage is writable. */
    public static boolean canAutoDownload() {
        return isStorageAvailable();
    }
}
