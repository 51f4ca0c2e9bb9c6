/*
 * Runs playlist work on an IntentService worker thread, chosen by the intent action: LOAD reads a
 * saved playlist file, EXPAND builds a full playlist from string-array resources plus the metadata
 * of lastPlaylist, and SAVE writes lastPlaylist to a file. Every status change is stored in the
 * volatile status field and copied to SharedPreferences, so the static readStatus and is… helpers
 * can query progress from any context. Results go out as local broadcasts, and AudioService is
 * told about loaded and expanded playlists. EXPAND and SAVE work from the static lastPlaylist, so
 * a LOAD or setLastPlaylist call must come first. CANCEL is handled in onStartCommand on the main
 * thread, so it can stop a loader or expander that the worker is still running.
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

public class Audio606538_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives one service run while the process
	 * lives.
	 */
	private static Playlist lastPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio606538_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio606538_PlaylistManager"); 
	}
	
	// Create a playlist loading intent using the action and extras.
	static Intent createLoadIntent(Context caller, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist, because that test only runs
		// when maxAge > 0.
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.LOAD", 
				null, caller, Audio606538_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	// Load a saved playlist.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading so that load time is not counted in the file's
				// age.
				long beforeCheck = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure it returns null without changing status, so the caller's
				// LOADING status stays in place.
				if (loader.isCancelled() || loader.hasFailed()) 
					return playlist;
				// Example: maxAge 86400000 with a timestamp two days old gives fileAge 172800000,
				// which is STALE. A negative age means a timestamp in the future and is also
				// treated as stale.
				long fileAge = beforeCheck - loader.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) { 
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent sends the PLAYLIST_LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Get the last known status of the service from preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPackagePrefix() {
		// Actions and broadcasts use this prefix, but extras use the shorter prefix without
		// "Audio606538.".
		return ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.");
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and reaches the ERROR_SAVING
		// path at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast to let the caller know the playlist was saved successfully.
				Intent intent = new Intent();
				intent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent); // send to registered receivers only
				// Only a successful save returns here; an IOException falls through to the error
				// status and broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Sets the in-memory value first, then persists it, so the static helpers see the same
		// state.
		status = newStatus;

		// Save the new status in preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next step on
				// the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String plistID) {
		// Send an error broadcast.
		Intent intent = new Intent();
		intent.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		if (plistID != null)
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", plistID);
		broadcastManager.sendBroadcast(intent); // send to registered receivers only
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so a write that has already started can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
				// With no extra the default limit is one day; createLoadIntent passes 0, which
				// means no limit.
				long maxAge = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was loaded, so a CANCEL received during
					// loading gives CANCELLED_LOADING rather than PLAYLIST_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {					
						if (playlist != null) {
							// Send a broadcast to let the caller know the playlist was loaded successfully.
							Intent intent2 = new Intent();
							intent2.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is set before the broadcast so receivers that call
							// getLastPlaylist get the new playlist.
							lastPlaylist = playlist;
							intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
							intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2); // send to registered receivers only
						}
					} else {
						// Send a failure broadcast.
						Intent intent2 = new Intent();
						intent2.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent2); // send to registered receivers only
					}
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist retPlaylist = lastPlaylist;
				if (retPlaylist != null) {
					String plistID = retPlaylist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, retPlaylist.id);
						return;
					} else if (retPlaylist != null) { 
						// Each resource id defaults to 0 when its extra is missing.
						int files = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
						int titles = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptions = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypes = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						Resources res =	getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									retPlaylist.id, retPlaylist.name);
							if (expander != null) {
								String[] songFiles = res.getStringArray(files);
								String[] songTitles = res.getStringArray(titles);
								String[] songDescriptions = res.getStringArray(descriptions);
								String[] trackTypesArray = res.getStringArray(trackTypes);
								// The expanded playlist keeps the descriptive metadata of the
								// playlist it is built from.
								expander.description = retPlaylist.description;
								expander.author = retPlaylist.author;
								expander.category = retPlaylist.category;
								expander.artwork = retPlaylist.artwork;
								playlist = expander.expand(songFiles, 
										songTitles, songDescriptions, trackTypesArray).build();
							}
						}
					}
					String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(
							"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						savePlaylist = true;
					}
					// A cancel from onStartCommand during expand ends with CANCELLED_EXPANDING and
					// does not save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistID);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Send a broadcast to let the caller know the playlist was expanded successfully.
							Intent intent2 = new Intent();
							intent2.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2); // send to registered receivers only
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plistID);
					}
					return;
				}
				// Reached when lastPlaylist is null, so the error broadcast has no filename or
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(
						"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME"));
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so it takes effect while
			// the worker is still busy with an earlier intent.
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and it reaches the empty CANCEL branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
