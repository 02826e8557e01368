package com.mivorio.dev455392.app604548;

final class Audio438442$17 implements TrackInfoListener {
    final Audio438442 owner;
    final AudioItem item;

    Audio438442$17(Audio438442 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio438442.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            // Blank fields when no info arrived, so values from a previously shown track never
            // remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set first, because the view is refreshed from them here.
        Audio438442.updateTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio438442.hideTrackInfo(owner);
        owner.showDialog(2);
    }
}
