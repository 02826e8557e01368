/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track
 * and sound type from the intent. addSound picks the public folder and fills the MediaStore row,
 * openTrack chooses where the bytes come from, and copy writes them out whole. The content URI
 * that addSound returns becomes the system default for that type, and the outcome goes back to the
 * sender as a local broadcast.
 */
package com.mivorio.dev455392.app604548;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound. The track (an asset in
 * the playlist's folder, a downloaded file of the audio cache, or a file) is copied into the
 * external Ringtones, Notifications or Alarms folder and added to MediaStore, then set through
 * RingtoneManager. Answers with the local broadcast RINGTONE_SET, or ERROR for a live stream or a
 * track that cannot be copied.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev455392.app604548.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /** The cache file that the audio screens switch AudioCacheService to. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra the sound becomes the ringtone; any type other than notification or
        // alarm is also stored in the Ringtones folder (see addSound).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item, an item without uri and a live stream all end in BROADCAST_ERROR without
        // touching storage, because set stays false.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type,
                        addSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
                set = true;
            } catch (IOException e) {
                // Only IOException is caught here: a failed copy or a refused MediaStore insert
                // turns into BROADCAST_ERROR, while other exceptions leave the worker uncaught.
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A broadcast only matches filters that list all of its categories, so the receivers'
        // IntentFilter must include CATEGORY_DEFAULT as well.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the sound type's folder and returns its new MediaStore entry. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types choose their own folders; every other type, TYPE_RINGTONE
        // included, falls through to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last path segment of the track's uri as its file name, e.g.
        // tone_a.wav, and that name's extension decides the MIME type below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // A name without a known extension falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one flag is true; for any other type all three
        // are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The source is opened before either branch so that the finally below closes it on every
        // path, a refused insert included.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore places the file in the folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                copy(in, resolver.openOutputStream(sound));
                return sound;
            }
            // Before Android 10 the file is written straight into the public folder, and
            // MediaStore is then pointed at its path through the DATA column.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the folder if it is absent; if the file still cannot be created,
            // FileOutputStream throws FileNotFoundException, which is an IOException.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // An earlier row for the same path is removed first, so setting the same track twice
            // leaves one MediaStore entry and not two.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    /** An asset of the playlist's folder, the downloaded file of the screens' shared cache, or a file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder, e.g. folder Audio433447/playlist_1
            // and uri tone_a.wav open Audio433447/playlist_1/tone_a.wav; a null or empty folder
            // opens the uri as the whole asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Only the shared cache file is consulted; when getCache gives null or the item is not
        // cached, the track is read from its uri instead.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        Uri uri = Uri.parse(item.uri);
        // A uri without a scheme is treated as a plain file path; one with a scheme is opened
        // through the ContentResolver.
        return uri.getScheme() == null ? new FileInputStream(item.uri) : getContentResolver().openInputStream(uri);
    }

    /**
     * Writes the byte array that Playlist.readAll returns for the input in one call, and closes
     * the output even when reading or writing throws; the input is closed by the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            out.write(Playlist.readAll(in));
        } finally {
            out.close();
        }
    }
}
