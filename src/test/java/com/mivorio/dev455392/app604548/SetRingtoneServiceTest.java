/*
 * Runs SetRingtoneService as an IntentService with an item, an asset folder and a ringtone type,
 * and records the suffix of each local broadcast it answers with. A packaged asset must land in
 * the media store as a notification sound with the asset's exact bytes. A downloaded remote track
 * must be copied from the audio cache registered with AudioCacheService. A live stream or a
 * missing asset must answer ERROR and add no media rows.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started with the extras the audio screens' row menu sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extra keys and the broadcast actions.
     */
    private static final String P = "com.mivorio.dev455392.app604548.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, so toString gives e.g. "[RINGTONE_SET]".
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // JUnit makes a new instance per test, so answers starts empty and this receiver sees only
        // that test's broadcasts through its own list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio433447/playlist_1");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent on the test thread; idling the main looper then
        // delivers the answer broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPackagedToneBecomesTheDefaultNotificationSound() throws Exception {
        setSound(new AudioItem("tone_c.wav", "Tone C", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET]", answers.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        Cursor row = context.getContentResolver().query(sound, null, null, null, null);
        row.moveToFirst();
        // The new row sits in the "Notifications" bucket and is flagged as a notification sound
        // only, not a ringtone.
        assertEquals("Notifications", row.getString(row.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        row.close();
        // ISO-8859-1 maps every byte to one char, so comparing the strings compares the raw bytes
        // of the WAV file.
        assertEquals(
                new String(Playlist.readAll(context.getAssets().open("Audio433447/playlist_1/tone_c.wav")), "ISO-8859-1"),
                new String(Playlist.readAll(context.getContentResolver().openInputStream(sound)), "ISO-8859-1"));
    }

    @Test
    public void aDownloadedTrackIsCopiedFromTheSharedAudioCache() throws Exception {
        String url = "http://music.invalid/song.mp3";
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // The cache marks the URL as downloaded to song.mp3, and the file is then written at the
        // path the cache reports for it.
        cache.setFileName(url, "song.mp3");
        cache.setDownloaded(url, true);
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("ID3 song".getBytes("UTF-8"));
        out.close();
        // The service finds the cache under this name; the finally clears the registration even if
        // setSound throws, so no other test sees it.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            setSound(new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        assertEquals("[RINGTONE_SET]", answers.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone's content must equal the bytes written into the cache file.
        assertEquals("ID3 song",
                new String(Playlist.readAll(context.getContentResolver().openInputStream(sound)), "UTF-8"));
    }

    @Test
    public void aLiveStreamOrAMissingFileAnswersError() {
        setSound(new AudioItem("http://stream.invalid/live", "Live", "", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR, ERROR]", answers.toString());
        Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        // Neither failure may leave a row in the external audio table.
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
