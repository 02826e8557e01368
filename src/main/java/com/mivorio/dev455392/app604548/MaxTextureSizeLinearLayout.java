package com.mivorio.dev455392.app604548;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	@SuppressWarnings("UnusedDeclaration")
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);		// Needed so that onDraw() gets called
	}

	@SuppressWarnings("UnusedDeclaration")
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);		// Needed so that onDraw() gets called
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// getMaximumBitmapWidth and getMaximumBitmapHeight need API level 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			if (canvas.isHardwareAccelerated()) {						// Record the maximum bitmap size of the hardware accelerated canvas
				TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}

		// Runs on software canvases too, so limits are recorded only if the first draw is hardware
		// accelerated.
		setWillNotDraw(true);		// The limits only need to be read once, so skip further onDraw() calls
	}
}
