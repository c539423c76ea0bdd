package com.bratador.barat.pilihan.ngono;

import android.content.Context;

final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title of the activity at index in activity_000_classes, read from the string named
	 * after it ("Audio617540_activity_title"); the app's name when there is none.
	 */
	static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array, including a negative one, falls back to the app's name.
		if (index >= 0 && index < classes.length) {
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
					"string", context.getPackageName());
			// getIdentifier gives 0 when no string has that name.
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
