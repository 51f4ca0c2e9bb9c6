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
 * Handles one intent at a time on the IntentService worker thread. The current status is also
 * written to shared preferences, so other components can read it through the static getters
 * without binding. A cancel request is acted on in onStartCommand, which runs on the main thread
 * and does not wait behind queued work.
 */
public class Audio606589_PlaylistManager extends IntentService {

    // Load a playlist.
    private static final String ACTION_LOAD =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.LOAD";

    // Expand a playlist.
    private static final String ACTION_EXPAND =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.EXPAND";

    // Save a playlist
    private static final String ACTION_SAVE =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.SAVE";

    // Cancel loading/expanding playlist.
    private static final String ACTION_CANCEL =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.CANCEL";

    // Intent value for the file path to a local playlist to load or to save to.
    private static final String EXTRA_FILENAME =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";

    // Max age value for a loaded playlist. After this, the loaded playlist is considered stale.
    private static final String EXTRA_MAX_AGE__MILLISECS =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent value for the ID of the playlist needing expanding or saving.
    private static final String EXTRA_PLAYLIST_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    // Intent value for the string array resource with the track file names for expanding.
    private static final String EXTRA_FILES_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";

    // Intent value for the string array resource with the track titles for expanding.
    private static final String EXTRA_TITLES_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";

    // Intent value for the string array resource with the track descriptions for expanding.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Intent value for the string array resource with the track types for expanding.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent extra for the status of the playlist for the playlist being loaded/expanded/saved.
    private static final String EXTRA_STATUS =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";

    // Intent value for whether to save the playlist after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast when a playlist has been loaded.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast when a playlist could not be loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when a playlist has been expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast when saving playlist has been completed.
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast when error occured loading/saving playlist.
    public static final String BROADCAST_ERROR =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.ERROR";

    // Name of the shared preferences holding the service status.
    private static final String PREFS_NAME =
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager";

    // constants for local preference values
    private static final String PREF_STATUS =
            "STATUS";

    // Status of operation currently being performed by service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Object to load a playlist from a local file.
    private volatile Playlist.PlaylistLoader loader;

    // Object to expand a playlist into a full playlist.
    private volatile Playlist.PlaylistExpander expander;

    // Broadcaster for notifying listeners that playlist loading/expanding finished/failed.
    private LocalBroadcastManager broadcaster;

    // Store loaded playlist so it can be expanded later.
    private static Playlist loadedPlaylist;

    // Whether service was signalled to cancel expanding/saving/loading.
    private volatile boolean cancelled;

    public Audio606589_PlaylistManager() {
        super("Audio606589_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads a playlist file from local storage.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio606589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
        // falls back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE__MILLISECS, (long) 0); // always use version on local device
        return intent;
    }

    /**
     * Loads a playlist from local storage; it is stored in static field 'loadedPlaylist' by
     * {@link #onHandleIntent(android.content.Intent)} for future actions.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured against when loading began. Example:
                // loader.timestamp two hours old, maxAge 86400000 gives age 7200000, which counts
                // as fresh.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load sets no status here and returns null. The status
                // stays at whatever the caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timestamp - loader.timestamp;
                    // A negative age means a timestamp in the future, which counts as stale unless
                    // maxAge <= 0 turns the check off.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the stored status of playlist loading/expanding/saving.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // shared prefs is thread-safe
        SharedPreferences preferences =
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, so renaming constants affects stored values.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        // Keeps everything up to and including the dot before "action.", giving the shared prefix
        // of all action strings in this class.
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf(".action.") + 1);
    }

    /**
     * Static, so the value outlives this service instance and is shared with any caller.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist file to a location on local storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // broadcastError drops a null filename extra, so rejecting a null filename here still
        // broadcasts cleanly.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // update service status
        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field. onDestroy checks for the SAVING status so it does not cancel
        // this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // Status is persisted before the broadcast, so listeners that call getStatus see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                // broadcast a notice to listeners that saving finished
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Skips the error reporting below. That code is reached only when save throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update playlist expanding status so UI can be updated accordingly.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance. The preference copy serves readers in other components.
        this.status = status;

        // shared prefs is thread-safe
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Notify UI callers that error occured playlist loading/expanding/saving.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current field value, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the currently loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Is playlist currently expanding?
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is service currently loading/expanding a playlist?
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as both loading and saving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is service currently saving or expanding a playlist?
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so every broadcast has a broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // update service status
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 ms. It applies only when the extra is absent.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE__MILLISECS, 86400000L); // one day

                // Must have a valid filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist into an object from local storage file
                Playlist playlist = loadPlaylist(filename, maxAge);

                // check if load playlist was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Covers a cancel flag set by onStartCommand as well as a loader or expander
                    // cancelled directly.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // broadcast a notice to listeners that loading finished
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers can fetch it with getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // broadcast a notice to listeners that playlist was not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING when
                    // the loader was cancelled or failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // update service status
                setStatus(PlaylistStatus.EXPANDING);

                // grab resource values from intent describing the playlist content
                Playlist playlist = loadedPlaylist;
                // Expanding requires an earlier successful load or setLoadedPlaylist.
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand playlist into an object
                    Playlist playlistExpanded = null;
                    // Checks only for a cancel that arrived before expanding started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // get resources holding the playlist content arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            // create an expander for the loaded playlist
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {

                                // get array of playlist content details
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // pass loaded playlist details to expanded playlist
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;

                                // expand playlist into an object from arrays of raw strings
                                playlistExpanded = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // check if expanding playlist was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Catches a cancel that arrived while expand was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // broadcast a notice to listeners that expanding finished
                    if (playlistExpanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist, so a later ACTION_SAVE writes the expanded
                        // version.
                        loadedPlaylist = playlistExpanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, and the status moves on from EXPANDED
                        // to SAVING.
                        savePlaylist(playlistExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // update service status
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds when this intent is handled.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread straight away, so work already running on the worker
                // thread sees the flag.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy repeats the loader and expander cancellation.
                stopSelf();
            }
        }

        // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
