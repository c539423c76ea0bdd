/*
 * Receives each cache item's new state along with its key.
 */
package com.bratador.barat.pilihan.ngono;

interface CacheStatusListener {
	void onStatusChanged(String key, CacheItem.CacheItemState state);
}
