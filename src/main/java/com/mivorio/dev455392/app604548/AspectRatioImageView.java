/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, either scaling one side from the
 * other or fitting both sides inside the space offered. Settings are read from XML attributes
 * once, at construction. onMeasure takes the measure specs' sizes less padding as limits, may
 * lower them to a share of a named ancestor's size, and then passes exact specs for the scaled
 * drawable to ImageView's own measuring.
 */
package com.mivorio.dev455392.app604548;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	// Whether to change the height when setting width, change width when setting height, or both...or neither.
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;

	// ID of parent view, which we can stretch to
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as limits; with both at the default 1.0
	 * the ancestor search is skipped even when parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	// Constructors.
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of adjust enables height-from-width and bit 2 enables width-from-height. A
		// value of 3 sets both, and 0 sets neither.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ancestor was named, which the check in onMeasure relies on.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled only after every value has been read from it.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the horizontal and vertical padding requirements
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Get limits on boundaries
		double minWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		// These act as upper bounds: the ancestor step below can only lower them, and the scaling
		// below fits the drawable to them.
		double minHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// See if we are to stretch the boundaries out to the parent view's limits.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up from the direct parent until a view with the matching id is found; only the
			// first match is used.
			View currentParent = (View) getParent();

			while (currentParent != null)
			{
				if (currentParent.getId() == parentId)
				{
					ViewGroup.LayoutParams params = currentParent.getLayoutParams();

					if (params != null)
					{
						// A positive layout width is a fixed size in pixels, while MATCH_PARENT
						// and WRAP_CONTENT are negative and fall back to the ancestor's last
						// measured width. Example: measured width 1000, widthRatio 0.5 and padding
						// 20 give 480.
						double useWidth = (params.width > 0) ? params.width : currentParent.getMeasuredWidth();
						useWidth = useWidth * widthRatio - horizontalPadding;

						double useHeight = (params.height > 0) ? params.height : currentParent.getMeasuredHeight();
						useHeight = useHeight * heightRatio - verticalPadding;

						// The ancestor limit only ever lowers the spec-based limit, and a result
						// of zero or less, as from an ancestor not yet measured, is ignored.
						if (useWidth > 0 && minWidth > useWidth) minWidth = useWidth;
						if (useHeight > 0 && minHeight > useHeight) minHeight = useHeight;
					}
					break;
				}
				// The window's root has a parent that is no View; the search ends there.
				currentParent = currentParent.getParent() instanceof View ? (View) currentParent.getParent() : null;
			}
		}

		Drawable pd = getDrawable();

		if (pd != null)
		{
			if (heightFromWidth && widthFromHeight)
			{
				double width = pd.getIntrinsicWidth();
				double height = pd.getIntrinsicHeight();
				// Drawables that report no intrinsic size (-1 or 0) fall back to normal measuring.
				if (width > 0 && height > 0)
				{
					// Fits inside both limits: a 200x100 drawable with limits of 400x300 gives
					// scales 2 and 3, the smaller one wins, and the content is 400x200 plus
					// padding.
					final double scale = Math.min(Math.abs(minWidth / width), Math.abs(minHeight / height));
					width *= scale;
					height *= scale;
					// Adding 0.5 before the int cast rounds to nearest; padding is added back
					// because the limits excluded it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFromWidth)
			{
				double width = pd.getIntrinsicWidth();
				if (width > 0)
				{
					double height = pd.getIntrinsicHeight();
					// Height follows the width limit at the drawable's ratio: a 200x100 drawable
					// with a width limit of 400 gives a height of 200. The incoming width spec is
					// passed on unchanged.
					height *= minWidth;
					height /= width;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFromHeight)
			{
				double height = pd.getIntrinsicHeight();
				if (height > 0)
				{
					double width = pd.getIntrinsicWidth();
					// Mirror of the case above: a 100x200 drawable with a height limit of 300
					// gives a width of 150.
					width *= minHeight;
					width /= height;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Neither flag is set, so plain ImageView measuring applies.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
