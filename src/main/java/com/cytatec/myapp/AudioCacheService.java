/*
 * Keeps an in-memory map of audio cache items, downloads and deletes their files through helper
 * services, and reports changes as broadcasts. Work arrives either as actions in onStartCommand or
 * as direct calls through the binder returned by onBind. CacheTask queries and setters are passed
 * on to the current map, and they return neutral defaults once the map has been cleared. The map
 * is persisted by handing it to AudioCacheSaver and is replaced by the result of AudioCacheLoader.
 * Three receivers registered in onCreate turn the helpers' replies back into state changes.
 * Switching to a different cache file while one is loaded first saves the current file, and the
 * saver's reply then starts the pending load.
 */
package com.cytatec.myapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cytatec.myapp.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheTask {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Current item map; it is swapped for the parceled map on each successful load and set to null
     * in onDestroy.
     */
    private CacheTask cache;
    private final Handler handler = new Handler();
	public AudioCacheService() {
    	this.cache = new AudioCacheMap();
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
	 * app reach it; older releases have no flag and use the two-argument form.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Skips null or empty names, and skips the name already being saved, so repeated requests
	 * while a save is in flight start only one saver. The map is cast because the extra must be
	 * the parcelable map type, and every assignment of cache shown here is an AudioCacheMap.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null) {
			if (!filename.equals(this.savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.cytatec.myapp.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
				intent.putExtra("com.cytatec.myapp.extra.FILENAME", filename);
				saving = true;
				this.savingFileName = filename;
				startService(intent);
			}
		}
	}

    /**
     * Sends an ERROR broadcast with no message, and FILE set to an empty string rather than an
     * item key.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cytatec.myapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytatec.myapp.extra.FILE", "");
		sendBroadcast(intent);
    }
    /**
     * The state is sent as its enum name, so receivers compare against CacheState.name() strings.
     */
    final void broadcastStatus(String key, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.cytatec.myapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytatec.myapp.extra.STATUS", state.name());
		intent.putExtra("com.cytatec.myapp.extra.FILE", key);
		sendBroadcast(intent);
    }
    /**
     * Unlike the STATUS and ERROR broadcasts, this one carries the name in the FILENAME extra, not
     * FILE.
     */
    final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.cytatec.myapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytatec.myapp.extra.FILENAME", key);
		sendBroadcast(intent);
    }

	@Override
	public final CacheItem getItem(String key) {
		if (this.cache != null) {
			return this.cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final String getDirectory() {
		if (this.cache != null) {
			return this.cache.getDirectory();
		} else {
			return "";
		}
	}

	@Override
	public final boolean contains(String uri) {
		if (this.cache != null) {
			return this.cache.contains(uri);
		} else {
			return false;
		}
	}

	@Override
	public final boolean hasFile(String uri) {
		if (this.cache != null) {
			return this.cache.hasFile(uri);
		} else {
			return false;
		}
	}

	@Override
	public final CacheState getStatus(String uri) {
		if (this.cache != null) {
			return this.cache.getStatus(uri);
		} else {
			return CacheState.NONE;
		}
	}

	@Override
	public final String getFilePath(String uri) {
		if (this.cache != null) {
			return this.cache.getFilePath(uri);
		} else {
			return "";
		}
	}

	@Override
	public final String getFileName(String uri) {
		if (this.cache != null) {
			return this.cache.getFileName(uri);
		} else {
			return "";
		}
	}

	@Override
	public final String createFilePath(String uri) {
		if (this.cache != null) {
			return this.cache.createFilePath(uri);
		} else {
			return "";
		}
	}

	private ChangeListener listener;

	@Override
	public final void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		// Setters do nothing when the map is null, so late calls after onDestroy are dropped.
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheState status) {
		if (this.cache != null) {
			this.cache.setProgressStatus(uri, progress, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setFilePath(String uri, String filePath) {
		if (this.cache != null) {
			this.cache.setFilePath(uri, filePath);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean value) {
		if (this.cache != null) {
			this.cache.setDownloaded(uri, value);
		}
	}

    /**
     * Name of the cache file whose contents are in the map; it stays "" until a load succeeds, and
     * requestCache and onDestroy use it as the file to save.
     */
    private String loadedFileName = "";
	/**
	 * A file requested while another one is loaded; the saver receiver loads it once the save of
	 * the current file ends.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight. It is null until onCreate runs and "" when idle, and replies
	 * whose FILENAME differs from it are ignored.
	 */
	private String savingFileName;
	private boolean saving;
	/**
	 * Name of the load in flight; the same rules apply as for savingFileName, matched by the
	 * loader receiver.
	 */
	private String loadingFileName;
	private boolean loading;
	final void loadCache(String filename) {
		// As with saving, a second request for a name already loading is skipped. If the pending
		// file is the one being started, it is cleared so the saver receiver does not load it
		// twice.
		if (filename != null && filename.length() > 0 && this.cache != null) {
			if (!filename.equals(this.loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.cytatec.myapp.extra.FILENAME", filename);
				this.loading = true;
				this.loadingFileName = filename;
				startService(intent);
				if (filename.equals(this.pendingFileName)) {
					this.pendingFileName = "";
				}
			}
		}
	}

	// When another cache is loaded, it is saved first; the requested one is loaded after saving ends.
	public final void requestCache(String filename) {
		// Example: loadedFileName "a.dat" and a request for "b.dat" set pending to "b.dat" and
		// save "a.dat"; a later saver reply for "a.dat" loads "b.dat". Requesting "a.dat" again
		// only clears any pending file.
		if (filename.length() > 0) {
			if (this.loadedFileName != null && this.loadedFileName.length() != 0) {
				if (!filename.equals(this.loadedFileName)) {
					this.pendingFileName = filename;
					saveCache(this.loadedFileName);
				} else {
					this.pendingFileName = "";
				}
			} else {
				loadCache(filename);
			}
		}
	}

	/**
	 * Returns true when the file is already cached or a download was started. It returns false for
	 * a null or empty key, a null map, or when ConnectionPolicy refuses.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay) {
		if (this.cache != null) {
			if (key != null) {
				if (key.length() > 0) {
					// The shortcut applies only when the item records a file and that file still
					// exists on disk; a recorded but missing file falls through to a fresh
					// download.
					if (!overwrite && this.cache.hasFile(key)) {
						String to = this.cache.getFilePath(key);
						File cachedFile = new File(to);
						if (cachedFile.exists()) {
							this.cache.setStatus(key, CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.cytatec.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.cytatec.myapp.extra.FROM_URI", key);
							intent.putExtra("com.cytatec.myapp.extra.TO_PATH", to);
							intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", autoplay);
							sendBroadcast(intent);
							return true;
						}
					}
					// The connection check comes after the cache shortcut, so files already cached
					// are still reported while downloads are refused.
					if (!ConnectionPolicy.isAllowed()) {
						return false;
					}
					// The item is marked QUEUED here; the downloader receiver later moves it to
					// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
					this.cache.setStatus(key, CacheState.QUEUED);
					File directory = new File(this.cache.getDirectory());
					// Creates the cache directory before the path is built and handed on; an
					// already existing directory makes mkdirs return false, which is ignored.
					directory.mkdirs();
					String filepath = this.cache.createFilePath(key);
					this.cache.setFilePath(key, filepath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.cytatec.myapp.extra.FROM_URI", key);
					intent.putExtra("com.cytatec.myapp.extra.TO_PATH", this.cache.getFilePath(key));
					intent.putExtra("com.cytatec.myapp.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", autoplay);
					// The downloader always receives OVERWRITE false; the overwrite argument only
					// decides whether the existing-file shortcut above is tried.
					intent.putExtra("com.cytatec.myapp.extra.OVERWRITE", false);
					ArrayList<String> unacceptablemimetypes = new ArrayList<String>();
					// text/html is sent as the one MIME type the downloader is told is
					// unacceptable for an audio request.
					unacceptablemimetypes.add("text/html");
					intent.putStringArrayListExtra("com.cytatec.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptablemimetypes);
					startService(intent);
					return true;
				}
			}
		}
        return false;
	}

	public final void cancelDownload(String key) {
		if (this.cache != null) {
			if (key != null) {
				if (key.length() > 0) {
					// Only a DOWNLOADING item gets a CANCEL action sent to FileDownloader; every
					// other state, including QUEUED, returns without sending anything.
					CacheState state = this.cache.getStatus(key);
					if (state != CacheState.QUEUED) {
						if (state != CacheState.DOWNLOADING) {
							return;
						} else {
							Intent intent = new Intent("com.cytatec.myapp.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.cytatec.myapp.extra.FROM_URI", key);
							startService(intent);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when the request was dealt with: an asynchronous delete was started, the file
	 * was already gone, or no path was recorded. It returns false for a bad key or null map, a
	 * refused connection policy, or an item without a file.
	 */
	public final boolean deleteFile(String key) {
		boolean handled = false;
		if (this.cache != null && key != null && key.length() > 0) {
			if (ConnectionPolicy.isAllowed()) {
				if (this.cache.hasFile(key)) {
					String filepath = this.cache.getFilePath(key);
					if (filepath != null && filepath.length() > 0) {
						File file = new File(filepath);
						if (file.exists()) {
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public final void onResult(boolean success) {
									if (success) {
										AudioCacheService.this.cache.setDownloaded(key, false);
										AudioCacheService.this.cache.setStatus(key, CacheState.READY);
										Intent intent = new Intent();
										intent.setAction("com.cytatec.myapp.AudioCache.broadcast.DELETED");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.cytatec.myapp.extra.FROM_URI", key);
										intent.putExtra("com.cytatec.myapp.extra.TO_PATH", filepath);
										sendBroadcast(intent);
									} else {
										String message = getString(R.string.unable_to_delete_file, filepath);
										Intent intent = new Intent();
										intent.setAction("com.cytatec.myapp.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.cytatec.myapp.extra.ERROR_MESSAGE", message);
										intent.putExtra("com.cytatec.myapp.extra.FILE", key);
										sendBroadcast(intent);
									}
								}
							});
							deleter.execute(filepath);
							handled = true;
						} else {
							// A recorded file that no longer exists is treated as deleted at once,
							// without a DELETED broadcast.
							this.cache.setDownloaded(key, false);
							this.cache.setStatus(key, CacheState.READY);
							handled = true;
						}
					} else {
						handled = true;
					}
				} else {
					handled = false;
				}
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}

    @Override
    public IBinder onBind(Intent intent) {
		// Clients bind to get this service as a CacheTask through the wrapper.
		return new BinderWrapper<CacheTask>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
    }
    @Override
    public void onCreate() {
		// The constructor already created a map, so this only replaces a null map or the EMPTY
		// sentinel.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		// Each status change of the map is broadcast as STATUS_CHANGE and then passed to the
		// listener set through setListener.
		this.cache.setListener(new ChangeListener() {
			@Override
			public final void onStatusChanged(String key, CacheState status) {
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		});
		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and clears the field.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytatec.myapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cytatec.myapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cytatec.myapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cytatec.myapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				registerLocalReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytatec.myapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cytatec.myapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cytatec.myapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				registerLocalReceiver(this.saverReceiver, filter);
				// Save and load tracking starts idle each time the receivers are registered, since
				// replies are matched by these names.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytatec.myapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cytatec.myapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cytatec.myapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				registerLocalReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.cytatec.myapp.AudioCache.action.START")) {
		} else if (action.equals("com.cytatec.myapp.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.cytatec.myapp_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.cytatec.myapp.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.cytatec.myapp_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.cytatec.myapp.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.cytatec.myapp.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cytatec.myapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cytatec.myapp.extra.AUTOPLAY", false);
			download(key, overwrite, autoplay);
		} else if (action.equals("com.cytatec.myapp.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
			deleteFile(key);
		}
    	// Not sticky: after the process is killed, Android does not restart the service just to
    	// deliver a null intent.
    	return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
		// Receivers are unregistered first, so no helper reply can touch the map while it is being
		// saved and cleared below.
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			// Clearing savingFileName before saveCache keeps its same-name guard from skipping the
			// final save of the loaded file.
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		// With nothing loaded the name is "" and saveCache does nothing. Any reply from this save
		// arrives after the saver receiver is gone.
		saveCache(this.loadedFileName);
		if (this.cache != null) {
			this.cache.setListener(null);
		}
		// From here on, the CacheTask methods above return their defaults.
		this.cache = null;
    }

	/**
	 * Turns FileDownloader broadcasts into item states and rebroadcasts them under the AudioCache
	 * actions. Keys that are missing, empty or not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cytatec.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
				if (key != null) {
					if (key.length() > 0) {
						if (AudioCacheService.this.cache.contains(key)) {
							String filePath = intent.getStringExtra("com.cytatec.myapp.extra.TO_PATH");
							AudioCacheService.this.cache.setStatus(key, CacheState.DOWNLOADING);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cytatec.myapp.AudioCache.broadcast.DOWNLOADING");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cytatec.myapp.extra.FROM_URI", key);
							broadcastIntent.putExtra("com.cytatec.myapp.extra.TO_PATH", filePath);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			if ("com.cytatec.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
				if (key != null) {
					if (key.length() > 0) {
						if (AudioCacheService.this.cache.contains(key)) {
							String filePath = intent.getStringExtra("com.cytatec.myapp.extra.TO_PATH");
							// The downloaded flag is set before the status, so the item already
							// records its file by the time its status reads DOWNLOADED.
							AudioCacheService.this.cache.setDownloaded(key, true);
							AudioCacheService.this.cache.setStatus(key, CacheState.DOWNLOADED);
							boolean autoplay = intent.getBooleanExtra("com.cytatec.myapp.extra.AUTOPLAY", false);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cytatec.myapp.AudioCache.broadcast.DOWNLOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cytatec.myapp.extra.FROM_URI", key);
							broadcastIntent.putExtra("com.cytatec.myapp.extra.TO_PATH", filePath);
							broadcastIntent.putExtra("com.cytatec.myapp.extra.AUTOPLAY", autoplay);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			if ("com.cytatec.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
				if (key != null) {
					if (key.length() > 0) {
						if (AudioCacheService.this.cache.contains(key)) {
							// A cancelled download only changes the status; the map's listener
							// sends the resulting STATUS_CHANGE.
							AudioCacheService.this.cache.setStatus(key, CacheState.CANCELLED);
						}
					}
				}
			}
			if ("com.cytatec.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cytatec.myapp.extra.FROM_URI");
				if (key != null) {
					if (key.length() > 0) {
						if (AudioCacheService.this.cache.contains(key)) {
							AudioCacheService.this.cache.setStatus(key, CacheState.ERROR);
							String error = intent.getStringExtra("com.cytatec.myapp.extra.ERROR_MESSAGE");
							if (error != null && error.length() > 0) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.cytatec.myapp.AudioCache.broadcast.ERROR");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The downloader's message is forwarded with the item's key; without
								// a message, broadcastError sends FILE as "".
								broadcastIntent.putExtra("com.cytatec.myapp.extra.ERROR_MESSAGE", error);
								broadcastIntent.putExtra("com.cytatec.myapp.extra.FILE", key);
								sendBroadcast(broadcastIntent);
							} else {
								broadcastError();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies only for the name in loadingFileName, so replies for an earlier or
	 * unrequested load are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cytatec.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.loadedFileName = filename;
					// The map from the reply replaces the current one, so the status listener has
					// to be attached again below, or changes would no longer be broadcast.
					AudioCacheService.this.cache = intent.<AudioCacheMap>getParcelableExtra("com.cytatec.myapp.extra.AUDIO_CACHE");
					if (filename.equals(AudioCacheService.this.pendingFileName)) {
						AudioCacheService.this.pendingFileName = "";
					}
					AudioCacheService.this.cache.setListener(new ChangeListener() {
						@Override
						public final void onStatusChanged(String key, CacheState status) {
							broadcastStatus(key, status);
							if (listener != null) {
								listener.onStatusChanged(key, status);
							}
						}
					});

					Intent loadedintent = new Intent();
					loadedintent.setAction("com.cytatec.myapp.AudioCache.broadcast.LOADED");
					loadedintent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedintent.putExtra("com.cytatec.myapp.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(loadedintent);

					// Clearing the in-flight name lets a later request for the same file start a
					// new load.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.cytatec.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					// Cancelled and failed loads leave the current map and loadedFileName
					// unchanged.
					broadcastCancelled(filename);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.cytatec.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					broadcastError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Every reply for the save in flight, whether SAVED, CANCELLED or ERROR, ends the save and
	 * then starts any pending load, so a switch requested through requestCache goes ahead even if
	 * the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cytatec.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					Intent savedintent = new Intent();
					savedintent.setAction("com.cytatec.myapp.AudioCache.broadcast.SAVED");
					savedintent.addCategory(Intent.CATEGORY_DEFAULT);
					savedintent.putExtra("com.cytatec.myapp.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(savedintent);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null) {
						if (AudioCacheService.this.pendingFileName.length() > 0) {
							// loadCache already clears a pending name it starts; the assignment
							// after it also covers the case where loadCache skipped, for example
							// because that file was already loading.
							loadCache(AudioCacheService.this.pendingFileName);
							AudioCacheService.this.pendingFileName = "";
						}
					}
				}
			}
			else if ("com.cytatec.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					// A cancelled save is reported with the saved file's name in the FILENAME
					// extra.
					broadcastCancelled(filename);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null) {
						if (AudioCacheService.this.pendingFileName.length() > 0) {
							loadCache(AudioCacheService.this.pendingFileName);
							AudioCacheService.this.pendingFileName = "";
						}
					}
				}
			}
			else if ("com.cytatec.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cytatec.myapp.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					// The error broadcast carries no file name or message, so listeners cannot
					// tell which save failed.
					broadcastError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null) {
						if (AudioCacheService.this.pendingFileName.length() > 0) {
							loadCache(AudioCacheService.this.pendingFileName);
							AudioCacheService.this.pendingFileName = "";
						}
					}
				}
			}
		}
	}
}
