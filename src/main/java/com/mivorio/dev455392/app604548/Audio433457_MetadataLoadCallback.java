/*
 * Listener for the stream-metadata fetch of one Audio433457 item. On success the metadata and the
 * item captured at construction go to the owner's showTrackInfo; on an error the owner's
 * lastBadHtmlUrl may receive the URL, and no dialog is touched here.
 */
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
        // The stored item tells the owner which track the metadata is for.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String url, int badServerCode) {
        // Only NOT_A_STATUS_LINE and NO_STATUS_PAGE keep the failing stream URL in lastBadHtmlUrl;
        // UNREACHABLE and every other code leave the field unchanged.
        switch (badServerCode) {
            case StreamMetadataFetcher.NOT_A_STATUS_LINE:
            case StreamMetadataFetcher.NO_STATUS_PAGE:
                owner.lastBadHtmlUrl = url;
                break;
            case StreamMetadataFetcher.UNREACHABLE:
            default:
                break;
        }
    }
}
