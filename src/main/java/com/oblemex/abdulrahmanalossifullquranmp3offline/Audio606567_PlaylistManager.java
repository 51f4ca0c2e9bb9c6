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
 * {@link Audio606567_PlaylistManager} is a background Service that will load, expand and save a playlist
 * in the background.
 */
public class Audio606567_PlaylistManager extends IntentService  {

	/**
	 * The last status is kept here under the key "STATUS", so readStatus can report it even when
	 * no service instance is running.
	 */
	private final static String PREFS_NAME = "com.example.quranplayer.Audio606567.PlaylistManager";
	public final static String ACTION_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606567.PlaylistManager.";
	public final static String ACTION_PREFIX2 = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.";
	public final static String ACTION_BROADCAST_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606567.PlaylistManager.broadcast.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use ACTION_PREFIX2, not ACTION_PREFIX. Senders must use these constants rather than
	 * building the names themselves.
	 */
	public final static String EXTRA_FILENAME = ACTION_PREFIX2 + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = ACTION_PREFIX2 + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = ACTION_PREFIX2 + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX2 + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX2 + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX2 + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = ACTION_PREFIX2 + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = ACTION_PREFIX2 + "extra.STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX2 + "extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the loaded or expanded playlist outlives the service instance, which is destroyed
	 * once its queued intents are handled.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;	// True if cancel intent has been received.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager manager;

	public Audio606567_PlaylistManager() {
		super("Audio606567_PlaylistManager");
	}

	/**
	 * Create an {@link Intent} that will automatically be handled by {@link Audio606567_PlaylistManager}
	 * if sent by {@linkplain Context#startService(Intent)} so that the {@link Playlist} will be loaded
	 * from a particular file and broadcast to the local thread through the {@link LocalBroadcastManager}
	 * when its done loading.
	 *
	 * @param context The {@link Context} that will send the {@link Intent} to the {@link Audio606567_PlaylistManager}.
	 * @param filename The path to the file that contains the serialized {@link Playlist}.
	 * @return An {@link Intent} that will prompt {@link Audio606567_PlaylistManager} to load the {@link Playlist}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio606567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// This is the default for normal loading of playlists. 0 means its fresh no matter what.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the loader stops or errors, or when the file is stale, missing or
	 * unreadable. On a stop or error no status is set here, so the status stays LOADING as set by
	 * the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		PlaylistStatus status = null;
		if (loader != null) {
			try {
				// The time is taken before prepare, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				// A timestamp in the future (age < 0) is also stale. Example: maxAge 86400000 (one
				// day) and a file stamped 25 hours ago gives age 90000000, which is STALE.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// This local status shadows the field. It is set only in the catch blocks, so a
				// successful load keeps FRESH.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * Read the last known {@link PlaylistStatus} from the persistent {@link SharedPreferences}.
	 * @param ctx The current {@link Context}.
	 * @return The last known {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// If the key is absent the result is UNKNOWN. A stored string that is not a constant name
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return Audio606567_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Set the currently used {@link Playlist}.
	 * @param currentPlaylist A {@link Playlist} that will be marked as the global currently used {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio606567_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				// The loader field is replaced so that onDestroy and a cancel can see the save in
				// progress.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				manager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the status to persistent SharedPreferences.
		SharedPreferences prefs = getSharedPreferences(Audio606567_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String expanderPlaylistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expanderPlaylistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanderPlaylistId);
		}
		manager.sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * Get the currently used global {@link Playlist}.
	 * @return The currently used global {@link Playlist}.
	 *
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the last known {@link PlaylistStatus} is {@linkplain PlaylistStatus#EXPANDING}.
	 *
	 * @param ctx The current {@link Context}.
	 * @return true if a {@link Playlist} is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last known {@link PlaylistStatus} is {@linkplain PlaylistStatus#LOADING} or
	 * {@linkplain PlaylistStatus#EXPANDING}.
	 *
	 * @param ctx The current {@link Context}.
	 * @return true if a {@link Playlist} is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last known {@link PlaylistStatus} is {@linkplain PlaylistStatus#SAVING} or
	 * {@linkplain PlaylistStatus#EXPANDING}.
	 *
	 * @param ctx The current {@link Context}.
	 * @return true if a {@link Playlist} is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		manager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so the write can finish.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This is called on a worker thread for each {@link Intent} sent with {@linkplain Context#startService(Intent)}.
	 *
	 * @param intent The {@link Intent} from {@linkplain #createLoadIntent(Context, String)}, etc.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the load, so isLoadingOrExpanding is true for its
				// whole duration.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the maximum age is one day (24*60*60*1000 ms). createLoadIntent
				// passes 0, which skips the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so a cancel that arrives mid-load
					// wins even over a loaded playlist. cancelled is never cleared in this class,
					// so every later intent on the same instance takes the cancelled path.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedBroadcastIntent = new Intent();
								loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when the load succeeds and was
								// not cancelled.
								Audio606567_PlaylistManager.currentPlaylist = playlist;
								loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								manager.sendBroadcast(loadedBroadcastIntent);
							}
						}
						else {	// Failed to load a single Playlist.
							Intent notLoadedBroadcastIntent = new Intent();
							notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status set by loadPlaylist (STALE, NOT_FOUND,
							// ERROR_LOADING), or LOADING if the loader stopped or errored.
							notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							manager.sendBroadcast(notLoadedBroadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Playlist playlist = null;
				// Expanding works on currentPlaylist. Without one, the result is ERROR_EXPANDING
				// with neither filename nor id.
				Playlist originalPlaylist = currentPlaylist;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					// A missing id stays 0, which getStringArray rejects with
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = originalPlaylist.description;
									expander.author = originalPlaylist.author;
									expander.category = originalPlaylist.category;
									expander.artwork = originalPlaylist.artwork;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This is checked after expand, so a cancel during expansion overrides any
					// result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio606567_PlaylistManager.currentPlaylist = playlist;
							expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							manager.sendBroadcast(expandedBroadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// already running on the worker thread. The cancel intent itself is still queued and does
		// nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
