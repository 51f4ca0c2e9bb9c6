/*
 * Runs playlist work off the main thread: loading a saved playlist from a file, expanding the
 * in-memory playlist from string-array resources, and saving a playlist back to a file, with each
 * outcome reported through local broadcasts. Each request is an Intent whose action picks a branch
 * in onHandleIntent, and IntentService runs these one at a time on its worker thread. Progress is
 * persisted as a PlaylistStatus name in SharedPreferences so the static helpers can read it from
 * any context. The latest loaded or expanded playlist lives in a static field shared with callers,
 * and cancel requests are acted on in onStartCommand, which flags the running loader or expander.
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

public class Audio606563_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance; it is replaced only when a loaded or expanded
	 * broadcast is built, and it is the input for both expand and save.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Holds the loader for a load and, after savePlaylist, the loader wrapping the playlist being
	 * saved; volatile because the main-thread cancel paths read it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request and never reset, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	static final String ACTION_LOAD = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_NOT_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms; used when a load intent carries no max-age extra.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;


	/**
	 * Matches the start of the action strings, which include the Audio606563 segment; the extra
	 * keys use a shorter prefix without it.
	 */
	public static String getPackagePrefix() {
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Mode 0 is MODE_PRIVATE. A missing STATUS key gives UNKNOWN; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retrievedStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return retrievedStatus;

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	public Audio606563_PlaylistManager() {
		super("Audio606563_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING, fileTask is the saver, so it is left alone; otherwise a pending or running
	 * load is flagged by writing its state directly, and a live expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before validating the extras so isLoadingOrExpanding reports true from the
			// moment work starts.
			Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra this falls back to one day; createLoadIntent always sends 0L, which
			// turns the age check in loadPlaylist off.
			final long maxAgeMS  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					(long)DEFAULT_MAX_AGE_MILLISECS);

			if (fileName == null || "".equals(fileName)) {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist loaded = loadPlaylist(fileName, maxAgeMS);
			// loadPlaylist is synchronous, so cancellation is only checked after it returns; a
			// cancel during loading overrides even a successful FRESH result. The expandTask
			// checked here may be one left by an earlier expand request handled by this instance.
			if (cancelled || 
					(fileTask != null && fileTask.isCancelled()) || 
					(expandTask != null && expandTask.isCancelled())) {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// A null result covers STALE, NOT_FOUND, ERROR_LOADING, and a loader that failed
			// without throwing (status then stays LOADING); the not-loaded broadcast carries the
			// status so receivers can tell which.
			if (loaded != null ) {
				broadcastPlaylistLoaded(loaded, fileName);
			}
			else {
				broadcastPlaylistNotLoaded(fileName);
			}

		}
		else if (ACTION_EXPAND.equals(action)) {
			Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion works from the static playlist, so a load or an earlier expand must have
			// set it first.
			final Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist == null) {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String loadedPlaylistId = currentPlaylist.id;

			// Missing extras give 0, which is not a resource ID, and getStringArray then throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null fileName passes the empty-string test, so with the flag set a save is
			// attempted and savePlaylist reports ERROR_SAVING after the expanded broadcast.
			final boolean saveWhenFinished = (!"".equals(fileName) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expanded = null;

			if (cancelled) {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {

					// Seeded with the current id and name; the remaining metadata is copied next,
					// so the expanded playlist keeps the loaded one's identity.
					this.expandTask = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name);

					if (this.expandTask != null) {
						final String[] originalFilenames = resources.getStringArray(filesResId);
						final String[] originalTitles = resources.getStringArray(titlesResId);
						final String[] originalDescriptions = resources.getStringArray(descriptionsResId);
						final String[] originalTrackTypes = resources.getStringArray(trackTypesResId);

						this.expandTask.description = currentPlaylist.description;
						this.expandTask.category = currentPlaylist.category;
						this.expandTask.author = currentPlaylist.author; 
						this.expandTask.artwork = currentPlaylist.artwork;
						
						// The four arrays are passed together as parallel per-track data, and
						// build turns the expander's state into the new Playlist.
						Playlist.PlaylistExpander result = this.expandTask.expand(originalFilenames, 
								originalTitles, originalDescriptions, originalTrackTypes);
						expanded = result.build();
					}
				}

			}

			// Checked before the success case, so the result of an expander cancelled mid-run is
			// discarded even if build returned a playlist.
			if (this.expandTask != null && this.expandTask.isCancelled()) {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
			else if (expanded != null) {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist first; the broadcast then replaces the static
				// playlist, and any save follows on this same worker thread.
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(expanded);
				if (saveWhenFinished) {
					savePlaylist(expanded, fileName);
				}
			}
			else {
				Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is held statically; savePlaylist sets SAVING again after
			// validating its inputs.
			Audio606563_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio606563_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Age is load start minus the file's saved timestamp. With maxAgeMS 86400000 and a file saved
	 * 25 hours earlier, age is 90000000, more than the limit, so the status becomes STALE and null
	 * is returned. A negative age, meaning a timestamp after the load started, also counts as
	 * stale. Cancelled or failed loads return null and leave the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist retrievedPlaylist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				long loadStart = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long age = loadStart - fileTask.timestamp;
					// maxAgeMS of 0 or less skips staleness, so any file that loads without
					// failing is accepted as FRESH.
					if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						retrievedPlaylist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retrievedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retrievedPlaylist;
	}

	/**
	 * Reports ERROR_SAVING without touching fileTask when there is no playlist or filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing fileTask here means a later cancel request marks this saver, not a loader.
		fileTask = new Playlist.PlaylistLoader(playlistToSave);
		if (fileTask == null) {
			return;
		}

		try {
			fileTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The static playlist is updated before the broadcast is sent, so receivers reading
	 * getLoadedPlaylist see the new value.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at send time gives the reason, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(expandedPlaylist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist id are added only when non-null; the status is always sent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

}
