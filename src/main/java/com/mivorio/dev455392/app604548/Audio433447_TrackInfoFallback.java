/*
 * Runnable that opens the Audio433447 track-info dialog from the item alone, for when no tags can
 * be read. The fetch state and old info dialog are dropped first, then title and description come
 * from the item, every other field is blanked and the scroll reset before the dialog is shown.
 */
package com.mivorio.dev455392.app604548;

final class Audio433447_TrackInfoFallback implements Runnable {
    final Audio433447 owner;
    final AudioItem item;

    Audio433447_TrackInfoFallback(Audio433447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio433447.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoState();
		owner.resetTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio433447.DIALOG_TRACK_INFO);
    }
}
