/*
 * Gives TrackInfoTask's retriever an asset's descriptor with its start offset and length, so only
 * that asset's bytes within the package file are read.
 */
package com.bratador.barat.pilihan.ngono;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file. */
final class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTagTask(Listener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}
}
