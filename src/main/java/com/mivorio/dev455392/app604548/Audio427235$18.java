package com.mivorio.dev455392.app604548;

/**
 * Path used when no track info is available. It does the same dialog switch as Audio427235$17,
 * using only the item's title and description.
 */
final class Audio427235$18 implements Runnable
{
	final Audio427235 audio;
	final AudioItem item;

	Audio427235$18(Audio427235 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.resetTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoSubtitle = "";
		audio.infoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.trackInfoUpdated = true;
		audio.showDialog(2);
	}
}
