/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step also records a PlaylistStatus in
 * shared preferences so other components can poll it through readStatus and the is… helpers. A
 * LOAD keeps its result in the static currentPlaylist. An EXPAND builds a new playlist from that
 * playlist plus four resource string arrays and may save it, and a SAVE writes currentPlaylist to
 * a file. A CANCEL is caught in onStartCommand on the main thread, which flags cancelRequested and
 * cancels the loader or expander held in the volatile fields; the worker checks these flags once
 * its current step returns.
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
 * An {@link IntentService} subclass for handling asynchronous audio file operations in a service to
 * maintain a background thread.
 *
 * Requests for Playlist operations are handled by
 * {@link #onHandleIntent} in a queue and its work
 * is done there.
 * <p/>
 * Because it's an IntentService, it's a single thread so that means we don't need to worry about
 * multi-threading and concurrency issues.
 * <p/>
 * Besides loading and saving a {@link Playlist}, the service can expand the current
 * {@link Playlist} into a new one built from the file, title, description and track type
 * string arrays given as resource ids.
 *
 */
public class Audio606606_PlaylistManager extends IntentService {
    // extras for intent actions
    public static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. Zero or a negative value turns the age check off.
     * createLoadIntent always puts 0, while onHandleIntent falls back to 24 hours when the extra
     * is missing.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays. onHandleIntent reads each with a default of 0 when it is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    // preference keys
    public static final String PREF_STATUS = "STATUS";
    //Intent actions
    public static final String ACTION_LOAD = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand; in onHandleIntent it does nothing.
     */
    public static final String ACTION_CANCEL = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.CANCEL";
    //Action broadcasts
    public static final String PLAYLIST_BASE_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager";
    /**
     * Every broadcast has CATEGORY_DEFAULT. LOADED carries the filename and the loaded playlist
     * id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name at the time of the failure and the requested filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the current status name, plus the filename and playlist id only when they are
     * non-null.
     */
    public static final String BROADCAST_ERROR = PLAYLIST_BASE_NAME + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives a single service instance. It is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    //Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save. It is volatile because onStartCommand and onDestroy, on the
     * main thread, may cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast path depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;
    //Track if a cancel was requested for the intent service so can bail out in a tight loop
    private volatile boolean cancelRequested;

    public Audio606606_PlaylistManager()
    {
        super("Audio606606_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with the given parameters.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio606606_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist reuse the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; then it sets FRESH and
     * notifies AudioService. It returns null for a stale, missing or unreadable file, leaving
     * STALE, NOT_FOUND or ERROR_LOADING. When the loader reports cancelled or failed, this method
     * sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // mark this loader cancelled.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null)
        {
            try
            {
                // Taken before loading, so the file age is measured from the start of the request,
                // not from when reading ends.
                final long startTime = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
                {
                    // Can either request a specific age limit of a cache file in
                    // milliseconds, or disable the feature by communicating
                    // a zero-second max age and always re-use the cache file.
                    boolean useCache = true;
                    // For example, with startTime 5,000, timestamp 1,000 and maxAgeMillis 3,000,
                    // fileAge is 4,000 and the file counts as STALE. A negative age, from a
                    // timestamp later than startTime, also counts as stale.
                    long fileAge = startTime - playlistIo.timestamp;
                    if (maxAgeMillis > 0)
                    {
                        if ((fileAge < 0) || (fileAge > maxAgeMillis))
                        {
                            useCache = false;
                        }
                    }
                    if (useCache)
                    {
                        playlist = playlistIo.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass of it; a missing file is
                // reported as NOT_FOUND rather than as a load error.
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
     * Reads the same preferences file and key that setStatus writes. It gives UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_BASE_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    public static String getPrefix()
    {
        return PLAYLIST_BASE_NAME + ".";
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE request will work from.
     */
    static void setCurrentPlaylist(Playlist previousPlaylist)
    {
        Audio606606_PlaylistManager.currentPlaylist = previousPlaylist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast;
     * the error omits the filename extra when it is null. Otherwise the status goes SAVING, then
     * SAVED with BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING. onDestroy checks that status and does
            // not cancel a loader that is saving.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null)
            {
                try
                {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field and the stored preference together. commit() writes
     * synchronously, so readStatus called from elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_BASE_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so every caller calls setStatus first to
     * report the right state.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any component with
     * a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any request is handled, since every result is sent through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader whose status is SAVING is left alone. Only a pending or running load or
        // expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistIo != null))
        {
            if (playlistIo.isPending() || playlistIo.isRunning())
            {
                // Marks the loader cancelled by setting its state field directly, so isCancelled()
                // reports it.
                playlistIo.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. It applies only when the extra is
                // absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // && binds tighter than ||, so this is true when a cancel was flagged, or the
                    // loader is cancelled, or the expander field holds a cancelled expander.
                    if (cancelRequested
                            || (playlistIo != null)
                            && (playlistIo.isCancelled())
                            || (expander != null)
                            && (expander.isCancelled()))
                    {
                        //Was cancelled during loading so need to abort.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; on any
                            // failure it keeps its previous value.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        // The playlist couldn't be loaded, so report it together
                        // with the current status.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                        // without throwing.
                        broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    // A null or empty filename ends the request without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so the whole expansion works from one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist != null)
                {
                    String previousPlaylistId = previousPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveNewPlaylist = false;
                    // A null filename also passes this test, because "".equals(null) is false. The
                    // save flag is then read, and savePlaylist reports ERROR_SAVING for the null
                    // name.
                    if (!"".equals(filename))
                    {
                        saveNewPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }


                    Playlist newPlaylist = null;
                    // A cancel flagged before any expansion work starts ends the request here,
                    // reporting the previous playlist id.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else if (previousPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The expander takes the previous playlist's id and name, so the
                            // expanded playlist keeps that identity.
                            expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResId);

                                // Metadata is carried over from the previous playlist before
                                // expand() so the new playlist keeps the same author, description,
                                // category and artwork.
                                expander.author = previousPlaylist.author;
                                expander.description = previousPlaylist.description;
                                expander.category = previousPlaylist.category;
                                expander.artwork = previousPlaylist.artwork;

                                // expand() fills the expander from the four arrays and returns a
                                // builder; build() produces the new playlist.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand() returns, because onStartCommand can cancel the
                    // expander from the main thread while it runs.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        //Was cancelled so need to abort.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs within this same request, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveNewPlaylist)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                } else
                {
                    // Expanding needs an existing playlist; with none loaded or set, the error has
                    // no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is done in onStartCommand.
            }
        }
    }

    // A CANCEL action is handled here, before it reaches the worker queue, so running work is stopped right away.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so it can set the flags while the worker thread is still busy
        // with an earlier request.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelRequested = true;
            if (playlistIo != null)
            {
                playlistIo.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and so reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
