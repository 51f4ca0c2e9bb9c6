/*
 * An IntentService that takes playlist load, expand and save requests one at a time on a worker
 * thread. It records each step's status in shared preferences so other components can query it
 * through the static helpers, and it reports results as local broadcasts. Load reads a file
 * through a Playlist.PlaylistLoader, can reject it by age, and stores the result in the static
 * loadedPlaylist. Expand builds a fuller playlist from four string-array resources plus the root
 * playlist's metadata, replaces loadedPlaylist, and can then save it, while save writes
 * loadedPlaylist to a file. Cancel requests are handled in onStartCommand, which sets volatile
 * fields that the worker checks between steps.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio606506_PlaylistManager extends IntentService
{
	/**
	 * Each action string selects a branch in onHandleIntent, except ACTION_CANCEL, which takes
	 * effect in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.CANCEL";	
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
    static final String BROADCAST_PLAYLIST_SAVED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys use a shorter prefix than the action strings and getPrefix.
     */
    static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The one preferences file, holding the "STATUS" key that setStatus writes and readStatus
     * reads, so the status outlasts each service instance.
     */
    private static final String PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager";
    
    /**
     * One day in milliseconds, used only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
	/**
	 * Static so it outlasts the service instance; getCurrentPlaylist returns it, and it is what
	 * the expand and save actions work on.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Copy of the last status written; broadcastError sends it as EXTRA_STATUS and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never reset in this class, so it also affects later intents
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	public Audio606506_PlaylistManager() 
	{
		// The name labels the IntentService worker thread.
		super("Audio606506_PlaylistManager");
	}

	// A max age of 0 disables the staleness check when loading
	static Intent buildLoadIntent(Context ctx, String filename)
	{
	    // An explicit component, so the intent reaches this service directly.
	    Intent launchIntent = new Intent(Audio606506_PlaylistManager.ACTION_LOAD, null, ctx, Audio606506_PlaylistManager.class);
        launchIntent.putExtra(Audio606506_PlaylistManager.EXTRA_FILENAME, filename);
        launchIntent.putExtra(Audio606506_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);     
        return launchIntent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails without throwing, when the file is stale,
	 * missing or unreadable. The stale, not-found and error cases each write their own status
	 * first. The loader is kept in the field so a cancel request can reach it during load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
	    Playlist playlist= null;
	    loader = new Playlist.PlaylistLoader();
	    
	    if(loader != null)
	    {      
	        try 
	        {
	            // Age is measured from this moment against the loader's timestamp. With
	            // maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, age is 90000000,
	            // which exceeds the limit, so the result is STALE and null.
	            long now = System.currentTimeMillis();
	            
	            loader.load(this, filename);
	           
	            // A cancelled or failed loader returns null with the status still LOADING;
	            // onHandleIntent then checks for cancellation.
	            if(!loader.isCancelled() && !loader.hasFailed()) 
	            {
	                long age = now - loader.timestamp;
                    if(maxAgeMillis > 0)
                    {    
                        // A negative age, meaning a timestamp later than now, is also treated as
                        // stale.
                        if(age < 0 || age > maxAgeMillis)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                              
	                // AudioService gets the playlist here, before onHandleIntent stores it in
	                // loadedPlaylist and broadcasts it.
	                playlist = loader.toPlaylist(this);     
	                setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
	            }
	            else
	                return null;
	        }
	        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); } 
	        catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}      
	    }
	    
	    return playlist;
    }
	
	/**
	 * Reads the persisted value instead of a field, so it works without a running instance. It
	 * returns UNKNOWN if nothing was stored, and valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(appPrefs != null)
        {
            if(appPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
    public static String getPrefix() 
    {
        return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.";
    }
	
	/**
	 * The playlist set here is the one the next ACTION_SAVE or ACTION_EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
    {
	    loadedPlaylist = playlist;
    }

	/**
	 * On success it sends PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException all reach ERROR_SAVING and an error broadcast. The status stays
	 * SAVING during the write, so onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
	    if(playlist != null && filename != null && !"".equals(filename))
	    {
	        setStatus(PlaylistStatus.SAVING);
	        // Replacing the loader field means a cancel request during the save marks this loader.
	        loader = new Playlist.PlaylistLoader(playlist);    
	        
	        if(loader != null)
	        {    
	            try 
	            {
	                loader.save(this, filename);

	                setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent); 
                    // Returning here skips the error path below.
                    return;
	            }
	            catch (IOException e) { e.printStackTrace(); }
	        }
	    }
	     
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
	}
    
	/**
	 * commit writes synchronously, so a receiver that calls readStatus after a following broadcast
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
    {
	    this.status = status;
	    SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if(sharedPrefs != null)
	    {
	        SharedPreferences.Editor editor = sharedPrefs.edit();    
	        if(editor != null)
            {
	            editor.putString("STATUS", status.name());   
	            editor.commit();
            }
	    }
    }
	
	/**
	 * EXTRA_STATUS carries the current field, so callers set the status first for the broadcast to
	 * give the right cause.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent); 
	}
	
    static Playlist getCurrentPlaylist() { return loadedPlaylist; }

    /**
     * These helpers read the persisted status, which remains even if the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
	
    static boolean isLoading(ContextWrapper ctx) 
    { 
        PlaylistStatus status = readStatus(ctx);
        
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
	
	static boolean isSaving(ContextWrapper ctx) 
	{ 
	    PlaylistStatus status = readStatus(ctx);
        
        // EXPANDING also counts as saving, because an expansion can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
    public void onCreate() 
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
        // every action.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);         
    }

	@Override
    public void onDestroy()
    {   
	    // When the service is destroyed in the middle of a step, a load's loader is marked
	    // cancelled but a save's loader is not, so a write in progress is left to finish.
	    if(this.status != PlaylistStatus.SAVING)
	    {
            if(this.loader != null)
            {
                if(loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
	    }
	    if(this.expander != null)
	    {
	        if(expander.isPending() || expander.isRunning())
	            expander.cancel();
	    }
	    
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Actions run on one worker thread in arrival order, so an expand or save queued after a
		// load sees the loadedPlaylist that load set.
		if (intent != null) 
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
                    
                    // Checked after loadPlaylist returns, so a cancel during load gives
                    // CANCELLED_LOADING even if a playlist came back, and loadedPlaylist stays
                    // unchanged. An expander left cancelled by an earlier expand in this instance
                    // also leads here.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist changes only on this successful path.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent); 
                        }
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                        // or LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent); 
                    }
               
                }
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
                // Cancelling is handled in onStartCommand
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist rootPlaylist = loadedPlaylist;
                String playlistId = null;
                int saveAfterExpanding = 0;
                
                if(rootPlaylist != null) 
                {
                    playlistId = rootPlaylist.id;
                    // Missing ids default to 0. All four must name string-array resources, because
                    // getStringArray is called on each.
                    int playlistFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                            
                    // A null filename passes this test; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    if(!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) 
                    {
                        saveAfterExpanding = 1;
                    }
                    
                    // A cancel that arrived before the expansion starts stops it here with the
                    // root playlist's id.
                    if(cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(rootPlaylist != null)
                        {
                            Resources resources = this.getResources();
                            
                            if(resources != null)
                            {
                                // The new expander goes into the field before the work starts, so
                                // onStartCommand or onDestroy can cancel it.
                                this.expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
                        
                                if(expander != null)
                                {    
                                    String[] songs = resources.getStringArray(playlistFilesResID);
                                    String[] titles = resources.getStringArray(playlistTitlesResID);
                                    String[] descriptions = resources.getStringArray(playlistDescriptionsResID);
                                    String[] trackTypes = resources.getStringArray(playlistTrackTypesResID);
                                    // The expanded playlist takes its description, author, artwork
                                    // and category from the root.
                                    expander.description = rootPlaylist.description;
                                    expander.author = rootPlaylist.author;
                                    expander.artwork = rootPlaylist.artwork;
                                    expander.category = rootPlaylist.category;
                                    playlist = expander.expand(songs, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand is caught here, and the expanded result
                    // is discarded.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                                    
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and loadedPlaylist all use the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if(playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the root, so later saves and
                            // getCurrentPlaylist use it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent); 
                        }
                        // The save runs after the broadcast within the same intent, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding == 1)
                            savePlaylist(playlist, saveFilename);
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Expanding needs a loaded playlist; with none, the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
	}
	   
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work it targets.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) 
	        {
	            cancelled = true;
	            
	            if(loader != null)
	                loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
	            if(expander != null)
	                expander.cancel();
	            
	            // After stopSelf, onDestroy runs the same cancellation checks again.
	            stopSelf();
	        }
		}
        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
  
}
