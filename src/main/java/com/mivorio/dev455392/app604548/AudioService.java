package com.mivorio.dev455392.app604548;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    /** Called by a playlist manager on its worker thread after a playlist file was read. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager with the original playlist once its expansion is built. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
