/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome by local broadcast and also writes a status name to shared
 * preferences, which the static query helpers read from other components. A load reads a stored
 * playlist and rejects it as stale past a maximum age. On success it tells AudioService and keeps
 * the playlist in a static field. An expand builds a new playlist from four string-array resources
 * plus that field's metadata, replaces the field and may save the result. A cancel is caught in
 * onStartCommand on the main thread and sets flags that the worker checks between steps.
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
 * IntentService queues requests and handles them one by one on a single worker thread, so a load,
 * an expand and a save never overlap. onStartCommand and onDestroy still run on the main thread,
 * which is why the fields they touch are volatile.
 */
public class Audio606478_PlaylistManager extends IntentService {
    public Audio606478_PlaylistManager() {
        super("Audio606478_PlaylistManager");
    }

    /**
     * onHandleIntent and onStartCommand only dispatch on exact matches of these action strings,
     * and receivers must register for the broadcast strings below.
     */
    private static final String ACTION_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are built from their own prefix, so senders and receivers must use these
     * constants rather than the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is kept under this preferences name rather than only in memory, so the static helpers
     * can read it from any component even when no service instance is alive.
     */
    private static final String PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is the input to both expand and save and is
     * replaced by each successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by a new loader for every load or save, so a cancel from onStartCommand or
     * onDestroy reaches the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so later requests handled by
     * the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Passes a maximum age of 0, which skips the staleness check in loadPlaylist, so a stored
     * playlist of any age is accepted. Without this extra, onHandleIntent would fall back to
     * 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio606478_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Returns the playlist only when it loads and is fresh; otherwise it returns null and status
     * tells why. A loader that reports cancelled or failed without throwing leaves status at
     * LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if(playlistStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                long timestamp = System.currentTimeMillis();

                playlistStore.load(this, fileName);

                if(!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // The age is measured against the timestamp field as filled in by load.
                    long age = timestamp - playlistStore.timestamp;

                    if0:
                    {
                        // A stored playlist older than maxAgeMillis is not used
                        if(maxAgeMillis > 0) {
                            // A negative age, meaning timestamp is in the future, counts as stale
                            // too. Example: with a limit of 86400000 and a save 25 hours old, age
                            // 90000000 is over the limit, so the result is STALE.
                            if(age < 0 || age > maxAgeMillis) {
                                setStatus(PlaylistStatus.STALE);
                                playlist = null;

                                break if0;
                            }
                        }

                        // Status becomes FRESH and AudioService is told before onHandleIntent
                        // sends the loaded broadcast.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if(prefs != null) {
            if(prefs.contains(STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    /**
     * Lets callers supply the playlist that a later SAVE or EXPAND request will act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * carrying the name when it is not null. Success gives SAVED and a saved broadcast carrying
     * the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistStore like a loader, but onDestroy leaves it alone while status is
            // SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if(playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                }
                catch(IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows. A
     * receiver calling getStatus then sees the same status the broadcast reports.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the field at send time, so every caller sets the status first.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static boolean isExpanding(final ContextWrapper context) {
        boolean expanding = false;

        if(getStatus(context) == PlaylistStatus.EXPANDING)
            expanding = true;

        return(expanding);
    }

    /**
     * True for both LOADING and EXPANDING; the labelled break only skips the second test once the
     * first has matched.
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = getStatus(context);

        if0:
        {
            if(status == PlaylistStatus.LOADING) {
                loading = true;

                break if0;
            }

            if(status == PlaylistStatus.EXPANDING)
                loading = true;
        }
        return(loading);
    }

    /**
     * True for SAVING or EXPANDING, checked the same way as isLoading.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);

        if0:
        {
            if(status == PlaylistStatus.SAVING) {
                saving = true;

                break if0;
            }

            if(status == PlaylistStatus.EXPANDING)
                saving = true;
        }
        return(saving);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every result path in onHandleIntent sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled, but while status is SAVING the store is not
        // touched and the save runs on.
        if(status != PlaylistStatus.SAVING) {
            if(playlistStore != null) {
                if(playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }
            }
        }

        if(playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds is the limit only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist;

                // break if0 ends the load handling. break if0_0 falls through to
                // CANCELLED_LOADING. Reaching the ERROR_LOADING step means fileName was null or
                // empty.
                if0:
                {
                    if0_0:
                    {
                        if(fileName != null) {
                            if(!"".equals(fileName)) {
                                playlist = loadPlaylist(fileName, maxAgeMillis);

                                // Checked after loading returns, so a cancel that arrives late
                                // still reports CANCELLED_LOADING and leaves currentPlaylist
                                // unchanged, even though loadPlaylist may already have set FRESH
                                // and told AudioService.
                                if(cancelled
                                           || (playlistStore != null && playlistStore.isCancelled())) {
                                    break if0_0;
                                }

                                // playlistExpander is only set by an earlier expand in this
                                // instance; a cancelled one also turns this load into a cancel.
                                if(playlistExpander != null) {
                                    if(playlistExpander.isCancelled())
                                        break if0_0;
                                }

                                if(playlist != null) {
                                    if(playlist != null) {
                                        Intent intent1 = new Intent();
                                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                        // Replaced before the broadcast, so a receiver calling
                                        // getCurrentPlaylist gets the new playlist.
                                        currentPlaylist = playlist;
                                        intent1.putExtra(EXTRA_FILENAME, fileName);
                                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcastManager.sendBroadcast(intent1);
                                    }
                                }
                                else {
                                    // Sent when loadPlaylist returned null without a cancel;
                                    // status then holds STALE, NOT_FOUND, ERROR_LOADING, or
                                    // LOADING if the loader failed without throwing.
                                    Intent intent1 = new Intent();
                                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent1.putExtra(EXTRA_STATUS, status.name());
                                    intent1.putExtra(EXTRA_FILENAME, fileName);
                                    broadcastManager.sendBroadcast(intent1);
                                }

                                break if0;
                            }
                        }

                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);

                        break if0;
                    }

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if(playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;

                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must send all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                               0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                             0);
                    String audioFile = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this test, so a save can still be asked for, and
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(audioFile)) {
                        if(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                  false)) {
                            saveAfterExpanding = true;
                        }
                    }
                    Playlist currentPlaylist_;

                    // A cancel that arrived before expanding began ends the request here, before
                    // any resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null) {
                        Resources resources = getResources();

                        if(resources != null) {
                            // Only the id and name go to the constructor; author, category,
                            // description and artwork are copied from the current playlist below,
                            // so the expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                             playlist.name);

                            if(playlistExpander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                currentPlaylist_ = playlistExpander
                                                                   .expand(files,
                                                                           titles,
                                                                           descriptions,
                                                                           trackTypes)
                                                                   .build();
                            }
                            else {
                                currentPlaylist_ = null;
                            }
                        }
                        else {
                            currentPlaylist_ = null;
                        }
                    }
                    else {
                        currentPlaylist_ = null;
                    }

                    // A cancel during expansion wins over any result, and the built playlist is
                    // thrown away.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order on success: AudioService is told, currentPlaylist is replaced, the
                    // expanded broadcast goes out, then the optional save runs. Its SAVED or
                    // ERROR_SAVING status overwrites EXPANDED.
                    if(currentPlaylist_ != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist_);

                        if(currentPlaylist_ != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = currentPlaylist_;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist_.id);
                            broadcastManager.sendBroadcast(intent1);
                        }

                        if(saveAfterExpanding)
                            savePlaylist(currentPlaylist_, audioFile);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no current playlist exists, so there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if(!ACTION_SAVE.equals(action)) {
                // Cancelling is handled in onStartCommand
                if(ACTION_CANCEL.equals(action)) {
                }
            }
            else {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
                // file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if(playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
