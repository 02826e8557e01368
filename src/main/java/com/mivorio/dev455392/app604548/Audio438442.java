/*
 * Activity for one playlist screen and its track details. Playlist traffic goes through
 * Audio438442_PlaylistManager: a load request in onStart, an expand request when the load fails,
 * and a save after a load, with replies arriving as local broadcasts while the activity is
 * started. For track details the chosen item waits in pendingItem until dialog 3 is prepared,
 * which starts a fetch suited to the item; the nested callbacks fill the package-private trackInfo
 * fields and swap dialog 3 for dialog 2. Those fields, the dialog-2 flag, its scroll offset and
 * lastBadHtmlUrl survive a recreation through the saved state.
 */
package com.mivorio.dev455392.app604548;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the playlist of screen 438442. On start Audio438442_PlaylistManager loads it from its file;
 * when the file is missing or stale it is expanded from the R.array.Audio438442_track_* arrays, and
 * either way saved after. A row's context menu offers the track info: dialog 3 while it is fetched
 * (MetadataLoadCallback, TrackInfoCallback, TrackInfoFallback, TrackInfoFailureNotifier below),
 * then dialog 2 (title, artist, album, year, stream status, description).
 */
public class Audio438442 extends MivorioActivity implements PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * One file name serves loading, expanding and saving, so what is saved is what the next load
     * reads.
     */
    private static final String FILENAME = "Audio438442_playlist.json";

    /**
     * Static: all instances of this screen share one checker, which isParentReachable uses.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Built during construction on the main thread; posts to it run there after the current call
     * returns, which the dialog switches rely on.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the receiver delivers a playlist; onStart keeps requesting a load while it is
     * null.
     */
    private Playlist playlist;
    private RecyclerView playlistView;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The content view of dialog 2, inflated anew each time that dialog is created; null before
     * the first.
     */
    private View trackInfoView;
    /**
     * Scroll offset applied when dialog 2 is filled: the saved one after a recreation, 0 after a
     * fresh fetch.
     */
    int trackInfoScrollY;
    /**
     * Written by the nested callbacks, read by onPrepareDialog(2) and kept across recreation; a
     * null or empty value hides its row, and an empty title shows track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or a cancel;
     * onPrepareDialog(2) fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The item picked from the context menu, waiting for dialog 3 to be prepared; it is not saved,
     * so it is null after a recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so cancelling dialog 3 can stop it; cleared once a result or
     * fallback arrives.
     */
    BaseLoadTask currentTask;
    /** The live-stream URI whose server had no status page: the next request skips the fetch. */
    volatile String lastBadHtmlUrl;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio438442_activity_title);
        playlistView = findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        // No playlist yet: the adapter is filled when the receiver calls setPlaylist.
        playlistView.setAdapter(new PlaylistAdapter(this, null, this, null, R.layout.audio_list_row_audio438442));
        // Only present after a recreation; the keys match those in onSaveInstanceState, and a
        // missing scroll offset reads as 0.
        if (savedState != null) {
            lastBadHtmlUrl = savedState.getString("LastBad7Html");
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Action, broadcast and extra names come from the manager's constants, so both sides use
        // the same strings.
        IntentFilter intentFilter = new IntentFilter(Audio438442_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intentFilter.addAction(Audio438442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intentFilter.addAction(Audio438442_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        // Registered on each start and unregistered in onStop, so broadcasts sent while stopped
        // are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);
        // A playlist younger than a day is loaded; the receiver expands an older or missing one.
        if (playlist == null) {
            // Each start repeats this until a playlist is shown, which also recovers a reply
            // missed while stopped.
            Intent intent = new Intent(Audio438442_PlaylistManager.ACTION_LOAD, null, this, Audio438442_PlaylistManager.class);
            intent.putExtra(Audio438442_PlaylistManager.EXTRA_FILENAME, FILENAME);
            // One day, 86,400,000 ms, is the greatest file age that is still loaded.
            intent.putExtra(Audio438442_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; a new receiver is created for each start.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view, so it is saved only while dialog 2 exists and is
        // showing.
        if (showingTrackInfo && trackInfoView != null)
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoView.getScrollY());
        // These are saved whether or not dialog 2 is open, so a restored dialog can be refilled.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    private void expandPlaylist() {
        // The builder has this class's name and a playlist path but no tracks; the tracks come
        // from the arrays named below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this, getClass().getName(), "Audio438442/playlist_6");
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The manager expands the playlist it holds, so it is handed over before the intent.
        Audio438442_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audio438442_PlaylistManager.ACTION_EXPAND, null, this, Audio438442_PlaylistManager.class);
        // Resource ids, not contents, go in the intent; the manager resolves the four arrays
        // itself.
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio438442_track_files);
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio438442_track_titles);
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio438442_track_descriptions);
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio438442_track_types);
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_FILENAME, FILENAME);
        // The manager writes the expanded playlist to FILENAME, so the receiver does not save it
        // again.
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void savePlaylist() {
        // Writes the manager's current playlist to FILENAME; sent after each PLAYLIST_LOADED.
        Intent intent = new Intent(Audio438442_PlaylistManager.ACTION_SAVE, null, this, Audio438442_PlaylistManager.class);
        intent.putExtra(Audio438442_PlaylistManager.EXTRA_FILENAME, FILENAME);
        startService(intent);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A position without an item leaves the menu empty, so no info entry appears.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 tags the entry and the item id is the row position; choosing row 2 gives id
            // 2, which onContextItemSelected turns back into the item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups, or a row whose item is no longer in the playlist, go to the default
        // handling.
        if (item.getGroupId() != 6 || playlist.getItem(item.getItemId()) == null)
            return super.onContextItemSelected(item);
        // Preparing dialog 3 starts the fetch for this item.
        pendingItem = playlist.getItem(item.getItemId());
        // pendingItem is set before this call because onPrepareDialog(3), run by showDialog, reads
        // it.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: // Track information
            // Each creation inflates a new view and stores it for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // A cancel by back or an outside touch clears the flag just as the OK button does.
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            // As a managed dialog it is rebuilt by the activity after a recreation, and
            // onPrepareDialog refills it from the restored fields.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(closed).create();
        case 3: // Getting track information; cancelling it cancels the fetch
            // Indeterminate: no progress value is ever set on it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // When no fetch is recorded, the cancel leaves the state and the dialog
                    // registration as they are.
                    if (currentTask != null) {
                        // Cancel first, then forget the task and item, then drop dialog 3 so the
                        // next request creates it again.
                        currentTask.cancel(true);
                        clearTrackInfoState();
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each show of dialog 2 but fills it only while the flag is set and the view
        // exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                    && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolled once the texts are laid out, else the scroll is clamped to the old height.
            trackInfoView.post(new Runnable() {
                @Override
                public void run() {
                    // The saved offset after a recreation, 0 after a new fetch.
                    trackInfoView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Snapshot of the pending item; the callbacks clear the field later.
            AudioItem item = pendingItem;
            // Null after a recreation because pendingItem is not saved, so the toast path ends the
            // request; like the fallback it is posted, so dialog 3 is removed after showDialog(3)
            // returns.
            if (item == null) {
                handler.post(new TrackInfoFailureNotifier(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose server had no status page is shown without metadata.
                if (!item.uri.equals(lastBadHtmlUrl)) {
                    // If this fetch reports NOT_A_STATUS_LINE or NO_STATUS_PAGE, the URI is stored
                    // and the next request takes the branch below.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataLoadCallback(this, item));
                    currentTask = metadataTask;
                    metadataTask.execute(item.uri);
                } else {
                    // Shows the item with no stream status and without any fetch.
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, item));
                currentTask = assetTask;
                try {
                    // The asset path joins folder and URI with a slash: folder f and URI t.mp3
                    // give f/t.mp3. openFd throws IOException when the asset is missing or stored
                    // compressed.
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    // The task never started, so the state is cleared here and the item is shown
                    // without tags.
                    clearTrackInfoState();
                    handler.post(new TrackInfoFallback(this, item));
                }
            } else {
                // Items that are neither streams nor assets are fetched by URI.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoCallback(this, item));
                currentTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    /** Shows a row of dialog 2 (its heading, line and text) only when it has a text. */
    private void showInfoRow(int headingId, int lineId, int textId, String text) {
        // Null and empty both count as no text, and GONE frees the row's space.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Dialog 3 gives way to dialog 2 with the stream's status (none for StreamMetadata.empty()). */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared at once on the calling thread; the dialog work is posted, so
        // it also works when called from onPrepareDialog(3).
        clearTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // The platform line separator, a newline on Android.
                String lineSeparator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Identity compare: only the shared empty object skips the status. A stream titled
                // Jazz whose song title is Blue shows Jazz, a blank line, then Blue.
                if (metadata != StreamMetadata.empty()) {
                    if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    // Online when onlineStatus is not 0, else offline; then current with unique
                    // listeners, peak, maximum and bitrate, one per line.
                    trackInfoShoutcast = getString(metadata.onlineStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                    metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // A stream has no tags, so these rows are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new fetch opens at the top.
                refreshTrackInfoViews();
                showingTrackInfo = true;
                // Removing the old dialog makes showDialog create a new one with a new view.
                resetTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    // The steps of the track info helpers: drop the finished fetch, open the info scrolled to the
    // top, and build the info dialog afresh.
    void clearTrackInfoState() {
        // After this, cancelling dialog 3 has nothing to cancel.
        currentTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        // The next showDialog(2) then goes through onCreateDialog again.
        removeDialog(2);
    }

    @Override
    protected void setContentView() {
        // The layout has to contain R.id.recycler, which onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /** Shows the loaded or expanded playlist; a loaded one is saved again, a missing or stale one expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not loaded means missing or older than a day: an expansion is requested, and nothing
            // is shown until PLAYLIST_EXPANDED arrives.
            if (Audio438442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            // Loaded and expanded replies both read the manager's current playlist; a null one
            // leaves the list unchanged.
            Playlist loaded = Audio438442_PlaylistManager.getCurrentPlaylist();
            if (loaded == null)
                return;
            playlist = loaded;
            ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
            // Only a loaded playlist is saved here; an expanded one was already written by the
            // manager.
            if (Audio438442_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(intent.getAction()))
                savePlaylist();
        }
    }

    /**
     * Created in onPrepareDialog(3) for a live stream whose URI is not lastBadHtmlUrl; it holds
     * the activity and the item for as long as the fetch runs.
     */
    static final class MetadataLoadCallback implements StreamMetadataFetcher.TrackLoadListener {
        final Audio438442 owner;
        final AudioItem item;

        MetadataLoadCallback(Audio438442 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(StreamMetadata metadata) {
            // Success goes through showTrackInfo, which also clears pendingItem and currentTask.
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onMetadataError(String url, int errorCode) {
            // Only codes NOT_A_STATUS_LINE and NO_STATUS_PAGE keep the URL; all other errors are
            // dropped.
            if (errorCode == StreamMetadataFetcher.NOT_A_STATUS_LINE || errorCode == StreamMetadataFetcher.NO_STATUS_PAGE)
                owner.lastBadHtmlUrl = url;
        }
    }

    /**
     * Created in onPrepareDialog(3) for asset and remote items; AssetInfoTask delivers null when
     * the file's tags cannot be read.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio438442 owner;
        final AudioItem item;

        TrackInfoCallback(Audio438442 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.clearTrackInfoState();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                // The track's tags replace whatever an earlier request left in these fields.
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                // Blank fields when no info arrived, so values from a previously shown track never
                // remain.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // All fields are set first, because showDialog(2) builds the dialog from them.
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.resetTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    /**
     * Posted when openFd fails for an asset item, so the dialog switch runs after showDialog(3)
     * has returned.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio438442 owner;
        final AudioItem item;

        TrackInfoFallback(Audio438442 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same display path as the track info listener, but with no metadata: only title and
            // description are filled, the rest left blank.
            owner.removeDialog(3);
            owner.clearTrackInfoState();
            // The old dialog 2 is removed before the fields change; the new one is only built when
            // showDialog(2) runs below.
            owner.resetTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Fields must be set before showDialog(2) reads them.
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, as after a recreation, since
     * pendingItem is not saved.
     */
    static final class TrackInfoFailureNotifier implements Runnable {
        final Audio438442 owner;

        TrackInfoFailureNotifier(Audio438442 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed first, so it does not stay on screen behind the toast.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
