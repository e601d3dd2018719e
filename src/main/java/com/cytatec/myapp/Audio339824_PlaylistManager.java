/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file into the static currentPlaylist if the file is not older than a maximum age.
 * EXPAND rebuilds currentPlaylist from four string-array resources and can then save it, and SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components read progress through the static helpers. Results
 * go out as default-category broadcasts, and CANCEL is handled in onStartCommand, which flags the
 * in-flight file or builder so the worker notices after its current step.
 */
package com.cytatec.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio339824_PlaylistManager extends IntentService {
    /**
     * Request actions: LOAD, SAVE and EXPAND are handled in onHandleIntent and CANCEL in
     * onStartCommand; any other action is ignored.
     */
    private static final String ACTION_LOAD = "com.cytatec.myapp.Audio339824.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.cytatec.myapp.Audio339824.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.cytatec.myapp.Audio339824.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.cytatec.myapp.Audio339824.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT, so receivers must match that category as well
     * as the action.
     */
    private static final String BROADCAST_ERROR = "com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_STATUS = "com.cytatec.myapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.cytatec.myapp.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; it defaults to one day when absent, and a value of zero or less turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cytatec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytatec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the string arrays used by EXPAND; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.cytatec.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cytatec.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytatec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytatec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.cytatec.myapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file and key holding the name of the last PlaylistStatus, written by setStatus
     * and read by getStatus.
     */
    private static final String PREFERENCES_FILENAME = "com.cytatec.myapp.Audio339824.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist outlives each service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistStore = null;
    private volatile Playlist.Builder playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Starts false for each instance and is set only by CANCEL, after which later LOAD and EXPAND
     * requests on this instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio339824_PlaylistManager() {
        super("Audio339824_PlaylistManager");
    }

    /**
     * @return The current playlist or null if not loaded/expanded.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns a playlist only when the header reads without failure and the file is young enough;
     * otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or no status at
     * all when cancelled.
     */
    private Playlist loadPlaylist(String filename, long expiredAfterMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        // Stored in the field before reading, so a CANCEL arriving in onStartCommand can mark this
        // file CANCELLED while it loads.
        playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
            try {
                // load the playlist
                long currentTime = System.currentTimeMillis();
                // Only the header, including savedAtMillis, is read first, so an expired file is
                // rejected without reading its tracks.
                playlistStore.readHeader(this, filename);
                // check not cancelled
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // check playlist not expired
                    // but only if it has an expiration filter > 0
                    long playlistAge = currentTime - playlistStore.savedAtMillis;
                    // With the default limit of 86,400,000 ms, a file saved 90,000,000 ms ago is
                    // STALE and null is returned. A negative age, meaning the saved time is later
                    // than now, is also treated as STALE.
                    if (expiredAfterMillisecs <= 0
                            || (playlistAge >= 0 && playlistAge <= expiredAfterMillisecs)) {
                        // create an in-memory playlist
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    // A failed read that was not cancelled counts as a load error.
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Cancelled loads fall through without setting a status; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * @param contextWrapper Context.
     * @return The current status of the {@link Audio339824_PlaylistManager}.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads preferences rather than the instance field, so the last written status is returned
        // even when no service instance is running.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_KEY)) {
                // Values are written only as PlaylistStatus names by setStatus; Enum.valueOf would
                // throw IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both by invalid arguments and by an IOException from write().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are updated together; commit() writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING are the only statuses set while a load or expand is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel any ongoing loads/expands
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left running; only a file that is still loading or saving is
            // marked CANCELLED.
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // A queued or running expansion is cancelled so it does not outlive the service.
        if (playlistExpander != null && (playlistExpander.isQueued() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD
                setStatus(PlaylistStatus.LOADING);
                // LOADING is already persisted, so observers see progress even when the filename
                // turns out invalid.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long expiredAfterMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // try loading the playlist specified by filename
                if (filename != null && !"".equals(filename)) {
                    // Any one of three signals counts as cancellation: the instance flag, a
                    // CANCELLED file or a cancelled builder. Any of them makes the load end as
                    // CANCELLED_LOADING, even if a playlist was returned.
                    Playlist playlist = loadPlaylist(filename, expiredAfterMillisecs);

                    // check for cancellation
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // not cancelled
                    if (playlist != null) {
                        // loaded - save in currentPlaylist and broadcast result
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // load error - else broadcast not loaded response
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whichever of STALE, NOT_FOUND or ERROR_LOADING
                        // loadPlaylist set.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String existingPlaylistId = playlistToExpand.id;
                    Playlist playlist = null;
                    // Each id must name an existing string-array resource, since getStringArray
                    // throws Resources.NotFoundException otherwise.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not "". A null filename
                    // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a request already cancelled does
                    // no work.
                    if (cancelled) {
                        // cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        // not cancelled
                        // check the currently specified playlist
                        if (playlistToExpand != null) {
                            // create an expanded in-memory playlist from the
                            // arrays
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while tracks are added.
                                playlistExpander = new Playlist.Builder(
                                        playlistToExpand.id,
                                        playlistToExpand.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The new playlist keeps the id, name and metadata of the one
                                    // being expanded; only its tracks come from the arrays.
                                    Playlist.Builder builder = playlistExpander;
                                    builder.title = playlistToExpand.title;
                                    builder.author = playlistToExpand.author;
                                    builder.description = playlistToExpand.description;
                                    builder.version = playlistToExpand.version;
                                    playlist = builder
                                            .addTracks(files, titles, descriptions, trackTypes).build();

                                }
                            }
                        }
                    }

                    // check for cancellation
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The id captured before expanding is reported, so receivers can match the
                        // error to their request.
                        broadcastError(null, existingPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // expanded - broadcast the playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // EXPANDED is broadcast before any save, so the save then moves the status
                        // on to SAVING and SAVED or ERROR_SAVING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAfterExpandingFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while queued requests wait, so CANCEL
     * can act on work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle the cancel action immediately, before queued work runs
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marking the file and cancelling the builder let the worker see the cancel after
                // its current step, and stopSelf() then ends the service.
                cancelled = true;
                if (this.playlistStore != null) {
                    // Marking the file CANCELLED lets loadPlaylist and the LOAD branch see the
                    // cancellation once readHeader() returns.
                    this.playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // terminate now!!!
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
