/*
 * Image view that sizes itself to its drawable's aspect ratio. Attributes choose which dimension
 * is held (width, height or both) and optionally name an ancestor whose size, scaled by width and
 * height ratios, caps the space available. onMeasure first subtracts padding from the measure
 * specs and then shrinks that space to the reference bounds. It then derives the free dimension
 * from the drawable's intrinsic size and hands an exact spec to ImageView.onMeasure.
 */
package mana.telugu.best.item.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthFixed;
	private final boolean heightFixed;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fixedDimension is a bit field: 0x1 fixes width, 0x2 fixes height, 3 fixes both.
		widthFixed = (ta.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x1) == 0x1;
		heightFixed = (ta.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x2) == 0x2;
		// NO_ID means no reference ancestor; both ratios default to 1.
		referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// All attributes are read into final fields before the TypedArray is recycled, since it
		// must not be used afterwards.
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();
		// Space inside the padding; it is negative when padding exceeds the spec size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		//If possible, make sure none of the dimensions exceed the reference view. In other words, calculate the width and/or height of the reference view to make sure no calculated value exceeds those of the reference view.
		if(referenceViewId != View.NO_ID && (widthRatio != 1.0D || heightRatio != 1.0D)) {	//Ratio modifer would be 1.0 if it hasn't been set, so make sure that at least one of them has been set before doing the rest of the work here
			// Walks up the parents to the first one with the reference id; if none matches, the
			// space computed above stays as it is.
			View parent = (View)getParent();
			while(parent != null) {
				if(parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if(layoutParams != null) {
						double width;
						double height;
						// A positive layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
						// negative constants, so those fall back to the ancestor's last measured
						// size. Example: layout width 400, widthRatio 0.5 and padding 20 give 180.
						if(layoutParams.width > 0) {
							width = layoutParams.width * widthRatio - paddingHorizontal;
						}
						else {
							width = parent.getMeasuredWidth() * widthRatio - paddingHorizontal;
						}
						if(layoutParams.height > 0) {
							height = layoutParams.height * heightRatio - paddingVertical;
						}
						else {
							height = parent.getMeasuredHeight() * heightRatio - paddingVertical;
						}
						// The bound only ever shrinks the space, and only when it is positive and
						// smaller than the current value.
						availableHeight = height > 0 && availableHeight > height ? height : availableHeight;
						availableWidth = width > 0 && availableWidth > width ? width : availableWidth;
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if(drawable != null) {
			if(widthFixed && heightFixed) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Drawables that report no intrinsic size (-1) fall back to normal ImageView
				// measuring.
				if(intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Fits inside both limits using the smaller scale. Example: space 300x300 and
					// drawable 600x400 give min(0.5, 0.75) = 0.5, so 300x200 before padding.
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to nearest, and padding is added back
					// because the spec covers the whole view.
					int width = (int)(scale * intrinsicWidth + 0.5) + paddingHorizontal;
					int height = (int)(scale * intrinsicHeight + 0.5) + paddingVertical;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(widthFixed) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicWidth > 0) {
					// Height follows the drawable ratio from the available width. Example: width
					// 300 and drawable 600x400 give 200 plus vertical padding.
					int height = (int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingVertical;
					// The width spec passes through unchanged; only the height is forced to an
					// exact size.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(heightFixed) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicHeight > 0) {
					// Mirror of the width case: width 300 from height 200 with a 600x400 drawable,
					// plus horizontal padding.
					int width = (int)(intrinsicWidth * availableHeight / intrinsicHeight + 0.5) + paddingHorizontal;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// With neither flag set, or no drawable below, measuring is plain ImageView
				// behaviour.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
