package com.bratador.barat.pilihan.ngono;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and the shuffle and repeat
 * modes. Playlists with the same id are the same playlist (isSameAs), whatever their items.
 */
final class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	enum MoveReason { MANUAL, COMPLETED }

	/** Reads assets for expansion; set from the first context that builds or loads a playlist. */
	private static Context appContext;

	String name;
	String id;
	String title;
	String creator;
	String description;
	String image;
	String folder;
	String sortOrder;
	Builder.Source source;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.State playerState = AudioService.State.Stopped;
	List<AudioItem> items = new ArrayList<>();
	List<Integer> shuffleOrder;
	/**
	 * -1 means no current track; setCurrentIndex keeps this either -1 or a valid index.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** A playlist read back from its saved file. */
	Playlist(PlaylistFile file, Context context) {
		this(file.playlist);
		appContext = context.getApplicationContext();
	}

	/**
	 * playerState is not copied and starts again as Stopped.
	 */
	private Playlist(Playlist other) {
		name = other.name;
		id = other.id;
		title = other.title;
		creator = other.creator;
		description = other.description;
		image = other.image;
		folder = other.folder;
		sortOrder = other.sortOrder;
		source = other.source;
		shuffleMode = other.shuffleMode;
		repeatMode = other.repeatMode;
		// New lists, so changing this playlist's order or items list leaves the other playlist
		// alone; the AudioItem objects themselves are shared.
		items = new ArrayList<>(other.items);
		shuffleOrder = other.shuffleOrder == null ? null : new ArrayList<>(other.shuffleOrder);
		currentIndex = other.currentIndex;
	}

	/**
	 * Playlists come from the manager's worker thread; taking the class lock makes what that
	 * thread wrote visible before two playlists are compared.
	 */
	static synchronized void beginMerge() {
		// Entering and leaving the lock is the whole work.
	}

	/**
	 * A playlist is expandable when the context's track types (the array named after its class,
	 * "Audio617540_track_types") hold a playlist link.
	 */
	static boolean isExpandable(Context context) {
		Resources resources = context.getResources();
		// getIdentifier gives 0 when the context has no array of that name, and that counts as not
		// expandable.
		int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types",
				"array", context.getPackageName());
		if (id != 0) {
			for (String type : resources.getStringArray(id)) {
				if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
					return true;
				}
			}
		}
		return false;
	}

	boolean isSameAs(Playlist other) {
		// Two playlists with null ids count as the same playlist.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	int size() {
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** Null for an index that is not valid. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An out-of-range index clears the current track instead of being kept.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** A new random order of all the indices. */
	void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The play order: the shuffle order while shuffling, else the list's order. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A shuffle order of the wrong length, after items were added or removed, is redrawn,
			// and the old order is lost.
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track of the play order. At a track's end ONE_TRACK stays on it; past the
	 * last track ALL_TRACKS starts again and OFF ends, returning false and keeping the index.
	 */
	boolean moveNext(MoveReason reason) {
		if (size() == 0) {
			return false;
		}
		// Only an automatic advance repeats the track; a user's request for the next track still
		// moves on.
		if (reason == MoveReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> order = playOrder();
		// indexOf gives -1 when there is no current track, so the order starts at position 0. For
		// example, with order [2, 0, 1] and current 0, position is 2 and the next track is 1.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track; before the first, ALL_TRACKS goes to the last and OFF stays. */
	boolean movePrevious() {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) - 1;
		// With no current track, this goes to the first entry of the order rather than failing.
		if (currentIndex == -1) {
			position = 0;
		}
		else if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Builds a playlist, from the resource arrays or empty, for the manager to expand. */
	static final class Builder {
		enum Source { RESOURCE_ARRAYS }

		String id;
		Source source;
		LoadMode loadMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		Builder(Context context) {
			// Keeps the application context, not the caller's, so the static field does not hold
			// an activity.
			appContext = context.getApplicationContext();
		}

		/** One item per file; a missing title, description or type is empty or plain audio. */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			// The files array sets the count; the other arrays may be shorter or null (see at).
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Type.parse(at(types, i))));
			}
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			// The shuffle order is drawn after the items are copied, so it covers all of them.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	private static String at(String[] values, int index) {
		// A null array, or an entry past its end, reads as an empty string.
		return values != null && index < values.length ? values[index] : "";
	}

	/** A playlist saved as JSON in the app's files, with the time it was saved. */
	static final class PlaylistFile {
		enum LoadState { WAITING, DOWNLOADING, DOWNLOAD_RETRY, CANCELLED, LOADED }

		volatile LoadState state = LoadState.WAITING;
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** Throws FileNotFoundException when nothing is saved, IOException when it is unreadable. */
		void load(Context context, String path) throws IOException {
			// Cancellation is checked before and after the read, so a cancel during the read
			// leaves nothing loaded.
			if (isCancelled()) {
				return;
			}
			String text;
			try (InputStream in = context.openFileInput(path)) {
				text = readText(in);
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist loaded = new Playlist();
				// getLong and getString throw on a missing field, which becomes an IOException
				// below; the opt fields may be absent.
				timestamp = json.getLong("timestamp");
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.folder = json.optString("folder", null);
				// valueOf throws IllegalArgumentException for an unknown name, which is caught
				// below.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"),
							item.optString("description"), AudioItem.Type.parse(item.optString("type")));
					audioItem.artist = item.optString("artist");
					audioItem.album = item.optString("album");
					audioItem.year = item.optString("year");
					loaded.items.add(audioItem);
				}
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					loaded.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						loaded.shuffleOrder.add(order.getInt(i));
					}
				}
				// This comes after the items are added, because the index is checked against them.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				// The playlist and the state change only once the whole file has parsed.
				playlist = loaded;
				state = LoadState.LOADED;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist " + path, e);
			}
		}

		void save(Context context, String path) throws IOException {
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// -1 is saved when there is no current track, and load turns it back into no
				// current track.
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem audioItem : playlist.items) {
					items.put(new JSONObject().put("uri", audioItem.uri).put("title", audioItem.title)
							.put("description", audioItem.description).put("type", audioItem.type.name())
							.put("artist", audioItem.artist).put("album", audioItem.album)
							.put("year", audioItem.year));
				}
				json.put("items", items);
				if (playlist.shuffleOrder != null) {
					// Written only when present; load leaves shuffleOrder null when the key is
					// absent.
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				// MODE_PRIVATE replaces any earlier file at this path instead of appending.
				try (OutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e) {
				throw new IOException("Unwritable playlist " + path, e);
			}
		}
	}

	/**
	 * Turns the resource arrays into items, replacing each playlist link (an M3U file in the
	 * assets or on the web) by its entries. A link that cannot be read adds no entries.
	 */
	static final class PlaylistExpander {
		enum ExpandState { WAITING, DOWNLOADING, EXPANDED, CANCELLED }

		volatile ExpandState state = ExpandState.WAITING;
		String title;
		String creator;
		String description;
		String image;
		private final String id;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(String id, List<AudioItem> items) {
			this.id = id;
		}

		void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Cancellation is checked once per file, so a cancel stops before the next link, and
			// the items already added stay.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.parse(at(types, i));
				if (type == AudioItem.Type.PLAYLIST) {
					addEntries(files[i]);
				}
				else {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
			}
			// A cancelled expansion keeps CANCELLED rather than becoming EXPANDED.
			if (!isCancelled()) {
				state = ExpandState.EXPANDED;
			}
			return this;
		}

		Playlist toPlaylist() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.creator = creator;
			playlist.description = description;
			playlist.image = image;
			playlist.source = Builder.Source.RESOURCE_ARRAYS;
			playlist.items = new ArrayList<>(items);
			return playlist;
		}

		/** Adds an M3U file's entries; #EXTINF gives the next entry's title. */
		private void addEntries(String link) {
			AudioItem linkItem = new AudioItem(link, "", "", AudioItem.Type.AUDIO);
			String text;
			try {
				InputStream in;
				if (linkItem.isWebUri()) {
					state = ExpandState.DOWNLOADING;
					in = new URL(link).openStream();
				}
				else {
					in = appContext.getAssets().open(link);
				}
				// The stream is closed even when reading fails.
				try {
					text = readText(in);
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// An unreadable link adds nothing, and the expansion goes on with the next file.
				return;
			}
			// The base is the link up to its last slash, and relative entries resolve against it.
			// For example, "lists/a.m3u" with the entry "b.mp3" gives "lists/b.mp3"; a link
			// without a slash gives an empty base.
			String base = link.substring(0, link.lastIndexOf('/') + 1);
			String entryTitle = null;
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// For example, "#EXTINF:-1,Song" gives "Song"; a line without a comma gives no
					// title, so the file name is used.
					entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				}
				else if (line.length() > 0 && !line.startsWith("#")) {
					// An entry with a scheme is kept as it is.
					String uri = line.contains("://") ? line : base + line;
					String fallback = line.substring(line.lastIndexOf('/') + 1);
					items.add(new AudioItem(uri, entryTitle != null ? entryTitle : fallback, "",
							AudioItem.Type.AUDIO));
					// A title applies to the next entry only.
					entryTitle = null;
				}
			}
		}
	}

	private static String readText(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			// Every line end becomes '\n', and a final one is always added.
			text.append(line).append('\n');
		}
		return text.toString();
	}
}
