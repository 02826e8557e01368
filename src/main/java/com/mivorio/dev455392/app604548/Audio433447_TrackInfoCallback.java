/*
 * Listener for a finished tag fetch of one Audio433447 item. It swaps the owner's
 * getting-track-info dialog for the track-info dialog: the fetch state is dropped, the owner's
 * track fields are written from the item and the tags, the scroll is reset and the new dialog
 * shown, in that order.
 */
package com.mivorio.dev455392.app604548;

final class Audio433447_TrackInfoCallback implements TrackInfoListener {
    final Audio433447 owner;
    final AudioItem item;

    Audio433447_TrackInfoCallback(Audio433447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog appears, so the two are not shown
        // together.
        owner.removeDialog(Audio433447.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoState();
		owner.trackTitle = item.title;
		// A null trackInfo still opens the dialog, but artist, album and year are blanked so
		// values from an earlier track never remain.
		if (trackInfo != null) {
		    owner.trackArtist = trackInfo.artist;
		    owner.trackAlbum = trackInfo.album;
		    owner.trackYear = trackInfo.year;
		} else {
		    owner.trackArtist = "";
		    owner.trackAlbum = "";
		    owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(Audio433447.DIALOG_TRACK_INFO);
    }
}
