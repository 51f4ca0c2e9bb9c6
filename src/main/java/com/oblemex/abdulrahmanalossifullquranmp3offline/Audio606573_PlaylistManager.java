/*
 * Runs playlist loading, expanding and saving as a background service that handles one queued
 * intent at a time on a worker thread, while cancel requests are caught early on the main thread
 * in onStartCommand. Each job records its progress in a shared playlist status that is written to
 * SharedPreferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding checks. Results go out as local broadcasts. A successful load or expand replaces the
 * static current playlist, and a save writes whichever playlist is current at that time. Expanding
 * needs a playlist that was already loaded or set, so a load or setCurrentPlaylist must come
 * first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio606573_PlaylistManager extends IntentService {
	
	/**
	 * Action names are the shared prefix plus a suffix. getActionPrefix returns a constant
	 * literal, so these static initialisers can call it safely.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Outgoing broadcast actions. Receivers registered with LocalBroadcastManager must use these
	 * exact strings.
	 */
	private static final String BROADCAST_ACTION_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Preferences file and key that hold the last status name. This lets the status outlive the
	 * service instance.
	 */
	private static final String STATUS_PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These are volatile because the worker thread assigns them in onHandleIntent, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander saveTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent in onStartCommand. The worker checks it after a load finishes
	 * and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio606573_PlaylistManager() {
		super("Audio606573_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the playlist stored in
	 * the given file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio606573_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private static Playlist currentPlaylist;

	/**
	 * Returns null when the loader was cancelled or failed, when the file is older than maxAge, or
	 * when an IOException occurs. A cancel or failure without an exception leaves the status at
	 * the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before loading, so the age is measured against the moment the
				// request began rather than when reading ended.
				long timeBeforeLoading = System.currentTimeMillis();

				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					if (maxAge > 0) {
						// For example, with maxAge 86,400,000 ms (one day) and a file saved two
						// days earlier, the age is about 172,800,000, which exceeds maxAge, so the
						// result is STALE. A negative age means the timestamp lies in the future,
						// and that is also treated as stale.
						long age = timeBeforeLoading - loadTask.timestamp;
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loadTask.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the new playlist before the caller broadcasts
					// LOADED and updates currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
        // Saving reuses a PlaylistLoader built around the playlist. The assignment also makes this
        // save reachable from onDestroy, which skips cancelling it while the status is SAVING.
        loadTask = new Playlist.PlaylistLoader(playlist);

        if (loadTask != null) {
            try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
	}
	
	/**
	 * commit writes synchronously, so a status poll from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(STATUS_PREFS_KEY, status.name());
			prefsEditor.commit();
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the failure, such as ERROR_LOADING or
		// CANCELLED_EXPANDING, so receivers can tell the kinds of failure apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expansion may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
            super.onCreate();
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
		// The loader is marked cancelled here only when the status is not SAVING, so an ongoing
		// save is allowed to finish.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
			loadTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;

        if (saveTask != null && (saveTask.isPending() || saveTask.isRunning()))
        	saveTask.cancel();

        super.onDestroy();
    }
	
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default age limit is one day (1000 × 60 × 60 × 24
				// = 86,400,000 ms).
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked first, so a cancel that arrives during loading reports
				// CANCELLED_LOADING even if a playlist was returned.
				if (cancelled ||
					(loadTask != null && loadTask.isCancelled()) ||
					(saveTask != null && saveTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null) {
					if (newPlaylist != null) {						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status tells why nothing was loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is kept so that error broadcasts sent after the expansion can still name
				// the original playlist.
				String playlistId = oldPlaylist.id;

				Playlist expandedPlaylist = null;
				// A missing resource id defaults to 0, which is then passed directly to
				// getStringArray.
				int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this empty-string test. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts with the old playlist's id and name, so the expanded
						// playlist keeps its identity.
						saveTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if (saveTask != null) {
							String[] files = resources.getStringArray(resFilesId);
							String[] titles = resources.getStringArray(resTitlesId);
							String[] descriptions = resources.getStringArray(resDescriptionsId);
							String[] trackTypeStrings = resources.getStringArray(resTrackTypesId);

							// Copying the folder and modes keeps them across the expansion.
							saveTask.path = oldPlaylist.folder;
							saveTask.repeatMode = oldPlaylist.repeatMode;
							saveTask.shuffleMode = oldPlaylist.shuffleMode;
							
							// The four string arrays are passed to expand in this fixed order:
							// files, titles, descriptions, track types.
							expandedPlaylist = saveTask.expand(files, titles, descriptions, trackTypeStrings).build();
						}
					}
				}

				if (saveTask != null && saveTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified before currentPlaylist is replaced and the EXPANDED
					// broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs only after EXPANDED has been broadcast, so receivers see the
					// expansion first and then SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				// The current playlist is saved as it stands when this intent is handled, which
				// includes any earlier expansion.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;

				if (saveTask != null)
					saveTask.cancel();

				// stopSelf makes onDestroy run once the queue finishes, and onDestroy repeats the
				// cancellation on any pending or running task.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
