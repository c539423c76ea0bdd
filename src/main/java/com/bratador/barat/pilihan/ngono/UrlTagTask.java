/*
 * Supplies the inherited tag-reading task with its source by setting a URL on the
 * MediaMetadataRetriever with an empty header map.
 */
package com.bratador.barat.pilihan.ngono;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a web file. */
final class UrlTagTask extends TrackInfoTask<String> {
	UrlTagTask(Listener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
