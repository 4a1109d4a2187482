/*
 * Runs on the IntentService worker thread. The map arrives parcelled, so it was rebuilt through
 * AudioCacheMap.CREATOR. It is written as UTF-8 JSON in the app's files folder, where
 * AudioCacheLoader reads it back under the same name, and the reply carries the file name back.
 */
package com.ixtabex.khalid_aljalil;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes the AUDIO_CACHE map as JSON to the private file FILENAME and replies SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.ixtabex.khalid_aljalil.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing name or map skips writing, and the reply stays ERROR.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // AtomicFile keeps the previous copy until the new one is complete.
            final AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
            // out stays null if startWrite throws, so failWrite runs only on a stream that was
            // actually opened.
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
                // finishWrite commits the new file and drops the backup. On error, failWrite
                // removes the partial write and keeps the previous copy.
                file.finishWrite(out);
                result = "SAVED";
            } catch (IOException e) {
                Log.w("AudioCacheSaver", "Unable to save " + fileName, e);
                if (out != null) file.failWrite(out);
            }
        }
        final Intent reply = new Intent("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
