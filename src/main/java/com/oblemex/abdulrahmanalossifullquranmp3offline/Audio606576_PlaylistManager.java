/*
 * Runs playlist load, expand and save jobs on an Android IntentService worker thread, one queued
 * intent at a time, and reports each outcome through LocalBroadcastManager broadcasts.
 * onHandleIntent dispatches on the intent action: loading goes through a Playlist.PlaylistLoader,
 * expansion builds a playlist from four string-array resources with a Playlist.PlaylistExpander,
 * and saving writes a playlist back through a loader. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so static helpers such as isExpanding can query progress from
 * other components. A loaded or expanded playlist is kept in a static field that expand and save
 * read, and cancel requests are caught in onStartCommand.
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

public class Audio606576_PlaylistManager extends IntentService {

    public static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS"; // status in case PlaylistLoaded fails

    /**
     * Request actions start with the string returned by getActionPrefix, unlike the EXTRA_ keys
     * above, which lack the Audio606576 segment; LOAD, SAVE and EXPAND are private, so outside
     * this class a load intent can only be built through createLoadIntent.
     */
    private static final String ACTION_LOAD_FILE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.LOAD";

    private static final String ACTION_save_LIST = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.SAVE";

    private static final String ACTION_expand_LIST = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts sent back through the local broadcaster; ERROR and PLAYLIST_NOT_LOADED
     * carry EXTRA_STATUS with the status name at the time of sending.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_ERROR = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * loader and expander are assigned on the worker thread but read and cancelled from the main
     * thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset in this class, so once set, later loads and
     * expands handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Last value passed to setStatus; the broadcast methods copy its name into EXTRA_STATUS, so
     * status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio606576_PlaylistManager() {
        super("Audio606576_PlaylistManager");
    }

    /**
     * adds FILENAME, MAX_AGE_MILLISECS to intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // lacking this extra falls back to one day in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD_FILE, null, context,
                Audio606576_PlaylistManager.class);
        intent.putExtra(Audio606576_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio606576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action LOAD_FILE in the provided background thread with the
     * provided parameters.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from when the request started,
                // not from when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null here without changing the status, which stays LOADING;
                // onHandleIntent then decides between a cancellation error and a not-loaded
                // broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: now 100,000, loader.timestamp 40,000 gives age 60,000; with a max of
                // 50,000 the playlist is STALE and null is returned. A timestamp later than now
                // gives a negative age and is also stale, and a max of 0 or less never marks it
                // stale.
                final long age = now - loader.timestamp;
                if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.toPlaylist(this);
                // Only this path sets FRESH and notifies AudioService; every other path returns
                // null.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (final FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * reads status written by currently-running instance of PlaylistManager
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; the stored value is whatever setStatus
        // last wrote and stays after the service stops. A stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException. The
        // preferences name must match the one in setStatus.
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            final String value = settings.getString("STATUS", status.name());
            return PlaylistStatus.valueOf(value); // status from Prefs.STATUS
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every service instance and caller; the two broadcast methods set
     * it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio606576_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * saves playlist in background
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, with an error
        // broadcast carrying the filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the save starts keeps onDestroy from marking this loader cancelled
        // in the middle of writing.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intent);
            // Success returns here; the lines below run only after an IOException.
            return;
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so a readStatus made after setStatus
        // returns sees the new value.
        final SharedPreferences settings = getSharedPreferences(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Both extras are optional: null filename or playlist id is simply left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio606576_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio606576_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(Audio606576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Call this method to test if playlist is currently expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from any component
        // holding a ContextWrapper, even with no running service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Call this method to test if playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Call this method to test if playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so broadcaster is set
        // before the send methods use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is in progress; a running or
        // pending expansion is always cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent==null) { return; }

        final String action = intent.getAction();

        if (ACTION_LOAD_FILE.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Load playlist.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default used only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
            // day.
            final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked before the result, so a cancel wins even when a playlist
                // was loaded; expander may be one left from an earlier expand handled by this
                // instance.
                if (cancelled
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader was cancelled or failed without an
                    // exception.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // nothing could be loaded
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (Audio606576_PlaylistManager.ACTION_expand_LIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand playlist.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = playlist.id;
            final Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else {
                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four ids of existing string arrays.
                expandedPlaylist = expandPlaylist(playlist,
                		intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
            }
            // A cancel arriving during expansion is seen here through the expander, which
            // onStartCommand cancels directly.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                final String filename = intent
                        .getStringExtra(Audio606576_PlaylistManager.EXTRA_FILENAME);
                // A saved copy is written only when EXTRA_SAVE_AFTER_EXPANDING is true and the
                // filename is not empty; a missing filename is null, passes this check, and
                // savePlaylist then reports ERROR_SAVING. Saving replaces the EXPANDED status with
                // SAVING and then SAVED or ERROR_SAVING.
                final boolean save_list_Please = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (save_list_Please) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        }
        else if (Audio606576_PlaylistManager.ACTION_save_LIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist; a null one or a missing filename ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(Audio606576_PlaylistManager.EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // No work to be done.
        }
    }

    /**
     * Upon receiving a request to stop, cancel the running load and expand tasks.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while the worker may be busy with an earlier
        // intent, so cancelling the loader and expander here reaches a running job that the queued
        // CANCEL intent could not. The intent is still passed to super, where it is queued and
        // then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast PlaylistLoaded event.
     */
    private void broadcastPlaylistLoaded(final String filename,
            final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver that calls getCurrentPlaylist
        // gets this playlist.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast PlaylistExpanded event.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist replaces the current one before receivers are
        // told.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(broadcast);
    }

    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId,
    		final int descriptionsResId, final int trackTypesResId) {
        if (playlist == null) {
            return null;
        }

        final Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        // Stored in the field so onStartCommand and onDestroy can cancel the expansion while
        // expand is running.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander == null) {
            return null;
        }

        final String[] files = resources.getStringArray(filesResId);
        final String[] titles = resources.getStringArray(titlesResId);
        final String[] descriptions = resources.getStringArray(descriptionsResId);
        final String[] track_types = resources.getStringArray(trackTypesResId);
        // The expanded playlist keeps the source playlist's description, author, category and
        // artwork.
        expander.description = playlist.description;
        expander.author = playlist.author;
        expander.category = playlist.category;
        expander.artwork = playlist.artwork;
        return expander.expand(files, titles, descriptions, track_types).build();
    }
}
