package com.bratador.barat.pilihan.ngono;

/** A track's artist, album and year tags. */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
