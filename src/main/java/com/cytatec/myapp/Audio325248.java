/*
 * Runs an Android playlist screen. It builds or loads a playlist, binds to AudioService to play
 * it, and mirrors playback in a seek bar, play/pause buttons, a title line and a blinking time
 * label. The playlist comes either straight from string-array resources or from
 * Audio325248_PlaylistManager, which loads, expands and saves it in the background and replies
 * with broadcasts that PlaylistManagerReceiver handles. Playback commands go to the service as
 * started intents, and state comes back as broadcasts to AudioServiceReceiver, which only acts
 * while the service holds this screen's playlist. Shuffle and repeat choices are stored in shared
 * preferences and pushed to both the local and the service playlist. The player binding and all
 * three receivers are set up in onStart and torn down in onStop, so any service call between those
 * points must allow a null audioService.
 */
package com.cytatec.myapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as PlaylistAdapter's listener for track
 * clicks and context menus. Rows therefore call back into onTrackSelected and
 * onCreateTrackContextMenu, and menu picks arrive in onContextItemSelected with the row position
 * as item id.
 */
public class Audio325248
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the screen. isParentReachable asks it whether the "material"
     * feature is supported before parent navigation is offered.
     */
    private static AndromoActivity.FeatureChecker themeHelper = new AndromoActivity.FeatureChecker();
    /**
     * Background colour from the toolbar swatch. onToolbarSwatchReady also paints the music
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under StatusText, and compared against the no_track string to decide whether a stop or a
     * stopped-state text change should blank the title.
     */
    private String statusText;
    /**
     * The bound player, taken from the binder in playerConnection. It stays null until the first
     * bind and is set back to null in onDestroy, so nearly every command path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is present, cache actions call it directly;
     * otherwise they fall back to intents started on AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a sync cannot post list updates once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of dialog 2 as plain values, so they survive in the
     * saved bundle and onPrepareDialog can apply them again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched while progress dialog 3 shows. It is saved as
     * GettingTrackInfo, and a restored non-null value makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup for pendingItem. Cancelling dialog 3 or destroying the screen
     * cancels it, and each completion path clears it.
     */
    BackgroundTask pendingTask;
    /**
     * Compared by isDifferentFromLastBadStatusUrl. A live item whose uri equals this value skips
     * the status lookup and goes straight to showTrackInfo with an empty result. It is saved under
     * the LastBad7Html key.
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the resource arrays describe tracks that need expanding. It decides whether the
     * playlist goes through the manager service, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate gets no saved bundle. Whichever of refreshTrackList or
     * onServiceConnected first sees both a playlist and a service applies the autoplay rule and
     * clears the flag, so playback starts at most once per fresh launch.
     */
    private boolean autoplayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null before the menu exists or when the menu
     * dropped the refresh item, and the spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu honours
     * it, and it is saved under StartProgressWhenActionReady so a rotation during expansion keeps
     * the spinner.
     */
    private boolean startSpinnerWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and saved under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. When the service already holds a matching playlist, this field is
     * replaced by the service's instance so both share one current index and order.
     */
    private Playlist playlist;
    private CacheTask cache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate stores AppLabel's default id. Share text falls back to this label when no
     * track description is available.
     */
    int appLabelId = -1;
    /**
     * pendingRequestCode and pendingTrackPosition carry the chosen sound type (1 ringtone, 2
     * notification, 3 alarm) and the row position across the rationale dialog, the system
     * permission request and the write-settings screen. -1 means nothing is pending. The dialogs'
     * cancel paths, the permission result and a direct apply all reset both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Filled in onStart from PodcastPreferences.
     */
    private SourceType playerType = SourceType.STREAM;
    /**
     * A single Toast that is reused, so quick shuffle or repeat toggles replace the message on
     * screen instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only: applyToolbarTheme sets both. The active tint colours enabled controls,
     * and the inactive tint (a dimmed version of it when the theme resolves) marks shuffle and
     * repeat when they are off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound tracks the live binding. serviceStartRequested stops a second bindService while
     * one is still outstanding. onStop clears both after unbinding, so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate which context-menu entries are added and whether they are acted on when
     * picked. showShareAction decides between a share action in the toolbar and removing it.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread. Background task callbacks post their dialog and view work
     * through it so it runs on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * On connect, the service instance is taken from the BinderWrapper's serviceRef. The screen
     * then reconciles its playlist with the one the service already holds, so a running player is
     * adopted rather than replaced.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio325248.this.audioService = (AudioService) ((BinderWrapper) iBinder).serviceRef.get();
            Audio325248.this.serviceBound = true;
            // Called first so the seek bar, times and play/pause buttons reflect the service
            // before the playlist reconciliation below.
            Audio325248.this.refreshSeekBar();
            // A player paused on this playlist when binding means the current-time label must
            // start blinking immediately, since no STATE_CHANGED broadcast will arrive for a state
            // that already holds.
            if (Audio325248.this.isPlayingThisPlaylist() && Audio325248.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio325248.this.startBlinking();
            }
            // A non-empty service playlist that matches ours is adopted as the shared instance and
            // pushed into the adapter. An empty or missing one is given ours. A non-matching one
            // is left alone, so another screen's playback continues.
            if (Audio325248.this.playlist != null && Audio325248.this.audioService != null) {
                Playlist servicePlaylist = Audio325248.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio325248.this.playlist.matches(servicePlaylist)) {
                        Audio325248.this.playlist = servicePlaylist;
                        Audio325248.this.audioService.playerType = 0;
                        Audio325248.this.audioService.setRestoring(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio325248.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio325248.this.audioService.setPlaylist(Audio325248.this.playlist);
                    Audio325248.this.audioService.playerType = 0;
                    Audio325248.this.audioService.setRestoring(false);
                }
                // A first launch (no saved state) starts the first track once the service is
                // available, under the same rule as refreshTrackList; the flag is cleared so later
                // reconnects do not restart playback.
                if (Audio325248.this.autoplayPending) {
                    if (Audio325248.this.audioService.isStopped() || Audio325248.this.audioService.isPaused() && !Audio325248.this.isPlayingThisPlaylist()) {
                        Audio325248.this.playTrack(0);
                    }
                    Audio325248.this.autoplayPending = false;
                }
            }
            Audio325248.this.updateModeIndicators();
        }

        // Only the flag is cleared here. audioService keeps its last reference, so checks
        // elsewhere that test audioService rather than serviceBound still pass.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio325248.this.serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and asks it for the Audio325248_cache.dat store. On
     * disconnect, drops the cached task reference along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio325248.this.cacheService = (AudioCacheService) ((BinderWrapper) iBinder).serviceRef.get();
            Audio325248.this.cacheBound = true;
            Audio325248.this.cacheService.requestCache("Audio325248_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio325248.this.cacheBound = false;
            Audio325248.this.cache = null;
        }

    };
    // Blinks the current time while playback is paused.
    private ProgressTicker blinkTicker = new ProgressTicker(new Runnable() {

        @Override
        public final void run() {
            if (Audio325248.this.currentTimeView != null) {
                // The label shows on one tick and hides on the next. Because blinkVisible starts
                // false, the first tick after a start hides it, and stopBlinking forces it visible
                // again.
                int visibility = Audio325248.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
                Audio325248.this.currentTimeView.setVisibility(visibility);
                Audio325248.this.blinkVisible = !Audio325248.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label once per second. It reschedules itself only
     * while the service reports playing, so after a pause or stop it stops without being removed.
     * refreshSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio325248.this.audioService != null) {
                if (Audio325248.this.seekBar != null) {
                    int position = Audio325248.this.audioService.getPosition();
                    // -1 from getPosition means there is no position yet. The bar still receives
                    // -1, but the label shows 0:00 instead of formatting a negative time.
                    if (position != -1) {
                        Audio325248.this.seekBar.setProgress(position);
                        Audio325248.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio325248.this.seekBar.setProgress(position);
                        Audio325248.this.setCurrentTimeText("0:00");
                    }
                    if (Audio325248.this.audioService.isPlaying()) {
                        Audio325248.this.seekBar.postDelayed(Audio325248.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the uri for remote items. For example, title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)", and year alone gives "Song (1999)". A track with
     * no title uses its uri. The result is always wrapped in the listening_to string, even for a
     * null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        // Album is appended after the artist only when both exist. Artist "A" and
                        // album "B" give "A, B", and the year is added afterwards with another
                        // comma.
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also share their uri, separated from a non-empty title by a space,
                // so the recipient gets a playable link.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so the asynchronous paths can finish it later. If the permission is
     * already granted, the sound is applied at once. Otherwise the code either explains via a
     * dialog or asks the system directly, and the answer arrives in onRequestPermissionsResult
     * under the same code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the explanation is shown first. Its OK button
            // then makes the real request using the stored pendingRequestCode, because the
            // listener cannot see this method's arguments.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button proceeds to the system permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio325248.this.pendingRequestCode = -1;
                                Audio325248.this.pendingTrackPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio325248.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio325248.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio325248.this.pendingRequestCode = -1;
                                Audio325248.this.pendingTrackPosition = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio325248.this.pendingRequestCode = -1;
                        Audio325248.this.pendingTrackPosition = -1;
                    }

                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }
            // No rationale is needed, so the system dialog opens at once. Cleanup of the pending
            // fields happens in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
        // mapping used in onRequestPermissionsResult.
        switch (requestCode) {
            case 1: {
                this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The sound was applied synchronously above, so nothing is left pending.
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second one triggers a fresh expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.cytatec.myapp.Audio325248.PlaylistManager.action.LOAD", null, this, Audio325248_PlaylistManager.class);
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio325248_playlist.json");
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Completion target of the live-stream Loader. It clears the pending fields at once and posts
     * the rest to the main thread, where it dismisses progress dialog 3, fills the track-info
     * fields from the stream status and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler == null) return;
        this.mainHandler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(3);
                String shoutcastInfo;
                if (loadResult != null && loadResult != LoadResult.empty()) {
                    String separator = System.getProperty("line.separator");
                    // A non-empty stream song title is shown under the track title after a blank
                    // line. For example, "Radio" plus "Tune" becomes "Radio", an empty line, then
                    // "Tune".
                    Audio325248.this.trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + loadResult.getSongTitle() : audioItem.title;
                    // A non-zero streamStatus reads as online. The listener counts and bitrate
                    // follow on separate lines, building the text shown in the shoutcast section.
                    shoutcastInfo = getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                    shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + separator;
                    shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + separator;
                    shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + separator;
                    shoutcastInfo = shoutcastInfo + getString(R.string.metadata_bitrate, loadResult.bitrate);
                } else {
                    Audio325248.this.trackInfoTitle = audioItem.title;
                    shoutcastInfo = "";
                }
                Audio325248.this.trackInfoShoutcast = shoutcastInfo;
                // Live items have no tag data, so these fields are emptied. onPrepareDialog then
                // hides the artist, album and year sections.
                Audio325248.this.trackInfoArtist = "";
                Audio325248.this.trackInfoAlbum = "";
                Audio325248.this.trackInfoYear = "";
                Audio325248.this.trackInfoDescription = audioItem.description;
                Audio325248.this.trackInfoScrollY = 0;
                Audio325248.this.showingTrackInfo = true;
                showDialog(2);
                Audio325248.this.isDifferentFromLastBadStatusUrl(audioItem.uri);
            }

        });
    }

    /**
     * In SEQUENTIAL mode the plain shuffle icon is set with the inactive tint. In SHUFFLE mode the
     * current drawable stays and only the tint switches to active. Any other value sets the icon
     * dimmed and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        int tint;
        switch (playbackOrder) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = this.inactiveTint;
                break;
            }
            case SHUFFLE: {
                tint = this.activeTint;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the order to the local playlist and to the service's playlist. The service copy is
     * reshuffled only when its order differs from the local one, which keeps a shared instance
     * from being shuffled twice. The choice is then shown, stored as PLAYLIST_MODE and announced
     * if a message was given.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playbackOrder);
        // Stored in the named preference file so getSavedShuffleMode, the menu check marks and
        // later launches all read the same value.
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null and show no toast. Toolbar button toggles pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and OFF and ALL_TRACKS use the plain repeat icon.
     * Each listed case ends with the tint applied at the bottom, and only the default case returns
     * early with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        int tint;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = this.inactiveTint;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = this.activeTint;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                tint = this.activeTint;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, then stores it as
     * REPEAT_MODE so getSavedRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the service is playing and the playlist is ours. Otherwise play shows,
     * so this screen never offers to pause another screen's playback. The button views are looked
     * up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * A null uri returns false, so a live item without a uri takes the empty-result path in
     * onPrepareDialog instead of starting a lookup.
     */
    private boolean isDifferentFromLastBadStatusUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadStatusUrl);
    }

    /**
     * The OK button opens the system "modify system settings" screen for this package with request
     * code 50. onActivityResult then continues with the storage permission using the stored code
     * and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio325248.this.pendingRequestCode = -1;
                        Audio325248.this.pendingTrackPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cytatec.myapp"));
                        Audio325248.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio325248.this.pendingRequestCode = -1;
                        Audio325248.this.pendingTrackPosition = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio325248.this.pendingRequestCode = -1;
                Audio325248.this.pendingTrackPosition = -1;
            }

        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Null or empty messages are ignored. The Toast is created with empty text once and then
     * updated with setText for each message.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * A color of -1 asks for the toolbar theme's text colour. If that attribute does not resolve,
     * the existing activeTint is kept. The inactive tint is the active one, dimmed when the theme
     * resolves. Shuffle and repeat start in the inactive tint until updateModeIndicators sets
     * their real state.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeTint = color;
            }
        } else {
            this.activeTint = color;
        }
        this.inactiveTint = this.activeTint;
        int themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), this.activeTint);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a valid non-live track and, for ringtones,
     * a phone radio; the actual work is done by SetRingtoneService.
     */
    private void setRingtone(int position, int soundType) {
        // The checks run in order: storage, playlist, a valid row, a non-live track, and a phone
        // radio for the ringtone type. Each failure shows its own long toast. SetRingtoneService
        // receives the item, the playlist folder and the RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices with no phone radio can still set notification and alarm sounds.
                    // Only the ringtone type is refused.
                    if (!this.hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cytatec.myapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and the call is skipped when the layout has no total-time
     * label.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    /**
     * Moves the local current index first so the list highlights the row even when nothing is
     * sent. A play intent with TRACK_INDEX goes out only when the adapter has that row and the
     * service exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setRestoring(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cytatec.myapp.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshSeekBar fetch the now-playing
            // title from the service again.
            this.titleView = null;
            // When not yet bound, the same play intent is used to bind. The seek bar is then
            // refreshed by onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    private static String getEventName() {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        // The alarm type is checked first. Ringtone and notification map to their own strings in
        // the switch.
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is recorded before the view lookup so the text is still saved and restored when
     * the title view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView == null) return;
        this.titleView.setText(text);
    }

    /**
     * Sends the manager a new, empty playlist shell carrying the saved shuffle and repeat modes.
     * The shell goes through the manager's static slot, and the resource arrays to expand travel
     * in the intent. The manager saves to the JSON file after expanding and answers with
     * PLAYLIST_EXPANDED, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cytatec.myapp.Audio325248.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio325248_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio325248/playlist_806936_702461_325248";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playbackOrder = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio325248_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325248_track_files);
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325248_track_titles);
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325248_track_descriptions);
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325248_track_types);
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio325248_playlist.json");
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and otherwise
     * hands it the current playlist. It then scrolls back to the saved row. Without a RecyclerView
     * it does nothing.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio325248));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Uses the activity-private preferences, a different store from getPrefs, which is where
        // savePlaybackPosition writes listIndex.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts track 0 only when the service is stopped, or is paused on a different
        // playlist. If the service is paused on this playlist, playback is left for the user to
        // resume.
        if (this.autoplayPending && this.playlist != null && this.audioService != null) {
            boolean playingThis = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
                this.playTrack(0);
            }
            this.autoplayPending = false;
        }
    }

    /**
     * The named file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cytatec.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist and service fallbacks are reached only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.PlaybackOrder playbackOrder;
        if (sharedPreferences != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            playbackOrder = null;
        }
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * NO_POSITION from the layout manager means no item is fully visible; 0 is stored instead so
     * scrollToPosition gets a valid index.
     */
    private void savePlaybackPosition() {
        // Saves the list scroll position. When a playlist exists, it also saves its playback state
        // name and current index, under listIndex, playerState and currentTrack.
        if (this.layoutManager == null) return;
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The gate for most playback UI: the service exists, a local playlist exists, and the
        // service's playlist matches it.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 the permission is granted at install, so writing settings is always
        // allowed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {
        // Only a device that reports PHONE_TYPE_NONE counts as having no radio.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager is treated as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no refresh item yet, startSpinnerWhenReady records the request so onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void showRefreshSpinner() {
        // Expanding the action view swaps the refresh icon for its progress view.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.startSpinnerWhenReady = false;
            return;
        }
        // Start the spinner once the refresh action exists.
        this.startSpinnerWhenReady = true;
    }

    private void hideRefreshSpinner() {
        // Collapsing returns the refresh icon. The deferred flag is cleared even when there is no
        // menu item, so a later menu creation does not start a stale spinner.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startSpinnerWhenReady = false;
    }

    private void refreshSeekBar() {
        // Looked up on every call because onStop clears the field. A layout without a seek bar
        // ends the refresh here.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The bar is enabled only while the service plays this playlist, so dragging cannot seek
        // another screen's track. Otherwise it is disabled and the buttons are left as they are.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress values are in the same
                // units as getPosition.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingTitle());
                }
                int position = this.audioService.getPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setCurrentTimeText(currentText);
                int duration = this.audioService.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // The one-second progressUpdater is started only for a playing track. A paused
                // track shows a fixed position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist's track. The label follows
                    // the thumb either way.
                    if (fromUser && Audio325248.this.audioService != null) {
                        if (Audio325248.this.isPlayingThisPlaylist()) {
                            Audio325248.this.audioService.seekTo(progress);
                        }
                        Audio325248.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist has to happen
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cytatec.myapp.Audio325248.PlaylistManager.action.SAVE", null, this, Audio325248_PlaylistManager.class);
        intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio325248_playlist.json");
        Audio325248_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlinking() {
        // The ticker may have stopped on a hidden phase, so the label is forced visible.
        if (this.blinkTicker != null && this.currentTimeView != null) {
            this.blinkTicker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTicker != null) {
            this.blinkTicker.start();
        }
    }

    private void resetSeekBar() {
        // Clears progress and the label for a stopped player. A missing seek bar still gets its
        // label reset.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        // Both icons are read from preferences rather than from the playlists, so they match what
        // the menus show.
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    private boolean isCachedFileAvailable(String uri) {
        // A track counts as cached only when the cache service is bound, the uri is non-empty and
        // the service's file path exists on disk.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist instance that matches the new one, the track
        // it is on is carried over. Its current index is used if it still points at the playing
        // item. Otherwise the playing item is found in the new playlist by identity, then by uri.
        // A non-matching service playlist returns early and the service keeps it.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the adapter draws the current row with
                // the right play or pause state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // The group id encodes the action and the item id carries the row position, and
        // onContextItemSelected decodes both. Group 6 opens track info, and groups 1 to 4 are
        // ringtone, notification, alarm and share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone radio, matching the refusal
            // in setRingtone.
            if (this.showRingtoneMenu && this.hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio325248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the "material" feature check passes.
        return themeHelper.isSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the write-settings screen. If the permission is now
        // held, the flow continues to the storage step with the saved code and position. Otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands our playlist to the service and starts it at the playlist's current index, or
        // at 0 without a playlist, so pressing play also moves the service onto this screen's
        // playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.cytatec.myapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cytatec.myapp.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // they only move the local current index and redraw the list, without starting
            // playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles relative to the saved mode rather than the icon, so the result matches the
            // menus even when the two playlists disagree.
            if (this.getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateTrackContextMenu. -1 falls through to
        // super.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheUpdated = false;
                // A labelled break exits both switches and returns true at the end of the method.
                // A plain break inside the inner switch instead reaches the analytics calls and
                // then returns true.
                groups: switch (groupId) {
                    case 1: {
                        if (this.showRingtoneMenu) {
                            // Sound items first need the write-settings permission, then storage.
                            // Codes 1, 2 and 3 follow the item through both steps to setRingtone.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotificationMenu) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarmMenu) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.showShareMenu) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = this.describeTrack(audioItem);
                                    // The share intent goes to a system chooser as plain text. The
                                    // app label is used when the description comes out empty.
                                    String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.appLabelId)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    // Only cacheable, non-live items are downloaded. Group 11 asks
                                    // for autoplay and group 12 does not. With no bound cache
                                    // service, the same request goes out as a DOWNLOAD intent.
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri, false, true);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.cytatec.myapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cytatec.myapp.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", true);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri, false, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.cytatec.myapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cytatec.myapp.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        // Cancelling needs the bound service. Without it the
                                        // labelled break skips the request.
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16: {
                                // Pause and stop act only when the chosen row is the service's
                                // current track of this playlist, so they cannot interrupt another
                                // track.
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setRestoring(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setRestoring(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 18: {
                                // Restart rewinds the playing row to 0. For any row it also resets
                                // the cache service's saved progress, then redraws the list so the
                                // progress display clears.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 0;
                                        this.audioService.setRestoring(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                                        }
                                        cacheUpdated = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                                        cacheUpdated = true;
                                    }
                                    if (cacheUpdated) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            // Deletes the cached file through the bound service,
                                            // or through a DELETE intent when it is not bound.
                                            this.cacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.cytatec.myapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.cytatec.myapp.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and opens progress dialog 3. onPrepareDialog starts the
                // lookup from pendingItem.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio325248_activity_title);
        // The music controls come from a ViewStub, inflated here so the button lookups below can
        // find them.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView is expected in the layout; later calls use recyclerView without
        // checking it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabel.getDefaultId(this);
        }
        boolean trackInfoPending;
        // A restored bundle brings back the track-info dialog content, the title text, the spinner
        // and refresh flags, and any pending info fetch.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadStatusUrl = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startSpinnerWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Only a fresh launch autoplays. A recreated screen leaves the player as it is.
        this.autoplayPending = bundle == null;
        // If the manager is already loading or expanding, no new request is made and the screen
        // waits for its broadcast. Otherwise an expandable playlist is loaded from the saved JSON
        // with a maximum age of 86400000 ms (24 hours), or 0 when track info is showing or
        // pending.
        if (!Audio325248_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325248_track_types, R.array.Audio325248_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the saved modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio325248/playlist_806936_702461_325248";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio325248_track_files, R.array.Audio325248_track_titles, R.array.Audio325248_track_descriptions, R.array.Audio325248_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.playbackOrder = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // A fresh launch during a manager run still needs the expandable and refresh flags,
            // which would otherwise come from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325248_track_types, R.array.Audio325248_track_files);
            }
            if (Audio325248_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme derive the tints from the toolbar theme until the swatch
        // arrives.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while it loads.
        // Dialog content is filled in onPrepareDialog, so it is refreshed each time the dialog is
        // shown.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio325248.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio325248.this.showingTrackInfo = false;
                    }

                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3,
                // so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio325248.this.pendingTask != null) {
                            Audio325248.this.pendingTask.cancel(true);
                            Audio325248.this.pendingTask = null;
                            Audio325248.this.pendingItem = null;
                            Audio325248.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, share is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be expanded. A spinner requested
        // before the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startSpinnerWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops the service reference so late callbacks find
        // nothing to act on.
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // The blinker holds this screen's views, so it ends with the screen.
        if (this.blinkTicker != null) {
            this.blinkTicker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it when PLAYLIST_EXPANDED arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat items apply only when a playlist exists. Without one, handled is false and
            // super gets the item.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Sharing prefers the service's now-playing title, skipped when it is the no_track
                // text, plus a remote item's uri. Otherwise it uses the local current item via
                // describeTrack, and as a last resort the app label.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.appLabelId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but leave handled false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause so a later launch restores the scroll row and playback state.
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its field is non-empty, and hides all three
        // otherwise. A missing title shows the track_has_no_title string.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll offset saved with the instance state.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio325248.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup here. Live items get a stream-status Loader, asset items
            // read tags from an opened file descriptor, and other items use RemoteInfoTask. Each
            // result reaches dialog 2 through a callback that posts to the main thread.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (this.isDifferentFromLastBadStatusUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Loader loader = new Loader(new BackgroundTask.Callback() {

                            @Override
                            public void onComplete(Object result) {
                                Audio325248.this.showTrackInfo(audioItem, (LoadResult) result);
                            }
                        });
                        this.pendingTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The uri matched lastBadStatusUrl, so no lookup is made and the dialog shows
                    // the basic fields only.
                    this.showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Shared by the asset and remote lookups. Tag values replace the fields, and a
                // missing or empty tag title falls back to the item's title.
                BackgroundTask.Callback fileInfoCallback = new BackgroundTask.Callback() {

                    @Override
                    public void onComplete(Object result) {
                        final TrackInfo metadata = (TrackInfo) result;
                        Audio325248.this.pendingTask = null;
                        Audio325248.this.pendingItem = null;
                        if (Audio325248.this.mainHandler != null) {
                            Audio325248.this.mainHandler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Audio325248.this.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : audioItem.title;
                                    Audio325248.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                    Audio325248.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                    Audio325248.this.trackInfoYear = metadata != null ? metadata.year : "";
                                    Audio325248.this.trackInfoShoutcast = "";
                                    Audio325248.this.trackInfoDescription = audioItem.description;
                                    Audio325248.this.trackInfoScrollY = 0;
                                    Audio325248.this.showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // The playlist is still null while a restored screen waits for it to load.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when it is non-empty. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty folder
                        // opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException iOException) {
                        // A missing asset clears the pending state, dismisses dialog 3 and shows
                        // an error toast naming the track.
                        iOException.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio325248.this, getString(R.string.error_could_not_get_track_info, audioItem.title), Toast.LENGTH_LONG).show();
                                }

                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileInfoCallback);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, such as a restored screen whose fetch was not saved, the
            // progress dialog is simply dismissed.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the radio item that matches the saved shuffle mode. Any mode other than
                // SEQUENTIAL counts as on.
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // OFF is the starting choice, so any repeat mode not listed in the switch also
                // checks the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 apply the sound to the saved row only when the first result is a grant. Any
        // outcome, including denial and other codes, clears the pending request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. An EXPANDED manager status
        // re-expands from resources, and a SAVED status reloads the file with a 24-hour maximum
        // age.
        if (!this.playlistExpandable) return;
        AdManager.reset();
        PlaylistStatus playlistStatus = Audio325248_PlaylistManager.getStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is saved only while a lookup is pending, and its presence restarts the fetch
        // after recreation.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only when dialog 2 is showing. Otherwise the last stored
        // trackInfoScrollY is not written to the bundle.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startSpinnerWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the source type from PodcastPreferences, then binds to the player unless a
        // bind is already live or outstanding. The connection callbacks finish setting up the
        // screen.
        this.playerType = PodcastPreferences.getSourceType(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.cytatec.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytatec.myapp.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none is held, so repeated onStart calls do not
        // double-register. onStop unregisters them and sets them back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cytatec.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cytatec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cytatec.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cytatec.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cytatec.myapp.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Only the app's own AudioService sends these, so other apps are kept out where
            // Android allows it (13 and later).
            if (this.audioServiceReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cytatec.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cytatec.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes from a service that is already bound. On a new bind, onServiceConnected
        // refreshes again.
        this.refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when no manager save or expansion is running. Otherwise the
        // manager's own result is kept.
        if (this.playlistExpandable && !Audio325248_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also clears serviceStartRequested so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next refresh looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch background colour. The text colour is applied in any case, and a -1
        // text colour falls back to the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cytatec.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cytatec.myapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should take the loaded playlist is decided before the local
            // playlist is replaced. This happens when the service has no playlist or one matching
            // the old local playlist; a service busy with another playlist keeps it.
            if ("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                if (Audio325248.this.audioService == null
                        || Audio325248.this.audioService.getPlaylist() != null && !Audio325248.this.audioService.getPlaylist().matches(Audio325248.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio325248.this.getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Audio325248.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio325248_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, is synced to the service, shown,
                    // indicated and saved again. Blinking resumes if the service is paused on it.
                    Audio325248.this.playlist = loadedPlaylist;
                    Audio325248.this.playlist.repeatMode = repeatMode;
                    Audio325248.this.playlist.playbackOrder = playbackOrder;
                    Audio325248.this.syncServicePlaylist(Audio325248.this.playlist);
                    Audio325248.this.refreshTrackList();
                    Audio325248.this.updateModeIndicators();
                    Audio325248.this.savePlaylist();
                    if (attachToService) {
                        Audio325248.this.audioService.setPlaylist(Audio325248.this.playlist);
                        Audio325248.this.audioService.playerType = 0;
                    }
                    Audio325248.this.refreshSeekBar();
                    if (Audio325248.this.audioService != null && Audio325248.this.isPlayingThisPlaylist()
                            && Audio325248.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio325248.this.startBlinking();
                    }
                }
                return;
            }
            // Nothing saved, or too old: the playlist is rebuilt by expanding the resource arrays.
            if ("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio325248.this.expandPlaylist();
                return;
            }
            if ("com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio325248.this.audioService == null
                        || Audio325248.this.audioService.getPlaylist() != null && !Audio325248.this.audioService.getPlaylist().matches(Audio325248.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio325248.this.getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Audio325248.this.getSavedShuffleMode();
                // Same adoption as for a loaded playlist, without the save, because the expand
                // request asked the manager to save afterwards. The spinner is hidden even when no
                // playlist came back.
                Playlist expandedPlaylist = Audio325248_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio325248.this.playlist = expandedPlaylist;
                    Audio325248.this.playlist.repeatMode = repeatMode;
                    Audio325248.this.playlist.playbackOrder = playbackOrder;
                    Audio325248.this.syncServicePlaylist(Audio325248.this.playlist);
                    Audio325248.this.refreshTrackList();
                    Audio325248.this.updateModeIndicators();
                    if (attachToService) {
                        Audio325248.this.audioService.setPlaylist(Audio325248.this.playlist);
                        Audio325248.this.audioService.playerType = 0;
                    }
                }
                Audio325248.this.hideRefreshSpinner();
                return;
            }
            if (!"com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cytatec.myapp.Audio325248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only an expansion error
                // changes the screen, by hiding the spinner.
                String status = intent.getStringExtra("com.cytatec.myapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio325248.this.hideRefreshSpinner();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // screen's playback never changes this UI.
            if (!Audio325248.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cytatec.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cytatec.myapp.extra.STATE");
                intent.getIntExtra("com.cytatec.myapp.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button at 0:00. Stopped resets the
                // bar and blanks the title unless it is no_track. Playing refreshes the bar, which
                // restarts the one-second updater. Paused switches to play and starts the blinking
                // label. The list is redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio325248.this.audioService != null) {
                            Audio325248.this.setTrackTitle(Audio325248.this.audioService.getNowPlayingTitle());
                        }
                        Audio325248.this.updatePlayPauseButtons(true);
                        Audio325248.this.stopBlinking();
                        if (Audio325248.this.seekBar != null) {
                            Audio325248.this.seekBar.setProgress(0);
                        }
                        Audio325248.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio325248.this.resetSeekBar();
                        Audio325248.this.updatePlayPauseButtons(false);
                        Audio325248.this.stopBlinking();
                        if (Audio325248.this.statusText != null
                                && !Audio325248.this.statusText.equals(Audio325248.this.getString(R.string.no_track))) {
                            Audio325248.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio325248.this.refreshSeekBar();
                        Audio325248.this.updatePlayPauseButtons(true);
                        Audio325248.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio325248.this.updatePlayPauseButtons(false);
                        Audio325248.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio325248.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seeks made elsewhere move the bar and label to the broadcast position, defaulting to
            // 0.
            if ("com.cytatec.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio325248.this.seekBar != null) {
                    int position = intent.getIntExtra("com.cytatec.myapp.extra.SEEK_POSITION", 0);
                    Audio325248.this.seekBar.setProgress(position);
                    Audio325248.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.cytatec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the player is stopped, a new text
                // is blanked instead unless the title already reads no_track, so a stopped player
                // does not show a stale title.
                String nowPlaying = intent.getStringExtra("com.cytatec.myapp.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio325248.this.audioService != null && Audio325248.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio325248.this.statusText != null
                            && !Audio325248.this.statusText.equals(Audio325248.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio325248.this.getString(R.string.no_track);
                }
                Audio325248.this.setTrackTitle(nowPlaying);
                return;
            }
            // Error messages replace the title text.
            if (!"com.cytatec.myapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cytatec.myapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cytatec.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio325248.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    final class CacheSyncTask
    extends AsyncTask<Object, Object, Boolean> {
        Audio325248 activity;

        // Brings the cache service's per-track state in line with the playlist and player.
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Runs on a background thread, reading the activity's playlist and services. It loops
            // until the list ends or the task is cancelled. A track marked downloaded whose file
            // is gone, or whose storage is unavailable, is unmarked. Queued items start
            // downloading when downloads are allowed. A PLAYING or STREAMING entry that is not the
            // current track becomes STOPPED.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean storageAvailable = ConnectionPolicy.isStorageAvailable();
                boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as
                    // current, so no row counts as current.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        this.activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. In any other service state the row is
                            // left as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked, because no row can
                    // be current.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(storageAvailable && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the sync changed an entry and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
