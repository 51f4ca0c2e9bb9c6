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
 * The PlaylistManager class loads, saves or expands a playlist.
 * <p>
 * The PlaylistManager service delegates the processing to a Playlist object.
 * <p>
 * This service extends IntentService and therefore receives Intents on a
 * background thread, and only one Intent is processed at a time. So, if a
 * process is already running and another intent is scheduled to be received,
 * then anything defined in onStartCommand() for that intent will be performed
 * on the UI thread but the intent will not be received until after the current
 * process ends.
 * <p>
 * This service can process these intents:
 * <ul>
 * <li><code>PlaylistManager.action.LOAD</code> action, which executes the
 * loadPlaylist() method.</li>
 * <li><code>PlaylistManager.action.EXPAND</code> action, which expands the
 * current playlist.</li>
 * <li><code>PlaylistManager.action.SAVE</code> action, which executes the
 * savePlaylist() method.</li>
 * <li><code>PlaylistManager.action.CANCEL</code> action, which is handled in
 * onStartCommand() by cancelling the running process and stopping the
 * service.</li>
 * </ul>
 * <p>
 * The results are sent as local broadcasts.
 * </p>
 * 
 * @see IntentService
 */
public class Audio606593_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance while the process lives; LOAD and
	 * EXPAND replace it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read by onDestroy() on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand() marks it cancelled on the main thread while the worker
	 * thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true; stopSelf() follows the cancel, so a later start gets a new instance
	 * with false.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the Intent needed to send a request for this service to load a
	 * playlist.
	 * 
	 * @param context
	 *            used to create the intent
	 * @param filename
	 *            of the playlist to load
	 * @return an Intent that can be used with startService(Intent)
	 * @see #getActionPrefix()
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The action built from getActionPrefix() must match the literal that onHandleIntent()
		// compares against.
		final Intent intent = new Intent(getActionPrefix()
				+ "action.LOAD", null, context,
				Audio606593_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check, so loads from this intent never end as
		// STALE. If the extra is left out, onHandleIntent() uses one day instead.
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads and returns a playlist with the specified fileName.
	 * 
	 * @param fileName
	 *            to load the playlist from
	 * @param maximumAgeMillisecs
	 *            of the playlist file, or 0 to accept a file of any age
	 * @return a playlist loaded from a file or null if the file could not be
	 *         found or read, or is stale.
	 */
	private Playlist loadPlaylist(final String fileName, final long maximumAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// A new loader is made for each call, so a cancel from onStartCommand() or onDestroy()
		// reaches the read that is running now.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				// Returns null without a new status, so the stored status stays LOADING as set by
				// onHandleIntent().
				if (this.playlistLoader.isCancelled()
						|| this.playlistLoader.hasFailed()) {
					return loadedPlaylist;
				}
				// A file older than the maximum age, or modified in the future, is stale.
				final long timePassedSinceLastModified = now - this.playlistLoader.timestamp;
				if (maximumAgeMillisecs > 0 && (timePassedSinceLastModified < 0 || timePassedSinceLastModified > maximumAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					// The static current playlist is not set here; onHandleIntent() sets it only
					// if the load was not cancelled.
					loadedPlaylist = this.playlistLoader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns the playlist status retrieved from the playlist configuration
	 * file.
	 * 
	 * @param activity
	 *            whose configuration file is read
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper activity) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// This preference file name and the "STATUS" key must match the ones setStatus() writes.
		final SharedPreferences config = activity.getSharedPreferences(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager",
				Context.MODE_PRIVATE);
		if (config != null) {
			// valueOf() throws IllegalArgumentException for a name that is not an enum constant,
			// so renaming a PlaylistStatus constant affects values already stored.
			if (config.contains("STATUS")) {
				readStatus = PlaylistStatus.valueOf(config.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	/**
	 * Renaming this prefix also requires changing the action literals in onHandleIntent() and
	 * onStartCommand().
	 */
	public static String getActionPrefix() {
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		Audio606593_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}

	private void savePlaylist(final Playlist activePlaylist, final String fileName) {
		// A null or empty file name sets ERROR_SAVING and sends the error broadcast; a null name
		// leaves out the FILENAME extra.
		if (activePlaylist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(activePlaylist);
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.save(this, fileName);
			// SAVED is set only after write() returns without an exception.
			this.setStatus(PlaylistStatus.SAVED);
			Intent announcement = new Intent();
			announcement.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.broadcast.PLAYLIST_SAVED");
			announcement.addCategory(Intent.CATEGORY_DEFAULT);
			announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", fileName);
			this.broadcastManager.sendBroadcast(announcement);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the current service processing status and saves the status to the
	 * configuration file
	 * 
	 * @param newStatus
	 *            to be set and saved
	 * @see {@link PlaylistStatus}
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError() call that follows reports this status.
		this.status = newStatus;

		final SharedPreferences config = this.getSharedPreferences(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager",
				Context.MODE_PRIVATE);
		if (config != null) {
			final SharedPreferences.Editor editor = config.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				// commit() writes synchronously, so readStatus() in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message. The broadcast intent contains extra
	 * key-value pairs for the processing status, the fileName of the playlist
	 * if the fileName is not null, and the currentPlaylistId if the
	 * currentPlaylistId is not null.
	 * 
	 * @param fileName
	 *            of the playlist
	 * @param currentPlaylistId
	 *            of the playlist
	 */
	private void broadcastError(final String fileName, final String currentPlaylistId) {
		Intent announcement = new Intent();
		announcement.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.broadcast.ERROR");
		announcement.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the most recent setStatus() value, so every caller sets the status before
		// calling this.
		announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", fileName);
		}
		if (currentPlaylistId != null) {
			announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		this.broadcastManager.sendBroadcast(announcement);
	}

	public Audio606593_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio606593_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio606593_PlaylistManager.currentPlaylist;
	}

	/**
	 * Indicates if this service's last processing status was expanding a
	 * playlist.
	 * <p>
	 * Get the current status from the configuration file which can be read when
	 * starting an activity that is launched when a previously background
	 * process is processed on the UI thread.
	 * 
	 * @param activity
	 *            having a saved playlist status
	 * @return true if expanding the playlist has been started and not
	 *         completed
	 */
	static boolean isExpanding(final ContextWrapper activity) {
		// Reads the stored value, which stays as it is until the next setStatus(), even after the
		// service has stopped.
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if this service's last processing status was loading or
	 * expanding a playlist.
	 * <p>
	 * Get the current status from the configuration file which can be read when
	 * starting an activity that is launched when a previously background
	 * process is processed on the UI thread.
	 * 
	 * @param context
	 *            having a saved playlist status
	 * @return true if loading or expanding the playlist has been started and
	 *         not completed
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if this service's last processing status was saving or
	 * expanding a playlist.
	 * <p>
	 * Get the current status from the configuration file which can be read when
	 * starting an activity that is launched when a previously background
	 * process is processed on the UI thread.
	 * 
	 * @param context
	 *            having a saved playlist status
	 * @return true if saving or expanding the playlist has been started and not
	 *         completed
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result broadcast goes through
		// it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; only loads and expansions are
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the read, so isLoadingOrExpanding() is true while the
				// file is read.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms = 24 × 60 × 60 × 1000, one day, used when the extra
				// is absent.
				final long maxAgeMillisecs = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty name ends with ERROR_LOADING, and no loader is created.
				if (fileName != null && !"".equals(fileName)) {
					Playlist newPlaylistId = this.loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, which is then neither published nor made current.
					if (this.cancelled
							|| (this.playlistLoader != null && this.playlistLoader
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander
									.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					} else {
						if (newPlaylistId != null) {
							if (newPlaylistId != null) {
								Intent announcement = new Intent();
								announcement.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.broadcast.PLAYLIST_LOADED");
								announcement.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist() see the new one.
								Audio606593_PlaylistManager.currentPlaylist = newPlaylistId;
								announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", fileName);
								announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId.id);
								this.broadcastManager.sendBroadcast(announcement);
							}
						} else {
							Intent announcement = new Intent();
							announcement.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							announcement.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
							// the loader was cancelled or failed.
							announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", this.status.name());
							announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(announcement);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				final Playlist activePlaylist = Audio606593_PlaylistManager.currentPlaylist;
				String activePlaylistId = null;
				if (activePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					activePlaylistId = activePlaylist.id;
					// The four resource id extras default to 0, so callers must supply each one,
					// and each must name a string-array resource.
					final int filesResId = intent.getIntExtra(
							"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent
							.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
					// getStringExtra() can return null, which passes this test; savePlaylist()
					// then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(fileName)
							&& intent.getBooleanExtra(
									"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// This only catches a cancel that came before expansion; the check after
					// expansion catches one that came during it.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, activePlaylist.id);
						return;
					} else {
						if (activePlaylist != null) {
							newPlaylist = null;
							final Resources resources = this.getResources();
							if (resources != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(
										activePlaylist.id, activePlaylist.name);
								if (this.playlistExpander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The playlist metadata is copied into the expander before
									// expand(), so the expanded playlist keeps it.
									playlistExpander.description = activePlaylist.description;
									playlistExpander.author = activePlaylist.author;
									playlistExpander.category = activePlaylist.category;
									playlistExpander.artwork = activePlaylist.artwork;
									newPlaylist = playlistExpander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							} 
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is not
					// published even if it produced a playlist.
					if (this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, activePlaylistId);
					} else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent announcement = new Intent();
							announcement.setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							announcement.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// see the expanded playlist.
							Audio606593_PlaylistManager.currentPlaylist = newPlaylist;
							announcement.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.broadcastManager.sendBroadcast(announcement);
						}
						// Saving comes after the EXPANDED broadcast, so the stored status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							this.savePlaylist(newPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, activePlaylistId);
					}
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio606593_PlaylistManager.currentPlaylist, intent
						.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME"));
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel action is handled in onStartCommand().
			}
		}
	}

	/**
	 * The cancel action is processed here, on the main thread, so that it takes
	 * effect while onHandleIntent() is still working on an earlier intent.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before the intent is queued, so a CANCEL
		// reaches work that is already running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606593.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued;
				// onDestroy() then cancels the running work.
				this.stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent(), where CANCEL is ignored.
		return super.onStartCommand (intent, flags, startId);
	}
}
