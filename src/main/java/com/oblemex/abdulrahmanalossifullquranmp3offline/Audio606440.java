/*
 * Runs a screen that lists a fixed set of audio tracks, lets the user play, pause, seek and step
 * through them, and offers per-track actions such as setting a ringtone, sharing, showing track
 * info and controlling the download cache. The playlist is built straight from resource arrays, or
 * comes from a playlist manager service that loads a saved JSON copy or expands the arrays, with
 * the result arriving as a local broadcast to PlaylistManagerReceiver. Playback runs in
 * AudioService and file caching in AudioCacheService: onStart binds both and registers the
 * receivers, onStop saves, cancels the cache sync, unbinds and unregisters, so the service fields
 * can be null between those calls. AudioServiceReceiver and progressUpdater keep the seek bar,
 * times, title and play/pause buttons in step with the service, and act only while the service
 * plays this same playlist. Shuffle and repeat modes live in shared preferences and are copied
 * onto both this screen's playlist and the service's.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so the adapter and the control bar both report back into this activity.
 */
public class Audio606440 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/////////////////////////
	//
	// Constants
	//
	/////////////////////////
	private static boolean debugEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the theme key "material".
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	/////////////////////////
	//
	// Inner Classes
	//
	/////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns playback broadcasts from AudioService into UI updates. It is registered in onStart and
	 * unregistered in onStop, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a different playlist are dropped, so this screen never shows the
			// title, position or state of a track it does not list.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a string that is not a PlaybackState
				// name, and NullPointerException if the extra is missing.
				AudioService.PlaybackState updIntentState = AudioService.PlaybackState.valueOf(stateText);
				switch (updIntentState)
				{
					// A new track is starting: the title comes from the service, the pause button
					// is shown and the time display is reset to 0:00 because the old position no
					// longer applies.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The title is blanked only when it is not already the "no track" placeholder,
					// so the placeholder survives a stop while any other text is cleared.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// bindPlaybackUi re-reads duration and position from the service and restarts
					// progressUpdater, which had stopped itself when playback was not running.
					case Playing:
						bindPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While paused, the current-time text blinks until a later Preparing, Playing
					// or Stopped broadcast calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so each row's playing or paused
				// marker matches the service; recyclerView is assumed set, since onCreate assigns
				// it.
				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar's maximum, which
					// bindPlaybackUi sets from getDuration; a missing extra resets the bar to 0.
					int pos = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the "no track" placeholder. When the service is
				// stopped, a real title is turned into an empty string unless the placeholder is
				// already on screen, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without the message extra
				// leaves the title unchanged.
				String errorText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions; neither action changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager service, which loads, expands and saves this screen's
	 * playlist in the background and passes the resulting list through its static current
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// No saved copy could be used, so the list is rebuilt from the resource arrays; the
			// answer comes back as PLAYLIST_EXPANDED or ERROR.
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before playlist is replaced below, because it compares the
				// service's list with the old one. It is true when the service has no list yet or
				// plays one that isSamePlaylist reports as the same.
				boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from the preferences rather than from the loaded file, so a saved
				// playlist never overrides the user's current shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio606440_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is brought onto the new list before the adapter is refreshed, so
					// the adapter and the cache sync see the service's current index where it was
					// carried over.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Writes the loaded list back through the manager so the saved file carries
					// the current modes and index.
					savePlaylist();
					// A second setPlaylist with startPosition 0 makes sure the service holds the
					// new object, even in the cases where syncServicePlaylist returned early.
					if (playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					bindPlaybackUi();
					// The paused blink is restarted here because bindPlaybackUi always leaves the
					// time text visible after resetting it.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED except that nothing is saved here, since
				// startPlaylistExpand asks the manager to save after expanding, and the playback
				// UI is not rebound.
				boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio606440_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner stops whether or not an expanded playlist was available.
				hideRefreshProgress();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local hides the statusText field, which holds the track title; only the
				// manager's status name is read here.
				String statusText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws if the manager sends a name that PlaylistStatus does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						// Only an expansion failure changes the screen, by stopping the spinner
						// that startPlaylistExpand started; load and save failures are ignored.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each track's cache entry with the files on disk and with
	 * what the service is playing, returning a Boolean that is true when any entry changed.
	 * onPostExecute then redraws the list. The activity field must be set before execute, which
	 * syncCache does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio606440 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean anyChanged = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned so the list is not redrawn.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}

				return new Boolean(anyChanged);
			}

			// The first flag decides whether a cache entry's file may count as present at all;
			// when it is false every cached or downloaded entry below is treated as missing.
			boolean allowDownloads = NetworkState.isCachingAllowed();
			// The second flag decides whether queued entries are handed to the cache service to
			// start downloading.
			boolean allowStreaming = NetworkState.isDownloadingAllowed();
			if (activity.audioService != null)
			{
				// The service's current item is used only when it plays this list; otherwise an
				// empty item stands in, and the play-state branches below also require
				// serviceMatchesList.
				boolean serviceMatchesList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem serviceTrack = serviceMatchesList ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int listCount = activity.playlist.size();
				// The loop also ends as soon as the task is cancelled, as happens when syncCache
				// starts a newer pass or onStop runs.
				for (int i = 0; i < listCount && ! isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean isServiceTrack = item.matches(serviceTrack);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// An entry marked cached whose file is gone, or may not be checked, is
							// marked uncached so the row no longer offers offline playback.
							if (cacheItem.cached)
							{
								boolean fileFound = allowDownloads && activity.isCachedFileAvailable(cacheItem.fileName);
								if (! fileFound)
								{
									activity.audioCacheService.setCached(uri, false);
									anyChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is promoted to cached when its file exists;
								// otherwise its state drops back to NONE. Either way the row
								// changes, so anyChanged is set.
								boolean downloadedFound = allowDownloads && activity.isCachedFileAvailable(cacheItem.fileName);
								if (! downloadedFound)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setCached(uri, true);
								}
								anyChanged = true;
							}
							CacheItem.CacheState queuedState = cacheItem.state;
							// Queued entries start downloading only when the second flag allows it
							// and the item is cacheable and not a live stream, since a live stream
							// has no end to download.
							if (allowStreaming && queuedState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && ! item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (queuedState == CacheItem.CacheState.PLAYING || queuedState == CacheItem.CacheState.STREAMING)
							{
								// A row marked playing or streaming that is not the service's
								// current track of this list is set to STOPPED, so at most the
								// service's own track keeps a playing marker.
								if (! serviceMatchesList || ! isServiceTrack)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}
						}
						// The service's current track takes its marker from the live service
						// state: STREAMING or PLAYING while playing, PAUSED while paused; a
						// stopped service leaves the entry as it is.
						if (serviceMatchesList && isServiceTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									anyChanged = true;
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									anyChanged = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								anyChanged = true;
							}
						}
					}
				}
			}
			else
			{
				// With no player service bound, only the file checks run; play-state markers and
				// queued downloads are left alone.
				int listCount = activity.playlist.size();
				for (int i = 0; i < listCount && ! isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								boolean fileFound = allowDownloads && activity.isCachedFileAvailable(cacheItem.fileName);
								if (! fileFound)
								{
									activity.audioCacheService.setCached(uri, false);
									anyChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean downloadedFound = allowDownloads && activity.isCachedFileAvailable(cacheItem.fileName);
								if (! downloadedFound)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setCached(uri, true);
								}
								anyChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(anyChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean boolObj = (Boolean)obj;

			// The redraw is skipped for a cancelled pass, when nothing changed, or when the list
			// view is gone.
			if (!isCancelled() && boolObj.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView rv = activity.recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/////////////////////////
	//
	// Fields
	//
	/////////////////////////
	int themeId = -1;
	/**
	 * Background colour from onToolbarSwatchReady, applied to the control bar.
	 */
	private int toolbarColor;

	/**
	 * Request code of a sound-setting action waiting on a permission step, kept across the confirm
	 * dialog, the system settings screen and the permission prompt; -1 means none is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index for the pending request above; every outcome path resets both to -1.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the active controls and texts; replaced by applyToolbarColors, which onCreate and
	 * onToolbarSwatchReady call.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * True between onServiceConnected and onStop or a disconnect; onClick and playTrack rely on
	 * audioService only while it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set while a bind request is outstanding so onStart and playTrack do not bind the player
	 * service twice; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean shareAsAction = true;
	/**
	 * Mirror of the title text, kept even when the view is missing. It is compared with the "no
	 * track" placeholder to decide whether a title may be replaced, and it is saved in the
	 * instance state.
	 */
	private String statusText;
	/**
	 * Visibility the next blink tick applies: true shows the current-time text, false hides it.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to start playing once both the playlist and the service are ready; read from the
	 * launching intent only on first creation, and -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is started as soon as the playlist and service are ready, unless the
	 * service is already busy with this list.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	/**
	 * True when the resource arrays must go through the playlist manager; onStop saves and
	 * onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; set when the list is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can show the spinner once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * True while the track info dialog is meant to be visible; saved across recreation so the
	 * dialog content is refilled.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * At most one cache pass is kept; syncCache cancels the previous one before starting another.
	 */
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshItem;
	/**
	 * This screen's list; it may be replaced by a loaded or expanded list or by the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Audio606440.AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheBinding cacheBinding;

	/**
	 * Content view of the track info dialog, created in onCreateDialog and filled by
	 * updateInfoViews.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved when the activity is recreated and restored
	 * after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; onPrepareDialog starts the fetch for it, and it is saved
	 * so a recreated activity can retry.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info or metadata task, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewHtml: a live stream whose URI equals this value gets empty stream info
	 * instead of a new metadata fetch. It is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Once the player service connects, this links the service to this screen's list and performs
	 * any auto-play still pending.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is reached through the binder's serviceRef; the null checks below cover
			// a reference that returns no service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			bindPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// If the service already holds a non-empty list that is the same playlist, this screen
			// adopts the service's instance so both share one current index and order; if the
			// service holds nothing, it is given this list. A different non-empty list is left
			// playing.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play may only start when the service is stopped, or paused on another list.
				// Example: paused on this same list gives false, so reopening the screen does not
				// restart a paused track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track wins over the pending start of track 0. Both flags are cleared
				// even when playback could not start, so auto-play is tried at most once;
				// refreshAdapter runs the same check, and whichever runs first with a playlist and
				// a service consumes it.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, it merges the shared cache file, switches to this screen's
	 * own file and starts a cache pass, which could not run before the service was available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Entries from the shared "audio_cache.dat" are merged first, then the per-screen file
			// name is set for later reads and writes.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCacheFilename("Audio606440_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound keeps onStop from unbinding a connection that is already gone.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time text on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips visibility: starting with blinkOn false, the first tick hides the text,
		// the second shows it, and so on; stopBlinking forces it visible again.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Keeps the seek bar and current time moving while the service plays, posting itself again
	 * every 1000 ms. It stops on its own once the service is not playing, and bindPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none, so the time text shows 0:00 instead
				// of a formatted value.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(Audio606440.this.progressUpdater, 1000L);
				}
			}
		}
	};


	////////////////////////////
	//
	// Helper methods
	//
	////////////////////////////
	private String getNowPlayingText(AudioItem audioItem)
	{
		// Builds the shared "listening to" text from an item's tags. Example: title "T", album
		// "A", no artist, year "Y" gives "T (A, Y)"; a shareable URI is then appended after a
		// space. An item without a title uses its URI alone, and a null item gives an empty text.
		String nowPlayingText = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{

				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				StringBuilder sb;
				String temp;

				// The parentheses are added only when at least one of album, artist or year is
				// present, so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear)
				{
					temp = trackTitle + " (";
					if (hasAlbum)
					{
						temp += trackAlbum;
						if (hasArtist)
						{
							temp += ", " + trackArtist;
						}
						if (hasYear)
						{
							sb = new StringBuilder();
							sb.append(temp);
							temp = ", ";
							sb.append(temp);
							temp = sb.append(trackYear).toString();
						}
					}
					else if (hasArtist)
					{
						temp += trackArtist;
						if (hasYear)
						{
							sb = new StringBuilder();
							sb.append(temp);
							temp = ", ";
							sb.append(temp);
							temp = sb.append(trackYear).toString();
						}
					}
					else if (hasYear)
					{
						sb = new StringBuilder();
						sb.append(temp);
						temp = sb.append(trackYear).toString();
					}
					temp += ")";
					trackTitle = temp;
				}

				// The item's URI is appended only when hasShareableUri allows it, letting the
				// receiver open the track.
				if (audioItem.hasShareableUri())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}

				nowPlayingText = trackTitle;
			}
			else
			{
				trackTitle = audioItem.uri;
				if (trackTitle != null && trackTitle.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}

		// Whatever was built, even an empty string, is wrapped in the listening_to format string.
		return getString(R.string.listening_to, new Object[] { nowPlayingText });
	}
	private static String sendPlaybackEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}
	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and kept; onStop does not clear this reference.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	private void stopBlinking()
	{
		// Blinking is only stopped when the time view is known, and the view is forced visible so
		// a stop never leaves it hidden mid-blink.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	private void resetSeekBar()
	{
		// The seek bar is looked up again when onStop has cleared it.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	private void savePlaylist()
	{
		// The manager saves to the same file name that startPlaylistLoad and the expand request
		// use, so later loads find this copy.
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.action.SAVE", null, this, Audio606440_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606440_playlist.json");
		// The playlist reaches the manager through its static current playlist, set before the
		// service starts; the intent carries only the file name.
		Audio606440_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void setTrackTitle(String text)
	{
		// statusText is updated even when no view exists yet, so later placeholder checks and the
		// saved state see the latest text.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	private void bindPlaybackUi()
	{
		// The seek bar is looked up again on each call, because onStop clears it and the bar may
		// belong to a newly inflated layout.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Before the service has prepared the track, the bar stays enabled at 0 and the
				// duration and time texts are not touched.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text is known
					// yet, or the placeholder shows, so a title set by a broadcast, such as an
					// error message, is not overwritten.
					if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String posText = TimeFormatter.format(pos);
						setCurrentTimeText(posText);
					}
					else
					{
						pos = 0;
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					String totalText;
					if (dur != -1)
					{
						totalText = TimeFormatter.format(dur);
					}
					else
					{
						totalText = "0:00";
					}
					setTotalTimeText(totalText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. A user drag always updates the time text
				// but is sent to the service only while it plays this list; changes made in code
				// pass fromUser as false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// When the service does not play this list, the bar is disabled and zeroed, the
				// placeholder title appears, and the rows are redrawn to drop any playing markers.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String text = getString(R.string.no_track);
				setTrackTitle(text);
				stopBlinking();
				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private boolean isPlayingThisPlaylist()
	{
		// True only when the service exists, this screen has a list, and isSamePlaylist reports
		// the service's list as the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean isCachedFileAvailable(String fileName)
	{
		// A cached file counts as present only with a bound cache service and a non-empty name
		// whose path from the service exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getPath(fileName)).exists();
	}
	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist albumPlaylist)
	{
		// Nothing happens unless both the service and the new list exist; a service without any
		// list is simply given the new one.
		if (audioService != null && albumPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// When the service's list is already equal to this screen's list, no index needs
				// to move and only the playback state is copied.
				if (! servicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different playlist keeps it, and the method returns
					// without handing over the new list.
					if (! servicePlaylist.isSamePlaylist(albumPlaylist))
					{
						return;
					}
					// The service's current index is trusted only if the new list's item there is
					// the item actually playing. Otherwise the track is looked up in the new list,
					// first by item and then by URI. The index is applied only when valid there.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3, but item 3 of the new list is not its
					// current item; indexOf finds it at 5, so the new list's index becomes 5. If
					// neither item nor URI is found, -1 fails isValidIndex and the index is left
					// alone.
					if (serviceIndex == -1 || ! AudioItem.areSame(albumPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							serviceIndex = albumPlaylist.indexOf(currentTrack);
							if (serviceIndex == -1)
							{
								serviceIndex = albumPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}
					if (albumPlaylist.isValidIndex(serviceIndex))
					{
						albumPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes over the service's playback state, so row markers and the
				// saved state match the service.
				albumPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service gets the new list and starts from position 0 when the track is next
			// played.
			audioService.setPlaylist(albumPlaylist);
			audioService.startPosition = 0;
		}
	}
	private static final int TOAST_DURATION = Toast.LENGTH_SHORT;
	/**
	 * One Toast object is reused, so rapid toggles replace the text instead of queuing several
	 * messages.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", TOAST_DURATION);
			}
			if (toast != null)
			{
				Toast temp = toast;
				temp.setText(text);
				temp.show();
			}
		}
	}
	/**
	 * Reads the stored mode name, with SEQUENTIAL as the default when none is stored; valueOf
	 * throws on a name the enum lacks. The playlist, service and SEQUENTIAL fallbacks below apply
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String settingStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(settingStr);
			shuffleMode = playlistMode;
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to this list and to the service's list, updates the indicator, stores
	 * the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when hasSameOrder says its order differs
				// from this screen's list, or when this screen has no list.
				boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before any later read
				// through getShuffleMode.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Tints the shuffle button: the accent colour marks shuffle on, the dimmer indicator colour
	 * marks it off.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode indicator)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// A null mode would throw NullPointerException in this switch.
			switch (indicator)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the stored default and fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String settingStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			Playlist.RepeatMode playlistMode = Playlist.RepeatMode.valueOf(settingStr);
			repeatMode = playlistMode;
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The service takes the new mode through setRepeatMode directly, while this screen's list
	 * stores it as a field; then the indicator and preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the dim indicator colour, ONE_TRACK the single-repeat
	 * icon in the accent colour, and ALL_TRACKS the plain icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode indicator)
	{
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			switch (indicator)
			{
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(Audio606440.this, R.attr.colorPrimary);
					img.setColorFilter(primaryColor);
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Both buttons report to okListener, which tells them apart by whichButton; cancelListener
	 * covers a dialog dismissed with back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio606440.this)
			.setMessage(message)
			.setPositiveButton(R.string.yes, okListener)
			.setNegativeButton(R.string.no, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	/**
	 * Continues a sound-setting request once storage permission is settled: it shows a rationale
	 * dialog first when the platform asks for one, requests the permission directly otherwise, or,
	 * when the permission is already granted, sets the sound at once.
	 */
	private void requestStoragePermission(int requestCode, int itemNum)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPermissionTrack = itemNum;

		// ContextCompat is used so the check also works on platform versions without runtime
		// permissions.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dlg, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio606440.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio606440.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								Audio606440.this.pendingRequestCode = -1;
								Audio606440.this.pendingPermissionTrack = -1;
								break;

							default:
								Audio606440.this.pendingRequestCode = -1;
								Audio606440.this.pendingPermissionTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio606440.this.pendingRequestCode = -1;
						Audio606440.this.pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			}
			else
			{
				// The request code doubles as the sound-type selector in
				// onRequestPermissionsResult, which reads the track from pendingPermissionTrack.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// An unknown request code sets nothing, but the pending values are still cleared
			// below.
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
					setAsSound(itemNum, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(itemNum, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND:
					setAsSound(itemNum, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is complete here, so nothing stays pending for later callbacks.
			this.pendingRequestCode = -1;
			this.pendingPermissionTrack = -1;
		}
	}
	/**
	 * Asks the user to allow this app to change system settings, which setting a sound needs. The
	 * positive button opens the system's write-settings page for this package; the result arrives
	 * in onActivityResult under PERMISSION_WRITE_SETTINGS_STARTING, with the pending request kept
	 * so the storage step can follow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemNum)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPermissionTrack = itemNum;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dlg, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package: URI makes the settings page open for this app rather than
						// as a list of all apps.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline");
						intent.setData(uri);
						Audio606440.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_STARTING);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						Audio606440.this.pendingRequestCode = -1;
						Audio606440.this.pendingPermissionTrack = -1;
						break;

					default:
						Audio606440.this.pendingRequestCode = -1;
						Audio606440.this.pendingPermissionTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio606440.this.pendingRequestCode = -1;
				Audio606440.this.pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}
	/**
	 * Before API level 23 (M) the write-settings permission is granted at install time, so true is
	 * returned without asking.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}
	/**
	 * bgColor -1 means no colour was supplied: the accent then comes from the toolbar theme's icon
	 * colour, and keeps its previous value if the theme attribute is missing. Any other value,
	 * such as the text colour from onToolbarSwatchReady, becomes the accent directly.
	 */
	private void applyToolbarColors(int bgColor)
	{
		if (bgColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
			}
		}
		else
		{
			accentColor = bgColor;
		}

		// The indicator colour is a disabled-looking variant of the accent from the toolbar theme,
		// used for inactive shuffle and repeat states; without that theme it equals the accent.
		indicatorColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			indicatorColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(accentColor);
		}
		img = (ImageView)findViewById(R.id.prev);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
		{
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null)
		{
			timeView.setTextColor(accentColor);
		}
	}
	/**
	 * Checks that external storage is mounted, that a playlist exists, that the index is valid and
	 * the item is not a live stream, and, for ringtones only, that the device has a phone radio.
	 * It then asks SetRingtoneService to install the track; the outcome arrives as a RINGTONE_SET
	 * or ERROR broadcast.
	 */
	private void setAsSound(int itemNum, int type)
	{
		// Checked first, because setting the sound goes through external storage; without it the
		// user sees which sound type could not be set.
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(Audio606440.this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemNum))
			{
				audioItem = playlist.getItem(itemNum);
			}
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(Audio606440.this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}
				else if (! isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE)
				{
					// A ringtone is refused on devices without telephony, while notification and
					// alarm sounds still go ahead.
					Toast.makeText(Audio606440.this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				// The playlist folder is passed with the item so the service can locate the
				// track's file.
				String fromDir = playlist.folder;

				Intent intent = new Intent(Audio606440.this, SetRingtoneService.class);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", fromDir);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(Audio606440.this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio606440.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Reports a phone radio from the telephony type; PHONE_TYPE_NONE means there is none.
	 */
	private boolean isCellularAvailable()
	{
		boolean cellularAvailable;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
			{
				cellularAvailable = true;
			}
			else
			{
				cellularAvailable = false;
			}
		}
		else
		{
			// When no TelephonyManager is returned, cellular is assumed present, so the ringtone
			// option stays available.
			cellularAvailable = true;
		}

		return cellularAvailable;
	}
	/**
	 * Only the three RingtoneManager types are handled; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}
	/**
	 * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis; the
	 * receiver handles its LOADED and NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.action.LOAD", null, Audio606440.this, Audio606440_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606440_playlist.json");
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Application-wide preferences under PREFS_NAME hold the shuffle and repeat modes, while
	 * getPreferences stores this activity's list position and playback details separately.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}
	/**
	 * Stores the list scroll position, the playback state and the current index in the activity's
	 * own preferences; refreshAdapter reads the scroll position back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0 so the list reopens at the
			// top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Shows the current playlist, starts a cache pass, restores the saved scroll position and then
	 * performs any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once with this activity as its three listeners; later calls only
		// swap in the new playlist so the list view keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				Audio606440.this,
				Audio606440.this,
				Audio606440.this,
				playlist,
				R.layout.audio_list_row_audio606440));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Each new or changed list gets a fresh cache pass, since its entries may differ from the
		// last one checked.
		syncCache();
		// Reads the activity's own preferences, where savePlaylistState stored the first fully
		// visible row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play runs here or in onServiceConnected, whichever first has both a playlist and a
		// service; the service must be stopped or paused on another list.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! servicePlaylistMatches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! servicePlaylistMatches))
				{
					playTrack(0);
				}
			}
			else
			{
				// Without anything pending, this early return skips clearing autoPlayPending,
				// which is already false.
				return;
			}
			autoPlayPending = false;
		}
	}
	/** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
	private void syncCache()
	{
		// cancel(true) may interrupt the old pass; a cancelled pass skips its redraw, so only the
		// newest result updates the list.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads the activity's playlist and
		// services.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	private void playTrack(int trackNum)
	{
		// The list's current index is set before the adapter item is read, so the row marker and
		// the service both see the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNum);
		}

		AudioItem audioItem = null;
		// recyclerView is assumed set, since onCreate assigns it; without an adapter or a service
		// nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(trackNum);
		}

		if (audioItem != null && audioService != null)
		{
			int startTime = 0;

			// The service receives this list and starts from position 0 without auto-resume, so
			// the track plays from its start.
			audioService.setPlaylist(playlist);
			audioService.startPosition = startTime;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio606440.this, audioService.getClass());
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackNum);
			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected then updates the UI; otherwise the UI is rebound at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, Audio606440.this.playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				bindPlaybackUi();
			}
		}
	}
	/**
	 * Shows the spinner on the refresh menu item. Before the menu exists, only refreshInProgress
	 * is set, and onCreateOptionsMenu calls this again to apply it.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			// The flag is consumed once the item exists, which is why the branch above sets it
			// back to false.
			refreshInProgress = true;
		}
	}
	/**
	 * Collapses the spinner when the item exists and always clears the pending flag, so a later
	 * menu creation does not show it again.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays; the answer arrives
	 * as PLAYLIST_EXPANDED or ERROR.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606440_PlaylistManager.class);

		// The manager starts from a list described by the path, the current modes and the owner
		// class name; it is handed over through the static current playlist before the service
		// starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio606440/playlist_1045840_715513_606440";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		Playlist.ShuffleMode mode = getShuffleMode();
		expander.shuffleMode = mode;
		Playlist.RepeatMode r = getRepeatMode();
		expander.repeatMode = r;
		String managerId = getClass().getName();
		expander.ownerClassName = managerId;
		Playlist localPlaylist = expander.build();

		Audio606440_PlaylistManager.setCurrentPlaylist(localPlaylist);

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606440_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606440_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606440_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606440_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606440_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}
	/**
	 * Shows pause while playing and play otherwise, and the buttons are found once and kept.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button appears only when the service plays this list. Example: the service
		// plays another screen's list, so the play button is shown here.
		if (isPlaying && isPlayingThisPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}

		if (isPlaying)
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				ImageButton view = playButton;
				view.setVisibility(View.GONE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				ImageButton view = pauseButton;
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				ImageButton view = playButton;
				view.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				ImageButton view = pauseButton;
				view.setVisibility(View.GONE);
			}
		}
	}
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
	/**
	 * A URI counts as new unless it is null or equals lastBadHtml; onPrepareDialog fetches stream
	 * metadata only for new ones.
	 */
	private boolean isNewHtml(String newHtml)
	{
		boolean result;
		if (newHtml != null && ! newHtml.equals(lastBadHtml))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	/**
	 * Fills the info fields. With stream info, the title gets the current song after a blank line,
	 * as in "Station" + line separator twice + "Song", and a five-line block of status, listeners,
	 * peak, maximum and bit rate. Artist, album and year are cleared, so their sections are
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String fullShoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			final String lineSeparator = System.getProperty("line.separator");

			// The separator comes from the system property, so the breaks match the platform's
			// line ending.
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
				: item.title;

			// Any non-zero status is shown as online, and zero as offline.
			String status = getString(streamInfo.status != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline);

			String listeners = getString(R.string.metadata_current_listeners, new Object[] {
				Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) });

			String peak = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) });

			String maxListeners = getString(R.string.metadata_max_listeners, new Object[] {
					Integer.valueOf(streamInfo.maxListeners) });

			String bitRate = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) });
			fullShoutcastText = status + lineSeparator +
				listeners + lineSeparator +
				peak + lineSeparator +
				maxListeners + lineSeparator +
				bitRate;
		}
		else
		{
			trackInfoTitle = item.title;
			fullShoutcastText = "";
		}

		// Without stream info the block is empty, so updateInfoViews hides the stream section.
		trackInfoShoutcast = fullShoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Ends the fetch and shows the filled info dialog, and may be called from a task's listener.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// No task or item stays pending, so a later progress dialog starts fresh.
		resetInfoState();

		if (handler != null)
		{
			// Posted to the handler so the dialog work runs on the main thread after the current
			// callback returns; the progress dialog is removed before the info dialog shows.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, streamInfo);
					prepareInfoDialog();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/////////////////////////
	//
	// Overridden methods
	//
	/////////////////////////
	@Override
	public final void onItemClick(int itemNum)
	{
		// Negative positions, which do not name a row, are ignored.
		if (itemNum < 0)
		{
			return;
		}
		playTrack(itemNum);
		sendPlaybackEvent();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry's item id carries the track index and its group id selects the action, which
	 * onContextItemSelected decodes. An invalid index adds no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemNum)
	{
		if (playlist == null)
		{
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemNum))
		{
			audioItem = playlist.getItem(itemNum);
		}
		else
		{
			return;
		}
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only for an item that exists; its title becomes the menu
			// header.
			menu.add(GROUP_TRACK_INFO, itemNum, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, matching the check in setAsSound.
		if (showRingtoneItem && isCellularAvailable())
		{
			menu.add(GROUP_SET_RINGTONE, itemNum, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationItem)
		{
			menu.add(GROUP_SET_NOTIFICATION_SOUND, itemNum, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmItem)
		{
			menu.add(GROUP_SET_ALARM_SOUND, itemNum, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareItem)
		{
			menu.add(GROUP_SHARE, itemNum, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio606440_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	/**
	 * The parent screen is reachable when the static checker allows the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * On return from the write-settings page, a granted permission continues with the storage step
	 * for the pending request; a refusal drops the request. Every result is also passed to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_WRITE_SETTINGS_STARTING:
				if (canWriteSettings())
				{
					// Both pending values must be set, since the storage step needs the request
					// code and the track.
					if (this.pendingRequestCode != -1 && this.pendingPermissionTrack != -1)
					{
						requestStoragePermission(this.pendingRequestCode, this.pendingPermissionTrack);
					}
				}
				else
				{
					this.pendingRequestCode = -1;
					this.pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Handles the control bar buttons. Play, pause and stop go to the service as intents; previous
	 * and next command the service only while it plays this list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this list to the service and starts its current index, or 0 when
				// there is no list; nothing happens before the service is bound.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio606440.this, audioService.getClass());
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					sendPlaybackEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio606440.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio606440.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays another list, previous only moves this list's current
				// index and redraws the rows; nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio606440.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio606440.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio606440.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio606440.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String toast;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					toast = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, toast);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					toast = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, toast);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode)
				{
					case OFF:
						Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
						String toast = getString(R.string.repeating_current_song);
						setRepeatMode(mode, toast);
						break;

					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toast = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, toast);
						break;

					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						toast = getString(R.string.repeat_is_off);
						setRepeatMode(mode, toast);
						break;
				}
			}

		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track index, as set in onCreateContextMenu. An id of -1 means
		// the item is not a track entry.
		int trackNum = item.getItemId();
		if (trackNum == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Setting a sound first needs permission to write system settings (from API 23), then
			// storage permission; the pending request carries the track through both steps.
			case GROUP_SET_RINGTONE:
				if (showRingtoneItem)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_RINGTONE, trackNum);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackNum);
					}
				}
				break;

			case GROUP_SET_NOTIFICATION_SOUND:
				if (showNotificationItem)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackNum);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackNum);
					}
				}
				break;

			case GROUP_SET_ALARM_SOUND:
				if (showAlarmItem)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackNum);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackNum);
					}
				}
				break;

			// Shares the row's "listening to" text as plain text through the system chooser; a
			// missing item or playlist shows an error toast instead.
			case GROUP_SHARE:
				if (showShareItem)
				{
					Intent intent = null;
					int temp;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackNum);
						if (audioItem != null)
						{
							String sharedText = getNowPlayingText(audioItem);
							// If no text was built, the app name is used in the listening_to
							// message.
							if (sharedText.length() == 0)
							{
								sharedText = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, themeId) });
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
						}
						else
						{
							temp = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						temp = R.string.error_no_playlist;
						Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Only the item is remembered and the progress dialog shown; onPrepareDialog then
			// starts the matching info task.
			case GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Downloads the track and then plays it: a PLAY intent for the service is wrapped in a
			// PendingIntent that the cache service fires once the download completes.
			case GROUP_CACHE_ONLY_START:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
					{
						// Each PendingIntent here takes its own request code from
						// RequestCodes.next().
						int requestCode = RequestCodes.next();

						Playlist localPlaylist = playlist;

						String titleToPlay = audioItem.title;
						Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, Audio606440.this, AudioService.class);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackNum);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

						if (localPlaylist != null)
						{
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", localPlaylist.id);
						}

						// The playlist id, the manager's action prefix and a pending load intent
						// let the service find and reload this playlist when the download
						// completes.
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606440_PlaylistManager.getActionPrefix());

						if (titleToPlay != null && !titleToPlay.isEmpty())
						{
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", titleToPlay);
						}

						Intent loadIntent = Audio606440_PlaylistManager.createLoadIntent(Audio606440.this, "Audio606440_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(Audio606440.this, RequestCodes.next(), loadIntent, 0);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						// With flags 0, the PendingIntent delivers the PLAY intent built above to
						// the service when it fires.
						PendingIntent completeIntent = PendingIntent.getService(Audio606440.this, requestCode, intent, 0);
						if (completeIntent != null)
						{
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same completion intent.
							AudioCacheService cacheService = audioCacheService;
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, completeIntent);
							}
							else
							{
								Intent dodIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dodIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
								dodIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
								dodIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", completeIntent);
								startService(dodIntent);
							}
							sendPlaybackEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(Audio606440.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues the download without playing afterwards, through the bound service or a
			// DOWNLOAD intent with AUTOPLAY false.
			case GROUP_CACHE_ONLY_START_PAUSED:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent queueItemIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueItemIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
							queueItemIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
							startService(queueItemIntent);
						}
					}
				}
				break;

			case GROUP_PLAY:
			case GROUP_RESUME:
				playTrack(trackNum);
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this list and the chosen row is its
			// current track; other rows are ignored.
			case GROUP_PAUSE:
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Position 0 and no auto-resume are set before pausing, so the service
						// does not continue from an older saved position.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio606440.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case GROUP_STOP:
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio606440.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Resets the chosen track's position to 0: the playing track is also rewound in the
			// service, and any other row only has its stored position cleared in the cache
			// service.
			case GROUP_STOP_AND_DELETE:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean serviceIsPlaying;
						// True only for the service's current track of this list.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackNum))
						{
							serviceIsPlaying = true;
						}
						else
						{
							serviceIsPlaying = false;
						}
						if (serviceIsPlaying)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setPlaybackPosition(playlist.getUri(trackNum), 0);
							}
						}
						else if (audioCacheService != null)
						{
							// The flag is reused here to mean a row changed, so the list is
							// redrawn below.
							audioCacheService.setPlaybackPosition(playlist.getUri(trackNum), 0);
							serviceIsPlaying = true;
						}

						if (serviceIsPlaying)
						{
							RecyclerView rv = recyclerView;
							RecyclerView.Adapter adapter = rv.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Cancels the row's download; nothing happens without a bound cache service.
			case GROUP_CACHE_ONLY_RELEASE:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case GROUP_CACHE_ONLY_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed, even when a condition inside skipped
		// the action.
		return true;
	}
	/**
	 * Builds the screen: controls and list first, then restored state, launch extras, the choice
	 * of playlist source, and finally volume, ad and colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio606440_activity_title);

		// The control bar is inflated from its stub before the buttons are looked up below, so any
		// controls in that layout exist by then.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Every control button is wired to onClick; missing buttons are skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The list view is required: later code uses recyclerView without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set once to the app name resource, which the share fallback passes to
		// AppUtils.getAppName.
		if (themeId == -1)
		{
			themeId = AppUtils.getAppNameResId(this);
		}

		boolean staleCache = false;

		// A recreated activity restores the info dialog fields, title, and refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(FIELD_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(FIELD_LAST_BAD7_HTML);
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable(FIELD_GETTING_TRACK_ITEM);

			// A track-info fetch cut off by recreation marks the cache stale, so the playlist is
			// reloaded with maximum age 0.
			if (gettingTrackItem != null)
			{
				staleCache = true;
			}

			trackInfoTitle = savedInstanceState.getString(FIELD_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(FIELD_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(FIELD_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(FIELD_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(FIELD_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(FIELD_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(FIELD_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(FIELD_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(FIELD_REFRESH_IN_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(FIELD_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(FIELD_PLAYLIST_IS_EXPANDABLE);
		}

		boolean detailsActivitySelectedTrack = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The requested track is read only on first creation; after recreation -1 keeps it
			// from playing again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// When the flag is set, the pending start of track 0 below is suppressed.
			detailsActivitySelectedTrack = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch without the flag gives true, so track 0 starts once the service
		// and list are ready, unless the service is busy with this list.
		autoPlayPending = savedInstanceState == null && !detailsActivitySelectedTrack;

		// While the manager is already loading or expanding, no new request is made; only the
		// flags are set, and the result arrives through the receiver.
		if (! Audio606440_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable
				(this, R.array.Audio606440_track_types, R.array.Audio606440_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// 0 is passed instead of the one-day default while track info is shown or stale.
				long maxAgeMillis = showingTrackInfo || staleCache
					? 0 : DEFAULT_MAX_LIST_AGE_MILLISECS;
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// Lists that need no expansion are built right here from the resource arrays, and
				// no manager is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio606440/playlist_1045840_715513_606440";
				expander = expander.fromResources
					(this, R.array.Audio606440_track_files, R.array.Audio606440_track_titles, R.array.Audio606440_track_descriptions, R.array.Audio606440_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				String managerId = this.getClass().getName();
				expander.ownerClassName = managerId;
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// After recreation the flags restored from the bundle are kept; only a first creation
			// computes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
					(this, R.array.Audio606440_track_types, R.array.Audio606440_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion gets its spinner back, since the new activity has not shown it
			// yet.
			if (Audio606440_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys on this screen control the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The current rotation is recorded when the screen is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
		applyToolbarColors(-1);
	}
	/**
	 * Creates the two managed dialogs: the track info view and the "getting track info" progress
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so updateInfoViews and onSaveInstanceState can reach
				// its children.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Closing the dialog either way clears showingTrackInfo, so it is
							// neither refilled nor restored later.
							Audio606440.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							Audio606440.this.showingTrackInfo = false;
						}
					})
					.create();

			// Cancelling the progress dialog cancels the running task, forgets the item and
			// removes the dialog, so the next request builds it again.
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlg)
						{
							if (Audio606440.this.currentTask != null)
							{
								Audio606440.this.currentTask.cancel(true);
								Audio606440.this.currentTask = null;
								Audio606440.this.gettingTrackItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					return dialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}
	/**
	 * Inflates the options menu, shows share as an icon or removes it, and keeps the refresh item
	 * only for expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is stored for the spinner, and a spinner requested earlier is shown now
		// that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * The content ad is loaded again into the same layout as in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	/**
	 * Cancels any info task and drops the item and the service reference, so late callbacks find
	 * no service.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}
	/**
	 * Handles the options menu; anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;

		int itemId = item.getItemId();
		switch (itemId) {
			// The scroll position is saved first, so the expanded list reopens where the user was.
			case R.id.refresh:
				savePlaylistState();
				startPlaylistExpand();
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				retValue = true;
				break;

			// This entry always answers with the "no current track" toast.
			case R.id.goto_current_track:
				retValue = true;
				Toast.makeText(Audio606440.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				retValue = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio606440.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, null);
				}
				break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			}
			break;

			// The repeat entries apply only when a playlist exists; otherwise the superclass
			// handles them.
			case R.id.repeat_mode_off:
				{
					if (playlist != null)
					{
						retValue = true;
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, null);
					}
				}
				break;

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						retValue = true;
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, null);
					}
				}
				break;

			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						retValue = true;
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, null);
					}
				}
				break;

			// Shares what the service is playing when it has a prepared track, otherwise this
			// list's current item, and as a last resort the app name.
			case R.id.share:
				{
					retValue = true;
					String sharedText = "";
					// The placeholder title is not shared; a shareable URI of the current item is
					// appended after a space.
					if (audioService != null && audioService.isPrepared())
					{
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
						{
							sharedText = getString(R.string.listening_to, new Object[] { trackTitle });
						}
						AudioItem audioItem = audioService.getCurrentItem();
						boolean isLink = audioItem != null && audioItem.hasShareableUri();
						if (isLink)
						{
							if (sharedText.length() > 0)
							{
								sharedText += " ";
							}
							sharedText += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Used when the service has no prepared track but this list has a current
						// index.
						sharedText = getNowPlayingText(playlist.getCurrentItem());
					}
					if (sharedText.length() == 0)
					{
						sharedText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeId)});
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
					startActivity(intent);
				}
				break;
		}

		if (!retValue)
		{
			if (super.onOptionsItemSelected(item))
			{
				retValue = true;
			}
		}

		return retValue;
	}
	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and playback details are saved on every pause, so refreshAdapter can
		// restore them later.
		savePlaylistState();

		retainedInstance = false;
	}
	/**
	 * Fills the Track Info dialog's views from the trackInfo fields.
	 */
	void updateInfoViews()
	{
		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when its field is non-empty, and is hidden entirely otherwise.
		View view = trackInfoView;
		if (view != null)
		{
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				String text;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					text = trackInfoTitle;
				}
				else
				{
					text = getString(R.string.track_has_no_title);
				}
				textView.setText(text);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Artist, album and year are always cleared by fillTrackInfo, so these sections show
			// only with restored values.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it applies after the new text is laid out;
						// scrolling earlier would use the old content height.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, Audio606440.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Ends the retrieval of track info: no task or item is pending any more.
	 */
	void resetInfoState()
	{
		currentTask = null;
		gettingTrackItem = null;
	}
	/**
	 * The next Track Info dialog opens at the top of its text.
	 */
	void prepareInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	/**
	 * Refills the info view when shown, and starts the fetch when the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Content is refilled only while showingTrackInfo is set, such as after recreation
			// restored the fields.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo)
				{
					updateInfoViews();
				}
				break;

			// The progress dialog starts the fetch for gettingTrackItem; without an item, an error
			// task is posted instead.
			case DIALOG_GETTING_TRACK_INFO:
				if (gettingTrackItem != null)
				{
					final AudioItem item = gettingTrackItem;
					// Live streams get a metadata fetch; files get a tag read from an asset or a
					// remote URI.
					if (item.type.isLiveStream())
					{
						// A stream URI equal to lastBadHtml is not fetched again and gets empty
						// stream info straight away.
						if (isNewHtml(item.uri))
						{
							gettingTrackItem = item;
							MetadataTask task = new MetadataTask(new Audio606440DownloadListener(this, item));
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							// showTrackInfo posts its work, so the dialog is not removed while it
							// is being prepared.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						gettingTrackItem = item;
						TrackInfoListener callback = new Audio606440TrackInfoListener(this, item);
						// Non-asset items read their tags over the network through RemoteInfoTask.
						if (! item.isAsset())
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try
							{
								String filename = item.uri;
								// Asset paths join the playlist folder and the file name. Example:
								// folder "f" and URI "a.mp3" give "f/a.mp3"; without a folder the
								// URI is used as is.
								String assetDir = playlist != null ? playlist.folder : null;
								String path;
								if (assetDir != null && !"".equals(assetDir))
								{
									path = assetDir + "/" + filename;
								}
								else
								{
									path = filename;
								}
								// openFd fails with IOException for a missing asset, which clears
								// the task and item and shows the info dialog without tags.
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								currentTask = null;
								gettingTrackItem = null;
								if (handler != null)
								{
									// The info dialog is posted instead of shown inline, because the
									// progress dialog cannot be removed while it is being prepared.
									handler.post(new Audio606440ShowTrackInfoTask(this, item));
								}
							}
						}
					}
				}
				else
				{
					// Posted rather than run inline, for the same reason as above.
					if (handler != null)
					{
						handler.post(new Audio606440ErrorTask(this));
					}
				}
				break;
		}
	}
	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes, so the menu
	 * reflects the stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Playlist mode
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeItemId = R.id.shuffle_mode_off;
				}
				else
				{
					modeItemId = R.id.shuffle_mode_on;
				}
				MenuItem item2 = submenu.findItem(modeItemId);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		// Repeat mode
		MenuItem mode2Item = menu.findItem(R.id.repeat_mode);
		if (mode2Item != null)
		{
			SubMenu submenu = mode2Item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Preset to the off entry, in case none of the cases below matches.
				int menu2ItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						menu2ItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menu2ItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menu2ItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item3 = submenu.findItem(menu2ItemId);
				if (item3 != null)
				{
					item3.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * A granted storage permission sets the pending track as the sound type named by the request
	 * code; a refused one does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared for every request code, so a finished prompt never leaves a stale request
		// behind.
		this.pendingRequestCode = -1;
		this.pendingPermissionTrack = -1;
	}
	/**
	 * On return to a stopped screen, an expandable list is reloaded from what the manager last
	 * recorded.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Lists built directly from resources never change, so nothing is reloaded and the ad is
		// not refreshed.
		if (! playlistExpandable)
		{
			return;
		}

		AdManager.refresh();

		// EXPANDED means the last result was an expansion, which is repeated; SAVED reloads the
		// file with the one-day maximum age.
		PlaylistStatus status = Audio606440_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			startPlaylistExpand();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			startPlaylistLoad(DEFAULT_MAX_LIST_AGE_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Marks this instance as retained across a configuration change; onPause sets it back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the info dialog fields, refresh flags and title text that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
		{
			outState.putParcelable(FIELD_GETTING_TRACK_ITEM, gettingTrackItem);
		}
		outState.putString(FIELD_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(FIELD_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// field keeps its last value.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(FIELD_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(FIELD_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(FIELD_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(FIELD_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(FIELD_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(FIELD_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(FIELD_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(FIELD_REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(FIELD_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(FIELD_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(FIELD_STATUS_TEXT, statusText);
	}
	/**
	 * Binds the player and cache services, registers the three local receivers, and rebinds the
	 * playback UI.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read each start, so a change in preferences applies when the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens only when not bound and no bind is outstanding, so repeated starts do
		// not stack connections.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
				// The cache service is bound inside the same guard, so both services are requested
				// together.
				bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created only when missing; onStop unregisters them and sets them to
		// null, so each start registers them once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606440.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects, this shows the disabled bar and the placeholder title;
		// onServiceConnected binds again with real data.
		bindPlaybackUi();
	}
	/**
	 * Saves the list, cancels the cache pass, unbinds both services, unregisters the receivers and
	 * drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, to avoid a second
		// write of the same file.
		if (playlistExpandable)
		{
			if (! Audio606440_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// The running cache pass is cancelled, since the cache service it reads is unbound just
		// below.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are cleared so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after restart; audioService is kept until onDestroy.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * A background of -1 leaves the control bar colour as it is; the text colour always becomes
	 * the new accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int text)
	{
		if (bg != -1)
		{
			toolbarColor = bg;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// Passes the text colour, or -1, which makes applyToolbarColors use the theme's icon
		// colour.
		applyToolbarColors(text);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * Sets the layout that contains the control stub, the list and the ad area.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/////////////////////////
	//
	// Statics
	//
	/////////////////////////
	private static final long DEFAULT_MAX_LIST_AGE_MILLISECS = 86400000L;
	/**
	 * Request code for the system write-settings page; onActivityResult checks for it.
	 */
	private static final int PERMISSION_WRITE_SETTINGS_STARTING = 50;
	/**
	 * Request codes for the three sound types, used both with requestPermissions and as pending
	 * values.
	 */
	protected static final int REQUEST_SET_RINGTONE = 1;
	protected static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	protected static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * The sound groups reuse the request codes, so the context menu group and the permission
	 * request share one value per type.
	 */
	private static final int GROUP_SET_RINGTONE = REQUEST_SET_RINGTONE;
	private static final int GROUP_SET_NOTIFICATION_SOUND = REQUEST_SET_NOTIFICATION_SOUND;
	private static final int GROUP_SET_ALARM_SOUND = REQUEST_SET_ALARM_SOUND;

	/**
	 * Group ids for cache and playback actions dispatched in onContextItemSelected.
	 */
	private static final int GROUP_CACHE_ONLY_START = 11;
	private static final int GROUP_CACHE_ONLY_START_PAUSED = 12;
	private static final int GROUP_CACHE_ONLY_RELEASE = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_STOP_AND_DELETE = 18;
	private static final int GROUP_CACHE_ONLY_DELETE = 19;
	/**
	 * Group ids for the track info and share entries added in onCreateContextMenu.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_SHARE = 4;
	/**
	 * Bundle keys for the refresh flags and the title text, saved in onSaveInstanceState and read
	 * in onCreate.
	 */
	private static final String FIELD_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String FIELD_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String FIELD_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String FIELD_STATUS_TEXT = "StatusText";

	/**
	 * Bundle keys for the track info dialog fields and its scroll position.
	 */
	private static final String FIELD_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String FIELD_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String FIELD_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String FIELD_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String FIELD_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String FIELD_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String FIELD_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String FIELD_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String FIELD_GETTING_TRACK_ITEM = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml.
	 */
	private static final String FIELD_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Name of the shared preferences that hold the shuffle and repeat modes.
	 */
	static final String PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity";
}
