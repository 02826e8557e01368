/*
 * Listener for the stream-metadata fetch of one Audio438433 item: success goes to the owner's
 * showTrackInfo together with the item captured at construction, while an error can only record
 * the URL in the owner's lastBadHtmlUrl.
 */
package com.mivorio.dev455392.app604548;

final class Audio438433_MetadataLoadCallback implements StreamMetadataFetcher.TrackLoadListener {
    final Audio438433 owner;
    final AudioItem item;
 
     /**
      * The owner is the activity whose fields and dialogs the results change.
      */
     Audio438433_MetadataLoadCallback(Audio438433 audioItemsActivity, 
                      AudioItem item) {
        owner = audioItemsActivity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata streamMetadata) {
        // Hands the item and its metadata back to the owner.
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onMetadataError(final String url, final int errorCode) {
        // Only these two codes record the URL in lastBadHtmlUrl; other errors are ignored.
        if (errorCode == StreamMetadataFetcher.NOT_A_STATUS_LINE ||
                errorCode == StreamMetadataFetcher.NO_STATUS_PAGE) {
            owner.lastBadHtmlUrl = url;
        }
    }

}
