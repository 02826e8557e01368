/*
 * Fills Audio438309's track-info fields for one queue item when its track info arrives, then
 * replaces dialog 3 with dialog 2. The title and description come from the item. Artist, album and
 * year come from the result, or are blank when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev455392.app604548;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio438309 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio438309 activity, final AudioItem playQueueItem) {
		owner = activity;
		item = playQueueItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {	
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);		
	}		
}
