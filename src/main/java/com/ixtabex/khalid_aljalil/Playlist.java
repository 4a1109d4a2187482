/*
 * Holds the track list and a play cursor: currentTrack indexes tracks, and advance and previous
 * move it along either list order or shuffleOrder, a permutation of track indexes that is rebuilt
 * whenever its size stops matching. PlaylistBuilder makes a playlist from resource string arrays,
 * reading linked M3U lists from assets or HTTP. PlaylistFile saves and restores a playlist as one
 * JSON object through toJson and fromJson. A static application context, set by the builder or by
 * the file constructor, is shared by every instance and is needed to read asset links.
 */
package com.ixtabex.khalid_aljalil;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** An ordered list of tracks with its current track, shuffle order and repeat mode; built, saved and loaded here. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Application context for reading assets; set by PlaylistBuilder(Context) and Playlist(PlaylistFile, Context). */
    private static volatile Context appContext;

    String id = "", title = "", description = "", folder = "";
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String targetClassName;
    /**
     * -1 means no current track. The value is not checked against the list, so getCurrentItem
     * returns null for any out-of-range index.
     */
    int currentTrack = -1;
    ArrayList<AudioItem> tracks = new ArrayList<>();
    /**
     * Track indexes in play order when shuffling; the list may be empty or stale until isShuffled
     * rebuilds it.
     */
    ArrayList<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    long expirationDate;
    int playlistType;
    AudioItem.TrackType trackType;

    private Playlist() {
    }

    /**
     * Takes every field from the file's playlist and shares its tracks and shuffleOrder lists
     * instead of copying them. When the file holds no playlist, the defaults stay.
     */
    Playlist(PlaylistFile file, Context context) {
        setContext(context);
        final Playlist p = file.playlist;
        if (p != null) {
            id = p.id;
            title = p.title;
            description = p.description;
            folder = p.folder;
            source = p.source;
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            targetClassName = p.targetClassName;
            currentTrack = p.currentTrack;
            tracks = p.tracks;
            shuffleOrder = p.shuffleOrder;
            playerState = p.playerState;
            expirationDate = p.expirationDate;
            playlistType = p.playlistType;
            trackType = p.trackType;
        }
    }

    private static void setContext(Context context) {
        if (context != null) {
            final Context app = context.getApplicationContext();
            // The last non-null context wins for all playlists and builders; the application
            // context is preferred over the one passed in.
            appContext = (app != null) ? app : context;
        }
    }

    int size() {
        // A null track list counts as empty, so every index check below is false for it.
        return (tracks == null) ? 0 : tracks.size();
    }

    boolean isValidIndex(int i) {
        return (i >= 0) && (i < size());
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int i) {
        currentTrack = i;
    }

    boolean isCurrentIndex(int i) {
        return isValidIndex(i) && (i == currentTrack);
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    String getTrackId(int i) {
        final AudioItem item = getItem(i);
        // An invalid index gives an empty string rather than null.
        return (item == null) ? "" : item.uri;
    }

    boolean isSamePlaylist(Playlist other) {
        // Identity is the id plus the target class, compared null-safely; titles and tracks are
        // ignored.
        return (other != null) && EqualsUtil.areEqual(id, other.id)
                && EqualsUtil.areEqual(targetClassName, other.targetClassName);
    }

    void shuffle() {
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0, n = size(); i < n; i++) {
            order.add(i);
        }
        // Every call makes a new random permutation of 0..size-1, for example [2, 0, 1] for three
        // tracks.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** True when playing in shuffle order; makes a new order first if the current one doesn't fit the tracks. */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        // Rebuilds the order after tracks were added or removed, or when a loaded order has the
        // wrong length, so that shuffleOrder.get below stays in range.
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) shuffle();
        return true;
    }

    /** Track index at a position of the play order. */
    private int trackAt(int position, boolean shuffled) {
        return shuffled ? shuffleOrder.get(position) : position;
    }

    /** Position of the current track in the play order, -1 when none. */
    private int currentPosition(boolean shuffled) {
        if (!isValidIndex(currentTrack)) return -1;
        return shuffled ? shuffleOrder.indexOf(currentTrack) : currentTrack;
    }

    /**
     * Returns true when currentTrack is set for the next play, and false for an empty list or at
     * the end of a list that does not repeat.
     */
    boolean advance(AdvanceReason reason) {
        final int n = size();
        if (n == 0) return false;
        // Under ONE_TRACK, a finished track replays because currentTrack is left unchanged. A
        // MANUAL skip moves on as usual and, without ALL_TRACKS, stops at the end.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentTrack)) {
            return true;
        }
        final boolean shuffled = isShuffled();
        final int position = currentPosition(shuffled);
        // Example: shuffleOrder [2, 0, 1] and currentTrack 0 give position 1, so the next track is
        // 1. From track 1 (position 2), ALL_TRACKS wraps to track 2; otherwise the method returns
        // false. With no current track, position -1 selects the first track in play order.
        if (position + 1 < n) {
            currentTrack = trackAt(position + 1, shuffled);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(0, shuffled);
        } else {
            return false;
        }
        return true;
    }

    boolean previous() {
        final int n = size();
        if (n == 0) return false;
        final boolean shuffled = isShuffled();
        final int position = currentPosition(shuffled);
        // With no current track (position -1) or at the first position, only ALL_TRACKS moves the
        // cursor, to the last track in play order.
        if (position > 0) {
            currentTrack = trackAt(position - 1, shuffled);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(n - 1, shuffled);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh array on each call; description, playerState, expirationDate, playlistType
     * and trackType are not in the list.
     */
    static String[] comparedAttributes() {
        return new String[]{"id", "title", "source", "folder", "shuffleMode", "targetClassName",
                "repeatMode", "currentTrack", "tracks", "shuffleOrder"};
    }

    static boolean isExpandable(Context context) {
        // True only when the track type resource array names PLAYLIST_LINK, the type that
        // generateFromResources expands.
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio151163_track_types))
                .contains(AudioItem.TrackType.PLAYLIST_LINK.name());
    }

    private static boolean isHttp(String uri) {
        // Case-insensitive prefix test: HTTPS uris count, while content or file uris do not.
        final String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // JSON helpers: null values are written as JSON null and read back as null.

    private static Object json(Object value) {
        // Enums are stored by name so that fromJson can restore them with Enum.valueOf.
        if (value == null) return JSONObject.NULL;
        return (value instanceof Enum) ? ((Enum<?>) value).name() : value;
    }

    private static String string(JSONObject o, String key) throws JSONException {
        // org.json's isNull is also true for a missing key, so an absent string field reads as
        // null instead of failing.
        return o.isNull(key) ? null : o.getString(key);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, JSONObject o, String key) throws JSONException {
        final String name = string(o, key);
        // An unknown name throws IllegalArgumentException, which PlaylistFile.read turns into an
        // IOException.
        return (name == null) ? null : Enum.valueOf(type, name);
    }

    private JSONObject toJson() throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("id", json(id));
        o.put("title", json(title));
        o.put("description", json(description));
        o.put("folder", json(folder));
        o.put("source", json(source));
        o.put("shuffleMode", json(shuffleMode));
        o.put("repeatMode", json(repeatMode));
        o.put("targetClassName", json(targetClassName));
        // Numbers are written directly; fromJson reads them with getInt and getLong, which throw
        // when the key is missing.
        o.put("currentTrack", currentTrack);
        o.put("playerState", json(playerState));
        o.put("expirationDate", expirationDate);
        o.put("playlistType", playlistType);
        o.put("trackType", json(trackType));
        final JSONArray items = new JSONArray();
        for (int i = 0; i < size(); i++) {
            final AudioItem item = tracks.get(i);
            items.put(new JSONObject().put("uri", json(item.uri)).put("title", json(item.title))
                    .put("description", json(item.description)).put("album", json(item.album))
                    .put("artist", json(item.artist)).put("year", json(item.year)).put("type", json(item.type)));
        }
        o.put("tracks", items);
        final JSONArray order = new JSONArray();
        // A null order is written as an empty array, which isShuffled replaces later.
        if (shuffleOrder != null) {
            for (Integer index : shuffleOrder) {
                order.put(index.intValue());
            }
        }
        o.put("shuffleOrder", order);
        return o;
    }

    /**
     * Every field is overwritten, so a JSON null leaves a field null instead of the constructor
     * default, and no context is set.
     */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        final Playlist p = new Playlist();
        p.id = string(o, "id");
        p.title = string(o, "title");
        p.description = string(o, "description");
        p.folder = string(o, "folder");
        p.source = enumValue(PlaylistSource.class, o, "source");
        p.shuffleMode = enumValue(ShuffleMode.class, o, "shuffleMode");
        p.repeatMode = enumValue(RepeatMode.class, o, "repeatMode");
        p.targetClassName = string(o, "targetClassName");
        // currentTrack, expirationDate, playlistType, tracks and shuffleOrder are required; a
        // missing one throws JSONException.
        p.currentTrack = o.getInt("currentTrack");
        p.playerState = enumValue(AudioService.PlaybackState.class, o, "playerState");
        p.expirationDate = o.getLong("expirationDate");
        p.playlistType = o.getInt("playlistType");
        p.trackType = enumValue(AudioItem.TrackType.class, o, "trackType");
        final JSONArray items = o.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject t = items.getJSONObject(i);
            final AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                    enumValue(AudioItem.TrackType.class, t, "type"));
            item.album = string(t, "album");
            item.artist = string(t, "artist");
            item.year = string(t, "year");
            p.tracks.add(item);
        }
        // The saved order is restored as it is; isShuffled replaces it only if its length differs
        // from the track count.
        final JSONArray order = o.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            p.shuffleOrder.add(order.getInt(i));
        }
        return p;
    }

    /** Makes a Playlist from its fields, or from the resource arrays with playlist links expanded. */
    public static class PlaylistBuilder {

        public enum BuilderState { READY, BUILDING, FROM_RESOURCES, DONE, CANCELLED }

        String id = "", title = "", description = "", folder = "";
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String targetClassName;
        long expirationDate;
        AudioItem.TrackType trackType;
        /**
         * Volatile so other threads can read it: generateFromResources sets BUILDING,
         * createPlaylist sets DONE and cancel sets CANCELLED.
         */
        volatile BuilderState state = BuilderState.READY;

        private final int playlistType;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        /**
         * Written by cancel, possibly from another thread, and polled between resource items and
         * between M3U lines.
         */
        private volatile boolean cancelled;
        /**
         * Set by the first link that cannot be read; it stops the loop and makes createPlaylist
         * return null.
         */
        private boolean failed;

        /**
         * Sets the shared context needed to read asset links; this constructor leaves the playlist
         * type at 0.
         */
        PlaylistBuilder(Context context) {
            setContext(context);
            playlistType = 0;
        }

        /**
         * Sets no context, so asset links can only be read if a context was set earlier.
         */
        PlaylistBuilder(String id, int playlistType) {
            this.id = id;
            this.playlistType = playlistType;
        }

        private static String at(String[] values, int i) {
            // Missing or short arrays, and null elements, give an empty string, so titles,
            // descriptions and types may be shorter than files.
            return ((values != null) && (i < values.length) && (values[i] != null)) ? values[i] : "";
        }

        private static AudioItem.TrackType typeOf(String name) {
            // A blank type means ASSET. Otherwise the trimmed name must be a TrackType constant,
            // and an unknown one throws IllegalArgumentException.
            return name.trim().isEmpty() ? AudioItem.TrackType.ASSET : AudioItem.TrackType.valueOf(name.trim());
        }

        /**
         * Adds one item per file without expanding links; the files array sets the count.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i))));
            }
        }

        PlaylistBuilder generateFromResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before this call keeps the state CANCELLED.
            if (!cancelled) state = BuilderState.BUILDING;
            // Stops at the first cancel or the first failed link. Items added so far stay in the
            // builder, but createPlaylist then returns null.
            for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                final AudioItem.TrackType type = typeOf(at(types, i));
                if (type != AudioItem.TrackType.PLAYLIST_LINK) {
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    addLinkedTracks(AudioItem.normalizeUri(files[i]), at(titles, i), at(descriptions, i));
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return this;
        }

        /** Adds the entries of the M3U at an asset path or http(s) uri; an entry without #EXTINF takes the link's title. */
        private void addLinkedTracks(String uri, String linkTitle, String linkDescription) throws IOException {
            HttpURLConnection connection = null;
            final InputStream in;
            if (isHttp(uri)) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                // Both timeouts are 15 s. A connect or read failure propagates as IOException and
                // fails the whole build.
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                final Context context = appContext;
                // Without the shared context no asset can be opened; with it, AudioItem.assetPath
                // joins the builder's folder with the link path.
                if (context == null) throw new IOException("No context to read asset " + uri);
                in = context.getAssets().open(AudioItem.assetPath(folder, uri));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String entryTitle = null;
                boolean live = false;
                String line;
                // A cancel stops reading between lines and keeps the entries read so far.
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // Example: #EXTINF:-1,Morning Show gives info -1, so the next entry is
                        // live, and the title Morning Show. #EXTINF:123 with no comma gives a
                        // duration but no title.
                        final String info = (comma < 0) ? line.substring(8) : line.substring(8, comma);
                        live = info.trim().split("\\s+")[0].equals("-1");
                        entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A preceding -1 duration takes precedence; otherwise an http(s) line is
                        // REMOTE_FILE, and any other line is an ASSET path kept as written.
                        final AudioItem.TrackType type = live ? AudioItem.TrackType.LIVE_STREAM
                                : isHttp(line) ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET;
                        final String itemTitle = ((entryTitle == null) || entryTitle.isEmpty()) ? linkTitle : entryTitle;
                        tracks.add(new AudioItem(line, itemTitle, linkDescription, type));
                        // Resetting makes the #EXTINF data apply to one entry only. Other # lines,
                        // such as #EXTM3U, and blank lines are skipped.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        Playlist build() {
            // A new Playlist starts with currentTrack -1 and playerState Stopped, so advance then
            // picks the first track in play order.
            final Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.folder = folder;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.targetClassName = targetClassName;
            p.expirationDate = expirationDate;
            p.playlistType = playlistType;
            p.trackType = trackType;
            // Copies the list so that later builder changes don't alter the playlist; the
            // AudioItem objects themselves are shared.
            p.tracks = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            return p;
        }

        /** The built playlist, or null when the build failed or was cancelled. */
        Playlist createPlaylist() {
            if (cancelled || failed) return null;
            state = BuilderState.DONE;
            return build();
        }

        void cancel() {
            cancelled = true;
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /** A playlist written to or read from a private file as JSON, with the write time as "timestamp". */
    public static class PlaylistFile {

        public enum FileState { READY, READING, WRITING, DONE, CANCELLED, FAILED }

        /**
         * Volatile: read switches it to READING and then to DONE or FAILED, and another thread may
         * set CANCELLED to abandon a read.
         */
        volatile FileState state = FileState.READY;
        /**
         * Epoch milliseconds of the last write, or of the file just read.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            // The same instant goes into the JSON and into timestamp, and the field is set only
            // after the bytes were written.
            final long now = System.currentTimeMillis();
            try {
                // Needs a playlist, so only an instance built with PlaylistFile(Playlist) can
                // write; state is not changed here.
                out.write(playlist.toJson().put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            timestamp = now;
        }

        /** Reads the named private file; FileNotFoundException when it is missing, IOException when it is unreadable or invalid. */
        void read(Context context, String name) throws IOException {
            state = FileState.READING;
            try {
                final byte[] data;
                try (InputStream in = context.openFileInput(name)) {
                    data = in.readAllBytes();
                }
                // A cancel during the read returns before parsing, leaving the previous playlist
                // in place and the state CANCELLED.
                if (isCancelled()) return;
                final JSONObject o = new JSONObject(new String(data, StandardCharsets.UTF_8));
                playlist = fromJson(o);
                // A missing timestamp also makes the file invalid.
                timestamp = o.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                // Handles JSONException and the IllegalArgumentException of an unknown enum name
                // in the same way.
                state = FileState.FAILED;
                throw new IOException("Invalid playlist file " + name, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                // FileNotFoundException is an IOException, so a missing file also lands here and
                // is rethrown unchanged.
                throw e;
            }
            if (!isCancelled()) state = FileState.DONE;
        }
    }
}
