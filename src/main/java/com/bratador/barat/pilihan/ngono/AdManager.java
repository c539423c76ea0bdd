package com.bratador.barat.pilihan.ngono;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads, and
 * hides the space kept for them.
 */
final class AdManager {
	private AdManager() {
	}

	/**
	 * Hides the layout so no empty ad space shows; a null layout is ignored.
	 */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing; there are no ads to refresh.
	 */
	static void refresh() {
	}
}
