/*
 * Every read and write of the item map holds the object's lock. Getters never create items and
 * answer unknown uris with CacheItem.empty(), while setters go through item(), which inserts one.
 * LinkedHashMap keeps insertion order, so toJson writes items in the order they were first
 * touched. The listener is volatile and is called only from setStatus, outside the lock.
 */
package com.ixtabex.khalid_aljalil;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixtabex.khalid_aljalil.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map from source uri to CacheItem. Setters create the item when missing; a status change is
 * passed to the listener. Parcels and files hold it as JSON (toJson/fromJson).
 */
public class AudioCacheMap implements CacheEntry, Parcelable {
    /**
     * A single shared instance: anything set on it is seen by every user of EMPTY_CACHE.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private volatile Listener listener;

    /**
     * The caller must hold the lock. fromJson calls it before the map is shared; every other
     * caller is synchronized.
     */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String name) {
        final CacheItem item = items.get(name);
        // Unknown names get CacheItem.empty() instead of null, so path and state reads need no
        // null check.
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public synchronized boolean hasItem(String name) {
        return items.containsKey(name);
    }

    @Override
    public CacheItemState getStatus(String name) {
        return getItem(name).state;
    }

    /** True when the item has been given a file (its download may still be running or gone). */
    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).path.length() > 0;
    }

    /** The app's external cache folder (what Context.getExternalCacheDir() gives) plus "audio". */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixtabex.khalid_aljalil/cache/audio").getPath();
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** Where FileDownloader writes before renaming: the file path plus ".tmp". */
    @Override
    public String getTempPath(String fromUri) {
        final String path = getFilePath(fromUri);
        // An item without a file gets an empty temp path rather than the bare name ".tmp".
        return path.length() == 0 ? "" : path + ".tmp";
    }

    /**
     * A path in the cache folder named after the uri's last path segment, made unique with "-n" before
     * the extension against existing files and other items' paths. The item's own path may be reused.
     */
    @Override
    public synchronized String generateFilePath(String fromUri) {
        String name = fromUri == null ? null : Uri.parse(fromUri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name made only of dots, or empty, falls back to "audio".
        if (name.replace(".", "").length() == 0) name = "audio";
        final int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mp3" whole as the base with no extension, so
        // its variants are ".mp3-1", ".mp3-2" and so on.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = dot > 0 ? name.substring(dot) : "";
        final String own = getFilePath(fromUri);
        // The loop ends only when a free name is found. For example, with "song.mp3" on disk and
        // another item holding "song-1.mp3", n=0 and n=1 are taken and "song-2.mp3" is returned.
        for (int n = 0; ; n++) {
            final String path = new File(getCacheDirPath(), n == 0 ? name : base + "-" + n + ext).getPath();
            // Tested before the existence check, because the item's own file exists on disk and
            // its path is listed among the items.
            if (path.equals(own)) return path;
            boolean used = new File(path).exists();
            // Every candidate name scans all items, so the cost grows with the map's size.
            for (CacheItem item : items.values()) used |= path.equals(item.path);
            if (!used) return path;
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath == null ? "" : toPath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    /** Tells the listener (outside the lock) only when the status really changes. */
    @Override
    public void setStatus(String fromUri, CacheItemState status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = item(fromUri);
            // Compared and set under the lock, so two threads setting the same state report a
            // single change.
            changed = item.state != status;
            item.state = status;
        }
        // Read once into a local, so a concurrent setListener(null) cannot clear it between the
        // test and the call.
        final Listener l = listener;
        if (changed && l != null) l.onStatusChanged(fromUri, status);
    }

    /** Sets the status together with the playback position (ms) it applies at. */
    @Override
    public void setStatusAt(String fromUri, int pos, CacheItemState status) {
        synchronized (this) {
            // The position is stored before the status, so a listener told of the change can read
            // the new position.
            item(fromUri).position = pos;
        }
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    synchronized String toJson() {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem i = e.getValue();
                array.put(new JSONObject().put("uri", e.getKey()).put("path", i.path)
                        .put("downloaded", i.downloaded).put("state", i.state.name())
                        .put("progress", i.progress).put("position", i.position));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e); // org.json only rejects non-finite numbers
        }
        return array.toString();
    }

    /** A download that was running when the map was written comes back QUEUED, so it can start again. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        final JSONArray array = new JSONArray(json);
        for (int n = 0; n < array.length(); n++) {
            final JSONObject o = array.getJSONObject(n);
            // item() adds entries in array order; a repeated uri overwrites the earlier entry's
            // fields. A missing "uri" throws JSONException.
            final CacheItem i = map.item(o.getString("uri"));
            // Missing keys fall back to "", false, NONE and 0.
            i.path = o.optString("path");
            i.downloaded = o.optBoolean("downloaded");
            // An unknown state name throws IllegalArgumentException, which both AudioCacheLoader
            // and CREATOR catch.
            i.state = CacheItemState.valueOf(o.optString("state", "NONE"));
            if (i.state == CacheItemState.DOWNLOADING) i.state = CacheItemState.QUEUED;
            i.progress = o.optInt("progress");
            i.position = o.optInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The listener is not written, so a map rebuilt from a parcel has none until setListener
        // is called.
        dest.writeString(toJson());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException | IllegalArgumentException e) {
                // A bad parcel gives an empty map instead of throwing into the receiving
                // component.
                return new AudioCacheMap();
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
