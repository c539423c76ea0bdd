/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * sound-type extras, picks the public folder from the type and copies the track's bytes there from
 * the assets or a URL. It then inserts that file into the media store and sets the returned
 * content URI as the default. Any IOException or RuntimeException on the way, including a missing
 * item extra, turns the reply into the ERROR broadcast, which is sent locally like the success
 * one.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of the requested type. Broadcasts RINGTONE_SET, or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of every extra and action name this service reads or broadcasts.
	 */
	private static final String BASE = "com.bratador.barat.pilihan.ngono.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
		String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
		// A missing type means a ringtone; any type other than alarm or notification also goes to
		// the Ringtones folder.
		int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(BASE + "RINGTONE_SET");
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			// The copy takes the last path segment of the item's URI, so "music/song.mp3" becomes
			// "song.mp3", and FileOutputStream overwrites an existing file of that name.
			File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
			// Asset paths are relative to the folder extra when it is set: folder "tracks" and uri
			// "a.mp3" open "tracks/a.mp3".
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			// At most one of these three flags is true, matching the requested type; IS_MUSIC
			// false marks the file as not music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// The insert returns null when it fails; this is treated as an error, so no default is
			// set to a null URI.
			if (uri == null) {
				throw new IOException("The media store did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(BASE + "ERROR");
		}
		// The category is added on both paths, so a receiver filtering on it gets success and
		// error alike.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
