/*
 * The constructor turns null texts into "" and a null type into ASSET, so those fields are
 * non-null after construction. equals compares every field, while isSameItem matches only the type
 * and a trimmed, case-insensitive uri. AudioService uses equals to decide whether the track
 * changed and isSameItem to decide whether a paused track resumes.
 */
package com.ixtabex.khalid_aljalil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: its uri, texts and track type. */
public class AudioItem implements Parcelable {

    /**
     * Parcels carry the constant's name, so renaming a constant makes createFromParcel throw on
     * parcels written with the old name.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST_LINK;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared, with public fields, so any change to the object empty() returns is seen by every
     * caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title, description, uri, album = "", artist = "", year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = (uri == null) ? "" : uri;
        this.title = (title == null) ? "" : title;
        this.description = (description == null) ? "" : description;
        this.type = (type == null) ? TrackType.ASSET : type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Path in the assets of an asset uri, which is relative to the playlist folder when one is set. */
    static String assetPath(String folder, String uri) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
        // returns the uri unchanged.
        return ((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    static String normalizeUri(String uri) {
        return (uri == null) ? "" : uri.trim();
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.type == b.type)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    boolean isWebLink() {
        // Locale.ROOT keeps the lower-casing independent of the device language.
        final String lower = normalizeUri(uri).toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        final AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel's read order: uri, title and description for
        // the constructor, then album, artist, year and type.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type becomes ASSET in the constructor and is replaced by the parcelled name
            // a few lines below.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
