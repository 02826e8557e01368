package com.mivorio.dev455392.app604548;

final class Audio438442$18 implements Runnable {
    final Audio438442 owner;
    final AudioItem item;

    Audio438442$18(Audio438442 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display path as the track info listener, but with no metadata: only title and
        // description are filled, the rest left blank.
        owner.removeDialog(3);
        Audio438442.resetTrackInfo(owner);
        Audio438442.hideTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields must be set before this refresh reads them.
        Audio438442.updateTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
