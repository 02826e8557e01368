package com.mivorio.dev455392.app604548;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this code. MivorioActivity reports
 * each screen it shows here; this stand-in sends nothing and only writes the report to the log.
 */
public final class Analytics
{
	private Analytics()
	{
	}

	public static void trackScreen(String activityType, String activityTitle)
	{
		Log.d("Analytics", activityType + ": " + activityTitle);
	}
}
