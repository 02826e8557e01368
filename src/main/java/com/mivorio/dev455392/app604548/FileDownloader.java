/*
 * An IntentService that downloads one URI per queued intent to a file and reports each stage as a
 * local broadcast carrying the request intent's extras. onHandleIntent validates the extras and
 * calls downloadFile, which resolves the destination, holds a Wi-Fi lock, sends DOWNLOADING and
 * passes a ProgressTracker to UrlDownloader.download. CANCELLED, DOWNLOADED or ERROR follows.
 * Cancel intents are acted on in onStartCommand on the main thread while the worker may be
 * mid-download, so both share the volatile cancelled, sourceUri and timestamp fields and the
 * current tracker.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set in onCreate; every broadcast here goes through this local manager, so only receivers in
	 * the app's own process get them.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Set by a matching cancel or by onDestroy and checked after downloadFile returns; nothing
	 * here resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * URI and timestamp of the request being handled, written on the worker thread and read by
	 * onStartCommand to decide whether a cancel applies.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;

	/**
	 * Replaced for each download and kept in a field so the cancel path and onDestroy can set its
	 * flag.
	 */
	ProgressTracker tracker;

	/**
	 * Returns the destination file on success, or at once if it exists and overwrite is off.
	 * Returns null if either argument is null or after an IOException, once ERROR has been
	 * broadcast.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwriteDestination, final Intent originalIntent) {
		if ((fromUri != null) && (toPath != null)) {
			File	destFile = new File(toPath);

			// A directory path gets a file name guessed from the URI, so a URI whose path ends in
			// b.zip with toPath /sdcard/dl gives /sdcard/dl/b.zip.
			if (destFile.isDirectory()) {
				String	filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				destFile = new File(destFile, filename);
			}

			// An existing file is returned without a download, and onHandleIntent still reports it
			// as DOWNLOADED.
			if (!overwriteDestination && destFile.exists())
				return destFile;

			WifiManager						wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock	wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in the finally block frees it
					// however often it was acquired.
					wifiLock.setReferenceCounted(false);

					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				try {
					final String	filePath = destFile.getAbsolutePath();

					Intent	broadcastIntent = new Intent();
					broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Copying the request's extras lets receivers match each broadcast to the
					// request that caused it.
					if (originalIntent != null)
						broadcastIntent.putExtras(originalIntent.getExtras());
					broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, filePath);
					broadcaster.sendBroadcast(broadcastIntent);

					tracker = new ProgressTracker(fromUri, new Intent(originalIntent));
					UrlDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, tracker);
					return destFile;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), originalIntent);
				}
			} finally {
				if (wifiLock != null) {
					// The isHeld check covers an acquire that failed above.
					if (wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}

		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		Intent	broadcastIntent = new Intent();
		broadcastIntent.setAction(FileDownloader.BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String errorMsg, final Intent originalIntent) {
		Intent	broadcastIntent = new Intent();
		broadcastIntent.setAction(FileDownloader.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMsg);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receives callbacks from UrlDownloader, turning each progress report into a PROGRESS
	 * broadcast and answering whether to stop.
	 */
	final class ProgressTracker implements UrlDownloader.DownloadListener2 {
		ProgressTracker(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Written from the main thread by a cancel or onDestroy while the worker reads it in
		 * onProgress.
		 */
		volatile boolean	cancelled;

		private long		totalBytes;
		private String	fromUri;
		private Intent	originalIntent;

		@Override
		public final int getChunkSize() {
			// For a 100 MB total, 5% is 5 MB, which is used; for 10 MB, 5% is 512 KB, so 2 MB is
			// used; before setTotalBytes the total is 0, giving 2 MB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);		// Return 5% chunks, but limited to minimum 2MB chunks
		}

		@Override
		public final boolean onProgress(long bytes) {
			// Once cancelled no more progress is broadcast, and true is returned to UrlDownloader.
			if (!cancelled) {
				Intent	broadcastIntent = new Intent();
				broadcastIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					broadcastIntent.putExtras(originalIntent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcaster.sendBroadcast(broadcastIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a download still running on the worker thread, through both the service field and
		// the current tracker.
		cancelled = true;
		if (tracker != null)
			tracker.cancelled = true;

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; queued here, it starts no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Published before the download starts so a cancel arriving meanwhile can be matched
		// against it.
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String								toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String								acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String>	unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean											overwriteDestination = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The ERROR broadcast here may carry a null URI.
		if ((sourceUri == null) || (toPath == null)) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File	destFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteDestination, intent);

		// Checked before the result, so a cancelled request gets CANCELLED and never DOWNLOADED,
		// even if a file was returned.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}

		// Null means ERROR was already broadcast by downloadFile or the file name could not be
		// guessed.
		if (destFile != null) {
			final String	fromUri = sourceUri;
			final String	filePath = destFile.getAbsolutePath();

			Intent	broadcastIntent = new Intent();
			broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, filePath);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String	action = intent.getAction();

			if ((action != null) && action.equals(FileDownloader.ACTION_CANCEL)) {
				final String	fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long		intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean				timestampCheck = true;

				// With a cancel stamped 100 and a running request stamped 200 the cancel is
				// ignored; a zero on either side always passes.
				if ((intentTimestamp != 0) && (timestamp != 0) && (intentTimestamp < timestamp))
					timestampCheck = false;		// If both intent timestamp and latest timestamp known, but intent timestamp older, ignore message

				// An empty fromUri matches nothing, while a null one cancels regardless of
				// timestamp.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(sourceUri) && timestampCheck)) {
					// Either fromUri not specified (which means cancel whatever is running), or specified fromUri matches currently running one
					cancelled = true;
					if (tracker != null)
						tracker.cancelled = true;
					// CANCELLED carries the running request's URI, not the cancel intent's, before
					// the service stops itself.
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}

		// The cancel intent is still queued here, which is why onHandleIntent skips ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * All extra, action and broadcast names are prefixed with the package name to keep them
	 * distinct from other apps' names.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev455392.app604548";

	public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
	public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";

	public static final String ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
}
