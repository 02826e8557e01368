/*
 * Static helpers that look attributes up in a context's current theme through a one-entry
 * TypedArray. Each one recycles the array in a finally block, so the array goes back to the pool
 * even when the lookup throws.
 */
package com.mivorio.dev455392.app604548;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
public final class ThemeAttributes {
	private ThemeAttributes() {
	}

	/** The colour the theme gives the attribute, 0 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
		try {
			// With the default 0, an unset attribute gives fully transparent black.
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource id (e.g. of a theme) the attribute refers to, 0 when none. */
	public static int getThemeResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static Context createThemedContext(Context context, int themeResId) {
		// Returns a new context whose theme uses themeResId; the context passed in keeps its own
		// theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, the colour of controls drawn on it. */
	public static int getTextColorPrimary(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour dimmed by the theme's disabled alpha, for controls that are off. */
	public static int getInactiveColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
		try {
			// Without a disabledAlpha in the theme, 0.5 is used: an opaque alpha of 255 times 0.5
			// is 127.5, which rounds to 128, so opacity is halved while red, green and blue stay
			// the same.
			float alpha = a.getFloat(0, 0.5f);
			return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
					Color.blue(color));
		} finally {
			a.recycle();
		}
	}
}
