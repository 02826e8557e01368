package com.mivorio.dev455392.app604548;

import android.os.AsyncTask;

/**
 * Base of the background loads behind the track info dialog (MetadataFetchTask, AssetInfoTask,
 * RemoteTrackInfoTask): the screen keeps the running one to cancel it. Results reach the
 * listeners in onPostExecute, on the main thread.
 */
public abstract class BaseLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
