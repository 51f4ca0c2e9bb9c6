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
 * The main activity for the Audio.
 */
public class Audio606492 extends AndromoActivity implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//region Constants

	/**
	 * Dialog IDs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_METADATA = 3;

	/**
	 * Request types for setting sounds.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These three values also serve as runtime-permission request codes.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the system "write settings" screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * List item context menu group IDs.
	 */
	private static final int MENU_ORDER_RINGTONE = 1;
	/**
	 * Context menu group ids. onContextItemSelected switches on them, so the values must stay
	 * distinct.
	 */
	private static final int MENU_ORDER_NOTIFICATION = 2;
	private static final int MENU_ORDER_ALARM = 3;
	private static final int MENU_ORDER_SHARE = 4;
	private static final int MENU_ORDER_TRACK_INFO = 6;
	private static final int MENU_ORDER_ACCESS_CACHE_DOWNLOAD = 11;
	private static final int MENU_ORDER_ACCESS_CACHE_OFFLINE_ON = 12;
	private static final int MENU_ORDER_ACCESS_CACHE_OFFLINE_OFF = 13;
	private static final int MENU_ORDER_PLAY1 = 14;
	private static final int MENU_ORDER_PLAY2 = 15;
	private static final int MENU_ORDER_PAUSE = 16;
	private static final int MENU_ORDER_STOP = 17;
	private static final int MENU_ORDER_RESTART = 18;
	private static final int MENU_ORDER_ACCESS_CACHE_CLEAR = 19;
	//endregion

	//region Private Member Variables

	private static boolean enabled = true;

	/**
	 * Checks whether the parent activity can be reached.
	 */
	private static AndromoActivity.ReachabilityChecker navigationHelper = new AndromoActivity.ReachabilityChecker();

	/**
	 * Reference to the broadcast receiver manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The toolbar color.
	 */
	private int toolbarColor;

	/**
	 * The accent color, or -1 if not yet determined.
	 */
	int accentColor = -1;

	/**
	 * Pending request type.
	 */
	private int pendingRequestType = -1;

	/**
	 * List position of the track pending to be set as a sound.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Current player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Track info dialog state
	boolean showingTrackInfo;
	/**
	 * Set when DIALOG_TRACK_INFO is created; onPrepareDialog fills it from the trackInfo fields.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is requested or loading. It is saved with the state so a recreated
	 * activity resumes the request.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Saved across recreation under the key LastBad7Html and compared with item addresses by
	 * isNewTrackInfoHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Indicates whether the playlist is expandable.
	 */
	private boolean playlistExpandable;

	/**
	 * Indicates whether the first track should be played once the service is ready.
	 */
	private boolean startupAutoPlay;

	/**
	 * Indicates the activity is being recreated with a retained instance.
	 */
	private boolean retainingInstance;

	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * Cleared in onStop; while null, progressUpdater stops.
	 */
	private SeekBar seekBar;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh Action Bar item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Indicates whether to start progress when the Action Bar item is created.
	 */
	private boolean refreshPending;

	/**
	 * Indicates whether to show the Action Bar refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * Toast window for notifications.
	 */
	private Toast toast = null;

	/**
	 * Current screen rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Optional track index to play from an intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The TextView for the current track title.
	 */
	private TextView trackTitleView;

	/**
	 * String to remember status text since media controls may not exist in the current orientation.
	 */
	private String statusText;

	/**
	 * The TextView for the current track time.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView for the total track time.
	 */
	private TextView totalTimeView;

	/**
	 * The Play button on the music controls.
	 */
	private ImageButton playButton;

	/**
	 * The Pause button on the music controls.
	 */
	private ImageButton pauseButton;

	/**
	 * Active control color.
	 */
	private int activeColor = 0xdfffffff;

	/**
	 * Inactive control color.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Audio service instance or null if not bound.
	 */
	private AudioService audioService;

	/**
	 * Reference to the Audio receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Audio service binder reported that the service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * A bind request is pending so don't reinitiate.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * The current cache synchronization task.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Reference to the SetRingtoneService broadcast receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Reference to the Playlist Manager broadcast receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Indicates the Ringtone context menu item is enabled.
	 */
	private boolean ringtoneMenuEnabled = true;

	/**
	 * Indicates the Notification context menu item is enabled.
	 */
	private boolean notificationMenuEnabled = true;

	/**
	 * Indicates the Alarm context menu item is enabled.
	 */
	private boolean alarmMenuEnabled = true;

	/**
	 * Indicates the Share context menu item is enabled.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Indicates the Share item is enabled on the Action Bar.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Indicates whether the blinking time text is or should be visible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Audio item cache service connection.
	 */
	private AudioCacheService cacheService;

	/**
	 * Indicates the cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingPlaylistRef;

	/**
	 * Handler used to post UI updates.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection for the audio service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Syncs playlists with the newly bound service, runs any pending auto-play and refreshes
		// the controls.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			// Called when the connection with the service is established
			audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// If service is already paused when connection occurs, start progress blinker.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused) {
				startProgressBlink();
			}

			// If playlist has been changed or created, synchronize to the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service list with tracks that is not the same playlist as ours is left alone,
				// so the service keeps playing it. A same list replaces ours, keeping its index
				// and state; an empty or null one receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Service playlist contains tracks - check whether it is same as current
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Remember the more recent playlist
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update the view with the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service playlist is empty - update the service's playlist to this one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Play first track if requested
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// A track index from the launching intent wins over plain startup auto-play.
					// Both flags are cleared so playback starts only once: this callback and
					// refreshTrackList each try, and only the one that finds both a playlist and a
					// bound service acts.
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startupAutoPlay = false;
				}
				else if (startupAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startupAutoPlay = false;
				}
			}

			// Update repeat and shuffle icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
			cacheBound = true;
			// Both cache files are set each time the service connects: one shared file and one for
			// this activity.
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCacheFilename("Audio606492_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingPlaylistRef = null;
		}
	};

	/**
	 * Handler for blinking current time when paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility. blinkVisible starts false, so the first tick hides the
			// time; resetProgressBlink forces it visible again.
			if (currentTimeView != null) {
				// Toggle visibility for the media time view
				currentTimeView.setVisibility((blinkVisible ?
					View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A Runnable that updates the progress bar during playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// onStop clears seekBar, which ends this loop without rescheduling once the
				// activity is no longer visible.
				if (seekBar == null) {
					return;
				}

				int time = audioService.getCurrentPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				}
				else {
					// A position of -1 shows as 0:00.
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}

				// Reschedules itself every 1000 ms only while playing. After a pause or stop the
				// loop ends, and refreshPlaybackUi restarts it.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	//endregion

	//region Protected Methods

	/**
	 * Returns the set of parent class names.
	 *
	 * @return Array of fully-qualified class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio606492_activity_title);
	}

	/**
	 * Returns the activity type used for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Indicates whether to handle the custom window color.
	 *
	 * @return true to handle text color, false to leave it alone.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Indicates whether the Action Bar should be displayed.
	 *
	 * @return true to show the Action Bar, false to hide it.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Indicates whether the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Sets the main content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks whether the activity is the detail or list/detail combination.
	 *
	 * @return {@code false} since only the list view is displayed.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Method to handle the onBackPressed event.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Get broadcast receiver manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio606492_activity_title);

		// Inflate the view for the media controls
		ViewStub secondaryToolbar = (ViewStub) findViewById(R.id.music_controls);
		if (secondaryToolbar != null) {
			secondaryToolbar.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			secondaryToolbar.setInflatedId(View.NO_ID);
			View view = secondaryToolbar.inflate();
			if (view == null) {
				secondaryToolbar.setVisibility(View.GONE);
			}
		}

		// Get the button controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// Restore the instance state
		boolean gettingTrackInfo;
		if (bundle != null) {
			gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A saved pending item means the metadata fetch was still running, so it also counts
			// as getting track info.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			// The restored title shows at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		// Auto-play at startup happens only on a fresh launch that did not come from the service's
		// notification; a restored instance never auto-plays.
		boolean fromNotification;
		// Check for a track index in the intent that launched the activity
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Indicates whether the intent is from the service's notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// Play automatically unless restoring or launched by the notification
		startupAutoPlay = (bundle == null && !fromNotification);

		// When the playlist manager is already loading or expanding, its broadcast delivers the
		// list, so no second request is started here.
		if (!Audio606492_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if file list resource IDs are expandable
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio606492_track_types,
				R.array.Audio606492_track_files);
			// Expandable lists load from the saved file in the background. The max age is 86400000
			// ms (24 × 60 × 60 × 1000 = 24 h), or 0 when a track info dialog was showing or being
			// fetched before recreation.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist in the background
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				// A fixed list is built synchronously from the resource arrays and carries the
				// saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio606492/playlist_1045840_715513_606492";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
					R.array.Audio606492_track_files,
					R.array.Audio606492_track_titles,
					R.array.Audio606492_track_descriptions,
					R.array.Audio606492_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				// Load playlist UI
				refreshTrackList();
			}
		}
		else {
			// Expandability is recomputed only on a fresh launch; a restore keeps the saved flags.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio606492_track_types,
					R.array.Audio606492_track_files);
			}

			// Check for running refresh
			if (Audio606492_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set up stream controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Reset the control colors
		applyThemeColor(-1);
	}

	/**
	 * Creates dialog windows for the Audio.
	 * @param id Dialog ID.
	 * @return Dialog object.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Created once and cached; onPrepareDialog fills its fields on every show. Closing it
			// by button or back clears showingTrackInfo so it is not restored.
			case DIALOG_TRACK_INFO: {
				// Inflate layout to use as view
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int btn) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
			}

			// Indeterminate progress shown while metadata loads; onPrepareDialog starts the load.
			case DIALOG_GETTING_METADATA: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling drops the task and the item, and removes the dialog so a
						// later show creates a fresh one.
						if (pendingTask != null) {
							// Cancel the task
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				return dialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Cleans up when the activity is being destroyed.
	 */
	@Override
	protected void onDestroy() {
		// Cancel any task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the instance state so it can be restored when the activity is recreated.
	 *
	 * @param outState Bundle in which to place the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each key here must match the one read back in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise no offset is
		// saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Restores the UI when the activity is recreated.
	 *
	 * @param savedInstanceState Bundle containing the saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ends the retrieval of track info: the task and the pending item are cleared.
	 */
	void resetTrackInfoState() {
		pendingTask = null;
		pendingTrackItem = null;
	}

	static void resetTrackInfoState(Audio606492 activity) {
		activity.resetTrackInfoState();
	}

	/**
	 * Fills the track info dialog from the trackInfo fields. Each optional row (heading, divider
	 * line, text) shows only for a non-empty value. The title row always shows.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView != null) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or null title falls back to the track_has_no_title text.
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore scroll position of description
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// Posted so the scroll runs after the dialog is laid out; before
					// layout the view has no content height to scroll into.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	static void refreshTrackInfoViews(Audio606492 activity) {
		activity.refreshTrackInfoViews();
	}

	/**
	 * The next track info dialog opens at the top of its text.
	 */
	void prepareTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	static void prepareTrackInfoDisplay(Audio606492 activity) {
		activity.prepareTrackInfoDisplay();
	}

	/**
	 * Called when a dialog window is about to be shown.
	 *
	 * @param id ID of the dialog.
	 * @param dialog Dialog object to be prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Set the dialog's text
				if (showingTrackInfo) {
					refreshTrackInfoViews();
				}
				break;
			}

			case DIALOG_GETTING_METADATA: {
				// This runs each time the progress dialog is shown and starts the matching
				// metadata task. Every path ends by either showing the info dialog or removing
				// this one.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// For live streams, the request is skipped when item.uri equals lastBadHtml,
					// the value kept from the last failed request. A success clears it; a failure
					// with non-null html sets it.
					if (item.type.isLiveStream()) {
						// Only request stream info that didn't fail last time
						if (isNewTrackInfoHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataTask task = new MetadataTask(new Audio606492DownloadListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// Show the basic track info
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					// Assets are read through a file descriptor from the app's assets, and
					// anything else through RemoteInfoTask. Errors still show the basic info.
					pendingTrackItem = item;
					TrackInfoListener callback = new Audio606492TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The folder is prefixed only when set, e.g. folder "audio" and uri
							// "a.mp3" give "audio/a.mp3"; a null or empty folder leaves "a.mp3".
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException ex) {
							// When the asset cannot be opened, the pending state is cleared and
							// the info dialog opens with the title and description alone. This is
							// posted because this code runs while the dialog is still being prepared.
							ex.printStackTrace();

							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio606492ShowTrackInfoTask(this, item));
							}
							return;
						}
					}

					RemoteInfoTask task = new RemoteInfoTask(callback);
					pendingTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// No track to get info for
				if (handler != null) {
					// With no pending item there is nothing to fetch, so the dialog is removed
					// once preparation has finished, with a toast that no info could be got.
					handler.post(new Audio606492ErrorTask(this));
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBindRequested) {
			// serviceBindRequested stops a second bind while the first is still connecting. onStop
			// resets it together with serviceBound after unbinding.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a broadcast receiver to handle playback callbacks
		if (audioServiceReceiver == null) {
			// Receivers are registered only while null. onStop unregisters and clears each one, so
			// every start registers exactly once.
			IntentFilter statusIntentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		// Create a broadcast receiver to handle ringtone callbacks
		if (ringtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
			}
		}

		// Create a broadcast receiver to handle playlist callbacks
		if (playlistReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
			}
		}

		// Resyncs the controls with whatever the service did while the activity was stopped.
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist, unbinds the service and removes the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already busy with it
		if (playlistExpandable && !Audio606492_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop any running cache updater
		if (cacheTask != null) {
			// The cache sync task reads activity fields in the background, so it is cancelled when
			// the activity stops.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// After unbinding, both flags reset so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Remove the broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stop receiving UI updates
		trackTitleView = null;
		// Dropping these stops progressUpdater and forces setTrackTitle to look its view up again.
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Performs additional operations when the swatch is ready.
	 * @param toolbar The preferred toolbar color, or -1.
	 * @param accent The accent color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar, int accent) {
		// Use the toolbar color for the controls
		if (toolbar != -1) {
			toolbarColor = toolbar;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accent);
	}

	/**
	 * Reloads the ad after a delay.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Applies the app color scheme to non-toolbar views.
	 * @param accent The theme's accent color, or -1 to use the toolbar theme's color.
	 */
	private void applyThemeColor(int accent) {
		// Determine active color
		if (accent == -1) {
			// With no accent, the active color is the toolbar theme's primary text color. If that
			// theme attribute does not resolve, the previous activeColor stays.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else {
			activeColor = accent;
		}
		// The inactive color defaults to the active one and is derived from it when the toolbar
		// theme resolves.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}

		// Apply the active color to the controls
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply the inactive color to the mode buttons
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Creates the Action Bar menu.
	 *
	 * @param menu The options menu to be created.
	 * @return {@code true}, otherwise, {@code false}.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If share is enabled, set it to show on Action Bar
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// If refresh is enabled, handle start and restart
		if (needRefreshAction) {
			// startRefreshAnimation cannot run before this item exists, so a pending start is
			// applied here.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If refresh is pending, start it now
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepares the Activity's menu for display.
	 *
	 * @param menu The options menu to be prepared.
	 * @return {@code true}, otherwise, {@code false}.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle mode sub-menu item
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Any mode other than SEQUENTIAL checks the on item.
				MenuItem checkedItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the repeat mode sub-menu item
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// OFF and any unlisted mode check the off item.
				int menuId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem repeatModeItemChecked = repeatModeMenu.findItem(menuId);
				if (repeatModeItemChecked != null) {
					repeatModeItemChecked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when a menu option is selected.
	 *
	 * @param item The opened menu item.
	 * @return {@code true} if the default handling of this menu item is preempted, {@code false} otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before the manager rebuilds the playlist.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.isPrepared()) {
					// Get the current track from the audio service
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title. A shareable address is
					// appended after a space.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the currently selected track from the playlist
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				// Falls back to the app name when nothing about the track is known.
				String subject = (text.length() == 0 ?
						getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor)) : text);

				// Share the text
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				// Stop the service
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		// Allow superclass to handle other items
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the activity is about to be destroyed and recreated.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles playback control button taps.
	 * @param view The tapped button.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// Play always hands this activity's playlist to the service and starts its
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Play the current track
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.prev: {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the selection moves, and nothing plays.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Select the previous track in playlist without playing
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Select the next track in playlist without playing
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle: {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat: {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Saves the list position and the current track.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list, saves 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			// Activity-private preferences; refreshTrackList reads listIndex back.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Restarts the activity when it becomes visible again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Check playlist status
			PlaylistStatus status = Audio606492_PlaylistManager.readStatus(this);
			// An EXPANDED status starts another expansion. SAVED reloads a saved file no older
			// than 86400000 ms (24 h). Any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	//endregion

	//region Private Methods

	/**
	 * Indicates whether the service is playing the current playlist.
	 *
	 * @return {@code true} if the current playlist is playing, otherwise, {@code false}.
	 */
	private boolean isPlayingThisPlaylist() {
		// False when unbound or without a playlist.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Indicates whether the address differs from the last one that failed.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		// Null is never new; while lastBadHtml is null, every non-null value is.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Indicates whether the cached file for the path exists.
	 */
	private boolean cachedFileExists(String path) {
		// False without the cache service, or for a null or empty path.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Sets the track title.
	 * @param title the title to display.
	 */
	private void setTrackTitle(String title) {
		// Save track title in case the view is not ready yet
		statusText = title;

		// Looked up lazily because onStop and playTrack clear the reference.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the current time text.
	 * @param time The time to display.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the total time text.
	 * @param time The time to display.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Gets the event category ID for the activity.
	 *
	 * @return the event category ID.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the localized name of a sound type.
	 * @param type The RingtoneManager sound type.
	 * @return The localized name.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:     resId = R.string.ringtone;              break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;    break;
			case RingtoneManager.TYPE_ALARM:        resId = R.string.alarm_sound;           break;
			// Callers pass only the three RingtoneManager types; anything else throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Displays the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the pending state at once, then posts the dialog changes to the handler.
		resetTrackInfoState();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove "getting track info" dialog if pending
					removeDialog(DIALOG_GETTING_METADATA);

					// Set the dialog fields before showing it
					if (info != null && info != StreamInfo.empty()) {
						// For a non-empty result, the song title goes two lines below the item
						// title, e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune".
						// The stream block lists status, current/unique listeners, peak, max and
						// bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						trackInfoShoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
							getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
							getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDisplay();

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the repeat mode of the service and playlist and saves it.
	 * @param newMode The mode to set.
	 * @param message Optional message to show in a toast, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode,
		String message) {
		// Service, playlist, icon and preference are all updated, so getRepeatMode, which reads
		// the preference first, agrees with what plays.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The key must match the one getRepeatMode reads.
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// Toast a confirmation if requested
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Gets the activity's SharedPreferences object.
	 * @return The SharedPreferences, or null if not found.
	 */
	private SharedPreferences getAppPreferences() {
		// Holds REPEAT_MODE and PLAYLIST_MODE for the repeat and shuffle settings.
		return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Updates the shuffle mode of the playlists and saves it.
	 * @param newMode The mode to set.
	 * @param message Optional message to show in a toast, or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode,
		String message) {
		// Update the current playlist object
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			// Switching to SHUFFLE reorders the local list right away; SEQUENTIAL only sets the
			// mode here.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			// Shuffle the service's playlist unless it already has the same order
			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The key must match the one getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Toast a confirmation if requested
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the shuffle icon.
	 * @param mode The shuffle mode to show.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			int color;
			// Note: Using setImageResource() destroys the color
			switch (mode) {
				case SEQUENTIAL: {
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				case SHUFFLE: {
					// SHUFFLE keeps the current drawable and changes only the tint.
					color = activeColor;
					break;
				}

				default: {
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the repeat icon.
	 * @param mode The repeat mode to show.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color;
			// Note: Using setImageResource() destroys the color
			switch (mode) {
				case OFF: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					// ONE_TRACK uses its own drawable; OFF and ALL_TRACKS share the plain one and
					// differ in tint.
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}

				default: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Gets the repeat mode, with the saved preference taking precedence over the playlist and service.
	 * @return The corresponding enum, or OFF if no other value found.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// Because OFF is the default, mode is null only when no preferences object is
			// returned. A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}

		// Fall back to the playlist or service
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Gets the shuffle mode, with the saved preference taking precedence over the playlist and service.
	 * @return The corresponding enum, or SEQUENTIAL if no other value found.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// Because SEQUENTIAL is the default, mode is null only when no preferences object is
			// returned. An unknown stored name makes valueOf throw IllegalArgumentException.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}

		// Fall back to the playlist or service
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startProgressBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Resets the progress blinking state.
	 */
	private void resetProgressBlink() {
		// Blinking stops and the time becomes visible only when the time view exists.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the playback controls according to the service state.
	 */
	private void refreshPlaybackUi() {
		// Looked up on each call because onStop clears it; without a seek bar nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls follow the service only while it plays this playlist; otherwise they
			// reset to idle.
			if (audioService != null && isPlayingThisPlaylist()) {
				// Make sure the seek bar matches the state of the service
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when none is shown yet or it
					// is the no_track placeholder.
					if (trackTitleView == null ||
						statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 shows as 0:00 with the bar at 0.
					int time = audioService.getCurrentPosition();
					String timerText;
					if (time != -1) {
						seekBar.setProgress(time);
						timerText = TimeFormatter.format(time);
					}
					else {
						seekBar.setProgress(0);
						timerText = "0:00";
					}
					setCurrentTimeText(timerText);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

					// Restart the progress callbacks if playing
					if (audioService.isPlaying()) {
						// Starts the once-per-second updater, which stops itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist.
						// The time text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							// Show the seek time
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Idle state: bar disabled at 0, play shown, both times 0:00, and the no_track title.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetProgressBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the play or the pause button.
	 * @param playing {@code true} if the track is playing, {@code false} if paused or stopped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play or pause is visible. Pause shows only while playing and while the
		// service plays this playlist.
		boolean state = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (state) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (state) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the saved playlist in the background.
	 * @param maxAge The maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// The outcome arrives as a PlaylistManager broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.action.LOAD",
			null, this, Audio606492_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
			"Audio606492_playlist.json");
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.action.SAVE",
			null, this, Audio606492_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
			"Audio606492_playlist.json");
		// The playlist reaches the manager through its static holder; the intent carries only the
		// file name.
		Audio606492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Synchronizes a newly loaded playlist with the service's playlist and hands it to the service.
	 * @param newPlaylist The loaded playlist.
	 */
	private void mergePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// When the service's list differs in content from this activity's list and is not
				// the same playlist as the new one, nothing is handed over and the service keeps
				// its own list.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if, in the new list, it points at the
					// service's current item. Otherwise that item is searched for in the new list,
					// first by item and then by uri.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// If no match is found (-1), the new list's current index is left as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it is handed to the
				// service. A service without a list simply receives the new one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Shows the playlist in the list view and starts auto-play if requested.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later loads swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio606492));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		// Restore the list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Scrolls back to the first fully visible row saved by savePlaybackPosition, or to 0 when
		// none is saved.
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play runs only if the service is stopped, or is paused on another playlist, so
			// something already playing is not interrupted. A requested index is dropped even when
			// it is not played.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!startupAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Cleared here so onServiceConnected does not start playback a second time.
			startupAutoPlay = false;
		}
	}

	/**
	 * Plays the track at the position in the playlist.
	 * @param position The track position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The selection moves even when nothing can be played.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Plays only when the adapter has an item at the position and the service is bound.
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces setTrackTitle to look up the title view again.
			trackTitleView = null;
			// When not yet bound, binds with the play intent; onServiceConnected then refreshes
			// the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Displays a short status message.
	 * @param text The text to display.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One toast is reused, so a new message replaces the shown text instead of queueing
			// another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Displays a dialog that allows the user to confirm or cancel an operation.
	 * @param message The message to show.
	 * @param onClickListener The button handler.
	 * @param onCancelListener The Back event handler.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.yes, onClickListener)
			.setNegativeButton(R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Starts the refresh animation, or marks it pending until the menu item exists.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		// When the menu item does not exist yet, the start is kept in refreshPending and applied
		// by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshPending = pending;
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Expands the playlist in the background.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio606492_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio606492/playlist_1045840_715513_606492";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager receives a starting playlist with the saved modes, plus the resource arrays
		// to expand from.
		Audio606492_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio606492_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio606492_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio606492_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio606492_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
			"Audio606492_playlist.json");
		// With this set, the EXPANDED handler does not save the list itself, unlike the LOADED
		// one.
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// Start animating the Refresh action
		startRefreshAnimation();
	}

	/**
	 * Indicates whether the app may change system settings.
	 */
	private boolean canWriteSettings() {
		// Before API 23 (M) this access is granted at install time, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Indicates whether the device has telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the sound after making sure the storage permission is granted.
	 * @param requestType The request type.
	 * @param position The track position.
	 */
	private void setRingtoneWithPermission(int requestType, int position) {
		// The type and position are kept for the asynchronous permission or settings callbacks,
		// which read them back.
		pendingRequestType = requestType;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio606492.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
									return;
								default:
									// Any button other than the positive one drops the pending
									// request.
									pendingRequestType = -1;
									pendingRingtoneType = -1;
									return;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							pendingRequestType = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			// requestType doubles as the permission request code, so onRequestPermissionsResult
			// can switch on the REQUEST_SET_* values.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}

		// Permission is already granted, so the sound is set now and the pending state is cleared.
		switch (requestType) {
			case REQUEST_SET_RINGTONE:
				setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the user to allow changing system settings before setting the sound.
	 * @param requestType The request type.
	 * @param position The track position.
	 */
	private void requestWriteSettingsAndSet(int requestType, int position) {
		pendingRequestType = requestType;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface di, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
							// The result comes back to onActivityResult under
							// REQUEST_CODE_WRITE_SETTINGS.
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							return;
						}
						default: {
							pendingRequestType = -1;
							pendingRingtoneType = -1;
							return;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					pendingRequestType = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Sets the track at the position as a sound of the specified type.
	 * @param position The track position.
	 * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setRingtoneForItem(int position,
		int ringtoneType) {
		// Check whether app can write to external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// After the storage check: a playlist, a valid item, not a live stream, and telephony for
		// ringtones. Each failure toasts and stops.
		if (playlist == null) {
			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
		else if (item.type.isLiveStream()) {
			// Only allow tracks, not live streams
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
		else if (!hasTelephony() &&
			ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// No ringtones without telephony
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
		}
		else {
			// SetRingtoneService does the work. SetRingtoneReceiver receives its RINGTONE_SET and
			// ERROR broadcasts and takes no action.
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(serviceIntent);
		}
	}

	/**
	 * Returns the share text for a track.
	 * @param item The track whose label to build.
	 * @return The "listening to" text.
	 */
	private String buildTrackLabel(AudioItem item) {
		// e.g. title "Song", album "A", year "1999", artist "R" gives "Song (A, 1999, R)"; with
		// only a year it gives "Song (1999)". A shareable address follows after a space. With no
		// title the address alone is used; with neither, listening_to gets an empty title.
		String title = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				// Append the album/source information if available
				String album = item.album;
				String year = item.year;
				String track = item.artist;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasTrack = (track != null && track.length() > 0);
				if (hasAlbum || hasYear || hasTrack) {
					title = s + " (";
					if (hasAlbum) {
						title += album;
						if (hasYear && hasTrack) {
							title += ", " + year + ", " + track;
						}
						else if (hasYear) {
							title += ", " + year;
						}
						else if (hasTrack) {
							title += ", " + track;
						}
					}
					else {
						if (hasYear && hasTrack) {
							title += year + ", " + track;
						}
						else if (hasYear) {
							title += year;
						}
						else if (hasTrack) {
							title += track;
						}
					}
					title += ")";
				}
				else {
					title = s;
				}

				// Append the address if it can be shared
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}
	//endregion

	//region Interface Implementations

	/**
	 * Called when a playlist item is selected.
	 * @param position the position of the item that was selected.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called for a long click on a list item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Item ids carry the list position and group ids carry the action;
				// onContextItemSelected reads both back.
				menu.add(MENU_ORDER_TRACK_INFO, position,
					0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_ORDER_RINGTONE, position,
					0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_ORDER_NOTIFICATION, position,
					0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_ORDER_ALARM, position,
					0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_ORDER_SHARE, position,
					0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called to handle choices from the context menu.
	 * The item ID contains the list position and the group ID the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		int index = item.getItemId();
		// An id of -1 carries no position and goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_ORDER_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_METADATA);
					}
				}
				break;
			}

			case MENU_ORDER_RINGTONE: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			}

			case MENU_ORDER_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			}

			case MENU_ORDER_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_ALARM, index);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_SET_ALARM, index);
					}
				}
				break;
			}

			case MENU_ORDER_SHARE: {
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildTrackLabel(audioItem);
							String subject = (text.length() == 0 ?
								getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor)) : text);

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case MENU_ORDER_ACCESS_CACHE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() &&
						!audioItem.type.isLiveStream()) {

						// Build the intent that plays the track once it is downloaded
						int trackRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio606492_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
						}
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// With flags 0, an intent with the same action and component would
						// otherwise match an existing one and keep its old extras, such as another
						// track's index.
						Intent loadIntent = Audio606492_PlaylistManager.createLoadIntent(this, "Audio606492_playlist.json");
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent trackIntent = PendingIntent.getService(this, trackRequestCode, playIntent, 0);
						if (trackIntent != null) {
							// Use the cache service if connected
							if (cacheService != null) {
								// The bound cache service is called directly. Without it, the same
								// download is requested through an intent with AUTOPLAY set.
								cacheService.download(audioItem.uri, false, true, trackIntent);
							}
							else {
								// Request that the track be downloaded and played
								intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", trackIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case MENU_ORDER_ACCESS_CACHE_OFFLINE_ON: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() &&
						!audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							// Request that the track be downloaded for offline play
							intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case MENU_ORDER_ACCESS_CACHE_OFFLINE_OFF: {
				// Cancelling offline needs the bound cache service; without it, nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case MENU_ORDER_PLAY1:
			case MENU_ORDER_PLAY2: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case MENU_ORDER_PAUSE: {
				// Acts only on the service's current track, and only when the service plays this
				// playlist.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_ORDER_STOP: {
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_ORDER_RESTART: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback seeks to 0 and its cached position is
					// zeroed. For other tracks only the cached position is zeroed, which needs the
					// cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Restart the playing track
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						// Reset the saved position only
						cacheService.setPlaybackPosition(playlist.getUri(index), 0);
						changed = true;
					}

					// Redraws so the row shows the reset position.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case MENU_ORDER_ACCESS_CACHE_CLEAR: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						}
						else {
							// Request that the downloaded file be deleted
							intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Handles the permission request response for setting a sound.
	 * @param requestCode The request code.
	 * @param permissions The permission(s) requested.
	 * @param grantResults The granted status(es).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result array is empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingRingtoneType holds the list position saved before the request.
					setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending state is cleared whatever the outcome, including for unrelated request codes.
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Receives the result of the system settings screen.
	 * @param requestCode The request code originally supplied to startActivityForResult().
	 * @param resultCode The result code.
	 * @param intent The data returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// With write access granted, the saved request continues through the storage
			// permission check; a denial drops it.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingRingtoneType);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	//endregion

	//region Inner Classes

	/**
	 * Broadcast receiver for set ringtone events.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Broadcast receiver for playlist manager events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service plays the current playlist
				boolean servicePlaysPlaylist = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve saved playback settings
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				// servicePlaysPlaylist and the two modes are read before playlist is replaced. The
				// flag compares the service's list with the old one. It is true only when the
				// service is bound and either has no list or has the same list.
				Playlist loadedPlaylist = Audio606492_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved repeat and shuffle modes override those stored with the loaded
					// list.
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					mergePlaylistState(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back at once. The EXPANDED path leaves saving to
					// the manager, which was asked to save after expanding.
					savePlaylist();

					if (servicePlaysPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// If service is paused, start blinking text
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service plays the current playlist
				boolean servicePlaysPlaylist = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve saved playback settings
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio606492_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					mergePlaylistState(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaysPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do - playlist is saved
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606492.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for audio cache events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast receiver for playback events.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the bound service plays this playlist, including
			// while unbound.
			String action = intent.getAction();
			// Only handle messages about the current playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf(null) throw NullPointerException.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						// Show 0:00 and the play icon
						if (seekBar == null) {
							// onStop may have cleared seekBar, so it is looked up again.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetProgressBlink();

						// Clear the title unless it shows "no track"
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// Playing resyncs the whole UI, which also restarts the progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetProgressBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						// The time blinks until playback resumes or stops.
						startProgressBlink();
						break;
					}

					default: {
						break;
					}
				}

				// Refresh the list to reflect the playing track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show the status message from the service, or "no track" if empty
				String title = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					// Suppress messages while stopped
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				if (message != null) {
					// Service errors replace the title text.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Task that synchronizes the audio cache states with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute, because doInBackground reads the activity's fields on
		 * the worker thread.
		 */
		Audio606492 activity;

		/**
		 * Reconciles each playlist track's cache entry with the files on storage and with the
		 * service's playback, and reports whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Storage and download conditions are sampled once per run, not per track.
				boolean storageReady = NetworkState.isCachingAllowed();
				boolean downloadAllowed = NetworkState.isDownloadingAllowed();

				if (activity.audioService != null) {
					// Check whether the service is playing the current playlist
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another list, the comparison is made against
					// AudioItem.empty(). isActualCurrentTrack is only used together with
					// isCurrentPlaylist.
					AudioItem actualCurrentAudioItem = (isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty());

					int trackCount = activity.playlist.size();
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String track = audioItem.uri;
							boolean isActualCurrentTrack = audioItem.matches(actualCurrentAudioItem);
							if (activity.cacheService.hasItem(track)) {
								CacheItem cacheItem = activity.cacheService.getItem(track);
								// An offline entry loses its flag when storage is not ready or the
								// file is gone. A downloaded entry becomes offline if its file
								// exists; otherwise it is reset to NONE.
								if (cacheItem.cached) {
									// Clear the offline flag if the file is gone
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCached(track, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(track, true);
									} else {
										activity.cacheService.setStatus(track, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED downloads start only when downloading is allowed and the
								// item is cacheable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Start queued downloads
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isActualCurrentTrack)) {
									// Reset orphaned playing states
									activity.cacheService.setStatus(track, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the cache state of the current track
							if (isCurrentPlaylist && isActualCurrentTrack) {
								// The service's current track is set to STREAMING, PLAYING or
								// PAUSED. When playback is stopped, the track keeps its cache
								// state.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(track, state);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the service, only offline and downloaded entries are reconciled;
					// playback states are left alone.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String track = audioItem.uri;
							if (activity.cacheService.hasItem(track)) {
								CacheItem cacheItem = activity.cacheService.getItem(track);
								if (cacheItem.cached) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCached(track, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(track, true);
									} else {
										activity.cacheService.setStatus(track, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// The flag tells onPostExecute whether to redraw the list.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Refreshes the list if cache states have changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// Nothing is redrawn after cancellation.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	//endregion
}
