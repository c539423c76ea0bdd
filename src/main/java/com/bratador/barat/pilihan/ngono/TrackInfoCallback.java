package com.bratador.barat.pilihan.ngono;

/** Receives a track's tags; null when they could not be read. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
