/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the job chosen by the intent action. Each job records its progress as a PlaylistStatus, both in
 * a volatile field and in private shared preferences, so the static readStatus helpers can report
 * it to other components without binding to the service. Results go out as local broadcasts
 * (loaded, not loaded, expanded, saved or error). The latest playlist sits in a static field that
 * a successful load or expand sets and that expand and save read. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it reaches a job that is already running instead of
 * waiting in the queue behind it.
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

public class Audio606492_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.";
    /**
     * Name of the preferences file that holds the single "STATUS" key, written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager";

	private static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String LOAD_ACTION = PACKAGE_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PACKAGE_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PACKAGE_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PACKAGE_PREFIX + "action.CANCEL";

    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently created loader, from either loadPlaylist or savePlaylist, so that
     * cancel handling and onDestroy can reach the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND on the
     * same service instance reports a cancellation.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio606492_PlaylistManager() {
        super("Audio606492_PlaylistManager");
    }

    public static String getPrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. An intent without this
     * extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio606492_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value is an enum name() written
     * by setStatus, which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus rslt = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            rslt = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return rslt;
    }

    /**
     * These predicates read the persisted status, so they reflect the last step written even after
     * the service instance has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        boolean rslt = false;

        status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            rslt = true;
        }

        return rslt;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        boolean rslt = false;

        status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            rslt = true;
        }

        return rslt;
    }

    @Override
    public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field belongs to savePlaylist and is left untouched. In any
        // other state, a pending or running load is marked cancelled. A pending or running
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources = null;
        String action;
        String filename;
        String playlistId;
        Intent loadedIntent = null;
        Intent expandedIntent = null;
        Playlist expandedPlaylist = null;

        if (intent != null) {
            action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is 60000 * 60 * 24 = 86,400,000 ms, one day. It applies only when
                // the extra is absent.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 60000 * 60 * 24);

                // A null or empty filename fails at once with ERROR_LOADING. A null filename
                // leaves the error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The result is reported only if no cancel is visible through the flag, the
                    // loader or the expander. Otherwise the outcome is CANCELLED_LOADING, even
                    // when a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Report the loaded playlist
                                loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Kept as the current playlist so that a later EXPAND or SAVE
                                // works on it.
                                setCurrentPlaylist(playlist);

                                loadedIntent.putExtra(FILENAME_EXTRA, filename);
                                loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // Playlist not loaded - report the status
                            loadedIntent = new Intent();
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. If the loader failed without throwing, it is still
                            // LOADING, because loadPlaylist sets no status in that case.
                            loadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedIntent.putExtra(STATUS_EXTRA, status.name());
                            loadedIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each missing id defaults to 0. The four ids name parallel string arrays that
                    // are passed together to expand.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descrsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag to be true and the filename not to be the empty
                    // string. A null filename passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // The cancel flag is checked before any resources are read, so a CANCEL seen
                    // before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            resources = getResources();
                        }

                        if (resources != null) {
                            // The expander takes the id and name here. Folder, author, category
                            // and artwork are copied from the current playlist before expand runs,
                            // so the built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.path = playlist.folder;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }

                    // A CANCEL that arrives while expand runs is picked up here.
                    if (expander == null || !expander.isCancelled()) {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is handed the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                // Report the expanded playlist
                                expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the loaded playlist, so a later SAVE writes the
                                // expanded version.
                                setCurrentPlaylist(expandedPlaylist);

                                expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error. The status moves from
                            // EXPANDED to SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(FILENAME_EXTRA);

                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader that does the writing. Success sets SAVED and broadcasts
     * the filename. A null playlist, an empty or null filename, or an IOException all fall through
     * to ERROR_SAVING. Replacing the loader field here is why onDestroy leaves the loader alone
     * while SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent savedIntent;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(savedIntent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Age is measured from the time taken just before loading. For example, with maxAge 86,400,000
     * and a file timestamp 90,000,000 ms before now, the playlist is STALE and null is returned. A
     * max age of 0 or less accepts any age. A timestamp later than now gives a negative age, which
     * is rejected unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;

                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist, never a stale one.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor e = statusPrefs.edit();

            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra is the current status name, which lets receivers tell the kind of failure
     * apart. A filename or playlist id is added only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
