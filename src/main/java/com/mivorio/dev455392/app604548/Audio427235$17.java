package com.mivorio.dev455392.app604548;

/**
 * When track info arrives, closes dialog 3, fills the activity's info fields and shows dialog 2.
 */
final class Audio427235$17 implements TrackInfoListener
{
	final Audio427235 audio;
	final AudioItem item;

	Audio427235$17(Audio427235 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.infoTitle = item.title;

		// Null track info blanks artist, album and genre so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoSubtitle = "";
		audio.infoDescription = item.description;

		audio.refreshTrackInfoViews();

		// The fields and this flag are set before showDialog(2) so the dialog is built from them.
		audio.trackInfoUpdated = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);

	}
}
