/*
 * Runs StreamMetadataFetcher.fetch on the first URI off the main thread and reports to the
 * listener on the main thread. A null result counts as a failure and passes on the fetcher's
 * errorCode.
 */
package com.mivorio.dev455392.app604548;

/**
 * Fetches a live stream's server status in the background. On failure the listener first hears
 * onMetadataError, then onMetadataLoaded(StreamMetadata.empty()) so the dialog moves on.
 */
public class MetadataFetchTask extends BaseLoadTask<String, StreamMetadata> {
	private final StreamMetadataFetcher.TrackLoadListener listener;
	private final StreamMetadataFetcher fetcher = new StreamMetadataFetcher();
	private String streamUri;

	public MetadataFetchTask(StreamMetadataFetcher.TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		// Only uris[0] is used. The URI is kept in a field so that onPostExecute can name it in
		// the error.
		streamUri = uris[0];
		return fetcher.fetch(streamUri);
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if(metadata == null)
			listener.onMetadataError(streamUri, fetcher.errorCode);
		listener.onMetadataLoaded(metadata != null ? metadata : StreamMetadata.empty());
	}
}
