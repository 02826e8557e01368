/*
 * Listener for a finished tag fetch of one Audio433457 item. It ends the progress dialog, drops
 * the owner's fetch state, fills the owner's trackInfo fields from the item and the tags, resets
 * the scroll and shows the track-info dialog, in that order.
 */
package com.mivorio.dev455392.app604548;

final class Audio433457_TrackInfoCallback implements TrackInfoListener {
    final Audio433457 owner;
    final AudioItem item;

    Audio433457_TrackInfoCallback(Audio433457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Removed before the info dialog appears, so the two are never up together.
        owner.removeDialog(Audio433457.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, but artist, album and year are blanked so
		// values from an earlier track never remain.
		if (trackInfo != null) {
		    owner.trackInfoArtist = trackInfo.artist;
		    owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		} else {
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(Audio433457.DIALOG_TRACK_INFO);
    }
}
