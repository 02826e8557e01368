/*
 * Builds and starts intents for a page's links. createIntent chooses sending or viewing from the
 * scheme, openUri maps an app link onto a screen class in this package, and openUrl hands a URL to
 * another app.
 */
package com.mivorio.dev455392.app604548;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a page's links: the app's own links in the app's screens, others in other apps.
 */
public final class IntentHelper
{
	/** The asset page, under the screen's asset folder, that a Custompage screen opens. */
	public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev455392.app604548.NAVIGATION_PAGE";

	private IntentHelper()
	{
	}

	/** An intent for a link of the given scheme: sms and smsto start a message, others are viewed. */
	public static Intent createIntent(Uri uri, String scheme)
	{
		// The scheme comparison is exact, so "SMS" in capitals is viewed rather than sent.
		boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link mivorio://Screen[/page]: the host names the screen's class in this app's
	 * package, and a path is the asset page it opens (NAVIGATION_PAGE). False when no such screen
	 * starts.
	 */
	public static boolean openUri(Activity activity, Uri uri)
	{
		// Example: a link with host "Custompage" and path "/about.html" targets
		// <package>.Custompage with NAVIGATION_PAGE set to "/about.html". A path of just "/" is
		// not passed on.
		if (uri.getHost() == null)
		{
			return false;
		}
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (uri.getPath() != null && uri.getPath().length() > 1)
		{
			intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
		}
		// Resolving first means an unknown host returns false instead of letting startActivity
		// throw.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
		{
			return false;
		}
		activity.startActivity(intent);
		return true;
	}

	/** Views the URL in another app; throws ActivityNotFoundException when no app takes it. */
	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
