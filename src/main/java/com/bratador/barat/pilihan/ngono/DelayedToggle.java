package com.bratador.barat.pilihan.ngono;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis once started, until stop. The starter posts runnable and
 * sets running; runnable posts itself again while running stays set.
 */
final class DelayedToggle {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long intervalMillis;
	volatile boolean running;
	final Runnable runnable;

	DelayedToggle(final Runnable action) {
		intervalMillis = 500;
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					// Reposts only after the action has run, so a stop during the action ends the
					// loop.
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}

	void stop() {
		running = false;
		// removeCallbacks drops a pending run, and clearing running ends one already under way.
		handler.removeCallbacks(runnable);
	}
}
