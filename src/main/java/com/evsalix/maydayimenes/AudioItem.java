/*
 * Value type for one playlist entry: a uri, text fields and a SourceType, passed between
 * components as a Parcelable. Equality covers all seven fields, so two entries with the same uri
 * but different titles are different items. same() adds null handling on top of that, and none()
 * gives a shared item whose fields other than sourceType are null.
 */
package com.evsalix.maydayimenes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. An asset's uri is relative to the playlist folder; any other uri is a
 * URL.
 */
public class AudioItem implements Parcelable {

    enum SourceType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /** A radio playlist that could not be expanded still names live radio. */
        boolean isLiveStream() {
            return (this == STREAM) || (this == PLAYLIST);
        }

        /** The names in the screen's track-types array: "asset", "remote", "stream", "playlist". */
        static SourceType of(String type) {
            // Trimming and upper-casing in the root locale make " Stream" match STREAM whatever
            // the device language; an unknown name throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, SourceType.ASSET);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them: the constructor's
            // four first, then album, artist and year. Changing one side without the other shifts
            // every later field.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    SourceType sourceType;

    AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    boolean isRemote() {
        // Every type but ASSET counts as remote, so STREAM and PLAYLIST count as well as REMOTE.
        return sourceType != SourceType.ASSET;
    }

    /** A remote file can be downloaded; a live stream has no end to download. */
    boolean isCacheable() {
        return sourceType == SourceType.REMOTE;
    }

    static boolean same(AudioItem a, AudioItem b) {
        // True when both are null or the two are equal; a null a with a non-null b gives false.
        return (a == b) || ((a != null) && a.equals(b));
    }

    /** Matches no track: its uri is null. */
    static AudioItem none() {
        return NONE;
    }

    /** Trims the uri and drops the trailing ";" and "/" that some stream URLs carry. */
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        // Example: " a/live/;/ " trims to "a/live/;/", then loses "/", ";" and "/" one at a time
        // to end as "a/live". A string made only of these characters ends empty.
        while (normalized.endsWith("/") || normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && (sourceType == other.sourceType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, sourceType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // sourceType is written by name, so reordering the enum keeps old parcels readable.
        out.writeString(sourceType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
