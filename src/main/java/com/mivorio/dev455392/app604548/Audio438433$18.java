package com.mivorio.dev455392.app604548;

final class Audio438433$18 implements Runnable
{
    final Audio438433 owner;
     final AudioItem processedItem_;
 
     Audio438433$18(Audio438433 audioItemsActivity, AudioItem i) 
    {
        owner = audioItemsActivity;
        this.processedItem_ = i;
    }

    /**
     * Shows dialog 2 with only the item's own title and description and the other fields blank.
     * Here access$5500 runs before access$5100.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio438433.access$5300(owner);
        Audio438433.access$5500(owner);
        owner.trackInfoTitle = processedItem_.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = processedItem_.description;
        Audio438433.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
