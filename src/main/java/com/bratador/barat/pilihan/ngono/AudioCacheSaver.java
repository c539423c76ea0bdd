/*
 * Saves a registered cache map to app-private storage on a background thread. The map named by the
 * FILENAME extra is fetched from AudioCacheService, turned into JSON and written to the file of
 * the same name. A notification keeps the service in the foreground meanwhile.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the cache map registered under FILENAME to that file; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must go foreground while it works.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
		String result = "SAVED";
		try {
			// When getCacheMap returns null, toJson throws a NullPointerException, which the
			// RuntimeException catch turns into ERROR.
			save(this, fileName, AudioCacheService.getCacheMap(fileName));
		}
		catch (IOException | JSONException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.bratador.barat.pilihan.ngono.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is passed on, not the rest of the request's extras.
		done.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		// Leaves the foreground and removes the notification once the broadcast is sent, on
		// success or error alike.
		stopForeground(true);
	}

	static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
		// MODE_PRIVATE replaces any earlier contents rather than appending.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
		}
	}
}
