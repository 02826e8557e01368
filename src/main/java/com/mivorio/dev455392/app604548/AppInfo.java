/*
 * Static answers about the app for its screens, with no instance ever made: an ad type that is 0
 * on every call, the string resource id of the app name, and that name read through the given
 * Context.
 */
package com.mivorio.dev455392.app604548;

import android.content.Context;

/**
 * Facts about the app that the screens read once in onCreate and keep.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The ad network the app shows ads from. 0 means none: the ad service is the stand-in in
	 * stubs/ (AdHelper), which shows no ad.
	 */
	public static int getAdType(Context context)
	{
		return 0;
	}

	/** The string resource that holds the app's name. */
	public static int getAppNameResId(Context context)
	{
		return R.string.app_name;
	}

	/** The app's name from the resource given by getAppNameResId. */
	public static String getAppName(Context context, int appNameResId)
	{
		return context.getString(appNameResId);
	}
}
