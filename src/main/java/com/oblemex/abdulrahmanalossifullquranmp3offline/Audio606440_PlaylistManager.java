/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can query progress through
 * readStatus and the is… helpers without holding this service. The playlist being worked on lives
 * in a static field that outlives the service: loading or expanding sets it, and expanding or
 * saving reads it. Cancel requests bypass the queue in onStartCommand and raise flags that the
 * worker checks after each long step.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in a background thread and reports the
 * results through local broadcasts.
 */
public class Audio606440_PlaylistManager extends IntentService {

    /**
     * Prefix for every ACTION_ and BROADCAST_ string, so receivers must register for the full
     * prefixed value; the EXTRA_ keys use a different prefix without the Audio606440 part.
     */
    public static String getActionPrefix() {
        return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.";
    }

    /** intent actions */

    private static final String ACTION_LOAD =
            Audio606440_PlaylistManager.getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
            Audio606440_PlaylistManager.getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
            Audio606440_PlaylistManager.getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            Audio606440_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /** intent data */

    static final String EXTRA_FILENAME =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";

    /**
     * Boolean read only by EXPAND; with EXTRA_FILENAME it makes the worker save the expanded
     * playlist straight after broadcasting it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; the 24-hour default
     * applies only when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The four resource-id extras default to 0 when missing and are passed unchanged to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries PlaylistStatus.name(), which receivers can turn back into the enum with valueOf.
     */
    static final String EXTRA_STATUS =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";

    /** defaults */

    private static final long DEFAULT_MAX_AGE_MILLISECS =
            86400000; // 86400000 = 24 hours in millisecs

    /** name of the SharedPreferences that hold the status */

    private static final String PREFS_NAME =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager";

    /** static data (broadcasts) */

    private static final String BROADCAST_PLAYLIST_LOADED =
            Audio606440_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audio606440_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            Audio606440_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            Audio606440_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            Audio606440_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /** main */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * and the task fields below are volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the last load or save, so cancel requests and onDestroy can reach the
     * running task.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and keeps its value after the
     * service stops; broadcastPlaylist and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status rather than the field, so it answers from any component even when
     * no instance of this service exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = Audio606440_PlaylistManager.readStatus(context);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio606440_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = Audio606440_PlaylistManager.readStatus(context);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    /** getter and setter for the current playlist */

    static Playlist getCurrentPlaylist() {
        return Audio606440_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio606440_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * constructors
     */

    public Audio606440_PlaylistManager() {
        super("Audio606440_PlaylistManager");
    }

    /**
     * lifecycle and listeners
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager; onCreate runs before any intent is
        // delivered, so it is set by the time the worker uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio606440_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                // cancel current work safely
                if (this.loader != null) {
                    // A loader is cancelled by writing its state directly, which loadPlaylist then
                    // sees through isCancelled.
                    this.loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The intent is still queued, including CANCEL, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio606440_PlaylistManager.ACTION_LOAD.equals(action)) {

                // Persisted before reading the extras, so isLoadingOrExpanding reports true for
                // the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio606440_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        Audio606440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio606440_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the request with ERROR_LOADING; for null,
                // broadcastError adds no filename extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // All three flags must be clear; an expander left from an earlier EXPAND in
                    // this instance also counts.
                    if (!this.cancelled
                            && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        // broadcast the playlist in an intent if any (if not cancelled)
                        if (playlist != null) {
                            this.broadcastPlaylist(
                                    Audio606440_PlaylistManager.BROADCAST_PLAYLIST_LOADED, playlist, filename);
                        } else {
                            // broadcast that the playlist could not be loaded
                            Intent i = new Intent();
                            i.setAction(Audio606440_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Audio606440_PlaylistManager.EXTRA_STATUS, this.status.name());
                            i.putExtra(Audio606440_PlaylistManager.EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // broadcast that the loading was cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }

            } else if (Audio606440_PlaylistManager.ACTION_EXPAND.equals(action)) {

                // Expansion always works on the static current playlist; without one it fails at
                // once with ERROR_EXPANDING and no ids.
                this.setStatus(PlaylistStatus.EXPANDING);

                // the currently loaded playlist
                final Playlist playlist = Audio606440_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // The id is captured now so the broadcasts after expansion can name the source
                // playlist.
                final String playlistId = playlist.id;

                // resource ids of the arrays to expand the playlist from
                final int filesResId , titlesResId , descriptionsResId , trackTypesResId;
                filesResId = intent.getIntExtra(Audio606440_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(Audio606440_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(Audio606440_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(Audio606440_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                final String saveAfterFilename =
                        intent.getStringExtra(Audio606440_PlaylistManager.EXTRA_FILENAME);
                // Only an empty string turns saving off here; a null filename still leads to
                // savePlaylist, which then broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveAfterFilename) 
                        && intent.getBooleanExtra(Audio606440_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // Checked before reading any resources, so a cancel that arrived earlier skips the
                // work entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();

                    if (res != null) {
                        // expand the current playlist
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (this.expander != null) {
                            // load string arrays using given resource ids
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy the settings of the current playlist
                            this.expander.shuffleMode = playlist.shuffleMode;
                            this.expander.repeatMode = playlist.repeatMode;
                            this.expander.expansionMode = playlist.expansionMode;
                            this.expander.ownerClassName = playlist.ownerClassName;

                            // expand
                            newPlaylist = this.expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation wins over a result: even if build returned a playlist, it is
                // discarded and CANCELLED_EXPANDING is broadcast.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast; broadcastPlaylist then makes
                        // the expanded playlist the current one, so a later SAVE writes it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // broadcast the expanded playlist in an intent if any (if not cancelled)
                        if (newPlaylist != null) {
                            this.broadcastPlaylist(
                                    Audio606440_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, 
                                            newPlaylist, 
                                            null);
                        }

                        // Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, each
                        // with its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, saveAfterFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }

            } else if (Audio606440_PlaylistManager.ACTION_SAVE.equals(action)) {

                // Saves the static current playlist; a null playlist or missing filename makes
                // savePlaylist broadcast ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                // the currently loaded playlist
                final Playlist playlist = Audio606440_PlaylistManager.currentPlaylist;

                final String filename = intent.getStringExtra(Audio606440_PlaylistManager.EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);

            } else if (Audio606440_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The loader is left alone while SAVING so a save in progress is not marked cancelled when the
     * service is destroyed.
     */
    @Override
    public void onDestroy() {
        // cancel unsaved loading
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
        }

        // cancel expanding
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * new instances of tasks (IntentServices)
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; the max age of 0 turns off the staleness check, so a
        // file of any age is accepted.
        Intent intent =
                // ACTION_LOAD
                new Intent(Audio606440_PlaylistManager.ACTION_LOAD, null, context,
                        Audio606440_PlaylistManager.class);

        intent.putExtra(Audio606440_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio606440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * load and save
     */

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null on cancel, failure, staleness or exception, each having set its own status
        // or left LOADING; only a fresh load returns a playlist.
        Playlist newPlaylist = null;

        // A new loader per call, stored in the field by the assignment so cancel requests reach it
        // during load.
        if ((this.loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // load playlist from file
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Returning here leaves the status at LOADING, which is why the caller checks the
                // cancel flags again.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return newPlaylist;
                }

                // check if this playlist is stale
                long age;
                // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, above
                // maxAge, so the result is STALE; a timestamp in the future gives a negative age
                // and is also STALE.
                age = now - this.loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // convert the loaded data to a Playlist object
                newPlaylist = this.loader.toPlaylist(this);

                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only after the status is FRESH.
                AudioService.onPlaylistLoaded(newPlaylist);

            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Success returns early after the SAVED broadcast; every failed precondition or IOException
     * falls through to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because EXPAND also calls this method, moving the status from
            // EXPANDED to SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it and replaces any load loader in the field.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    // broadcast status that file was saved
                    Intent i = new Intent();
                    i.setAction(Audio606440_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio606440_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(i);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // broadcast status that file was not saved
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // write status to SharedPreferences
        SharedPreferences settings = this.getSharedPreferences(Audio606440_PlaylistManager.PREFS_NAME,
                MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Besides broadcasting, this sets the static current playlist; the intent carries only the id,
     * so receivers read the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylist(String broadcastAction, Playlist playlist, String filename) {
        // broadcast the playlist in an intent
        Intent i = new Intent();
        i.setAction(broadcastAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        Audio606440_PlaylistManager.currentPlaylist = playlist;

        if (filename != null) {
            i.putExtra(Audio606440_PlaylistManager.EXTRA_FILENAME, filename);
        }
        i.putExtra(Audio606440_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * The current status name tells receivers which failure or cancel occurred; null filename or
     * id arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast an error with the current status
        Intent i = new Intent();
        i.setAction(Audio606440_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio606440_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(Audio606440_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio606440_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * other utility methods
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status was ever written; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read status from SharedPreferences
        SharedPreferences settings =
                context.getSharedPreferences(Audio606440_PlaylistManager.PREFS_NAME,
                        MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            String s = settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());

            return PlaylistStatus.valueOf(s);
        }

        return status;
    }
}
