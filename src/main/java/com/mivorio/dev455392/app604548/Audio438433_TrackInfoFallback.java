/*
 * Runnable for Audio438433 taken when a track's tags are unavailable; it ends the progress dialog
 * and clears the owner's fetch state before opening the info dialog from the item's own text.
 */
package com.mivorio.dev455392.app604548;

final class Audio438433_TrackInfoFallback implements Runnable
{
    final Audio438433 owner;
     final AudioItem item;
 
     Audio438433_TrackInfoFallback(Audio438433 audioItemsActivity, AudioItem item) 
    {
        owner = audioItemsActivity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's own title and description and the other fields blank.
     * Here resetTrackInfoDialog runs before refreshTrackInfoViews.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Clearing first means a later cancel has no task to reach.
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
