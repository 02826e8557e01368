/*
 * Passes the result of a metadata fetch for one AudioItem to Audio438309. Loaded metadata is shown
 * for that item. For two specific error codes the failing URL is stored in lastBadHtmlUrl, and any
 * other error is ignored.
 */
package com.mivorio.dev455392.app604548;

final class MetadataLoadCallback implements
		StreamMetadataFetcher.TrackLoadListener {
	final Audio438309 owner;
	final AudioItem forItem;

	MetadataLoadCallback(final Audio438309 ownerActivity, 
			final AudioItem item) {
		owner = ownerActivity;
		forItem = item;
	}
	
	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		owner.showTrackInfo(forItem, metadata);
	}
	
	@Override
	public final void onMetadataError(String sourceUrl, int errorCode) {
		// remember the failing URL only for these error codes
		if(errorCode == StreamMetadataFetcher.NOT_A_STATUS_LINE ||
				errorCode == StreamMetadataFetcher.NO_STATUS_PAGE)
			owner.lastBadHtmlUrl = sourceUrl;
	}
}
