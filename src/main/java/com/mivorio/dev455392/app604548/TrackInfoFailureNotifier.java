/*
 * Closes dialog 3 on Audio438309 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev455392.app604548;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
	final Audio438309 owner;
	
	TrackInfoFailureNotifier(final Audio438309 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
