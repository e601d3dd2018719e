/*
 * Describes one playable track and carries it between components as a Parcelable. AudioService
 * compares items with isSameAs to decide whether a paused track can resume, and uses isAsset to
 * choose how to open it.
 */
package com.cytatec.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {
    /**
     * Every call to empty() returns this one shared instance, so a change to its public fields
     * shows up for all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public String uri;
    public SourceType type;

    public AudioItem(String uri, String title, String description, SourceType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Looks only at the declared type, while isRemote looks only at the uri's scheme, so the two
     * can disagree.
     */
    public boolean isCacheable() {
        return type == SourceType.REMOTE;
    }

    public boolean isAsset() {
        return type == SourceType.ASSET;
    }

    /**
     * Artist, album, year and description don't count. This item's uri and title must not be null,
     * or the call throws.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as one array of seven strings; createFromParcel reads them back by position, so
        // both must keep this order.
        out.writeStringArray(new String[]{uri, title, description, type.name(), artist, album, year});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], SourceType.valueOf(s[3]));
            item.artist = s[4];
            item.album = s[5];
            item.year = s[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
