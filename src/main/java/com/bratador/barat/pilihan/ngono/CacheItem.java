package com.bratador.barat.pilihan.ngono;

/**
 * One track of the download cache: its file in the cache directory, whether that file is kept
 * there (isExternal), its state, and its index, the saved playback position.
 */
final class CacheItem {
	enum CacheItemState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Shared by every missing key; changing its fields changes what all of them report.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	String fileName = "";
	boolean isExternal;
	CacheItemState state = CacheItemState.NONE;
	int index;

	static CacheItem empty() {
		return EMPTY;
	}
}
