package com.mivorio.dev455392.app604548;

/**
 * Stand-in for the ad service's configuration (the ad SDK is not part of this code; see
 * AdHelper, which shows no ad). Only the placement the screens name is here.
 */
public final class AdConfig
{
	private AdConfig()
	{
	}

	public enum Placement
	{
		CONTENT
	}
}
