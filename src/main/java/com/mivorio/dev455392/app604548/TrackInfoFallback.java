/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, leaving the other
 * fields blank. Unlike TrackInfoCallback, it resets the dialog before filling the fields.
 */
package com.mivorio.dev455392.app604548;

final class TrackInfoFallback implements Runnable {
	final Audio438309 owner;
	final AudioItem item;
	
	TrackInfoFallback(final Audio438309 activity, 
			final AudioItem queueItem) {		
		owner = activity;
		item = queueItem;
	}

	@Override
	public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoState();
			owner.resetTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
