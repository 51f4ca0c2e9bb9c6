/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcasts whose actions start with ACTION_PREFIX. Load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale. Expand builds a new playlist from the static
 * current playlist plus four string-array resources, and save writes the current or just-expanded
 * playlist. Each step records a PlaylistStatus in a field and in shared preferences, so other
 * components can poll it through readStatus and the is-helpers. Cancel is handled in
 * onStartCommand on the main thread, ahead of the queue, by setting volatile state that the worker
 * checks.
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

/*
	A service for Audio606238 that handles playlist-related actions: loading,
	expanding and saving playlists.
*/

public class Audio606238_PlaylistManager extends IntentService {
	public Audio606238_PlaylistManager() {
		super("Audio606238_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent_, int flags_, int startId_) {
		if (intent_ != null) {
			final String action = intent_.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so it holds for every later intent this
				// instance handles.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent_, flags_, startId_);
	}

	@Override
	protected void onHandleIntent(Intent intent_) {
		if (intent_ != null) {
			final String action = intent_.getAction();
			Intent broadcast;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// try to load it from a file

				String filename =
						intent_.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");

				// defaults to one day
				long maxAgeMilliseconds =
						intent_.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				Playlist playlist;

				if (filename != null && !"".equals(filename)) {
					// createLoadIntent sends 0, which disables the age check in loadPlaylist; only
					// intents that omit the extra get the one-day limit.
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation may come from the service flag, the loader state set in
				// onStartCommand, or the expander. Any one of them turns the outcome into
				// CANCELLED_LOADING, whatever loadPlaylist returned.
				if (!cancelled &&
						(playlistFile == null || !playlistFile.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					// we weren't cancelled; send either the PLAYLIST_LOADED
					// or the PLAYLIST_NOT_LOADED broadcast

					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					}
					else {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
						// failure without throwing.
						broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
					}

					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static playlist is read once, so later changes by other callers do not
				// affect this expansion.
				final Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					Playlist playlist = null;

					String oldPlaylistId;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String saveFilename = "";
					boolean saveAfterExpanding = false;

					oldPlaylistId = oldPlaylist.id;

					// All four ids must name string-array resources; 0, the default for a missing
					// extra, makes getStringArray throw Resources.NotFoundException, which is not
					// caught here.
					filesResId =
							intent_.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId =
							intent_.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId =
							intent_.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId =
							intent_.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					saveFilename = intent_.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");

					// A null filename passes this test and is rejected later in savePlaylist with
					// ERROR_SAVING.
					saveAfterExpanding =
							intent_.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							&& !"".equals(saveFilename);

					// The flag is checked before any resource is read, so a cancel that arrived
					// while this intent was queued skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						// load the resources

						Resources r = getResources();
						if (r != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it mid-expansion; the old playlist's metadata is copied onto
							// it.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.artwork = oldPlaylist.artwork;

								playlist =
										expander.expand(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}

					// Checked after expand returns, so a cancelled expander discards its result
					// even when build produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only after AudioService has received the new
						// playlist.
						currentPlaylist = playlist;

						broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);

						// save changes to disk
						if (saveAfterExpanding) {
							// The save sends its own PLAYLIST_SAVED or ERROR broadcast, after
							// PLAYLIST_EXPANDED.
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if nothing has been loaded or set it is null,
				// and savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent_.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// cancel any unfinished load or expansion
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * A max age of 0 means a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context_, final String filename_) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context_, Audio606238_PlaylistManager.class);

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename_);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the parsed playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled or failed load returns null with the status unchanged. The clock is read before
	 * loading. Example: with a max age of 86400000, a timestamp 90000000 ms old gives STALE and
	 * null, and a future timestamp gives a negative age, also stale.
	 */
	private Playlist loadPlaylist(final String filename_, final long maxAgeMilliseconds_) {
		Playlist playlist;
		playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				long fileTime, age;
				fileTime = System.currentTimeMillis();

				playlistFile.load(this, filename_);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// the file was successfully loaded and parsed - decide if it is okay to use
					age = fileTime - playlistFile.timestamp;

					if (maxAgeMilliseconds_ > 0) {
						if (age < 0 || age > maxAgeMilliseconds_) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told here, before onHandleIntent checks for cancellation, so
					// it can receive a playlist whose load is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces playlistFile with a writer, so a cancel or onDestroy after this point acts on the
	 * save's loader.
	 */
	private void savePlaylist(final Playlist playlist_, final String filename_) {
		if (playlist_ == null || filename_ == null || "".equals(filename_)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename_, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		final String filename = filename_;

		playlistFile = new Playlist.PlaylistLoader(playlist_);

		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast the filename of the saved playlist

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;

		SharedPreferences preferences =
				getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606238.PlaylistManager", 0);

		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status_.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Reads status from the field, so callers set the status first; every call site in this class
	 * does.
	 */
	private void broadcastError(final String filename_,
			final String groupsPlaylistId_) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
		if (filename_ != null) {
			broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename_);
		}
		if (groupsPlaylistId_ != null) {
			broadcast.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", groupsPlaylistId_);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist_) {
		currentPlaylist = playlist_;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_) {
		final PlaylistStatus kDefaultStatus = PlaylistStatus.UNKNOWN;

		PlaylistStatus statusFromPreferences = kDefaultStatus;

		SharedPreferences preferences =
				context_.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606238.PlaylistManager", 0);

		if (preferences != null && preferences.contains("STATUS")) {
			statusFromPreferences = PlaylistStatus.valueOf(
					preferences.getString("STATUS", kDefaultStatus.name()));
		}

		return statusFromPreferences;
	}

	static boolean isLoading(ContextWrapper context_) {
		PlaylistStatus status = readStatus(context_);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, and an expansion can be followed by a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context_) {
		PlaylistStatus status = readStatus(context_);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context_) {
		PlaylistStatus status = readStatus(context_);
		return status == PlaylistStatus.EXPANDING;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;

	/**
	 * These fields are written from both the main thread (onStartCommand, onDestroy) and the
	 * worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	final static private String ACTION_PREFIX =
			"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606238.PlaylistManager.";
	final static private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
}
