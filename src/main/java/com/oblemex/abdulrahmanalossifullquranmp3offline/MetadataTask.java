/*
 * Fetches a stream server's status page in the background, splits its one line into six numbers
 * and a title, and hands a StreamInfo to the callback on the main thread. doInBackground records
 * the URL and an error code in fields, and onPostExecute reads them. A null result means failure
 * and is reported through onError, then onStreamInfo with an empty StreamInfo, so the caller
 * always gets exactly one onStreamInfo.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's metadata over HTTP. The plainest source of every field the dialog shows
 * is a SHOUTcast (v1) server's status page, /7.html on the stream's host and port, whose body is
 * one line: current listeners,stream status,peak listeners,max listeners,unique listeners,
 * bitrate,song title.
 */
final class MetadataTask extends TrackInfoTask<String, StreamInfo> {

    /** Called on the main thread. */
    interface DownloadCallback {
        /** The stream's metadata; StreamInfo.empty() after onError. */
        void onStreamInfo(StreamInfo info);

        /**
         * No metadata for the stream at url: error is -1 when its server could not be reached or
         * read, -3 when it sent no status page, else the HTTP status it answered with.
         */
        void onError(String url, int error);
    }

    private final DownloadCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute for the error report.
     */
    private String url;
    private int error;

    MetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the page only to a browser; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = connection.getResponseCode();
                return null;
            }
            StringBuilder page = new StringBuilder();
            // Lines are joined with no separator, because the data is expected on a single line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
            reader.close();
            // fromHtml strips the page's HTML tags. The limit of 7 keeps commas inside the song
            // title: "3,1,10,100,2,128,A, B" gives the title "A, B".
            String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
            if (fields.length < 7) {
                error = -3;
                return null;
            }
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e) {
            // A count that is not a number is treated like a short line: there is no usable status
            // page.
            error = -3;
            return null;
        }
        catch (IOException e) {
            // -1 means connecting or reading failed.
            error = -1;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onError(url, error);
            info = StreamInfo.empty();
        }
        callback.onStreamInfo(info);
    }
}
