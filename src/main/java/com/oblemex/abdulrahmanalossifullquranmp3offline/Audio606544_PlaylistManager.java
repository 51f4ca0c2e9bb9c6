/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it when
 * it is older than the requested maximum age, and stores the result in the static current
 * playlist. An expand builds a new playlist from that current playlist plus four string-array
 * resources, and can chain straight into a save. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query helpers can report progress from any
 * context. Cancel requests are handled in onStartCommand on the main thread, which sets volatile
 * flags that the worker checks after each long step.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio606544_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.EXPAND";
    
    public static final String ACTION_SAVE =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.CANCEL";
    
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process see
     * them; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    
    /**
     * Sent for failures and cancellations; EXTRA_STATUS names the PlaylistStatus that tells them
     * apart.
     */
    public static final String BROADCAST_ACTION_ERROR =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.ERROR";
    
    
    /**
     * Extra keys use a different prefix from the actions, without the Audio606544 segment, so
     * getActionPrefix matches actions and broadcasts but not extras.
     */
    public static final String EXTRA_FILENAME =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
    
    /**
     * Maximum file age in milliseconds; zero or less disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Resource ids of the string arrays read by the expand action; an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Chains a save into the same expand request when true and the filename is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_STATUS =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    
    /**
     * Builds an explicit LOAD intent for this service; it always sets max age 0, so the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    
        Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio606544_PlaylistManager.class);
                               intent.putExtra(EXTRA_FILENAME, filename);
                               intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                               return(intent);
    }

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist reuses fileTask for writes, so a cancel can reach a save as
     * well.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set when a CANCEL request arrives; nothing in this class clears it, so later requests to the
     * same instance still see it.
     */
    private volatile boolean cancelled;
    
    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, was stale or
     * threw; only the stale, fresh, not-found and I/O-error outcomes set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null)
            return (playlist);
        
        try {
            // The time is taken before loading, so a slow read does not add to the file's age.
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            if (fileTask.isCancelled() || fileTask.hasFailed())
                return (playlist);
            
            // a non-positive maximum age accepts a file of any age
            long fileAge = now - fileTask.timestamp;
            // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, fileAge exceeds
            // maxAge and the load ends STALE; a timestamp in the future gives a negative age and
            // is also treated as stale.
            if ((maxAge > 0) && ((fileAge < 0L) || (fileAge > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return(playlist);
            }

            playlist = fileTask.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent stores it as current
            // and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);        
            
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }

        return(playlist);
    }

    public Audio606544_PlaylistManager() {
        super("Audio606544_PlaylistManager");
    }
    
    /**
     * Common prefix of the action and broadcast strings above, for callers that match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.");
    }
    
    /**
     * Lets code outside a LOAD request install the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes through a PlaylistLoader wrapping the playlist and broadcasts PLAYLIST_SAVED on
     * success; a null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {    
        if ((playlist != null) && (filename != null) &&
            (!"".equals(filename)))
        {
            // While the status is SAVING, onDestroy leaves fileTask alone, so the write is not
            // marked cancelled.
            setStatus(PlaylistStatus.SAVING);
           
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null)
                return;
            
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                
                return;
                 
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);    
    }
    
    /**
     * Reads the status field at send time, so callers set the failure status first; the filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);     
    }
    
    private static final String PREFS_NAME =
        "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager";
    
    /**
     * Maps the name last committed by setStatus back through valueOf, and returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }
    
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Updates the field used in broadcasts and persists the name with commit, which writes
     * synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * These helpers read only the persisted status, so they work from any context without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
 
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING));
    }
 
    /**
     * Static, so it outlives each service instance and is shared by every request; successful LOAD
     * and EXPAND requests and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, which needs the service's Context and so
        // is fetched here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending or running file task is marked
        // cancelled, while a pending or running expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) &&
                (fileTask.isPending() || fileTask.isRunning()))
                fileTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();

        super.onDestroy();        
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 86,400,000 ms (24 hour) default applies only to intents built without the extra;
            // createLoadIntent always supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            playlist = loadPlaylist(filename, maxAge);
            final Intent broadcastIntent = new Intent();
            // Checked before the result is reported, so a cancel that arrives during the load wins
            // over a loaded playlist.
            if (cancelled ||
                ((fileTask != null) && fileTask.isCancelled()) ||
                ((expandTask != null) && expandTask.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;             
            }
            if (playlist == null) {
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whichever one loadPlaylist last set, such as STALE or NOT_FOUND.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);                
                return;
            }
            
            if (playlist != null) {
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored so that later EXPAND and SAVE requests work on this playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist = null;
            Playlist currentPlaylist = getCurrentPlaylist();
            // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            
            String currentPlaylistId = null;
            currentPlaylistId = currentPlaylist.id;
            
            // An absent extra reads as 0 and is passed unchanged to getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // a missing filename still requests saving; savePlaylist then reports the error
            final boolean saveAfterExpanding =
                ((!"".equals(filename)) &&
                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel received before the expansion starts skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current id and name, and the lines below copy
                    // the author, category, description and artwork so the expanded playlist keeps them.
                    expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expandTask != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);
                        
                        expandTask.author = currentPlaylist.author;
                        expandTask.category = currentPlaylist.category;
                        expandTask.description = currentPlaylist.description;
                        expandTask.artwork = currentPlaylist.artwork;
                     
                        playlist = expandTask.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            
            // As with loading, a cancel during expansion wins over a built playlist.
            if (((expandTask != null) && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the broadcast and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio606544_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs on this same worker thread, so the next queued request waits for
                // it.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);      
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The status is set before savePlaylist's checks, which then move it to SAVED or
            // replace it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist currentPlaylist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);       
        } else if (ACTION_CANCEL.equals(action)) {            
            // cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread as each intent is delivered and before it is queued for
     * onHandleIntent, so a CANCEL reaches a job already running on the worker thread instead of
     * waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (fileTask != null)
                fileTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            if (expandTask != null) {
                expandTask.cancel();
            }
            
            // The CANCEL intent is still passed to super below and queued, but onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        }
        return super.onStartCommand(intent, flags, startId);
    } 
    
    
}
