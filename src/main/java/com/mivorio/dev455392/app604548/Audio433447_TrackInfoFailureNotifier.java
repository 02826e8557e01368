/*
 * Ends an Audio433447 track-info request that has no result without opening the info dialog; the
 * message is the unable_to_get_track_info string, and no fetch state is touched.
 */
package com.mivorio.dev455392.app604548;

import android.widget.Toast;

final class Audio433447_TrackInfoFailureNotifier implements Runnable {
    final Audio433447 owner;

    Audio433447_TrackInfoFailureNotifier(Audio433447 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the getting-track-info dialog first, then shows a long toast.
        owner.removeDialog(Audio433447.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
