package com.bratador.barat.pilihan.ngono;

/** What a client may ask of the download cache; keys are the tracks' uris. */
interface AudioCacheController {
	/**
	 * index is the item's saved playback position, as CacheItem keeps it.
	 */
	void setItemIndex(String key, int index);

	void setItemState(String key, CacheItem.CacheItemState state);

	void setItemKeep(String key, boolean keep);

	void setItemIndexState(String key, int index, CacheItem.CacheItemState state);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	/**
	 * Whether the track's file is kept in the cache directory.
	 */
	boolean isCached(String key);

	String getFilePath(String key);

	String getItemUri(String key);

	String getCacheDirectory();

	boolean downloadFile(String key);
}
