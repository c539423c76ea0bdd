/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI, tied to the cache file
 * named by currentFileName, plus a static registry of maps by cache file name. Downloads, saves,
 * loads and off-file updates are each handed to a separate service (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by intent. Those services report back
 * through local broadcasts, which the four inner receivers turn into map updates and this
 * service's own AudioCache broadcasts. Each item status change stamps lastChangeTime, and a
 * confirmed save stamps lastSaveTime, so a save runs only when the map changed since then. Work
 * comes in through onStartCommand actions or through the AudioCacheController methods reached via
 * the binder, and onCreate must run first so broadcastManager and the receivers exist.
 */
package com.bratador.barat.pilihan.ngono;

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

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Name of the cache file that cacheMap belongs to. It is empty until switchToFile sets it, and
	 * it is stamped on every download so results can be matched back to it.
	 */
	String currentFileName = "";
	/**
	 * Cache file name whose load starts once the running save reports back. Empty means none is
	 * waiting.
	 */
	private String pendingLoadName = "";
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in flight. startSave drops repeat requests for it, and the saver receiver
	 * ignores replies for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight. startLoad drops repeat requests for it, and the cancel and error
	 * branches of the loader receiver ignore other names.
	 */
	private String loadingFileName;
	/**
	 * Wall-clock millis of the last item status change. needsSave compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Optional second listener. When non-null, it gets each status change after the STATUS_CHANGE
	 * broadcast has gone out.
	 */
	private CacheStatusListener statusListener;
	/**
	 * Static, so it outlives a single service instance. It is created lazily on the first
	 * registration, and its keys are cache file names.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * URIs whose download is under way. It is set back to null whenever it empties, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * FileDownloader hand-offs not yet ended by a completion, cancel or error. The foreground
	 * notification stays up while this is above zero.
	 */
	private int activeDownloadCount;


	/**
	 * Each call raises the count and reuses one notification id, so repeat calls replace the same
	 * notification rather than adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

    /**
     * Size argument given to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
		return 1024;
	}
    
    /**
     * Empty or null names are ignored. A null map removes the name's entry instead of storing it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
	    if(fileName == null || fileName.length() <= 0) return;
    	
    	if(cacheMaps == null) {
    		cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();	    		
    	}
    	
    	if(cacheMaps == null) return;
    	
	    if(cacheMap != null) {
			cacheMaps.put(fileName, cacheMap);
		} else {
			cacheMaps.remove(fileName);
		}
    }

    /**
     * fileName must be non-null. This reads the flag that markNotFound writes into the same
     * preferences file under the "notfound_" key, and an absent flag reads as false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
    	if(fileName.length() <= 0) return false;

    	SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    	if(sp == null) return false;

    	String key = "notfound_" + fileName;
    	
    	return sp.getBoolean(key, false);
    }

    /**
     * The intent carries only the file name, so the map is first put into the static registry,
     * where getCacheMap can find it by that name. A second request for the name already saving is
     * dropped until the saver receiver clears savingFileName.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
		if(fileName == null || fileName.length() <= 0 || cacheMap == null) return;
		if(fileName.equals(savingFileName)) return;
		
	    Intent intent = new Intent(this, AudioCacheSaver.class);
	    registerCacheMap(fileName, cacheMap);
	    intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", fileName);
	    savingFileName = fileName;
	    ContextCompat.startForegroundService(this, intent);
    }

	/**
	 * Saves the current map under currentFileName only when a status change is newer than the last
	 * confirmed save. startSave ignores an empty name.
	 */
	private void saveIfChanged() {
		if(needsSave()) {
			startSave(currentFileName, cacheMap);
		}
	}

	/**
	 * Reports that a requested URI already has a file on disk, so no download is started.
	 */
	private void broadcastAlreadyInCache(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", url);
		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for an empty name, for a registry not yet created, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if(fileName == null || fileName.length() <= 0) return null;
		
		AudioCacheMap obj = null;
		if(cacheMaps != null) {
			obj = cacheMaps.get(fileName);
		}	    
	    return obj;
    }

    /**
     * apply() writes the flag asynchronously. isMarkedNotFound reads it back with false as its
     * default.
     */
    private static void markNotFound(Context context, String fileName) {
    	if(fileName == null || fileName.length() <= 0) return;
    	
    	SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    	if(sp == null) return;
    	SharedPreferences.Editor editor = sp.edit();
    	if(editor != null) {
    		String key = "notfound_" + fileName;
    		editor.putBoolean(key, true);
    		editor.apply();
    	}
	}

	final void broadcastDeleted(String fromUri, String toFilePath) {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", fromUri);
		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH", toFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastErrorMessage, but with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: lastChangeTime 5000 against lastSaveTime 4000 gives true. A SAVED reply then sets
	 * lastSaveTime to the current time, and the result stays false until the next status change.
	 */
	private boolean needsSave() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Reports deletions performed inside the map itself, as DELETED on success or as an ERROR
	 * carrying the key and a message that names the path.
	 */
	private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public final void onDelete(final String key, String path, boolean success) {
			if(success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the instance is constructed. onCreate attaches the status listener, and
	 * switchToFile or a merge-and-delete load may replace it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
	
	/**
	 * Stamping lastChangeTime here is what makes needsSave true, so every status change leads to
	 * the next saveIfChanged writing the map.
	 */
	private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.STATUS", state.name());
			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Built once and reused. setContentText and setProgress calls elsewhere modify this shared
	 * builder. The "audio_cache" channel is the one onCreate creates on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
								.setOngoing(true)
									.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on first use. Adding a URI already present leaves one entry.
	 */
	private void addPendingDownload(String key) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * This and the controller methods below forward to the current cacheMap. After onDestroy sets
	 * it to null, setters do nothing and getters return empty or false defaults.
	 */
	@Override
	public final void setItemIndex(String key, int index) {
		if(cacheMap != null) {
			cacheMap.setIndex(key, index);
		}
	}

	@Override
	public final void setItemState(String key, CacheItem.CacheItemState state) {
		if(cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	@Override
	public final void setItemKeep(String key, boolean keep) {
		if(cacheMap != null) {
			cacheMap.setCached(key, keep);
		}
	}

    @Override
	public final void setItemIndexState(String key, int index, CacheItem.CacheItemState state) {
	    if(cacheMap != null) {
		    cacheMap.setIndexAndState(key, index, state);
	    }
    }

	@Override
	public final CacheItem getCacheItem(String key) {
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		if(cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if(cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public final String getFilePath(String key) {
		if(cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getItemUri(String key) {
		if(cacheMap != null) {
			return cacheMap.getItemUri(key);
		}
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if(cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	@Override
	public final boolean downloadFile(String key) {
		return download(key, false, false, null);
	}

	final void broadcastDownloaded(String fromUri, String toFilePath) {
		Intent intent = new Intent();
		intent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", fromUri);
		intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH", toFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null key or while no download is pending.
	 */
	final boolean isPendingDownload(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Returns true if the URI is already pending, if it is cached with its file present, or if it
	 * was handed to FileDownloader. Returns false for an empty URI, a missing map, or no network.
	 * Example: a cached URI whose file was removed from disk falls through to a fresh download.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// This check comes first, so a repeated request neither starts a second download nor
		// raises activeDownloadCount twice.
		if(isPendingDownload(fromUri)) return true;
		
		if(cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// overwrite only decides whether this cached-file shortcut is skipped.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String destination = cacheMap.getFilePath(fromUri);
			if(new File(destination).exists()) {
				cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
				broadcastAlreadyInCache(fromUri, destination);
				return true;
			}
		}

		if(NetworkState.isConnected()) {
			cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);

			// Creates the cache directory if needed. The result is not checked.
			File dir = new File(cacheMap.getDirectory());
			dir.mkdirs();
			// The path is stored in the map before the intent is built, and TO_PATH is read back
			// from the map.
			String filePath = cacheMap.makeFilePath(fromUri);
			cacheMap.setFilePath(fromUri, filePath);

			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", fromUri);
			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH", cacheMap.getFilePath(fromUri));
			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY", autoplay);
			// FileDownloaderReceiver compares this name with currentFileName to decide whether the
			// result belongs to the current map.
			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.AUDIO_CACHE_FILENAME", currentFileName);

			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null) {
				intent.putExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			// The downloader always receives false here, whatever overwrite was passed in.
			intent.putExtra("com.bratador.barat.pilihan.ngono.extra.OVERWRITE", false);

			// Responses of type text/html are listed as unacceptable for the downloader.
			ArrayList<String> extraMimeTypes = new ArrayList<>();
			extraMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.bratador.barat.pilihan.ngono.extra.UNACCEPTABLE_MIME_TYPES", extraMimeTypes);

			// Only a download handed to FileDownloader raises the count, since only it ends with
			// a completion, cancel or error.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			startService(intent);

			// Recorded after the hand-off. The DOWNLOADING broadcast adds it again.
			addPendingDownload(fromUri);

			return true;
		}
		
		return false;
	}

	/**
	 * Needs a non-empty key, a network connection and a cached item. It returns true once those
	 * hold, before any file is removed, and the outcome arrives later as DELETED or ERROR. A
	 * cached item with an empty path returns true with no change.
	 */
	public final boolean deleteCachedItem(final String fileName) {
		if(cacheMap != null && fileName != null && fileName.length() > 0 && NetworkState.isConnected()
				&& cacheMap.isCached(fileName)) {
			
			final String path = cacheMap.getFilePath(fileName);
			if(path != null && path.length() > 0) {
				if(new File(path).exists()) {
					// The callback runs when the delete task completes and reads the cacheMap
					// field as it stands at that time.
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean success) {
							if(success) {
								cacheMap.setCached(fileName, false);
								cacheMap.setState(fileName, CacheItem.CacheItemState.READY);
								broadcastDeleted(fileName, path);
							} else {
								broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleteTask.execute(path);

				} else {
					// If the file is already gone, the item is only marked uncached and READY, and
					// no DELETED broadcast is sent.
					cacheMap.setCached(fileName, false);
					cacheMap.setState(fileName, CacheItem.CacheItemState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Saves the current map under the given name.
	 */
	final void saveCache(String fileName) {
		startSave(fileName, cacheMap);
	}
	
	/**
	 * With no map registered for key, an empty placeholder is registered and a load starts, and a
	 * later LOADED for this name calls back here with merging on. With a registered map, the
	 * listeners are reattached before it becomes current. currentFileName is set last in both
	 * branches.
	 */
	final void switchToFile(String key, boolean enableMerge) {
		AudioCacheMap map = getCacheMap(key);
		if(map == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
			cacheMap.statusListener = cacheStatusListener;
			registerCacheMap(key, cacheMap);
			
			startLoad(key);
			
		} else {
			map.deleteListener = mapListener;
			map.statusListener = cacheStatusListener;

			// Example: with enableMerge false, the current map's items are dropped for the
			// registered map. With both maps being the same object, nothing is merged.
			if(!enableMerge || cacheMap == null || map == cacheMap) {
				cacheMap = map;
			} else {
				// File merge
				map.merge(cacheMap);
				cacheMap = map;
			}
		}
		currentFileName = key;
	}
	
	/**
	 * The load is dropped while a load of the same name is in flight. loadingFileName is cleared
	 * by the loader receiver's loaded, cancelled and error branches.
	 */
	final void startLoad(String fileName) {
		if(fileName == null || fileName.length() <= 0) return;
		if(fileName.equals(loadingFileName)) return;
		
	    Intent intent = new Intent(this, AudioCacheLoader.class);
	    intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", fileName);
	    loadingFileName = fileName;
	    startService(intent);
	    
	    // A waiting load for this same name is now started, so it is no longer pending.
	    if(fileName.equals(pendingLoadName)) {
	    	pendingLoadName = "";
	    }
	}
	
	/**
	 * Each bind gets a new binder wrapping this instance.
	 */
	public IBinder onBind(Intent intent) {
		return new LocalServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * broadcastManager is assigned before any receiver is registered or any broadcast is sent.
	 * Each receiver is built and registered only if its field is still null.
	 */
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map, or the shared EMPTY map, is replaced by a fresh map before the status
		// listener is attached.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
		}
		cacheMap.statusListener = cacheStatusListener;

		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter;
			// Listen for the download messages
			downloaderFilter = new IntentFilter("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				// Register the local broadcast receivers
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if(saverReceiver == null) {
			IntentFilter saverFilter;
			// Listen for the saver messages
			saverFilter = new IntentFilter("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				// Register the local broadcast receivers
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A new receiver has no save in flight, so the saving name is cleared and
				// startSave is not blocked.
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null) {
			IntentFilter loaderFilter;
			// Listen for the loader messages
			loaderFilter = new IntentFilter("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				// Register the local broadcast receivers
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Cleared for the same reason, so startLoad is not blocked by a stale name.
				loadingFileName = "";
			}
		}
		
		if(updaterReceiver == null) {
			IntentFilter updaterFilter;
			// Listen for the updater messages
			updaterFilter = new IntentFilter("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				// Register the local broadcast receivers
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}			
		}
	}
	
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Receivers are removed first, then saveIfChanged runs while cacheMap still exists, since
	 * startSave needs it. The listeners are detached last, so a map kept in the static registry no
	 * longer calls into this instance.
	 */
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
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

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	
	/**
	 * Every start intent must carry an action. START_NOT_STICKY means the service is not restarted
	 * with a null intent after being killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only creates and starts the service, and onCreate does the setup.
		if(action.equals("com.bratador.barat.pilihan.ngono.AudioCache.action.START")) {
			
		} else if(action.equals("com.bratador.barat.pilihan.ngono.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache file.
			if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			
			// Example: with ONLY_IF_CHANGED true and no status change since the last save, no save
			// is started.
			boolean onlyIfChanged = intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || needsSave()) {
				saveCache(fileName);
			}

		} else if(action.equals("com.bratador.barat.pilihan.ngono.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			startLoad(fileName);

		} else if(action.equals("com.bratador.barat.pilihan.ngono.AudioCache.action.SET_ITEM")) {
			// Do nothing at present

		} else if(action.equals("com.bratador.barat.pilihan.ngono.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI"),
					intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY_INTENT"));

		} else if(action.equals("com.bratador.barat.pilihan.ngono.AudioCache.action.DELETE")) {
			// The item key travels in FROM_URI, the same extra that downloads use.
			String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI");
			deleteCachedItem(fileName);
		}
		
	    return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * recorded in a cache file other than the current one. The key travels in the KEY extra.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0) return;

				String filePath = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.PATH");

				// The autoplay extras reach this reply because FileDownloaderReceiver copies the
				// downloader's extras into the updater intent.
				boolean autoplay = intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// ignored
						}
					}
				}

				// Only pending URIs lower the count. Any other URI just gets the DOWNLOADED
				// broadcast.
				if(isPendingDownload(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, filePath);

					// The count is clamped at zero. On reaching zero, the map is saved if changed
					// and the foreground notification is removed.
					activeDownloadCount--;
					if(activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(fromUri, filePath);
				}
			} else if("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancels and errors for URIs that are not pending are ignored, so they never
				// lower the count.
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0 || !isPendingDownload(fromUri)) return;

				if(pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if(pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				activeDownloadCount--;
				if(activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveIfChanged();
					stopForeground(true);
				}

			} else if("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0 || !isPendingDownload(fromUri)) return;

				if(pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if(pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				activeDownloadCount--;
				if(activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

    /**
     * Turns FileDownloader broadcasts into state changes on the current map. onCurrentFile is true
     * when the download was started while the same cache file was current. Results for other files
     * are applied only if the current map also holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String cacheFileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.AUDIO_CACHE_FILENAME");
			boolean onCurrentFile = false;
			if(cacheFileName != null && cacheFileName.equals(currentFileName)) {
				onCurrentFile = true;
			}
			
			if("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) return;
				if(!onCurrentFile && !cacheMap.hasItem(fromUri)) return;
				
				// The item is marked CANCELLED before any pending bookkeeping.
				cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
				
				// onCurrentFile alone is enough to lower the count, even when the URI is no longer
				// in the pending set.
				if(onCurrentFile || isPendingDownload(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if(activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

			} else if("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) return;
				if(!onCurrentFile && !cacheMap.hasItem(fromUri)) return;

				String filePath = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH");
				
				cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
				
				// Added again so a download started some other way still gets a terminal broadcast
				// that lowers the count.
				addPendingDownload(fromUri);

				Intent dlIntent = new Intent();
				dlIntent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.DOWNLOADING");
				dlIntent.addCategory(Intent.CATEGORY_DEFAULT);

				dlIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", fromUri);
				dlIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH", filePath);
				broadcastManager.sendBroadcast(dlIntent);
				
			} else if("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) return;

				// Marks the item cached and DOWNLOADED in the current map, then runs the optional
				// autoplay.
				if(onCurrentFile || cacheMap.hasItem(fromUri)) {
					String filePath = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH");

					cacheMap.setCached(fromUri, true);
					cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}

					// Worked out before the removal below, which would make isPendingDownload
					// false.
					boolean counted = onCurrentFile || isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, filePath);
					if (counted) {
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// Downloads belonging to another cache file are passed to AudioCacheUpdater with
				// the file name, key and path. Its SAVED reply then reaches
				// AudioCacheUpdaterReceiver, so a URI also held by the current map is handled on
				// both paths.
				if(!onCurrentFile) {
					// Record the download in the cache file it belongs to
					String filePath = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH");
					if (cacheFileName != null && cacheFileName.length() > 0
							&& fromUri != null && fromUri.length() > 0
							&& filePath != null && filePath.length() > 0) {
						Intent updaterIntent = new Intent("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// All downloader extras, including autoplay ones, are copied first,
							// and the three puts below then override their keys.
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						updaterIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.KEY", fromUri);
						updaterIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.PATH", filePath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
				
			} else if("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) return;
				if(!onCurrentFile && !cacheMap.hasItem(fromUri)) return;
				
				long progress = intent.getLongExtra("com.bratador.barat.pilihan.ngono.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.bratador.barat.pilihan.ngono.extra.TOTAL_BYTES", 0);
				
				String filePath = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.TO_PATH");

				// Example: "/data/cache/a.mp3" gives "a.mp3". A path containing only backslashes
				// is split on the last backslash, and a path with no separator is used whole.
				String fileName = "";
				if(filePath != null) {
					int n = filePath.lastIndexOf('/');
					if(n < 0) {
						n = filePath.lastIndexOf('\\');
					}
					if(n >= 0) {
						fileName = filePath.substring(n+1);
					} else {
						fileName = filePath;
					}
				}
				
				// Byte counts are cast to int for the progress bar. The shared builder keeps this
				// text and progress for later builds.
				Notification notification = getNotificationBuilder().
						setContentText(fileName).
							setProgress((int) totalBytes, (int) progress, false).
				  				build();

				// Uses the same id as startForeground, so the foreground notification is updated
				// in place.
				notificationManager.notify(R.id.audio_download_notification, notification);

			} else if("com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) return;
				if(!onCurrentFile && !cacheMap.hasItem(fromUri)) return;

				cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
				
				// A non-empty message is sent in the FILE extra of an ERROR broadcast. Otherwise
				// broadcastError sends an empty FILE.
				String errorMessage = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

					errorIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILE", errorMessage);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}

				if(onCurrentFile || isPendingDownload(fromUri)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if(activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

    
    /**
     * Accepts only replies for the name in savingFileName. Each outcome clears it and then starts
     * any load waiting in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
				if(fileName == null || !fileName.equals(savingFileName)) return;

				// Stamped only on success, so after a cancel or an error needsSave stays true and
				// a later save is still attempted.
				lastSaveTime = System.currentTimeMillis();
				
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.bratador.barat.pilihan.ngono.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				savedIntent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(savedIntent);
				
				savingFileName = "";
				
				// The load waits until here so it does not overlap the save that was running.
				if(pendingLoadName != null && pendingLoadName.length() > 0) {
					startLoad(pendingLoadName);
					pendingLoadName = "";
				}
				
			} else if("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
				if(fileName == null || !fileName.equals(savingFileName)) return;
				
				broadcastCancelled(fileName);
				savingFileName = "";
				
				if(pendingLoadName != null && pendingLoadName.length() > 0) {
					startLoad(pendingLoadName);
					pendingLoadName = "";
				}
				
			} else if("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
				if(fileName == null || !fileName.equals(savingFileName)) return;
				
				broadcastError();
				savingFileName = "";
				
				if(pendingLoadName != null && pendingLoadName.length() > 0) {
					startLoad(pendingLoadName);
					pendingLoadName = "";
				}
			}
		}
	}
    
    /**
     * Handles two kinds of load. A merge-and-delete load folds another cache file into the current
     * map and removes that file. A normal load adopts the map for the current cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
				if(fileName == null || fileName.length() <= 0) return;
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					boolean success = false;

					// Skipped when the loaded file is the current one or when nothing is
					// registered under its name, and in those cases no LOADED broadcast is sent.
					if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
						AudioCacheMap map = getCacheMap(fileName);
						if(map != null) {
							map.deleteListener = mapListener;
							map.statusListener = cacheStatusListener;

							// The current map's items are merged into the loaded map, which then
							// becomes current and is registered under currentFileName.
							if(map == cacheMap || cacheMap == null) {
								cacheMap = map;
							} else {
								// File merge
								map.merge(cacheMap);
								cacheMap = map;
							}
							registerCacheMap(currentFileName, cacheMap);
							
							// getFileStreamPath resolves the name inside the app's private files
							// directory. The delete runs in the background, and its result is
							// ignored.
							File file = getFileStreamPath(fileName);
							final String path = file.getAbsolutePath();
							if(file.exists()) {
								FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onComplete(boolean success) {
										// result ignored
									}
								});
								fileDeleteTask.execute(path);
							}
							// Marking the name means isMarkedNotFound reports true for it, and its
							// registry entry is removed next.
							markNotFound(AudioCacheService.this, fileName);
							
							if(fileName.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(fileName);
							}
							success = true;
						}
					}
					if(success) {					
						// Stamping the change time makes the merged map count as unsaved, so the
						// next saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}

				} else {
					// A normal load is applied only if its name is still the current file.
					// switchToFile with merging on folds the current map into the registered map
					// when they differ.
					if(fileName.equals(currentFileName)) {
						switchToFile(fileName, true);
							
						if(fileName.equals(pendingLoadName)) {
							pendingLoadName = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						
						loadingFileName = "";
					}
				}
				
			} else if("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
				// Only the load in flight is reported as cancelled.
				if(fileName == null || !fileName.equals(loadingFileName)) return;
				
				broadcastCancelled(fileName);
				
				loadingFileName = "";
				
			} else if("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only flagged, with no error broadcast and no check
				// against loadingFileName.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);

				} else {
					if(fileName == null || !fileName.equals(loadingFileName)) return;

					broadcastError();

					loadingFileName = "";
				}
				
			} else if("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.bratador.barat.pilihan.ngono.extra.MERGE_AND_DELETE", false);
				// Errors during a merge-and-delete load are ignored. Other errors are reported
				// only for the load in flight.
				if(!mergeAndDelete) {
					if(fileName == null || !fileName.equals(loadingFileName)) return;

					broadcastError();
					
					loadingFileName = "";
				}
			}
		}
	}
}
