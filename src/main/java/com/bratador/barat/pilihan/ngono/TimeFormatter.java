package com.bratador.barat.pilihan.ngono;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Formats milliseconds as m:ss, or h:mm:ss from one hour on; 61000 gives "1:01". */
	static String format(int millis) {
		// Negative values format as 0:00; hours are not capped, so 3661000 gives "1:01:01".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
