/*
 * Runs File.delete on a background thread and hands the result to an optional callback on the main
 * thread.
 */
package com.ixtabex.khalid_aljalil;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the result on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleteResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No path, or a null first path, yields false without touching the disk; any extra paths
        // are ignored.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleteResult(deleted);
    }
}
