/*
 * Reads the saved player type, or STREAM when none is saved. A stored name that is not a
 * PlayerType constant makes valueOf throw.
 */
package com.bratador.barat.pilihan.ngono;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PlayerType", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
