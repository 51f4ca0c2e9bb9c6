/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, opens the track with openTrack, writes it with
 * saveToMediaStore and sets the returned URI as the default for that type. Every failure ends in
 * broadcastError with a message that names the sound type, and the input stream is closed on every
 * path.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
    Copies a playlist track (an asset, or the cached file of a remote track) to shared storage,
    adds it to the media store and makes it the ringtone, notification or alarm sound. The result
    goes out as a local RINGTONE_SET or ERROR broadcast.
*/

public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions are built from this prefix, so senders and receivers must
     * use the same full strings.
     */
    private static final String PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent_) {
        // With no intent there is nothing to set, so nothing is broadcast either.
        if (intent_ == null) {
            return;
        }
        AudioItem item = intent_.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent_.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm is named
        // and stored as a ringtone too.
        int type = intent_.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);

        // Checked before opening anything so a live stream gets its own message; a null item goes
        // on and fails in openTrack with the file-not-found message.
        if (item != null && item.type.isLiveStream()) {
            broadcastError(type, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        InputStream in = null;
        try {
            in = openTrack(item, folder);
            Uri uri = saveToMediaStore(in, item, type);
            // A SecurityException here, such as from lacking permission to change system settings,
            // is caught below and sent as the general error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type));
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own message.
            broadcastError(type, getString(R.string.unable_to_set_file_not_found, typeName));
        }
        catch (IOException | SecurityException e) {
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName));
        }
        finally {
            // Runs after success and after every caught error; close ignores a null stream, as
            // when openTrack threw.
            close(in);
        }
    }

    /**
     * An asset lies at folder + "/" + uri (at uri with no folder); a remote track must be in the
     * audio cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item == null) {
            throw new FileNotFoundException();
        }
        if (item.isAsset()) {
            // E.g. folder "audio" and uri "001.mp3" open "audio/001.mp3"; a null or empty folder
            // opens "001.mp3".
            return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
        }
        // Only a cached copy can be used; with none, the uri becomes the exception message and the
        // user gets the file-not-found text.
        String path = AudioCacheService.getCachedPath(item.uri);
        if (path == null) {
            throw new FileNotFoundException(item.uri);
        }
        return new FileInputStream(path);
    }

    /**
     * Writes the track to the Ringtones, Notifications or Alarms folder, in place of an earlier
     * copy of the same name, and returns its media store URI.
     */
    private Uri saveToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // The last path segment, e.g. "001.mp3", serves as display name, file name and lookup key,
        // so the same track always maps to the same media store row.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type comes from the extension; when it is unknown, audio/mpeg is stored
        // instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A track with no title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the chosen type, and the entry is
        // marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table;
        File file = null;
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file, and this app finds only the files
            // that it added itself.
            table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // The trailing slash must be the same here and in the selection below, or a later call
            // would not find this row and would add a second one.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[] {name, directory + "/"};
        }
        else {
            // Before Q the app writes the file itself, so the public folder is made first; mkdirs
            // does nothing when it already exists.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // DATA ties the row to the file path, and the lookup below matches on it.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] {file.getAbsolutePath()};
        }
        Uri uri = null;
        // Looks for an earlier row of the same name and place; updating it keeps one entry per
        // track however often it is set.
        Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
        }
        else {
            uri = resolver.insert(table, values);
        }
        // insert can return null; this is raised as an IOException, so the user gets the general
        // error.
        if (uri == null) {
            throw new IOException("Not added to the media store: " + name);
        }
        // "wt" opens the media store file for writing and truncates it, as FileOutputStream does
        // with a plain file, so a longer earlier copy leaves no tail.
        OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(uri, "wt");
        try {
            // Written only after the row exists, since on Q the media store creates the file that
            // openOutputStream opens.
            copy(in, out);
        }
        finally {
            close(out);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB blocks, so the track is never held in memory whole.
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Swallows the IOException from close so it cannot replace the exception already being handled
     * in a caller's finally.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message goes under an extra key without PREFIX, while the type uses the prefixed key, as
     * the success broadcast does.
     */
    private void broadcastError(int type, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE", message));
    }
}
