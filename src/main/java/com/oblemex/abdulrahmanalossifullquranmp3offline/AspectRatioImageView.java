/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. It can fill the available width,
 * fill the height, or take the largest box that fits both, as chosen by a bit-flag attribute read
 * once in the constructor. During measurement the available space is the measure-spec size minus
 * padding. That space can be capped by a scaled size of a named ancestor view, found by walking up
 * the parent chain. The computed size goes to the ImageView measure as an exact spec; no drawable,
 * a zero intrinsic size or an unset flag falls back to the incoming specs.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
UI Element that resizes within a horizontal and/or vertical space while preserving its aspect ratio.
 */

public class AspectRatioImageView extends ImageView {
	private final double heightRatio;
	private final double widthRatio;

	private final boolean fitWidth;
	private final boolean fitHeight;

	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);

		// fitWithin is a bit mask: bit 1 fits the width and bit 2 the height, so 3 sets both. The
		// default 0 sets neither, which leaves plain ImageView measuring.
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitWithin, 0) & 1) == 1);
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitWithin, 0) & 2) == 2);
		// -1 means no reference ancestor, and onMeasure then skips the ancestor cap.
		referenceViewId =
				a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
		// Both ratios default to 1, and the ancestor cap is applied only when at least one of them
		// differs from 1.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// This is the content space inside the padding; it can be negative when the padding
		// exceeds the spec size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// limit image to height or width of a container view
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent viewParent = getParent();

			while (true) {
				View parent = (View) viewParent;
				if (parent == null) {
					break;
				}
				if (parent.getId() == referenceViewId) {

					ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
					if (parentLp != null) {
						double parentWidth;
						double parentHeight;

						// A fixed positive layout size is preferred; MATCH_PARENT and WRAP_CONTENT
						// are negative constants, so they fall back to the ancestor's last
						// measured size. Example: measured width 400, widthRatio 0.5 and padding
						// 20 give a cap of 180.
						if (parentLp.width > 0) {
							parentWidth = parentLp.width * widthRatio - paddingWidth;
						}
						else {
							parentWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
						}

						if (parentLp.height > 0) {
							parentHeight = parentLp.height * heightRatio - paddingHeight;
						}
						else {
							parentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
						}

						// The cap only ever shrinks the available space, and a non-positive cap is
						// ignored.
						if (parentWidth > 0 && availableWidth > parentWidth) {
							availableWidth = parentWidth;
						}
						if (parentHeight > 0 && availableHeight > parentHeight) {
							availableHeight = parentHeight;
						}
					}

					break;
				}
				viewParent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				if (width > 0 && height > 0) {
					// Despite the names, factorHeight is the scale that fills the width and
					// factorWidth the one that fills the height; the smaller keeps both in bounds.
					// Example: a 200x100 drawable in 300x300 gives 1.5 and 3, so 1.5 yields
					// 300x150.
					double factorHeight = Math.abs(availableWidth / width);
					double factorWidth = Math.abs(availableHeight / height);

					double factor = Math.min(factorHeight, factorWidth);

					width *= factor;
					height *= factor;

					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because the spec covers the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				if (width > 0) {
					// Height follows the available width by the drawable's ratio, while the width
					// spec passes through unchanged. Example: a 100x50 drawable with 300 available
					// gives 150.
					height = availableWidth * height / width;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5)
							+ paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				if (height > 0) {
					// Mirror of the width case: width follows the available height, and the height
					// spec passes through unchanged.
					width = availableHeight * width / height;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
