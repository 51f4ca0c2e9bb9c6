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
 * Intents are handled one at a time on a worker thread. Cancel requests are acted on in
 * onStartCommand() on the main thread, so they are not queued behind the work they are meant to
 * stop.
 */
public class Audio606469_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread and read by the worker. It is never reset in this instance, so once
	 * set, every later load or expand in the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Every change goes through setStatus(), which also writes it to shared preferences so that
	 * readStatus() can see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The loader is used to read and write playlist files.
	// When this variable is set (not null!), it will always reference the latest
	// loader.
	private volatile Playlist.PlaylistLoader loader;
	
	// An expander is used to expand playlist files. When this variable is set
	// (not null!), it always references the current expander. 
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance and is shared with
	 * getCurrentPlaylist()/setCurrentPlaylist() callers in the same process.
	 */
	private static Playlist currentPlaylist; // kept here instead of being passed with the broadcasts
	
	public Audio606469_PlaylistManager() {
		super("Audio606469_PlaylistManager");		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	/**
	 * A save in progress is not cancelled here; it is left to finish.
	 */
	@Override
	public void onDestroy() {
		// This service might be destroyed while onHandleIntent() is still running,
		// so ask a running loader (unless saving) or expander to stop.
		if (   (status != PlaylistStatus.SAVING)
			&& ((loader != null) && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// ...and finally destroy the service as usual
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (24 * 60 * 60 * 1000 = 86,400,000 ms). A value of 0 or
				// less turns off the age check in loadPlaylist().
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Both null and "" are rejected. broadcastError() omits a null filename, so
				// receivers may get no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load the playlist
					Playlist pl = loadPlaylist(filename, maxAge);
					// loadPlaylist() returns null on cancel, so cancellation must be checked first
					// to tell it apart from "not loaded". The expander field may still hold one
					// from an earlier expand.
					if (cancelled || ((loader != null) && loader.isCancelled())
								  || ((expander != null) && expander.isCancelled())) {
						// the cancel request was fulfilled - nothing else to do...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
					else {
						if (pl != null) {
							// We've got it, so signal success
							broadcastPlaylistLoaded(filename, pl);
						}
						else {
							// We don't have it, so signal error
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static field once; it can be replaced by a load or by
				// setCurrentPlaylist() while this runs.
				Playlist plIn = currentPlaylist;
				if (plIn == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlId = plIn.id;
				// All four array ids must be supplied; they default to 0 when absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracktypeResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty name. A null name passes here, but
				// savePlaylist() rejects it and broadcasts ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist plOut = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plIn.id);
					return;
				} else
				if (plIn != null) {
					Resources rsrc = getResources();
					if (rsrc != null) {
						expander = new Playlist.PlaylistExpander(plIn.id, plIn.name);
						if (expander != null) {
							final String[] fileNames = rsrc.getStringArray(filesResId);
							final String[] titles = rsrc.getStringArray(titlesResId);
							final String[] descriptions = rsrc.getStringArray(descResId);
							final String[] trackTypes = rsrc.getStringArray(tracktypeResId);					
							expander.description = plIn.description;
							expander.category = plIn.category;
							expander.author = plIn.author;
							expander.artwork = plIn.artwork;
							plOut = expander
								.expand(fileNames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Cancellation wins even if the expander still produced a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, currentPlId);					
				} else
				if (plOut != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist. broadcastPlaylistExpanded() then
					// makes the output the current playlist before it is saved.
					AudioService.onPlaylistExpanded(plOut);
					broadcastPlaylistExpanded(plOut);
					if (save) {
						savePlaylist(plOut, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist() reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// See comment in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel flags the worker directly, because the intent itself would only run after the
		// current job finishes. The intent is still passed to super, where onHandleIntent()
		// ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Pass the cancel request directly onto the loader or expander,
			// then stop the service.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy(), which cancels any loader or expander that is still
			// active.
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Carries the current status name. Null arguments are left out of the broadcast, not sent as
	 * null extras.
	 */
	private void broadcastError(final String filename /* nullable */, final String playlistId /* nullable */) {
		Intent broadCast = new Intent();
		broadCast.setAction(BROADCASTS_ERROR);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadCast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadCast.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		broadcastManager.sendBroadcast(broadCast);
	}
	
	private void broadcastPlaylistLoaded(final String filename,
									     final Playlist pl) {
		if (pl != null) {
			final Intent broadCast = new Intent();
			broadCast.setAction(BROADCASTS_PLAYLIST_LOADED);
			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers can fetch it with getCurrentPlaylist().
			currentPlaylist = pl;
			broadCast.putExtra(EXTRA_FILENAME, filename);
			broadCast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(broadCast);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent broadCast = new Intent();
		broadCast.setAction(BROADCASTS_PLAYLIST_NOT_LOADED);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra(EXTRA_STATUS, status.name());
		broadCast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadCast);
	}
	
	private void broadcastPlaylistExpanded(final Playlist expanded) {
		if (expanded != null) {
			Intent broadCast = new Intent();
			broadCast.setAction(BROADCASTS_PLAYLIST_EXPANDED);
			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expanded;
			broadCast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(broadCast);			
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadCast = new Intent();
		broadCast.setAction(BROADCASTS_PLAYLIST_SAVED);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadCast);		
	}
	
	/**
	 * Returns null on cancel, read failure, stale data, missing file or I/O error. On cancel or
	 * failure the status is left as it was (normally LOADING). The time is taken before reading; a
	 * file timestamp 1,000 ms earlier with maxAge 86,400,000 counts as fresh. A timestamp in the
	 * future (age < 0) counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist pl = null;
		// Replaced before reading, so onDestroy() and cancel reach this loader and not an older
		// one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return pl;
				}
				long age = curTime - loader.timestamp;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);					
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING, as does an IOException.
	 */
	private void savePlaylist(final Playlist pl, final String name) {
		if ((pl != null) && (name != null) && !"".equals(name)) {
			setStatus(PlaylistStatus.SAVING);			
			// This loader writes. onDestroy() skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(name);
					return; // success
				} catch (IOException e) {
					e.printStackTrace();					
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current by the time any broadcast
	 * that follows is sent.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist cur) {
		currentPlaylist = cur;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctwr) {
		final PlaylistStatus status = readStatus(ctwr);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctwr) {
		final PlaylistStatus status = readStatus(ctwr);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctwr) {
		final PlaylistStatus status = readStatus(ctwr);
		// EXPANDING also counts as saving, because an expand may save afterwards.
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The stored string is always a status.name() from setStatus(), so valueOf() matches as long
	 * as the enum constants keep their names.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctwr) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctwr.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// ****** Interface to the outside world (i.e. other app components)

	// File name of the playlist to load or save
	public static final String EXTRA_FILENAME =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
	
	// Maximum age of a loaded playlist (specified in milliseconds)
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Resource ID of a String array which defines the files for each Playlist item
	public static final String EXTRA_FILES_RES_ID =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID of a String array which defines the titles for each Playlist item
	public static final String EXTRA_TITLES_RES_ID =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID of a String array which defines the descriptions for each Playlist item
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID of a String array which defines the TrackTypes for each Playlist item
	public static final String EXTRA_TRACKTYPES_RES_ID =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Indicates whether the playlist expander should save the new Playlist
	// directly after expanding, if true, EXTRA_FILENAME specifies the filename
	// of the playlist file.
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// The status of the Playlist manager (a PlaylistStatus name), provided with
	// error and "not loaded" broadcasts.
	public static final String EXTRA_STATUS =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
	
	// Identifier of the relevant Playlist, provided (if possible) with broadcasts
	// indicating the current status of the Playlist manager. 
	public static final String EXTRA_PLAYLIST_ID =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	
	// What you should pass in to start loading the playlist
	public static final String ACTION_LOAD = getActionPrefix() +
		"action.LOAD";
	
	// What you should pass in to start expanding the playlist
	public static final String ACTION_EXPAND = getActionPrefix() +
		"action.EXPAND";
	
	// What you should pass in in order to save the playlist
	public static final String ACTION_SAVE = getActionPrefix() +
		"action.SAVE";
	
	// What you should pass in if you wanna cancel current service activities (i.e.
	// loading, expanding or saving a playlist)
	public static final String ACTION_CANCEL = getActionPrefix() +
		"action.CANCEL";
	
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCASTS_ERROR = getActionPrefix() +
		"broadcast.ERROR";
	
	public static final String BROADCASTS_PLAYLIST_LOADED = getActionPrefix() +
		"broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCASTS_PLAYLIST_NOT_LOADED = getActionPrefix() +
		"broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCASTS_PLAYLIST_EXPANDED = getActionPrefix() +
		"broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCASTS_PLAYLIST_SAVED = getActionPrefix() +
		"broadcast.PLAYLIST_SAVED";
	
    /**
     * A max age of 0 disables the staleness check, so a saved playlist loads whatever its age.
     */
    static Intent createLoadIntent(Context ctxt,
    							   final String filenameOrUrl) {
    	Intent intent = new Intent(
			Audio606469_PlaylistManager.ACTION_LOAD,
			null, ctxt, Audio606469_PlaylistManager.class
    	);
        intent
    	    .putExtra(Audio606469_PlaylistManager.EXTRA_FILENAME, filenameOrUrl)
         	.putExtra(Audio606469_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Actions use this prefix, which differs from the one used for the extra keys. Senders and
     * receivers must both build names from it.
     */
    public static String getActionPrefix() {
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.";
    }
	
	// Status and error information of the Playlist manager is stored in
	// a preference file called PREF_FILE_NAME under the key named
	// PREF_KEY_STATUS.
	private static final String PREF_FILE_NAME =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
}
