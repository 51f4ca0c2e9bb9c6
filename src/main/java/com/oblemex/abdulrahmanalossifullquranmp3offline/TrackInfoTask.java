package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.os.AsyncTask;

/**
 * A task that fetches what the track info dialog shows: MetadataTask for a live stream,
 * AssetInfoTask and RemoteInfoTask for a file's tags. A screen keeps the running one to cancel it
 * with the progress dialog; a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
