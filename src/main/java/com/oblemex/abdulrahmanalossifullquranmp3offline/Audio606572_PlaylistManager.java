/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a saved file through Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from four string-array resources through Playlist.PlaylistExpander and can
 * chain into a save, and SAVE writes the current playlist. Each step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so static helpers such as isLoading can read
 * progress from other components. CANCEL is intercepted in onStartCommand on the main thread, so
 * it can interrupt work already running.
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
 * The service holds no playlist of its own between intents except the static currentPlaylist,
 * which persists across service instances for as long as the process lives.
 */
public class Audio606572_PlaylistManager extends IntentService
{
    // Static
    private static final String ACTION_LOAD = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.action.LOAD";
    /**
     * Each action and broadcast name starts with the string returned by getActionPrefix.
     */
    private static final String ACTION_SAVE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for cancellations and failures; receivers read the cause from EXTRA_STATUS, not from
     * the action.
     */
    private static final String ACTION_ERROR = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.broadcast.ERROR";

    /**
     * Read only by LOAD; a value of 0 or less disables the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
    /**
     * The four resource-ID extras name string arrays for EXPAND and default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager";
    /**
     * Holds the PlaylistStatus enum constant name, so readStatus can rebuild the value with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";


    // Dynamic
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL intent; once set, it affects every later LOAD and EXPAND handled by
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus, so broadcasts and onDestroy can read it without
     * going through SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced after a successful load or expansion, or through setCurrentPlaylist; SAVE and
     * EXPAND both read it.
     */
    private static Playlist currentPlaylist;

    public Audio606572_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio606572_PlaylistManager");
    }

    /**
     * Creates an intent for triggering the loading of a playlist file
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Binding the intent to this class makes startService deliver it here, where
        // onHandleIntent matches on ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio606572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 disables the age check, so files loaded through this factory are accepted
        // at any age rather than under the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a saved playlist
     *
     * @param filename Name of the file that contains the saved playlist
     * @param maxAgeMillis Maximum age of the saved playlist; 0 or less accepts any age
     * @return The loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // A fresh loader per call means a later CANCEL signals the loader for this load and not an
        // earlier one.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistFile != null)
        {
            try
            {
                long now = System.currentTimeMillis();

                // Read the saved playlist file
                playlistFile.load(this, filename);

                // On cancellation or failure the method returns null without changing the status,
                // so it stays LOADING until onHandleIntent reports the outcome.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // Loading was cancelled or did not succeed
                    return playlist;
                }

                // Age of the file: with now at 1,000,000 and a timestamp of 900,000, lastUpdated
                // is 100,000 ms, well under the one-day limit of 86,400,000, so the playlist
                // counts as fresh.
                long lastUpdated = now - playlistFile.timestamp;

                // A negative age means the timestamp lies in the future and is also treated as
                // stale; a stale file yields null and is never handed to AudioService.
                if (maxAgeMillis > 0
                        && (lastUpdated < 0 || lastUpdated > maxAgeMillis))
                {
                    // Saved playlist is too old
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // AudioService receives the playlist before onHandleIntent broadcasts success.
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Set the current playlist for use by the service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other I/O errors, so the NOT_LOADED broadcast
                // can report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status value.
     *
     * @param context The current application context
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null && settings.contains(PREFS_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored text is not an enum constant
            // name; the default argument is used only when the key is absent, and the contains
            // check has already ruled that out.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // Matches the start of every ACTION_ constant, and PREFS_NAME followed by a dot; the
        // EXTRA_ keys use a shorter prefix and do not match it.
        return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606572.PlaylistManager.";
    }

    /**
     * Keeps a copy of the current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio606572_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Stores playlist to the system's storage facility
     *
     * @param filename Name of the file to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename all take the else branch, which
        // reports ERROR_SAVING.
        if ((playlist != null && filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field lets onDestroy see the save in progress; it skips cancelling
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (null != playlistFile)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Report success
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Success is broadcast only after save returns without an IOException and the
                    // status is SAVED.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The filename is passed through, so receivers can tell which save failed.
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the playlist manager's status
     *
     * @param status New status value
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, so a broadcast sent right after this call carries the new
        // status even if the preference write fails.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());

                // Commit the edits
                editor.commit();
            }
        }
    }

    /**
     * The second argument travels as EXTRA_PLAYLIST_ID; null arguments are left out of the intent
     * rather than sent as null extras.
     */
    private void broadcastError(String filename, String learningPathId)
    {
        // Report failure
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Relies on setStatus having been called first, since this reads the current field value.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (null != learningPathId)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, learningPathId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it works from any component and not only from the running
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is either loading or expanding, false otherwise
     *
     * @param context The current application context
     * @return True if the playlist is either loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
        // during an expansion.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is either being saved or expanded, false otherwise
     *
     * @param context The current application context
     * @return True if the playlist is either being saved or expanded, false otherwise
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Used to send the local result broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we are not in the process of saving the playlist, cancel any
        // playlist I/O in progress when the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            // Setting the loader state is the cancel signal the loader checks; load then returns
            // with isCancelled true.
            playlistFile.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }

        // A playlist tree is in the process of being expanded
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
        {
            // The expander is cancelled regardless of status, since an expansion cannot be resumed
            // after the service stops.
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the worker thread; intents are handled one at a time, in the order they were
            // queued.
            final String action = intent.getAction();

            /*
             * Load the playlist specified by the intent.
             */
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (null != filename && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Report failure to the activity
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader reported failure without an
                        // exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // Report success
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            /*
             * Expands the current playlist with the track arrays named by the intent
             */
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever the last load, expansion or setCurrentPlaylist left
                // behind; with none, it fails with ERROR_EXPANDING and no playlist ID.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null)
                {
                    String learningPathId = playlist.id;
                    Playlist resultPlaylist = null;
                    // A missing extra leaves 0, which is not a valid resource ID; getStringArray
                    // then throws Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag set still
                    // enables saving, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this intent was handled stops the expansion before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new expander keeps the source playlist's id and name, so
                            // EXPANDED and error broadcasts carry the same ID as the playlist they
                            // came from.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);

                            if (playlistBuilder != null)
                            {
                                String[] filesArray = resources.getStringArray(filesId);
                                String[] titlesArray = resources.getStringArray(titlesId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesId);

                                // Metadata is copied before expand runs, so build produces a
                                // playlist that keeps the source's category, description, author
                                // and artwork.
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.artwork = playlist.artwork;

                                // Expand the tree of playlists
                                resultPlaylist = playlistBuilder.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked first; if cancelled, the result is not handed on,
                    // stored or saved.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, learningPathId);
                    }
                    else if (resultPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(resultPlaylist);

                        // Report success
                        if (resultPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast, so receivers see the
                        // expansion and then a separate SAVED or ERROR broadcast.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, learningPathId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            /*
             * Saves a playlist to the system's storage facility
             */
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist, so a SAVE queued behind a LOAD or EXPAND writes the
                // result of that earlier intent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel the loading or expanding process
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so this path can
            // interrupt a LOAD or EXPAND already running on the worker thread.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                {
                    // Signal the file I/O to stop
                    playlistFile.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }

                if (playlistBuilder != null)
                {
                    // Signal the expansion to stop
                    playlistBuilder.cancel();
                }

                // stopSelf without a start ID stops the service once the current onHandleIntent
                // returns, and onDestroy then cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
