/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts whose actions are the action prefix plus a
 * broadcast suffix. Each step records a PlaylistStatus in a volatile field and also in private
 * shared preferences, so the static helpers can query progress from any context. A loaded or
 * expanded playlist is kept in a static field shared across service instances. EXPAND and SAVE
 * work on whatever that field holds, so a LOAD (or setLoadedPlaylist) must come first. Cancel
 * requests arrive through onStartCommand on the main thread, flag the active loader or expander,
 * and stop the service.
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

public class Audio606549_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Appended to the action prefix.
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_PREFIX =
			"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written by setStatus on the worker thread and read by onDestroy and broadcastError; volatile
	 * so those reads see the latest stage.
	 */
	private volatile PlaylistStatus status;

	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful load or
	 * expansion and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * One field serves both loading and saving, because savePlaylist replaces it; onStartCommand
	 * may set its state from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcastManager;

	public Audio606549_PlaylistManager()
	{
		super(Audio606549_PlaylistManager.class.getSimpleName());

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a stored playlist loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio606549_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. In
	 * the cancel and failure cases the status stays LOADING, as set by the caller, and no other
	 * status is written.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist list = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Playlist was cancelled (or otherwise couldn't be loaded; doesn't matter what).
					// No need to do anything else.
				}
				else
				{
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge and the list is STALE. A negative age, meaning a timestamp in
					// the future, is treated as stale too.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
						list = null;
					}
					else
					{
						list = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the list before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(list);
					}
				}
			}
			catch (FileNotFoundException x)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}

	/**
	 * Reads preferences rather than the field, so callers outside the service see the last stored
	 * status even when no instance is running. A missing key gives UNKNOWN. valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist list)
	{
		loadedPlaylist = list;
	}

	/**
	 * On success it broadcasts SAVED with the filename. Bad arguments or an IOException broadcast
	 * ERROR with the filename and status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist list, String filename)
	{
		if (list == null || filename == null || "".equals(filename))
		{
			// Something was horribly wrong.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field makes a later cancel target this save, but onDestroy leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(list);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException x)
			{
				x.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell from the carried status which stage failed, so setStatus must run
		// before every call here.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Like the two helpers below, this goes through stored preferences, so a status written before
	 * the process ended is still reported afterwards.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean isExp = false;

		PlaylistStatus currentStatus = readStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.EXPANDING)
		{
			isExp = true;
		}

		return isExp;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean isLoadOrExp = false;

		PlaylistStatus currentStatus = readStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING)
		{
			isLoadOrExp = true;
		}

		return isLoadOrExp;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean isSaveOrExp = false;

		PlaylistStatus currentStatus = readStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING)
		{
			isSaveOrExp = true;
		}

		return isSaveOrExp;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onHandleIntent sends every broadcast through this instance, and it runs only after
		// onCreate has set it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			// A save in progress is left to finish.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent carry 0 here; only a LOAD intent without this
				// extra gets the one-day default.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Catches a cancel that arrived before the load started, through the flag, or
					// while it ran, through the loader state.
					if (cancelled ||
						loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Broadcast whether playlist was loaded.
						if (playlist != null)
						{
							Intent remIntent = new Intent();
							remIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
							remIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver calling getLoadedPlaylist gets the
							// new list.
							loadedPlaylist = playlist;
							remIntent.putExtra(EXTRA_FILENAME, filename);
							remIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(remIntent);
						}
						else
						{
							Intent remIntent = new Intent();
							remIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							remIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart, or see LOADING when the loader failed or was
							// cancelled.
							remIntent.putExtra(EXTRA_STATUS, status.name());
							remIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(remIntent);
						}
					}
				}
				else
				{
					// Something was horribly wrong.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// These ids name four string-array resources: files, titles, descriptions and
					// track types. They are passed to the expander together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename falls through to the
					// extra, and savePlaylist then rejects null with ERROR_SAVING.
					boolean saveAfterwards = (("".equals(filename)) ?
												(false) :
												(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist expandedList = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded list inherits these fields from the loaded
								// playlist, while its id and name come from the constructor.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;

								expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						// Playlist expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedList);

						// Broadcast the expanded playlist.
						{
							Intent remIntent = new Intent();
							remIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							remIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the loaded one, so a later EXPAND or SAVE
							// works on it.
							loadedPlaylist = expandedList;
							remIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(remIntent);
						}

						// Saving happens after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterwards)
						{
							savePlaylist(expandedList, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// If an expansion ran earlier, this is the expanded list, because the expand step
				// replaced loadedPlaylist.
				final Playlist list = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(list, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This is handled via onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// The worker handles queued intents one by one, so a cancel is acted on here, on the
			// main thread, to reach work that is already running.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf with no start id stops the service even with intents still queued, and
				// onDestroy then runs its own cancel checks.
				stopSelf();
			}
		}

		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
