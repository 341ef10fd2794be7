/*
 * A playlist track that is Parcelable, so it can travel in intents and bundles. It classifies its
 * uri as local asset or remote, and defines an identity test that the playlist and player use to
 * follow the current track across list reloads.
 */
package com.mivorio.dev651113.app913268;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist's folder, or an
 * http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the track types resource arrays, in lower case: "file", "remote", "stream" and
     * "playlist". A playlist entry names an asset playlist file that expanding turns into tracks.
     */
    public enum Type {
        /**
         * Types are written and read by name, not ordinal, so reordering the constants does not
         * break parcels.
         */
        FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Unknown or empty names give FILE.
         */
        static Type fromName(String name) {
            // Case is ignored, so "Stream" gives STREAM; a null name matches nothing and gives
            // FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }

            return FILE;
        }
    }

    /**
     * NONE has no uri, so hasUri, isRemote and isLocal are all false for it.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared item that is the same as no other item, not even itself.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Two items are the same when neither is null or none() and their type, uri and title match.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // NONE is tested by identity, so areSame(none(), none()) is false; description, album,
        // artist and year are not compared.
        return (a != null) && (b != null) && (a != NONE) && (b != NONE) && (a.type == b.type)
                && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean hasUri() {
        return (uri != null) && (uri.length() > 0);
    }

    public boolean isRemote() {
        return hasUri() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An asset of the app: any uri without a scheme.
     */
    public boolean isLocal() {
        // "song.mp3" and "sub/song.mp3" are local and get resolved against the playlist folder by
        // AudioService.
        return hasUri() && !uri.contains("://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; type is filled in
            // afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name, which writeToParcel provides through name().
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
