/*
 * Runs one MediaPlayer at a time for the current Playlist. Start commands carry an action. play
 * releases any old player, builds a new one and prepares it asynchronously, and onPrepared,
 * onCompletion and onError then move the state on. Every change of state goes through setState,
 * which copies it into the playlist and broadcasts STATE_CHANGED. Bound clients get the service
 * itself through BinderWrapper and call its getters directly.
 */
package com.cytatec.myapp;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with the device's MediaPlayer. The screens bind to it to read its state, start
 * it with the actions below, and follow it through the broadcasts it sends.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.cytatec.myapp.audio.action.";
    private static final String BROADCAST = "com.cytatec.myapp.broadcast.";
    private static final String EXTRA = "com.cytatec.myapp.extra.";

    /**
     * Sent back with every STATE_CHANGED broadcast. A PLAY intent may replace it; otherwise the
     * last value stays.
     */
    public int playerType = 0;
    private boolean restoring = false;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BinderWrapper<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only PLAY, PAUSE, STOP, PREV and NEXT are handled, and any other action does nothing.
        // START_NOT_STICKY keeps the system from restarting a killed service with a null intent.
        String action = intent.getAction();
        if (this.getPlayAction().equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
            // TRACK_INDEX defaults to 0, the first track.
            this.play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
        } else if (this.getPauseAction().equals(action)) {
            // A pause is ignored unless the player is playing, so a player that is still Preparing
            // is not paused.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                this.setState(PlaybackState.Paused);
            }
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if (this.getPrevAction().equals(action) && this.playlist != null) {
            // PREV plays whatever index previous() leaves, while NEXT plays only when advance
            // reports that there is a next track.
            this.playlist.previous();
            this.play(this.playlist.getCurrentIndex());
        } else if (this.getNextAction().equals(action) && this.playlist != null
                && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            this.play(this.playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.release();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // A restored player is prepared without starting.
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingTitle() {
        if (this.currentItem == null) {
            return this.getString(R.string.no_track);
        }
        String title = this.currentItem.title;
        return title != null && title.length() > 0 ? title : this.currentItem.uri;
    }

    /**
     * Preparing does not count, because a player that is still preparing gives no valid position
     * or duration.
     */
    public boolean hasTrack() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.isRemote();
    }

    /**
     * -1 means there is no prepared track, so callers must check for it before using the value as
     * a time.
     */
    public int getPosition() {
        return this.hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.hasTrack() ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (this.hasTrack()) {
            this.player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            this.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Without a playlist these fall back to OFF and SEQUENTIAL, and setRepeatMode does nothing.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return this.playlist != null ? this.playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * The paused track resumes; any other index is opened afresh. An index outside the playlist
     * plays nothing.
     */
    private void play(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is stored before resuming or reopening, so the playlist's current index
        // follows the track that plays.
        this.playlist.setCurrentIndex(index);
        // Resuming needs both the Paused state and the same track by type, uri and title; in that
        // case playback continues from where it stopped instead of restarting.
        if (this.state == PlaybackState.Paused && AudioItem.areSame(item, this.currentItem)) {
            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the new one is made, so at most one player holds
        // resources.
        this.release();
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.setState(PlaybackState.Preparing);
        // Listeners hear Preparing, then TRACK_CHANGED, then the new title, all before the data
        // source is set.
        this.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        this.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", this.getNowPlayingTitle()));
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // Assets open relative to the playlist's folder when it has one; for example,
                // folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = this.getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                this.player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later through the
            // listeners set above.
            this.player.prepareAsync();
        } catch (IOException e) {
            this.fail();
        }
    }

    private void stop() {
        this.release();
        this.setState(PlaybackState.Stopped);
    }

    // Stopped comes before ERROR so that the screens keep showing the message.
    private void fail() {
        this.stop();
        this.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.unable_to_play_track, this.getNowPlayingTitle())));
    }

    private void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * This is the only place the state field is assigned, so the playlist's copy and the broadcast
     * match it.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        this.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // While restoring, a prepared track waits as Paused, so the next PLAY of the same item
        // resumes it through play.
        if (this.restoring) {
            this.setState(PlaybackState.Paused);
            return;
        }
        mediaPlayer.start();
        this.setState(PlaybackState.Playing);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // The playlist's repeat mode and order choose the next track; past the last one it stops.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            this.play(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }
}
