/*
 * Parcelable value for one track, holding title, description, uri and TrackType plus album, artist
 * and year, which the constructor leaves null. matches and areSame compare tracks by type and uri
 * only. The type decides whether a track counts as an asset, can be cached, or has a uri to share.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for an ASSET
 * track, and a URL for a REMOTE file or a LIVE_STREAM.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track that a screen's _track_types array names, one enum name per track. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String album;
    public String artist;
    public String year;

    /**
     * The single instance returned by empty(); its fields are public, so a change made through it
     * is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded to the cache; a live stream has no end. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** An asset's name means nothing outside the app; a URL can be shared. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** The same track: same kind and same uri. */
    public boolean matches(AudioItem other) {
        // A null uri never matches, not even another null uri, while areSame still treats the same
        // object, or two nulls, as the same.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        // Fields are read in the order writeToParcel writes them. The type travels as its enum
        // name, so valueOf throws for a name that is not in TrackType.
        type = TrackType.valueOf(in.readString());
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
