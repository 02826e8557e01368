package com.mivorio.dev455392.app604548;

import android.widget.Toast;

final class Audio438442$19 implements Runnable {
    final Audio438442 owner;

    Audio438442$19(Audio438442 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, so it does not stay on screen behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
