/*
 * Plain JUnit checks, run without Robolectric, of how Playlist steps through small lists of
 * made-up asset paths. They cover lookups and equality, then advance and previous under repeat
 * off, repeat one track and repeat all tracks, and then shuffle. A new playlist has no current
 * track (index -1), and its first advance moves to index 0.
 */
package com.cytatec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The rules that playback rests on: stepping through a playlist under each mode. */
public class PlaylistRulesTest {
    /**
     * Track i has file, title and description "audio/i.ogg" and type ASSET; size 3 gives
     * audio/0.ogg to audio/2.ogg, so indexOfUri("audio/1.ogg") is 1.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "audio/" + i + ".ogg";
            types[i] = "ASSET";
        }
        Playlist.Builder builder = new Playlist.Builder("key", "key");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF);
        // With no current track, getCurrentItem is null, and indices outside 0..size-1 also give
        // null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        assertEquals(2, p.indexOf(p.getItem(2)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(1, p.indexOfUri("audio/1.ogg"));
        assertEquals(-1, p.indexOfUri("audio/9.ogg"));
        assertFalse(p.matches(null));
        assertFalse(p.isEqualTo(null));
        // isEqualTo ignores repeat mode but compares the track count and the current index.
        assertTrue(p.isEqualTo(playlist(3, Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(p.isEqualTo(playlist(2, Playlist.RepeatMode.OFF)));
        Playlist playing = playlist(3, Playlist.RepeatMode.OFF);
        playing.setCurrentIndex(1);
        assertFalse(playing.isEqualTo(p));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(p.getItem(0), null));
        assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);
    }

    @Test
    public void advanceAndPreviousWithRepeatOff() {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF);
        // From -1, the first three advances reach 0, 1 and 2, whether the reason is COMPLETED or
        // MANUAL.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertTrue(p.isCurrentIndex(2));
        // With repeat off, advancing from the last track returns false and leaves the index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        p.previous();
        // previous stops at 0 rather than wrapping, so the third call changes nothing.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyWhenATrackEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // Under ONE_TRACK only a completed track repeats; a MANUAL advance moves on from 1 to 2,
        // and previous steps back to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // Under ALL_TRACKS, advancing wraps 2 to 0 and previous wraps 0 back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(12, Playlist.RepeatMode.ALL_TRACKS);
        Playlist sequential = playlist(12, Playlist.RepeatMode.OFF);
        sequential.setCurrentIndex(5);
        p.setCurrentIndex(5);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Shuffling changes the playback order but not the tracks: the order differs from the
        // sequential copy, yet both are equal, with the same tracks and current index 5.
        p.shuffle();
        assertTrue(p.hasSameOrder(p));
        assertFalse(p.hasSameOrder(sequential));
        assertTrue(p.isEqualTo(sequential));
        Set<Integer> played = new HashSet<>();
        // Starting at index 5, eleven completed advances must visit the other eleven tracks once
        // each; the twelfth comes back to 5, and previous from there leaves 5.
        for (int i = 0; i < 11; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
            played.add(p.getCurrentIndex());
        }
        assertEquals(11, played.size());
        assertFalse(played.contains(5));
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(5, p.getCurrentIndex());
        p.previous();
        assertFalse(p.isCurrentIndex(5));

        // Back in sequential order, a manual advance from 5 must give 6.
        p.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        p.setCurrentIndex(5);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(6, p.getCurrentIndex());
    }
}
