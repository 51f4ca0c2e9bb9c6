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
 * IntentService that handles LOAD, EXPAND and SAVE on one worker thread, one Intent at a time.
 * CANCEL is acted on in onStartCommand(). Each status change is also written to SharedPreferences,
 * so the static queries can read it without a reference to this instance.
 */
public class Audio606515_PlaylistManager extends IntentService
{
	// Common prefix of the actions, broadcasts and the preferences name.
	private static final String PLAYLISTMANAGER_ROOT = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.";

	// Name of the SharedPreferences file and the key of the cached status.
	private static final String SP_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";

	// Default maximum age of a Playlist file when the Intent doesn't give one.
	private static final long ONE_DAY_MILLISECONDS = 86400000L;

	// Intent actions
	private static final String PLAYLISTMANAGER_ACTION_ROOT = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.action.";
	private static final String PLAYLISTMANAGER_ACTION_LOAD	= PLAYLISTMANAGER_ACTION_ROOT + "LOAD";
	private static final String PLAYLISTMANAGER_ACTION_EXPAND = PLAYLISTMANAGER_ACTION_ROOT + "EXPAND";
	private static final String PLAYLISTMANAGER_ACTION_SAVE	= PLAYLISTMANAGER_ACTION_ROOT + "SAVE";
	private static final String PLAYLISTMANAGER_ACTION_CANCEL = PLAYLISTMANAGER_ACTION_ROOT + "CANCEL";
	
	// Intent extra params
	private static final String PLAYLISTMANAGER_EXTRA_ROOT = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.";
	private static final String PLAYLISTMANAGER_EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA_ROOT + "FILENAME";
	private static final String PLAYLISTMANAGER_EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_ROOT + "STATUS";
	private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA_ROOT + "MAX_AGE_MILLISECS";
	private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_ROOT + "FILES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_ROOT + "TITLES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA_ROOT + "TRACK_TYPES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_ROOT + "PLAYLIST_ID";
	private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_ROOT + "SAVE_AFTER_EXPANDING";
			
	// Intent broadcasts
	private static final String PLAYLISTMANAGER_BROADCAST_ROOT = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_BROADCAST_ROOT + "PLAYLIST_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_BROADCAST_ROOT + "PLAYLIST_EXPANDED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_BROADCAST_ROOT + "PLAYLIST_SAVED";
	private static final String PLAYLISTMANAGER_BROADCAST_ERROR = PLAYLISTMANAGER_BROADCAST_ROOT + "ERROR";
	
	// The single Playlist loaded.
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are written by onStartCommand() and onDestroy() on the main thread while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;

	/**
	 * Build an Intent to load a Playlist from a file.
	 * @param context The application Context.
	 * @param filePath The full path to the Playlist file.
	 * @return The Intent that was built.
	 */
	static Intent buildLoadIntent(Context context, String filePath)
	{
		Intent loadIntent = new Intent(
			PLAYLISTMANAGER_ACTION_LOAD,
			null,
			context,
			Audio606515_PlaylistManager.class);
		loadIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filePath);
		// 0 accepts a file of any age; an Intent without this extra gets ONE_DAY_MILLISECONDS in
		// onHandleIntent().
		loadIntent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Loads the single Playlist this app will use from a file.
	 * @param filePath The full path to the Playlist file.
	 * @param maxFileAgeMilliseconds The maximum age of the file; 0 or less means any age.
	 * @return The loaded Playlist, or null if the Playlist wasn't loaded.
	 */
	private Playlist loadPlaylist(String filePath, long maxFileAgeMilliseconds)
	{
		Playlist theList = null;
				
		// Make sure we can load a Playlist from a file.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return theList;
		}
		
		try
		{
			// Taken before reading, so the time spent reading doesn't count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filePath);
			if (loader.isCancelled() || loader.hasFailed())
			{
				// The load failed or was cancelled.
				return theList;
			}
			
			// Check to see if this Playlist is too old, if requested.
			long fileAgeMilliseconds = now - loader.timestamp;
			// A negative age means the timestamp lies in the future. Example: max 86400000 and a
			// file stamped 25 hours ago gives an age of 90000000, so the file is STALE.
			if ((maxFileAgeMilliseconds > 0) && ((fileAgeMilliseconds < 0) || (fileAgeMilliseconds > maxFileAgeMilliseconds)))
			{
				// The Playlist file is too old or dated in the future, so we're going to chuck it.
				setStatus(PlaylistStatus.STALE);
				return theList;
			}
			
			// Load the file into an object that we can more easily use.
			theList = loader.toPlaylist(this);
			// Status and AudioService are updated here, before onHandleIntent() checks for a
			// cancel and broadcasts.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(theList);
		}
		catch (FileNotFoundException ex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			// Log a message.
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return theList;
	}

	/**
	 * Returns UNKNOWN when no status has been cached. A stored name that matches no PlaylistStatus
	 * constant makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			SP_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(SP_KEY_STATUS))
			{
				String statusName = prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/**
	 * Common prefix of the action and broadcast names. It isn't the prefix of the extra names.
	 */
	public static String getActionPrefix()
	{
		return PLAYLISTMANAGER_ROOT;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null Playlist, or a null or empty path, gives ERROR_SAVING and an error broadcast without
	 * writing anything.
	 */
	private void savePlaylist(Playlist theList, String filePath)
	{
		if ((theList == null) || 
			(filePath == null) || ("".equals(filePath)))
		{
			// No Playlist to save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, PLAYLISTMANAGER_EXTRA_FILENAME, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(theList);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filePath);
			// SAVED is set only after save() returns. An IOException leaves the status at
			// SAVING, which the check below turns into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVED);
			
			// Successfully saved.
			Intent savedIntent = new Intent();
			savedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filePath);
										
			// Broadcast a Intent to indicate that the playlist was saved.
			broadcaster.sendBroadcast(savedIntent);
		}
		catch (IOException ex)
		{
			// Log a message.
			ex.printStackTrace();
		}
		
		if (status != PlaylistStatus.SAVED)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, PLAYLISTMANAGER_EXTRA_FILENAME, null);
		}
	}
	
	/**
	 * Updates both the field and the cached preference. commit() writes synchronously, so
	 * readStatus() elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			SP_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SP_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status always goes in the broadcast. The message is put under the key given in
	 * extra only when it is non-null, so callers without a message may pass a null key.
	 */
	private void broadcastError(String message, String extra, String playlistId)
	{
		// Broadcast a Intent to indicate that an error has occurred.
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		if (message != null)
		{
			errorIntent.putExtra(extra, message);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Gets the single Playlist that this app will use.
	 * @return The Playlist that is being used.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Check to see if the Playlist is busy expanding.
	 * @param context The Context used to get the cached status value.
	 * @return <code>true</code> if the Playlist is expanding.  <code>false</code>
	 * if it isn't.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Default constructor.
	 */
	public Audio606515_PlaylistManager()
	{
		// The name is used for the worker thread.
		super("Audio606515_PlaylistManager");
	}

	/**
	 * Performs a task sent via an Intent.
	 * @param intent The Intent being used.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (PLAYLISTMANAGER_ACTION_LOAD.equals(action))
			{
				// Load a Playlist object from a file.
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				// The Intent from buildLoadIntent() sends 0 here, so it loads a file of any age.
				long maxFileAgeMilliseconds = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);
				Playlist loadedList = null;
				if ((filePath != null) && (!"".equals(filePath)))
				{
					loadedList = loadPlaylist(filePath, maxFileAgeMilliseconds);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, PLAYLISTMANAGER_EXTRA_FILENAME, null);
					return;
				}

				// A cancel seen after loading wins even if a Playlist was loaded. In that case
				// currentPlaylist is not replaced and no LOADED broadcast is sent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, PLAYLISTMANAGER_EXTRA_FILENAME, null);
					
					// It looks like the user changed their mind.
					return;
				}
				
				if (loadedList != null)
				{
					if (loadedList != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when the load succeeds and wasn't
						// cancelled.
						currentPlaylist = loadedList;
						loadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filePath);
						loadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, loadedList.id);
													
						// Broadcast a Intent to indicate that the playlist was loaded.
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Broadcast a Intent to indicate that a valid Playlist could not be loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					notLoadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filePath);
					
					broadcaster.sendBroadcast(notLoadedIntent);
				}				
			}
			else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedList = null;
				String playlistId = null;
				// EXPAND works only on a Playlist that is already loaded. Without one,
				// ERROR_EXPANDING is broadcast with a null id.
				Playlist originalList = getCurrentPlaylist();
				if (originalList != null)
				{
					playlistId = originalList.id;
					// All four resource ids must be supplied. The default 0 names no resource, so
					// getStringArray() would fail.
					int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilePath = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = false;
					// A null path passes this check. The save is then attempted, and
					// savePlaylist() reports the error.
					if (!"".equals(playlistFilePath))
					{
						savePlaylistAfterExpanding = intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);							
					}
					
					// A cancel that arrived before expansion skips the work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, null, originalList.id);
						return;
					}
					else if (originalList != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(originalList.id, originalList.name);
							if (expander != null)
							{
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								
								// Seed the new Playlist with data from the original Playlist.
								expander.shuffleMode = originalList.shuffleMode;
								expander.repeatMode = originalList.repeatMode;
								
								// Expand the items with the resource data.
								expandedList = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					
					// A cancel during expansion discards the result, and currentPlaylist keeps the
					// original.
					if (expander != null)
					{
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, null, playlistId);
							return;
						}
					}
					
					if (expandedList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told while currentPlaylist still holds the original
						// list, which is replaced just below.
						AudioService.onPlaylistExpanded(expandedList);
						
						// Let listeners know that the playlist was expanded.
						if (expandedList != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							expandedIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expandedList.id);
							
							// Broadcast a Intent to indicate that the playlist was expanded.
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners hear of the
						// expansion before any saved or error broadcast.
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(expandedList, playlistFilePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null, playlistId);
				}					
			}
			else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist theList = getCurrentPlaylist();
				String playlistFilePath = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				savePlaylist(theList, playlistFilePath);
			}
			else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Sets up the broadcaster used to report what this Service is doing.
	 */
	@Override
	public void onCreate()
	{
		// Every broadcast uses the broadcaster, so it must exist before onHandleIntent() runs.
		super.onCreate();
	
		// Create the Broadcaster for letting other interested components know what is going
		// on with this Service.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any load or expansion that is still in progress.
	 */
	@Override
	public void onDestroy()
	{
		// A loader in use for saving is not cancelled, so a write in progress is not cut short.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
	
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the Intent is queued, so a CANCEL takes effect while
		// the worker is still busy. The CANCEL Intent is still queued, and onHandleIntent()
		// ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
			{
				// Set a flag to indicate that if any expansion is currently taking place,
				// it should stop.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
