/*
 * Turns the link values a page hands out into the URIs passed to other apps.
 */
package com.mivorio.dev455392.app604548;

import android.net.Uri;

/**
 * Makes the URIs that a page's links hand to other apps. The int the callers pass names the kind
 * of link (the same value for the same handling); no kind is rewritten in this code, so such a
 * URI goes out as the page gave it.
 */
public final class UriRewriter
{
	private UriRewriter()
	{
	}

	/** A tel: URI for the number. */
	public static Uri rewrite(String number, int kind)
	{
		// fromParts escapes the number as the scheme-specific part, so a # in it is not taken as
		// the start of a fragment.
		return Uri.fromParts("tel", number, null);
	}

	public static Uri rewrite(Uri uri, int kind)
	{
		return uri;
	}

	/**
	 * The URI another app is given for a link of any other scheme. The scheme is lower-cased,
	 * because intent filters match schemes case-sensitively.
	 */
	public static Uri toExternalUri(Uri uri)
	{
		return uri.normalizeScheme();
	}
}
