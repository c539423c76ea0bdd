package com.bratador.barat.pilihan.ngono;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset uri is relative to the playlist's folder; a web uri starts
 * with http:// or https://.
 */
final class AudioItem implements Parcelable {

	/** The track types that the resource arrays name, by their lower-case names. */
	enum Type {
		AUDIO,
		STREAM,
		PLAYLIST;

		boolean isLiveStream() {
			// Only STREAM counts as live.
			return this == STREAM;
		}

		/** Unknown or missing names are plain audio. */
		static Type parse(String name) {
			for (Type type : values()) {
				// Compared trimmed and ignoring case, so " Stream " parses as STREAM.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	/**
	 * One instance shared by every empty() caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	final String uri;
	final String title;
	final String description;
	final Type type;
	String artist = "";
	String album = "";
	String year = "";

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		// No scheme and not an absolute path: "songs/a.mp3" is an asset, while "file:/a.mp3" and
		// "/sdcard/a.mp3" are not.
		return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
	}

	boolean isWebUri() {
		String lower = uri == null ? "" : uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** Only web files can be downloaded to the cache. */
	boolean isDownloadable() {
		return isWebUri();
	}

	/** Trimmed, without a trailing slash; "" for null. */
	static String normalizeUri(String uri) {
		String normalized = uri == null ? "" : uri.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** Two items are the same track when their normalized uris match, ignoring case. */
	static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Two nulls are the same; a single null is not.
			return a == b;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		// artist, album and year are not compared.
		return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
				&& ObjectUtils.equal(description, item.description) && type == item.type;
	}

	@Override
	public int hashCode() {
		// Only uri is hashed, which agrees with equals because equal items have equal uris.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads these fields back in exactly this order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
