package com.cytatec.myapp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. This handles loading, expanding, and saving
 * playlists.
 */
public class Audio325248_PlaylistManager extends IntentService
{

    /**
     * The playlist most recently loaded or expanded. The SAVE action writes this playlist out.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL request in onStartCommand and never cleared, so once set it stays set
     * for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * File that will be loaded or saved.
     */
    private volatile Playlist.PlaylistFile fileStore;

    /**
     * A partially completed playlist, stored so it can be cancelled.
     */
    private volatile Playlist.Builder expander;

    /**
     * The name given to super names the worker thread on which onHandleIntent runs the queued
     * requests one at a time.
     */
    public Audio325248_PlaylistManager()
    {
        super("Audio325248_PlaylistManager");
    }

    /**
     * Static, so it outlives service instances and is shared with any caller in the process; it is
     * null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio325248_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null when reading is cancelled or fails, when the file is missing, or when it is out
     * of the allowed age range. It replaces fileStore so a CANCEL request can reach this read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        fileStore = new Playlist.PlaylistFile();

        Playlist playlist     = null;
        PlaylistStatus status = null;

        if (fileStore != null) {

            try {

                // Record current time. May be off if loading a playlist
                // saved on a device where the clock is set incorrectly,
                // giving the playlist a future time, or if device's time
                // is changed while playlist is loading.
                long now = System.currentTimeMillis();

                // The header must be read before the age check, because savedAtMillis is only
                // known once the header is read.
                fileStore.readHeader(this, filename);

                // A cancel sets no status here, so the caller's cancel check decides what gets
                // reported; a failure is ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // Loading was cancelled or failed, return no playlist.
                    if (!fileStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: a file saved 25 hours ago with the default 24-hour limit gives age
                // 90000000 > 86400000, so it is STALE. A negative age means the saved time lies in
                // the future.
                long age = now - fileStore.savedAtMillis;

                // A maxAgeMillis of zero or less turns the age check off, so a file of any age is
                // read.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Playlist is too old or too new.
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                    return null;
                } else {
                    // Playlist is okay.
                    playlist = fileStore.readPlaylist(this);
                    status = PlaylistStatus.FRESH;
                }

            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and would otherwise be unreachable.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (status != null) {
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Whether a Playlist is currently expanding.
     *
     * @param context A context wrapper, for looking up shared preferences.
     * @return true if status of the playlist manager is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // The status is read from shared preferences rather than from a service field, so any
        // component can ask without binding. It reflects the last setStatus and survives the end
        // of the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel a file operation that is still running, unless a save is under way.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            // When status is SAVING the write is left to run to completion, even while the service
            // is being destroyed.
            if (fileStore.isLoading() || fileStore.isSaving()) {
                fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled only if it is still running or queued, so a finished build is
        // left as it is.
        if (expander != null) {
            if (expander.isRunning() || expander.isQueued()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent may be null when the system restarts the service, and such a request is
        // ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to 24 hours (86400000 ms).
                final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTYFOUR_HOURS_IN_MILLISECONDS);

                Playlist playlist = null;

                // A null or empty filename is reported as ERROR_LOADING without touching any file.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A CANCEL request sets these flags from the main thread while this load runs on
                // the worker, so they are checked only after loading returns.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    final Intent localIntent = new Intent();
                    localIntent.setAction(Audio325248_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced only on a successful load, and before
                    // the broadcast, so receivers that call getCurrentPlaylist see the new
                    // one.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);

                } else {
                    final Intent localIntent = new Intent();
                    localIntent.setAction(Audio325248_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This uses the status that loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied here so that a concurrent setCurrentPlaylist cannot
                // change the playlist partway through the expansion.
                Playlist currentPl = Audio325248_PlaylistManager.currentPlaylist;
                String existingPlaylistId = null;

                if (currentPl != null) {
                    existingPlaylistId = currentPl.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id extra defaults to 0 when it is absent.
                final int  filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int  titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int  descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int  typesResId            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist later turns it into ERROR_SAVING.
                boolean saveAfterExpanding = (! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPl.id);
                    return;
                }
                else if (currentPl != null) {
                    Resources res = getResources();

                    if (res != null) {

                        // The builder is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while tracks are being added.
                        expander = new Playlist.Builder(currentPl.id, currentPl.name);

                        if (expander != null) {

                            String[] files        = res.getStringArray(filesResId);
                            String[] titles       = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types        = res.getStringArray(typesResId);

                            Playlist.Builder builder = expander;
                            builder.description = currentPl.description;
                            builder.source      = currentPl.source;
                            builder.category    = currentPl.category;
                            builder.version     = currentPl.version;

                            // The arrays are passed in the order files, titles, descriptions,
                            // types, matched to the order of the parameters.
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked after the build, because a cancel can arrive from the main thread while
                // the build is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    final Intent localIntent = new Intent();
                    localIntent.setAction(Audio325248_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is set before the broadcast so that receivers read
                    // the expanded one.
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(Audio325248_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(localIntent);

                    // The save runs on the same worker thread, after the EXPANDED broadcast has
                    // been sent.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // This writes whatever the shared playlist holds at this moment; if it is null,
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING. An
     * IOException falls through to the same report.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The new file object replaces fileStore so that a CANCEL request marks this write.
            fileStore = new Playlist.PlaylistFile(playlist);

            if (fileStore == null) {
                return;
            }

            try {
                fileStore.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(Audio325248_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously on the worker thread, so getStatus in any context
     * sees the new value once this call returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences shprefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (shprefs != null) {
            SharedPreferences.Editor editor = shprefs.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction(Audio325248_PlaylistManager.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }

    /**
     * This runs on the main thread as soon as the request arrives, so a CANCEL request takes
     * effect while the worker is still busy. The intent is still queued by super, and
     * onHandleIntent ignores its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shprefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (shprefs != null && shprefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    shprefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * Replaces the shared playlist that a later SAVE or EXPAND uses.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Default maximum age of a loaded playlist.
     */
    private static final long TWENTYFOUR_HOURS_IN_MILLISECONDS = 86400000L;

    /**
     * Broadcast action: The audio playlist has loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: The audio playlist has NOT loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: The audio playlist has saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: The audio playlist has expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: An error occurred.
     */
    static final String BROADCAST_ERROR =
            "com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast extra: An audio playlist file.
     */
    public static final String EXTRA_FILENAME =
            "com.cytatec.myapp.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast extra: An audio playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.cytatec.myapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast extra: A playlist manager status.
     */
    public static final String EXTRA_STATUS =
            "com.cytatec.myapp.PlaylistManager.extra.STATUS";

    /**
     * Action request: Load the audio playlist.
     */
    private static final String ACTION_LOAD =
            "com.cytatec.myapp.Audio325248.PlaylistManager.action.LOAD";

    /**
     * Action request: Expand the audio playlist.
     */
    private static final String ACTION_EXPAND =
            "com.cytatec.myapp.Audio325248.PlaylistManager.action.EXPAND";

    /**
     * Action request: Save the audio playlist.
     */
    private static final String ACTION_SAVE =
            "com.cytatec.myapp.Audio325248.PlaylistManager.action.SAVE";

    /**
     * Action request: Cancel loading, expanding, or saving the audio playlist.
     */
    static final String ACTION_CANCEL =
            "com.cytatec.myapp.Audio325248.PlaylistManager.action.CANCEL";


    /**
     * EXPAND action request extra: The resource id for a list of files to create an audio playlist from.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.cytatec.myapp.PlaylistManager.extra.FILES_RES_ID";

    /**
     * EXPAND action request extra: The resource id for a list of titles to create an audio playlist from.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.cytatec.myapp.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * LOAD action request extra: A maximum age for a playlist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cytatec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * EXPAND action request extra: The resource id for a list of descriptions for an audio playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cytatec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * EXPAND action request extra: The resource id for a list of track types to create an audio playlist from.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cytatec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXPAND action request extra: A flag to save the expanded playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cytatec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name of the Preference file.
     */
    private static final String PREFS_NAME =
            "com.cytatec.myapp.Audio325248.PlaylistManager";

    /**
     * Preference key under which the service status is stored.
     */
    private static final String STATUS = "STATUS";

}
