package com.mivorio.dev455392.app604548;

final class Audio438442$16 implements StreamMetadataFetcher.TrackLoadListener {
    final Audio438442 owner;
    final AudioItem item;

    Audio438442$16(Audio438442 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata loadresult) {
        Audio438442.showTrackInfo(owner, item, loadresult);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        // Only codes -3 and -1 keep the message; all other errors are dropped.
        if (i == -3 || i == -1)
            owner.errorMessage = s;
    }
}
