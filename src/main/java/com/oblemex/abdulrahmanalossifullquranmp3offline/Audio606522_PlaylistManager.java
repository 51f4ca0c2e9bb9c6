/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus to shared
 * preferences, so other components can poll progress through readStatus and the is* helpers. A
 * load reads a file through Playlist.PlaylistLoader, checks its age and makes the result the
 * static current playlist. An expand builds a new playlist from string-array resources on top of
 * the current one and may chain a save, while a save writes the current playlist, so both need an
 * earlier load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand, before
 * queueing, by flagging the loader and expander the worker may be using.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread. Handles loading,
 * saving and expanding playlists (including notifying interested activities
 * about progress by broadcasting {@link android.content.Intent Intent}s).
 */

public class Audio606522_PlaylistManager extends IntentService {
    /**
     * Loader from the most recent load or save, kept in a field so onStartCommand and onDestroy on
     * the main thread can mark it cancelled while the worker thread uses it; volatile makes that
     * write visible across threads.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander from the most recent expand request, shared with the main thread for the same
     * reason as storage.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared afterwards, so any later load or expand
     * handled by this same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value written by updateStatus; broadcastError and onDestroy read
     * it instead of going back to preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate, which the platform runs before any intent arrives, so the handlers can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any single service instance and is shared with callers; load and
     * expand replace it, save and expand read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Playlists will be considered fresh if they are not older than this many milliseconds.
      */
    private static final long MAX_AGE_FRESH = 24 * 60 * 60 * 1000;

    /**
     * Request actions are private, so callers can start the service only with intents built inside
     * this class, such as createLoadIntent.
     */
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * action to notify when a playlist has been loaded
     *
     * notifies about a playlist loaded from disk
     */
    public static final String ACTION_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * action to notify when a playlist has been saved
     *
     * notifies about a playlist saved to disk
     */
    public static final String ACTION_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * action to notify when a playlist has been expanded
     *
     * notifies about a playlist storing its expanded version in memory
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * action to notify about an error during playlist load, save or expand
     *
     * the point of failure along with additional information is available
     */
    public static final String ACTION_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * action to notify when a playlist could not be loaded from disk
     *
     * no playlist file could be loaded for the given file path.
     * "extra.FILENAME" holds the filename used for the loading attempt.
     * "extra.STATUS" holds the name of the PlaylistStatus at the
     * point of failure.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PREFS_PREFIX =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFS_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS =
        EXTRA_PREFS_PREFIX + ".extra.STATUS";
    /**
     * The four resource-ID extras name the string arrays an expand request reads; each defaults to
     * 0 when missing.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFS_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFS_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * when the PlaylistManager broadcasts a status-related message, this
     * constant holds the identifier of the {@link Playlist} it is associated with.
     */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFS_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * when the PlaylistManager is started to load a playlist from disk, the intent
     * used to start it contains this key and a "long" value indicating how old
     * (at max) a cached copy may be before it is considered stale. Defaults to
     * {@link Audio606522_PlaylistManager#MAX_AGE_FRESH}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFS_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Name of the SharedPreferences file holding the status; readStatus must use the same name to
     * see what updateStatus writes.
     */
    private static final String STATUS_PREFS_PREFIX =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager";
    private static final String STATUS_KEY =
        "STATUS";

    public Audio606522_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio606522_PlaylistManager");
        storage = null;
        expander = null;
        cancelled = false;
        // UNKNOWN is held only in memory here; preferences keep the previous value until the first
        // updateStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // the service should load the playlist with the given filename from disk
        Intent intent = new Intent(Audio606522_PlaylistManager.ACTION_LOAD, null,
            ctx, Audio606522_PlaylistManager.class);
        intent.putExtra(Audio606522_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(Audio606522_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field is set first and the preference is written with commit(), which blocks the worker
     * thread until it is stored, so a reader calling readStatus afterwards sees the new value.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_PREFIX, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus parsed = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_PREFIX, MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains(STATUS_KEY)) {
                String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                parsed = PlaylistStatus.valueOf(statusName);
            }
        }

        return parsed;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read preferences on each call, so they reflect progress made by the worker
     * thread at that moment.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * The status extra carries whatever updateStatus set just before, so each caller updates the
     * status first; null filename or id extras are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default of one day applies; a value of 0 or less
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio606522_PlaylistManager.MAX_AGE_FRESH);

                if (null != filename && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // still runs to the end of the loader but its result is dropped.
                    if (cancelled ||
                        (null != this.storage && this.storage.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means loadPlaylist has already set STALE, NOT_FOUND or
                        // ERROR_LOADING, or the loader failed and the status is still LOADING;
                        // EXTRA_STATUS tells receivers which.
                        if (null != result) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the newly loaded playlist.
                            setCurrentPlaylist(result);

                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(loadIntent);
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(errorIntent);
                        }
                    }

                } else {
                    // missing or empty filename
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist unexpanded = getCurrentPlaylist();
                if (null != unexpanded) {
                    final String unexpandedId = unexpanded.id;

                    // All four IDs go straight to getStringArray, which throws
                    // Resources.NotFoundException for an ID that names no resource, such as the
                    // default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag plus a non-empty filename; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(Audio606522_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // Early exit before any resources are read; return skips the rest of the
                    // branch.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {
                        if (null != unexpanded) {
                            Resources res = getResources();
                            if (null != res) {
                                // The new expander goes into the field before expanding, so a
                                // cancel arriving during the work can reach it; author, category,
                                // description and artwork are copied over from the current
                                // playlist.
                                this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                                if (null != this.expander) {
                                    // read resources and expand
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);

                                    expander.author = unexpanded.author;
                                    expander.category = unexpanded.category;

                                    expander.description = unexpanded.description;
                                    expander.artwork = unexpanded.artwork;

                                    // The four arrays are passed in order, and build() yields the
                                    // expanded playlist.
                                    expanded = this.expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancellation during the work is reported
                    // as CANCELLED_EXPANDING and any playlist already built is dropped.
                    if (null != this.expander && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else {
                        if (null != expanded) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the current playlist is replaced and
                            // before receivers are notified.
                            AudioService.onPlaylistExpanded(expanded);

                            if (null != expanded) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(expanded);

                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcaster.sendBroadcast(expandIntent);
                            }
                            // The save runs after the expanded broadcast and moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not
                            // remain the final status.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedId);
                        }
                    }
                } else {
                    // Reached when no playlist has been loaded or set, since there is nothing to
                    // expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final Playlist playlist = getCurrentPlaylist();
                // savePlaylist itself handles a null playlist or filename by reporting
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // Starts true and is cleared only after a successful save, so a null playlist, a null or
        // empty filename or an IOException all end in ERROR_SAVING plus an error broadcast.
        boolean error = true;

        if (null != playlist && null != filename && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // Kept in the shared field; onDestroy leaves this loader alone while the status is
            // SAVING, so a save in progress is not cancelled by destruction.
            storage = new Playlist.PlaylistLoader(playlist);

            if (null != storage) {
                try {
                    storage.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    error = false;

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed; only a fresh load returns a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();
        if (null != storage) {
            try {
                // Taken before loading, so time spent reading the file is not counted toward its
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // fileAge is 90,000,000, which is over the limit, so the status becomes STALE
                    // and null is returned.
                    long fileAge = now - storage.timestamp;

                    if (maxAge > 0) {
                        // the fresh check is enabled if the maximum age is nonzero.

                        if (fileAge < 0 || fileAge > maxAge) {
                            // no time travellers allowed and the file needs to be younger than maxAge
                            updateStatus(PlaylistStatus.STALE);

                            return null;
                        }
                    }

                    // The status becomes FRESH and AudioService is told before onHandleIntent
                    // stores the result as current and broadcasts it.
                    result = storage.toPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != storage) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through cancel(); stopSelf then ends the service, which leads to
                    // onDestroy.
                    storage.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }
                if (null != expander) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled on destroy unless a save is under way; a
        // pending or running expander is always cancelled.
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (null != storage && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
