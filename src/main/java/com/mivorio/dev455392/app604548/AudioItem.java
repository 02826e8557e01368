/*
 * Describes one playlist track as a fixed uri, title, description and type, plus artist, album and
 * year tags that are set later, and carries all of it across processes as a Parcelable. The
 * TrackType enum reads a type from an explicit name, or from the file's extension and scheme when
 * no usable name is given. isSameAs and areSame compare only uri and type, so two items with
 * different titles or tags still count as the same track.
 */
package com.mivorio.dev455392.app604548;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri of an asset track is relative to the playlist's folder in the
 * app's assets; other tracks carry an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, named in a screen's R.array.*_track_types (ASSET, REMOTE, LIVE_STREAM, M3U,
     * PLS). M3U and PLS entries are playlists that the expansion replaces by the tracks they list.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, M3U, PLS;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == M3U || this == PLS;
        }

        /** Reads a type name; a blank or unknown one is told from the file's name. */
        static TrackType fromString(String type, String file) {
            // The name is trimmed and matched without regard to case, so " remote " gives REMOTE.
            // For an unknown name valueOf throws, and the type is then worked out from the file.
            if (type != null && !type.trim().isEmpty()) {
                try {
                    return valueOf(type.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // told from the file below
                }
            }
            String name = file == null ? "" : file.toLowerCase(Locale.US);
            if (name.endsWith(".m3u")) return M3U;
            if (name.endsWith(".pls")) return PLS;
            return isUrl(name) ? REMOTE : ASSET;
        }
    }

    /**
     * empty() returns this one instance every time: its uri is empty and its type is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /**
     * These tags are not set by the constructor and may stay null; they are still written to and
     * read from the parcel.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isUrl(String uri) {
        // Only the lowercase scheme prefixes match, and a null uri is not a URL.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a URL means something outside this app; an asset path does not. */
    public boolean hasShareableUri() {
        return isUrl(uri);
    }

    /** A remote file can be downloaded into the cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: same uri and type. */
    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored. TextUtils.equals treats two null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field by field. The type
        // travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written. valueOf needs the exact name that
            // writeToParcel wrote.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
