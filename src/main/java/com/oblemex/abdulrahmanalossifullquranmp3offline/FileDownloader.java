/*
 * Downloads one file per request over HTTP on the IntentService worker thread, writes it to a
 * local path and announces each step in a local broadcast whose action ends in the result name.
 * Requests run one at a time in arrival order. onStartCommand on the main thread notes a CANCEL
 * intent in the cancels map at once, and the worker checks that map before it connects and after
 * each read. Every broadcast carries all of the request's extras, so a receiver can tell which URI
 * and path it concerns.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the request's extras.
 * The CANCEL action stops a running or queued download of FROM_URI that was asked for before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancelled URIs with the TIMESTAMP of their cancel request.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here on the main thread, since the worker thread may be busy with that download.
        if (intent != null && "com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL without a TIMESTAMP is stamped with the current time, so it stops every
            // request for that URI made before now.
            cancels.put(intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI"),
                    intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // CANCEL intents still reach the worker queue, and onHandleIntent ignores them there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // A cancel applies to a request whose timestamp is not later than the cancel's. Example: a
        // download stamped 100 and a cancel stamped 150 give cancelled, while a new request
        // stamped 200 runs because 150 < 200. A request with no TIMESTAMP reads 0, so any recorded
        // cancel for its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(Intent request, String result, Intent extras) {
        // Result extras are added after the request's, so a result key replaces a request key of
        // the same name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request)
                .putExtras(extras));
    }

    private void sendError(Intent request, String message) {
        send(request, "ERROR", new Intent().putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_download_file, request.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI"), message)));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH"));
        // Checked before any network work, so a request cancelled while it waits in the queue
        // never connects.
        if (isCancelled(uri, timestamp)) {
            send(intent, "CANCELLED", new Intent());
            return;
        }
        send(intent, "DOWNLOADING", new Intent());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is an error, with a message such as "404 Not Found".
                sendError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "audio/mpeg; charset=x" becomes "audio/mpeg". If
            // there is no content type or no list, the download goes on.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(intent, type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that is reported as a
            // total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Starts at 0, so the first chunk is reported at once, since uptime already
                // exceeds 500 ms.
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped when a cancel is seen.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second.
                    if (SystemClock.uptimeMillis() - lastProgress >= 500) {
                        lastProgress = SystemClock.uptimeMillis();
                        send(intent, "PROGRESS", new Intent()
                                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PROGRESS_BYTES", done)
                                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                send(intent, "CANCELLED", new Intent());
            } else {
                send(intent, "DOWNLOADED", new Intent());
            }
        } catch (IOException e) {
            // Any I/O failure in connecting, reading or writing removes the partial file and
            // reports the exception text.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or media type.
                connection.disconnect();
            }
        }
    }
}
