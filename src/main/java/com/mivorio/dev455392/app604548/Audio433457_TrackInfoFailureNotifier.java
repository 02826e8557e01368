/*
 * Ends an Audio433457 track-info request that yielded nothing, without opening the info dialog and
 * without touching the owner's fetch state.
 */
package com.mivorio.dev455392.app604548;

import android.widget.Toast;

final class Audio433457_TrackInfoFailureNotifier implements Runnable {
    final Audio433457 owner;

    Audio433457_TrackInfoFailureNotifier(Audio433457 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog first, then shows a long toast.
        owner.removeDialog(Audio433457.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
