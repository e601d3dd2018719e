/*
 * Holds the title, artist, album and year that a MediaMetadataRetriever reads from a track. The
 * constructor only extracts, so the retriever must already have its data source set, and releasing
 * it stays with the caller.
 */
package com.cytatec.myapp;

import android.media.MediaMetadataRetriever;

/** A track's tags; each is null when the file has none. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
