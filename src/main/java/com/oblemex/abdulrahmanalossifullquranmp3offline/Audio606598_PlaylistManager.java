/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step's status is kept both
 * in a field and in a shared preferences file, so the static helpers can answer status queries
 * from any context. The current playlist sits in a static field that a successful load or
 * expansion replaces, and that expand and save read. A load, or setCurrentPlaylist, must therefore
 * come before expand or save. A cancel request sets flags that the worker checks after the loader
 * or expander returns.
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

public class Audio606598_PlaylistManager extends IntentService {
	/**
	 * Also names the preferences file that holds the status, once its trailing dot is dropped.
	 */
	private static final String ACTION_PREFIX =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.";
	// Extras use their own prefix, which lacks the "Audio606598" part of the action prefix
	private static final String EXTRA_PREFIX =
		"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
		"MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
		"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
		"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
		"SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance; it stays null until a load or expansion
	 * succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist s_currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	/**
	 * Mirrors the persisted status; broadcasts read their STATUS extra from this field.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	// Set by a cancel request; a cancelled service no longer reports results
	private volatile boolean m_cancelled;
	/**
	 * Assigned in onCreate, which must run before any broadcast is sent.
	 */
	private LocalBroadcastManager m_manager;

	public Audio606598_PlaylistManager() {
		super("Audio606598_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the field, so it answers even when the service is not
	 * running; the stored value is whatever the last setStatus wrote.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() { return Audio606598_PlaylistManager.s_currentPlaylist;	}

	static void setCurrentPlaylist(Playlist s_currentPlaylist) {
		Audio606598_PlaylistManager.s_currentPlaylist = s_currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_manager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, m_loader holds the loader built from the playlist being saved, so its
		// state is left alone.
		if (this.m_status != PlaylistStatus.SAVING) {
			if (this.m_loader != null) {
				if (this.m_loader.isRunning() || this.m_loader.isPending())
					this.m_loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}

		if (this.m_expander != null) {
			if (this.m_expander.isRunning() || this.m_expander.isPending())
				this.m_expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs right away on the main thread,
			// while onHandleIntent would queue it behind the running job. The intent still goes to
			// super, is queued, and onHandleIntent returns on it at once.
			if (ACTION_CANCEL.equals(action)) {
				this.m_cancelled = true;
				if (this.m_loader != null)
					this.m_loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				if (this.m_expander != null)
					this.m_expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio606598_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file is named after the action prefix without its trailing dot
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist currentPlaylist;
			String filename;

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, a file whose timestamp is two days old gives an age
				// of 172800000, which is above 86400000. loadPlaylist then sets STALE and returns
				// null, and the not-loaded broadcast carries STATUS STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L /* one day */);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					currentPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, since loading runs on this thread. A
					// cancelled load reports CANCELLED_LOADING even if a playlist was produced,
					// and s_currentPlaylist stays unchanged.
					if (this.m_cancelled ||
							(this.m_loader != null && this.m_loader.isCancelled()) ||
							(this.m_expander != null && this.m_expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (currentPlaylist != null) {
						if (currentPlaylist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory("android.intent.category.DEFAULT");
							s_currentPlaylist = currentPlaylist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							m_manager.sendBroadcast(loaded);
						}
					}
					else {
						// The STATUS extra tells why: NOT_FOUND, STALE, ERROR_LOADING, or still
						// LOADING if the loader reported failure without throwing.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory("android.intent.category.DEFAULT");
						notLoaded.putExtra(EXTRA_STATUS, this.m_status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						m_manager.sendBroadcast(notLoaded);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				currentPlaylist = s_currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;

					// All four ids must be supplied. 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the save is still tried;
					// savePlaylist then rejects null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist expandedPlaylist;
					// A cancel that arrived before this job started stops it before any resources
					// are read.
					if (this.m_cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a cancel on the main
							// thread can reach this expander while it works.
							this.m_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.m_expander != null) {
								final String[] filesData = resources.getStringArray(filesResId);
								final String[] titlesData = resources.getStringArray(titlesResId);
								final String[] descriptionsData = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypesData = resources.getStringArray
										(trackTypesResId);
								this.m_expander.description = currentPlaylist.description;
								this.m_expander.author = currentPlaylist.author;
								this.m_expander.category = currentPlaylist.category;
								this.m_expander.artwork = currentPlaylist.artwork;
								expandedPlaylist = this.m_expander.expand(filesData, titlesData,
										descriptionsData, trackTypesData).build();
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					else
						expandedPlaylist = null;

					// Cancellation wins over a result, so a cancelled expansion never replaces
					// s_currentPlaylist.
					if (this.m_expander != null && this.m_expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist; s_currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expanded = new Intent();
							expanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory("android.intent.category.DEFAULT");
							// Replaced only after AudioService has the expanded playlist, so
							// listeners of the broadcast find it through getCurrentPlaylist.
							s_currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							m_manager.sendBroadcast(expanded);
						}

						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, filename);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String) null, currentPlaylistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever s_currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				currentPlaylist = s_currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
				return;
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; every other outcome returns null
	 * with the reason left in the status. The time is read before load, so load time does not
	 * count toward age. For example, with maxAge 86400000 and a timestamp one hour old, age is
	 * 3600000, so the result is FRESH, the playlist is built and AudioService is told.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist localData = null;

		this.m_loader = new Playlist.PlaylistLoader();
		if (this.m_loader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.m_loader.load(this, filename);
				if (!this.m_loader.isCancelled() && !this.m_loader.hasFailed()) {
					final long age = now - this.m_loader.timestamp;
					// A negative age means the timestamp is later than now, and that is treated as
					// stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						this.setStatus(PlaylistStatus.STALE);
					else {
						localData = this.m_loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(localData);
					}
				}
			} catch (FileNotFoundException ignore) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return localData;
	}

	/**
	 * Replaces m_loader with one built from the playlist. Success sets SAVED, broadcasts and
	 * returns early; bad arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.m_loader = new Playlist.PlaylistLoader(playlist);

			if (this.m_loader == null)
				return;

			try {
				this.m_loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent saved = new Intent();
				saved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				saved.addCategory("android.intent.category.DEFAULT");
				saved.putExtra(EXTRA_FILENAME, filename);
				m_manager.sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The field is set first so broadcasts sent next see it. commit writes synchronously, so
	 * getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.m_status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from m_status, so callers set the status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();

		error.setAction(ACTION_BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.m_status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		m_manager.sendBroadcast(error);
	}
}
