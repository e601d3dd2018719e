package com.cytatec.myapp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a repeat mode and a play order. When the order is
 * SHUFFLE, playback follows a shuffled sequence of the tracks; the list itself keeps its order.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is the listener's next; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The key that matches compares. */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String source;
    public String category;
    public String version;
    /** The asset folder that asset uris are relative to; null for the assets' root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept in list order. SHUFFLE changes only the sequence read through trackAt.
     */
    private final List<AudioItem> items;
    /** Shuffled track indices; null until shuffle() runs. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex does not check the range.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /** Playlists need no setup before they are compared. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another playlist with a null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same list order, at the same current track.
     * The screens carry the service's current track over to a reloaded playlist unless it is equal.
     */
    public boolean isEqualTo(Playlist other) {
        if (!matches(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both play the same tracks in the same sequence. */
    public boolean hasSameOrder(Playlist other) {
        // Unlike isEqualTo, this compares neither the id nor the current track. In SHUFFLE,
        // trackAt may reshuffle either playlist first.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < items.size(); pos++) {
            if (!items.get(trackAt(pos)).isSameAs(other.items.get(other.trackAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play sequence that starts with the current track. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf removes the value, whereas remove(int) would remove the element at
            // that position. Example: tracks 0 to 3 with current track 2, shuffled as [3,2,0,1],
            // become [2,3,0,1].
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /**
     * Moves to the next track of the play sequence. Returns false, leaving the current track as
     * it is, at the end of the sequence when the repeat mode is not ALL_TRACKS.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a COMPLETED track stays current and the call returns true, so the track
        // plays again.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so the sequence starts at position 0.
        int pos = positionOf(currentIndex) + 1;
        if (pos >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        currentIndex = trackAt(pos);
        return true;
    }

    /** Moves to the track before the current one; before the first, to the last with ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Before the first position without ALL_TRACKS, it stays at position 0. With no current
        // track the position is -2, which also lands on the last or the first track.
        int pos = positionOf(currentIndex) - 1;
        if (pos < 0) {
            pos = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(pos);
    }

    private int trackAt(int pos) {
        // Reshuffles when there is no order or the track count has changed, for example after
        // loading a file without "order".
        if (playbackOrder == PlaybackOrder.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        // In SEQUENTIAL order a position is the same as the track index.
        return playbackOrder == PlaybackOrder.SHUFFLE ? order[pos] : pos;
    }

    /** The position of a track in the play sequence; -1 when it is not a track. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        for (int pos = 0; pos < items.size(); pos++) {
            if (trackAt(pos) == index) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Whether the playlist named by the arrays has an entry that must be expanded (a playlist
     * file) before it can be played.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // valueOf throws IllegalArgumentException for a type name that SourceType does not
            // have.
            if (SourceType.valueOf(types[i]) == SourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        /** Set by the screens' Builder(Context), so that the managers' builders can read assets. */
        private static Context appContext;

        /** The playlist's key, which becomes its id unless an id was given. */
        public String name;
        public String title;
        public String author;
        public String description;
        public String source;
        public String category;
        public String version;
        public String activityClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * True until addTracks starts. These flags are volatile so that a read from another thread
         * sees the latest value.
         */
        private volatile boolean queued = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * appContext is static, so the last Builder(Context) sets it for all builders. expand
         * reads assets through it, so one must have been made before an asset playlist file is
         * expanded. Builder(id, name) does not set it.
         */
        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isQueued() {
            return queued;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Adds the tracks named by the four arrays as they are, with no expansion. */
        public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] typeNames = res.getStringArray(types);
            String[] fileNames = res.getStringArray(files);
            String[] titleTexts = res.getStringArray(titles);
            String[] descriptionTexts = res.getStringArray(descriptions);
            // The four arrays are parallel and are read by the index of files, so a shorter array
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(fileNames[i], titleTexts[i], descriptionTexts[i], SourceType.valueOf(typeNames[i])));
            }
            return this;
        }

        /**
         * Adds the tracks named by the four arrays, replacing each playlist file by the tracks
         * that it lists. Stops early when cancelled; a playlist file that cannot be read makes
         * build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            queued = false;
            running = true;
            try {
                // A cancel is seen here between entries, and inside expand between lines.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type name throws IllegalArgumentException out of addTracks, past
                    // the IOException handler; running is still reset.
                    SourceType type = SourceType.valueOf(types[i]);
                    if (type == SourceType.PLAYLIST) {
                        expand(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failure stay in the builder, but build() then returns
                // null.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an .m3u file from the assets or from http; #EXTINF lines give the titles. */
        private void expand(String file, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // 15 s each, for connecting and for every read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(file);
            }
            // "lists/x.m3u" gives "lists/". A name without a slash gives "", so its entries sit at
            // the root of the assets.
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song". Without a comma the
                        // whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri;
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            uri = line;
                        } else {
                            uri = remote ? new URL(new URL(file), line).toString() : folder + line;
                        }
                        if (title == null) {
                            // With no #EXTINF before this entry, the title is the file name:
                            // "music/song.mp3" gives "song.mp3".
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, uri.startsWith("http") ? SourceType.REMOTE : SourceType.ASSET));
                        // A title applies only to the next entry.
                        title = null;
                    }
                }
            }
        }

        /** Null when the build was cancelled or a playlist file could not be read. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The copy keeps later adds to this builder out of the built playlist. Without an id,
            // the name becomes the id.
            Playlist playlist = new Playlist(id != null ? id : name, new ArrayList<>(items));
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.version = version;
            // currentIndex stays -1, order stays null and folder stays null.
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder: a header with the time it was saved,
     * then the playlist. A CANCELLED state set from another thread stops a load.
     */
    public static class PlaylistFile {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        public long savedAtMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** Reads the file and its header; FileNotFoundException when there is no such file. */
        public void readHeader(Context context, String filename) throws IOException {
            // Stays LOADING after a successful read. Only readPlaylist sets LOADED.
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after each buffer. The whole file is held in memory
                // before parsing.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                // json stays null here, and readPlaylist returns null for the same cancelled
                // state.
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getJSONObject("header").getLong("savedAtMillis");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Thrown as an IOException, so callers handle a corrupt file the same way as an
                // unreadable one.
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist of the file that readHeader read; null when the load was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Must follow a readHeader that completed, so that json is set.
            if (isCancelled()) {
                return null;
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                JSONArray tracks = p.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
                            t.getString("description"), SourceType.valueOf(t.getString("type")));
                    // These use plain optString, so a missing field reads back as "", not null.
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(p.getString("id"), items);
                result.name = optString(p, "name");
                result.title = optString(p, "title");
                result.author = optString(p, "author");
                result.description = optString(p, "description");
                result.source = optString(p, "source");
                result.category = optString(p, "category");
                result.version = optString(p, "version");
                result.folder = optString(p, "folder");
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                result.playbackOrder = PlaybackOrder.valueOf(p.getString("playbackOrder"));
                result.currentIndex = p.getInt("currentIndex");
                // Present only after a shuffle. With no order, or one of another length, trackAt
                // makes a new one.
                JSONArray order = p.optJSONArray("order");
                if (order != null) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                // When a cancel comes during parsing, the playlist is still returned; only the
                // state differs.
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // The IllegalArgumentException comes from valueOf for an unknown enum name.
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }

        private static String optString(JSONObject object, String key) {
            // put with a null value drops the key, and isNull is true for a missing key. So a null
            // field reads back as null rather than the "" that optString gives.
            return object.isNull(key) ? null : object.optString(key);
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("title", playlist.title);
                p.put("author", playlist.author);
                p.put("description", playlist.description);
                p.put("source", playlist.source);
                p.put("category", playlist.category);
                p.put("version", playlist.version);
                p.put("folder", playlist.folder);
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("playbackOrder", playlist.playbackOrder.name());
                p.put("currentIndex", playlist.currentIndex);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    p.put("order", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                p.put("tracks", tracks);
                // The header time is the time of this save, set before the file is written.
                savedAtMillis = System.currentTimeMillis();
                JSONObject header = new JSONObject().put("savedAtMillis", savedAtMillis);
                // The layout is {"header":{"savedAtMillis":...},"playlist":{...,"tracks":[...]}}.
                String text = new JSONObject().put("header", header).put("playlist", p).toString();
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
