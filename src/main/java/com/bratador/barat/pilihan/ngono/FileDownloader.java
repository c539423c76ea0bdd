/*
 * Downloads web files on IntentService's single worker thread, one request at a time. Each request
 * names a source uri, a target path and a timestamp. The body is streamed into a .part file beside
 * the target, which is renamed into place only once complete, so the target never holds a partial
 * download. Cancel requests skip the queue: onStartCommand records them in a shared map that the
 * worker checks before connecting and after every read.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, in order. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each with the request's extras. A CANCEL stops the downloads of its uri
 * that were asked for before it, running or queued.
 */
public class FileDownloader extends IntentService {
	private static final String BASE = "com.bratador.barat.pilihan.ngono.FileDownloader.";
	private static final String EXTRA = "com.bratador.barat.pilihan.ngono.extra.";

	/** The time of the last cancel of each uri. */
	private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken at once, not after the queued downloads.
		if (intent != null && (BASE + "action.CANCEL").equals(intent.getAction())) {
			// A later cancel overwrites an earlier one. A cancel without a TIMESTAMP takes the
			// current time; for example, a cancel at 5000 stops requests stamped 5000 or earlier
			// but not one stamped 6000.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
					intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is still queued, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || (BASE + "action.CANCEL").equals(request.getAction())) {
			return;
		}
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File partial = new File(file.getPath() + ".part");
		// Checked before connecting, so a queued request cancelled while waiting never opens a
		// connection.
		if (isCancelled(request)) {
			send(request, "CANCELLED");
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int status = connection.getResponseCode();
			// Error statuses become exceptions and are handled like any other failure below.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String mime : refused) {
					// Matches by prefix on the lower-cased type; for example, a refused "text/"
					// rejects "text/html; charset=utf-8". Refused entries must be lower case to
					// match.
					if (type.toLowerCase().startsWith(mime)) {
						throw new IOException("Not an audio file: " + type);
					}
				}
			}
			send(request, "DOWNLOADING");
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			// The .part file sits in the same folder as the target, so this also makes room for
			// it.
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(request)) {
						// Closed before delete so the partial file is released; the outer try
						// closes it again, which has no further effect.
						out.close();
						partial.delete();
						send(request, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS broadcast is sent per buffer read, each covering up to 16 KiB.
					Intent progress = new Intent(BASE + "broadcast.PROGRESS");
					progress.putExtras(request);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					broadcast(progress);
				}
			}
			// renameTo reports failure only by returning false, so that is turned into an error
			// here.
			if (!partial.renameTo(file)) {
				throw new IOException("Cannot write " + file);
			}
			send(request, "DOWNLOADED");
		}
		catch (IOException | RuntimeException e) {
			// Removes any partial file and leaves the target as it was.
			partial.delete();
			Intent error = new Intent(BASE + "broadcast.ERROR");
			error.putExtras(request);
			error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
			broadcast(error);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelled = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A request counts as cancelled when a cancel for its uri is at least as new as it; a
		// request without a TIMESTAMP counts as 0, so any cancel stops it.
		return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	/**
	 * Each broadcast copies the request's extras so receivers can tell which download it concerns.
	 */
	private void send(Intent request, String what) {
		Intent intent = new Intent(BASE + "broadcast." + what);
		intent.putExtras(request);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
