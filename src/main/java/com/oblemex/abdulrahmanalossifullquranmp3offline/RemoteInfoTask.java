/*
 * Runs a MediaMetadataRetriever against the first URL given, on the AsyncTask background thread,
 * and builds a TrackInfo from it. The result, or null when the source could not be read, reaches
 * the listener on the main thread.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws when the file can't be reached or read
            return null;
        }
        finally {
            try {
                // Released in finally so the retriever is freed on success and on failure;
                // TrackInfo has already copied its strings out.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
