package com.mivorio.dev455392.app604548;

/**
 * Hands on the generated resources that the app's views read under their own names.
 */
public final class AppResources
{
	public static final class Styleables
	{
		// Attribute order (aapt sorts by id): adjust, heightRatio, parentId, widthRatio.
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
