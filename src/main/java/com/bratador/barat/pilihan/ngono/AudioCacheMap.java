package com.bratador.barat.pilihan.ngono;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key, the least recently used first. Past its capacity the eldest item goes,
 * and with it its file, which deleteListener hears of. Item state changes go to statusListener.
 */
final class AudioCacheMap {
	interface MapDeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * Capacity 0 still keeps one item, since put never evicts the item it has just added.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	CacheStatusListener statusListener;
	MapDeleteListener deleteListener;
	private final int capacity;
	/**
	 * The true flag gives access order: every get or put moves the key to the end, and put evicts
	 * from the front.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The cache directory on external storage. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.bratador.barat.pilihan.ngono/cache/audio").getPath();
	}

	/** A file name in the cache directory made from the key, keeping its extension. */
	String makeFilePath(String key) {
		// Only the last path segment is searched for an extension; the name itself comes from the
		// key's hash.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Only letters, digits and dots are kept in the extension; a name without a dot gets none.
		String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		// Example: a key ending in "/track.mp3" gives the hex of the key's hashCode followed by
		// ".mp3".
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getPath();
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** The item, or CacheItem.empty() when there is none. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The shared empty item is returned, not added, so changing it would change what every
		// missing key reports.
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheItemState getState(String key) {
		return getItem(key).state;
	}

	synchronized boolean isCached(String key) {
		return getItem(key).isExternal;
	}

	/** An item's file, or for a file name that is no key, that name in the cache directory. */
	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		// A null or empty name gives "" rather than the directory's path.
		return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
	}

	/** Where to play the track from: its cached file when it is kept, else the key itself. */
	synchronized String getItemUri(String key) {
		return isCached(key) ? "file://" + getFilePath(key) : key;
	}

	synchronized void setFilePath(String key, String path) {
		// Only the file's name is stored; the directory is always getDirectory().
		obtain(key).fileName = new File(path).getName();
	}

	synchronized void setIndex(String key, int index) {
		obtain(key).index = index;
	}

	synchronized void setCached(String key, boolean cached) {
		obtain(key).isExternal = cached;
	}

	void setState(String key, CacheItem.CacheItemState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		// The listener is called after the lock is released, never while holding this map's
		// monitor.
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	void setIndexAndState(String key, int index, CacheItem.CacheItemState state) {
		setIndex(key, index);
		setState(key, state);
	}

	/** Takes in the other map's items; where both hold a key, the other map's item wins. */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> taken;
		// The other map is copied under its own lock and then put under this one, so the two locks
		// are never held together.
		synchronized (other) {
			taken = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
				// The CacheItem objects are shared with the other map, not copied, and put may
				// evict this map's eldest items and delete their files.
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		// Items are written least recently used first, so putJson restores the same order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
					.put("isExternal", item.isExternal).put("state", item.state.name())
					.put("index", item.index));
		}
		return array.toString();
	}

	/**
	 * A missing field or unknown state name throws, leaving the items read before it in the map.
	 */
	synchronized void putJson(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = object.getString("fileName");
			item.isExternal = object.getBoolean("isExternal");
			item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
			item.index = object.getInt("index");
			put(object.getString("key"), item);
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	/** Adds the item, then evicts the eldest items past the capacity with their files. */
	private void put(String key, CacheItem item) {
		// Putting an existing key also moves it to the end as the most recent.
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > capacity && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			// Reaching the item just added ends eviction, so the newest item always stays.
			if (entry.getValue() == item) {
				break;
			}
			// Removing through the iterator keeps the iteration valid.
			eldest.remove();
			String name = entry.getValue().fileName;
			// An item without a file name is dropped with no delete and no callback.
			if (name != null && name.length() > 0) {
				File file = new File(getDirectory(), name);
				// A file that is already gone counts as deleted.
				boolean deleted = file.delete() || !file.exists();
				if (deleteListener != null) {
					deleteListener.onDelete(entry.getKey(), file.getPath(), deleted);
				}
			}
		}
	}
}
