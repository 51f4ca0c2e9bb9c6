/*
 * Shows one audio playlist as a list with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * files. The playlist comes either from the track resource arrays or from
 * Audio606573_PlaylistManager, which is asked to load, expand or save it by intents and answers
 * with local broadcasts caught by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so every
 * callback must allow audioService, cacheService and the cached views to be null. Shuffle and
 * repeat modes live in a named SharedPreferences file and are reapplied to each new playlist.
 * Context menu actions set a track as ringtone, notification or alarm sound after a chain of
 * write-settings and storage permission requests, or open a track info dialog filled by background
 * tasks.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, so one instance receives all list and button events.
 */
public class Audio606573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

// <editor-fold defaultstate="collapsed" desc="S U B - C L A S S E S">
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the playlist manager's replies. LOADED and EXPANDED install the new playlist,
		 * NOT_LOADED falls back to expanding from resources, and ERROR only stops the refresh
		 * spinner when expanding failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// A playlist read back from the saved file.
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) 
			{
				// Decided before currentPlaylist is replaced, so it compares the service with the
				// old list: false with no service or when the service plays some other list, true
				// when the service has no list or already plays this one.
				boolean updateServicePlaylist = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				Playlist newPlaylist = null;
				
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					updateServicePlaylist = false;
	
				// The saved preferences win over whatever modes were stored with the loaded
				// playlist.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				
				// The manager hands the result over through a static holder rather than in the
				// intent.
				newPlaylist = Audio606573_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					// Runs before the list is redrawn so the service's current track index is
					// already copied into the new playlist.
					syncServicePlaylist(currentPlaylist);

					refreshList();
					
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Writes the loaded list straight back through the manager; the expanded
					// branch below skips this because expandPlaylist asks the manager to save
					// after expanding.
					savePlaylist();
					
					// Hands over the new instance only when the service was idle or on this same
					// list, so a different list playing elsewhere keeps going.
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateControls();
					// Restarts the blinking time display when the service is paused on this list.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) 
			{
				// No saved playlist could be read, so it is rebuilt from the track resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) 
			{
				// Same steps as the LOADED branch except that nothing is saved here and the
				// controls are not refreshed.
				boolean updateServicePlaylist = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				Playlist newPlaylist = null;
				
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					updateServicePlaylist = false;
	
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				
				newPlaylist = Audio606573_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);

					refreshList();
					
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist came back, so the spinner always stops once expansion
				// ends.
				stopRefreshAnimation();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) 
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.ERROR".equals(intentAction)) 
			{
				// Only the expansion error needs a UI reaction; loading and saving errors leave
				// the screen as it is.
				PlaylistStatus status = null;

				String statusString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the extra holds a name that is
					// not a PlaylistStatus constant.
					status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING: // Fall through
						case ERROR_SAVING: 
							// Do nothing
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the audio service's broadcasts into the controls: state changes switch play and
	 * pause buttons and the blink timer, position changes move the seek bar, and text changes
	 * update the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	    {
	    	String intentAction = intent.getAction();
			
	    	/*
	    	 *  If this instance of Audio is not playing the current playlist, then
	    	 *  ignore broadcasts from the audio service.
	    	 */
	    	if (!isPlayingCurrentPlaylist())
				return;
	    	
			// Each state change ends by redrawing the whole list so row indicators follow the new
			// state.
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(intentAction)) 
			{
				String state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				int playerType = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					// A new track is starting, so the title is taken from the service and the seek
					// bar and time are reset to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayControls(true);
						stopBlink();
						break;
					// While paused the current time view flashes on each BlinkTimer tick until
					// stopBlink shows it again.
					case Paused:
						updatePlayControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// onStop clears seekBar, so it is looked up again here before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlink();
						
						// After stopping, a real track title is blanked, while the "no track" text
						// is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				
				// Force the list update
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(intentAction)) 
			{
				// The position extra is in the same unit as the seek bar maximum set from
				// getDuration, and TimeFormatter turns it into the text shown beside the bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) 
			{
				// An empty or missing text shows the "no track" string; a real text is replaced
				// with an empty one while the service is stopped and the title is not already the
				// "no track" text.
				String trackTitle = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else
				{
					if (audioService != null 
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						if (statusText != null 
							&& !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
						
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(intentAction)) 
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(intentAction)) 
			{
				// Errors from the service replace the track title; a missing message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
		
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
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
	 * Background pass that reconciles each playlist entry's cache record with the files on storage
	 * and with the service's playback state, returning true when any record changed so
	 * onPostExecute redraws the list. activity must be set before execute, as syncCache does.
	 */
	final class SyncCacheTask extends AsyncTask 
	{
		Audio606573 activity;
		
		@Override
		protected Object doInBackground(Object[] arg0)
		{
			// Set by any record change; it becomes the Boolean result handed to onPostExecute.
			boolean reload = false;
			if (activity.currentPlaylist != null
				&& activity.cacheService != null)
			{
				// When caching is not allowed, found stays false below, so each cached entry is
				// marked uncached and each DOWNLOADED entry is reset to NONE.
				boolean network = NetworkState.isCachingAllowed();
				boolean connected = NetworkState.isConnected();
				
				if (activity.audioService != null)
				{
					boolean samePlaylist = false;
					samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, an empty item is used for the
					// comparison with each row instead of the service's current item.
					AudioItem currentAudioItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int count = activity.currentPlaylist.size();
					// isCancelled is checked on every step, so syncCache or onStop can end a long
					// pass early.
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							
							boolean currentAudioTrack = false;
							currentAudioTrack = audioItem.matches(currentAudioItem);
							
							if (activity.cacheService.hasItem(uri))
							{

								boolean found = false;
								CacheItem thisCacheItem = activity.cacheService.getItem(uri);
								
								// An entry marked cached whose file is gone, or whose file name is
								// empty, loses its cached flag.
								if (thisCacheItem.cached)
								{
									found = false;
									if (network)
									{
										if (activity.cacheService != null && thisCacheItem.fileName != null && thisCacheItem.fileName.length() > 0)
										{
											String filePath = activity.cacheService.getPath(thisCacheItem.fileName);
											File file = new File(filePath);
											found = file.exists();
										}
									}
									if (!found)
									{
										activity.cacheService.setCached(uri, false);
										reload = true;
									}
								}
								else if (thisCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									found = false;
									if (network)
									{
										if (activity.cacheService != null && thisCacheItem.fileName != null && thisCacheItem.fileName.length() > 0)
										{
											String filePath = activity.cacheService.getPath(thisCacheItem.fileName);
											File file = new File(filePath);
											found = file.exists();
										}
									}
									if (found)
										activity.cacheService.setCached(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									reload = true;
								}
								
								CacheItem.CacheState state = thisCacheItem.state;

								// Queued entries start downloading only while connected, and only
								// for cacheable items that are not live streams.
								if (connected && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.download(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING 
										|| state == CacheItem.CacheState.STREAMING))
								{
									// A record still showing PLAYING or STREAMING for a track the
									// service is not on is set to STOPPED.
									if (!samePlaylist || !currentAudioTrack)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										reload = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state, which overrides the checks above.
							if (samePlaylist && currentAudioTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									reload = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									reload = true;
								}
							}
						} // if audioItem != null
					} // for
				} // if audioService != null
				else
				{
					// Without a bound audio service only the file-existence checks run; playback
					// states are left as they are.
					int count = activity.currentPlaylist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri))
							{
								boolean found = false;
								CacheItem thisCacheItem = activity.cacheService.getItem(uri);
								if (thisCacheItem.cached)
								{
									found = false;
									if (network)
									{
										if (activity.cacheService != null && thisCacheItem.fileName != null && thisCacheItem.fileName.length() > 0)
										{
											String filePath = activity.cacheService.getPath(thisCacheItem.fileName);
											File file = new File(filePath);
											found = file.exists();
										}
									}
									if (!found)
									{
										activity.cacheService.setCached(uri, false);
										reload = true;
									}
								}
								else if (thisCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									found = false;
									if (network)
									{
										if (activity.cacheService != null && thisCacheItem.fileName != null && thisCacheItem.fileName.length() > 0)
										{
											String filePath = activity.cacheService.getPath(thisCacheItem.fileName);
											File file = new File(filePath);
											found = file.exists();
										}
									}
									if (found)
										activity.cacheService.setCached(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									reload = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(reload);
		}
		@Override
		protected void onCancelled()
		{
		}
		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled pass changes nothing on screen even if it found differences.
			boolean cancelled = isCancelled();
			Boolean reload = ((Boolean)result).booleanValue();
			if (!cancelled && reload)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}	
	
// </editor-fold>

//<editor-fold defaultstate="collapsed" desc="M E M B E R   V A R I A B L E S">	

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync pass is kept; syncCache cancels the old one before starting another.
	 */
	private SyncCacheTask syncTask;
	/**
	 * Root view of the track info dialog, replaced each time onCreateDialog builds that dialog.
	 */
	private View infoView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose track info is being fetched; it is saved in the bundle so the progress dialog can
	 * restart the fetch after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the stream URL that Audio606573DownloadListener records on failure. isNewHtml compares a stream
	 * URI against it, and a match skips the metadata fetch for that stream.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager; onStop and onRestart only save or
	 * reload such playlists.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification; the first service connection or
	 * list refresh then plays track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null while the menu has not been built or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the spinner was asked for before the menu existed; onCreateOptionsMenu starts
	 * it then.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; onPrepareDialog only refills the dialog while this
	 * holds.
	 */
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private CacheBinding cacheBinding;
	/**
	 * Copy of the text last put in the title view, kept even when the view is missing and compared
	 * against the "no track" string elsewhere.
	 */
	private String statusText;
    int accentColor = -1;
    private int toolbarColor;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy, so it may be null in any callback.
	 */
	private AudioService audioService;
	/**
	 * -1 means no sound-setting request is waiting; otherwise it holds the context group 1, 2 or 3
	 * together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Read in onStart from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused so a new message replaces the one on screen instead of queueing.
	 */
	private Toast toast = null;
	/**
	 * Start values for the control tint; applyThemeColors replaces them from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * bindPending blocks a second bind while a connection is on its way; serviceBound is set once
	 * it arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Which visibility the next blink tick applies to the current time view.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the main thread, so posted runnables touch views on the UI thread.
	 */
	private final Handler handler = new Handler(); // UI handler
	/**
	 * These views are found lazily and cached; onStop clears seekBar and trackTitleView so they
	 * are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent to play once the service and playlist are ready; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;
	
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="A N D R O I D   L I F E - C Y C L E">

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// Builds the screen, restores dialog and status fields after recreation, then either asks
		// the playlist manager for the playlist or builds it directly from resources.
		super.onCreate(savedInstanceState);
   		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio606573_activity_title);

		ViewStub stub;
		// Inflates the control bar into its stub; with no inflated id set the inflated root keeps
		// the id from its own layout.
		stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate())
				stub.setVisibility(View.GONE);
		}

		// Set the click listeners for the buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Every control button routes to onClick; buttons missing from the layout are skipped.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		// The recycler view must exist in the layout, since it is used here and elsewhere without
		// a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAppNameResId(this);
		
		// Set when the info dialog or an info fetch was live before recreation; it changes the
		// maximum age passed to loadPlaylist.
		boolean showingTrackInfoFirstTime = false;
		
		if (savedInstanceState != null)
		{
			// Recover the setup from before the configuration change/destruction occurred
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoFirstTime = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way also counts as a dialog that must come back.
			if (pendingItem != null)
				showingTrackInfoFirstTime = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restores the title text shown before the configuration change.
			if (null != (statusText = savedInstanceState.getString("StatusText")))
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
		boolean fromNotification = false;
        if (intent != null)
        {
        	// Read only on a fresh start so that rotating the screen does not play the track
        	// again.
        	autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
       		fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
        // Opening from a notification or recreating the activity never auto-plays track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : false;

		// If the manager is already loading for an earlier instance, no new request is sent; the
		// result arrives through PlaylistManagerReceiver.
		if (!Audio606573_PlaylistManager.isLoading(this))
		{
			// Expandable playlists go through the manager; the rest are built in place below.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio606573_track_types, R.array.Audio606573_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// The maximum age is 86400000 milliseconds (24 hours) normally and 0 when the info
				// dialog was open or being fetched before recreation.
				long maxAgeMillis = !showingTrackInfo && !showingTrackInfoFirstTime ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				/*
				 * Build the playlist from the track resource arrays.
				 */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path as expandPlaylist uses.
				expander.path = "Audio606573/playlist_1045840_715513_606573";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio606573_track_files
								, R.array.Audio606573_track_titles
								, R.array.Audio606573_track_descriptions
								, R.array.Audio606573_track_types);
				// Modes come from the saved preferences so a rebuilt list keeps the user's shuffle
				// and repeat choices.
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
	    		currentPlaylist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the flags come from the bundle; only a fresh start checks the
			// resource arrays again.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio606573_track_types, R.array.Audio606573_track_files);
			// A running expansion shows the spinner again, or marks it as pending until the menu
			// exists.
			if (Audio606573_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys act on the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the initial state of the display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The starting rotation is kept in displayRotation.
		if (null != display)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the colours from the toolbar theme.
		applyThemeColors(-1);
    }
	
	/**
	 * Cancels an unfinished info fetch so its callback finds nothing pending, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (null != trackInfoTask)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Everything written here is read back under the same keys in onCreate.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The pending item is stored only while a fetch is running.
        if (pendingItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo)
        {
	        if (infoView != null)
	        {
	        	View scrollView = infoView.findViewById(R.id.scrollview);
	        	if (scrollView != null)
	        	{
	        		infoScrollY = scrollView.getScrollY();
	        		outState.putInt("TrackInfoScrollY", infoScrollY);
	        	}
	        }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A swatch colour of -1 leaves the control bar background unchanged.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers; onStop undoes
	 * each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second start from binding again before onServiceConnected runs.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null
					, this, AudioService.class);
			// Player type 0 is passed on every bind and play request in this class.
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step; cacheBound becomes true only in its
			// connection callback.
			bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver field is null after onStop, so registration happens once per start.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Draws the controls from whatever service state is known now; the connection callback
		// draws them again once the service arrives.
		updateControls();
	}

	/**
	 * Saves, cancels, unbinds and unregisters everything onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// A save already in progress is not requested twice.
		if (playlistExpandable && !Audio606573_PlaylistManager.isSaving(this))
			savePlaylist();

		// The sync pass reads this activity's fields, so it is cancelled before the services go
		// away.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Clearing bindPending lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on the next use.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressPending.
		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
	protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds the share and refresh items, or removes them, from the flags decided in onCreate.
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown in the toolbar with its own icon when enabled.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
	           item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshItem stays null when the item is removed, and the spinner methods then only set
		// progressPending.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (progressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls the base class overload that takes the inflater and a false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
	    // Checks the radio items that match the saved modes each time the menu opens.
	    MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
	    if (menuShuffleMode != null) 
	    {
	        SubMenu submenu = menuShuffleMode.getSubMenu();
	        if (submenu != null) 
	        {
	        	Playlist.ShuffleMode shuffleMode;
	        	shuffleMode = getSavedShuffleMode();

	        	// Any shuffle mode other than SEQUENTIAL checks the "on" item.
	        	int menuItemId = R.id.shuffle_mode_off;
	        	if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
	        		menuItemId = R.id.shuffle_mode_on;
	            MenuItem menuItem = submenu.findItem(menuItemId);
	            if (menuItem != null) 
	            	menuItem.setChecked(true);
	        }
	    }

	    MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
	    if (menuRepeatMode != null) 
	    {
	        SubMenu submenu = menuRepeatMode.getSubMenu();
	        if (submenu != null) 
	        {
	        	Playlist.RepeatMode repeatMode;
	        	repeatMode = getSavedRepeatMode();

	        	// OFF and any mode not listed keep the "off" item checked.
	        	int menuItemId = R.id.repeat_mode_off;
	        	switch(repeatMode)
	        	{
	        		case ALL_TRACKS:
	        			menuItemId = R.id.repeat_mode_all;
	        			break;
	        		case ONE_TRACK:
	        			menuItemId = R.id.repeat_mode_single;
	        			break;
	        		default:
	        			break;
	        	}
	            MenuItem menuItem = submenu.findItem(menuItemId);
	            if (menuItem != null) 
	            	menuItem.setChecked(true);
	        }
	    }

	    return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Items not handled here, or handled with returnValue left false, are passed to the base
        // class.
        boolean returnValue = false;
    	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId())
        {
        // Saves the scroll position before the list is rebuilt by expansion.
        case R.id.refresh:
			saveListState();
			expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
        	returnValue = true;
            break;
        // Only shows a toast.
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	returnValue = true;
        	break;
        // Builds share text from the service when it has a prepared track; otherwise it takes the
        // playlist's current item.
        case R.id.share:
        {
        	String trackInfo = "";
        	// The service text is skipped when it is the "no track" string; a shareable URI is
        	// appended after a space.
        	if (audioService != null && audioService.isPrepared())
        	{
        		String trackTitle = audioService.getNowPlayingText();
        		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
        			trackInfo = getString(R.string.listening_to, trackTitle);

        		AudioItem audioItem = audioService.getCurrentItem();
        		if (audioItem != null)
        		{
	        		if (audioItem.hasShareableUri())
	        		{
	        			if (trackInfo.length() > 0)
		        			trackInfo += " ";
	        			trackInfo += audioItem.uri;
	        		}
        		}
        	}
        	else if (currentPlaylist != null)
            {
            	AudioItem audioItem;
                // -1 means the playlist has no current track and the text stays empty.
                int index = currentPlaylist.getCurrentIndex();
            	if (index != -1)
            	{
            		audioItem = currentPlaylist.getCurrentItem();
                	trackInfo = getListeningText(audioItem);
            	}
            }
        	// With nothing to share, the text names the app instead.
        	if (trackInfo.length() == 0)
    			trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
     		Intent intent = new Intent(Intent.ACTION_SEND);
     		intent.setType("text/plain");
     		intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
     		startActivity(intent);
        	returnValue = true;
            break;
        }
        // Stopping is asked for with an intent to the service rather than a direct call.
        case R.id.stop:
        	if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	returnValue = true;
        	break;
        // The two shuffle items leave returnValue false, so the base class also sees them.
        case R.id.shuffle_mode_on:
        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        	setShuffleMode(shuffleMode, null);
        	break;
        case R.id.shuffle_mode_off:
        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	setShuffleMode(shuffleMode, null);
        	break;
        // Repeat items do nothing without a playlist and then also reach the base class.
        case R.id.repeat_mode_all:
        	if (null != currentPlaylist)
        	{
	        	repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	        	setRepeatMode(repeatMode, null);
	        	returnValue = true;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (null != currentPlaylist)
        	{
	        	repeatMode = Playlist.RepeatMode.OFF;
	        	setRepeatMode(repeatMode, null);
	        	returnValue = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (null != currentPlaylist)
        	{
	        	repeatMode = Playlist.RepeatMode.ONE_TRACK;
	        	setRepeatMode(repeatMode, null);
	        	returnValue = true;
        	}
        	break;
        default:
            break;
        }
        
        if (!returnValue)
        	returnValue = super.onOptionsItemSelected(item) == true;
        
        return returnValue;
    }

    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Saves the first visible row and the playlist's state whenever the screen loses focus.
    	saveListState();
    	retaining = false;
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Only manager-built playlists are refreshed when the activity comes back.
    	if (playlistExpandable)
   		{
    		AdManager.refresh();

			// The manager's last recorded status decides between expanding again and reading the
			// saved file.
			PlaylistStatus status = Audio606573_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// Reads the saved file with a maximum age of 86400000 milliseconds (24 hours).
				loadPlaylist(86400000L);
			}
    	}
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
	public void onBackPressed()
    {
	    super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
    	// The flag is set here and cleared again in onPause.
    	retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="C O N T E N T   V I E W">

    @Override
    protected void setContentView()
    { 
        setContentView(R.layout.audio_main);
    }

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="I N F O   D I A L O G">
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// These two ids are the ones showDialog, removeDialog and onPrepareDialog use as 2 and 3.
    	final int DLG_TRACK_INFO = 2;
    	final int DLG_GETTING_TRACK_INFO = 3;

        Dialog dlg = null;

        switch (id)
        {
        case DLG_TRACK_INFO:
        {
            // A fresh view is inflated each time, and updateInfoViews writes into the current one.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    { 
                    	// Closing by OK or by cancel clears the flag so the dialog does not come
                    	// back after recreation.
                    	showingTrackInfo = false;
                    } 
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
					@Override
					public void onCancel(DialogInterface dialog)
					{
                    	showingTrackInfo = false;
					}
                })
                .create();
            break;
        }
        
        case DLG_GETTING_TRACK_INFO:
        	// Indeterminate wait dialog shown while a track info task runs.
        	ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		    {
    	            @Override
    	            public void onCancel(DialogInterface dialog)
    	            { 
    	            	// Cancelling while a task runs stops it, forgets the item and removes the
    	            	// dialog so it is rebuilt next time.
    	            	if (trackInfoTask != null)
    	            	{
    	            		trackInfoTask.cancel(true);
    	            		trackInfoTask = null;
    	            		pendingItem = null;
    	            		removeDialog(DLG_GETTING_TRACK_INFO);
    	            	}
    	            } 
    	        });
    		dlg = dialog;
            break;

        default:
        	dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

	/** Ends the retrieval of track info: nothing is pending any more. */
	void endInfoRetrieval()
	{
		// Called before showing results so neither a running task nor a pending item is left
		// behind.
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The next track info dialog opens at the top of its text. */
	void scrollInfoToTop()
	{
		infoScrollY = 0;
	}

	/** Fills the track info dialog's views from the info fields. */
	void updateInfoViews()
	{
		// Does nothing before the info dialog has been created.
		if (infoView != null)
		{
                TextView textView;
   	        	View lineView, headingView;

        		String title;
        		// An empty or missing title shows the "no title" string instead.
        		if (infoTitle != null && infoTitle.length() > 0)
        			title = infoTitle;
        		else
        			title = getString(R.string.track_has_no_title);
        		textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null)
                	textView.setText(title);

                // Each optional section below shows its heading, rule and text only when its field
                // is non-empty and hides all three otherwise.
                headingView = (View)infoView.findViewById(R.id.artist_heading);
                lineView = (View)infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null)
	            	{
	                	textView.setText(infoArtist);
	                	textView.setVisibility(View.VISIBLE);
	            	}
				}
				else
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null)
	                	textView.setVisibility(View.GONE);
				}

                headingView = (View)infoView.findViewById(R.id.album_heading);
                lineView = (View)infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null)
	            	{
	                	textView.setText(infoAlbum);
	                	textView.setVisibility(View.VISIBLE);
	            	}
				}
				else
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null)
	                	textView.setVisibility(View.GONE);
				}

                headingView = (View)infoView.findViewById(R.id.year_heading);
                lineView = (View)infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null)
	            	{
	                	textView.setText(infoYear);
	                	textView.setVisibility(View.VISIBLE);
	            	}
				}
				else
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null)
	                	textView.setVisibility(View.GONE);
				}

                headingView = (View)infoView.findViewById(R.id.shoutcast_heading);
                lineView = (View)infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null)
	            	{
	                	textView.setText(infoShoutcast);
	                	textView.setVisibility(View.VISIBLE);
	            	}
				}
				else
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null)
	                	textView.setVisibility(View.GONE);
				}

                headingView = (View)infoView.findViewById(R.id.description_heading);
                lineView = (View)infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.VISIBLE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.VISIBLE);
	            	if (textView != null)
	            	{
	                	textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restoring the saved scroll is posted so it runs after the text has been
						// laid out.
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {

								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
	            	}
				}
				else
				{
	            	if (headingView != null)
	            		headingView.setVisibility(View.GONE);
	            	if (lineView != null)
	            		lineView.setVisibility(View.GONE);
	            	if (textView != null)
	                	textView.setVisibility(View.GONE);
				}
		}
	}


    /**
     * Refreshes the info dialog or starts the fetch behind the wait dialog each time one of them
     * is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
    	super.onPrepareDialog(id, dlg);
    	// The info dialog is refilled only while showingTrackInfo is set.
    	if (id == 2)
    	{
    		if (showingTrackInfo)
    			updateInfoViews();
    	}
    	else if (id == 3)
    	{
    		// The wait dialog picks a task by item kind: live streams use MetadataTask, bundled
    		// assets use AssetInfoTask, and other tracks use RemoteInfoTask.
    		final AudioItem audioItem = pendingItem;
    		if (audioItem != null)
    		{
    			// A stream recorded in lastBadHtml is not queried again and shows empty stream
    			// info at once.
    			if (audioItem.type.isLiveStream())
    			{
    				if (isNewHtml(audioItem.uri))
    				{
    					pendingItem = audioItem;
    					MetadataTask task = new MetadataTask(new Audio606573DownloadListener(this, audioItem));
    					trackInfoTask = task;
    					task.execute(new String[] {audioItem.uri});
    				}
    				else
    					showTrackInfo(audioItem, StreamInfo.empty());
    			}
    			else
    			{
					pendingItem = audioItem;
					TrackInfoListener callback = new Audio606573TrackInfoListener(this, audioItem);
					// Asset tracks are read through a file descriptor from the app's assets.
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String uri = audioItem.uri;
							// With a playlist folder "a" and a track uri "b.mp3", the asset opened
							// is "a/b.mp3"; an empty or missing folder leaves the uri as it is.
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor fd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the fetch is dropped and
							// Audio606573ShowTrackInfoTask is posted with the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio606573ShowTrackInfoTask(this, audioItem));
						}
					}
					else
    				{
	    				// All other tracks are read by their URI in RemoteInfoTask.
	    				RemoteInfoTask task = new RemoteInfoTask(callback);
	    				trackInfoTask = task;
	    				task.execute(new String[] {audioItem.uri});
    				}
    			}
    		}
    		else
    		{
    			// With nothing to fetch, the progress dialog is removed on the next pass of the
    			// handler, with a toast that no info could be got.
    			if (handler != null)
    				handler.post(new Audio606573ErrorTask(this));
    		}
    	}
    }
	
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
    	// Clears the fetch state at once; the dialog work is posted to the UI handler.
    	endInfoRetrieval();
    	if (handler != null)
    		handler.post(new Runnable()
    		{
				@Override
				public void run() 
				{
					// The wait dialog is removed before the info dialog is shown.
					removeDialog(3);
					String infoText = "";
					// empty() is compared by identity. Only a real StreamInfo adds the listener and
					// bitrate lines.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						// Uses the platform line separator between lines.
						String CRLF = System.getProperty("line.separator");
						// A live song title is shown under the item title after one empty line,
						// for example "Station" then a blank line then "Song".
						if (streamInfo.getSongTitle().length() > 0)
							infoTitle = audioItem.title + CRLF + CRLF + streamInfo.getSongTitle();
						else
							infoTitle = audioItem.title;
						// A nonzero status reads as online and 0 as offline; the lines that follow
						// give listener counts and bitrate.
						infoText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF;
						infoText += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + CRLF;
						infoText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + CRLF;
						infoText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + CRLF;
						infoText += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
						infoTitle = audioItem.title;
					// Stream stats go in the shoutcast section, and artist, album and year are
					// blanked because stream info has none.
					infoShoutcast = infoText;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					scrollInfoToTop();
					showingTrackInfo = true;

					// showDialog then calls onPrepareDialog, which fills the views from the fields
					// set above.
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
	}

    /**
     * True only for a non-null URI that differs from lastBadHtml; for example null gives false and
     * a URI equal to lastBadHtml gives false.
     */
    private boolean isNewHtml(String html)
    {
    	boolean result = false;
    	if (html != null)
    	{
    		if (!html.equals(lastBadHtml))
    			result = true;
    	}
    	return result;
    }

   
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="A P P L I C A T I O N   T H E M I N G">

	private void applyThemeColors(int textColor)
	{
		// Colours the control bar: play, pause, prev, next, titles and times use activeColor,
		// while shuffle and repeat start with inactiveColor until their update methods recolour
		// them.
		int color = -1;
		// -1 means no swatch text colour was given, so the icon colour comes from the toolbar
		// theme; when the theme attribute is absent activeColor keeps its previous value.
		if (textColor == -1)
		{
			int themeResId;
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeResId));
		        activeColor = color;
			}
		}
		else
			activeColor = textColor;

		// The disabled colour is derived from the active one and equals it when no toolbar theme
		// is found.
		inactiveColor = activeColor;
		int themeResId;
		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null)
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		playButtonView = (ImageView)findViewById(R.id.pause);
		if (playButtonView != null)
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		ImageView imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Lowercases the literal and appends the suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event"; 
	}

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="A U D I O   S E R V I C E   A C C E S S">

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Once the service is bound, the controls are redrawn, the playlist is shared with the
		// service, and any pending auto-play request is carried out.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binding)
		{
			// The binder holds a reference to the service; the checks below allow for it being
			// null.
			audioService = (AudioService)((ServiceBinder)binding).serviceRef.get();
			serviceBound = true;

			updateControls();
			
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			// An empty service receives this playlist; a service already on this same list lends
			// its instance to the activity and adapter so both see one index and state; a service
			// on another list is left untouched.
			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else 
				{
					if (currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play may start only when the service is stopped or is paused on a different
				// list.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track request wins over the default track 0; both requests are
				// cleared even when playback could not start.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are redrawn from the saved preferences after the service is known.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="A U D I O   C A C H E   S E R V I C E   A C C E S S">

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binding)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binding).serviceRef.get();
			cacheBound = true;
			// Entries from the older shared cache file are merged in before this activity's own
			// cache file is chosen, and then the playlist is synced against it.
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCacheFilename("Audio606573_cache.dat");
			syncCache();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="C U R R E N T   P L A Y L I S T   S U P P O R T">

	private String getListeningText(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" from the fields present, adds the URI when
		// shareable, and wraps the result in the listening_to string.
		String listeningText = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artistName = audioItem.artist;
				String albumTitle = audioItem.album;
				// The third part comes from the item's year field.
				String streamName = audioItem.year;

				boolean hasArtist = false;
				if (artistName != null && artistName.length() > 0)
					hasArtist = true;
				boolean hasAlbum = false;
				if (albumTitle != null && albumTitle.length() > 0)
					hasAlbum = true;
				boolean hasStream = false;
				if (streamName != null && streamName.length() > 0)
					hasStream = true;

				// For example title "T", artist "A", no album and year "Y" give "T (A, Y)"; with
				// none of the three the title stays bare.
				if (hasArtist || hasAlbum || hasStream)
				{
					StringBuilder builder = new StringBuilder();
					builder.append(trackTitle).append(" (");
					if (hasArtist)
					{
						builder.append(artistName);
						if (hasAlbum)
							builder.append(", ").append(albumTitle);
						if (hasStream)
							builder.append(", ").append(streamName);
					} 
					else if (hasAlbum)
					{
						builder.append(albumTitle);
						if (hasStream)
							builder.append(", ").append(streamName);
					}
					else if (hasStream)
						builder.append(streamName);
					builder.append(")");
					trackTitle = builder.toString();
				}
			
				// A shareable URI follows the title after one space.
				if (audioItem.hasShareableUri())
					listeningText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				else
					listeningText = trackTitle;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				listeningText = audioItem.uri;
		}
		// An item with no title and no URI still yields the listening_to string around an empty
		// text.
		return getString(R.string.listening_to, listeningText);
	}

	private void playTrack(int index)
	{
		// Sets the playlist's cursor first so the service starts from the chosen row.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(index);

		// The track is taken from the adapter, so nothing plays until refreshList has set an
		// adapter.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(index);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// The service gets the whole playlist plus the index in the intent.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next title update finds the view again.
				trackTitleView = null;
				// If the connection was lost, binding again brings the controls up in
				// onServiceConnected; otherwise they are redrawn now.
				if (!serviceBound)
				{
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateControls();
			}
		}
	}

	private void updatePlayControls(boolean playing)
	{
		// Play shows and pause hides unless the service is playing this very playlist.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
			if (isPlaying)
			{
		        playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
        
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
	}

	private void updateControls()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Duration and position are only read once the service has prepared the track.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when the view is not cached yet or still shows no
					// real title, so a text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null 
							|| statusText.equals(getString(R.string.no_track)))
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
				
					int position = audioService.getCurrentPosition();
					String time = "0:00";
					// A position of -1 leaves the bar at 0 and the time at "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					
					int duration = audioService.getDuration();
					time = "0:00";
					if (duration != -1)
						time = TimeFormatter.format(duration);
					setTotalTime(time);

					// Starts the once-a-second progress refresh while the track plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				
				// A new listener is set on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by code passes fromUser as false and
						// is ignored.
						if (fromUser && audioService != null)
						{
							if (audioService != null && isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				// With no service or another list playing, every control is reset and "no track"
				// is shown.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			String time = "";
			// The loop ends when the service is gone or onStop has cleared the seek bar.
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			
			
			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(position);
				time = "0:00";
			}
			setCurrentTime(time);
			
			// Posts itself again after 1000 ms only while the service is playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="P L A Y L I S T   S E R V I C E   S U P P O R T">

	private void loadPlaylist(long offset)
	{
		// The offset is passed to the manager as the maximum age of the saved file.
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.action.LOAD"
				, null
				, this
				, Audio606573_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606573_playlist.json");
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", offset);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.action.EXPAND"
				, null
				, getApplicationContext()
				, Audio606573_PlaylistManager.class);
		// An expander with no resource arrays is given to the manager as its current playlist and
		// carries the path, modes and owner class.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio606573/playlist_1045840_715513_606573";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The manager builds the tracks from the resource ids added below.
		Audio606573_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606573_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606573_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606573_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606573_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606573_playlist.json");
		// The manager writes the expanded list to the same JSON file that loadPlaylist reads.
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shown until PLAYLIST_EXPANDED or an expansion error arrives.
		startRefreshAnimation();
	}

	/** Starts the SyncCacheTask again, now that the playlist or the cache service has changed. */
	private void syncCache()
	{
		// The old pass is only cancelled; it may still finish in the background, but its
		// onPostExecute skips the redraw.
		if (syncTask != null)
			syncTask.cancel(true);
		syncTask = new SyncCacheTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	private void savePlaylist()
	{
		// The manager saves its static current playlist, so that holder is set before the service
		// starts.
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606573.PlaylistManager.action.SAVE", null, this, Audio606573_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606573_playlist.json");
		Audio606573_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}	

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="P L A Y L I S T   L I S T   S U P P O R T">

	private void refreshList()
	{
        // Called whenever currentPlaylist changes: it points the adapter at the playlist, resyncs
        // the cache, restores the scroll position and may start auto-play.
        if (null == recyclerView)
            return;
        // The adapter is created once and reused with setPlaylist afterwards.
        if (null == recyclerView.getAdapter())
        {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio606573);
	        recyclerView.setAdapter(adapter);
        }
        else
        {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(currentPlaylist);
        }
        // Each new playlist gets a fresh cache sync.
        syncCache();

        // Scrolls to the row saved by saveListState, or row 0 when none was saved.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
        	int index = preferences.getInt("listIndex", 0);
        	if (layoutManager != null)
        		layoutManager.scrollToPosition(index);
        }
        
        if (currentPlaylist != null && audioService != null)
        {
        	// Needs both a playlist and a service; otherwise auto-play waits for
        	// onServiceConnected.
        	if (autoPlayTrack >= 0)
        	{
        		boolean isSamePlaylist = false;
        		isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	        	// The requested track plays only when audioService.isStopped(), or when the service
	        	// is paused on a different list. The request is consumed either way.
	        	if (audioService.isStopped() 
	        			|| (audioService.isPaused() && !isSamePlaylist))
		        	playTrack(autoPlayTrack);
        		autoPlayTrack = -1;
        	}
        	else
        	{
        		// With no pending auto-play this returns early and leaves the flag unchanged.
        		if (!autoPlayPending)
        			return;
        		boolean isSamePlaylist = false;
        		isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped() 
	        			|| (audioService.isPaused() && !isSamePlaylist))
		        	playTrack(0);
        	}
        	autoPlayPending = false;
        }
	}
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio606573_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
    	String activityType = "Audio";
    	return activityType;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

//</editor-fold>
	
//<editor-fold defaultstate="collapsed" desc="* * * * * R E A C H A B I L I T Y / V E R S I O N   C O N S I D E R A T I O N S * * * * *">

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
    
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="* * * * * B U T T O N   H A N D L E R S * * * * *">

    @Override
	public void onClick(View view)
	{
	    // Handles the control buttons; ids with no case fall into the default branch and do
	    // nothing.
	    if (view != null)
	    {
	    	switch(view.getId())
	    	{
		    	default:
		    	{
		    		break;
		    	}
		    	
				case R.id.play:
					// Play hands the whole playlist to the service and starts it at the playlist's
					// current index, or 0 with no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
						startService(intent);
				    	getEventName();
				    	getActivityTitleForAnalytics();
					}
					break;
					
				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					break;

				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;

				// With the service on this list, Previous goes to the service; otherwise it only
				// moves the playlist cursor back and redraws the rows.
				case R.id.prev:
					if (isPlayingCurrentPlaylist())
			    	{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			    	}
					else
					{
				    	// Without a playlist a toast reports the error.
				    	if (currentPlaylist != null)
				    	{
				    		currentPlaylist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
				    	}
				    	else
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
				    	if (currentPlaylist != null)
				    	{
				    		currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
				    	}
				    	else
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
				// playlist's field.
				case R.id.indicator_shuffle:
					if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
				// each step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					switch(repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
	    	}
	    }
	}

//</editor-fold>	
	
//<editor-fold defaultstate="collapsed" desc="* * * * * U T I L I T Y   M E T H O D S * * * * *">
 
    
    private void startRefreshAnimation()
    {
    	// With the refresh item present its action view is expanded now; without it
    	// progressPending records the request for onCreateOptionsMenu.
    	boolean enableStart = true;
    	if (refreshItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		enableStart = false;
    	}
    	progressPending = enableStart;
    }
    
    /**
     * Clears the pending flag even when there is no item to collapse.
     */
    private void stopRefreshAnimation()
    {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
    }

	/**
	 * Writes into the activity's own preferences, separate from the named file that holds the
	 * shuffle and repeat modes.
	 */
	private void saveListState()
    {
    	if (layoutManager != null)
    	{
    		// -1 means no row is fully visible, which is stored as row 0.
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == -1)
	    		listIndex = 0;
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (null != prefs)
    		{
	    		SharedPreferences.Editor prefsEdit = prefs.edit();
	    		if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", listIndex);
					if (currentPlaylist != null)
					{
						// The playlist's playback state and current index are stored next to the
						// scroll position.
						prefsEdit.putString("playerState", currentPlaylist.playbackState.name());
						prefsEdit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
	    	}
    	}
    }

   	private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeValue)
    {
       	ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
       	if (imageButton != null)
       		switch(shuffleModeValue)
      		{
    			// SHUFFLE only recolours the current drawable; the other modes also reset it to
    			// the shuffle icon in the inactive colour.
    			case SHUFFLE:
			       	imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case SEQUENTIAL:
    				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			       	imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
    			default:
    				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			       	imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
      		}
    }

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the icon,
	 * saves the mode under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
    	Playlist servicePlaylist = null;
    	if (audioService != null)
    		servicePlaylist = audioService.getPlaylist();
    	// The service's list is reshuffled only when its order differs from currentPlaylist, or
    	// when there is no currentPlaylist.
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    			if (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)
    				servicePlaylist.shuffle();
    	}
		updateShuffleIcon(shuffleMode);
		// Saved in the named preferences file that getSavedShuffleMode reads.
		SharedPreferences prefs = getSharedPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the plain icon in the active colour,
	 * and OFF or anything else uses the plain icon in the inactive colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatModeValue)
    {
       	ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
       	if (imageButton != null)
       		switch(repeatModeValue)
      		{
    			case ALL_TRACKS:
    				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			       	imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			       	imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			       	break;
    			case ONE_TRACK:
    				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			       	imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case OFF:
    				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			       	imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
    			default:
    				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			       	imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
      		}
    }
			
	/**
	 * Sets the mode on the service and the playlist, redraws the icon, saves it under REPEAT_MODE
	 * and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Checks in turn for mounted external storage, a valid track, a non-stream track and telephony
	 * for ringtones, reporting each failure with a toast; then it asks SetRingtoneService to do
	 * the work.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		Intent intent = null;
		AudioItem audioItem = null;
		
		// Any state other than mounted stops here.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage
							, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist != null)
		{
	        // An invalid index leaves audioItem null and ends in the "could not get item" toast.
	        if (currentPlaylist.isValidIndex(trackIndex))
	        	audioItem = currentPlaylist.getItem(trackIndex);
			if (audioItem != null)
			{
				
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream
									, getSoundTypeName(type)), 
							Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone needs a phone radio; notification and alarm sounds do not.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The item, the playlist folder and the sound type go to the service, which
				// reports back through the ringtone broadcasts.
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int soundTypeRes = -1;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeRes);
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is recorded even when the view is missing, so later checks still see the last
		// title.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

    private SharedPreferences getSharedPreferences()
    {
        // Overloads the platform method with one fixed file name; both mode getters and setters
        // use it.
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
    }

	private boolean isPlayingCurrentPlaylist()
	{
	   	// True only when both the service and the playlist exist and the service's list is the
	   	// same playlist.
	   	boolean playingCurrentPlaylist = false;
    	if (audioService != null && currentPlaylist != null)
    		if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
    			playingCurrentPlaylist = true;
		return playingCurrentPlaylist;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getSharedPreferences();
		// Defaults to OFF when no mode is stored; a stored name that is not a RepeatMode constant
		// makes valueOf throw.
		if (null != prefs)
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE"
					, Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;
		// These fallbacks are reached only when no preferences object is returned.
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getSharedPreferences();
		// Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
		if (null != prefs)
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE"
					, Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			shuffleMode = null;
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/*
	 *  Carries the service's current track and playback state over to the
	 *  given playlist, then hands the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		// Without a service or a playlist nothing happens; with a service that has no list the
		// playlist is simply handed over.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// Index matching runs only when the service's list differs in content from
				// currentPlaylist but is the same playlist as the new one; a different playlist
				// returns here without any handover.
				if (!servicePlaylist.isEqualTo(currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					// The service's index is kept if the new list has the same item there;
					// otherwise the item is searched for first as an item and then by URI.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// For example the service at index 3 whose item sits at index 5 in the
							// new list gives 5; an item found by neither search leaves -1, and the
							// cursor is not moved.
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = playlist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (playlist.isValidIndex(trackIndex))
						playlist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's playback state so row indicators match what
				// is playing.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// startPosition is reset each time the service receives a playlist here.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

    @Override
	public void onItemClick(int index)
    {
    	// Negative positions are ignored.
    	if (index < 0)
    		return;
    	
    	playTrack(index);
    	getEventName();
    	getActivityTitleForAnalytics();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(	String message, 
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener)
    {
    	new AlertDialog.Builder(this)
    		.setMessage(message)
            .setPositiveButton(R.string.yes, confirmListener)
            .setNegativeButton(R.string.no, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
	
    /**
     * Builds a context menu for one row, using the row position as each item's id and the action
     * as its group id, which onContextItemSelected reads back.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
    	if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    	{
			AudioItem audioItem = currentPlaylist.getItem(position);
	        if (audioItem != null)
	        {
	        	menu.setHeaderTitle(audioItem.title);
	        	// Group 6 opens track info; groups 1 to 3 set sounds and group 4 shares.
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        }
	    	else
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
			
	        // The ringtone choice appears only on devices with telephony.
	        if (canSetRingtone && hasTelephony())
	        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        
	        if (canSetNotification)
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        
	        if (canSetAlarm)
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

	        if (canShare)
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
    	}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        Intent intent = null;
	    // The item id carries the playlist position; -1 is not a row and goes to the base class.
	    int position = item.getItemId();
	    if (position == -1)
	    	return super.onContextItemSelected(item);
	    switch (item.getGroupId())
	    {
		    // Shares the row's listening text, falling back to the app name.
		    case 4: // share
		    {
		    	if (canShare)
		    	{
			    	String trackInfo = "";
			    	AudioItem audioItem = null;
			    	
	            	if (currentPlaylist != null)
	                {
	                	audioItem = currentPlaylist.getItem(position);
	                	if (audioItem != null)
	                	{
		                	trackInfo = getListeningText(audioItem);
		                	if (trackInfo.length() == 0)
		                		trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
		         			intent = new Intent(Intent.ACTION_SEND);
		         			intent.setType("text/plain");
		         			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
	                	}
	                	else
	                		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                }
	            	else
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		 			if (intent != null)
		 				startActivity(intent);
		    	}
			    break;
		    }
		    // Setting a sound first needs the write-settings permission and then storage access;
		    // the group number is reused as the request code.
		    case 1: // set as ringtone
		    	if (canSetRingtone)
		    		if (canWriteSettings())
		    			requestSoundPermission(1, position);
		    		else
		    			requestWriteSettingsPermission(1, position);
		    	return true;
		    case 3: // set as alarm sound
		    	if (canSetAlarm)
		    		if (canWriteSettings())
		    			requestSoundPermission(3, position);
		    		else
		    			requestWriteSettingsPermission(3, position);
		    	return true;
		    case 2: // set as notification sound
		    	if (canSetNotification)
		    		if (canWriteSettings())
		    			requestSoundPermission(2, position);
		    		else
		    			requestWriteSettingsPermission(2, position);
		    	return true;
			// Starts a download through the bound cache service, or by an intent to
			// AudioCacheService when it is not bound.
			case 12: // download to the cache
			{
	            if (currentPlaylist != null)
	            {
	            	AudioItem audioItem = currentPlaylist.getItem(position);
	            	if (audioItem != null)
				    	if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
				    	{
                			if (cacheService != null)
                				cacheService.download(audioItem.uri);
                			else
                			{
                				intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null
            							, getApplicationContext(), AudioCacheService.class);
                				
                				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                				startService(intent);
                			}
				    	}
	            }
	            break;
			}
		    // Downloads the track and hands the cache service a pending intent that later tells
		    // AudioService to play this row.
		    case 11: // download to the cache, then play
		    {
		    	PendingIntent autoPlayIntent = null;
			    if (currentPlaylist != null)
			    {
			    	AudioItem audioItem = currentPlaylist.getItem(position);
			    	if (audioItem != null)
					   	if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
					   	{
           					// Two request codes are taken, one for the play intent and one for the
           					// nested playlist-load intent, so the two pending intents do not
           					// replace each other.
           					int requestCode = RequestCodes.next();
	
           					Playlist playlist = currentPlaylist;
           					String title = audioItem.title;
		            		
							Intent resultIntent = null;
				    		
		                    resultIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
		                    resultIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
		                    resultIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
		                    if (playlist != null)
		                    	resultIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", playlist.id);
		                    // The play intent carries the playlist id, the manager's action prefix
		                    // and a load intent for the saved playlist file, along with the title
		                    // when there is one.
		                    resultIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606573_PlaylistManager.getActionPrefix());
		                    if (title != null && !title.isEmpty())
		                    	resultIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
				    		
		        			Intent playlistLoadTaskIntent = Audio606573_PlaylistManager.createLoadIntent(this, "Audio606573_playlist.json");
		        			resultIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT"
		        					, PendingIntent.getService(this, RequestCodes.next(), playlistLoadTaskIntent, 0));
				    		
		        	        // If no pending intent is returned, a toast reports that the audio
		        	        // service could not be started and nothing is downloaded.
		        	        autoPlayIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
		        	        if (autoPlayIntent != null)
		        	        {
                    			if (cacheService != null)
                    				cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                    			else
                    			{
                    				intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null
                							, getApplicationContext(), AudioCacheService.class);
                    				
                    				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                    				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                    				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    				startService(intent);
                    			}
		        	    		getEventName();
		        	    		getActivityTitleForAnalytics();
		        	        }
		        	        else
		        	        	Toast.makeText(this
		        	        			, R.string.error_unable_to_start_audio_service
		        	        			, Toast.LENGTH_LONG).show();
				    	}
			    }
	    		break;
		    }
		    // Only works while the cache service is bound.
		    case 13: // cancel caching
		    {
		    	if (currentPlaylist != null && cacheService != null)
		        {
	        		AudioItem audioItem = currentPlaylist.getItem(position);
	        		if (audioItem != null)
	        			cacheService.cancelDownload(audioItem.uri);
		        }
	            break;
		    }
		    // Both groups play the selected row.
		    case 14: // Fall-through
			case 15:
	    		playTrack(position);
	    		getEventName();
	    		getActivityTitleForAnalytics();
				break;
	    	// Pausing applies only when the row is the current track of the list the service is
	    	// playing; the event is consumed in any case.
	    	case 16: // pause
	        	if (
	        			audioService != null 
	        			&& currentPlaylist != null
	        			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
	        			&& currentPlaylist.isCurrentIndex(position))
    	        {
                	audioService.startPosition = 0;
			    	audioService.setAutoResume(false);
    				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(intent);
    	        }
	    		return true;
    		case 17: // stop
	        	if (
	        			audioService != null 
	        			&& currentPlaylist != null
	        			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
	        			&& currentPlaylist.isCurrentIndex(position))
    	        {
                	audioService.startPosition = 0;
			    	audioService.setAutoResume(false);
    				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
    	        }
	    		return true;
			case 18: // seek to the beginning
			{
		    	boolean cacheListChanged = false;
	            if (audioService != null && currentPlaylist != null)
	            {
		        	// The active track is rewound and its saved position reset. Any other row only
		        	// has its saved position reset.
		        	if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
		        			&& currentPlaylist.isCurrentIndex(position))
	    	        {
	                	audioService.startPosition = 0;
			    	    audioService.setAutoResume(false);
			    	    audioService.seekTo(0);

	    	            if (cacheService != null)
	    	            	cacheService.setPlaybackPosition(currentPlaylist.getUri(position), 0);
	    	            cacheListChanged = true;
	    	        }
	            	else if (cacheService != null)
    	            {
    	            	cacheService.setPlaybackPosition(currentPlaylist.getUri(position), 0);
    	            	cacheListChanged = true;
    	            }
		    		
	            	if (cacheListChanged)
	            	{
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null)
		    				adapter.notifyDataSetChanged();
	            	}
	            }
	    		break;
			}
    		// Deletes the cached copy through the bound service, or by intent when it is not
    		// bound.
    		case 19: // delete from the cache
    		{
		    	if (currentPlaylist != null)
		        {
	    			AudioItem audioItem = currentPlaylist.getItem(position);
	    			if (audioItem != null)
	    			{
		    			if (cacheService != null)
		    			{
		    				cacheService.delete(audioItem.uri);
		    			}
		    			else
		    			{
		    				intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null
									, getApplicationContext(), AudioCacheService.class);
		    				
		    				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
		    				startService(intent);
		    			}
	    			}
		        }
			    break;
    		}
			// Marks the row's item as pending and shows the wait dialog; onPrepareDialog then
			// starts the matching fetch.
			case 6: // track info
			{
	            if (currentPlaylist != null)
	            {
	            	AudioItem audioItem = currentPlaylist.getItem(position);
		        	if (audioItem != null)
		        	{
		        		boolean playingLiveStream = audioItem.type.isLiveStream();
		        		pendingItem = audioItem;
	            		showDialog(3);
	            	}
	            }
				break;
			}
			default:
	    		return super.onContextItemSelected(item);
	        
	    }
		
	    return true;
	}

//</editor-fold>
	
//<editor-fold defaultstate="collapsed" desc="* * * * * T I M E R S * * * * *">

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		// Each BlinkTimer tick flips the current time view between visible and invisible; with no
		// view the state does not change.
		@Override
		public void run() 
		{
			if (currentTimeView != null)
			{ 
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
    });

	/**
	 * Stops the timer and leaves the time visible, but only when the time view has already been
	 * found.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

//</editor-fold>	

//<editor-fold defaultstate="collapsed" desc="P E R M I S S I O N   R E Q U E S T S">

	private void requestSoundPermission(int requestCode, int trackIndex)
	{
		// The pending pair lets the permission result and the rationale dialog know which sound
		// and track to set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Storage access is needed before SetRingtoneService is asked to write the sound.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			     != PackageManager.PERMISSION_GRANTED) 
		{
		    	// When the platform asks for a rationale, a yes/no dialog comes first; No or
		    	// cancel clears the pending pair.
		    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    	{
		    		showConfirmDialog(getString(R.string.file_save_permission_request)
		    				,new DialogInterface.OnClickListener()
		                    {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which)
		                        {
		    	    				switch(which)
		    	    				{
			    	    				case DialogInterface.BUTTON_POSITIVE:
			    				            ActivityCompat.requestPermissions(Audio606573.this,
					    				            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    				            pendingRequestCode);
			    				            break;
			    				        case DialogInterface.BUTTON_NEGATIVE:
			    	                    	pendingRequestCode = -1;
			    	                    	pendingTrackIndex = -1;
			    				        	break;
			    				        default:
			    	                    	pendingRequestCode = -1;
			    	                    	pendingTrackIndex = -1;
			    				        	break;
		    	    				}
		                        }
		                    }
		                    ,new DialogInterface.OnCancelListener()
		                    {
		                        @Override
		                        public void onCancel(DialogInterface dialog)
		                        {
	                    			pendingRequestCode = -1;
	                    			pendingTrackIndex = -1;
		                        }
		                    });
		    	}
		    	else
		    	{
			        // You can directly ask for the permission.
			        ActivityCompat.requestPermissions(this,
			                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                 requestCode);
		    	}
		}
		else
		{
			// With access already granted the sound is set at once, mapping group 1 to ringtone, 2
			// to notification and 3 to alarm.
			switch(requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
	    	pendingRequestCode = -1;
	    	pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 match the groups used by requestSoundPermission; a denied or
		// empty result does nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
    	// The pending pair is cleared for every request code, handled or not.
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stored so onActivityResult can continue with the storage step after the settings screen
		// closes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request)
				,new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
						switch(which)
						{
			    	    	case DialogInterface.BUTTON_POSITIVE:
			    	    		{
			    	    			// Opens the system screen that grants this package
			    	    			// write-settings access, with result code 50.
			    	    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    	    			intent.setData(Uri.parse("package:" + "com.oblemex.abdulrahmanalossifullquranmp3offline"));
			    	    			startActivityForResult(intent, 50);
			    	    		}
			    	        	break;
			    	        case DialogInterface.BUTTON_NEGATIVE:
		                    	pendingRequestCode = -1;
		                    	pendingTrackIndex = -1;
			    				break;
			    	        default:
		                    	pendingRequestCode = -1;
		                    	pendingTrackIndex = -1;
			    				break;
						}
				    }
				}
				,new DialogInterface.OnCancelListener()
				{
				    @Override
				    public void onCancel(DialogInterface dialog)
				    {
				    	pendingRequestCode = -1;
				    	pendingTrackIndex = -1;
				    }
				});
	    
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Only result 50 from the write-settings screen is handled here; everything also reaches
        // the base class.
        switch (requestCode)
        {
        	case 50: // write settings permission screen
        		if (canWriteSettings())
        		{
        			// If access was granted, the stored request moves on to the storage permission
        			// step; otherwise the pending pair is cleared.
        			if (pendingRequestCode != -1 && pendingTrackIndex != -1)
       					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
        		}
        		else
        		{
        			pendingRequestCode = -1;
        			pendingTrackIndex = -1;
        		}
        		break;
        	default:
        		break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
    	// Before API 23 there is no runtime check, so writing settings counts as allowed.
    	if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }
// </editor-fold>

//<editor-fold defaultstate="collapsed" desc="* * * * * A D   S U P P O R T * * * * */

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into its layout again once the base class has run.
        super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="* * * * * T O A S T   S U P P O R T * * * * */

	private void showToast(String message)
	{
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0)
		{
		    // Created once with empty text; later calls only change the text and show it again.
		    if (toast == null)
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    if (toast != null)
		    {
			    toast.setText(message);
			    toast.show();
		    }
		}
	}

//</editor-fold>

}
