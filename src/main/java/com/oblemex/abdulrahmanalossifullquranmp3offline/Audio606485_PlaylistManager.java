/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. onHandleIntent dispatches LOAD to loadPlaylist; EXPAND
 * builds a larger playlist from four resource string arrays and may then call savePlaylist; SAVE
 * writes whatever the static currentPlaylist holds at that moment. Each setStatus call also writes
 * the status to shared preferences, so the static isLoading-style checks can read it from other
 * components without a service instance. A CANCEL action is acted on in onStartCommand, which sets
 * a flag and cancels the running loader or expander.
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

public class Audio606485_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status. The constructor sets UNKNOWN without persisting it, so
	 * readStatus can still return an earlier run's value until the first setStatus.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL on the main thread and read by onHandleIntent on the worker thread, which is
	 * why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance and can be reached through
	 * getCurrentPlaylist; EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio606485_PlaylistManager() {
		super("Audio606485_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the key was never written. The stored text goes through valueOf, so it
	 * must match a PlaylistStatus constant name exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING is counted as loading as well, so callers see a busy state through both phases.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the loader that savePlaylist is writing with, so it
		// is not marked cancelled then.
		if(status != PlaylistStatus.SAVING){
			if((loader != null) && (loader.isRunning() || loader.isPending())){
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist, because that check needs a value above 0.
	 * An intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.LOAD", null, context, Audio606485_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);				
		return intent;
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);				
				if(filename != null && !"".equals(filename)) {	
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals wins over a non-null result, so a playlist
					// that loaded just before a cancel is discarded and never becomes current.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if(result != null) {
						// Loaded
						if(result != null) {
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = result;
						    broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
						    broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Load failed
						Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries whatever loadPlaylist left behind. For example, a file two days
				        // old under the one-day default reports STALE, and a missing file reports
				        // NOT_FOUND. If the loader was cancelled or failed, the status is still
				        // LOADING.
				        broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	
				Playlist result = null;
				// Snapshot of the shared playlist. EXPAND needs a prior successful LOAD or a call
				// to setCurrentPlaylist, otherwise it goes to ERROR_EXPANDING with no id.
				Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist != null){
					String playlistId = originalPlaylist.id;
					// All four ids have to be supplied. A missing one stays 0, and getStringArray
					// throws Resources.NotFoundException for id 0.
					final int filesId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");				
					// A null filename passes the empty-string test, so saveAfter can be true.
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));					
					if(cancelled) {
						// Cancelled 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if((originalPlaylist) != null) {
						Resources res = getResources();
						if(res != null){
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if(expander != null){
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// The expander keeps the original playlist's details, then takes
								// the resource arrays in expand.
								expander.description = originalPlaylist.description;
								expander.category = originalPlaylist.category;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;							
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion drops the built
					// result and the original playlist stays current.
					if(expander != null && expander.isCancelled()) {
						// Cancelled 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(result != null) {
						// Expanded
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService hears about the expanded playlist before currentPlaylist is
						// replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(result);
						
						if(result != null) {
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");						
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = result;
						    broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", result.id);							    
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if(saveAfter) {
							// Save result to the given file
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);								
				final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded yet, savePlaylist gets null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IOException. The status
	 * set along the way tells these cases apart, and onHandleIntent forwards it in the not-loaded
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load leaves the loader cancelled or failed, nothing is loaded and null is
				// returned.
				if(loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				// now is taken before the load, so the time spent loading is not counted. With the
				// default age and now = 1,000,000,000, a timestamp of 913,600,000 gives an age of
				// 86,400,000, which is not above the limit, so the file is fresh. A timestamp one
				// millisecond earlier gives 86,400,001 and is stale. A negative age, from a
				// timestamp in the future, is also treated as stale.
				final long fileAge = now - loader.timestamp;
				if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				} else {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Called on the worker thread before onHandleIntent stores the result in
					// currentPlaylist or sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it out. The loader field is replaced, so a
	 * later CANCEL or onDestroy sees this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_SAVED");						
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);							    
				    broadcastManager.sendBroadcast(broadcastIntent);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is read from the field, so every caller sets the status first. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.ERROR");						
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
	    if(filename != null) {
	    	broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
	    }
	    if(playlistId != null) {
	    	broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

}
