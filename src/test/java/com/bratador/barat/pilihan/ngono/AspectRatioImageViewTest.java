/*
 * Tests how AspectRatioImageView measures itself in Robolectric, using a 600 by 400 drawable and
 * AT_MOST specs. The size follows the image's 3:2 shape when fitting the width, the height or
 * both. A named ancestor, scaled by the width and height ratios, can also cap the size. One helper
 * builds a view from the fit value plus attribute id and value pairs, and another measures it and
 * returns "WxH".
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view inflated with these attributes, showing a 600 x 400 image. */
	private AspectRatioImageView view(String fit, String... more) {
		org.robolectric.android.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, fit);
		// The varargs hold an attribute id, then its value, so they are read two at a time; an odd
		// count throws on more[i + 1].
		for (int i = 0; i < more.length; i += 2) {
			attributes.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
		GradientDrawable image = new GradientDrawable();
		image.setSize(600, 400);
		view.setImageDrawable(image);
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		// AT_MOST lets the view choose a smaller size than offered; with fit "width" and 300 wide,
		// the height is 300 × 400 / 600 = 200.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresFromItsDrawableToFitWidthHeightOrBoth() {
		assertEquals("300x200", measure(view("width"), 300, 1000));
		// Fitting the height to 100 gives a width of 100 × 600 / 400 = 150.
		assertEquals("150x100", measure(view("height"), 1000, 100));
		// In a 300 by 300 box the width rules, since a height of 300 would need a width of 450.
		assertEquals("300x200", measure(view("width|height"), 300, 300));
	}

	@Test
	public void theNamedAncestorScaledByTheRatiosLimitsTheSize() {
		AspectRatioImageView view = view("width|height", String.valueOf(R.attr.parentViewId), "@id/music_controls",
				String.valueOf(R.attr.widthRatio), "0.5", String.valueOf(R.attr.heightRatio), "0.25");
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.music_controls);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);

		// The 800 by 800 ancestor scaled by 0.5 and 0.25 gives a 400 by 200 limit; a height of 200
		// allows a width of 300, hence 300x200.
		assertEquals("300x200", measure(view, 1000, 1000));

		// On a screen with no such ancestor, the walk ends at the window and the spec rules.
		ancestor.setId(View.NO_ID);
		activity.setContentView(ancestor);
		// With only the 1000 spec as the limit, 1000 × 400 / 600 = 666.7 is shown as 667.
		assertEquals("1000x667", measure(view, 1000, 1000));
	}
}
