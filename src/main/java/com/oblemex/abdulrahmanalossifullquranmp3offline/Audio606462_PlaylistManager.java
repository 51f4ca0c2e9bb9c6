/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on an IntentService
 * worker thread, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). A loaded or expanded playlist is kept in a static field that other components
 * read through getCurrentPlaylist, and it is replaced before the matching success broadcast goes
 * out. Each request records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can check progress with only a
 * context. A CANCEL intent is handled in onStartCommand on the main thread, where it sets a flag
 * and cancels the active loader or expander, which the worker thread checks once loading or
 * expanding ends.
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

public class Audio606462_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL intent in onStartCommand; volatile because it is written on the main
	 * thread and read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the last value given to setStatus; put into error and not-loaded broadcasts, and
	 * checked for SAVING in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader from the most recent load or save, kept in a field so onStartCommand and onDestroy
	 * can mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it outlives each service instance and can be read without a reference to the
	 * service.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check, so a saved file is used whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.LOAD", null, context, Audio606462_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the worker thread for each queued intent; each action string is getActionPrefix()
	 * followed by "action." and the verb.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.LOAD".equals(action))
			{
				// Record the "loading" status

				setStatus(PlaylistStatus.LOADING);

				// Load the playlist file, and broadcast the result when it's finished loading

				String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
				// Without the extra the default is 24 hours, 24*60*60*1000 = 86,400,000 ms;
				// intents from createLoadIntent carry 0 instead.
				Long maxAge = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24 * 60 * 60 * 1000);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && filename.equals("") == false)
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, through the flag or either
					// worker object, so a cancelled request ends as CANCELLED_LOADING even when a
					// playlist came back.
					if (cancelled == false && (loader == null || loader.isCancelled() == false) && (expander == null || expander.isCancelled() == false))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast that the playlist is loaded

								Intent newIntent = new Intent();
								newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before sending, so receivers
								// that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								newIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
								newIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(newIntent);
							}
						}
						else
						{
							// Broadcast that the playlist has failed to load, along with the status

							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why loading gave nothing.
							newIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
							newIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(newIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand the current playlist

				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field of the same name; the field is updated
				// further down through the class-qualified name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String originalPlaylistId = currentPlaylist.id;
					// All four ids go to getStringArray, which throws Resources.NotFoundException
					// for an id with no resource, so an EXPAND intent needs all four.
					int filesResourceId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsFilename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME");
					// Saving needs the boolean extra set to true and a filename other than ""; a
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(saveAsFilename) == false && intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);

					Playlist playlist = null;
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field rather than a local so a CANCEL on the main
							// thread can reach it during expansion; the current playlist's id,
							// name and metadata are copied so the result keeps them.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);

								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.path = currentPlaylist.folder;
								expander.artwork = currentPlaylist.artwork;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes priority over a built playlist, so a result that
					// finishes after a cancel is thrown away.
					if (expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							// Broadcast that the playlist is expanded

							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio606462_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding == true)
						{
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, saveAsFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.SAVE".equals(action))
			{
				// Record the "saving" status

				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME"));
			}

			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.CANCEL".equals(action))
			{
				// The cancel work was done in onStartCommand when the intent arrived; by the time
				// it comes off the queue nothing is left to do.
				return;
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL acts at once instead of waiting
	 * behind a running load or expansion; the intent is still handed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.CANCEL".equals(action))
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

				// The service is asked to stop, and onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Set the loading state to CANCELLED

		if (status != PlaylistStatus.SAVING)
		{
			// Skipped while the status is SAVING, so the loader wrapping a playlist being saved is
			// left alone; otherwise only a pending or running loader is marked.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}

		// Cancel the playlist expander

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status; when
	 * the loader reports cancelled or failed without throwing, it also returns null and leaves the
	 * status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from the start of the request; with
				// maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, fileAge exceeds maxAge
				// and the result is STALE.
				long checkTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false)
				{
					long fileAge = checkTime - loader.timestamp;
					// A negative age, meaning a timestamp later than checkTime, also counts as
					// stale; a maxAge of 0 or less turns the check off.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * error starts true, so every path except a completed save (null playlist, null or empty
	 * filename, IOException) ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;

		if (playlist != null && filename != null && filename.equals("") == false)
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so CANCEL and onDestroy now act on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					error = false;

					// Broadcast that the playlist saved successfully

					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (error == true)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always included; filename and playlist ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.";
	}

	public Audio606462_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio606462_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the stored status, so it works from any context in the app without the service
	 * running; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
