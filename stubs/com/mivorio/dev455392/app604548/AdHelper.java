package com.mivorio.dev455392.app604548;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The ad SDK is not part of this code, so this stand-in only lets
 * the screens run: it shows no ad, and every ad slot stays empty and hidden.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/** Shows no ad: the slot is emptied and hidden. */
	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
		loadAd(activity, adLayout, AdConfig.Placement.CONTENT);
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		loadAd(activity, adLayout, AdConfig.Placement.CONTENT);
	}

	/*
	 * The screens call one of these four when they come back (onRestart); with no ad shown there
	 * is nothing to resume or reset, and no load to intercept.
	 */
	public static void resumeAds()
	{
	}

	public static void onActivityRestart()
	{
	}

	public static void resetState()
	{
	}

	public static boolean shouldInterceptLoad()
	{
		return false;
	}
}
