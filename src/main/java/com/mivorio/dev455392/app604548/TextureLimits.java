/*
 * Static fields shared by the whole process; a reader running before the first draw gets 0 and has
 * to cope with it.
 */
package com.mivorio.dev455392.app604548;

/**
 * Maximum bitmap size of the hardware-accelerated canvas, recorded by MaxTextureSizeLinearLayout on its
 * first draw (0 until then).
 */
public class TextureLimits {
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
