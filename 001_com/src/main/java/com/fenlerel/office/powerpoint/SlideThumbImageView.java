/*
 * An ImageView whose measured size follows the drawable's aspect ratio when at least one dimension
 * is not fixed exactly by the parent. onMeasure reads the drawable's intrinsic size and sizes each
 * axis against its measure spec through resolveAdjustedSize. It then recomputes the height, or
 * failing that the width, so the content area matches the drawable's width-to-height ratio.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SlideThumbImageView extends ImageView {

	public SlideThumbImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public SlideThumbImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SlideThumbImageView(Context context)
	{
		super(context);
	}

	@Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
	  // The default measurement is computed here, but the setMeasuredDimension call at the end
	  // replaces it in every case.
	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  
		boolean dynamicWidth = false;
		boolean dynamicHeight = false;

		float desiredAspect = 0.0f;

		Drawable d = getDrawable();
		int dheight = 0, dwidth = 0;

		if(d != null)
		{
			dwidth = d.getIntrinsicWidth();
			dheight = d.getIntrinsicHeight();

			// Drawables without an intrinsic size report a non-positive value; clamping to 1 keeps
			// the aspect division defined.
			if (dwidth <= 0) dwidth = 1;
			if (dheight <= 0) dheight = 1;	
			
			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			dynamicWidth = (widthSpecMode != View.MeasureSpec.EXACTLY);

			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
			dynamicHeight = (heightSpecMode != View.MeasureSpec.EXACTLY);

			desiredAspect = (float) dwidth / (float) dheight;
		}

		int pleft = getPaddingLeft(), pright = getPaddingRight();
		int ptop = getPaddingTop(), pbottom = getPaddingBottom();

		int widthSize;
		int heightSize;

		// Also taken when there is no drawable, since both flags then stay false; the size becomes
		// the padding or the suggested minimum, resolved against the spec.
		if (!dynamicWidth && !dynamicHeight)
		{
			widthSize = resolveSize(Math.max(pleft + pright + dwidth, getSuggestedMinimumWidth()), widthMeasureSpec);
			heightSize = resolveSize(Math.max(ptop + pbottom + dheight, getSuggestedMinimumHeight()), heightMeasureSpec);
		} else
		{
			int lpadding = pleft + pright;
			int vpadding = ptop + pbottom;
			widthSize = resolveAdjustedSize(dwidth + lpadding, widthMeasureSpec);
			heightSize = resolveAdjustedSize(dheight + vpadding, heightMeasureSpec);

			if (desiredAspect != 0.0f)
			{
				float actualAspect = (float) (widthSize - lpadding) / (heightSize - vpadding);

				if (Math.abs(actualAspect - desiredAspect) > 0.0000001)
				{
					boolean done = false;
					// Height is preferred. With an exact width of 300, height AT_MOST 500, a
					// 200x100 drawable and no padding, height first resolves to 100, then becomes
					// 300 / 2.0 = 150, inside the 500 limit.
					if (dynamicHeight)
					{
						int newHeight = (int) ((widthSize - lpadding) / desiredAspect) + vpadding;
						heightSize = resolveAdjustedSize(newHeight, heightMeasureSpec);
						done = true;
					}

					// Width is adjusted only when height is fixed exactly.
					if (!done && dynamicWidth)
					{
						int newWidth = (int) ((heightSize - vpadding) * desiredAspect) + lpadding;
						widthSize = resolveAdjustedSize(newWidth, widthMeasureSpec);
					}
				}
			}
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * EXACTLY always returns the spec size. AT_MOST returns the smaller of the spec size and the
	 * desired size.
	 */
	private int resolveAdjustedSize(int desiredSize, int measureSpec)
	{
		// Any mode other than the three below returns the desired size unchanged.
		int result = desiredSize;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize =  View.MeasureSpec.getSize(measureSpec);
		switch (specMode) 
		{
			case View.MeasureSpec.UNSPECIFIED:
			{
				/* Parent says we can be as big as we want. */
				result = desiredSize;
				break;
			}
			case View.MeasureSpec.AT_MOST: 
			{
				/* Use at most specSize. */
				result = specSize < desiredSize ? specSize : desiredSize;
				break;
			}
			case View.MeasureSpec.EXACTLY: 
			{
				// No choice. Do what we are told.
				result = specSize;
				break;
			}
		}
		return result;
	}
}
