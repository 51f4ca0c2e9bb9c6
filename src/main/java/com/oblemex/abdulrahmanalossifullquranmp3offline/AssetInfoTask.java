/*
 * Reads tags from one asset: doInBackground fills a TrackInfo from the descriptor, and
 * onPostExecute passes that TrackInfo, or null on failure, to the listener.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, from the descriptor that
 * AssetManager.openFd gave; the task closes it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; the offset and length pick the asset out of the packed file
            // that the descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws when the file is no audio it can read
            return null;
        }
        finally {
            // Runs on every path, so the retriever and the descriptor are freed whether a
            // TrackInfo or null is returned; a close failure is only logged.
            try {
                retriever.release();
                files[0].close();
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
