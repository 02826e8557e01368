/*
 * Sorts links by scheme, compared without regard to letter case, and turns links into text for
 * display; none of these methods opens or changes the link.
 */
package com.mivorio.dev455392.app604548;

import android.net.Uri;

/**
 * Tells the kinds of link a page holds apart and gives their display forms.
 */
public final class UriHelper
{
	/** The scheme of the app's own links, such as mivorio://Custompage960724/subpage.html. */
	public static final String APP_SCHEME = "mivorio";

	private UriHelper()
	{
	}

	public static boolean isAppUri(Uri uri)
	{
		// A relative link has a null scheme, and equalsIgnoreCase(null) is false, so such a link
		// counts as neither an app URI nor a web URI.
		return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri)
	{
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	/** The number of a tel: link, decoded. */
	public static String getPhoneNumber(Uri uri)
	{
		return uri.getSchemeSpecificPart();
	}

	/** The link as a person reads it, with its escapes decoded. */
	public static String toDisplayString(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	/** A web address without its http:// or https:// prefix. */
	public static String formatForDisplay(String url)
	{
		return url.replaceFirst("(?i)^https?://", "");
	}
}
