/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static status helpers without binding to the service. A successful load or expand replaces
 * the process-wide static currentPlaylist, which a later EXPAND or SAVE request then works on, so
 * a LOAD (or setCurrentPlaylist) has to come first. A CANCEL intent is intercepted on the main
 * thread in onStartCommand, which flags the running loader or expander before the queued work
 * checks it.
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

public class Audio606498_PlaylistManager extends IntentService {
	
	/**
	 * Latest status, volatile because onHandleIntent writes it on the worker thread while
	 * onDestroy reads it on the main thread. Change it only through setStatus so that the
	 * persisted copy stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader of the current load or save, kept in a field so that onDestroy and a CANCEL intent
	 * can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expander of the current EXPAND request, held in a field for the same cross-thread
	 * cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives any single service instance and can be reached through the
	 * static accessors; onHandleIntent replaces it after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate; the broadcast code depends on that having run.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set by a CANCEL intent and never cleared in this instance; onHandleIntent checks it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio606498_PlaylistManager(){
		// The name labels the IntentService worker thread.
		super("Audio606498_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request for the given file. The max-age extra is 0, and loadPlaylist checks
	 * age only when the limit is positive, so a file loaded this way is never reported STALE. An
	 * intent that omits the extra gets the one-day default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename){
		Intent i = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.LOAD", null, context,
				Audio606498_PlaylistManager.class);
		i.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}
	
	/**
	 * Reads the file with a new loader and returns the playlist or null. Example: with maxAgeMs
	 * 86400000 and a timestamp two days old, ageMs is 172800000, so the status becomes STALE and
	 * null is returned; a timestamp later than now gives a negative age and is also STALE. A
	 * missing file sets NOT_FOUND and other IO errors set ERROR_LOADING. If the loader reports
	 * cancelled or failed, null returns with no status change here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// Taken before load() so that time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()){
					long ageMs = now - loader.timestamp;
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)){
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist before onHandleIntent makes it
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any component with a Context can query it. An
	 * absent key yields UNKNOWN. A stored name that matches no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/**
	 * @return the action prefix.
	 */
	static public String getActionPrefix(){
		// The action and broadcast names in this class start with this prefix; the extra keys do
		// not.
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.";
	}
	
	/**
	 * Util function for handling the actual saving.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast; a null
		// filename is left out of that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null){
				return;
			}
			try {
				// On success the status becomes SAVED and PLAYLIST_SAVED carries the filename. An
				// IOException instead sets ERROR_SAVING and broadcasts an error.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// notify that the playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the field and writes the name synchronously with commit(), so a readStatus call on
	 * another thread sees the new value as soon as this returns. Callers must set the status
	 * before calling broadcastError, because that broadcast copies the field.
	 */
	private void setStatus(final PlaylistStatus newStatus){
		status = newStatus;
		// persist status
		SharedPreferences prefs = getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name. The filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId){
		// notify that the playlist could not be loaded / saved / expanded, etc.
		Intent broadcast = new Intent();
		broadcast.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null){
			broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null){
			broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Gets the current playlist.
	 * @return a Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance. They reflect only the last recorded step, which remains stored after the
	 * service stops.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	//////////////////// IMPLEMENT SERVICE ////////////////////
	
	@Override
	public void onCreate(){
		super.onCreate();
		// initialize Local Broadcast Manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * On shutdown, a pending or running loader is marked cancelled unless the status is SAVING, so
	 * a save in progress is left to finish. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy(){
		// cancel any loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		}
		// cancel any expanding
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Responds to commands to load and expand a playlist file.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. LOAD reads a file, EXPAND rebuilds
        // currentPlaylist from four string-array resources, and SAVE writes currentPlaylist. Any
        // other action, including a queued CANCEL, passes through with no effect.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.LOAD".equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
            	// Without the extra, the max age defaults to 86400000 ms, which is one day.
            	final long maxAgeMs = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	Playlist playlist = null;
            	if (filename == null || "".equals(filename)){
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
            		playlist = loadPlaylist(filename, maxAgeMs);
            		// check if we were cancelled
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		}
            		else if (playlist != null){
                		if (playlist != null) {
                    		// notify that the playlist has been loaded
                    		Intent broadcast = new Intent();
                    		broadcast.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = playlist;
                    		broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
                    		broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		localBroadcastManager.sendBroadcast(broadcast);
                		}
            		}
					else {
						// notify that the playlist could not be loaded
						Intent broadcast = new Intent();
						// PLAYLIST_NOT_LOADED carries the status that explains the failure, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
            	}
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	Playlist originalPlaylist = currentPlaylist;
            	String originalPlaylistId = null;
            	if (originalPlaylist == null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else {
            		originalPlaylistId = originalPlaylist.id;
            		// Each resource-id extra defaults to 0, so an EXPAND caller is expected to
            		// supply all four arrays.
            		int trackFilesResId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypeResId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
            		// A missing filename passes this test, because null is not "", and
            		// savePlaylist then reports ERROR_SAVING. Only an empty string turns saving
            		// off outright.
            		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		Playlist playlist = null;
            		// cancel expanding if cancelled was already set
            		if (cancelled){
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, originalPlaylist.id);
                		return;
            		}
            		else if (originalPlaylist != null){
            			Resources resources = getResources();
            			if (resources != null){
                			expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                			if (expander != null){
                				String[] trackFiles = resources.getStringArray(trackFilesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypesStrings = resources.getStringArray(trackTypeResId);
		                		// The expanded playlist keeps the original's details.
		                		expander.description = originalPlaylist.description;
		                		expander.author = originalPlaylist.author;
		                		expander.category = originalPlaylist.category;
		                		expander.artwork = originalPlaylist.artwork;
		                		playlist = expander.expand(trackFiles, titles, descriptions, trackTypesStrings).build();
                			}
            			}
            		}
            		if (expander != null && expander.isCancelled()){
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, originalPlaylistId);
            		}
            		else {
            			if (playlist != null){
            				setStatus(PlaylistStatus.EXPANDED);
            				// Receives the expanded playlist, and is called before currentPlaylist
            				// is replaced by it.
            				AudioService.onPlaylistExpanded(playlist);
                    		if (playlist != null) {
                        		// notify that the playlist has been expanded
                        		Intent broadcast = new Intent();
                        		broadcast.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        		// From here on, a later SAVE or EXPAND request works on the
                        		// expanded playlist.
                        		currentPlaylist = playlist;
                        		broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        		localBroadcastManager.sendBroadcast(broadcast);
                    		}
                    		// The save runs on the same worker thread, so its SAVING, SAVED or
                    		// ERROR_SAVING status overwrites EXPANDED.
                    		if (saveAfterExpanding){
                    			savePlaylist(playlist, filename);
                    		}
            			}
            			else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, originalPlaylistId);
            			}
            		}
            	}
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is still
            	// null.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    /**
     * CANCEL is handled here on the main thread because onHandleIntent would see it only after the
     * running request finishes. It sets the flag, marks any loader and expander cancelled and
     * calls stopSelf. The intent is still passed to super, which queues it like any other intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
        	String action = intent.getAction();
        	if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.CANCEL".equals(action)) {
        		cancelled = true;
        		if (loader != null){
        			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        		}
        		if (expander != null){
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
}
