package com.bratador.barat.pilihan.ngono;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags in the background and reports them to its Listener, unless cancelled.
 * Subclasses say where the tags come from.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {

	interface Listener {
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/** Points the retriever at the task's source. */
	abstract void setSource(MediaMetadataRetriever retriever, P source);

	/** Title, album, artist and year; nulls when the source cannot be read. */
	@Override
	protected String[] doInBackground(P[] sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, sources[0]);
			// METADATA_KEY_DATE is used when no year tag is set.
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return new String[]{
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)};
		}
		catch (RuntimeException e) {
			// Four nulls keep the array shape, so onPostExecute can index it the same way.
			return new String[4];
		}
		finally {
			try {
				// release runs on every path, including failures.
				retriever.release();
			}
			catch (Exception ignored) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// The indices follow the array's order: title, album, artist, year.
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
