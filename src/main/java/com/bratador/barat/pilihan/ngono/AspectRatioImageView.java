/*
 * Sizes an ImageView so its measured box follows the intrinsic aspect ratio of its drawable. The
 * constructor reads the fit mode, an ancestor ID and two ratios from XML attributes. onMeasure
 * then takes the content area from the measure specs minus padding. It may shrink that area to a
 * fraction of a named ancestor's size. Depending on the fit mode, it hands EXACTLY specs for one
 * or both sides to ImageView.onMeasure.
 */
package com.bratador.barat.pilihan.ngono;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An <tt>ImageView</tt> whose measured size follows the aspect ratio of its
 * drawable, optionally limited by the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Set by bit 1 of the fit attribute; alone, the given width drives a computed height.
	 */
	private final boolean fitWidth;
	/**
	 * Set by bit 2 of the fit attribute; alone, the given height drives a computed width. With
	 * both bits set, the image is scaled to fit inside both limits.
	 */
	private final boolean fitHeight;
	/**
	 * Stays -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Defaults to 1.0; the ancestor lookup only runs when this or heightRatio differs from 1.0, so
	 * an ancestor ID with both ratios at 1.0 has no effect.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * @see ImageView#ImageView(Context, AttributeSet)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * @see ImageView#ImageView(Context, AttributeSet, int)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
	                            int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray styled = context.obtainStyledAttributes(
			attrs, R.styleable.AspectRatioImageView, defStyle,
			0
		);

		// Fit is a bitmask: 0 (the default) leaves plain ImageView measuring, 1 is width, 2 is
		// height and 3 is both.
		int style = styled.getInt(R.styleable.AspectRatioImageView_fit, 0);
		fitWidth = ((style & 1) == 1);
		fitHeight = ((style & 2) == 2);
		parentViewId = styled.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		styled.recycle();
	}

	/**
	 * Scales the image for the dimensions in which it is to be displayed, and
	 * sets the view's measured width and height accordingly.
	 *
	 * @see ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int extraWidth = getPaddingLeft() + getPaddingRight();
		int extraHeight = getPaddingTop() + getPaddingBottom();

		// Content area available to the image; for example a 500 px spec with 10 px left and right
		// padding gives 480.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) -extraWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) -extraHeight;

		// Limit the size to that of the ancestor with the configured ID,
		// scaled by the width and height ratios.
		if((parentViewId != -1) && ((widthRatio != 1.0f) ||
		                            (heightRatio != 1.0f)))
		{
			// The walk ends at the first parent that is not a View, such as the window's root.
			View parent = (getParent() instanceof View) ? (View)getParent() : null;

			while(parent != null)
			{
				// The nearest ancestor with a matching ID wins, because the loop breaks on the
				// first match.
				if(parent.getId() == parentViewId)
				{
					double w = 0.0;
					double h = 0.0;
					ViewGroup.LayoutParams layout =
						parent.getLayoutParams();

					if(layout != null)
					{
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so those fall back to the
						// ancestor's last measured width.
						if(layout.width > 0)
							w = layout.width;
						else
							w = parent.getMeasuredWidth();

						// For example an ancestor 800 px wide with ratio 0.5 and 20 px of padding
						// gives 380.
						w = ((w *widthRatio) -extraWidth);

						if(layout.height > 0)
							h = layout.height;
						else
							h = parent.getMeasuredHeight();

						h = ((h *heightRatio) -extraHeight);
					}

					// The ancestor only ever tightens the limit; a result of 0 or less, including
					// when the layout params are null, leaves the spec's limit in place.
					if((w > 0.0) && (maxWidth > w))
						maxWidth = w;

					if((h > 0.0) && (maxHeight > h))
						maxHeight = h;

					break;
				}

				parent = (parent.getParent() instanceof View) ?
					(View)(parent.getParent()) : null;
			}
		}

		Drawable drawable = getDrawable();

		if(drawable != null)
		{
			if(fitWidth && fitHeight)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so those fall back to normal
				// measuring.
				if((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0))
				{
					double wRatio = Math.abs(maxWidth /intrinsicWidth);
					double hRatio =
						Math.abs(maxHeight /intrinsicHeight);
					// The smaller scale keeps both sides inside the limits; for a 480x300 area and
					// a 200x100 image, wRatio 2.4 and hRatio 3.0 give 2.4, so the image becomes
					// 480x240.
					double sRatio = Math.min(wRatio, hRatio);
					double scaledWidth = (intrinsicWidth *sRatio);
					double scaledHeight =
						(intrinsicHeight *sRatio);

					// Adding 0.5 before truncating rounds to the nearest pixel, and the padding is
					// then added back onto the content size.
					widthSize = ((int)(scaledWidth +0.5)) +extraWidth;
					heightSize =
						((int)(scaledHeight +0.5)) +extraHeight;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							widthSize,
							MeasureSpec.EXACTLY
						),
						MeasureSpec.makeMeasureSpec(
							heightSize,
							MeasureSpec.EXACTLY
						)
					);
				}
				else
				{
					super.onMeasure(
						widthMeasureSpec,
						heightMeasureSpec
					);
				}
			}
			else if(fitWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();

				if(intrinsicWidth > 0.0)
				{
					double intrinsicHeight =
						drawable.getIntrinsicHeight();
					// The width spec is passed through unchanged; for example maxWidth 480 with a
					// 200x100 image gives a height of 240.
					double scaledHeight =
						(maxWidth *intrinsicHeight /intrinsicWidth);

					heightSize =
						((int)(scaledHeight +0.5)) +extraHeight;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							heightSize,
							MeasureSpec.EXACTLY
						)
					);
				}
				else
					super.onMeasure(widthMeasureSpec,
					                heightMeasureSpec);
			}
			else if(fitHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();

				if(intrinsicHeight > 0.0)
				{
					double intrinsicWidth =
						drawable.getIntrinsicWidth();
					// For example maxHeight 300 with a 200x100 image gives a width of 600 before
					// padding.
					double scaledWidth =
						(maxHeight *intrinsicWidth /intrinsicHeight);

					widthSize = ((int)(scaledWidth +0.5)) +extraWidth;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							widthSize,
							MeasureSpec.EXACTLY
						),
						heightMeasureSpec
					);
				}
				else
					super.onMeasure(widthMeasureSpec,
					                heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
