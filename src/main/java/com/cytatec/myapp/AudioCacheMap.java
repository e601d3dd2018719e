/*
 * Holds the audio cache in memory and turns it into a Parcel for the saved file and for
 * broadcasts. Setters create the entry through addItem, while getters hand back a new empty item
 * for an unknown uri, so reading never adds entries. Only setStatus reports to the listener, and
 * only when the state really changes. writeToParcel and CREATOR must keep the same field order,
 * since the saved file is read back through CREATOR.
 */
package com.cytatec.myapp;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytatec.myapp.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: track uri to CacheItem, with the folder that holds the downloaded files.
 * Absent uris read as CacheItem.empty(); every setter adds a missing entry.
 */
public class AudioCacheMap implements CacheTask, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private String directory;
    /**
     * LinkedHashMap keeps insertion order, so a parcel writes and reads entries in the order their
     * uris were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private ChangeListener listener;

    /**
     * The default folder comes from external storage at construction; CREATOR overwrites it with
     * the saved one.
     */
    public AudioCacheMap() {
        this.directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cytatec.myapp/cache/audio").getPath();
    }

    /**
     * Looks up the entry or creates and stores a fresh one, so any setter on a new uri leaves an
     * entry behind.
     */
    private CacheItem addItem(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    /**
     * An unknown uri gets a new CacheItem on each call, so changes made to it are not kept.
     */
    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return this.directory;
    }

    @Override
    public boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean hasFile(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * Takes the last part of the stored path; for example, /x/cache/audio/1a2b_song.mp3 gives
     * 1a2b_song.mp3.
     */
    @Override
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    // The hash keeps apart tracks of different uris that end in the same name.
    @Override
    public String createFilePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + Uri.parse(uri).getLastPathSegment();
        return new File(this.directory, name).getPath();
    }

    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        addItem(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        CacheItem item = addItem(uri);
        // Setting the same state twice notifies the listener only once.
        if (item.state != status) {
            item.state = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        addItem(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean value) {
        addItem(uri).downloaded = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout: folder, entry count, then for each entry its uri, path, downloaded as 0 or 1, state
     * name and progress; CREATOR reads them in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.directory);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
            // States are stored by name, so reordering CacheState keeps saved files readable, but
            // renaming or removing a constant makes valueOf throw on load.
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cache = new AudioCacheMap();
            cache.directory = in.readString();
            // Reads as many entries as the count that was written; a count of zero or less reads
            // none.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.addItem(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
