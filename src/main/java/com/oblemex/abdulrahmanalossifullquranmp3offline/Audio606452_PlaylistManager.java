package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.PlaylistExpander;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.PlaylistLoader;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.PlaylistLoader.FileLoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves playlists, and expands playlists containing
 * placeholder items using resource arrays.
 */
public class Audio606452_PlaylistManager extends IntentService {
	/**
	 * Default constructor using a service name.
	 */
	public Audio606452_PlaylistManager() {
		super("Audio606452_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist file in the background.
	 * @param context the context creating the intent
	 * @param filename the filename of the playlist file
	 * @return an intent to use with Service.startService calls
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its timestamp. A load intent without this extra gets one day instead.
		return new Intent(
			LOAD_PLAYLIST_ACTION,
			null,
			context,
			Audio606452_PlaylistManager.class)
			.putExtra(PLAYLIST_FILENAME_EXTRA, filename)
			.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
	}

	/*
	 * Loads the playlist as a structure
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the load. With maxAge 86,400,000 (one day), a
				// timestamp 90,000,000 ms old, or one in the future (negative age), gives STALE
				// and a null playlist.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Make sure we are not cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, on the worker thread, before
						// onHandleIntent makes this the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fileEx) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current playlist manager status.
	 * @param context the context requesting the status
	 * @return the playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the saved preference rather than the field, so static callers outside the
		// service instance see the last status. Renaming a PlaylistStatus constant makes an
		// already stored name throw in valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Try to get the last status set
		SharedPreferences prefs = context.getSharedPreferences(
			PROPERTIES_NAME,
			0);
		if (prefs != null && prefs.contains(STATUS_SETTING)) {
			status = PlaylistStatus.valueOf(
						prefs.getString(
								STATUS_SETTING,
								PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the property name prefix used with actions,
	 * extras, etc.
	 * @return the property name prefix string
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix, but the extra keys do not.
		return PROPERTIES_PREFIX;
	}
		
	/**
	 * Sets the current playlist.
	 * @param playlist the playlist to use as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio606452_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * Save the given playlist with the given filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Success
		// returns early, so the error path runs only on failure.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Save to file
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers calling getStatus already see
				// it.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the playlist been saved to file
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(intent);
				// Done
				return;
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		// Handle any errors saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets the current playlist manager status.
	private void setStatus(PlaylistStatus newStatus) {
		// broadcastError and the not-loaded broadcast read this field, so status must be set
		// before either is sent.
		status = newStatus;
		// Save the last playlist manager status set
		SharedPreferences prefs = getSharedPreferences(PROPERTIES_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_SETTING, newStatus.name());
				// commit writes synchronously, so getStatus elsewhere sees the new value as soon
				// as this returns.
				editor.commit();
			}
		}	
	}

	// Sends an error broadcast.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the end status
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the last playlist accessed.
	 * @return the playlist accessed last
	 */
	static Playlist getCurrentPlaylist() {
		return Audio606452_PlaylistManager.currentPlaylist;
	}

	/**
	 * Checks if playlists are being expanded.
	 * @param context the context checking
	 * @return true if expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Get current status
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if currently loading or expanding a playlist.
	 * @param context the context checking
	 * @return true if working on a playlist, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Get current status
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if currently saving or expanding a playlist.
	 * @param context the context asking
	 * @return true if working on a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Get current status
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// IntentService calls onCreate before any onHandleIntent, so broadcaster is set before it
		// is used.
		super.onCreate();
		// Get local broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Mark for cancellation
			loader.state = FileLoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancelled for playlist expansion
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handles actions on playlists.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the single IntentService worker thread, one intent at a time, in arrival
		// order.
		if (intent != null) {
			String action = intent.getAction();
			// Check on action
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				String filename = null;
				// Get intent data
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(
						PLAYLIST_MAX_AGE_MILLISECS_EXTRA,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
							filename,
							maxAge);
					// A cancel can arrive from onStartCommand while loading, so all three flags
					// are checked before the result is published.
					if (!cancelled &&
						(loader == null  || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the playlist is loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast an empty playlist
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
								STATUS_EXTRA,
								status.name());
							broadcast.putExtra(
								PLAYLIST_FILENAME_EXTRA,
								filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Filename is bad
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				// Expand the currently selected playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expanded = null;
				Resources res = null;
				// Get the current playlist
				playlist = Audio606452_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get resource arrays from the intent data
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// A null filename still sets the flag. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
						saveAfterExpanding = true;
					}
					// Make sure we are not cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null && (res = getResources()) != null) {
						// Do the expansion
						this.expander = new PlaylistExpander(
												playlist.id,
												playlist.name);
						if (expander != null) {
							// Get contents of resource arrays
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(typesResId);
							// The placeholder's name, group, extra and type are copied so the
							// built playlist keeps them. Its id and title go through the
							// constructor.
							expander.name = playlist.name;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expanded = expander.expand(
								files,  // file
								titles,  // titles
								descriptions,  // descriptions
								trackTypes)  // types
								.build();
						}
					}
					// Make sure we've not been cancelled
					if (expander != null && expander.isCancelled()) {
						// A cancelled expander overrides any built result, so currentPlaylist
						// keeps the placeholder.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						// Update the current playlist to the one expanded from the
						// playlist placeholder
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast the playlist is expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving follows the expanded broadcast, moving the status from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save to file
							savePlaylist(expanded, filename);
						}
					}
					else {
						// Expansion Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, this ends in ERROR_SAVING and an error broadcast.
				savePlaylist(
						Audio606452_PlaylistManager.currentPlaylist,
						intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread, so it reaches a running onHandleIntent
			// instead of waiting in the queue. The flag is never reset for this service instance.
			if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				// Set as cancelled
				cancelled = true;
				// Check for cancel
				if (loader != null) {
					this.loader.state = FileLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// The cancel intent is queued as well; onHandleIntent matches no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Name of the preferences holding the status
	private static final String PROPERTIES_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager";
	// Prefix of the property names
	private static final String PROPERTIES_PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.";
	// Preference key of the last status
	private static final String STATUS_SETTING = "STATUS";
	// Actions
	private static final String LOAD_PLAYLIST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.CANCEL";
	// Broadcast actions
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Extras
	private static final String PLAYLIST_FILENAME_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
	/**
	 * This is in milliseconds. A value of 0 or less disables the staleness check, and when the
	 * extra is absent the limit is one day.
	 */
	private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Current playlist
	private static Playlist currentPlaylist = null;
	// Current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Used to load the playlist
	private volatile PlaylistLoader loader = null;
	// Used to expand the playlists
	private volatile PlaylistExpander expander = null;
	// Used to cancel service
	private volatile boolean cancelled = false;
	// Used to broadcast playlist stuff
	private LocalBroadcastManager broadcaster = null;
}
