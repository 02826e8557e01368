/*
 * Listener for a finished tag fetch of one Audio438433 item. It swaps dialog 3 for dialog 2 on the
 * owner: the fetch state is cleared, every trackInfo field is written, the scroll is reset, and
 * the old dialog 2 is removed just before the new one is shown.
 */
package com.mivorio.dev455392.app604548;

final class Audio438433_TrackInfoCallback implements TrackInfoListener {
    final Audio438433 owner;
    final AudioItem item;
 
     Audio438433_TrackInfoCallback(Audio438433 audioItemsActivity, 
                      AudioItem item) {
        owner = audioItemsActivity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 after filling the fields. A null trackInfo leaves artist,
     * album and year blank; title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // The progress dialog goes first, so it never sits behind the info dialog.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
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
        // Each new track opens scrolled to the top.
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
