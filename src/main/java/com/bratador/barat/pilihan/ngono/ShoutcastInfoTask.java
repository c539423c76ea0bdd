package com.bratador.barat.pilihan.ngono;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a stream's statistics from its server's /7.html: "current listeners, status, peak,
 * maximum, unique listeners, bitrate, song title". A failed fetch is reported with onError, -1
 * for a reply that is not understood, -2 for no connection and -3 for an error status, and the
 * stream is then shown with StreamMetadata.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

	interface Listener {
		void onLoaded(StreamMetadata loaded);

		void onError(String uri, int error);
	}

	private final Listener listener;
	private String uri;
	private int error;

	ShoutcastInfoTask(Listener listener) {
		// There is no TrackInfoTask listener, since the results go to this class's own Listener
		// from onPostExecute.
		super(null);
		this.listener = listener;
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String source) {
		throw new UnsupportedOperationException("A stream has no tags to read");
	}

	@Override
	protected String[] doInBackground(String[] uris) {
		uri = uris[0];
		try {
			URL url = new URL(new URL(uri), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The servers answer 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Allows ten seconds each for connecting and for reading.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -3;
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					// The "\\A" delimiter makes next() return the whole body; an empty body gives
					// "".
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
					return new String[]{scanner.hasNext() ? scanner.next() : ""};
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			error = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] reply) {
		StreamMetadata metadata = reply != null ? parse(reply[0]) : null;
		if (metadata == null) {
			// A reply that does not parse is -1; otherwise the code set in the background is
			// reported.
			listener.onError(uri, reply != null ? -1 : error);
			metadata = StreamMetadata.empty();
		}
		// onLoaded is called on every path, with the empty metadata after an error.
		listener.onLoaded(metadata);
	}

	/** Null when the page does not hold seven comma-separated fields with six numbers. */
	static StreamMetadata parse(String html) {
		// Tags are stripped before splitting, and the limit of 7 keeps commas in the song title.
		// For example, "<body>5,1,9,100,7,128,A, B</body>" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			StreamMetadata metadata = new StreamMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6].trim();
			return metadata;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
