package com.mivorio.dev455392.app604548;

final class Audio433457_MetadataLoadCallback implements  StreamMetadataFetcher.TrackLoadListener {
    final Audio433457 owner;
    final AudioItem item;

    Audio433457_MetadataLoadCallback(Audio433457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String html, int badServerCode) {
        // Only codes -3 and -1 keep the failing stream URL in lastBadHtmlUrl; -2 and every other code
        // leave the field unchanged.
        switch (badServerCode) {
            case -3:
            case -1:
                owner.lastBadHtmlUrl = html;
                break;
            case -2:
            default:
                break;
        }
    }
}
