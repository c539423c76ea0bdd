package com.bratador.barat.pilihan.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was asked for (AUDIO_CACHE_FILENAME), which
 * may not be the open one. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.bratador.barat.pilihan.ngono.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must go foreground while it works.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// No map is registered under that name, so the file is read into a map of its own.
			if (map == null) {
				// It has no delete listener, so evictions here delete files without telling
				// anyone.
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					map.putJson(AudioCacheLoader.read(this, fileName));
				}
				catch (FileNotFoundException e) {
					// A new cache file starts empty.
				}
			}
			// Only the path's file name is stored; the directory comes from getDirectory().
			map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setCached(key, true);
			// A map read from disk here has no statusListener, so nobody hears of this state.
			map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			// Saved every time, whether the map was registered or read here.
			AudioCacheSaver.save(this, fileName, map);
		}
		catch (IOException | JSONException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.bratador.barat.pilihan.ngono.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras go back, so receivers get KEY and PATH as well.
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		stopForeground(true);
	}
}
