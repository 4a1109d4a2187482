/*
 * Runs on the IntentService worker thread, one intent at a time. The bytes are read through
 * AtomicFile, so a backup left by an unfinished save is used. They are decoded as UTF-8 and parsed
 * with AudioCacheMap.fromJson, and the reply's action ends in LOADED or ERROR.
 */
package com.ixtabex.khalid_aljalil;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map AudioCacheSaver wrote to the private file FILENAME and replies LOADED (with AUDIO_CACHE)
 * or ERROR. A missing file is a first run: it loads an empty map, so the service saves there later.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
        AudioCacheMap cache = null;
        // A null or empty name skips reading and leaves cache null, so the reply is ERROR.
        if (fileName != null && fileName.length() > 0) {
            try {
                final byte[] bytes = new AtomicFile(new File(getFilesDir(), fileName)).readFully();
                cache = AudioCacheMap.fromJson(new String(bytes, StandardCharsets.UTF_8));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Log.w("AudioCacheLoader", "Unable to load " + fileName, e);
            }
        }
        final Intent reply = new Intent("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed, null included, so a receiver can match the reply to its request.
        reply.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", fileName);
        if (cache != null) reply.putExtra("com.ixtabex.khalid_aljalil.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
