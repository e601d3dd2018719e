/*
 * An Android activity that shows one audio playlist, drives playback through a bound AudioService
 * and tracks downloads through a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio329055_PlaylistManager. That manager hands results back through its static current playlist
 * and a broadcast that PlaylistManagerReceiver acts on. Player and playlist broadcasts update the
 * seek bar, title, buttons and list, but only while the service holds a playlist that matches this
 * one. onStart binds the player and registers the receivers, and onStop saves, cancels the cache
 * task, unbinds and unregisters them. Per-track context menu actions cover ringtone, notification
 * and alarm sounds (behind permission flows), sharing, a track info dialog, caching and transport.
 */
package com.cytatec.myapp;

import android.Manifest;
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

public class Audio329055 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

 /**
  * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog build and fill these two,
  * and every other id falls through to the superclass.
  */
 static final int DIALOG_TRACK_INFO = 2;
 static final int DIALOG_GETTING_TRACK_INFO = 3;

 /**
  * Maximum age passed to the manager's load action: 86400000 ms is 24 hours. onCreate passes 0
  * instead while a track info dialog is shown or being fetched.
  */
 private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

 /**
  * These two keys live in the named settings file from getSettingsPrefs and hold enum names, which
  * are parsed back with valueOf. Renaming an enum constant therefore makes a stored value throw
  * when read.
  */
 private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
 private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
 /**
  * These three keys live in the activity's own preferences from getPreferences and are written by
  * savePlaybackState; refreshTrackList reads only listIndex back, to scroll the list.
  */
 private static final String LIST_INDEX_PREFS_KEY = "listIndex";
 private static final String PLAYER_STATE_PREFS_KEY = "playerState";
 private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";

 /**
  * Bundle keys written in onSaveInstanceState and read in onCreate; the saved track info strings
  * let a recreated screen refill the info dialog without fetching again.
  */
 private static final String SHOWING_TRACK_INFO_STATE_KEY = "ShowingTrackInfo";
 private static final String LAST_BAD_HTML_STATE_KEY = "LastBad7Html";
 private static final String PENDING_ITEM_STATE_KEY = "GettingTrackInfo";
 private static final String TRACK_INFO_TITLE_STATE_KEY = "TrackInfoTitle";
 private static final String TRACK_INFO_ALBUM_STATE_KEY = "TrackInfoAlbum";
 private static final String TRACK_INFO_ARTIST_STATE_KEY = "TrackInfoArtist";
 private static final String TRACK_INFO_YEAR_STATE_KEY = "TrackInfoYear";
 private static final String TRACK_INFO_SHOUTCAST_STATE_KEY = "TrackInfoShoutcast";
 private static final String TRACK_INFO_DESCRIPTION_STATE_KEY = "TrackInfoDescription";
 private static final String TRACK_INFO_SCROLL_Y_STATE_KEY = "TrackInfoScrollY";
 private static final String STATUS_TEXT_STATE_KEY = "StatusText";
 private static final String PROGRESS_WHEN_READY_STATE_KEY = "StartProgressWhenActionReady";
 private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
 private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

 /**
  * Actions and extras exchanged with AudioService; onStart registers AudioServiceReceiver for all
  * five actions, and the same extras are put on the play and bind intents sent to the service.
  */
 private static final String ACTION_AUDIO_STATE_CHANGED = "com.cytatec.myapp.broadcast.STATE_CHANGED";
 private static final String ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.cytatec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
 private static final String ACTION_AUDIO_POSITION_CHANGED = "com.cytatec.myapp.broadcast.POSITION_CHANGED";
 private static final String ACTION_AUDIO_TRACK_CHANGED = "com.cytatec.myapp.broadcast.TRACK_CHANGED";
 private static final String ACTION_AUDIO_ERROR = "com.cytatec.myapp.broadcast.ERROR";
 private static final String EXTRA_AUDIO_STATE = "com.cytatec.myapp.extra.STATE";
 private static final String EXTRA_AUDIO_PLAYER_TYPE = "com.cytatec.myapp.extra.PLAYER_TYPE";
 private static final String EXTRA_AUDIO_TRACK_INDEX = "com.cytatec.myapp.extra.TRACK_INDEX";
 private static final String EXTRA_AUDIO_SEEK_POSITION = "com.cytatec.myapp.extra.SEEK_POSITION";
 private static final String EXTRA_AUDIO_NOW_PLAYING_TEXT = "com.cytatec.myapp.extra.NOW_PLAYING_TEXT";
 private static final String EXTRA_AUDIO_ERROR_MESSAGE = "com.cytatec.myapp.extra.ERROR_MESSAGE";

 /**
  * Results broadcast by SetRingtoneService after setAsSound starts it; SetRingtoneReceiver listens
  * for both.
  */
 private static final String ACTION_RINGTONE_SET = "com.cytatec.myapp.SetRingtoneService.RINGTONE_SET";
 private static final String ACTION_RINGTONE_ERROR = "com.cytatec.myapp.SetRingtoneService.ERROR";

 /**
  * Replies from Audio329055_PlaylistManager; on ERROR, EXTRA_PLAYLIST_STATUS carries a
  * PlaylistStatus name.
  */
 private static final String ACTION_PLAYLIST_LOADED = "com.cytatec.myapp.Audio329055.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cytatec.myapp.Audio329055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String ACTION_PLAYLIST_SAVED = "com.cytatec.myapp.Audio329055.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String ACTION_PLAYLIST_EXPANDED = "com.cytatec.myapp.Audio329055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String ACTION_PLAYLIST_ERROR = "com.cytatec.myapp.Audio329055.PlaylistManager.broadcast.ERROR";
 private static final String EXTRA_PLAYLIST_STATUS = "com.cytatec.myapp.PlaylistManager.extra.STATUS";

 /**
  * Requests sent to Audio329055_PlaylistManager by loadPlaylistFile, savePlaylist and
  * expandPlaylist.
  */
 private static final String ACTION_LOAD = "com.cytatec.myapp.Audio329055.PlaylistManager.action.LOAD";
 private static final String ACTION_SAVE = "com.cytatec.myapp.Audio329055.PlaylistManager.action.SAVE";
 private static final String ACTION_EXPAND = "com.cytatec.myapp.Audio329055.PlaylistManager.action.EXPAND";

 /**
  * Intent actions for AudioCacheService, sent from the context menu only when cacheService is not
  * bound yet.
  */
 private static final String ACTION_DOWNLOAD = "com.cytatec.myapp.AudioCache.action.DOWNLOAD";
 private static final String ACTION_DELETE = "com.cytatec.myapp.AudioCache.action.DELETE";

 /**
  * parentChecker is static and so shared by every instance; isParentReachable asks it about the
  * "material" feature.
  */
 private static boolean initialized;
 private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();

 /**
  * Reacts to AudioService broadcasts only while the service holds a playlist matching this one, so
  * a broadcast about some other playlist never moves this screen's seek bar, title or buttons.
  */
 public class AudioServiceReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if (!isPlayingThisPlaylist())
  return;
  if (ACTION_AUDIO_STATE_CHANGED.equals(action)) {
  String stateString = intent.getStringExtra(EXTRA_AUDIO_STATE);
  intent.getIntExtra(EXTRA_AUDIO_PLAYER_TYPE, 0);
  // valueOf throws if the extra is missing or is not a PlaybackState name, so the service must
  // always send the state as the enum name.
  AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
  switch (state) {
  case Preparing: {
  if (audioService != null)
  setTrackTitle(audioService.getNowPlayingTitle());
  // Preparing counts as playing for the buttons, so pause shows while the track loads, and the
  // position is reset to 0:00.
  updatePlayPauseButtons(true);
  // Preparing, Playing and Stopped each start the blinker and force the time view visible, so a
  // view left hidden by an earlier blink phase shows again; Paused only stops the blinker.
  if(null != blinker && null != currentTimeView){
 	blinker.start();
 	currentTimeView.setVisibility(View.VISIBLE);
 }
  if (seekBar != null)
  seekBar.setProgress(0);
  setCurrentTimeText("0:00");
  break;
  }
       
  case Playing: {
  
  updateSeekBar();
  updatePlayPauseButtons(true);
  
  if(null != blinker && null != currentTimeView){
 blinker.start();
 currentTimeView.setVisibility(View.VISIBLE);
 }
  break;
  }
  case Paused: {
  updatePlayPauseButtons(false);
  if (blinker != null)
  blinker.stop();
  break;
  }
    
  case Stopped: {
  
 // seekBar is nulled in onStop and set again only by updateSeekBar, so it is looked up here before
 // being reset.
 if(null == seekBar){
 	seekBar = (SeekBar) findViewById(R.id.seekbar);
 }

  if (seekBar != null)
  seekBar.setProgress(0);
  setCurrentTimeText("0:00");
  updatePlayPauseButtons(false);
  
  if(null != blinker && null != currentTimeView){
 	blinker.start();
 	currentTimeView.setVisibility(View.VISIBLE);
 }
 
 // statusText mirrors the last text passed to setTrackTitle; the title is blanked on stop unless
 // it already shows the no-track text.
 if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
  setTrackTitle("");
 }
  break;
  }

  default:
  break;
  } // end switch state
  // Every state change redraws the list so each row can reflect the new state; recyclerView is set
  // in onCreate and is not null-checked here.
  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  if (adapter != null)
  adapter.notifyDataSetChanged();
  } // end if STATE_CHANGED
  else if (ACTION_AUDIO_POSITION_CHANGED.equals(action)) {
  // The position extra is in the same units as the bar's max, which updateSeekBar sets from
  // getDuration, so it goes straight into setProgress.
  if (seekBar != null) {
  int seekPosition = intent.getIntExtra(EXTRA_AUDIO_SEEK_POSITION, 0);
  seekBar.setProgress(seekPosition);
  setCurrentTimeText(TimeFormat.format(seekPosition));
  }
  }
  else if (ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
  // A missing or empty title becomes the no-track text. A real title is blanked while the service
  // is stopped and the label does not already read no-track, matching the Stopped branch.
  String title = intent.getStringExtra(EXTRA_AUDIO_NOW_PLAYING_TEXT);
  if ((title != null) && (title.length() != 0)) {
  if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
  statusText != null && !statusText.equals(getString(R.string.no_track)))
  title = "";
  }
  else {
  title = getString(R.string.no_track);
  }
  setTrackTitle(title);
  }
  else if (ACTION_AUDIO_TRACK_CHANGED.equals(action)) {
  }
  else if (ACTION_AUDIO_ERROR.equals(action)) {
  // The error text replaces the track title; a null message leaves the title unchanged.
  String errorMessage = intent.getStringExtra(EXTRA_AUDIO_ERROR_MESSAGE);
  if (errorMessage != null) {
  setTrackTitle(errorMessage);
  }
  }
 } // end onReceive
 }

 public class AudioCacheServiceReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
 }
 }

 /**
  * Registered in onStart for both SetRingtoneService results; neither result changes the screen.
  */
 public class SetRingtoneReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if (ACTION_RINGTONE_SET.equals(action)) {
  }
  else if (ACTION_RINGTONE_ERROR.equals(action)) {
  }
 }
 }

 /**
  * Applies playlists produced by Audio329055_PlaylistManager. The playlist itself comes from the
  * static getCurrentPlaylist, not from the intent, so the broadcast only signals that it is ready.
  * LOADED and EXPANDED share the same steps. LOADED also saves again and refreshes the seek bar,
  * EXPANDED stops the refresh spinner, and NOT_LOADED starts an expansion instead.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if (ACTION_PLAYLIST_LOADED.equals(action)) {
  // wasPlaying is computed before the field is replaced, because matches compares with the old
  // playlist. It is also true when the service holds no playlist, so a service with nothing loaded
  // receives the new one.
  boolean wasPlaying = false;
  if (audioService != null) {
  Playlist servicePlaylist = audioService.getPlaylist();
  if (servicePlaylist == null || servicePlaylist.matches(playlist))
  wasPlaying = true;
  }
  // The saved shuffle and repeat modes override whatever the loaded file carried, so the user's
  // last choice survives a reload.
  Playlist.RepeatMode repeatMode = getSavedRepeatMode();
  Playlist.PlaybackOrder playbackOrder = getSavedPlaylistMode();
  Playlist currentPlaylist = Audio329055_PlaylistManager.getCurrentPlaylist();
  if (currentPlaylist != null) {
  playlist = currentPlaylist;
  playlist.repeatMode = repeatMode;
  playlist.playbackOrder = playbackOrder;
  // updatePlaylist runs before the service is handed the playlist below, so the current index is
  // already synced to the service's current item.
  updatePlaylist(playlist);
  refreshTrackList();
  updateShuffleIcon(getSavedPlaylistMode());
  updateRepeatIcon(getSavedRepeatMode());
  // savePlaylist publishes this playlist as the manager's current one and writes it back with the
  // overridden modes.
  savePlaylist();
  if (wasPlaying) {
  audioService.setPlaylist(playlist);
  audioService.playerType = 0;
  }
  updateSeekBar();
  // Mirrors the Paused branch of the audio receiver for the playlist just swapped in.
  if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused
  && blinker != null)
  blinker.stop();
  }
  }
  else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
  // When no saved playlist could be loaded, the playlist is rebuilt through an expand request,
  // whose result comes back as EXPANDED or ERROR.
  expandPlaylist();
  }
  else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
  boolean wasPlaying = false;
  if (audioService != null) {
  Playlist servicePlaylist = audioService.getPlaylist();
  if (servicePlaylist == null || servicePlaylist.matches(playlist))
  wasPlaying = true;
  }
  Playlist.RepeatMode repeatMode = getSavedRepeatMode();
  Playlist.PlaybackOrder playbackOrder = getSavedPlaylistMode();
  Playlist currentPlaylist = Audio329055_PlaylistManager.getCurrentPlaylist();
  if (currentPlaylist != null) {
  playlist = currentPlaylist;
  playlist.repeatMode = repeatMode;
  playlist.playbackOrder = playbackOrder;
  updatePlaylist(playlist);
  refreshTrackList();
  updateShuffleIcon(getSavedPlaylistMode());
  updateRepeatIcon(getSavedRepeatMode());
  if (wasPlaying) {
  audioService.setPlaylist(playlist);
  audioService.playerType = 0;
  }
  }
  // Stops the spinner started by expandPlaylist, whether or not the manager returned a playlist.
  hideRefreshMenuItem();
  }
  else if (ACTION_PLAYLIST_SAVED.equals(action)) {
  }
  else if (ACTION_PLAYLIST_ERROR.equals(action)) {
  String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
  if (status != null) {
  // valueOf throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING changes the
  // screen, by stopping the refresh spinner.
  PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
  switch (pstatus) {
  case ERROR_LOADING: {
  break;
  }
  case ERROR_SAVING: {
  break;
  }
  case ERROR_EXPANDING: {
  hideRefreshMenuItem();
  break;
  }
  default:
  break;
  }
  }
  }
 }
 }

 /**
  * Reconciles the cache service's per-URI records with the playlist on a background thread. It
  * clears downloaded flags whose files are gone, starts queued downloads when policy allows, and
  * keeps the play states in step with the player. It returns whether any record changed, so
  * onPostExecute can redraw the list on the UI thread. All state is read through activity, which
  * must be assigned before execute.
  */
 final class PlaylistCacheTask extends AsyncTask {
 Audio329055 activity;
 @Override
 protected final Object doInBackground(Object[] params) {
  Playlist playlist = activity.playlist;
  boolean cacheChanged = false;
  if (playlist != null && activity.cacheService != null) {
  // Storage and download policy are read once per run, so a change during the loop takes effect on
  // the next run.
  boolean storageAvailable = ConnectionPolicy.isStorageAvailable();
  boolean mayDownload = ConnectionPolicy.isDownloadAllowed();
  if (activity.audioService != null) {
  // isPlaying here means the service holds this playlist, not that audio is running. Without a
  // match currItem is the empty item, so current is false for every row.
  boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
  AudioItem currItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
  int n = activity.playlist.size();
  // isCancelled is checked on each item, so cancel(true) from onStop ends the scan early.
  for (int i = 0; i < n && !isCancelled(); ++i) {
  AudioItem item = activity.playlist.getItem(i);
  if (item != null) {
  String uri = item.uri;
  boolean current = item.isSameAs(currItem);
  if (activity.cacheService.contains(uri)) {
  CacheItem cacheItem = activity.cacheService.getItem(uri);
  if (cacheItem.downloaded) {
  // fileExists is false whenever storage is unavailable, so the downloaded flag of every downloaded
  // item is cleared then too, not only when the file is gone.
  boolean fileExists = (storageAvailable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists());
  if (!fileExists) {
  activity.cacheService.setDownloaded(uri, false);
  cacheChanged = true;
  }
  }
  CacheItem.CacheState cacheState = cacheItem.state;
  // A QUEUED record is downloaded only when downloads are allowed and the item is cacheable and
  // not live; otherwise it stays queued for a later run.
  if (mayDownload && cacheState == CacheItem.CacheState.QUEUED) {
  if (item.isCacheable() && !item.type.isLive()) {
  activity.cacheService.download(item.uri, false, false);
  }
  }
  else {
  // A record marked PLAYING or STREAMING is reset to STOPPED unless it belongs to the service's
  // current item in this playlist, for example after playback moved to another track.
  if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
  if (!isPlaying || !current) {
  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
  cacheChanged = true;
  }
  }
  }
  }
  // This runs even when the cache has no record for the URI. The current item is marked STREAMING
  // or PLAYING while the player plays and PAUSED while it is paused; in any other player state
  // continue skips the write.
  if (isPlaying && current) {
  CacheItem.CacheState state;
  if (activity.audioService.isPlaying())
  state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
  else if (activity.audioService.isPaused())
  state = CacheItem.CacheState.PAUSED;
  else
  continue;
  activity.cacheService.setStatus(uri, state);
  cacheChanged = true;
  }
  }
  }
  }
  else {
  // With no bound player, only the file-existence check runs and stored play states are left as
  // they are.
  int n = activity.playlist.size();
  for (int i = 0; i < n && !isCancelled(); ++i) {
  AudioItem item = activity.playlist.getItem(i);
  if (item != null) {
  String uri = item.uri;
  if (activity.cacheService.contains(uri)) {
  CacheItem cacheItem = activity.cacheService.getItem(uri);
  if (cacheItem.downloaded) {
  boolean fileExists = (storageAvailable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists());
  if (!fileExists) {
  activity.cacheService.setDownloaded(uri, false);
  cacheChanged = true;
  }
  }
  }
  }
  }
  }
  }
  // Returned as a Boolean object and unboxed in onPostExecute.
  return cacheChanged;
 }
 @Override
 protected final void onPostExecute(Object result) {
  // Redraws only when some record changed, which avoids rebinding every row after each scan.
  boolean cacheChanged = ((Boolean) result).booleanValue();
  if (!isCancelled() && cacheChanged) {
  if (activity.recyclerView != null) {
  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
  if (adapter != null) {
  adapter.notifyDataSetChanged();
  }
  }
  }
 }
 @Override
 protected final void onCancelled() {
 }
 }

 // Hands a finished track info lookup back to the activity
 static final class LoadCompletedListener implements BackgroundTask.Callback {
 private final Audio329055 activity;
 private final AudioItem item;

 LoadCompletedListener(Audio329055 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
 }

 @Override
 public void onComplete(Object result) {
  // A result that is not a LoadResult, including null, is passed as null, which setTrackInfo
  // handles like the empty result: the item title only, with no stream status.
  activity.showTrackInfo(item, result instanceof LoadResult ? (LoadResult) result : null);
 }
 }

 /**
  * -1 means not chosen; onCreate replaces it with AppLabel's default id, whose text the share
  * actions fall back to.
  */
 int appLabelId = -1;

 /**
  * The sound type (1 ringtone, 2 notification, 3 alarm) and track index awaiting a permission
  * answer, both -1 when nothing waits. The type is also used as the permission request code that
  * onRequestPermissionsResult switches on.
  */
 private int pendingRequestCode = -1;
 private int pendingRequestArg = -1;

 /**
  * Refreshed from PodcastPreferences on each onStart.
  */
 private SourceType playerType = SourceType.STREAM;
 /**
  * Last text passed to setTrackTitle; it is saved in the bundle and put back into the title view
  * by onCreate.
  */
 private String statusText;

 private AudioServiceReceiver audioReceiver;

 private SetRingtoneReceiver ringtoneReceiver;

 private PlaylistManagerReceiver playlistReceiver;

 private Audio329055.PlaylistCacheTask cacheTask;

 /**
  * Set when the activity retains a non-configuration instance and cleared on the next onPause.
  */
 private boolean configRetained;

 /**
  * Inflated by onCreateDialog for the info dialog and filled by onPrepareDialog.
  */
 private View trackInfoView;

 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;
 private MenuItem refreshItem;

 /**
  * Track info dialog contents, filled by setTrackInfo and saved in the bundle, so onPrepareDialog
  * can refill a rebuilt dialog.
  */
 int trackInfoScrollY;
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;

 /**
  * showingTrackInfo is true while the info dialog is up; pendingItem is the track whose info is
  * being fetched, and pendingTask its loader, cancelled by the progress dialog's cancel or by
  * onDestroy.
  */
 boolean showingTrackInfo;
 AudioItem pendingItem;
 BackgroundTask pendingTask;
 /**
  * volatile, so a value written on another thread is seen by the UI thread; only a live URI
  * different from it is fetched from its status page.
  */
 volatile String lastBadStatusUrl;
 /**
  * autoplayPending is true only on a fresh launch, until refreshTrackList or the service
  * connection starts or declines the first track.
  */
 private boolean needRefreshAction;
 private boolean startSpinnerWhenReady;
 private boolean playlistExpandable;
 private boolean autoplayPending;

 /**
  * Replaced by applyThemeColors at the end of onCreate and again whenever a toolbar swatch
  * arrives.
  */
 private int accentColor = -536870913;
 private int tintColor = -536870913;
 private int toolbarColor;

 /**
  * This screen's playlist; the service may hold another one, and matches compares the two
  * throughout.
  */
 private Playlist playlist;
 private CacheTask cache;

 /**
  * bindRequested stops a second bindService between onStart and the connection callback; onStop
  * clears both flags after unbinding.
  */
 private boolean serviceBound = false;
 private boolean bindRequested = false;

 private AudioService audioService;
 private SeekBar seekBar;
 private TextView currentTimeView;
 private TextView totalTimeView;
 private TextView titleView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 /**
  * Next visibility phase for the blinker's runnable.
  */
 private boolean blinkVisible = false;

 /**
  * One Toast is reused, so a new message replaces the one on screen instead of queuing behind it.
  */
 private Toast toast = null;

 /**
  * Gate the context menu entries and whether share appears as a toolbar action.
  */
 private boolean ringtoneMenuEnabled = true;
 private boolean notificationMenuEnabled = true;
 private boolean alarmMenuEnabled = true;
 private boolean shareMenuEnabled = true;
 private boolean shareShownAsAction = true;

 /**
  * Created with the activity on the UI thread, so runnables posted to it run there.
  */
 private final Handler handler = new Handler();
 private int rotation = -1;

 // Cache service
 private boolean cacheBound = false;
 private AudioCacheService cacheService;

 /**
  * On connect the service is taken from the BinderWrapper, and the seek bar and blinker are
  * synced. The playlists are then reconciled: if the service already holds a matching non-empty
  * playlist, this screen adopts the service's own object; otherwise the service is given this
  * screen's playlist.
  */
 private ServiceConnection playerConnection = new ServiceConnection() {
 @Override
 public final void onServiceConnected(ComponentName name, IBinder binder) {
  audioService = (AudioService) ((BinderWrapper) binder).serviceRef.get();
  serviceBound = true;

  updateSeekBar();

  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
  blinker.stop();

  if (playlist != null && audioService != null) {
  Playlist servicePlaylist = audioService.getPlaylist();
  if (servicePlaylist != null && servicePlaylist.size() != 0) {
  boolean sameAs = playlist.matches(servicePlaylist);
  if (sameAs) {
  // After this assignment both sides share one Playlist object, so a change of index or mode by
  // either is seen by the other.
  playlist = servicePlaylist;
  audioService.playerType = 0;
  audioService.setRestoring(false);
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  if (adapter != null)
  adapter.setPlaylist(servicePlaylist);
  }
  }
  else {
  // A service with no playlist or an empty one is given this screen's playlist.
  audioService.setPlaylist(playlist);
  audioService.playerType = 0;
  audioService.setRestoring(false);
  }
  // The pending first-launch autoplay runs here when the service connects after the playlist is
  // ready, under the same rule as in refreshTrackList.
  if (autoplayPending) {
  if (audioService.isStopped() ||
  (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
  playTrack(0);
  autoplayPending = false;
  }
  }

  // Icons follow the saved modes, not the service's playlist, so the toolbar matches what
  // getSavedPlaylistMode and getSavedRepeatMode report.
  updateShuffleIcon(getSavedPlaylistMode());
  updateRepeatIcon(getSavedRepeatMode());
 }

 @Override
 public final void onServiceDisconnected(ComponentName name) {
  // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
  serviceBound = false;
 }

 };

 private ServiceConnection cacheConnection = new ServiceConnection() {
 @Override
 public final void onServiceConnected(ComponentName name, IBinder binder) {
  cacheService = (AudioCacheService) ((BinderWrapper) binder).serviceRef.get();
  cacheBound = true;
  // Each screen asks the cache service for its own named cache file.
  cacheService.requestCache("Audio329055_cache.dat");
 }

 @Override
 public final void onServiceDisconnected(ComponentName name) {
  cacheBound = false;
  cache = null;
 }

 };

 /**
  * Sets a track as ringtone (1), notification (2) or alarm (3) once WRITE_EXTERNAL_STORAGE is
  * granted. Without the grant it records type and index, explains first when Android asks for a
  * rationale, and requests the permission; onRequestPermissionsResult then finishes the job. With
  * the grant it calls setAsSound directly, so type 2 for track 5 gives setAsSound(5,
  * TYPE_NOTIFICATION), and then clears the pending pair.
  */
 private void setAsSoundWithPermission(final int ringtoneType, final int trackIndex) {
 pendingRequestCode = ringtoneType;
 pendingRequestArg = trackIndex;
 if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
 if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
  showConfirmDialog(
  getString(R.string.file_save_permission_request),
  new DialogInterface.OnClickListener() {
  @Override
  public final void onClick(DialogInterface dialog, int button) {
  switch (button) {
  case DialogInterface.BUTTON_POSITIVE:
  ActivityCompat.requestPermissions(Audio329055.this,
  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
  pendingRequestCode);
  break;
  case DialogInterface.BUTTON_NEGATIVE:
  default:
  
  // Declining clears the pending pair, so a later permission or settings result does not act on
  // it.
  pendingRequestCode = -1;
  pendingRequestArg = -1;
  break;
  } // end switch
  }
  },
  new DialogInterface.OnCancelListener() {
  @Override
  public final void onCancel(DialogInterface dialog) {
  
  pendingRequestCode = -1;
  pendingRequestArg = -1;
  }
  }
  );
 }
 else {
  ActivityCompat.requestPermissions(this,
  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
  pendingRequestCode);
 }
 // Returns with the pair still set, because the permission callback reads pendingRequestArg.
 return;
 }

 // A type outside 1 to 3 sets nothing but still clears the pair.
 switch (ringtoneType) {
 case 1:
 setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
 break;
 case 2:
 setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
 break;
 case 3:
 setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
 break;
 }

 pendingRequestCode = -1;
 pendingRequestArg = -1;
 }

 // Timer and tasks: blinks the elapsed time while playback is paused
 private ProgressTicker blinker = new ProgressTicker(new Runnable() {
 @Override
 public final void run() {
  if (currentTimeView != null) {
  // Each tick flips the time view between visible and invisible; the interval is set by
  // ProgressTicker.
  currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
  blinkVisible = !blinkVisible;
  }
 }
 }
);

 /**
  * Polls the service position once a second and reposts itself only while the service plays, so
  * the loop ends by itself on pause or stop; updateSeekBar starts it. A position of -1 shows 0:00.
  */
 private Runnable progressUpdater = new Runnable() {
 @Override
 public final void run() {
  if (audioService != null && seekBar != null) {
  int position = audioService.getPosition();
  if (position != -1) {
  seekBar.setProgress(position);
  setCurrentTimeText(TimeFormat.format(position));
  }
  else {
  seekBar.setProgress(position);
  setCurrentTimeText("0:00");
  }
  if (audioService.isPlaying()) {
  seekBar.postDelayed(this, 1000L);
  }
 }
 }
 };

 /**
  * Builds "title (artist, album, year)" from whichever parts are non-empty and appends the URI for
  * a remote item. Without a title it uses the URI alone, and the result is always wrapped in the
  * listening_to string. For example, title "Song", no artist, album "LP" and year "1999" give
  * "Song (LP, 1999)". A null item, or one with neither title nor URI, wraps an empty string.
  */
 private String getNowPlayingText(AudioItem item) {
 String nowPlaying = "";
 if (item != null) {
  String title = item.title;
  if (title != null && title.length() > 0) {
  String artist = item.artist;
  String album = item.album;
  String year = item.year;
  boolean hasArtist = (artist != null && artist.length() > 0);
  boolean hasAlbum = (album != null && album.length() > 0);
  boolean hasYear = (year != null && year.length() > 0);
  if (hasArtist || hasAlbum || hasYear) {
  title += " (";
  if (hasArtist) {
  title += artist;
  if (hasAlbum) {
  title += ", " + album;
  }
  if (hasYear) {
  title += ", " + year;
  }
  }
  else if (hasAlbum) {
  title += album;
  if (hasYear) {
  title += ", " + year;
  }
  }
  else if (hasYear) {
  title += year;
  }
  title += ")";
  }
  if (item.isRemote()) {
  if (title.length() > 0) {
  title += " ";
  }
  title += item.uri;
  }
  nowPlaying = title;
  }
  else {
  String uri = item.uri;
  if (uri != null && uri.length() > 0)
  nowPlaying = item.uri;
 }
 }
 return getString(R.string.listening_to, nowPlaying);
 }

 /**
  * Empty or null messages are ignored; the shared Toast is created on first use.
  */
 private void showToast(String message) {
 if (message != null && message.length() > 0) {
  if (toast == null) {
  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
  }
  if (toast != null) {
  toast.setText(message);
  toast.show();
  }
 }
 }

 /**
  * Applies the order to this playlist and to the service's, which may be a different object or the
  * same one. When shuffling, the service's list is shuffled only if its order differs from this
  * playlist's, so a shared object is not shuffled twice. The mode name is then saved and the toast
  * shown.
  */
 private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
 if (playlist != null) {
  playlist.playbackOrder = order;
  if (order == Playlist.PlaybackOrder.SHUFFLE)
  playlist.shuffle();
 }
 Playlist servicePlaylist = null;
 if (audioService != null)
  servicePlaylist = audioService.getPlaylist();
 if (servicePlaylist != null) {
  servicePlaylist.playbackOrder = order;
  if (order == Playlist.PlaybackOrder.SHUFFLE) {
  boolean shuffleServicePlaylist = true;
  if (playlist != null) {
  boolean sameOrder = servicePlaylist.hasSameOrder(playlist);
  if (sameOrder)
  shuffleServicePlaylist = false;
  }
  if (shuffleServicePlaylist)
  servicePlaylist.shuffle();
  }
 }
 updateShuffleIcon(order);
 SharedPreferences prefs = getSettingsPrefs();
 if (prefs != null) {
  SharedPreferences.Editor editor = prefs.edit();
  if (editor != null) {
  editor.putString(PLAYLIST_MODE_PREFS_KEY, order.name());
  // commit writes to disk before returning, so the saved value is in place for the next read.
  editor.commit();
  }
 }
 if (message != null && message.length() > 0)
  showToast(message);
 }

 /**
  * Pushes the repeat mode to the service and this playlist, updates the icon, saves the mode name
  * and shows the message.
  */
 private void setRepeatMode(Playlist.RepeatMode mode, String message) {
 if (audioService != null)
  audioService.setRepeatMode(mode);
 if (playlist != null)
  playlist.repeatMode = mode;
 updateRepeatIcon(mode);
 SharedPreferences prefs = getSettingsPrefs();
 if (prefs != null) {
  SharedPreferences.Editor editor = prefs.edit();
  if (editor != null) {
  editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
  editor.commit();
  }
 }
 if (message != null && message.length() > 0)
  showToast(message);
 }

 /**
  * Shuffle on keeps the current drawable with the accent tint; off restores the shuffle drawable
  * with the dimmed tint.
  */
 private void updateShuffleIcon(Playlist.PlaybackOrder order) {
 ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
 if (indicator != null) {
  if (order == Playlist.PlaybackOrder.SHUFFLE) {
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }
  else {
  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
  indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }
 }
}

 /**
  * OFF and any other mode show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in
  * accent, and ALL_TRACKS the plain icon in accent.
  */
 private void updateRepeatIcon(Playlist.RepeatMode mode) {
 ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
 if (indicator != null) {
  switch (mode) {
  case OFF: {
  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
  indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  break;
  }
  case ONE_TRACK: {
  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  break;
  }
  case ALL_TRACKS: {
  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
  indicator.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  break;
  }
  default: {
  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
  indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  break;
  }
  }
 }
}

 /**
  * The same click listener serves OK and Cancel, so it must switch on the button id; back or an
  * outside tap goes to cancelListener.
  */
 private void showConfirmDialog(String message,
 DialogInterface.OnClickListener okListener,
 DialogInterface.OnCancelListener cancelListener)
 {
 new AlertDialog.Builder(this).setMessage(message)
  .setPositiveButton(android.R.string.ok, okListener)
  .setNegativeButton(android.R.string.cancel, okListener)
  .setOnCancelListener(cancelListener)
  .create()
  .show();
}

 /**
  * False when either side is missing; otherwise the answer is playlist.matches on the service's
  * playlist.
  */
 private boolean isPlayingThisPlaylist() {
 boolean isThisPlaylist = false;
 if (audioService != null && playlist != null) {
  Playlist servicePlaylist = audioService.getPlaylist();
  isThisPlaylist = playlist.matches(servicePlaylist);
 }
 return isThisPlaylist;
}

 /**
  * Looks the bar up again on each call, since onStop drops it. It stays disabled unless the
  * service plays this playlist. Otherwise it takes the track's duration as its max, shows position
  * and duration (0:00 for -1), starts progressUpdater while playing and installs a new change
  * listener.
  */
 private void updateSeekBar() {
 seekBar = (SeekBar) findViewById(R.id.seekbar);
 if (seekBar == null)
  return;
 if (audioService == null || !isPlayingThisPlaylist()) {
  seekBar.setEnabled(false);
  return;
 }
 seekBar.setEnabled(true);
 if (audioService.hasTrack()) {
  seekBar.setMax(audioService.getDuration());
  // The title is pulled from the service only when titleView has been dropped, which happens in
  // onStop and playTrack.
  if (titleView == null) {
  setTrackTitle(audioService.getNowPlayingTitle());
  }
  int position = audioService.getPosition();
  if (position != -1) {
  seekBar.setProgress(position);
  setCurrentTimeText(TimeFormat.format(position));
  }
  else {
  seekBar.setProgress(0);
  setCurrentTimeText("0:00");
  }
  int duration = audioService.getDuration();
  if (duration != -1)
  setTotalTimeText(TimeFormat.format(duration));
  else
  setTotalTimeText("0:00");
  if (audioService.isPlaying()) {
  seekBar.postDelayed(progressUpdater, 1000L);
  }
 }
 else {
  seekBar.setProgress(0);
 }
 seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
 // audioService is known to be non-null here because of the early return above.
 updatePlayPauseButtons(audioService.isPlaying());
}

 /**
  * Pause shows only while playing this playlist; in every case exactly one of the two buttons is
  * visible when both exist.
  */
 private void updatePlayPauseButtons(boolean isPlaying) {
 boolean showPause = (isPlaying && isPlayingThisPlaylist());
 if (playButton == null)
  playButton = (ImageButton) findViewById(R.id.play);
 if (playButton != null) {
  if (showPause)
  playButton.setVisibility(View.GONE);
  else
  playButton.setVisibility(View.VISIBLE);
 }
 if (pauseButton == null)
  pauseButton = (ImageButton) findViewById(R.id.pause);
 if (pauseButton != null) {
  if (showPause)
  pauseButton.setVisibility(View.VISIBLE);
  else
  pauseButton.setVisibility(View.GONE);
 }
}

 /**
  * A named file, unlike the activity-private preferences that savePlaybackState writes.
  */
 private SharedPreferences getSettingsPrefs() {
 return getSharedPreferences("com.cytatec.myapp.AudioActivity",
 Context.MODE_PRIVATE);
}

 /**
  * Defaults to OFF when nothing is stored. Because valueOf either returns a constant or throws,
  * the fallback chain below runs only if prefs is null.
  */
 private Playlist.RepeatMode getSavedRepeatMode() {
 Playlist.RepeatMode mode = null;
 SharedPreferences prefs = getSettingsPrefs();
 if (prefs != null) {
  mode = Playlist.RepeatMode.valueOf(
  prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name()));
 }
 if (mode == null) {
  if (playlist != null) {
  mode = playlist.repeatMode;
  }
  else if (audioService != null) {
  mode = audioService.getRepeatMode();
  }
  else {
  mode = Playlist.RepeatMode.OFF;
 }
 }
 return mode;
}

 /**
  * Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL.
  */
 private Playlist.PlaybackOrder getSavedPlaylistMode() {
 Playlist.PlaybackOrder order = null;
 SharedPreferences prefs = getSettingsPrefs();
 if (prefs != null) {
  order = Playlist.PlaybackOrder.valueOf(
  prefs.getString(PLAYLIST_MODE_PREFS_KEY, Playlist.PlaybackOrder.SEQUENTIAL.name()));
 }
 if (order == null) {
  if (playlist != null) {
  order = playlist.playbackOrder;
  }
  else if (audioService != null) {
  order = audioService.getPlaybackOrder();
  }
  else {
  order = Playlist.PlaybackOrder.SEQUENTIAL;
 }
 }
 return order;
}

 /**
  * Play hands this playlist to the service and starts the play action at the current index. Pause
  * and stop only send actions, and all three do nothing while the service is unbound. Prev and
  * next go through the service only when it plays this playlist; otherwise they move this
  * playlist's cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
  * then OFF.
  */
 @Override
 public void onClick(View v) {
 if (v != null) {
  int viewId = v.getId();
  if (viewId == R.id.play) {
  if (audioService != null) {
  // setPlaylist comes before the intent, so the service plays this list even if it held another.
  audioService.setPlaylist(playlist);
  audioService.playerType = 0;
  Intent intent = new Intent(audioService.getPlayAction(), null,
  this, audioService.getClass());
  intent.putExtra(EXTRA_AUDIO_TRACK_INDEX,
  playlist != null ? playlist.getCurrentIndex() : 0);
  intent.putExtra(EXTRA_AUDIO_PLAYER_TYPE, 0);
  startService(intent);
  getEventName();
  getActivityTitleForAnalytics();
  return;
  }
  }
  else if (viewId == R.id.pause) {
  if (audioService != null) {
  Intent intent = new Intent(audioService.getPauseAction(), null,
  this, audioService.getClass());
  startService(intent);
  return;
  }
  }
  else if (viewId == R.id.stop) {
  if (audioService != null) {
  Intent intent = new Intent(audioService.getStopAction(), null,
  this, audioService.getClass());
  startService(intent);
  return;
  }
  }
  else if (viewId == R.id.prev) {
  if (isPlayingThisPlaylist()) {
  Intent intent = new Intent(audioService.getPrevAction(), null,
  this, audioService.getClass());
  startService(intent);
  }
  else {
  if (playlist != null) {
  playlist.previous();
  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  if (adapter != null) {
  adapter.notifyDataSetChanged();
  }
  }
  else {
  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }
  }
  return;
  }
  else if (viewId == R.id.next) {
  if (isPlayingThisPlaylist()) {
  Intent intent = new Intent(audioService.getNextAction(), null,
  this, audioService.getClass());
  startService(intent);
  }
  else {
  if (playlist != null) {
  playlist.advance(Playlist.AdvanceReason.MANUAL);
  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  if (adapter != null) {
  adapter.notifyDataSetChanged();
  }
  }
  else {
  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }
  }
  return;
  }
  else if (viewId == R.id.indicator_shuffle) {
  // The toggle reads the saved preference, so it stays in step with the icon and the options menu
  // checks.
  Playlist.PlaybackOrder order = getSavedPlaylistMode();
  if (order == Playlist.PlaybackOrder.SEQUENTIAL)
  setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
  else
  setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
  }
  else if (viewId == R.id.indicator_repeat) {
  Playlist.RepeatMode mode = getSavedRepeatMode();
  switch (mode) {
  case OFF:
  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
  break;

  case ONE_TRACK:
  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
  break;

  case ALL_TRACKS:
  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
  break;

  default:
  break;
  }
 }
 } // end if non-null view
}

 /**
  * The item id carries the track index and the group id the action; groups 1, 2, 3, 4 and 6 match
  * the entries added by onCreateTrackContextMenu. Groups 11 and 12 download, 13 cancels a
  * download, 19 deletes the cached file, 14 and 15 play, 16 pauses, 17 stops and 18 restarts from
  * zero. A case that breaks out of the switch still returns true.
  */
 @Override
 public boolean onContextItemSelected(MenuItem item) {
 int itemId = item.getItemId();
 // -1 cannot be a track index, so such items go to the superclass.
 if (itemId == -1)
  return super.onContextItemSelected(item);
 int groupId = item.getGroupId();
 switch (groupId) {
 case 1: {
  if (ringtoneMenuEnabled) {
  // When system settings are writable it goes straight to the storage permission step, for example
  // setAsSoundWithPermission(1, 3) for track 3. Otherwise it asks for write-settings access first,
  // and the answer returns through onActivityResult with code 50.
  if (canWriteSettings()) {
  setAsSoundWithPermission(1, itemId);
  }
  else {
  requestWriteSettingsForSound(1, itemId);
  }
  return true;
  }
  break;
 }
    
 case 2: {
  if (notificationMenuEnabled) {
  if (canWriteSettings()) {
  setAsSoundWithPermission(2, itemId);
  }
  else {
  requestWriteSettingsForSound(2, itemId);
  }
  return true;
  }
  break;
 }
  
 case 3: {
  if (alarmMenuEnabled) {
  if (canWriteSettings()) {
  setAsSoundWithPermission(3, itemId);
  }
  else {
  requestWriteSettingsForSound(3, itemId);
  }
  return true;
 }
 break;
 }
 case 4: {
  // The share text comes from the selected row, not from what the service is playing.
  Intent intent = null;
  if (shareMenuEnabled) {
  if (playlist != null) {
  AudioItem currItem = playlist.getItem(itemId);
  if (currItem != null) {
  String nowPlaying = getNowPlayingText(currItem);
  if (nowPlaying.length() == 0)
  nowPlaying = getString(R.string.listening_to, AppLabel.getText(this, appLabelId));
  intent = new Intent(Intent.ACTION_SEND);
  intent.setType("text/plain");
  intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
  }
  else {
  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
  }
  }
  else {
  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }
  if (intent != null) {
  startActivity(intent);
  return true;
  }
 }
 break;
 }
 case 6: {
  if (playlist != null) {
  AudioItem currItem = playlist.getItem(itemId);
  if (currItem != null) {
  currItem.type.isLive();
  // pendingItem is set before showDialog, because onPrepareDialog reads it to choose and start the
  // loader.
  pendingItem = currItem;
  showDialog(DIALOG_GETTING_TRACK_INFO);
  }
 }
 return true;
 }
 case 11: {
  if (playlist != null) {
  AudioItem currItem = playlist.getItem(itemId);
  // Only cacheable, non-live items are downloaded. When the cache service is not bound, an intent
  // to AudioCacheService carries the request, with the AUTOPLAY extra true here and false in group
  // 12.
  if (currItem != null && currItem.isCacheable()) {
  if (!currItem.type.isLive()) {
  if (cacheService != null) {
  cacheService.download(currItem.uri, false, true);
  }
  else {
  Intent intent = new Intent(ACTION_DOWNLOAD, null,
  getApplicationContext(), AudioCacheService.class);
  intent.putExtra("com.cytatec.myapp.extra.FROM_URI", currItem.uri);
  intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", true);
  startService(intent);
  }
  getEventName();
  getActivityTitleForAnalytics();
  return true;
  }
 }
 }
 break;
 }
 case 12: {
  if (playlist != null) {
  AudioItem currItem = playlist.getItem(itemId);
  if (currItem != null && currItem.isCacheable()) {
  if (!currItem.type.isLive()) {
  if (cacheService != null) {
  cacheService.download(currItem.uri, false, false);
  }
  else {
  Intent intent = new Intent(ACTION_DOWNLOAD, null,
  getApplicationContext(), AudioCacheService.class);
  intent.putExtra("com.cytatec.myapp.extra.FROM_URI", currItem.uri);
  intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", false);
  startService(intent);
  }
  return true;
  }
 }
 }
 break;
 }
 case 13: {
  if (playlist != null && cacheService != null) {
  AudioItem currItem = playlist.getItem(itemId);
  if (currItem != null) {
  // Cancelling needs the bound cache service and has no intent fallback.
  cacheService.cancelDownload(currItem.uri);
  return true;
 }
 }
 break;
 }
 case 19: {
  if (playlist != null) {
  AudioItem currItem = playlist.getItem(itemId);
  if (currItem != null) {
  if (cacheService != null) {
  cacheService.deleteFile(currItem.uri);
  }
  else {
  Intent intent = new Intent(ACTION_DELETE, null,
  getApplicationContext(), AudioCacheService.class);
  intent.putExtra("com.cytatec.myapp.extra.FROM_URI", currItem.uri);
  startService(intent);
 }
 return true;
 }
 }
 break;
 }
 case 14:
 case 15: {
  playTrack(itemId);
 getEventName();
 getActivityTitleForAnalytics();
 return true;
 }
 case 16: {
  if (audioService != null && playlist != null) {
  // Pause, and stop below, act only when the row is the service's current track in this playlist.
  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
  if (isCurrentTrack) {
  audioService.playerType = 0;
  audioService.setRestoring(false);
  Intent intent = new Intent(audioService.getPauseAction(), null,
  this, audioService.getClass());
  startService(intent);
  return true;
  }
 }
 break;
 }
 case 17: {
  if (audioService != null && playlist != null) {
  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
  if (isCurrentTrack) {
  audioService.playerType = 0;
  audioService.setRestoring(false);
  Intent intent = new Intent(audioService.getStopAction(), null,
  this, audioService.getClass());
  startService(intent);
  return true;
  }
 }
 break;
 }
 case 18: {
  if (audioService != null && playlist != null) {
  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
  boolean progressCleared = false;
  if (isCurrentTrack) {
  audioService.playerType = 0;
  audioService.setRestoring(false);
  // The current track seeks to 0 and its stored progress is cleared. Another row only has its
  // stored progress cleared, which needs the bound cache service.
  audioService.seekTo(0);
  if (cacheService != null) {
  cacheService.setProgress(playlist.getTrackUri(itemId), 0);
  }
  progressCleared = true;
  }
  else {
  if (cacheService != null) {
  cacheService.setProgress(playlist.getTrackUri(itemId), 0);
  progressCleared = true;
  }
  }
  if (progressCleared) {
  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  if (adapter != null) {
  adapter.notifyDataSetChanged();
  return true;
 }
 }
 }
 break;
 }
 default:
  return super.onContextItemSelected(item);
 } // end switch id
 // Every group case that breaks out of the switch lands here and reports the item handled.
 return true;
}

 /**
  * The item id of each entry is the track index, which onContextItemSelected reads back. An
  * invalid index gives an empty menu, and the ringtone entry appears only on a device with a phone
  * radio.
  */
 @Override
 public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
 if (playlist != null && playlist.isValidIndex(trackIndex)) {
  AudioItem item = playlist.getItem(trackIndex);
  if (item != null) {
  menu.setHeaderTitle(item.title);
  menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
  }
  else {
  menu.setHeaderTitle(R.string.audio_context_menu_title);
  }
  if (ringtoneMenuEnabled && hasCellularRadio()) {
  menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
  }
  if (notificationMenuEnabled) {
  menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
  }
  if (alarmMenuEnabled) {
  menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
  }
  if (shareMenuEnabled) {
  menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
  }
 }
}

 @Override
 protected String getActivityTitleForAnalytics() {
 return getString(R.string.Audio329055_activity_title);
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
 return getResources().getStringArray(R.array.activity_000_classes);
}

 @Override
 protected boolean isDetailActivity() {
 return false;
}

 /**
  * Asks the shared FeatureChecker whether the "material" feature is supported.
  */
 @Override
 protected boolean isParentReachable() {
 return parentChecker.isSupported(this, "material");
}

 @Override
 protected boolean isToolbarEnabled() {
 return true;
}

 @Override
 public void onBackPressed() {
 super.onBackPressed();
}

 /**
  * Inflates the controls stub, wires the buttons and list, and restores saved dialog and menu
  * state. It then either waits for a manager request already running, requests a load of the saved
  * playlist, or builds the playlist from resources at once. Last come the ad, the display rotation
  * and the theme colors.
  */
 @Override
 public void onCreate(Bundle savedInstanceState) {
 super.onCreate(savedInstanceState);
 setToolbarTitle(R.string.Audio329055_activity_title);
 
 ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
 if (stub != null) {
  stub.setLayoutResource(R.layout.music_controls);
  // NO_ID leaves the inflated root with the id from its own layout instead of the stub's.
  stub.setInflatedId(View.NO_ID);
  View inflated = stub.inflate();
  if (inflated == null) {
  stub.setVisibility(View.GONE);
 }
}

 if (playButton == null)
  playButton = (ImageButton) findViewById(R.id.play);
 if (playButton != null)
  playButton.setOnClickListener(this);
 if (pauseButton == null)
  pauseButton = (ImageButton) findViewById(R.id.pause);
 if (pauseButton != null)
  pauseButton.setOnClickListener(this);
 ImageButton button;
 button = (ImageButton) findViewById(R.id.prev);
 if (button != null)
  button.setOnClickListener(this);
 button = (ImageButton) findViewById(R.id.next);
 if (button != null)
  button.setOnClickListener(this);
 button = (ImageButton) findViewById(R.id.indicator_shuffle);
 if (button != null)
  button.setOnClickListener(this);
 button = (ImageButton) findViewById(R.id.indicator_repeat);
 if (button != null)
  button.setOnClickListener(this);

 recyclerView = (RecyclerView) findViewById(R.id.recycler);
 // The layout must provide R.id.recycler, since recyclerView is used without null checks later.
 recyclerView.setHasFixedSize(true);
 layoutManager = new LinearLayoutManager(this);
 recyclerView.setLayoutManager(layoutManager);

 if(appLabelId == -1)appLabelId = AppLabel.getDefaultId(this);

 boolean isGettingTrackInfo = false;
 if (savedInstanceState != null) {
  showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_KEY);
  lastBadStatusUrl = savedInstanceState.getString(LAST_BAD_HTML_STATE_KEY);
  pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_STATE_KEY);
  // A saved pendingItem means a track info fetch was under way; the restored progress dialog
  // starts it again through onPrepareDialog.
  isGettingTrackInfo = (pendingItem != null);
  trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_KEY);
  trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_KEY);
  trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_KEY);
  trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE_KEY);
  trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_KEY);
  trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE_KEY);
  trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE_KEY, 0);
  statusText = savedInstanceState.getString(STATUS_TEXT_STATE_KEY);
  if (statusText != null)
  setTrackTitle(statusText);
  startSpinnerWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_STATE_KEY);
  needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
  playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
 }

 // Autoplay only on a fresh launch, so recreation after a rotation does not restart playback.
 autoplayPending = (savedInstanceState == null);

 // While the manager is already loading or expanding, no new request is sent and the result
 // arrives through PlaylistManagerReceiver. Otherwise an expandable playlist is loaded from its
 // JSON file under a maximum age, and any other playlist is built at once from the resource
 // arrays.
 if (!Audio329055_PlaylistManager.isLoadingOrExpanding(this)) {
  playlistExpandable = Playlist.isExpandable(this,
  R.array.Audio329055_track_types,
  R.array.Audio329055_track_files);
  if (playlistExpandable) {
  long maxAgeMillisecs = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
  needRefreshAction = true;
  if (showingTrackInfo || (savedInstanceState != null && isGettingTrackInfo))
  maxAgeMillisecs = 0;
  loadPlaylistFile(maxAgeMillisecs);
  }
  else {
  Playlist.Builder builder = new Playlist.Builder(this);
  builder.name = "Audio329055/playlist_806936_702461_329055";
  Playlist.Builder resourceBuilder = builder.fromResources(this,
  R.array.Audio329055_track_files,
  R.array.Audio329055_track_titles,
  R.array.Audio329055_track_descriptions,
  R.array.Audio329055_track_types);
  resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
  resourceBuilder.playbackOrder = getSavedPlaylistMode();
  resourceBuilder.repeatMode = getSavedRepeatMode();
  resourceBuilder.activityClassName = getClass().getName();
  playlist = resourceBuilder.build();
  refreshTrackList();
}
}
 else {
  if (savedInstanceState == null) {
  playlistExpandable = Playlist.isExpandable(this,
  R.array.Audio329055_track_types,
  R.array.Audio329055_track_files);
  // needRefreshAction is decided here only on a fresh launch; after recreation it comes from the
  // bundle.
  needRefreshAction = playlistExpandable;
 }
 // If an expansion is still running, the refresh spinner is armed again.
 if (Audio329055_PlaylistManager.isExpanding(this)) {
  showRefreshMenuItem();
 }
}

 // Allow volume rocker to control volume while activity visible
 setVolumeControlStream(AudioManager.STREAM_MUSIC);

 AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
 Display display = wm.getDefaultDisplay();
 if (display != null) {
  rotation = display.getRotation();
 }

 // -1 means no toolbar swatch yet, so the accent is taken from the toolbar theme.
 applyThemeColors(-1);
}

 /**
  * The progress dialog is cancellable with back. Cancelling kills the pending task, clears the
  * item and removes the dialog, so it is built fresh next time. The info dialog keeps its inflated
  * view in trackInfoView for onPrepareDialog, and both OK and cancel clear showingTrackInfo, so a
  * recreated screen does not reopen it.
  */
 @Override
 protected Dialog onCreateDialog(int id) {
 ProgressDialog progress;
 switch (id) {
 case DIALOG_GETTING_TRACK_INFO:
  progress = new ProgressDialog(this);
  progress.setMessage(getString(R.string.getting_track_info));
  progress.setIndeterminate(true);
  progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
  @Override
  public final void onCancel(DialogInterface dialog) {
  // Cleanup runs only when a task exists; a cancel before any task was assigned leaves pendingItem
  // as it was.
  if (pendingTask != null) {
  pendingTask.cancel(true);
  pendingTask = null;
  pendingItem = null;
  removeDialog(DIALOG_GETTING_TRACK_INFO);
  }
  }
 }
);
 return progress;

 case DIALOG_TRACK_INFO:
  trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
  return new AlertDialog.Builder(this).setCancelable(true)
  .setView(trackInfoView)
  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  @Override
   public final void onClick(DialogInterface dialog, int which) {
   showingTrackInfo = false;
   }
 })
 .setOnCancelListener(new DialogInterface.OnCancelListener() {
  @Override
   public final void onCancel(DialogInterface dialog) {
   showingTrackInfo = false;
   }
 })
 .create();
 }
  return super.onCreateDialog(id);
}

 /**
  * Share becomes a toolbar action when enabled. Refresh is kept only when needRefreshAction is
  * set, and if an expansion began before the menu existed, its spinner is shown now.
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
 MenuInflater inflater = getMenuInflater();
 inflater.inflate(R.menu.audio_list_options_menu, menu);
 MenuItem item;
 if (shareShownAsAction) {
  item = menu.findItem(R.id.share);
  if (item != null) {
  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  if (item != null) {
  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  item.setIcon(R.drawable.ic_share_black_24dp);
  }
 }
}
 else {
  menu.removeItem(R.id.share);
}
 if (needRefreshAction) {
  refreshItem = menu.findItem(R.id.refresh);
  // refreshItem now exists, so showRefreshMenuItem expands it and clears startSpinnerWhenReady.
  if (startSpinnerWhenReady)
  showRefreshMenuItem();
}
 else {
  refreshItem = null;
  menu.removeItem(R.id.refresh);
}
 return super.onCreateOptionsMenu(inflater, menu, false);
}

 @Override
 public void onDelayedAdLoad() {
 super.onDelayedAdLoad();
 AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

 /**
  * Cancels any pending info fetch and drops references held by this screen.
  */
 @Override
 protected void onDestroy() {
 super.onDestroy();
 if (pendingTask != null) {
  pendingTask.cancel(true);
  pendingTask = null;
}
 pendingItem = null;
 audioService = null;
 // The blinker holds this screen's views, so it ends with the screen.
 if (blinker != null)
  blinker.stop();
}

 /**
  * Refresh saves the scroll position and playback state, then expands again. Shuffle items leave
  * handled false, so the superclass also sees them, while the repeat items count as handled only
  * with a playlist. Share builds its text from the service's current track when it has one, else
  * from this playlist's current item, else from the app label.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
 int itemId = item.getItemId();
 boolean handled = false;

 switch (itemId) {
 case R.id.refresh:
  // Saved first, so the scroll position and track survive the rebuilt list.
  savePlaybackState();
  expandPlaylist();
  handled = true;
 getEventName();
 getActivityTitleForAnalytics();
  break;

 case R.id.goto_current_track:
  handled = false;
  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
  handled = true;
 break;

 case R.id.shuffle_mode_on:
  handled = false;
  setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
  break;

 case R.id.shuffle_mode_off:
  handled = false;
  setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
  break;

 case R.id.repeat_mode_all:
  if (playlist != null) {
  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
  handled = true;
 }
 break;

 case R.id.repeat_mode_single:
  if (playlist != null) {
  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
  handled = true;
 }
 break;

 case R.id.repeat_mode_off:
  if (playlist != null) {
  setRepeatMode(Playlist.RepeatMode.OFF, null);
  handled = true;
 }
 break;

 case R.id.stop:
  if (audioService != null) {
  Intent intent = new Intent(audioService.getStopAction(), null,
  this, audioService.getClass());
  startService(intent);
 }
 handled = true;
 break;

 case R.id.share:
  String nowPlaying = "";
  if (audioService != null && audioService.hasTrack()) {
  String title = audioService.getNowPlayingTitle();
  // The no-track placeholder is not shared. For a remote item the URI follows after a space, for
  // example "listening_to(Song) uri".
  if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
  nowPlaying = getString(R.string.listening_to, title);
  AudioItem currItem = audioService.getCurrentItem();
  if (currItem != null && currItem.isRemote()) {
  if (nowPlaying.length() > 0)
   nowPlaying += " ";
  nowPlaying += currItem.uri;
 }
 }
 else if (playlist != null && playlist.getCurrentIndex() != -1) {
  AudioItem currItem = playlist.getCurrentItem();
  nowPlaying = getNowPlayingText(currItem);
 }
 if (nowPlaying.length() == 0)
  nowPlaying = getString(R.string.listening_to, AppLabel.getText(this, appLabelId));
 Intent intent = new Intent(Intent.ACTION_SEND);
 intent.setType("text/plain");
 intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
 startActivity(intent);
 handled = true;
 break;
}

 // Unhandled items go to the superclass, whose answer is returned.
 if (!handled) {
  if (super.onOptionsItemSelected(item)) {
  return true;
 }
 return false;
}
 return true;
}

 @Override
 protected void onPause() {
 super.onPause();
 // Saves the scroll position and playback state each time the screen leaves the foreground.
 savePlaybackState();
 configRetained = false;
}

 /**
  * For the info dialog, each section (artist, album, year, stream info, description) shows its
  * heading, rule and text only when the text is non-empty. For the progress dialog, a loader is
  * chosen by item kind: a status page Loader for a live stream, AssetInfoTask for a bundled asset
  * and RemoteInfoTask for anything else.
  */
 @Override
 protected void onPrepareDialog(int id, Dialog dialog) {
 super.onPrepareDialog(id, dialog);
 switch (id) {
 case DIALOG_TRACK_INFO:
  // Nothing is filled unless the dialog is meant to be showing and onCreateDialog has inflated its
  // view.
  if (!showingTrackInfo || trackInfoView == null)
  break;
 TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
 if (tv != null) {
  String text;
  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
  text = trackInfoTitle;
  else
  text = getString(R.string.track_has_no_title);
  tv.setText(text);
 }

 View heading = trackInfoView.findViewById(R.id.artist_heading);
 View headingLine = trackInfoView.findViewById(R.id.artist_line);
 tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
  if (heading != null)
  heading.setVisibility(View.VISIBLE);
  if (headingLine != null)
  headingLine.setVisibility(View.VISIBLE);
  if (tv != null) {
  tv.setText(trackInfoArtist);
  tv.setVisibility(View.VISIBLE);
  }
 }
 else {
  if (heading != null)
  heading.setVisibility(View.GONE);
  if (headingLine != null)
  headingLine.setVisibility(View.GONE);
  if (tv != null)
  tv.setVisibility(View.GONE);
 }

 heading = trackInfoView.findViewById(R.id.album_heading);
 headingLine = trackInfoView.findViewById(R.id.album_line);
 tv = (TextView) trackInfoView.findViewById(R.id.album_text);
 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
  if (heading != null)
  heading.setVisibility(View.VISIBLE);
  if (headingLine != null)
  headingLine.setVisibility(View.VISIBLE);
  if (tv != null) {
  tv.setText(trackInfoAlbum);
  tv.setVisibility(View.VISIBLE);
  }
 }
 else {
  if (heading != null)
  heading.setVisibility(View.GONE);
  if (headingLine != null)
  headingLine.setVisibility(View.GONE);
  if (tv != null)
  tv.setVisibility(View.GONE);
 }

 heading = trackInfoView.findViewById(R.id.year_heading);
 headingLine = trackInfoView.findViewById(R.id.year_line);
 tv = (TextView) trackInfoView.findViewById(R.id.year_text);
 if (trackInfoYear != null && trackInfoYear.length() > 0) {
  if (heading != null)
  heading.setVisibility(View.VISIBLE);
  if (headingLine != null)
  headingLine.setVisibility(View.VISIBLE);
  if (tv != null) {
  tv.setText(trackInfoYear);
  tv.setVisibility(View.VISIBLE);
  }
 }
 else {
  if (heading != null)
  heading.setVisibility(View.GONE);
  if (headingLine != null)
  headingLine.setVisibility(View.GONE);
  if (tv != null)
  tv.setVisibility(View.GONE);
 }

 heading = trackInfoView.findViewById(R.id.shoutcast_heading);
 headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
 tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
  if (heading != null)
  heading.setVisibility(View.VISIBLE);
  if (headingLine != null)
  headingLine.setVisibility(View.VISIBLE);
  if (tv != null) {
  tv.setText(trackInfoShoutcast);
  tv.setVisibility(View.VISIBLE);
  }
 }
 else {
  if (heading != null)
  heading.setVisibility(View.GONE);
  if (headingLine != null)
  headingLine.setVisibility(View.GONE);
  if (tv != null)
  tv.setVisibility(View.GONE);
 }

 heading = trackInfoView.findViewById(R.id.description_heading);
 headingLine = trackInfoView.findViewById(R.id.description_line);
 tv = (TextView) trackInfoView.findViewById(R.id.description_text);
 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
  if (heading != null)
  heading.setVisibility(View.VISIBLE);
  if (headingLine != null)
  headingLine.setVisibility(View.VISIBLE);
  if (tv != null) {
  tv.setText(trackInfoDescription);
  tv.setVisibility(View.VISIBLE);
  final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
  if (sv != null)
  sv.post(new Runnable() {
  @Override
   public final void run() {
   sv.scrollTo(0, trackInfoScrollY);
   }
 });
 }
}
 else {
  if (heading != null)
  heading.setVisibility(View.GONE);
  if (headingLine != null)
  headingLine.setVisibility(View.GONE);
  if (tv != null)
  tv.setVisibility(View.GONE);
 }
 break;

 case DIALOG_GETTING_TRACK_INFO:
  AudioItem currItem = pendingItem;
  if (currItem != null) {
  if (currItem.type.isLive()) {
  // A live stream is fetched only if its URI is not the one recorded in lastBadStatusUrl. Otherwise
  // empty info is shown at once.
  boolean doTask = isDifferentFromLastBadStatusUrl(currItem.uri);
  if (doTask) {
  pendingItem = currItem;
  Loader loader = new Loader(new Audio329055StatusPageCallback(this, currItem));
  pendingTask = loader;
  loader.execute(currItem.uri);
  }
  else {
  showTrackInfo(currItem, LoadResult.empty());
 }
}
 else {
  pendingItem = currItem;
  Audio329055TagsCallback listener = new Audio329055TagsCallback(this, currItem);
  if (currItem.isAsset()) {
  AssetInfoTask task = new AssetInfoTask(listener);
  pendingTask = task;
  try {
  String uri = currItem.uri;
  // Asset paths are relative to the playlist folder when one is set. For example, folder "music"
  // and URI "a.mp3" open "music/a.mp3".
  // The playlist is still null while a restored screen waits for it to load.
  String folder = playlist != null ? playlist.folder : null;
  if (folder != null && !"".equals(folder))
  uri = folder + "/" + uri;
  task.execute(getAssets().openFd(uri));
  }
  catch (IOException e) {
  // When the asset cannot be opened, the fetch is dropped and Audio329055ShowBasicInfo is posted
  // for the item instead.
  e.printStackTrace();
  pendingTask = null;
  pendingItem = null;
  if (handler != null) {
  handler.post(new Audio329055ShowBasicInfo(this, currItem));
 }
 }
}
 else {
  RemoteInfoTask task = new RemoteInfoTask(listener);
  pendingTask = task;
  task.execute(currItem.uri);
 }
}
}
 else {
  if (handler != null) {
  // With no pending item, Audio329055TrackInfoFailed is posted.
  handler.post(new Audio329055TrackInfoFailed(this));
 }
}
 break;
}
}

 /**
  * Each time the menu opens, the submenu entries that match the saved shuffle and repeat modes are
  * checked.
  */
 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {
 SubMenu subMenu;
 MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
 if (shuffleItem != null) {
  subMenu = shuffleItem.getSubMenu();
 if (subMenu != null) {
  Playlist.PlaybackOrder order = getSavedPlaylistMode();
  int id = (order == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
  MenuItem item = subMenu.findItem(id);
  if (item != null)
  item.setChecked(true);
 }
}
 MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
 if (repeatItem != null) {
  subMenu = repeatItem.getSubMenu();
  if (subMenu != null) {
  Playlist.RepeatMode mode = getSavedRepeatMode();
  int id = R.id.repeat_mode_off;
  switch (mode) {
  case ONE_TRACK:
  id = R.id.repeat_mode_single;
  break;
  case ALL_TRACKS:
  id = R.id.repeat_mode_all;
  break;
  case OFF:
  default:
  id = R.id.repeat_mode_off;
  break;
 }
 MenuItem item = subMenu.findItem(id);
 if (item != null)
  item.setChecked(true);
}
}
return super.onPrepareOptionsMenu(menu);
}

 /**
  * The request code is the sound type from setAsSoundWithPermission. A grant calls setAsSound with
  * the saved track index, while a denial or an empty result (an interrupted request) does nothing.
  * The pair is cleared in every case.
  */
 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 switch (requestCode) {
 case 1: {
  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
  setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
 }
break;
 }
 case 2: {
  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
  setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
 }
break;
 }
 case 3: {
  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
  setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
 }
break;
 }
 default: {
  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  break;
 }
}

 pendingRequestCode = -1;
 pendingRequestArg = -1;
}

 @Override
 public final void onTrackSelected(int position) {
 // Negative positions are ignored, so an adapter position such as NO_POSITION never reaches
 // playTrack.
 if (position < 0)
  return;
 playTrack(position);
 getEventName();
 getActivityTitleForAnalytics();
}

 /**
  * Code 50 is the return from the write-settings screen. resultCode is not used: access is checked
  * again with canWriteSettings, and on success the stored pair continues to the storage permission
  * step.
  */
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 switch (requestCode) {
 case 50: {
  if (canWriteSettings()) {
  if (pendingRequestCode != -1 && pendingRequestArg != -1)
  setAsSoundWithPermission(pendingRequestCode, pendingRequestArg);
  }
  else {
  pendingRequestCode = -1;
  pendingRequestArg = -1;
  }
  break;
 }
 }

 super.onActivityResult(requestCode, resultCode, data);
}

 @Override
 protected void onRestart() {
 // For an expandable playlist coming back to the foreground, status EXPANDED triggers a new
 // expansion and SAVED a reload under the default age; any other status does nothing.
 super.onRestart();
 if (playlistExpandable) {
  AdManager.reset();
  PlaylistStatus status = Audio329055_PlaylistManager.getStatus(this);
  if (status == PlaylistStatus.EXPANDED) {
  expandPlaylist();
  }
  else if (status == PlaylistStatus.SAVED) {
  long maxAgeMillisecs = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
  loadPlaylistFile(maxAgeMillisecs);
}
}
}

 @Override
 protected void onRestoreInstanceState(Bundle savedState) {
 super.onRestoreInstanceState(savedState);
}

 @Override
 protected void onResume() {
 super.onResume();
}

 @Override
 public Object onRetainCustomNonConfigurationInstance() {
 configRetained = true;
 return super.onRetainCustomNonConfigurationInstance();
}

 /**
  * The scroll offset is captured only while the info dialog is open; otherwise the restored offset
  * stays at the one read in onCreate.
  */
 @Override
 public void onSaveInstanceState(Bundle outState) {
 super.onSaveInstanceState(outState);
 if (pendingItem != null)
  outState.putParcelable(PENDING_ITEM_STATE_KEY, pendingItem);
 outState.putString(LAST_BAD_HTML_STATE_KEY, lastBadStatusUrl);
 outState.putBoolean(SHOWING_TRACK_INFO_STATE_KEY, showingTrackInfo);
 if (showingTrackInfo && trackInfoView != null) {
  View scrollView = trackInfoView.findViewById(R.id.scrollview);
  if (scrollView != null) {
  trackInfoScrollY = scrollView.getScrollY();
  outState.putInt(TRACK_INFO_SCROLL_Y_STATE_KEY, trackInfoScrollY);
 }
}
 outState.putString(TRACK_INFO_TITLE_STATE_KEY, trackInfoTitle);
 outState.putString(TRACK_INFO_ALBUM_STATE_KEY, trackInfoAlbum);
 outState.putString(TRACK_INFO_ARTIST_STATE_KEY, trackInfoArtist);
 outState.putString(TRACK_INFO_YEAR_STATE_KEY, trackInfoYear);
 outState.putString(TRACK_INFO_SHOUTCAST_STATE_KEY, trackInfoShoutcast);
 outState.putString(TRACK_INFO_DESCRIPTION_STATE_KEY, trackInfoDescription);
 outState.putBoolean(PROGRESS_WHEN_READY_STATE_KEY, startSpinnerWhenReady);
 outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
 outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
 outState.putString(STATUS_TEXT_STATE_KEY, statusText);
}

 /**
  * Binds once per start, registers the three receivers, and refreshes the seek bar for a service
  * that is already bound.
  */
 @Override
 protected void onStart() {
 super.onStart();

 playerType = PodcastPreferences.getSourceType(this);

 if (!serviceBound && !bindRequested) {
  bindRequested = true;
  Intent intent = new Intent("com.cytatec.myapp.audio.action.START", null, this, AudioService.class);
  intent.putExtra(EXTRA_AUDIO_PLAYER_TYPE, 0);
  // BIND_AUTO_CREATE creates the service if needed; playerConnection then reconciles the
  // playlists.
  bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
}

 if (audioReceiver == null) {
  IntentFilter filter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
  filter.addAction(ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED);
  filter.addAction(ACTION_AUDIO_POSITION_CHANGED);
  filter.addAction(ACTION_AUDIO_TRACK_CHANGED);
  filter.addAction(ACTION_AUDIO_ERROR);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  audioReceiver = new AudioServiceReceiver();
  // Only the app's own AudioService sends these, so other apps are kept out where Android allows it
  // (13 and later).
  if (audioReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
  registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
 }
  else if (audioReceiver != null) {
  registerReceiver(audioReceiver, filter);
 }
}
 if (ringtoneReceiver == null) {
  IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
  filter.addAction(ACTION_RINGTONE_ERROR);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  ringtoneReceiver = new SetRingtoneReceiver();
  if (ringtoneReceiver != null) {
  registerReceiver(ringtoneReceiver, filter);
 }
}
 if (playlistReceiver == null) {
  IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
  filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
  filter.addAction(ACTION_PLAYLIST_SAVED);
  filter.addAction(ACTION_PLAYLIST_EXPANDED);
  filter.addAction(ACTION_PLAYLIST_ERROR);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  playlistReceiver = new PlaylistManagerReceiver();
  if (playlistReceiver != null) {
  registerReceiver(playlistReceiver, filter);
 }
}
updateSeekBar();
}

 /**
  * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
  * the cache scan, unbinds, unregisters the receivers and drops cached views.
  */
 @Override
 protected void onStop() {
 super.onStop();

 // Auto-save
 if (playlistExpandable) {
  if (!Audio329055_PlaylistManager.isSavingOrExpanding(this))
  savePlaylist();
}
 if (cacheTask != null) {
  cacheTask.cancel(true);
  cacheTask = null;
}
 if (serviceBound) {
  unbindService(playerConnection);
  serviceBound = false;
  bindRequested = false;
}
 if (audioReceiver != null) {
  unregisterReceiver(audioReceiver);
  audioReceiver = null;
}
 if (ringtoneReceiver != null) {
  unregisterReceiver(ringtoneReceiver);
  ringtoneReceiver = null;
}
 if (playlistReceiver != null) {
  unregisterReceiver(playlistReceiver);
  playlistReceiver = null;
}
 // Dropped so the next setTrackTitle and updateSeekBar look them up again; a null titleView also
 // makes updateSeekBar pull the title from the service.
 titleView = null;
 seekBar = null;
 hideRefreshMenuItem();
}

 /**
  * -1 means no status bar swatch; otherwise the controls bar takes that color before the toolbar
  * swatch sets the accent.
  */
 @Override
 protected void onToolbarSwatchReady(int statusBarSwatch, int toolbarSwatch) {
 if (statusBarSwatch != -1) {
  toolbarColor = statusBarSwatch;
  LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
  if (controls != null) {
  controls.setBackgroundColor(toolbarColor);
 }
}
 applyThemeColors(toolbarSwatch);
}

 @Override
 protected void onUserLeaveHint() {
}

 @Override
 protected void setContentView() {
 setContentView(R.layout.audio_main);
}

 /**
  * Only user drags count. The service seeks only when it plays this playlist, but the time label
  * follows the thumb either way.
  */
 private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
 @Override
 public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  if (fromUser && audioService != null) {
  if (isPlayingThisPlaylist()) {
  audioService.seekTo(progress);
  }
  setCurrentTimeText(TimeFormat.format(progress));
 }
}
 @Override
 public final void onStartTrackingTouch(SeekBar seekBar) {
}
 @Override
 public final void onStopTrackingTouch(SeekBar seekBar)  {
}
}

 /**
  * The view is looked up lazily, and again after onStop drops it.
  */
 private void setCurrentTimeText(String text) {
 if (currentTimeView == null) {
  currentTimeView = (TextView) findViewById(R.id.time_current);
}
 if (currentTimeView != null) {
  currentTimeView.setText(text);
}
}

 private void setTotalTimeText(String text) {
 if (totalTimeView == null) {
  totalTimeView = (TextView) findViewById(R.id.time_total);
}
 if (totalTimeView != null) {
  totalTimeView.setText(text);
}
}

 /**
  * statusText is updated even when no view is found, so the bundle still saves the latest text.
  */
 private void setTrackTitle(String title) {
 statusText = title;
 if (titleView == null) {
  titleView = (TextView) findViewById(R.id.track_title);
}
 if (titleView != null) {
  titleView.setText(title);
}
}

 /**
  * Swatch -1 takes the accent from the toolbar theme's text color; when no theme resolves, the
  * accent keeps its prior value. The tint is that accent dimmed, or the accent itself without a
  * theme. Play, pause, prev, next and the texts use the accent, while shuffle and repeat use the
  * tint until updateShuffleIcon and updateRepeatIcon recolor them for their mode.
  */
 private void applyThemeColors(int swatch) {
 ImageView indicator;
 if (swatch == -1) {
  int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
  if (theme != 0) {
  swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
  accentColor = swatch;
}
}
 else {
  accentColor = swatch;
}
 tintColor = accentColor;
 int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
 if (theme != 0) {
  tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), accentColor);
}
 indicator = (ImageView) findViewById(R.id.play);
 if (indicator != null)
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 indicator = (ImageView) findViewById(R.id.pause);
 if (indicator != null)
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 TextView tv = (TextView) findViewById(R.id.track_title);
 if (tv != null)
  tv.setTextColor(accentColor);
 tv = (TextView) findViewById(R.id.time_current);
 if (tv != null)
  tv.setTextColor(accentColor);
 indicator = (ImageView) findViewById(R.id.prev);
 if (indicator != null)
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 indicator = (ImageView) findViewById(R.id.next);
 if (indicator != null)
  indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 indicator = (ImageView) findViewById(R.id.indicator_shuffle);
 if (indicator != null)
  indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
 indicator = (ImageView) findViewById(R.id.indicator_repeat);
 if (indicator != null)
  indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
 tv = (TextView) findViewById(R.id.time_total);
 if (tv != null)
  tv.setTextColor(accentColor);
}

 /**
  * Assumes a radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no radio.
  */
 private boolean hasCellularRadio() {
 boolean cellular = true;
 TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
 if (manager != null) {
  int phoneType = manager.getPhoneType();
  if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
  cellular = false;
}
 return cellular;
}

 /**
  * Below API 23 (M) the permission is granted at install, so the answer is true.
  */
 private boolean canWriteSettings() {
 boolean canWrite = true;
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
  canWrite = Settings.System.canWrite(this);
 return canWrite;
}

 /**
  * Records the pending pair, then offers the system write-settings screen for this package. Its
  * return arrives in onActivityResult with code 50, and declining or cancelling clears the pair.
  */
 private void requestWriteSettingsForSound(final int ringtoneType, final int trackIndex)
 {
 pendingRequestCode = ringtoneType;
 pendingRequestArg = trackIndex;
 showConfirmDialog(
 getString(R.string.write_settings_permission_request),
 new DialogInterface.OnClickListener() {
  @Override
   public final void onClick(DialogInterface dialog, int button) {
   switch (button) {
   case DialogInterface.BUTTON_POSITIVE:
   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
   // The package URI opens the settings screen on this app's own entry.
   intent.setData(Uri.parse("package:com.cytatec.myapp"));
   startActivityForResult(intent, 50);
   break;
   case DialogInterface.BUTTON_NEGATIVE:
   default:
   pendingRequestCode = -1;
   pendingRequestArg = -1;
   break;
   }
 }
},
new DialogInterface.OnCancelListener() {
 @Override
   public final void onCancel(DialogInterface dialog) {
   pendingRequestCode = -1;
   pendingRequestArg = -1;
   }
 }
 );
}

 /**
  * Requires mounted external storage, a valid index and a non-live item; a ringtone also requires
  * a phone radio. SetRingtoneService then receives the item, the playlist folder and the
  * RingtoneManager type, and reports back by broadcast. Each failed check shows its own toast.
  */
 private void setAsSound(int index, int type) {
 String state = Environment.getExternalStorageState();
 if (Environment.MEDIA_MOUNTED.equals(state)) {
  if (playlist != null) {
  AudioItem currItem = null;
  if (playlist.isValidIndex(index))
  currItem = playlist.getItem(index);
  if (currItem != null) {
  if (currItem.type.isLive()) {
  String soundTypeName = getSoundTypeName(type);
  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
  }
  else {
  if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
  }
  else {
  Intent intent = new Intent(this, SetRingtoneService.class);
  intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_ITEM", currItem);
  intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
  intent.putExtra("com.cytatec.myapp.SetRingtoneService.RINGTONE_TYPE", type);
  startService(intent);
  }
 }
} 
 else {
  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
}
}
 
 else {
  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
}
 else {
  String soundTypeName = getSoundTypeName(type);
  Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
}
}

 private static String getEventName() {
 // Evaluates to "audio_event".
 return "Audio".toLowerCase() + "_event";
}

 /**
  * Only the three RingtoneManager types are named; any other type throws, and every shown caller
  * passes one of the three.
  */
 private String getSoundTypeName(int type) {
 int nameResId;
 switch (type) {
 case RingtoneManager.TYPE_RINGTONE:
  nameResId = R.string.ringtone;
 break;
 case RingtoneManager.TYPE_NOTIFICATION:
  nameResId = R.string.notification_sound;
 break;
 case RingtoneManager.TYPE_ALARM:
  nameResId = R.string.alarm_sound;
 break;
 default:
  throw new IllegalArgumentException("Invalid type: " + type);
}
 return getString(nameResId);
}

 /**
  * Returns true for any non-null URI that differs from lastBadStatusUrl.
  */
 private boolean isDifferentFromLastBadStatusUrl(String uri) {
 return uri != null && !uri.equals(lastBadStatusUrl);
}

 /**
  * Uses the same file name as savePlaylist and expandPlaylist, so load, save and expand all work
  * on one JSON file.
  */
 private void loadPlaylistFile(long maxAgeMillisecs) {
 Intent intent = new Intent(ACTION_LOAD, null, this, Audio329055_PlaylistManager.class);
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio329055_playlist.json");
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
 startService(intent);
}

 /**
  * The manager reads the playlist through its static current one, so setCurrentPlaylist must come
  * before startService.
  */
 private void savePlaylist() {
 Intent intent = new Intent(ACTION_SAVE, null, this, Audio329055_PlaylistManager.class);
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio329055_playlist.json");
 Audio329055_PlaylistManager.setCurrentPlaylist(playlist);
 startService(intent);
}

 /**
  * Hands a freshly loaded playlist to the service while keeping the service's current track. If
  * the service's playlist is neither equal to the old one nor matching the new one, it returns
  * without touching the service. Otherwise the index is synced and the service's playback state is
  * copied over. For example, a service playing the item at index 4 of its list, where that item
  * sits at index 2 in the new list, leaves the new list at index 2.
  */
 private void updatePlaylist(Playlist currentPlaylist) {
 if (audioService != null && currentPlaylist != null) {
  Playlist servicePlaylist = audioService.getPlaylist();
 if (servicePlaylist != null) {
  Playlist.prepare();
 if (!servicePlaylist.isEqualTo(playlist)) {
  if (!servicePlaylist.matches(currentPlaylist))
  return;
  // Keep the current track in step with the service
  int n = servicePlaylist.getCurrentIndex();
  // The index is recomputed when the service has none or its list entry no longer matches the item
  // it plays: first by item, then by URI. When neither finds it, the new list keeps its own index.
  if (n == -1 ||
  !AudioItem.areSame(servicePlaylist.getItem(n), audioService.getCurrentItem())) {
  AudioItem currItem = audioService.getCurrentItem();
  if (currItem != null) {
  n = currentPlaylist.indexOf(currItem);
  if (n == -1)
  n = currentPlaylist.indexOfUri(currItem.uri);
 }
 else {
  n = -1;
 }
 }
 if (currentPlaylist.isValidIndex(n))
  currentPlaylist.setCurrentIndex(n);
}
 currentPlaylist.playbackState = audioService.getPlaybackState();
}
 audioService.setPlaylist(currentPlaylist);
 audioService.playerType = 0;
}
}

 /**
  * A non-empty LoadResult from a live status page adds the song line to the title and builds the
  * stream block: online when streamStatus is non-zero, then listeners, peak, max and bitrate, one
  * per line. For example, item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
  * Otherwise only the item title is used. Artist, album and year are always cleared, and the
  * description comes from the item.
  */
 private void setTrackInfo(AudioItem item, LoadResult result) {
 String shoutcastInfo;
 if (result != null && result != LoadResult.empty()) {
  String lineSeparator = System.getProperty("line.separator");
  trackInfoTitle = result.getSongTitle().length() > 0
  ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
  shoutcastInfo = new StringBuilder()
  .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
  : R.string.metadata_status_offline)).append(lineSeparator)
  .append(getString(R.string.metadata_current_listeners,
  result.currentListeners, result.uniqueListeners)).append(lineSeparator)
  .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
  .append(lineSeparator)
  .append(getString(R.string.metadata_max_listeners, result.maxListeners))
  .append(lineSeparator)
  .append(getString(R.string.metadata_bitrate, result.bitrate))
  .toString();
 }
 else {
  trackInfoTitle = item.title;
  shoutcastInfo = "";
 }
 trackInfoShoutcast = shoutcastInfo;
 trackInfoArtist = "";
 trackInfoAlbum = "";
 trackInfoYear = "";
 trackInfoDescription = item.description;
}

 /**
  * Seeds the manager with a builder-built playlist carrying the name and saved modes, then sends
  * the resource array ids. SAVE_AFTER_EXPANDING asks the manager to write the result to the shared
  * JSON file, and the refresh spinner starts.
  */
 private void expandPlaylist() {
 Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio329055_PlaylistManager.class);
 Playlist.Builder builder = new Playlist.Builder(this);
 builder.name = "Audio329055/playlist_806936_702461_329055";
 builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
 builder.playbackOrder = getSavedPlaylistMode();
 builder.repeatMode = getSavedRepeatMode();
 builder.activityClassName = getClass().getName();
 Audio329055_PlaylistManager.setCurrentPlaylist(builder.build());
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329055_track_files);
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329055_track_titles);
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329055_track_descriptions);
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329055_track_types);
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio329055_playlist.json");
 intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
 startService(intent);
 showRefreshMenuItem();
}

 /**
  * Creates the adapter on first use and afterwards swaps in the new playlist, then restores the
  * saved scroll row.
  */
 private void refreshTrackList() {
 if (recyclerView == null)
  return;
 if (recyclerView.getAdapter() == null) {
  recyclerView.setAdapter(new PlaylistAdapter(
  this,
  this, // OnTrackClickListener
  this, // OnTrackContextMenuListener
  playlist,
  R.layout.audio_list_row_audio329055));
}
 else {
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  if (adapter != null) {
  adapter.setPlaylist(playlist);
 }
 }

 SharedPreferences prefs = getPreferences(MODE_PRIVATE);
 if (prefs != null) {
  int n = prefs.getInt(LIST_INDEX_PREFS_KEY, 0);
 if (layoutManager != null)
  layoutManager.scrollToPosition(n);
}
 // Pending autoplay starts track 0 only if the service is stopped, or paused on another playlist;
 // either way the flag is cleared. If the service is not bound yet, playerConnection makes the
 // same decision on connect.
 if (autoplayPending && playlist != null && audioService != null) {
  Playlist servicePlaylist = audioService.getPlaylist();
  boolean sameAs = playlist.matches(servicePlaylist);
  if (audioService.isStopped() ||
  (audioService.isPaused() && !sameAs))
  playTrack(0);
  autoplayPending = false;
 }
}

 private void savePlaybackState() {
 if (layoutManager != null) {
  // Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's state
  // name and current index.
  int index = layoutManager.findFirstCompletelyVisibleItemPosition();
  if (index == RecyclerView.NO_POSITION)
  index = 0;
 SharedPreferences prefs = getPreferences(MODE_PRIVATE);
 if (prefs != null) {
  SharedPreferences.Editor editor = prefs.edit();
  if (editor != null) {
  editor.putInt(LIST_INDEX_PREFS_KEY, index);
  if (playlist != null) {
  editor.putString(PLAYER_STATE_PREFS_KEY, playlist.playbackState.name());
  editor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
 }
 editor.commit();
}
}
}
}

 /**
  * Sets the index, looks the track up through the adapter and has the service play it; with the
  * service unbound nothing plays. titleView is dropped so updateSeekBar pulls the new title from
  * the service. When not bound yet, it binds with the same play intent.
  */
 private void playTrack(int trackIndex) {
 if (playlist != null)
  playlist.setCurrentIndex(trackIndex);
 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
 
 AudioItem currItem = adapter != null ? adapter.getItem(trackIndex) : null;
 if (currItem != null) {
  if (audioService != null) {
  audioService.setPlaylist(playlist);
  audioService.playerType = 0;
  audioService.setRestoring(false);
  Intent playIntent = new Intent(audioService.getPlayAction(), null,
  this, audioService.getClass());
  playIntent.putExtra(EXTRA_AUDIO_TRACK_INDEX, trackIndex);
  startService(playIntent);
  titleView = null;
  if (!serviceBound) {
  bindRequested = true;
  bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
  }
  else {
  updateSeekBar();
 }
}
}
}

 /**
  * Clears the pending fields first, so a rotation save no longer restarts the fetch. The dialog
  * work is posted to the UI handler, so it runs there whatever thread the caller is on.
  */
 void showTrackInfo(final AudioItem pendingItem, final LoadResult result) {
 pendingTask = null;
 this.pendingItem = null;
 if (handler != null) {
  handler.post(new Runnable() {
  @Override
   public final void run() {
   removeDialog(DIALOG_GETTING_TRACK_INFO);
   setTrackInfo(pendingItem, result);
   trackInfoScrollY = 0;
   showingTrackInfo = true;
   showDialog(DIALOG_TRACK_INFO);
   isDifferentFromLastBadStatusUrl(pendingItem.uri);
 }
}
);
 }
}

 /**
  * If the refresh item does not exist yet, startSpinnerWhenReady makes onCreateOptionsMenu show its
  * progress once the menu is built.
  */
 private void showRefreshMenuItem() {
 // With the item present its action view is expanded now and the flag cleared.
 boolean createAction = true;
 if (refreshItem != null) {
  refreshItem.expandActionView();
  createAction = false;
}
 startSpinnerWhenReady = createAction;
}

 private void hideRefreshMenuItem() {
 if (refreshItem != null)
 refreshItem.collapseActionView();

 // Cleared, so a later menu build does not show the spinner again.
 startSpinnerWhenReady = false;
}

 static {
 initialized = true;
}
}
