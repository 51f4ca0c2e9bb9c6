/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. Callers start the service with an action intent, and onHandleIntent
 * dispatches on that action on the service's worker thread. onStartCommand catches the cancel
 * action on arrival, so it can flag a job that is already running. Each step records a
 * PlaylistStatus through setStatus, which also persists it so other components can poll it with
 * readStatus and the static query helpers. The latest loaded or expanded playlist sits in a static
 * field that expansion and saving read and that the load and expand broadcasts replace.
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
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread, so the job fields below are volatile to let
 * both threads see the current loader, expander and cancel flag.
 */
public class Audio606541_PlaylistManager extends IntentService
{
    /**
     * Also prefixes every broadcast action sent below, and getActionPrefix exposes it so receivers
     * can build filters such as the prefix plus "broadcast.ERROR".
     */
    private static final String ACTION_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.";

    /**
     * Key, inside the PREFS_NAMESPACE preferences file, that holds the status enum's name().
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day
    
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    protected static final String PREFS_NAMESPACE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager";
    
    
    /**
     * Static, so the playlist stays available to later service instances in the same process after
     * this one is destroyed once its queue drains.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status; broadcastError and broadcastNotLoadedPlaylist read it
     * into EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reused by both loading and saving; savePlaylist replaces it with a loader wrapping the
     * playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by the cancel action on the main thread; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    
    public Audio606541_PlaylistManager()
    {
        // The name is used to name the worker thread.
        super(Audio606541_PlaylistManager.class.getSimpleName());
    }
    
    

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Needs the service context, so it is created here rather than in the constructor; every
        // broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Leaves the loader alone while saving, because the loader field then holds the save
        // loader, and marking it cancelled would affect the write in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && 
            ((loader.isPending()) || (loader.isRunning())))
        {
            loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            // Handled here rather than in onHandleIntent because queued intents wait for the
            // running job to finish; a cancel reaching the queue would come too late to stop it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The superclass queues the intent for onHandleIntent, so a cancel intent still arrives
        // there and falls into its empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An explicit 0 or a negative value disables the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist loadedPlaylist = null;
                
                // A missing or empty filename fails at once; with a null filename, the error
                // broadcast carries no EXTRA_FILENAME.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was returned.
                    if ((cancelled) || 
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result here means a stale, missing or unreadable file;
                        // loadPlaylist has already set the matching status, which the not-loaded
                        // broadcast reports.
                        if (loadedPlaylist != null)
                        {
                            broadcastLoadedPlaylist(loadedPlaylist, filename);
                        }
                        else
                        {
                            broadcastNotLoadedPlaylist(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Copies the static field once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through this expansion.
                Playlist originalPlaylist = currentPlaylist;
                
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    
                    // Absent ids default to 0, so callers must supply all four;
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expansion broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename)) && 
                                                 (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A cancel that arrived before expansion started ends the job here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    {    
                        if (originalPlaylist != null)
                        {
                            Resources resources = getResources();
                            
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    
                
                                    // The expanded playlist inherits the original's metadata; only
                                    // the track list comes from the resource arrays.
                                    expander.description = originalPlaylist.description;
                                    expander.category = originalPlaylist.category;
                                    expander.author = originalPlaylist.author;
                                    expander.artwork = originalPlaylist.artwork;
                                    
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // A cancel delivered through onStartCommand during expand() shows up here, and
                    // it takes priority over any result that was built.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Runs before the broadcast, which replaces currentPlaylist with the
                        // expanded one; this call receives the expanded playlist directly.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        broadcastExpandedPlaylist(expandedPlaylist);
                        
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // currentPlaylist may be null, or the filename missing; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough; every other path returns null with the status set to say why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // Taken before load() so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if ((loader.isCancelled()) || (loader.hasFailed()))
                {
                    // Nothing to return when loading was cancelled or failed.
                }
                else
                {
                    long age = now - loader.timestamp;

                    // Example: now 100,000, timestamp 40,000, max 86,400,000 gives age 60,000, so
                    // the playlist is FRESH. A timestamp later than now gives a negative age,
                    // which is STALE unless the max age is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        loadedPlaylist = loader.toPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService gets the playlist before the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                loadedPlaylist = null;
                
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                loadedPlaylist = null;
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Writes through a loader built around the playlist; a null playlist, or a null or empty
     * filename, skips writing and is reported as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
        
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        
        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastSavedPlaylist(filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so the persisted status is already current when the broadcast
     * that follows is received and a receiver calls readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Store status
        SharedPreferences preferences = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other classes in the package install the playlist that the expand and save actions
     * operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    private void broadcastLoadedPlaylist(Playlist loadedPlaylist, String filename)
    {
        Intent intent = new Intent();
        
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast is sent, so receivers calling
        // getCurrentPlaylist see the newly loaded one.
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSavedPlaylist(String filename)
    {
        Intent intent = new Intent();
        
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoadedPlaylist(String filename)
    {
        Intent intent = new Intent();
        
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist set, so receivers can tell STALE, NOT_FOUND and
        // ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpandedPlaylist(Playlist expandedPlaylist)
    {
        Intent intent = new Intent();
        
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast is sent, so receivers see the
        // expanded playlist.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell the failure kinds apart; the filename and playlist id extras are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf parses the stored
     * name, which setStatus writes with name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferencesForStatus = contextWrapper.getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        
        if ((preferencesForStatus != null) && (preferencesForStatus.contains(PREF_PLAYLIST_STATUS)))
        {
            status = PlaylistStatus.valueOf(preferencesForStatus.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * These helpers read the persisted value, so they report the last status any instance stored,
     * even after that service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds an intent for Context.startService that loads the given file; the zero max age
     * accepts the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio606541_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);                            // load playlist (ignoring age)

        return intent;
    }
}
