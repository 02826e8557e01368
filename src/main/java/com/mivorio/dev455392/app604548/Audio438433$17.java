package com.mivorio.dev455392.app604548;

final class Audio438433$17 implements TrackInfoListener {
    final Audio438433 owner;
    final AudioItem item;
 
     Audio438433$17(Audio438433 audioItemsActivity, 
                      AudioItem i) {
        owner = audioItemsActivity;
        this.item = i;
    }

    /**
     * Replaces dialog 3 with dialog 2 after filling the fields. A null trackInfo leaves artist,
     * album and year blank; title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio438433.access$5300(owner);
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
        Audio438433.access$5100(owner);

        owner.showingTrackInfo = true;
        Audio438433.access$5500(owner);
        owner.showDialog(2);
    }
}
