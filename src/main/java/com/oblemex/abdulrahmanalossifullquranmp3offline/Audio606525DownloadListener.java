/*
 * Callback for one stream-metadata download in Audio606525. It keeps the item the download was
 * started for, so the result is shown for that item, and it lets only two failure codes update
 * lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606525DownloadListener implements MetadataTask.DownloadCallback {
    final Audio606525 audio;
        final AudioItem item;

        Audio606525DownloadListener(Audio606525 audio, AudioItem item) {
            this.audio = audio;
        this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo result) {
            // Hands the result and the item captured at construction to Audio606525.
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String message, int httpResponseStatus) {
            // Only statuses -3 and -1 record the message. All other failures are ignored.
            switch (httpResponseStatus) {
            case -3:
            case -1:
                // The newest message replaces any stored before.
                audio.lastBadHtml = message;
                break;
            }
        }

    }
