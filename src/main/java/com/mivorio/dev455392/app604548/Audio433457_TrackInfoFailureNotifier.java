package com.mivorio.dev455392.app604548;

import android.widget.Toast;

final class Audio433457_TrackInfoFailureNotifier implements Runnable {
    final Audio433457 owner;

    Audio433457_TrackInfoFailureNotifier(Audio433457 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 first, then shows a long toast (1 is Toast.LENGTH_LONG).
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
