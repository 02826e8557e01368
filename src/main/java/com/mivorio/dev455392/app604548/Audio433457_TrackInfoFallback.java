/*
 * Runnable for Audio433457 used when a track's tags cannot be read. It drops the owner's fetch
 * state and resets the old info dialog before writing any field, then resets the scroll and sets
 * the showing flag just before the dialog is shown.
 */
package com.mivorio.dev455392.app604548;

final class Audio433457_TrackInfoFallback implements Runnable {
    final Audio433457 owner;
    final AudioItem item;

    Audio433457_TrackInfoFallback(Audio433457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens the same info dialog as the listener path, using only the item's title and
        // description; every other field is blanked.
        owner.removeDialog(Audio433457.DIALOG_GETTING_TRACK_INFO);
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
		owner.showDialog(Audio433457.DIALOG_TRACK_INFO);
    }
}
