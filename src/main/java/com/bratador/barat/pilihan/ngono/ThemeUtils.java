package com.bratador.barat.pilihan.ngono;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour that the theme gives the attribute, or 0 when it gives none. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			// 0 is also transparent black, so a theme colour of 0 cannot be told from no colour.
			return 0;
		}
		// A reference to a colour resource, which may be a state list, resolves to its default
		// colour; otherwise data holds the colour itself.
		if (value.resourceId != 0) {
			ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
			return colors != null ? colors.getDefaultColor() : 0;
		}
		return value.data;
	}

	/** The resource the theme names for the attribute, or 0. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or fallbackColor when the theme has none. */
	static int getSecondaryTextColor(Context context, int fallbackColor) {
		int color = resolveColor(context, android.R.attr.textColorSecondary);
		// A theme colour of 0 also falls back, as resolveColor gives 0 for none.
		return color != 0 ? color : fallbackColor;
	}
}
