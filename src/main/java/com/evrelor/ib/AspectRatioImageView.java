package com.evrelor.ib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from the drawable's intrinsic aspect ratio. It can be capped by a
 * fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean measureByWidth;
	private final boolean measureByHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
			Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes
				(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 fixes the width and derives the height, bit 2 does the reverse, and 3 fits the
		// image inside both.
		int measureBy = a.getInt (R.styleable.AspectRatioImageView_measureMode, 0);
		measureByWidth = ((measureBy & 1) == 1);
		measureByHeight = ((measureBy & 2) == 2);
		// NO_ID means no ancestor limit. The limit is also skipped when both ratios are 1.
		targetViewId = a.getResourceId
				(R.styleable.AspectRatioImageView_targetViewId, NO_ID);
		widthRatio = a.getFloat
				(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat
				(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle(); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Calculate the space available for the image.

		int widthMode = MeasureSpec.getMode (widthMeasureSpec);
		int heightMode = MeasureSpec.getMode (heightMeasureSpec);

		int widthSize = MeasureSpec.getSize (widthMeasureSpec);
		int heightSize = MeasureSpec.getSize (heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Sizes exclude padding, which is added back after scaling. In UNSPECIFIED mode the spec
		// size may be 0, so derived sizes can be 0 too.
		double imageWidth = widthSize - paddingWidth;
		double imageHeight = heightSize - paddingHeight;

		// Use the size of the target view to place maximum limits.

		if ((targetViewId != NO_ID)
			&& ((widthRatio != 1) || (heightRatio != 1))) {

			ViewParent parent = this.getParent();
			// Walks up the parents and stops at the first view whose id matches. If no ancestor
			// matches, no limit applies; the window's root has a parent that is not a view.
			for (View targetView = parent instanceof View ? (View) parent : null;
					targetView != null;
					parent = targetView.getParent(),
					targetView = parent instanceof View ? (View) parent : null) {

				if (targetView.getId() == targetViewId) { // Use this view.
					ViewGroup.LayoutParams targetLayoutParams =
							targetView.getLayoutParams();
					if (targetLayoutParams != null) {

						// Get the fixed or current size.

						double targetWidth = targetLayoutParams.width > 0
								? targetLayoutParams.width
								: targetView.getMeasuredWidth();
						// Example: widthRatio 0.5 of a 400 px wide target with 20 px horizontal
						// padding caps the image width at 180 px.
						double maxWidth = (widthRatio * targetWidth)
								- paddingWidth;

						double targetHeight = targetLayoutParams.height > 0
								? targetLayoutParams.height
								: targetView.getMeasuredHeight();
						double maxHeight = (heightRatio * targetHeight)
								- paddingHeight;

						// Assign limits to where they exist.

						if (maxWidth > 0) {
							// A non-positive limit is ignored rather than shrinking the image to
							// nothing. That happens when the target is not yet measured or the
							// padding exceeds the scaled size.
							if (imageWidth > maxWidth) {
								imageWidth = maxWidth; } }

						if (maxHeight > 0) {
							if (imageHeight > maxHeight) {
								imageHeight = maxHeight; } } }

					// Quit looping.
					break; } } }

		// Now determine the bounds of the image.

		Drawable drawable = this.getDrawable();

		if (drawable != null) {

			// Measure by width and height.

			if (measureByWidth && measureByHeight) {

				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, and then the incoming specs are
				// used unchanged.
				if ((w > 0) && (h > 0)) {

					// Calculate how much we need to scale.

					double ratio = Math.min
							(Math.abs (imageWidth / w),
							 Math.abs (imageHeight / h));

					// Get the new dimensions.

					int newWidth = paddingWidth
							+ (int) ((ratio * w) + 0.5);
					// Takes the smaller scale factor so the image fits both axes. Adding 0.5
					// before truncation rounds to the nearest pixel. Example: 300x200 space and a
					// 600x200 drawable give ratio 0.5, so 300x100 plus padding.
					int newHeight = paddingHeight
							+ (int) ((ratio * h) + 0.5);

					// Measure the new bounds of the image.

					super.onMeasure
							(MeasureSpec.makeMeasureSpec
									 (newWidth, MeasureSpec.EXACTLY),
							 MeasureSpec.makeMeasureSpec
									 (newHeight, MeasureSpec.EXACTLY)); }

				else {

					// The image has no intrinsic size.

					super.onMeasure (widthMeasureSpec, heightMeasureSpec); } }

			// Measure by width only.

			else if (measureByWidth) {

				double w = drawable.getIntrinsicWidth();

				if (w > 0) {

					// Calculate the new height of the image.

					double h = drawable.getIntrinsicHeight();
					// Only the height is forced EXACTLY. The computed height assumes the image
					// gets the whole width from the incoming spec.
					double ratio = imageWidth / w;
					int newHeight = paddingHeight
							+ (int) ((ratio * h) + 0.5);

					// Measure the new bounds of the image.

					super.onMeasure
							(widthMeasureSpec,
							 MeasureSpec.makeMeasureSpec
									 (newHeight, MeasureSpec.EXACTLY)); }

				else {

					// The image has no intrinsic size.

					super.onMeasure (widthMeasureSpec, heightMeasureSpec); } }

			// Measure by height only.

			else if (measureByHeight) {

				double h = drawable.getIntrinsicHeight();

				if (h > 0) {

					// Calculate the new width of the image.

					double w = drawable.getIntrinsicWidth();
					// Only the width is forced EXACTLY. The computed width assumes the image gets
					// the whole height from the incoming spec.
					double ratio = imageHeight / h;
					int newWidth = paddingWidth
							+ (int) ((ratio * w) + 0.5);

					// Measure the new bounds of the image.

					super.onMeasure
							(MeasureSpec.makeMeasureSpec
									 (newWidth, MeasureSpec.EXACTLY),
							 heightMeasureSpec); }

				else {

					// The image has no intrinsic size.

					super.onMeasure (widthMeasureSpec, heightMeasureSpec); } }

			else { // Neither width nor height measured to preserve the ratio.

				super.onMeasure (widthMeasureSpec, heightMeasureSpec); } }

		else {

			// No image set.

			super.onMeasure (widthMeasureSpec, heightMeasureSpec); } } }
