/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step also writes a status name to shared preferences, so other
 * components can poll it through the static getters. A load reads a file through a PlaylistLoader
 * and checks its age, then keeps the result in a static field. An expand builds a new playlist
 * from four string-array resources plus that stored playlist's metadata, and may save it
 * afterwards. A cancel intent is caught on the main thread in onStartCommand, so it can flag the
 * running loader or expander while the worker is still busy.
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

public class Audio606445_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
	  "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.";
	
	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD =
	  ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL  =
	  ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND =
	  ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
	  ACTION_PREFIX + "action.SAVE";

	// Intent extras use a prefix of their own, without the "Audio606445." part.
	private static final String EXTRA_PREFIX =
	  "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.";

	static final String LOAD_EXTRA_FILENAME =
	  EXTRA_PREFIX + "FILENAME";
	static final String LOAD_EXTRA_MAX_AGE_MILLISECS =
	  EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXPAND_EXTRA_FILES_RES_ID =
	  EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXPAND_EXTRA_TITLES_RES_ID =
	  EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID =
	  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID =
	  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA =
	  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED =
	  BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
	  BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
	  BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
	  BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR =
	  BROADCAST_ACTION_PREFIX + "ERROR";

	static final String EXTRA_STATUS =
	  EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME =
	  EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID =
	  EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Static, so the playlist outlives each service instance: the IntentService stops once its
	 * queue is empty, but later expand and save intents still find the playlist here.
	 */
	private static Playlist lastPlaylist;


	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio606445_PlaylistManager.class);
		
		intent.putExtra(LOAD_EXTRA_FILENAME, filename);
		// A max age of 0 loads the playlist regardless of how old the file is.
		intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
	 * with valueOf, which works because setStatus only ever stores enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
		  .getSharedPreferences(PREFERENCES_NAME
		  , Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus
			  .valueOf( prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
			
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
		  || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	public Audio606445_PlaylistManager() {
		super(Audio606445_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone here, so destroying the service does not mark a
		// save in progress as cancelled.
		if(status != PlaylistStatus.SAVING && loader != null
		  && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is handled before the super call so it takes effect at once instead of
		// waiting behind queued work. The intent is still queued and reaches onHandleIntent, which
		// ignores it. The cancelled flag is never reset, so later load or expand intents handled
		// by this same instance also end as cancelled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED; 
			if(expander != null)
				expander.cancel(); 
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
				// The fallback of 86400000 ms is one day. It only applies to intents built without
				// the extra, because createLoadIntent always passes 0.
				final long maxAge = 
				  intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// All three checks are needed because a cancel can arrive at any point while
				// loadPlaylist runs on this thread.
				if(cancelled || (loader != null && loader.isCancelled())
				  || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means loadPlaylist left the status at NOT_FOUND, STALE,
				// ERROR_LOADING, or still LOADING when the loader failed. The NOT_LOADED broadcast
				// carries that status so receivers can tell these cases apart.
				if(playlist != null) {
					if(playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = lastPlaylist;
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				// An id of 0 is not a valid resource, so getStringArray below would throw; callers
				// must supply all four ids.
				int lastExpandedFilesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
				int lastExpandedTitlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
				int lastExpandedDescriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int lastExpandedTrackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test when the flag is set. savePlaylist then
				// rejects it, so the run ends with ERROR_SAVING and an error broadcast.
				boolean save = ! "".equals(filename) 
				  && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist playlist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						String[] expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes;
						// The expander copies the stored playlist's id and name. The copied
						// metadata fields below keep the expanded playlist's author, description,
						// category and artwork the same as the original.
						expander = new Playlist.PlaylistExpander(
						  currentPlaylist.id, currentPlaylist.name);
						if(expander != null) {
							expandedFiles = resources
							  .getStringArray(lastExpandedFilesResId);
							expandedTitles = resources
							  .getStringArray(lastExpandedTitlesResId);
							expandedDescriptions = resources
							  .getStringArray(lastExpandedDescriptionsResId);
							expandedTrackTypes = resources
							  .getStringArray(lastExpandedTrackTypesResId);
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.artwork = currentPlaylist.artwork;
							playlist = expander.expand(expandedFiles
							  , expandedTitles, expandedDescriptions, expandedTrackTypes)
							  .build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expansion is reported as cancelled
				// even if expand returned a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist; the broadcast carries the same
					// one.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// Saving only starts after the EXPANDED broadcast, so receivers see EXPANDED
					// first and then either SAVED or an error.
					if(save)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// EXTRA_FILENAME and LOAD_EXTRA_FILENAME hold the same string, so a filename put
				// under either key is found here. savePlaylist sets SAVING again and reports an
				// error if no playlist has been loaded or expanded.
				savePlaylist(lastPlaylist
				  , intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	} // onHandleIntent

	/**
	 * The status is read from the field at send time, so callers must call setStatus before
	 * broadcasting an error.
	 */
	private void broadcastError(String filename
	  , String playlistId)
	{
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	// Remembers the status and stores it so that getStatus() can read it back.
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		this.status = status;
		SharedPreferences prefs =
		  getSharedPreferences(PREFERENCES_NAME
		  , Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every failure path ends below with ERROR_SAVING and an error broadcast: a null playlist, a
	 * null or empty filename, or an IOException. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader is stored in the shared field so onDestroy can see it; the SAVING
			// status keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename
	  , long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null while the status is still LOADING; onHandleIntent then reports the
				// run as cancelled or not loaded.
				if(loader.isCancelled() || loader.hasFailed())
					return result;
				// For example, now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
				// which is fresh under a one-day limit. A timestamp later than now gives a
				// negative age, which counts as stale. A maxAge of 0 skips the age check entirely.
				long fileAge = now - loader.timestamp;
				if(maxAgeMillis > 0
				  && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					// result remains null
				} else {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the loaded playlist here, before onHandleIntent
					// sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
}
