/*
 * Loads a saved cache map on a background thread. The file named by the FILENAME extra is read as
 * JSON into a fresh map sized by the service's default. That map is then registered with
 * AudioCacheService under the same name, and a local broadcast reports the outcome.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads a cache file into a new map and registers it under the file's name. Broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, each with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.putJson(read(this, fileName));
			AudioCacheService.registerCacheMap(fileName, map);
		}
		catch (FileNotFoundException e) {
			// A missing file is reported apart from other failures, and no map is registered.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.bratador.barat.pilihan.ngono.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match the reply to its request,
		// MERGE_AND_DELETE included, which this service never reads.
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	static String read(Context context, String fileName) throws IOException {
		try (InputStream in = context.openFileInput(fileName)) {
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			// The \A delimiter makes the whole stream one token; an empty file has none and reads
			// as an empty JSON array, so it loads as an empty map.
			return scanner.hasNext() ? scanner.next() : "[]";
		}
	}
}
