package com.mivorio.dev455392.app604548;

final class Audio438433_TrackInfoFallback implements Runnable
{
    final Audio438433 owner;
     final AudioItem processedItem_;
 
     Audio438433_TrackInfoFallback(Audio438433 audioItemsActivity, AudioItem i) 
    {
        owner = audioItemsActivity;
        this.processedItem_ = i;
    }

    /**
     * Shows dialog 2 with only the item's own title and description and the other fields blank.
     * Here resetTrackInfoDialog runs before refreshTrackInfoViews.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = processedItem_.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = processedItem_.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
