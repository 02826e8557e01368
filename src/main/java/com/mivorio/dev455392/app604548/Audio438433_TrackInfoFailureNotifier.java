/*
 * Runnable that ends an Audio438433 track-info request that yielded nothing, using the
 * unable_to_get_track_info message; the owner's fetch state is left as it is.
 */
package com.mivorio.dev455392.app604548;

import android.widget.Toast;

final class Audio438433_TrackInfoFailureNotifier implements Runnable
{
    final Audio438433 owner;

     Audio438433_TrackInfoFailureNotifier(Audio438433 audioItemsActivity) 
    {
        owner = audioItemsActivity;
     }

    /**
     * Closes dialog 3 and shows a toast instead of the track info dialog.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
