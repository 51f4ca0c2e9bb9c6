/*
 * Holds one server snapshot that never changes: counts, status and bitrate as fields read
 * directly, the song title through getSongTitle. EMPTY is built once with zeros, and empty()
 * always returns that same instance, so an identity check tells the placeholder apart from a real
 * reading even when a server reports all zeros.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * A live stream's status as its server reports it (see MetadataTask). empty() is the one value
 * for "no metadata": screens compare with it by reference.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
