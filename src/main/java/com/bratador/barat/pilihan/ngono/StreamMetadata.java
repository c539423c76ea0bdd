package com.bratador.barat.pilihan.ngono;

/** What a stream server's 7.html tells of its stream. */
final class StreamMetadata {
	/**
	 * empty() hands out this one instance, so a change to its fields shows on every stream without
	 * information.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/** One shared instance that stands for "no stream information". */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
