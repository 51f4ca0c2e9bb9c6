/*
 * Runs playlist load, expand and save requests one at a time on the background worker of an
 * IntentService, and reports each outcome as a local broadcast. Each step records a status both in
 * a field and in private shared preferences, so the static query methods can read progress from
 * any component without holding the service. A loaded or expanded playlist is kept in a static
 * slot that the expand and save actions read back, so those actions depend on an earlier load,
 * expand or setCurrentPlaylist call. A cancel intent is caught in onStartCommand on the main
 * thread, which flags and stops any loader or expander in flight.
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

public class Audio606525_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker; nothing in this class
	 * resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each short-lived service instance and can be read by other
	 * classes through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio606525_PlaylistManager() {
	  super("Audio606525_PlaylistManager");
	}
	
	/** Creates a new intent to load a playlist from a file */
	static Intent createLoadIntent(Context context, String filename) { 
	    // The explicit component makes the intent start this service; a max age of 0 turns off the
	    // staleness check in loadPlaylist.
	    final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio606525_PlaylistManager.class);
	    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}
	  
	/** 
	 * Load a playlist from the file and return it. 
	 * If the playlist is older than maxAgeMilliSecs, then return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	  Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null) {
          try {
              // Taken before loading so the age is measured from when the request started.
              final long currentTimeMilliSecs = System.currentTimeMillis();
              playlistLoader.load(this,filename);
	          // On cancel or failure the playlist stays null and the status is left as set by the
	          // caller, which onHandleIntent then reports.
	          if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
	        	  // Example: with a limit of 86400000 and a file timestamp 90000000 ms in the
	        	  // past, the age exceeds the limit and the result is STALE; a timestamp in the
	        	  // future gives a negative age and is also STALE.
	        	  final long ageMilliSecs = currentTimeMilliSecs - playlistLoader.timestamp;
	        	  // If maxAgeMilliSecs > 0 then check the age of the file
	        	  if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
	        		  setStatus(PlaylistStatus.STALE);
	        		  playlist = null;
	        	  }
	        	  else {
		        	  playlist = playlistLoader.toPlaylist(this);
		        	  setStatus(PlaylistStatus.FRESH);
		        	  // AudioService is told before onHandleIntent sends the loaded broadcast.
		        	  AudioService.onPlaylistLoaded(playlist);
	        	  }
	         }
	      } 
          catch (FileNotFoundException e) {
              // This catch must come before the IOException one, since FileNotFoundException is a
              // subclass and would otherwise be reported as ERROR_LOADING.
              setStatus(PlaylistStatus.NOT_FOUND);
          } 
          catch (IOException e) {
      		  e.printStackTrace();
          	  setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }
      return playlist;
	}
	
	/** Get the current status of PlaylistManager service */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returned when the service has never written a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager", Context.MODE_PRIVATE);
	     if (sharedPreferences != null) {
	    	 if (sharedPreferences.contains("STATUS")) {
	    		 // The stored string is a constant name written by setStatus; valueOf needs an
	    		 // exact match.
	    		 status = PlaylistStatus.valueOf(
	    				 sharedPreferences.getString(
	    						 "STATUS", PlaylistStatus.UNKNOWN.name()));    		 
	    	 }
	     }
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to a file.
	 * 
	 * @param playlist The playlist
	 * @param filename The filename of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as a save error; broadcastError leaves out the
		// filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else {
	        // Setting SAVING first also tells onDestroy to leave the loader running so the write
	        // can finish.
	        setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
	              try {
	            	  playlistLoader.save(this,filename);
	            	  setStatus(PlaylistStatus.SAVED);
		              final Intent intent = new Intent();
		              intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		              intent.addCategory(Intent.CATEGORY_DEFAULT);
		              intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		              broadcastManager.sendBroadcast(intent);
	              }
	              catch(IOException e) {
	                  e.printStackTrace();
	                  setStatus(PlaylistStatus.ERROR_SAVING);
	                  broadcastError(filename,null);
	              }
            }
		}
	}

	/** 
	 * Set the current status for PlaylistManager.
	 * Save the status in the preferences file to be queried later.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	final SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null ) {
	    		editor.putString("STATUS",status.name());
	    		// commit writes synchronously, so the new status is stored before the next step
	    		// broadcasts anything.
	    		editor.commit();
	    	}
	    }
	}
	
	/** 
	 * Broadcast an error status 
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status comes from the field, so every caller sets the error status before calling
	    // this.
	    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled so the file is not left half written; an
		// active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)  {
	   if (intent != null) {
	      final String action = intent.getAction();
	      
	      if ((getActionPrefix() + "action.LOAD").equals(action)) {
	    	 setStatus(PlaylistStatus.LOADING);
	         final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
	         // Without the extra the limit defaults to 86400000 ms, which is 24 hours;
	         // createLoadIntent passes 0 instead.
	         final long maxAgeMilliSecs =  intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  
	         if (filename != null && !"".equals(filename)) {
	             final Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);
		     	 // Cancellation is checked first, so a cancel reports CANCELLED_LOADING even if a
		     	 // playlist was returned.
		     	 if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
		    		 setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		 broadcastError(filename,null);
		    	 }
		         else if (playlist != null) {
		    		 if (playlist != null) {
				         // Broadcast that the playlist has been loaded.
					     final Intent broadcastIntent = new Intent();
					     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					     // The static slot is filled before the broadcast so receivers that call
					     // getCurrentPlaylist see the new playlist.
					     setCurrentPlaylist(playlist);
					     broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
					     broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					     broadcastManager.sendBroadcast(broadcastIntent);		    			 
		    		 }
		         }
		         else {
		             // Broadcast that the playlist has not been loaded.
				     final Intent broadcastIntent = new Intent();
				     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				     // The status name tells receivers why nothing was loaded, such as STALE,
				     // NOT_FOUND or ERROR_LOADING.
				     broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
				     broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
				     broadcastManager.sendBroadcast(broadcastIntent);
		         }
	         }
	         else {
	        	 // A missing or empty filename is reported as a load error.
	        	 setStatus(PlaylistStatus.ERROR_LOADING);
	    		 broadcastError(filename,null);
	         }
	      }
	      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	    	 setStatus(PlaylistStatus.EXPANDING);
	         final Playlist playlist = getCurrentPlaylist();
	         Playlist expandedPlaylist = null;
	         if (playlist != null) {
		         // Kept so the error broadcasts below name the source playlist even if no expanded
		         // one is built.
		         final String currentPlaylistId = playlist.id;
		         // Each resource id defaults to 0 when the extra is absent.
		         final int audioFilesResId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
		         final int audioTitlesResId  = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
		         final int audioDescriptionsResId  = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		         final int audioTrackTypesResId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		         final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
		         // An empty filename turns saving off; a null filename keeps the flag, and
		         // savePlaylist then reports ERROR_SAVING.
		         final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
		    	 // If the cancel action has already been received, report it and don't expand.
		    	 if (cancelled) {
		    		 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		 // A null filename leaves the filename extra out of the error broadcast.
		    		 broadcastError((String)null, playlist.id);
		    		 return;
		    	 }
		    	 else if (playlist != null) {
		 			 final Resources resources = getResources();
					 if (resources != null) {
					     playlistExpander = new Playlist.PlaylistExpander(
					    		 playlist.id,playlist.name);
					     if (playlistExpander != null) {
					    	 final String[] audioFiles = resources.getStringArray(audioFilesResId);
						     final String[] audioTitles = resources.getStringArray(audioTitlesResId);
						     final String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
						     final String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
						     // The expander constructor takes only id and name, so the other
						     // metadata is copied over by hand.
						     playlistExpander.author = playlist.author;
						     playlistExpander.description = playlist.description;
						     playlistExpander.artwork = playlist.artwork;
						     playlistExpander.category = playlist.category;
						     expandedPlaylist = 
						         playlistExpander.expand(audioFiles,audioTitles,audioDescriptions,audioTrackTypes)
						         .build();
					     }
					 }
		    	 }
		    	 
		    	 // If the expander has been cancelled, report it and stop.
		    	 if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		 broadcastError((String)null,currentPlaylistId);
		    	 }
		         else if (expandedPlaylist != null) {
					 setStatus(PlaylistStatus.EXPANDED);
					 // AudioService gets the expanded playlist before the broadcast goes out.
					 AudioService.onPlaylistExpanded(expandedPlaylist);
		    		 if (expandedPlaylist != null) {
				         // Broadcast that the expanded playlist is ready.
					     final Intent broadcastIntent = new Intent();
					     broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					     // The expanded playlist replaces the loaded one in the static slot, so a
					     // later save writes the expanded version.
					     setCurrentPlaylist(expandedPlaylist);
					     broadcastIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					     broadcastManager.sendBroadcast(broadcastIntent);		    			 
		    		 }
					 // The save runs on the same worker after the broadcast, so the status then
					 // moves through SAVING to SAVED or ERROR_SAVING.
					 if (saveAfterExpanding) {
					     savePlaylist(expandedPlaylist, filename);
					 }
		         }
		         else {
		        	 setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		 broadcastError((String)null,currentPlaylistId);
		         }
	         }
	         else {
	        	 // No playlist is available to expand, so neither a filename nor an id can be
	        	 // reported.
	        	 setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		 broadcastError((String)null,(String)null);
	         }
	      }
	      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	    	 // SAVING is set before the playlist is read; savePlaylist sets it again or replaces
	    	 // it with ERROR_SAVING if its inputs are missing.
	    	 setStatus(PlaylistStatus.SAVING);
	         final Playlist playlist = getCurrentPlaylist();
	         final String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
	         savePlaylist(playlist,filename);
	      }
	    	  
	      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	         // ignore
	      }
	   }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel acts at once instead of waiting behind queued
		// requests on the worker.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
	    	cancelled = true;
			if (playlistLoader != null) {
				// Marking the loader CANCELLED lets loadPlaylist and onHandleIntent see
				// isCancelled and report CANCELLED_LOADING.
				playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf ends the service once the work queue is done, and onDestroy then cancels
			// anything still running.
			stopSelf();
		}
		// The super call still queues the cancel intent, which onHandleIntent receives and
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
