package com.mivorio.dev455392.app604548;

/**
 * Passes loaded stream metadata to the activity. Only statuses -3 and -1 store the message; all
 * other statuses are ignored.
 */
final class Audio427235$16 implements StreamMetadataFetcher.TrackLoadListener
{
	final Audio427235 audio;
	final AudioItem item;

	Audio427235$16(Audio427235 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onMetadataError(String message, int status)
	{
		switch (status)
		{
			case -3:
			case -1:
				audio.metadataErrorMessage = message;
				break;
		}
	}

}
