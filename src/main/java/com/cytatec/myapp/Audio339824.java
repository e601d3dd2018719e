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

/**
 * Handles its own control buttons through onClick, row taps through onTrackSelected and row long
 * presses through onCreateTrackContextMenu; refreshPlaylistView passes this activity to the
 * adapter for the two row callbacks.
 */
public class Audio339824 extends AndromoActivity
						implements View.OnClickListener,
						PlaylistAdapter.OnTrackClickListener,
						PlaylistAdapter.OnTrackContextMenuListener
{
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio339824_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Turns the player service's broadcasts into seek bar, time, title and button changes. Every
	 * action is dropped while the service plays a list that does not match this screen's playlist,
	 * so another list's playback does not move these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! isPlayingThisPlaylist()) return;

			if ("com.cytatec.myapp.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.cytatec.myapp.extra.STATE");
				int playerType = intent.getIntExtra("com.cytatec.myapp.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// A new track is starting: the title comes from the service, the pause button
				// shows, the time text starts blinking, and both the seek bar and the current time
				// go back to zero.
				case Preparing:
				{
					if (playerService != null) setTrackTitle(playerService.getNowPlayingTitle());

					updatePlayPauseVisibility(true);

					// While preparing or playing, the time text blinks through the blinker.
					// Paused stops the blinking and leaves the text in whatever visibility it had
					// last.
					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				}

				// updateSeekBar sets the maximum to the duration, fills both time texts and
				// schedules seekBarUpdater, which keeps the bar moving once a second while the
				// service plays.
				case Playing: {
					updateSeekBar();	// and set total time text
					updatePlayPauseVisibility(true);

					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}

				// Paused keeps the seek position and time text; only the play button comes back
				// and the blinking halts.
				case Paused: {
					updatePlayPauseVisibility(false);
					if (blinker != null) blinker.stop();
					break;
				}

				case Stopped:
				{
					// onStop clears the seekBar field, so it is found again here before it is
					// reset.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseVisibility(false);

					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked on stop unless it already reads no_track, which then
					// stays visible.
					if (
						(statusText != null) &&
						(! statusText.equals(getString(R.string.no_track)))
					) setTrackTitle("");
					break;
				}

				default:
					break;
				}

				// Rows are redrawn after any state change so each row's marker follows the
				// service; recycler is set in onCreate and used here without a check.
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else if ("com.cytatec.myapp.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the bar and the time text together; while seekBar is null
				// the update is dropped.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.cytatec.myapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}

			else if ("com.cytatec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.cytatec.myapp.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A real text arriving while the service is
				// stopped becomes empty when the current title is something other than no_track;
				// when the title is null or no_track, the real text is shown.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}

				else if (
					(playerService != null) &&
					(playerService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				)
				{
					if (
						(statusText != null) &&
						(! statusText.equals(getString(R.string.no_track)))
					) text = "";
				}

				setTrackTitle(text);
			}

			else if ("com.cytatec.myapp.broadcast.TRACK_CHANGED".equals(action))
			{

			}

			else if ("com.cytatec.myapp.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.cytatec.myapp.extra.ERROR_MESSAGE");
				// An error message from the service replaces the track title; a missing message
				// leaves the title as it was.
				if (error != null) setTrackTitle(error);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cytatec.myapp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.cytatec.myapp.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the results of the load, expand and save requests sent to
	 * Audio339824_PlaylistManager. The labeled block indicator_logic lets each branch leave early
	 * with break instead of nested ifs.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			indicator_logic: {
			if ("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoStart must be computed before getCurrentPlaylist replaces the playlist field. It
				// compares the service's list against the playlist that was shown before the load.
				boolean autoStart = (
					(playerService != null) &&
					((playerService.getPlaylist() == null) || (playerService.getPlaylist().matches(playlist)))
				);

				// Repeat and shuffle are read from the preferences before the list is replaced,
				// then written onto the loaded list, so the stored choices win over whatever the
				// saved file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				// getCurrentPlaylist hands over the manager's pending result. A null means nothing was
				// delivered, and the handler then leaves the current list and icons untouched.
				Playlist newPlaylist = Audio339824_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// adoptLoadedPlaylist carries the service's current track and playback state
					// over to the new list and gives it to the service, except when the service
					// already holds a different, non-matching list.
					adoptLoadedPlaylist(playlist);

					refreshPlaylistView();

					playbackOrder = getShuffleMode();
					updateShuffleIcon(playbackOrder);

					repeatMode = getRepeatMode();
					updateRepeatIcon(repeatMode);

					// The loaded list is written back at once so the file carries the modes just
					// applied.
					savePlaylistFile();

					if (autoStart)
					{
						playerService.setPlaylist(playlist);
						// After setPlaylist, playerType is reset to 0 each time. Every path that
						// hands a list to the service follows this same pair of steps.
						playerService.playerType = 0;
					}

					// updateSeekBar runs after the hand-over above so its isPlayingThisPlaylist
					// check compares against the new list.
					updateSeekBar();

					// A paused service gets no blinking, matching the Paused branch of
					// AudioServiceReceiver.
					if (
						(playerService != null) &&
						(isPlayingThisPlaylist()) &&
						(playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
					)
					{
						if (blinker != null) blinker.stop();
					}
				} // newPlaylist != null
			}

			else if ("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list was delivered, so the list is rebuilt from the resource arrays
				// with an expand request, whose answer this receiver takes as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			}

			else if ("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except the save: the expand request already asked
				// the manager to save through SAVE_AFTER_EXPANDING.
				boolean autoStart = (
					(playerService != null) &&
					((playerService.getPlaylist() == null) || (playerService.getPlaylist().matches(playlist)))
				);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist newPlaylist = Audio339824_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					adoptLoadedPlaylist(playlist);

					refreshPlaylistView();

					playbackOrder = getShuffleMode();
					updateShuffleIcon(playbackOrder);

					repeatMode = getRepeatMode();
					updateRepeatIcon(repeatMode);

					if (autoStart)
					{
						playerService.setPlaylist(playlist);
						playerService.playerType = 0;
					}
				}

				// The refresh animation stops even when getCurrentPlaylist returned null, so the spinner
				// cannot stay on after an empty expansion.
				stopRefreshAnimation();
			}

			else if ("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// A finished save needs no change on screen.
				break indicator_logic;
			}

			else if ("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant; a missing extra ends handling,
				// and valueOf throws on an unknown name.
				String errorStatusName = intent.getStringExtra("com.cytatec.myapp.PlaylistManager.extra.STATUS");

				if (errorStatusName == null) break indicator_logic;

				PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusName);

				switch (errorStatus)
				{
				case ERROR_LOADING:
				case ERROR_SAVING:
					break indicator_logic;

				case ERROR_EXPANDING:
					// The refresh spinner belongs to expansion, since startPlaylistExpand starts
					// it, so the expansion error stops it; load and save errors leave the screen
					// as it is.
					stopRefreshAnimation();
					break indicator_logic;

				default:
					break indicator_logic;
				}
			}
			}} // indicator_logic
	}

	/**
	 * Hands a newly loaded or expanded list to the player service while keeping the service's
	 * place in it. With no service nothing happens; with a service that has no list the new list
	 * is handed over as is. When the service holds another list object that matches, the current
	 * index is carried across; a non-matching list is left alone and nothing is handed over.
	 */
	private void adoptLoadedPlaylist(Playlist newPlaylist)
	{
		if ((playerService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = playerService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.prepare();

				// isEqualTo is compared against the playlist field, not newPlaylist. Callers assign
				// the field first, so by this point the two refer to the same object.
				if (! oldPlaylist.isEqualTo(playlist))
				{
					// A loaded playlist that doesn't match the player's one is not handed to the player
					if (! oldPlaylist.matches(newPlaylist)) return;

					// The service list's index is reused only while it still points at the
					// service's current item; for example index 3 whose item is the playing one
					// gives index 3 in the new list without a search.
					int index = oldPlaylist.getCurrentIndex();

					// Find the player's current item in the newly-loaded playlist
					if (
						(index == -1) ||
						(! AudioItem.areSame(
								oldPlaylist.getItem(index),
								playerService.getCurrentItem())
						)
					)
					{
						AudioItem currentItem = playerService.getCurrentItem();

						// Otherwise the playing item is searched in the new list, first as an
						// equal item and then by its uri; no current item gives -1.
						if (currentItem == null) index = -1;
						else
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}

					// An index of -1 or one outside the new list leaves the new list's own current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}

				// The playback state is copied even when the lists are the same object, so the
				// list reflects what the service is doing.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}

			playerService.setPlaylist(newPlaylist);
			playerService.playerType = 0;
		}
	}

	/**
	 * Takes the service out of the binder, then reconciles the two lists: the service gets this
	 * screen's list when it has none or an empty one, and this screen takes the service's list
	 * when the two match. A fresh screen's first play may also start here when the list was ready
	 * before the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a BinderWrapper; the service is read from the reference it holds
			// and is then called directly.
			BinderWrapper wrapper = (BinderWrapper) service;
			playerService = (AudioService) (wrapper.serviceRef.get());

			serviceBound = true;

			updateSeekBar();

			if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.stop();
			}

			if ((playlist != null) && (playerService != null))
			{
				Playlist serviceList = playerService.getPlaylist();

				if (
					(serviceList == null) ||
					(serviceList.size() == 0)
				)
				{
					playerService.setPlaylist(Audio339824.this.playlist);
					playerService.playerType = 0;
					playerService.setRestoring(false);
				}

				else if (playlist.matches(serviceList))
				{
					playlist = serviceList;	// replace the unexpanded by one which matches
					playerService.playerType = 0;
					playerService.setRestoring(false);

					// The adapter is switched to the same object so rows show the service's order
					// and current index.
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

					if (adapter != null) adapter.setPlaylist(serviceList);
				}

				// pendingInitialPlay is set only when the activity was created without saved
				// state. Playback then starts on the first track once, here or in
				// refreshPlaylistView, whichever runs first with both a list and a service, and
				// under the same rule: only when the player is idle, or paused on another list.
				if (pendingInitialPlay)
				{
					if ((playerService.isStopped()) || ((playerService.isPaused()) && (! isPlayingThisPlaylist()))) playTrackAt(0);
					pendingInitialPlay = false;
				}
			}

			// Icons are refreshed last because getShuffleMode and getRepeatMode may fall back to
			// the service's modes when preferences are unavailable.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service and asks it for the cache file named for this screen. On disconnect
	 * both the bound flag and the cache field are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			BinderWrapper wrapper = (BinderWrapper) service;
			cacheService = (AudioCacheService) (wrapper.serviceRef.get());

			cacheBound = true;

			cacheService.requestCache("Audio339824_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cache = null;
		}
	};

	/**
	 * Each run flips the current time text between visible and invisible, with blinkVisible
	 * holding which one comes next; ProgressTicker decides when runs happen, and start and stop
	 * come from the player broadcasts and onDestroy.
	 */
	private ProgressTicker blinker = new ProgressTicker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position, shows it, and reposts itself after 1000 ms only while the
	 * service is playing, so the chain ends by itself on pause or stop. A position of -1 means no
	 * position and shows 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playerService != null)
			{
				if (seekBar != null)
				{
					int position = playerService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}

					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (playerService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Walks the playlist in the background and brings the cache service's records in line with the
	 * files on disk and with the player. The activity field must be set before execute because
	 * doInBackground reads it at once. The result is a Boolean telling whether any record changed,
	 * and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio339824 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (
				(activity.playlist != null) &&
				(activity.cacheService != null)
			)
			{
				// Storage and download policy are read once per sweep, so a change during the
				// sweep takes effect on the next one.
				boolean cacheEnabled = ConnectionPolicy.isStorageAvailable();
				boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
				boolean playingThisPlaylist = false;
				int count = 0, i = 0;
				AudioItem currentItem = null;

				// With a player service the sweep also fixes play states and queues downloads;
				// without one only the downloaded flags are checked in the else branch below.
				if (activity.playerService != null)
				{
					playingThisPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
					// When this list is not the one playing, rows are compared with
					// AudioItem.empty() rather than the service's item.
					currentItem = (
						(playingThisPlaylist) ?
						activity.playerService.getCurrentItem() :
						AudioItem.empty());
					count = activity.playlist.size();
					i = 0;

					// isCancelled is checked before each row so the cancel in onStop ends the
					// sweep between rows.
					while (
						(i < count) &&
						(! isCancelled())
					)
					{
					AudioItem item = activity.playlist.getItem(i);

					if (item != null)
					{
						String path = item.uri;
						boolean isCurrentItem = (item.isSameAs(currentItem));

						if (activity.cacheService.contains(path))
						{
							CacheItem cacheItem = activity.cacheService.getItem(path);

							if (cacheItem.downloaded)
							{
								// A record marked downloaded loses that mark when storage is
								// unavailable, the path is null or empty, or the file at the cache
								// path is gone; for example with storage unavailable, every
								// downloaded record in the list is reset.
								boolean fileExists = (
									(cacheEnabled) &&
									(activity.cacheService != null) &&
									(path != null) &&
									(path.length() > 0) &&
									((new File(activity.cacheService.getFilePath(path))).exists())
								);

								if (! fileExists)
								{
									activity.cacheService.setDownloaded(path, false);
									changed = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued rows start a download only while downloads are allowed and
							// the item is cacheable and not live.
							if (
								(downloadAllowed) &&
								(cacheState == CacheItem.CacheState.QUEUED)
							)
							{
								if (
									(item.isCacheable()) &&
									(! item.type.isLive())
								)
								{
									activity.cacheService.download(item.uri, false, false);
								}
							}

							else if (
								(cacheState == CacheItem.CacheState.PLAYING) ||
								(cacheState == CacheItem.CacheState.STREAMING)
							)
							{
								// A PLAYING or STREAMING mark is reset to STOPPED when this list
								// is not the one playing or the row is not its current item.
								if (
									(! playingThisPlaylist) ||
									(! isCurrentItem)
								)
								{
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row gets the service's state: STREAMING while playing a
						// stream, PLAYING while playing otherwise, PAUSED while paused; in any
						// other state service stays null and the record is left as it is.
						if (
							(playingThisPlaylist) &&
							(isCurrentItem)
						)
						{
							AudioCacheService service = null;
							CacheItem.CacheState state;

							if (activity.playerService.isPlaying())
							{
								if (activity.playerService.isStreaming())
								{
									service = activity.cacheService;
									state = CacheItem.CacheState.STREAMING;
								}

								else
								{
									service = activity.cacheService;
									state = CacheItem.CacheState.PLAYING;
								}
							}

							else if (activity.playerService.isPaused())
							{
								service = activity.cacheService;
								state = CacheItem.CacheState.PAUSED;
							}

							else
							{
								state = null;
							}

							if (service != null)
							{
								service.setStatus(path, state);
								changed = true;
							}
						}
					}

					i++;
					} // while playingThisPlaylist
				}

				else
				{
					// Without a player service only the downloaded check runs; play marks are left
					// as they are.
					count = activity.playlist.size();
					i = 0;

					while (
						(i < count) &&
						(! isCancelled())
					)
					{
					AudioItem item = activity.playlist.getItem(i);

					if (item != null)
					{
						String path = item.uri;

						if (activity.cacheService.contains(path))
						{
							CacheItem cacheItem = activity.cacheService.getItem(path);

							if (cacheItem.downloaded)
							{
								boolean fileExists = (
									(cacheEnabled) &&
									(activity.cacheService != null) &&
									(path != null) &&
									(path.length() > 0) &&
									((new File(activity.cacheService.getFilePath(path))).exists())
								);

								if (! fileExists)
								{
									activity.cacheService.setDownloaded(path, false);
									changed = true;
								}
							}
						}
					}

					i++;
					} // while not playingThisPlaylist
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean comes from doInBackground; a cancelled task skips the redraw.
			Boolean changed = (Boolean) result;

			if ((! isCancelled()) && (changed.booleanValue()))
			{
				if (activity.recycler != null)
				{
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();

					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Makes index current on the playlist, gives the list to the service and sends it a play
	 * intent carrying TRACK_INDEX. The row item is fetched through the adapter only to check that
	 * the index points at a real track; with no adapter or a null item nothing is sent, and
	 * nothing is sent while the service is not bound either, apart from the index change.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter == null) ? null : adapter.getItem(index);

		if (item != null)
		{
			if (playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.playerType = 0;
				playerService.setRestoring(false);

				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.cytatec.myapp.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView makes the next updateSeekBar fetch the now-playing title
				// again, since it sets the title only while titleView is null.
				titleView = null;

				// If the connection dropped, the started service is bound again;
				// serviceStartRequested keeps onStart from binding a second time.
				if (! serviceBound)
				{
					serviceStartRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}

				else updateSeekBar();
			}
		}
	}

	/**
	 * Hold a ringtone request across permission and settings round trips: the code is 1 ringtone,
	 * 2 notification or 3 alarm, and the index is the track row; -1 in either means nothing is
	 * pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Sets the track at index as the sound named by which once the storage permission is held.
	 * Without it the request is parked in the pending fields and the permission is asked for with
	 * which as the request code, after a rationale dialog when Android says one is due;
	 * onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int which, int index)
	{
		pendingPermissionCode = which;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (
				ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
			)
			{
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
					{
						// The positive button asks for the permission with the parked code; any
						// other button clears the pending request, as does cancelling the dialog.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							ActivityCompat.requestPermissions(Audio339824.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}},
					new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}}
				);
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
			}

			return;
		}

		// Permission already held: which maps 1, 2 and 3 to the ringtone, notification and alarm
		// types; other values set nothing but still clear the pending fields.
		switch (which)
		{
		case 1: {
			setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
			break;
		}

		case 2: {
			setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		case 3: {
			setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * From API level M on, the per-app write-settings grant is required; earlier levels have no
	 * such grant and get true.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return android.provider.Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as having
	 * telephony. It hides and refuses the ringtone choice on devices without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isParentReachable() { return parentChecker.isSupported(this, "material"); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker shared by all instances of this screen; isParentReachable asks it about the
	 * "material" feature.
	 */
	private static AndromoActivity.FeatureChecker parentChecker =
		new AndromoActivity.FeatureChecker();

	private static boolean sKeepState = true;
	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * -1 until onCreate resolves the default label id; share text falls back to this label when
	 * nothing else is known.
	 */
	int appLabelId = -1;
	/**
	 * Both colors are replaced by applyThemeColors during onCreate; indicatorColor is the dimmed
	 * tint for inactive shuffle and repeat icons.
	 */
	private int toolbarSwatch, indicatorColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * needRefresh decides whether the refresh menu item is kept; startSpinnerWhenReady remembers a
	 * spinner request made before the menu existed.
	 */
	private boolean needRefresh, startSpinnerWhenReady;
	/**
	 * True only for a screen created without saved state, until the first-play check has run once.
	 */
	private boolean pendingInitialPlay;
	/**
	 * Whether the track resources need expanding through the playlist manager, as decided by
	 * Playlist.isExpandable; it selects the load, save and expand paths in onCreate, onStop and
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Switch the context and options menu entries; all start enabled and nothing in this class
	 * changes them.
	 */
	private boolean alarmMenuEnabled = true, notificationMenuEnabled = true,
		ringtoneMenuEnabled = true, shareMenuEnabled = true, shareMenuItemVisible = true;

	private SourceType sourceType = SourceType.STREAM;
	private Toast toast = null;
	/**
	 * The list this screen shows; it may be a different object from the service's list that only
	 * matches it, or the very same one after reconciliation.
	 */
	private Playlist playlist;
	private TextView currentTimeView, titleView, totalTimeView;
	private AudioService playerService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private CacheTask cache;
	private MenuItem refreshItem;
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing and saved in the
	 * instance state.
	 */
	private String statusText;
	private boolean blinkVisible = false;

	protected RecyclerView recycler; protected LinearLayoutManager layoutManager;
	/**
	 * Created with the activity on the main thread, so posted runnables such as the one in
	 * showTrackInfo run there.
	 */
	private final Handler uiHandler = new Handler();

	private boolean retainingInstance;

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, a non-live track,
	 * and for the ringtone type a phone radio; each failure shows a toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and its answers are
	 * broadcasts that SetRingtoneReceiver is registered for.
	 */
	private void setAsRingtoneType(int i, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item =
					(
						(playlist.isValidIndex(i)) ?
						playlist.getItem(i) :
						null
					);

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					else if (
						(! hasTelephony()) &&
						(type == RingtoneManager.TYPE_RINGTONE)
					)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.cytatec.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cytatec.myapp.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}

				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}

		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist must run before
	 * startService; the file name is the same one used for loading and expanding.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.cytatec.myapp.Audio339824.PlaylistManager.action.SAVE", null, this,
			Audio339824_PlaylistManager.class);
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio339824_playlist.json");
		Audio339824_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved list, passing maxAgeMillis as the age limit; the receiver
	 * takes the outcome as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.cytatec.myapp.Audio339824.PlaylistManager.action.LOAD", null, this,
			Audio339824_PlaylistManager.class);
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio339824_playlist.json");
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Places an empty list carrying the name, modes and this activity's class in the manager's
	 * slot, then sends the resource array ids for it to fill, with SAVE_AFTER_EXPANDING so the
	 * result is also saved. The receiver expects PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING, and the refresh spinner starts right away.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.cytatec.myapp.Audio339824.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio339824_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);

		// onCreate gives the directly built list the same name, so both ways of making the list
		// name it alike.
		builder.name = "Audio339824/playlist_806936_702461_339824";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio339824_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339824_track_files);
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339824_track_titles);
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339824_track_descriptions);
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339824_track_types);
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.FILENAME", "Audio339824_playlist.json");
		intent.putExtra("com.cytatec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshState();
	}

	// Context menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int i)
	{
		// Each entry uses the row index as its item id and the action as its group, which is how
		// onContextItemSelected gets both back; for example Share on row 4 is group 4, id 4. The
		// ringtone entry also needs a phone radio.
		if (
			(playlist != null) &&
			(playlist.isValidIndex(i))
		)
		{
			AudioItem item = playlist.getItem(i);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, i, Menu.NONE,
					R.string.audio_context_menu_track_info);
			}

			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (
				(ringtoneMenuEnabled) &&
				(hasTelephony())
			)
			{
				menu.add(1, i, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, i, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, i, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, i, Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// -1 is not a row index, so such items go to the base class.
		if (index == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();

		// Track info stores the row's item in pendingTrack and opens the waiting dialog;
		// onPrepareDialog starts the lookup from there.
		if (group == 6)
		{
			if (playlist != null)
			{
				AudioItem otherItem = playlist.getItem(index);

				if (otherItem != null)
				{
					otherItem.type.isLive();
					pendingTrack = otherItem;
					showDialog(GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (group)
		{
		// Sound choices need the write-settings grant first and then the storage permission;
		// requestWriteSettingsAndSet comes back through onActivityResult into
		// setRingtoneWithPermission.
		case 1:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings()) setRingtoneWithPermission(1, index);
				else requestWriteSettingsAndSet(1, index);
			}
			return true;

		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings()) setRingtoneWithPermission(2, index);
				else requestWriteSettingsAndSet(2, index);
			}
			return true;

		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings()) setRingtoneWithPermission(3, index);
				else requestWriteSettingsAndSet(3, index);
			}
			return true;

		case 4:
		{
			if (shareMenuEnabled)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem otherItem = playlist.getItem(index);

					if (otherItem != null)
					{
						// Share text is built from the row's item; an empty result falls back to
						// the app label.
						String text = buildNowPlayingText(otherItem);

						if (text.length() == 0) text = getString(R.string.listening_to,
							AppLabel.getText(this, appLabelId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}

					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}

			return true;
		}

		case 11:
		{
			// download and play
			if (playlist != null)
			{
				AudioItem otherItem = playlist.getItem(index);

				if (
					(otherItem != null) &&
					(otherItem.isCacheable()) &&
					(! otherItem.type.isLive())
				)
				{
					// With the cache service bound the download is requested directly; otherwise
					// the same request goes to AudioCacheService as a DOWNLOAD intent with
					// AUTOPLAY true.
					if (cacheService != null) cacheService.download(otherItem.uri, false, true);

					else
					{
						Intent intent = new Intent("com.cytatec.myapp.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.cytatec.myapp.extra.FROM_URI", otherItem.uri);
						intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", true);
						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			return true;
		}

		case 12:
		{
			// download only
			if (playlist != null)
			{
				AudioItem otherItem = playlist.getItem(index);

				if (
					(otherItem != null) &&
					(otherItem.isCacheable()) &&
					(! otherItem.type.isLive())
				)
				{
					if (cacheService != null) cacheService.download(otherItem.uri, false, false);

					else
					{
						Intent intent = new Intent("com.cytatec.myapp.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.cytatec.myapp.extra.FROM_URI", otherItem.uri);
						intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}

			return true;
		}

		case 13:
		{
			// cancel download
			if (
				(playlist != null) &&
				(cacheService != null)
			)
			{
				AudioItem otherItem = playlist.getItem(index);
				if (otherItem != null) cacheService.cancelDownload(otherItem.uri);
			}

			return true;
		}

		case 14:
		case 15:
		{
			// Both groups start the row's track the same way a row tap does.
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		// Pause and stop act only when this list is the service's list and the row is its current
		// track; other rows are ignored.
		case 16:
		{
			// pause the current track
			if (
				(playerService != null) &&
				(playlist != null) &&
				(playlist.matches(playerService.getPlaylist())) &&
				(playlist.isCurrentIndex(index))
			)
			{
				playerService.playerType = 0;
				playerService.setRestoring(false);

				Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(intent);
			}

			return true;
		}

		case 17:
		{
			// stop the current track
			if (
				(playerService != null) &&
				(playlist != null) &&
				(playlist.matches(playerService.getPlaylist())) &&
				(playlist.isCurrentIndex(index))
			)
			{
				playerService.playerType = 0;
				playerService.setRestoring(false);

				Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(intent);
			}

			return true;
		}

		case 18:
		{
			// rewind to the start
			if (
				(playerService != null) &&
				(playlist != null)
			)
			{
				// The current row is rewound in the player and its cached progress zeroed; any
				// other row only has its cached progress zeroed, which needs the cache service.
				// Rows redraw only when something changed.
				boolean done = false;

				if (
					(playlist.matches(playerService.getPlaylist())) &&
					(playlist.isCurrentIndex(index))
				)
				{
					playerService.playerType = 0;
					playerService.setRestoring(false);
					playerService.seekTo(0);

					if (cacheService != null) cacheService.setProgress(playlist.getTrackUri(index), 0);
					done = true;
				}

				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getTrackUri(index), 0);
					done = true;
				}

				if (done)
				{
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}

			return true;
		}

		case 19:
		{
			// delete the cached file
			if (playlist != null)
			{
				AudioItem otherItem = playlist.getItem(index);

				if (otherItem != null)
				{
					// Deletion goes through the bound cache service, or as a DELETE intent when it
					// is not bound.
					if (cacheService != null)
					{
						cacheService.deleteFile(otherItem.uri);
					}

					else
					{
						Intent intent = new Intent("com.cytatec.myapp.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.cytatec.myapp.extra.FROM_URI", otherItem.uri);
						startService(intent);
					}
				}
			}

			return true;
		}

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int TRACK_INFO = 2;
	static final int GETTING_TRACK_INFO = 3;

	/**
	 * The running info lookup, kept so cancelling the waiting dialog or destroying the screen can
	 * stop it.
	 */
	BackgroundTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; it is saved in the instance state so a recreated screen
	 * restarts the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Texts shown by the info dialog; they are saved and restored with the instance state so the
	 * dialog can be filled again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * Live stream URL that is not queried again: isDifferentFromLastBadStatusUrl skips the status
	 * lookup while it matches. volatile makes a write from any thread visible to the next read.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * Builds the share line: title, then artist, album and year in brackets joined by commas, then
	 * the uri for remote items, all put into the listening_to string. For example title Intro,
	 * artist Band, album Demo gives "Intro (Band, Demo)". Without a title only the uri is used,
	 * and a null item gives the string with an empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			if (
				(item.title != null) &&
				(item.title.length() > 0)
			)
			{
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistPresent = ((artist != null) && (artist.length() > 0));
				boolean albumPresent = ((album != null) && (album.length() > 0));
				boolean yearPresent = ((year != null) && (year.length() > 0));

				if ((artistPresent) || (albumPresent) || (yearPresent))
				{
					title += " (";

					if (artistPresent)
					{
						title += artist;

						if (albumPresent) title += ", " + album;
						if (yearPresent) title += ", " + year;
					}

					else if (albumPresent)
					{
						title += album;
						if (yearPresent) title += ", " + year;
					}

					else if (yearPresent) title += year;

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				nowPlayingText = title;
			}

			else
			{
				if (
					(item.uri != null) &&
					(item.uri.length() > 0)
				)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * The Activity keeps a dialog made here for reuse until removeDialog; the info view is stored
	 * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this).
				setCancelable(true).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which)
				{
					// Both ways of closing clear showingTrackInfo so a later restore does not
					// reopen the dialog.
					showingTrackInfo = false;
				}}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}}).
				create();
		}

		case GETTING_TRACK_INFO:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog)
			{
				// Cancelling the wait stops the lookup and drops the dialog, so a later request
				// builds a fresh one.
				if (trackInfoTask != null)
				{
					trackInfoTask.cancel(true); trackInfoTask = null;
					pendingTrack = null;

					removeDialog(GETTING_TRACK_INFO);
				}
			}});

			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog. For TRACK_INFO it copies the trackInfo fields into the view; for
	 * GETTING_TRACK_INFO it starts the lookup whose callbacks deliver the result.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case TRACK_INFO:
		{
			// The fields are applied only while showingTrackInfo is set, which showTrackInfo and a
			// restore do.
			if (
				(showingTrackInfo) &&
				(trackInfoView != null)
			)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					// An empty or null title shows track_has_no_title instead.
					String title = (
						((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
					textView.setText(title);
				}

				// The same three views, heading, line and text, are shown or hidden for artist,
				// album, year, stream status and description: a non-empty value shows all three,
				// an empty or null one sets them to GONE.
				View heading = null, line = null;
				TextView text = null;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (
					(trackInfoArtist != null) &&
					(trackInfoArtist.length() > 0)
				)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (
					(trackInfoAlbum != null) &&
					(trackInfoAlbum.length() > 0)
				)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (
					(trackInfoYear != null) &&
					(trackInfoYear.length() > 0)
				)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (
					(trackInfoShoutcast != null) &&
					(trackInfoShoutcast.length() > 0)
				)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (
					(trackInfoDescription != null) &&
					(trackInfoDescription.length() > 0)
				)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, restoring the offset
							// saved in onSaveInstanceState; showTrackInfo sets it to 0 for a new
							// track.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}

			break;
		}

		case GETTING_TRACK_INFO: {
			// No track is pending after a restore, so Audio339824TrackInfoFailed removes the dialog
			// and says unable_to_get_track_info. It is posted because a dialog cannot be removed
			// while it is being prepared.
			if (pendingTrack == null)
			{
				if (uiHandler != null) uiHandler.post(new Audio339824TrackInfoFailed(this));

				break;
			}

			if (pendingTrack.type.isLive())
			{
				// A live stream is queried only when its URL differs from lastBadStatusUrl. Otherwise
				// the dialog opens with LoadResult.empty().
				if (isDifferentFromLastBadStatusUrl(pendingTrack.uri))
				{
					final AudioItem track = pendingTrack;

					// The Loader is kept in trackInfoTask so cancelling the waiting dialog can
					// stop it.
					Loader loader = new Loader(new Audio339824StatusPageCallback(this, track));

					trackInfoTask = loader;
					loader.execute(track.uri);
				}

				else
				{
					showTrackInfo(pendingTrack, LoadResult.empty());
				}
			}

			else
			{
				final AudioItem track = pendingTrack;

				// Non-live tracks read their tags: assets through a file descriptor, other uris
				// through RemoteInfoTask, both reporting to the same callback.
				TrackInfoCallback handler = new Audio339824TagsCallback(this, track);

				if (track.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(handler);
					trackInfoTask = assetTask;

					try {
					String path = track.uri;

					// Asset paths are relative to the playlist folder when one is set, for example
					// folder "audio" and path "a.mp3" give "audio/a.mp3". The playlist is still
					// null while a restored screen waits for it to load.
					if (
						(playlist != null) &&
						(playlist.folder != null) &&
						(! "".equals(playlist.folder))
					) path = playlist.folder + "/" + path;

					assetTask.execute(getAssets().openFd(path));
					}

					catch (IOException e)
					{
						// When the asset cannot be opened the lookup is dropped and
						// Audio339824ShowBasicInfo is posted for the track instead.
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrack = null;

						if (uiHandler != null) uiHandler.post(new Audio339824ShowBasicInfo(this, track));
					}
				}

				else
				{
					RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
					trackInfoTask = remoteTask;
					remoteTask.execute(track.uri);
				}
			}

			break;
		}

		default: {
			break;
		}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadStatusUrl; a null URL counts as not
	 * different, so it is never queried.
	 */
	private boolean isDifferentFromLastBadStatusUrl(String url)
	{
		return (
			(url != null) &&
			(! url.equals(lastBadStatusUrl))
		);
	}

	/**
	 * Shows the info dialog for item. The pending fields are cleared at once so a save before the
	 * post runs does not restart the lookup; the rest is posted to uiHandler, which lets callers
	 * on other threads use it. It replaces the waiting dialog and fills the dialog fields, with
	 * artist, album and year emptied so their rows hide.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (uiHandler != null) uiHandler.post(new Runnable() {@Override public void run()
		{
			removeDialog(GETTING_TRACK_INFO);

			String title = item.title;
			String shoutcastString = null;

			// A real result adds the current song under the title and a status block; null or
			// LoadResult.empty() leaves the status row empty.
			if (
				(result != null) &&
				(result != LoadResult.empty())
			)
			{
				String nl = System.getProperty("line.separator");
				String status = null;

				// getSongTitle must not return null here. A non-empty name is added below the
				// title after a blank line.
				if (result.getSongTitle().length() > 0)
				{
					title = item.title + nl + nl + result.getSongTitle();
				}

				// streamStatus 0 reads as offline, any other value as online; the lines after it
				// give current and unique listeners, peak, maximum and bitrate, each on its own
				// line.
				status = getString((result.streamStatus == 0) ?
					R.string.metadata_status_offline : R.string.metadata_status_online);

				status += nl +
					getString(R.string.metadata_current_listeners,
						result.currentListeners, result.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
					getString(R.string.metadata_bitrate, result.bitrate);

				shoutcastString = status;
			}

			else
			{
				shoutcastString = "";
			}

			trackInfoTitle = title;
			trackInfoShoutcast = shoutcastString;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;

			showingTrackInfo = true;
			showDialog(TRACK_INFO);

			isDifferentFromLastBadStatusUrl(item.uri);
		}});
	}

	/**
	 * Gate used across the screen: true only with a bound service, a list, and the service's list
	 * matching it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (
			(playerService != null) &&
			(playlist != null) &&
			(playlist.matches(playerService.getPlaylist()))
		);
	}

	/**
	 * The stored name must be a RepeatMode constant or valueOf throws; OFF is the default when
	 * nothing is stored. The fallbacks to the list, the service and OFF apply only when
	 * preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.RepeatMode mode = (
			(prefs != null) ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null);

		if (mode == null)
		{
			if (playlist != null) mode = playlist.repeatMode;
			else if (playerService != null) mode = playerService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end with the icon tinted toolbarColor, and OFF or any other mode
	 * with the dimmed indicatorColor; only ONE_TRACK uses the repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			int color = toolbarColor;

			switch (mode)
			{
			case ONE_TRACK: {
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				break;
			}

			case ALL_TRACKS: {
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
				break;
			}

			default: {
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			}
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the list, the icon and the preferences in that order;
	 * commit writes synchronously, so getRepeatMode reads the new value at once. A non-empty
	 * message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (playerService != null) playerService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (
			(message != null) &&
			(message.length() > 0)
		)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and unknown orders set the shuffle drawable with the dimmed color; SHUFFLE keeps
	 * the current drawable with full toolbarColor.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder order)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color = toolbarColor;

			switch (order)
			{
			case SEQUENTIAL: {
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			}

			case SHUFFLE: {
				break;
			}

			default: {
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			}
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same scheme as getRepeatMode with the key PLAYLIST_MODE and the default SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.PlaybackOrder order = (
			(prefs != null) ?
			Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) :
			null);

		if (order == null)
		{
			if (playlist != null) order = playlist.playbackOrder;
			else if (playerService != null) order = playerService.getPlaybackOrder();
			else order = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Turning shuffle on shuffles this list, then the service's list too unless it already has the
	 * same order as this list or there is no local list to compare. The choice is stored under
	 * PLAYLIST_MODE and a non-empty message is toasted.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = order;

			if (order == Playlist.PlaybackOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist expanded = (
			(playerService != null) ?
			playerService.getPlaylist() :
			null);

		if (expanded != null)
		{
			expanded.playbackOrder = order;

			if (order == Playlist.PlaybackOrder.SHUFFLE)
			{
				if (
					(playlist == null) ||
					(! expanded.hasSameOrder(playlist))
				) expanded.shuffle();
			}
		}

		updateShuffleIcon(order);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (
			(message != null) &&
			(message.length() > 0)
		)
		{
			showToast(message);
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; the per-activity preferences used for the scroll row
	 * and track state are a separate file.
	 */
	private SharedPreferences getPlayerPrefs() { return getSharedPreferences("com.cytatec.myapp.AudioActivity", Context.MODE_PRIVATE); }

	/**
	 * Creates the adapter on first call and afterwards swaps its list, scrolls to the row saved by
	 * savePlaybackState, and may start the first track of a fresh screen.
	 */
	private void refreshPlaylistView()
	{
		if (recycler == null) return;

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio339824));
		}

		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// pendingInitialPlay is cleared after this check even when no track was started, so the
		// check runs once.
		if (
			(pendingInitialPlay) &&
			(playlist != null) &&
			(playerService != null)
		)
		{
			boolean thisPlaylistIsLoaded = playlist.matches(playerService.getPlaylist());

			if (
				(playerService.isStopped()) ||
				((playerService.isPaused()) && (! thisPlaylistIsLoaded))
			)
			{
				playTrackAt(0);
			}

			pendingInitialPlay = false;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager reports -1 because none is
	 * fully visible, and the list's playback state and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Updates statusText even when no title view is found, so the saved state still holds the
	 * text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Looks the seek bar up again, then enables it only when this list is the service's list. For
	 * a loaded track it sets max to the duration, shows position and duration with 0:00 for -1,
	 * starts seekBarUpdater while playing and installs a listener that seeks on user drags. A
	 * disabled bar keeps whatever progress it had.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (
				(playerService != null) &&
				(isPlayingThisPlaylist())
			)
			{
				seekBar.setEnabled(true);

				if (playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());

					// The title is filled only when titleView is null, which playTrackAt and
					// onStop arrange.
					if (titleView == null) setTrackTitle(playerService.getNowPlayingTitle());

					int position = playerService.getPosition();
					String text = null;

					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					}

					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);

					int duration = playerService.getDuration();
					text = (
						(duration != -1) ?
						TimeFormat.format(duration) :
						"0:00");

					setTotalTimeText(text);

					if (playerService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}

				else seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// User drags seek only while this list is still the service's; the time
						// text follows the thumb either way.
						if ((fromUser) && (playerService != null))
						{
							if (isPlayingThisPlaylist()) playerService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseVisibility(playerService.isPlaying());
			}

			else seekBar.setEnabled(false);
		}
	}

	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;

	/**
	 * Of play and pause, exactly one is visible when both exist: pause only while the service
	 * plays this screen's list.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		playing = (
			(playing) &&
			(isPlayingThisPlaylist())
		);

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility((playing) ? (View.GONE) : (View.VISIBLE));
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility((playing) ? (View.VISIBLE) : (View.GONE));
	}

	/**
	 * Request code for the write-settings page in onActivityResult, kept apart from the ringtone
	 * codes 1 to 3 used for permission requests.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * One Toast is made lazily and reused, so a new message replaces the text of the shown one;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (
			(message != null) &&
			(message.length() > 0)
		)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * textColor -1 asks for the text color of the toolbar theme; if the theme attribute does not
	 * resolve, toolbarColor keeps its previous value. indicatorColor is toolbarColor dimmed
	 * against the same theme, or toolbarColor itself without it. Buttons and time texts get
	 * toolbarColor, shuffle and repeat the dimmed color.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int resId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				toolbarColor = textColor;
			}
		}

		else toolbarColor = textColor;

		indicatorColor = toolbarColor;
		int resId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

		if (resId != 0)
		{
			indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null)
		{
			titleText.setTextColor(toolbarColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(toolbarColor);
		}

		ImageView previousButton = (ImageView) findViewById(R.id.prev);

		if (previousButton != null)
		{
			previousButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(toolbarColor);
		}
	}

	private int toolbarColor = -536870913;

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text colors are applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			this.toolbarSwatch = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarSwatch);
		}

		applyThemeColors(textColor);
	}

	/**
	 * Parks which and index, then asks whether to open the system page that grants write-settings;
	 * the answer comes back in onActivityResult under WRITE_SETTINGS_REQUEST, and any other choice
	 * clears the pending request.
	 */
	private void requestWriteSettingsAndSet(final int which, final int index)
	{
		pendingPermissionCode = which;
		pendingTrackIndex = index;

		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri must name this app so the page opens on its own entry.
					intent.setData(Uri.parse("package:com.cytatec.myapp"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}},
			new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside taps go to cancelListener.
	 */
	private void showChoiceDialog(String question, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(question).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_REQUEST:
		{
			// The grant is checked directly rather than through resultCode; with it the pending
			// request resumes, which may still ask for the storage permission.
			if (canWriteSettings())
			{
				if (
					(pendingPermissionCode != -1) &&
					(pendingTrackIndex != -1)
				)
				{
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			}

			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		default:
		{
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id = 0;

		switch (type)
		{
		case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
		case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
		case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	@Override
	public void onTrackSelected(final int i)
	{
		// Negative indexes, such as a row with no position, are ignored.
		if (i < 0) return;

		playTrackAt(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Share becomes an always-shown action or is removed, and refresh is kept only when
	 * needRefresh is set; refreshItem is remembered so updateRefreshState and stopRefreshAnimation
	 * can expand and collapse its action view, and a spinner asked for earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuItemVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startSpinnerWhenReady) updateRefreshState();
		}

		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = null;
		SubMenu submenu = null;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.PlaybackOrder order = getShuffleMode();
				int labelId = (
					(order == Playlist.PlaybackOrder.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);

				item = submenu.findItem(labelId);

				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int labelId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case ONE_TRACK: labelId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: labelId = R.id.repeat_mode_all; break;
				default: break;
				}

				item = submenu.findItem(labelId);

				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// finish marks the item as handled here; otherwise it passes to the base class. The two
		// shuffle entries leave it false.
		boolean finish = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			// The scroll row is saved first so refreshPlaylistView scrolls the rebuilt list back
			// to it.
			savePlaybackState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			finish = true;
			break;
		}

		case R.id.shuffle_mode_off:
		{
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		}

		case R.id.shuffle_mode_on:
		{
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				finish = true;
			}
			break;
		}

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				finish = true;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				finish = true;
			}
			break;
		}

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			finish = true;
			break;
		}

		case R.id.stop:
		{
			if (playerService != null)
			{
				Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(intent);
			}
			finish = true;
			break;
		}

		// Share text prefers the service's now-playing title plus the uri of a remote item, then
		// the list's current item, then the app label.
		case R.id.share:
		{
			String text = "";

			if (
				(playerService != null) &&
				(playerService.hasTrack())
			)
			{
				String title = playerService.getNowPlayingTitle();

				if (
					(title != null) &&
					(title.length() > 0) &&
					(! title.equals(getString(R.string.no_track)))
				)
				{
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = playerService.getCurrentItem();

				if (
					(currentItem != null) &&
					(currentItem.isRemote())
				)
				{
					if (text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			}

			else if (
				(playlist != null) &&
				(playlist.getCurrentIndex() != -1)
			)
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) text = getString(R.string.listening_to,
				AppLabel.getText(this, appLabelId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);

			finish = true;
			break;
		}

		default: break;
		}

		if (! finish) return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		switch (view.getId())
		{
		// Next and previous go to the service when it plays this list; otherwise only this list's
		// index moves and the rows redraw.
		case R.id.next: {
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
				startService(intent);
			}

			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			break;
		}

		// Play hands this list to the service and starts its current index, or index 0 when there
		// is no list.
		case R.id.play: {
			if (playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.playerType = 0;

				Intent intent = new Intent(
					playerService.getPlayAction(),
					null,
					Audio339824.this,
					playerService.getClass()
				);

				int index = 0;
				if (playlist != null) index = playlist.getCurrentIndex();
				intent.putExtra("com.cytatec.myapp.extra.TRACK_INDEX", index);
				intent.putExtra("com.cytatec.myapp.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			break;
		}

		case R.id.pause: {
			if (playerService != null)
			{
				Intent intent = new Intent(
					playerService.getPauseAction(),
					null,
					Audio339824.this,
					playerService.getClass()
				);

				startService(intent);
			}

			break;
		}

		case R.id.stop: {
			if (playerService != null)
			{
				Intent intent = new Intent(
					playerService.getStopAction(),
					null,
					Audio339824.this,
					playerService.getClass()
				);

				startService(intent);
			}

			break;
		}

		case R.id.prev: {
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
				startService(intent);
			}

			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			break;
		}

		case R.id.indicator_shuffle: {
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}

			else setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			break;
		}

		// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new
		// mode.
		case R.id.indicator_repeat: {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			}

			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			}

			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			}

			default: break;
			}

			break;
		}

		default: {
			break;
		}
		}
	}

	/**
	 * Binds the player service once per start, registers each receiver once, and refreshes the
	 * seek bar; onStop undoes all three.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		sourceType = PodcastPreferences.getSourceType(this);

		// serviceStartRequested keeps a second bind from starting while the first is still
		// connecting; playTrackAt sets it too.
		if ((! serviceBound) && (! serviceStartRequested))
		{
			serviceStartRequested = true;

			Intent intent = new Intent("com.cytatec.myapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cytatec.myapp.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (playerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cytatec.myapp.broadcast.STATE_CHANGED");
			filter.addAction("com.cytatec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cytatec.myapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.cytatec.myapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.cytatec.myapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			// Only the app's own AudioService sends these, so other apps are kept out where
			// Android allows it (13 and later).
			if ((playerReceiver != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) registerReceiver(playerReceiver, filter, RECEIVER_NOT_EXPORTED);
			else if (playerReceiver != null) registerReceiver(playerReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cytatec.myapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cytatec.myapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cytatec.myapp.Audio339824.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves the list unless the manager is still saving or expanding it, cancels the cache sweep,
	 * unbinds and unregisters so no broadcast reaches a stopped screen, and drops cached views so
	 * they are found again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (
			(playlistExpandable) &&
			(! Audio339824_PlaylistManager.isSavingOrExpanding(this))
		)
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (playerReceiver != null)
		{
			unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		// Clearing playerService makes later isPlayingThisPlaylist checks false.
		playerService = null;

		// The blinker holds this screen's views, so it ends with the screen.
		if (blinker != null) blinker.stop();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll row and track state are saved on every pause, not only on exit.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * On return, a list the manager had expanded is expanded again, and a saved one is reloaded
	 * with a one-day (86400000 ms) age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio339824_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}

			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the screen is being recreated for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingTrack lets the new screen restart an unfinished lookup; lastBadStatusUrl is saved
		// under the key LastBad7Html.
		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (
			(showingTrackInfo) &&
			(trackInfoView != null)
		)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				// The scroll offset is read from the live dialog only while it is shown; otherwise
				// no offset is saved and the restore reads 0.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startSpinnerWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		// The saved values are read in onCreate instead, before the playlist load starts.
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Request codes 1 to 3 are the ringtone, notification and alarm choices passed by
	 * setRingtoneWithPermission; a grant sets the parked track as that sound. The pending fields
	 * are cleared after every result, including denials and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
	{
		switch (code)
		{
		case 1: {
			if (
				(results.length > 0) &&
				(results[0] == PackageManager.PERMISSION_GRANTED)
			)
			{
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (
				(results.length > 0) &&
				(results[0] == PackageManager.PERMISSION_GRANTED)
			)
			{
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (
				(results.length > 0) &&
				(results[0] == PackageManager.PERMISSION_GRANTED)
			)
			{
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: super.onRequestPermissionsResult(code, permissions, results); break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	private void updateRefreshState()
	{
		// The progress is shown on the menu item when it exists. Otherwise startSpinnerWhenReady
		// records it for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			refreshItem.expandActionView();
			startSpinnerWhenReady = false;
		}

		// no menu item yet: start the progress once the action is ready
		else startSpinnerWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) refreshItem.collapseActionView();
		// The flag is cleared too, so a menu built later does not start a finished spinner.
		startSpinnerWhenReady = false;
	}

	/**
	 * Builds the controls and list, restores the saved info dialog fields, then gets the playlist
	 * one of three ways: through the manager's load when the resources need expanding, directly
	 * from the resource arrays otherwise, or, when the manager is already busy, by waiting for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);

		setToolbarTitle(R.string.Audio339824_activity_title);

		// The controls stub is inflated before the buttons are looked up; NO_ID keeps the inflated
		// root's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// recycler must exist in audio_main; later code calls it without null checks.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appLabelId == -1) appLabelId = AppLabel.getDefaultId(this);

		boolean showTrackInfoImmediately = false;

		if (inState != null)
		{
			showTrackInfoImmediately = inState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoImmediately;

			lastBadStatusUrl = inState.getString("LastBad7Html");
			pendingTrack = inState.getParcelable("GettingTrackInfo");

			// A lookup that was running at save time also counts as info to show at once.
			if (pendingTrack != null) showTrackInfoImmediately = true;

			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

			statusText = inState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startSpinnerWhenReady = inState.getBoolean("StartProgressWhenActionReady");

			needRefresh = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start plays the first track by itself; a recreated screen keeps what the
		// service is doing.
		pendingInitialPlay = (inState == null);

		if (! Audio339824_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio339824_track_types, R.array.Audio339824_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// A max age of 0 is passed when track info was showing or pending, otherwise one
				// day (86400000 ms).
				long ms = (
					((showTrackInfoImmediately) || (showingTrackInfo)) ?
					0L : 86400000L);

				loadPlaylistFile(ms);
			}

			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);

				builder.name = "Audio339824/playlist_806936_702461_339824";

				builder = builder.fromResources(this, R.array.Audio339824_track_files,
					R.array.Audio339824_track_titles, R.array.Audio339824_track_descriptions,
					R.array.Audio339824_track_types);

				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();

				// A directly built list is shown at once; the service gets it in
				// onServiceConnected.
				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		else
		{
			if (inState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio339824_track_types, R.array.Audio339824_track_files);

				needRefresh = playlistExpandable;
			}

			// The manager is busy from an earlier screen, so the list arrives through its
			// broadcast; while it expands, the spinner starts now or waits for the menu.
			if (Audio339824_PlaylistManager.isExpanding(this)) updateRefreshState();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager)
			getSystemService(Context.WINDOW_SERVICE);

		Display display = manager.getDefaultDisplay();
		// lastRotation records the display rotation at creation.
		if (display != null) lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
		// applies them again with the swatch's text color when it is called.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad(); AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private int lastRotation = -1;
}
