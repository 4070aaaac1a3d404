/*
 * Keeps the download state of audio items for one current cache file in an AudioCacheMap, and
 * drives four other services by intent: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records a finished download
 * into a cache file that is not current. Their replies come back as local broadcasts to four inner
 * receivers, registered in onCreate and unregistered in onDestroy. These receivers update item
 * states, the queue of keys and the active download count, then rebroadcast results under
 * AudioCache actions. A static registry keyed by cache file name keeps maps across switches.
 * Change and save timestamps decide when the current map is written out.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the public methods through the binder returned by onBind, or through the action
 * strings handled in onStartCommand; both paths act on cacheMap, the map named by currentFileName.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Registry shared by every instance in the process, created on the first put and null until
	 * then; maps stay here after onDestroy, so a later instance can pick them up again.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty key is ignored; a null map unregisters the key instead of storing null, so
	 * getCacheMap never returns a stored null.
	 */
	public static void putCacheMap(String key, AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (map != null) {
				cacheMaps.put(key, map);
			} else {
				cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Returns null when the key is empty or nothing was ever registered; switchCacheFile treats
	 * null as "not registered yet" and starts a load.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return (cacheMaps.get(key));
		} else {
			return (null);
		}
	}

	/**
	 * Set in onCreate; every broadcast here goes through it, so all results stay inside the app
	 * process.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Raised once per startDownload that queues a request. Lowered on each downloader or
	 * updater outcome for a queued or current-file key, and never allowed below zero.
	 */
	private int activeDownloadCount;

	/**
	 * The map currently in use; it is replaced on file switches and merges, and set to null in
	 * onDestroy, which is why every public accessor checks it for null.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Empty means no cache file has been chosen yet. Download requests carry it as
	 * AUDIO_CACHE_FILENAME, and downloader replies compare against it to decide whether a key
	 * belongs to the current map.
	 */
	private String currentFileName = "";
	/**
	 * Name of the load in flight, or empty. startLoading will not start a second load of the same
	 * name, and loader replies for any other name are ignored.
	 */
	private String loadingFileName;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * A load held back until the save in flight ends; each saver reply starts it and clears it,
	 * and startLoading clears it when it loads that name directly.
	 */
	private String nextFileName = "";
	/**
	 * Optional second receiver of every status change, called after the STATUS_CHANGE broadcast;
	 * when null it is skipped.
	 */
	private ItemStatusCallback externalListener;
	/**
	 * Keys with a download request in flight. It is made on the first add and set back to null
	 * whenever the last key is removed, so null and empty both mean nothing is queued.
	 */
	private Set<String> queuedUrls;

	/**
	 * Stamped on every item status change and after each load or merge; hasUnsavedChanges compares
	 * it with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * When the save in flight started. Its SAVED reply makes this lastSaveTime, so changes made
	 * while it ran stay unsaved.
	 */
	private long saveStartTime;
	/**
	 * Cache file whose save is in flight, or empty; startSaving will not start a second save of
	 * the same name until a saver reply clears it.
	 */
	private String savingFileName;
	/**
	 * Given to each map created here and reattached to registered maps; it turns the map's delete
	 * result into a DELETED broadcast, or an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
		public final void onDeleted(String downloadKey, String path, boolean success) {
			if (success) {
				broadcastDeleted(downloadKey, path);
			} else {
				broadcastErrorMessage(downloadKey, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Set as statusListener of the current map. Each change stamps lastChangeTime first, which
	 * marks the cache unsaved, then broadcasts the state name together with the key.
	 */
	private ItemStatusCallback statusForwarder = new ItemStatusCallback() {
		public final void onStatusChanged(String downloadKey, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.STATUS", state.name());
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILE", downloadKey);
			broadcastManager.sendBroadcast(intent);

			if (externalListener != null) {
				externalListener.onStatusChanged(downloadKey, state);
			}
		}
	};

	/**
	 * The map exists from construction, so cacheMap is non-null before onCreate; onCreate replaces
	 * it only when it is null or the shared EMPTY instance.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(deleteCallback);
	}

	public IBinder onBind(Intent intent) {
		return (new ServiceBinder<AudioCacheService>(this));
	}

	public void onCreate() {
		IntentFilter filter;
		super.onCreate();
		// Static field shared by all maps: the "audio" folder inside the app's private files
		// directory. startDownload creates the directory from cacheMap.getDirectory() before each
		// download.
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// given to the builder in getNotificationBuilder; the channel is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// EMPTY counts as "no map", so the service always ends up holding a map of its own that it
		// can write to.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}

		// Attached here so that every state change is broadcast and stamps lastChangeTime.
		cacheMap.statusListener = statusForwarder;

		// Each receiver is registered only while its field is null, and onDestroy nulls the field
		// after unregistering, so no receiver is registered twice.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			filter = new IntentFilter("id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Reset so that a name left over from earlier cannot block the first save.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			filter = new IntentFilter("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			// Reset so that a name left over from earlier cannot block the first load.
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			filter = new IntentFilter("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are removed first so that no late reply touches the map while it is being
	 * released.
	 */
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged below, so a save still in flight for the same name does
			// not block this final save.
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cacheMap is still set: startSaving registers cacheMap under
		// currentFileName and does nothing when the map is null.
		saveIfChanged();

		// The map may stay in the static registry and be picked up again, so this instance's
		// listeners are detached from it.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action string. START_NOT_STICKY means the system does not recreate the
	 * service after killing it unless new start intents are waiting.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("id.pritafen.dangdutkoplooffline.AudioCache.action.START")) {
			// Nothing to do for this action.
		} else if (action.equals("id.pritafen.dangdutkoplooffline.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");

			// An empty or missing FILENAME falls back to currentFileName; when both are empty,
			// startSaving ignores the call.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}

			// With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
			// completed save. Example: lastChangeTime 5000 and lastSaveTime 4000 saves; equal
			// values skip the save.
			if (!(intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.ONLY_IF_CHANGED", false)) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("id.pritafen.dangdutkoplooffline.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");

			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}

			// A null name becomes "", which switchTo ignores.
			switchTo(fileName != null ? fileName : "");
		} else if (action.equals("id.pritafen.dangdutkoplooffline.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action.
		} else if (action.equals("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD")) {
			// Missing boolean extras default to false, and a missing autoplay intent arrives as
			// null.
			startDownload(intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI"), intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.OVERWRITE", false), intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI"));
		}

		return (Service.START_NOT_STICKY);
	}

	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	public boolean onUnbind(Intent intent) {
		return (true);
	}

	/**
	 * Returns true once the cache is enabled and the key is cached, even when no path is stored.
	 * The file itself is removed in a FileDeleteTask, and the result arrives later through its
	 * callback.
	 */
	public final boolean deleteCachedFile(final String downloadKey) {
		if (cacheMap != null && downloadKey != null && downloadKey.length() > 0) {
			if (CachePolicy.isCacheEnabled() && cacheMap.isCached(downloadKey)) {
				final String localPath = cacheMap.getLocalPath(downloadKey);
				if (localPath != null && localPath.length() > 0) {
					File file = new File(localPath);
					if (file.exists()) {
						// On success the downloaded flag and the READY state are reset before
						// DELETED is broadcast; on failure the item keeps its state and an error
						// naming the path is sent.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							public final void onComplete(boolean success) {
								if (success) {
									cacheMap.setDownloaded(downloadKey, false);
									cacheMap.setState(downloadKey, CacheItem.CacheState.READY);
									broadcastDeleted(downloadKey, localPath);
								} else {
									broadcastErrorMessage(downloadKey, getString(R.string.unable_to_delete_file, localPath));
								}
							}
						});
						task.execute(localPath);
					} else {
						// The file is already gone, so the item is reset right away and no DELETED
						// broadcast is sent.
						cacheMap.setDownloaded(downloadKey, false);
						cacheMap.setState(downloadKey, CacheItem.CacheState.READY);
					}
				}
				return (true);
			}
		}
		return (false);
	}

	/**
	 * With no map, callers get CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String downloadKey) {
		if (cacheMap != null) {
			return (cacheMap.getItem(downloadKey));
		} else {
			return (CacheItem.empty());
		}
	}

	/**
	 * Answers with cacheMap.hasItem, the same test the receivers use for keys from other files,
	 * not with the cached test that isCached uses.
	 */
	public final boolean isDownloaded(String downloadKey) {
		if (cacheMap != null) {
			return (cacheMap.hasItem(downloadKey));
		} else {
			return (false);
		}
	}

	public final boolean isCached(String downloadKey) {
		if (cacheMap != null) {
			return (cacheMap.isCached(downloadKey));
		} else {
			return (false);
		}
	}

	/**
	 * Returns "" rather than null when there is no map.
	 */
	public final String getCachedPath(String downloadKey) {
		if (cacheMap != null) {
			return (cacheMap.getLocalPath(downloadKey));
		} else {
			return ("");
		}
	}

	/**
	 * This and the next two setters do nothing once onDestroy has cleared the map.
	 */
	public final void setItemState(String downloadKey, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(downloadKey, state);
		}
	}

	public final void setItemCompleted(String downloadKey, boolean fileExists) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(downloadKey, fileExists);
		}
	}

	public final void updateProgress(String downloadKey, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(downloadKey, progress);
		}
	}

	/**
	 * Asks the loader to read fileName in merge-and-delete mode; AudioCacheLoaderReceiver then
	 * folds the current map into it. Empty names are ignored.
	 */
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}

			// A name flagged by markNotFound, or the current file, is skipped, so the same old
			// file is not merged twice and the current file is never merged into itself.
			if (notFound || (fileName.equals(currentFileName))) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME", fileName);
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * There are three cases. For the same file, nothing happens. When another file is current, its
	 * map is registered and saved, then replaced without merging. When no file was chosen yet, the
	 * switch merges, so items gathered before a file was chosen are kept.
	 */
	public final void switchTo(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				} else if (currentFileName != null && currentFileName.length() > 0) {
					putCacheMap(currentFileName, cacheMap);
					// The save must start before switchCacheFile, because startSaving takes
					// whatever cacheMap holds at call time.
					saveCache(currentFileName);
					switchCacheFile(fileName, false);
				} else {
					switchCacheFile(fileName, true);
				}
			} else {
				// After onDestroy there is no map to keep, so a fresh one is made.
				switchCacheFile(fileName, false);
			}
		}
	}

	/**
	 * Returns true when the key is already queued, already cached with its file present, or a
	 * request was sent. It returns false for a null or empty key, when there is no map, or when
	 * caching is disabled.
	 */
	public final boolean startDownload(String downloadKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = (false);

		if (isQueued(downloadKey)) {
			result = (true);
		} else {
			NotificationCompat.Builder builder = getNotificationBuilder();
			// The shared builder is reset to empty text, so text from an earlier progress update
			// is not shown for this download.
			final Notification notification = builder.setContentText("").build();
			// Every call that is not already queued counts here and puts the service in the
			// foreground, before the key and cache checks below; one that queues nothing is
			// taken back after them.
			activeDownloadCount++;
			startForeground(R.id.audio_download_notification, notification);

			if (cacheMap != null && downloadKey != null && downloadKey.length() > 0) {
				// Without overwrite, a cached key whose file still exists is only reported as
				// ALREADY_IN_CACHE. If the stored file has vanished, the key falls through and is
				// downloaded again.
				if (!overwrite && cacheMap.isCached(downloadKey)) {
					String localPath = cacheMap.getLocalPath(downloadKey);
					File file = new File(localPath);

					if (file.exists()) {
						cacheMap.setState(downloadKey, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", downloadKey);
						intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", localPath);
						broadcastManager.sendBroadcast(intent);
						result = (true);
					}
				}

				if(!(result)) {
                    // With caching disabled, nothing is requested and result stays false, so the
                    // check below gives back the foreground count.
                    if(CachePolicy.isCacheEnabled()) {
                        cacheMap.setState(downloadKey, CacheItem.CacheState.QUEUED);
                        File file = new File(cacheMap.getDirectory());
                        file.mkdirs();
                        // The path is stored in the map before the intent is built, so TO_PATH
                        // reads back exactly the stored path.
                        String localPath = cacheMap.makeLocalPath(downloadKey);
                        cacheMap.setLocalPath(downloadKey, localPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", downloadKey);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", cacheMap.getLocalPath(downloadKey));
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache file so the replies can be
                        // matched to this map even after a switch.
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TIMESTAMP", System.currentTimeMillis());
                        if(autoplayIntent != null) {
                            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite argument only governs the cache check above; the
                        // downloader is always sent false.
                        intent.putExtra("id.pritafen.dangdutkoplooffline.extra.OVERWRITE", false);
                        // text/html is listed to the downloader as an unacceptable response type.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("id.pritafen.dangdutkoplooffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        addToQueue(downloadKey);
                        result = (true);
                    }
                }
			}

			// Example: count 0, and a call finds the file already cached. The count goes to 1 and
			// the service enters the foreground; the key is not queued, so the count drops back to
			// 0 and the foreground ends. A call that queued its key keeps the count at 1.
			if (!isQueued(downloadKey) && --activeDownloadCount <= 0) {
				activeDownloadCount = 0;
				stopForeground(true);
			}
		}
		return (result);
	}

	/**
	 * Sends the request only for keys in QUEUED or DOWNLOADING state. The queue and the count
	 * change only when the downloader's CANCELLED reply arrives.
	 */
	public final void cancelDownload(String downloadKey) {
		if (cacheMap != null && downloadKey != null && downloadKey.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(downloadKey);

			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("id.pritafen.dangdutkoplooffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", downloadKey);
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final boolean downloadItem(String downloadKey) {
		return startDownload(downloadKey, false, false, null);
	}

	/**
	 * False for a null key or while no queue exists.
	 */
	final boolean isQueued(String downloadKey) {
		if (queuedUrls != null && downloadKey != null) {
			return (queuedUrls.contains(downloadKey));
		} else {
			return (false);
		}
	}

	/**
	 * Sent for downloads finished in the current map, and for downloads recorded by the updater
	 * into other cache files.
	 */
	final void broadcastDownloaded(String downloadKey, String destinationPath) {
		Intent intent = new Intent();
		intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", downloadKey);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", destinationPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String downloadKey, String destinationPath) {
		Intent intent = new Intent();
		intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", downloadKey);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", destinationPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE is "", so listeners cannot tie this error to a key; it is used for loader and saver
	 * failures and for downloader errors that carry no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used by the delete paths, which pass the download key as FILE and a message naming the path.
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a load or save of the matching name reports CANCELLED.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * With no map registered under fileName, a fresh empty map (or, when merging, the map in use) is
	 * made current and registered, and a load is started. currentFileName is set afterwards in both branches, so the loader's
	 * LOADED reply for fileName matches it. A registered map gets this service's listeners
	 * reattached, since onDestroy clears them on the map it held.
	 */
	private void switchCacheFile(String fileName, boolean merge) {
		AudioCacheMap albumMap = getCacheMap(fileName);
		
		if (albumMap == null) {
			// With merge set, the current map becomes the new file's map, so its items are kept
			// while the load runs.
			if (!merge || cacheMap == null)
				cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusForwarder;
			putCacheMap(fileName, cacheMap);
			startLoading(fileName);
		} else {
			albumMap.deleteListener = deleteCallback;
			albumMap.statusListener = statusForwarder;
			
			if (merge) {
				if (cacheMap != null) {
					// When the loader's reply calls back in with merge set, the map registered
					// under fileName takes in the current one, unless the two are the same object.
					if (cacheMap != albumMap) {
						albumMap.mergeFrom(cacheMap);
					}
				}
			}
			
			cacheMap = albumMap;
		}
		
		currentFileName = fileName;
	}
	
	/**
	 * Writes the flag "notfound_" plus the name into the "AudioCacheService" preferences, which
	 * mergeAndDelete reads before asking for a merge. apply writes it to disk asynchronously; null
	 * or empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * ArraySet holds each key once, so a DOWNLOADING reply for a key already queued adds nothing.
	 */
	private void addToQueue(String downloadKey) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<String>();
		}
		queuedUrls.add(downloadKey);
	}

    /**
     * One builder serves every notification, so text and progress set by one update carry over to
     * the next until overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
    	}
		return (notificationBuilder);
	}

	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Always saves under currentFileName, and only when a change is newer than the last save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cacheMap);
		}
	}
	
	/**
	 * Skips a name already loading. Clearing nextFileName when it matches keeps a saver reply from
	 * loading the same file a second time.
	 */
	final void startLoading(String fileName) {
		if (fileName != null && fileName.length() > 0 && !(fileName.equals(loadingFileName))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME", fileName);
			
			loadingFileName = fileName;
			startService(intent);
			
			if (fileName.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}
	
	/**
	 * The map is registered under fileName before the saver starts, so it can be found there
	 * through getCacheMap. saveStartTime is recorded now, and the SAVED reply turns it into
	 * lastSaveTime.
	 */
	private void startSaving(String fileName, AudioCacheMap albumMap) {
		if (fileName != null && fileName.length() > 0 && albumMap != null) {
			if (!(fileName.equals(savingFileName))) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, albumMap);
				
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME", fileName);
				savingFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Replies about files that are not current still update the current map when that map holds
	 * the key; otherwise they are ignored, apart from handing DOWNLOADED to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.AUDIO_CACHE_FILENAME");
			// A request tagged with another cache file, or with no tag, is not current, even if
			// its key is in the current map.
			boolean currentAlbum = (fileName != null && fileName.equals(currentFileName));
			String downloadKey;

			if ("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (!currentAlbum) {
						if (!cacheMap.hasItem(downloadKey)) {
							return;
						}
					}
					String destinationPath = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH");
					cacheMap.setState(downloadKey, CacheItem.CacheState.DOWNLOADING);
					// Queued here as well, so a download the service did not start itself is still
					// counted down by later replies.
					addToQueue(downloadKey);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", downloadKey);
					downloadingIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH", destinationPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (currentAlbum || cacheMap.hasItem(downloadKey)) {
						String destinationPath = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH");
						cacheMap.setDownloaded(downloadKey, true);
						cacheMap.setState(downloadKey, CacheItem.CacheState.DOWNLOADED);

						// A cancelled pending intent is ignored, and the download still counts as
						// done.
						if (intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the key is removed, because removal would make isQueued
						// false.
						boolean wasQueued = (currentAlbum || isQueued(downloadKey));
						if (queuedUrls != null) {
							queuedUrls.remove(downloadKey);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						broadcastDownloaded(downloadKey, destinationPath);

						// Example: two downloads are queued and the count is 2. The first
						// DOWNLOADED drops it to 1 and the foreground stays; the second drops it
						// to 0, which saves changes, stops the foreground and removes the
						// notification.
						if (wasQueued) {
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged with another cache file is written into that file by
					// AudioCacheUpdater, whose replies reach AudioCacheUpdaterReceiver. The file
					// name, key and path must all be non-empty.
					if (!currentAlbum) {
						String destinationPath = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH");
						if (null != fileName && !(fileName.isEmpty()) && null != downloadKey && !(downloadKey.isEmpty()) && null != destinationPath && !(destinationPath.isEmpty())) {
							Intent updaterIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							// Copies every downloader extra across, including AUTOPLAY and its
							// intent, and then adds the file name, KEY and PATH.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.KEY", downloadKey);
							updaterIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PATH", destinationPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (currentAlbum || cacheMap.hasItem(downloadKey)) {
						long totalLength = intent.getLongExtra("id.pritafen.dangdutkoplooffline.extra.TOTAL_BYTES", 0L);
						long completedLength = intent.getLongExtra("id.pritafen.dangdutkoplooffline.extra.PROGRESS_BYTES", 0L);
						String destinationPath = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.TO_PATH");
						String fileNameOnly = "";
						if (destinationPath != null) {
							// Keeps only the last path segment, splitting on '/' or, if there is
							// none, on '\\'. Example: "/files/audio/a.mp3" becomes "a.mp3"; a path
							// with no separator is shown whole.
							int separator = destinationPath.lastIndexOf('/');
							if (separator < 0) {
								separator = destinationPath.lastIndexOf('\\');
							}
							if (separator >= 0) {
								fileNameOnly = destinationPath.substring(separator + 1);
							} else {
								fileNameOnly = destinationPath;
							}
						}

						NotificationCompat.Builder builder = getNotificationBuilder();
						// Byte counts are cast to int for setProgress; when TOTAL_BYTES is
						// missing, both values are 0.
						Notification notification = builder.setContentText(fileNameOnly)
								.setProgress((int) totalLength, (int) completedLength, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");

				if (downloadKey != null && downloadKey.length() > 0) {
					if (currentAlbum || cacheMap.hasItem(downloadKey)) {
						// The same queue and count handling as DOWNLOADED, but no DOWNLOADED
						// broadcast and no autoplay.
						cacheMap.setState(downloadKey, CacheItem.CacheState.CANCELLED);

						if (currentAlbum || isQueued(downloadKey)) {
							if (queuedUrls != null) {
								queuedUrls.remove(downloadKey);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}

							--activeDownloadCount;

							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("id.pritafen.dangdutkoplooffline.FileDownloader.broadcast.ERROR".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI");

				if (downloadKey != null && downloadKey.length() > 0) {
					if (currentAlbum || cacheMap.hasItem(downloadKey)) {
						cacheMap.setState(downloadKey, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");

						// An error that carries a message is rebroadcast with the key as FILE; one
						// without a message falls back to broadcastError.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILE", downloadKey);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						if (currentAlbum || isQueued(downloadKey)) {
							if (queuedUrls != null) {
								queuedUrls.remove(downloadKey);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}

							--activeDownloadCount;

							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * LOADED has three cases: a merge-and-delete of an old file, the normal load of the current
	 * file, and a stale load of another name, which only clears loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = null;

			if ("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.MERGE_AND_DELETE", false)) {
						if (!(fileName.equals(AudioCacheService.this.currentFileName))) {
							AudioCacheMap albumMap = getCacheMap(fileName);
							if (albumMap != null) {
								albumMap.deleteListener = AudioCacheService.this.deleteCallback;
								albumMap.statusListener = AudioCacheService.this.statusForwarder;

								// Example: current "new" and loaded "old". The "old" map absorbs
								// the current map and is registered as "new"; "old" loses its
								// registry entry and its private file, and is flagged in
								// preferences so it is not merged again.
								if (albumMap != cacheMap && cacheMap != null) {
									albumMap.mergeFrom(cacheMap);
								}

								cacheMap = albumMap;
								putCacheMap(currentFileName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete result is not checked.
								File targetFile = getFileStreamPath(fileName);
								final String targetPath = targetFile.getAbsolutePath();
								if (targetFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										public final void onComplete(boolean success) {
										}
									});
									task.execute(targetPath);
								}

								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}

								// Stamped so that the merged map counts as unsaved and the next
								// saveIfChanged writes it under currentFileName.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else if (fileName.equals(currentFileName)) {
						// The loaded map takes in the current one and becomes current.
						switchCacheFile(fileName, true);

						if (fileName.equals(nextFileName)) {
							nextFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// Cleared last, so a later load of the same name is allowed again.
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			}

			// Only the load in flight is reported as cancelled.
			if ("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}

			if ("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				// During a merge, a missing file only gets flagged, so mergeAndDelete skips it
				// from then on, and no error is broadcast.
				if (intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}

			if ("id.pritafen.dangdutkoplooffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				// Merge failures are silent; only the load in flight reports an error.
				if (!intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Every outcome of a save clears savingFileName only when the name matches, and then starts
	 * any deferred load, so a pending load waits until the save has ended either way.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String fileName;
			String action = intent.getAction();

			if ("id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Example: the save starts at 1000, a change lands at 1500, and SAVED arrives
					// at 2000. lastSaveTime becomes 1000, which is below 1500, so the cache still
					// counts as unsaved.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("id.pritafen.dangdutkoplooffline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoading(nextFileName);
						nextFileName = "";
					}
				}
			}

			if ("id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoading(nextFileName);
						nextFileName = "";
					}
				}
			}

			if ("id.pritafen.dangdutkoplooffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoading(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results for downloads recorded into cache files that are not current. Only keys
	 * still queued lower the active download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String downloadKey;

			if ("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.KEY");
				if (downloadKey != null && downloadKey.length() > 0) {
					String filePath = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.PATH");
					// The autoplay pending intent is sent only when AUTOPLAY is set on the reply;
					// a cancelled one is ignored.
					if (intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isQueued(downloadKey)) {
						if (queuedUrls != null) {
							queuedUrls.remove(downloadKey);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						// DOWNLOADED is broadcast whether or not the key was queued; only the
						// count handling differs.
						broadcastDownloaded(downloadKey, filePath);
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(downloadKey, filePath);
					}
				}
			}

			// A cancelled update only releases the key from the queue and the count, with no
			// broadcast.
			if ("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.KEY");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (isQueued(downloadKey)) {
						if (queuedUrls != null) {
							queuedUrls.remove(downloadKey);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// An updater error is handled like a cancellation: no error broadcast, only the queue
			// and the count change.
			if ("id.pritafen.dangdutkoplooffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				downloadKey = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.KEY");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (isQueued(downloadKey)) {
						if (queuedUrls != null) {
							queuedUrls.remove(downloadKey);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Strictly greater, so equal stamps count as saved; both start at 0, so a new service has
	 * nothing to save.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
}
