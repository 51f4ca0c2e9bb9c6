/*
 * Loads a playlist from a file, expands the currently loaded playlist with track data from
 * resource string arrays, and saves playlists, each on the IntentService worker thread in
 * onHandleIntent. Results go out as local broadcasts that carry the filename, the playlist id and
 * the status name. Each status change is also written to shared preferences, so the static helpers
 * readStatus, isLoading, isExpanding and isSaving can query it from elsewhere. The static
 * loadedPlaylist is shared by all instances and read by expand and save requests, so those find
 * nothing until a load, an expand or setLoadedPlaylist has stored a playlist there. A cancel
 * request is handled in onStartCommand, which flags the running loader or expander.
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

public class Audio606457_PlaylistManager extends IntentService {
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
	 * class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the result of the last load or expand outlives this service instance and is
	 * visible to later requests.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio606457_PlaylistManager() {
		super( "Audio606457_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone while saving, so destroying the service does not cancel a
		// save that is in progress.
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) {
			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		}
		if( expander != null ) {
			if( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			final String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because IntentService queues intents
			// and runs them one at a time, so a queued cancel would only arrive after the load or
			// expand it targets had finished.
			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// gets called on a background thread. Now we can do the actual work!
		if( workIntent != null ) {
			final String action = workIntent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, the maximum age is 86,400,000 ms, which is 24 hours;
				// createLoadIntent sends 0, which turns the age check in loadPlaylist off.
				final long maxAge = workIntent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				if( filename == null || "".equals( filename ) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
				else {
					final Playlist playlist = loadPlaylist( filename, maxAge );
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast even if a playlist came back.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null ) {
						if( playlist != null ) {
							final Intent intent = new Intent();
							intent.setAction( ACTION_PLAYLIST_LOADED );
							intent.addCategory( Intent.CATEGORY_DEFAULT );
							Audio606457_PlaylistManager.loadedPlaylist = playlist;
							intent.putExtra( EXTRA_FILENAME, filename );
							intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( intent );
						}
					}
					else {
						// Here status holds what loadPlaylist set: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
						// Receivers tell these apart by EXTRA_STATUS.
						final Intent intent = new Intent();
						intent.setAction( ACTION_PLAYLIST_NOT_LOADED );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( EXTRA_STATUS, status.name() );
						intent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( intent );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = Audio606457_PlaylistManager.loadedPlaylist;
				if( sourcePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
				else {
					final String srcId = sourcePlaylist.id;
					Playlist resultPlaylist = null;
					// Callers must supply all four ids, because getStringArray throws
					// Resources.NotFoundException for an id that is not defined, such as the
					// default 0.
					final int filesResId    = workIntent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId   = workIntent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descResId     = workIntent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int typesResId    = workIntent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename   = workIntent.getStringExtra( EXTRA_FILENAME );
					// A missing filename gives null, and "".equals(null) is false, so shouldSave
					// can still be true; savePlaylist then rejects the null name and broadcasts
					// ERROR_SAVING.
					final boolean shouldSave = ! "".equals( filename ) && workIntent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, sourcePlaylist.id );
						return;
					}
					else if( sourcePlaylist != null ) {
						final Resources res = getResources();
						if( res != null ) {
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
							if( expander != null ) {
								final String[] filenames   = res.getStringArray( filesResId );
								final String[] titles      = res.getStringArray( titlesResId );
								final String[] descs       = res.getStringArray( descResId );
								final String[] trackTypes= res.getStringArray( typesResId );
								// The local reference keeps working on this expander even if the
								// field is replaced later.
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.path = sourcePlaylist.folder;
								currentExpander.description = sourcePlaylist.description;
								currentExpander.author = sourcePlaylist.author;
								currentExpander.artwork = sourcePlaylist.artwork;
								// The four arrays are passed as parallel lists, one entry per
								// track.
								resultPlaylist = currentExpander.expand( filenames, titles, descs, trackTypes ).build();
							}
						}
					}
					// Cancellation wins over a result, matching the load path.
					if( ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, srcId );
					}
					else if( resultPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before any receiver hears about
						// it.
						AudioService.onPlaylistExpanded( resultPlaylist );
						if( resultPlaylist != null ) {
							final Intent intent = new Intent();
							intent.setAction( ACTION_PLAYLIST_EXPANDED );
							intent.addCategory( Intent.CATEGORY_DEFAULT );
							// Replacing the shared playlist makes later save and expand requests
							// work on the expanded version.
							Audio606457_PlaylistManager.loadedPlaylist = resultPlaylist;
							intent.putExtra( EXTRA_PLAYLIST_ID, resultPlaylist.id );
							broadcastManager.sendBroadcast( intent );
						}
						// Saving happens after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if( shouldSave ) {
							savePlaylist( resultPlaylist, filename );
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, srcId );
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist sourcePlaylist = Audio606457_PlaylistManager.loadedPlaylist;
				final String filename   = workIntent.getStringExtra( EXTRA_FILENAME );
				// If nothing has been loaded, sourcePlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( sourcePlaylist, filename );
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				// not doing anything here, because onStartCommand already cancelled
				// the loader or expander (whatever is running at the moment)
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success broadcasts PLAYLIST_SAVED and
	 * returns early; every other path falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if( playlist != null && filename != null && ! "".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Stored in the field so that onDestroy, seeing status SAVING, does not cancel it.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				final Intent intent = new Intent();
				intent.setAction( ACTION_SAVED_PLAYLIST );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Returns null unless the loader read the file without cancellation or failure and the data
	 * passed the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long ts = System.currentTimeMillis();
				loader.load( this, filename );
				if( loader.isCancelled() || loader.hasFailed() ) {
					// Cancel and failure return without changing status, which stays LOADING.
					return playlist;
				}
				// Example: ts 1,000,000 and file timestamp 900,000 give an age of 100,000, which
				// is fresh under a 24-hour maxAge. A file timestamp later than ts gives a negative
				// age and counts as stale. A maxAge of 0 or below skips the check.
				long age = ts - loader.timestamp;
				if( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.toPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( playlist );
				}
			}
			catch( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences( PLAYLIST_MANAGER_PREFS, 0 );
		if( sharedPreferences != null ) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null ) {
				editor.putString( PLAYLIST_MANAGER_PREFS_STATUS, status.name() );
				// commit writes at once, so a readStatus call from another component sees the new
				// status right away.
				editor.commit();
			}
		}
	}

	/**
	 * The status must be set before calling, because its name goes out as EXTRA_STATUS to tell
	 * receivers which failure happened.
	 */
	private void broadcastError( String filename, String srcId ) {
		final Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( srcId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, srcId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	// static stuff

	public static String getActionPrefix() {
		// Actions use this prefix, while extras use the separate EXTRA_PREFIX below, so senders
		// must use the matching constants.
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.";
	}

	/**
	 * The fields are set in the order they are written, so ACTION_PREFIX must come before the
	 * action names built from it.
	 */
	private static final String
			ACTION_PREFIX        = getActionPrefix(),
			EXTRA_PREFIX         = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.",
			ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL",
			ACTION_LOAD          = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND        = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE          = ACTION_PREFIX + "action.SAVE",
			ACTION_PLAYLIST_LOADED            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_EXPANDED          = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			ACTION_SAVED_PLAYLIST             = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			ACTION_PLAYLIST_NOT_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_ERROR             = ACTION_PREFIX + "broadcast.ERROR",
			EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS",
			PLAYLIST_MANAGER_PREFS      = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager",
			PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	/**
	 * A maxAge of 0 turns the staleness check off, so any file that loads is accepted.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio606457_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_PREFS, 0 );
		if( sharedPreferences != null && sharedPreferences.contains( PLAYLIST_MANAGER_PREFS_STATUS ) ) {
			// The stored text is only ever written by setStatus as an enum name, so valueOf can
			// map it back. If the key is absent, the result is UNKNOWN.
			status = PlaylistStatus.valueOf( sharedPreferences.getString( PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static boolean isLoading( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		// Expanding counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		// Expanding also counts as saving, matching that an expand request can end with a save
		// when EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that the next expand or save request will use.
	 */
	static void setLoadedPlaylist( Playlist loadedPlaylist1 ) {
		loadedPlaylist = loadedPlaylist1;
	}
}
