/*
 * Shows one playlist of audio tracks in a list with music controls, and drives playback through a
 * bound AudioService and caching through a bound AudioCacheService. The playlist is either built
 * directly from this screen's track resource arrays in onCreate, or, when those resources are
 * expandable, loaded, expanded and saved by Audio606547_PlaylistManager, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. In between, the connections and
 * receivers keep the seek bar, times, title and play/pause buttons in step with the service. The
 * playlist field, audioService and the autoplay flags are shared by these paths, and whichever of
 * onServiceConnected and updateRecyclerView first sees both a playlist and the service runs the
 * launch autoplay.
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
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons, and as the row click and context menu
 * listener handed to PlaylistAdapter in updateRecyclerView.
 */
public class Audio606547 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set up in onCreate. Its adapter stays null until the first updateRecyclerView, so every
	 * caller checks getAdapter() for null.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Reports the first fully visible row for savePlaybackState, and restores it through
	 * scrollToPosition in updateRecyclerView.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Keys for the shuffle and repeat modes in the named preferences from getSettings. The modes
	 * are stored as enum names so that valueOf can read them back.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Playlist file name passed to every load, save and expand request, and to the load intent
	 * built for play-after-download.
	 */
	private final static String PLAYLIST_FILE_NAME = "Audio606547_playlist.json";

	private static boolean sharedFlag = true;
	/**
	 * Static, so one checker is shared by all instances of this screen. isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * connection arrives, which is why nearly every playback path checks it first.
	 */
	private AudioService audioService;
	/**
	 * Filled when the cache service connects. While it is null, the download, delete and
	 * play-after-download menu paths fall back to startService intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null. onStop
	 * unregisters it and sets the field back to null, so each start cycle has exactly one
	 * registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means unset, and onCreate replaces it. The share paths pass it to AppUtils.getAppName for
	 * their fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Mirrors the text last put in the track title view by setTrackTitle. It is compared against
	 * the no_track string to decide whether a title may be replaced, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * The playlist shown in the list. When the service already holds the same playlist, this field
	 * is swapped for the service's own instance, so changes made through either reference apply to
	 * one shared object.
	 */
	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;

	private CacheBinding cacheItemHolder;
	/**
	 * At most one sync task is kept. syncCache cancels the previous task before starting another,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * serviceBound is true only between onServiceConnected and either onStop or a disconnect.
	 * bindRequested is set before bindService, so onStart does not bind a second time while the
	 * connection is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Receives the audio service binding started in onStart or playTrack.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder iBinder)
		{
			// The binder carries a reference to the service, and the code below still guards
			// audioService against null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// The controls are bound before the playlist handoff. While the service holds another
			// playlist, they therefore show the idle no-track state.
			bindPlaybackControls();

			// A paused track of this playlist makes the current time blink, just as the Paused
			// broadcast does.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// Give an empty service our playlist; if the service already holds the same
				// playlist, keep using the service's instance from now on.
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist, starting from position zero with auto
				// resume turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// For the same playlist, the service's instance is adopted so the rows show
					// the service's current index and state. Otherwise the service keeps its own
					// playlist untouched.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter
								adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Whichever of this and updateRecyclerView first has both a playlist and the
				// service performs the autoplay. A track from the AutoPlayTrack extra wins over
				// the fresh-launch start at track 0. Clearing the flags keeps the other path from
				// repeating it.
				// As in updateRecyclerView, autoplay never interrupts playback.
				final boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// canAutoPlay by example: a stopped service gives true, and so does one paused on
				// another playlist. Any playing service gives false, and so does one paused on
				// this playlist. An AutoPlayTrack index is tried before the start at track 0.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					// Both flags are cleared even when canAutoPlay is false. A later
					// updateRecyclerView therefore never starts the launch track after finding
					// playback already running.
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

			// The indicators show the modes stored in preferences, read through getShuffleMode and
			// getRepeatMode.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0)
		{
			// Only the bound flag is reset here. audioService keeps its last value until
			// onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	/**
	 * Receives the cache service binding started in onStart.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder iBinder)
		{
			// Uses the same binder pattern as the audio service connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is merged first, and only then is this screen's own cache file
			// name set. The sync that follows re-checks every playlist item against the cache.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCacheFilename("Audio606547_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0)
		{
			cacheServiceBound = false;
			// The holder is dropped together with the connection.
			cacheItemHolder = null;
		}
	};

	/**
	 * Receiver class used to receive broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				// Broadcasts about another playlist are ignored.
				return;
			}

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateExtra = intent.getStringExtra(
						"com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is absent or is not a PlaybackState name, so
				// every STATE_CHANGED broadcast must carry a valid state.
				final AudioService.PlaybackState
						state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state)
				{
					// Preparing counts as playing for the buttons, so pause shows at once, and the
					// bar and the current time restart at zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// onStop drops seekBar, so it is looked up again before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks the title unless the title already reads
						// no_track, in which case that text stays.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// Rebinding picks up the new track's duration and restarts the
						// once-a-second progress polling.
						bindPlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						// Paused keeps the last position shown and makes the time blink until
						// stopBlinking runs.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows, so each row reflects the service's new
				// state.
				final RecyclerView.Adapter
						adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Updates happen only while the seek bar is bound. The position is in the same
				// units as the bar's max, which bindPlaybackControls takes from getDuration.
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra(
							"com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text becomes blank when the service is
				// stopped and the title shows something other than no_track, which matches the
				// Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update for a track change.
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action))
			{
				// Show the error message where the track name usually goes.
				final String errorMessage = intent.getStringExtra(
						"com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				// An error broadcast without text leaves the title as it is.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * These three flags gate both the ringtone, notification and alarm entries in
	 * onCreateContextMenu and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Neither
	 * branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * shareEnabled gates the row share entry. shareAlwaysShown keeps the toolbar share action
	 * pinned instead of removing it from the menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareAlwaysShown = true;

	/**
	 * These views are looked up lazily and then cached. onStop drops trackTitleView and seekBar,
	 * so both are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Starting tints only. applyToolbarTheme replaces both, taking them from the toolbar theme or
	 * from the swatch text color.
	 */
	private int iconColor = -536870913;
	private int disabledIconColor = -536870913;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one already on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Compared by isNewUrl and kept across recreation under the LastBad7Html key. It is volatile,
	 * so reads see the latest write from any thread.
	 */
	volatile String lastCheckedUrl;
	/**
	 * autoPlayPending is true on a fresh launch that does not come from a notification.
	 * autoPlayTrack holds the AutoPlayTrack extra on a fresh launch, or -1 when there is none.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * The running track info lookup and its item. Both are cleared when the info arrives, when the
	 * progress dialog is cancelled, or when the activity is destroyed. pendingItem is also saved
	 * across recreation.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;

	/**
	 * refreshMenuItem exists only while the menu keeps the refresh action. progressWhenReady
	 * remembers an animation requested before the menu was built. needRefreshAction decides
	 * whether the menu keeps that action at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private void showToast(final String message)
	{
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns true only for a non-null URL that differs from lastCheckedUrl. For example, null
	 * gives false, and the same URL as lastCheckedUrl gives false. The method reads lastCheckedUrl
	 * but never changes it.
	 */
	private boolean isNewUrl(final String url)
	{
		if (url != null && !url.equals(lastCheckedUrl))
		{
			return true;
		}

		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio606547_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Named preferences that hold only the shuffle and repeat modes. The list position and
	 * playback state go to the separate getPreferences store.
	 */
	private SharedPreferences getSettings()
	{
		return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode, or SEQUENTIAL when nothing is stored. valueOf throws on an unknown
	 * stored name. The playlist and service fallbacks apply only when no preferences object is
	 * available.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode rc = null;
		SharedPreferences settings = getSettings();
		if (settings != null)
		{
			String modeString =
					settings.getString(PLAYLIST_MODE_KEY,
							Playlist.ShuffleMode.SEQUENTIAL.name());
			rc = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (rc == null)
		{
			if (playlist != null)
			{
				rc = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				rc = audioService.getShuffleMode();
			}
			else
			{
				rc = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return rc;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode rc = null;
		SharedPreferences settings = getSettings();
		if (settings != null)
		{
			String modeString =
					settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			rc = Playlist.RepeatMode.valueOf(modeString);
		}

		if (rc == null)
		{
			if (playlist != null)
			{
				rc = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				rc = audioService.getRepeatMode();
			}
			else
			{
				rc = Playlist.RepeatMode.OFF;
			}
		}

		return rc;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, then updates
	 * the indicator and stores the mode. A toast appears only for a non-empty message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
								final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Every switch to SHUFFLE reshuffles, even when the playlist is already shuffled.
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
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when its order differs from the
				// activity's. When both fields point at the same instance, the shuffle above
				// already reordered it, so the order matches and no second shuffle happens.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSettings();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the service first, then the local playlist, the indicator and the preferences. Unlike
	 * shuffle, the service is updated through its setter rather than through its playlist's field.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
							   final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSettings();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the service's state.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, which setItemAsSound
	 * takes as types 1, 2 and 4. The code and track index are kept in fields so the dialog and
	 * permission callbacks can finish the request. When the permission is already held, the sound
	 * is set at once and both fields return to -1.
	 */
	private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio606547.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is advised, a yes/no dialog comes first. Yes asks for the
			// permission with the stored code, while no or cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio606547.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog,
												final int id)
							{
								switch (id)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio606547.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// Without a rationale, the permission is requested directly, and
				// onRequestPermissionsResult completes the request.
				ActivityCompat
						.requestPermissions(Audio606547.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		}
		else
		{
			// For example, request code 3 with track 7 sets track 7 as sound type 4, the alarm
			// sound.
			switch (requestCode)
			{
				case 1:
				{
					setItemAsSound(trackIndex, 1);
					break;
				}

				case 2:
				{
					setItemAsSound(trackIndex, 2);
					break;
				}

				case 3:
				{
					setItemAsSound(trackIndex, 4);
					break;
				}

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One listener handles both buttons, which it tells apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Back presses and taps outside the dialog go to the cancel listener instead.
	 */
	private void showConfirmDialog(final String dialogMessage,
								   final DialogInterface.OnClickListener buttonClicked,
								   final DialogInterface.OnCancelListener canceled)
	{
		new AlertDialog.Builder(Audio606547.this)
				.setMessage(dialogMessage)
				.setPositiveButton(R.string.yes, buttonClicked)
				.setNegativeButton(R.string.no, buttonClicked)
				.setOnCancelListener(canceled)
				.create()
				.show();
	}

	/**
	 * Contents of track info dialog 2. They are filled by showTrackInfo or the info listener,
	 * shown by onPrepareDialog, and kept across recreation through onSaveInstanceState and
	 * onCreate.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * From API level 23, the app must hold the system write settings grant. On earlier versions
	 * this check always passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(Audio606547.this);
		}

		return true;
	}

	/**
	 * Stores the request the same way checkStoragePermissionAndSet does. On yes, it opens the
	 * system write settings screen for this package with request code 50, and onActivityResult
	 * resumes from there.
	 */
	private void showWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								final Intent myIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								myIntent.setData(Uri.parse(
										"package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
								startActivityForResult(myIntent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service holds that same
	 * playlist. Most receivers and controls act only in this case.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The cache service maps a cached file name to a path. Null or empty names count as absent.
	 */
	private boolean isCachedFilePresent(final String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Set to true by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Polls the service once a second while it plays. Each run re-posts itself on the seek bar
	 * only while isPlaying is true, so the loop ends when playback pauses or stops. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Update the text of the current time view.
	 *
	 * @param currentTimeText The text that shows the position in the current
	 * track, like 0:41
	 */
	private void setCurrentTimeText(final String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Update the text of the total time view.
	 *
	 * @param totalTimeText The text that shows the duration of the current
	 * track, like 6:50
	 */
	private void setTotalTimeText(final String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The shuffle items leave consumed false, so their return value comes from super. The repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position is stored before expanding, so updateRecyclerView can scroll
				// back to it once the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Playback commands are sent through startService, using the service's own
					// action and class rather than direct method calls.
					startService(new Intent(audioService.getStopAction(), null,
							Audio606547.this, audioService.getClass()));
				}
				consumed = true;
				break;
			}

			case R.id.share:
			{
				// Builds the share text. While the service is prepared, it uses listening_to with
				// the now-playing text and appends the item URI when shareable. Otherwise it
				// describes the playlist's current item through buildNowPlayingText. If neither
				// applies, it falls back to listening_to with the app name.
				String trackTitle = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentSource = audioService.getCurrentItem();
					if (currentSource != null && currentSource.hasShareableUri())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += currentSource.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);
				consumed = true;
				break;
			}

			default:
				break;
		}

		// Items not handled above go to super, while handled items return true without calling it.
		if (!consumed && super.onOptionsItemSelected(item))
		{
			return true;
		}

		return consumed;
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and dims it. SHUFFLE keeps the current drawable and
	 * tints it with the full icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleImage =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			int iconColorToUse;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColorToUse = disabledIconColor;
					break;
				}

				case SHUFFLE:
				{
					iconColorToUse = iconColor;
					break;
				}

				default:
				{
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(disabledIconColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleImage.setColorFilter(iconColorToUse,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one icon. Only
	 * OFF is dimmed, and the final SRC_IN filter sets the tint for all three modes.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatImage =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			int iconColorToUse;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColorToUse = disabledIconColor;
					break;
				}

				case ONE_TRACK:
				{
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColorToUse = iconColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColorToUse = iconColor;
					break;
				}

				default:
				{
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(disabledIconColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatImage.setColorFilter(iconColorToUse,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pins the share action when shareAlwaysShown is set, and removes it otherwise. Keeps the
	 * refresh action only when needRefreshAction is set, and starts any refresh animation
	 * requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAlwaysShown)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemID;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						itemID = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem(itemID);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Show the play or the pause button depending on the playback state.
	 *
	 * @param isPlaying true if the audio is currently playing, or false if
	 * it is paused or stopped
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when isPlaying is true and the service holds this playlist.
		// Every other case shows the play button.
		boolean actuallyPlaying = false;
		if (isPlaying && isPlayingPlaylist())
		{
			actuallyPlaying = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (actuallyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (actuallyPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * playback state name and current index, in the activity's own preferences. Nothing is stored
	 * before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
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

	/** Called when the activity is paused. */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position through both rotation and leaving the
		// screen.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** Called after onStop() when the current activity is returned to again. */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-loaded playlists are refreshed when the user returns. An EXPANDED status
		// expands again, and a SAVED status reloads the saved playlist if it is at most 86400000
		// ms, one day, old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio606547_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Update the track title view text.
	 */
	private void setTrackTitle(final String title)
	{
		// statusText follows the title even while the view is absent, so it can still be compared
		// and saved across recreation.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Have the audio service start playing the track at the given index.
	 *
	 * @param trackIndex the playlist index of the track to be played
	 */
	private void playTrack(int trackIndex)
	{
		// The index is set on the playlist first. The play request itself needs a row item from
		// the adapter at that index and a bound service; without them, nothing else happens.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null)
		{
			// The service always receives this playlist, replacing whatever it held, and plays
			// from position zero without auto resume.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio606547.this, audioService.getClass());
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Forces the next setTrackTitle to look the title view up again.
			trackTitleView = null;

			// Binding with the play intent covers a play request made before the first connection.
			// Once bound, the controls are refreshed directly.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				bindPlaybackControls();
			}
		}
	}

	/**
	 * Ask the ringtone service to save the playlist item at the given index as
	 * a sound of the given type.
	 *
	 * @param type the type of the sound: 1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setItemAsSound(final int trackIndex, final int type)
	{
		// Setting a sound needs mounted external storage, a playlist, a valid index, an item that
		// is not a live stream and, for ringtones, a device with telephony. Each failure shows its
		// own toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio606547.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == 1)
					{
						Toast.makeText(Audio606547.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}

					// Start the service to save the file as the
					// chosen type of sound in the background.
					Intent intent = new Intent(Audio606547.this,
							SetRingtoneService.class);
					// The item, the playlist folder and the sound type travel as extras.
					// SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR
					// broadcasts.
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio606547.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(Audio606547.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio606547.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Convert a sound type number into a user-friendly name for the type of sound.
	 *
	 * @param type 1 ringtone, 2 notification sound or 4 alarm sound
	 */
	private String getSoundTypeName(final int type)
	{
		int titleResource;
		// Any type other than 1, 2 or 4 throws IllegalArgumentException.
		switch (type)
		{
			case 2:
				titleResource = R.string.notification_sound;
				break;
			case 4:
				titleResource = R.string.alarm_sound;
				break;
			case 1:
				titleResource = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(titleResource);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as telephony present. Only PHONE_TYPE_NONE means the
		// device has no phone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Build the "listening to" text for an item from its title, artist, album,
	 * shoutcast info and, where wanted, its URI.
	 */
	private String buildNowPlayingText(AudioItem sourceToDescribe)
	{
		// For example, title "T", artist "A" and album "B" give "T (A, B)", followed by a space
		// and the URI when it is shareable, all wrapped in listening_to. Without a title, the URI
		// alone is used. With neither, listening_to receives an empty string.
		String toastString = "";
		if (sourceToDescribe != null)
		{
			if (sourceToDescribe.title != null
					&& sourceToDescribe.title.length() > 0)
			{
				String artist = sourceToDescribe.artist;
				String album = sourceToDescribe.album;
				// The year field fills the third slot in the parentheses, after artist and album.
				String shoutcast = sourceToDescribe.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasShoutcast =
						(shoutcast != null && shoutcast.length() > 0);

				toastString = sourceToDescribe.title;
				if (hasArtist || hasAlbum || hasShoutcast)
				{
					toastString += " (";
					if (hasArtist)
					{
						toastString += artist;
						if (hasAlbum)
						{
							toastString += ", " + album;
						}
						if (hasShoutcast)
						{
							toastString += ", " + shoutcast;
						}
					}
					else if (hasAlbum)
					{
						toastString += album;
						if (hasShoutcast)
						{
							toastString += ", " + shoutcast;
						}
					}
					else if (hasShoutcast)
					{
						toastString += shoutcast;
					}
					toastString += ")";
				}

				if (sourceToDescribe.hasShareableUri())
				{
					if (toastString.length() > 0)
					{
						toastString += " ";
					}
					toastString += sourceToDescribe.uri;
				}
			}
			else if (sourceToDescribe.uri != null
					&& sourceToDescribe.uri.length() > 0)
			{
				toastString = sourceToDescribe.uri;
			}
		}

		return getString(R.string.listening_to, toastString);
	}

	/** Called when the activity is finishing. */
	@Override
	protected void onDestroy()
	{
		// Clearing pendingTask also makes the info listener's pendingTask check drop any result
		// that arrives late.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist, unbinds from the audio service, unregisters
	 * the receivers, drops the cached views and stops the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding for this
		// screen.
		if (playlistExpandable && !Audio606547_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelled here because the task reads the services that are unbound just below.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags reset, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// The receivers must be unregistered here, because onStart registers new ones whenever
		// these fields are null.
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

		// Dropped so the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private void stopRefreshAnimation()
	{
		// collapseActionView ends the refresh animation that expandActionView started, and any
		// pending request for one is cleared as well.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Content ads fill contentAdLayout once the delayed load fires, just as in onCreate.
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Save the track info dialog state and the playlist flags.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item being looked up is saved, so onCreate can tell that a lookup was running.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastCheckedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is showing and its view is
		// inflated.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change. onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start.
		streamingMode = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindRequested)
		{
			// Both services are bound once per start cycle, and bindRequested stays true until
			// onStop. The connections fill audioService and audioCacheService later.
			bindRequested = true;

			Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only after onStop has cleared it, which keeps
		// registrations from doubling.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the idle state until the service connection arrives and binds the controls again.
		bindPlaybackControls();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means no permission request is pending. The permission helpers set these fields, and
	 * every result resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data)
	{
		switch (requestCode)
		{
			// Request 50 is the write settings screen opened by showWriteSettingsPermission. If
			// the grant is now present, the storage check continues with the saved code and track.
			// Otherwise the pending request is dropped.
			case 50:
			{
				// Back from the write settings screen.
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						checkStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions, final int[] grantResults)
	{
		// Codes 1, 2 and 3 complete a ringtone, notification or alarm request (types 1, 2 and 4),
		// but only when the first permission was granted. Any other code goes to super. The
		// pending fields are cleared in every case.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, 1);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, 2);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, 4);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the track position and the group id is the action, as set in
		// onCreateContextMenu. An id of -1 carries no track and goes straight to super.
		final int id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId())
		{
			// Ringtone, notification and alarm each need the write settings grant first and the
			// storage permission second. Each step resumes the next one through the saved request
			// fields.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(1, id);
					}
					else
					{
						showWriteSettingsPermission(1, id);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(2, id);
					}
					else
					{
						showWriteSettingsPermission(2, id);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(3, id);
					}
					else
					{
						showWriteSettingsPermission(3, id);
					}
				}
				break;
			}

			// Shares the row's text from buildNowPlayingText, falling back to the app name when
			// that text is empty. A missing playlist or item shows an error toast instead.
			case 4:
			{
				if (shareEnabled)
				{
					String audioItemDescription = "";
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null)
						{
							audioItemDescription = buildNowPlayingText(item2);
							if (audioItemDescription.length() == 0)
							{
								audioItemDescription = getString(R.string.listening_to,
										AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, audioItemDescription);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the info
			// lookup.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			}

			// For a cacheable item that is not a live stream, downloads it and arranges playback
			// afterwards. A PLAY intent for this track and playlist, carrying a PendingIntent for
			// the manager's load intent, is wrapped in a service PendingIntent and handed to the
			// download request.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(id);
					if (currentItem != null && currentItem.isCacheable()
							&& !currentItem.type.isLiveStream())
					{
						// Fresh request codes keep each download's PendingIntents distinct.
						// Without them, PendingIntents whose intents differ only in their extras
						// would be shared.
						final int requestCode = RequestCodes.next();
						final Playlist playlistCopy = playlist;
						final String title = currentItem.title;
						intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", id);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
						{
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
									playlistCopy.id);
						}
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio606547_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
						}

						Intent loadIntent = Audio606547_PlaylistManager.newLoadIntent(this,
								PLAYLIST_FILE_NAME);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (pendingIntent != null)
						{
							// When the cache service is unbound, the same request goes out as a
							// DOWNLOAD intent to the service class, with the autoplay flag and the
							// PendingIntent as extras.
							if (audioCacheService != null)
							{
								audioCacheService.download(currentItem.uri,
										false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
										currentItem.uri);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
										true);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download only, with autoplay false, sent either directly or through a DOWNLOAD
			// intent.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(id);
					if (currentItem != null && currentItem.isCacheable()
							&& !currentItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(currentItem.uri);
						}
						else
						{
							intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
									currentItem.uri);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service. Without it, nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem currentItem = playlist.getItem(id);
					if (currentItem != null)
					{
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			}

			// Groups 14 and 15 both play the row, just like a tap on it.
			case 14:
			case 15:
			{
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause here, and stop in the next group, act only when the row is the current
				// track of the playlist the service holds.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null,
								Audio606547.this, audioService.getClass()));
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null,
								Audio606547.this, audioService.getClass()));
					}
				}
				break;
			}

			case 18:
			{
				// Resets the row to its start. If it is the current track of this playlist, the
				// service also seeks to 0. Any row has its cached playback position set to 0 when
				// the cache service is bound. The rows are redrawn only when something changed.
				boolean updated = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(id);
					if (currentItem != null)
					{
						// Deletes the row's cached file, either directly or through a DELETE
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.delete(currentItem.uri);
						}
						else
						{
							intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
									currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group returns true, even when its action did nothing.
		return true;
	}

	/***
	 * Sets the appearance of the music controls.
	 *
	 * @param accentColor the background color for the music controls,
	 * or -1 if none was specified
	 * @param textColor the color of the text and icons in the toolbar
	 */
	@Override
	protected void onToolbarSwatchReady(final int accentColor, final int textColor)
	{
		// -1 keeps the music controls' current background.
		if (accentColor != -1)
		{
			toolbarColor = accentColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * With textColor -1, the icon color comes from the toolbar_theme attribute. The disabled color
	 * is derived from that theme, and equals the icon color when the attribute resolves to 0. The
	 * shuffle and repeat indicators start dimmed here, and updateShuffleIndicator and
	 * updateRepeatIndicator tint them later.
	 */
	private void applyToolbarTheme(final int textColor)
	{
		int themeResource;

		if (textColor == -1)
		{
			themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0)
			{
				iconColor = ThemeUtils.getIconColor(
						ThemeUtils.obtainTheme(this, themeResource));
			}
		}
		else
		{
			iconColor = textColor;
		}

		disabledIconColor = iconColor;

		themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0)
		{
			disabledIconColor = ThemeUtils.getDisabledIconColor(
					ThemeUtils.obtainTheme(this, themeResource), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(disabledIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(disabledIconColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached
	 * files and with the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute. doInBackground then reads the activity's playlist and
		 * services from the background thread.
		 */
		Audio606547 activity;

		/**
		 * Walks every playlist item until the task is cancelled. It returns true when any cache
		 * entry was changed, so onPostExecute knows to redraw the list.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean hasMissingFiles = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// These NetworkState checks gate the cached-file checks and the re-download of
				// queued entries.
				boolean integrityChecksEnabled = NetworkState.isCachingAllowed();
				boolean reapLeftoverAutoDownloads = NetworkState.isDownloadingAllowed();
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another playlist, a placeholder item stands in as the
					// current one.
					AudioItem currentAudio = isPlayingPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int audioCount = activity.playlist.size();
					for (int i = 0; i < audioCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String trackId = audioItem.uri;
							boolean currentlyPlaying = audioItem.matches(currentAudio);
							if (activity.audioCacheService.hasItem(trackId))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
								if (cacheItem.cached)
								{
									// A cached entry stays cached only when caching is allowed and
									// its file exists. Otherwise it is marked uncached.
									if (!(integrityChecksEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(trackId, false);
										hasMissingFiles = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes cached when its file checks out.
									// Otherwise its state goes back to NONE.
									if (integrityChecksEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(trackId, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackId,
												CacheItem.CacheState.NONE);
									}
									hasMissingFiles = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded again when downloading is allowed
								// and the item is cacheable and not live.
								if (reapLeftoverAutoDownloads
										&& cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !currentlyPlaying))
								{
									// Marked as playing, but it is not the current track.
									activity.audioCacheService.setStatus(trackId,
											CacheItem.CacheState.STOPPED);
									hasMissingFiles = true;
								}
							}

							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (isPlayingPlaylist && currentlyPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(trackId,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(trackId,
												CacheItem.CacheState.PLAYING);
									}
									hasMissingFiles = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(trackId,
											CacheItem.CacheState.PAUSED);
									hasMissingFiles = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached-file checks run.
					int audioCount = activity.playlist.size();
					for (int i = 0; i < audioCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String trackId = audioItem.uri;
							if (activity.audioCacheService.hasItem(trackId))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
								if (cacheItem.cached)
								{
									if (!(integrityChecksEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(trackId, false);
										hasMissingFiles = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (integrityChecksEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(trackId, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackId,
												CacheItem.CacheState.NONE);
									}
									hasMissingFiles = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(hasMissingFiles);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. The list is redrawn only for a task that was not cancelled and
		 * changed at least one entry.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			boolean startIntegrityChecks = ((Boolean) result).booleanValue();
			if (!isCancelled())
			{
				if (startIntegrityChecks)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Created along with the activity on the main thread, so work posted to it runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tell the Playlist Manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		// The playlist is handed over through a static setter before the service starts. The
		// manager is told to write it to PLAYLIST_FILE_NAME.
		Intent intent = new Intent(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.SAVE",
				null, this, Audio606547_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		Audio606547_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Set up the seek bar, times, title and buttons in the music controls for the
	 * current playback state.
	 */
	private void bindPlaybackControls()
	{
		// Fetched again on each call, because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Idle state: a disabled bar, zero times, the no_track title, no blinking and redrawn
			// rows.
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				// Until the service is prepared, the bar is enabled but held at zero. Once it is
				// prepared, the max becomes the duration, and the title is replaced only when it
				// is absent or shows no_track, so an error title stays visible.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					position = audioService.getDuration();
					String timeText = "0:00";
					if (position != -1)
					{
						timeText = TimeFormatter.format(position);
					}
					setTotalTimeText(timeText);

					// Starts the once-a-second polling in progressRunnable.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when the service holds this
						// playlist. The time text follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stops the blinker, if it is running, and ensures the current time view
	 * is visible.
	 */
	private void stopBlinking()
	{
		// Does nothing before the time view is known. Otherwise it leaves the view visible,
		// whichever blink phase it stopped in.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick shows or hides the current time view and then flips blinkVisible. Because
	 * blinkVisible starts false, the first tick hides the view and the second shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Show the track info dialog with information about the track.
	 */
	void showTrackInfo(final AudioItem audioItem,
							   final StreamInfo streamInfo)
	{
		// The dialog work is posted to the main-thread handler, so it runs there whichever thread
		// calls this method.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio606547.this.removeDialog(3);
					String extraInfo;
					// For a stream with info, the title gains the song title after two line
					// separators. The extra text lists online or offline status, current and
					// unique listeners, peak, max and bitrate, one per line.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle =
									audioItem.title + newline + newline
									+ streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						extraInfo = getString((streamInfo.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						extraInfo = "";
					}

					trackInfoShoutcast = extraInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					Audio606547.this.showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	private void startRefreshAnimation()
	{
		// If the menu item is not built yet, progressWhenReady asks onCreateOptionsMenu to start
		// the animation later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// Show the progress once the action item is ready.
			progressWhenReady = true;
		}
	}

	@Override
	public void onItemClick(final int trackIndex)
	{
		// Negative positions are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the action as its group id and the row position as its item id, which
		// onContextItemSelected reads back. The info entry is added only for a real item, and the
		// ringtone entry only when the device has telephony.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(0x6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundEnabled)
				{
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Ask the Playlist Manager to load the saved playlist.
	 *
	 * @param shelfLife the maximum age of the saved playlist in milliseconds
	 * */
	private void loadPlaylist(long shelfLife)
	{
		// onCreate passes 0 when a track info dialog is showing or pending, and 86400000 ms
		// otherwise. onRestart always passes 86400000 ms.
		Intent intent = new Intent(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.LOAD",
				null, this, Audio606547_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				shelfLife);
		startService(intent);
	}

	/** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
	private void syncCache()
	{
		// Cancelling with interruption lets the old loop stop at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		// Called when the cache service connects and after every list update.
		cacheSyncTask.execute();
	}

	/**
	 * Update the contents of the recycler view.
	 */
	private void updateRecyclerView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once. Later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio606547));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		syncCache();
		// Each update restores the list position saved by savePlaybackState, defaulting to 0.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// This is the second autoplay path; onServiceConnected is the first. An AutoPlayTrack
		// index plays when the service is stopped or paused on another playlist. Otherwise, if
		// autoPlayPending is set, track 0 plays under the same test. Both flags are cleared once
		// the decision is made.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Give the audio service the loaded playlist, carrying over the current
	 * track and playback state when the service holds the same playlist.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist)
	{
		// Hands a freshly loaded playlist to the service. It returns without handing anything over
		// when the service holds a non-null playlist that is neither equal to nor the same
		// playlist as the loaded one.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.validate();
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					// The service's index is reused only while the loaded playlist's item there is
					// the item the service is playing. Otherwise the item is looked up in the
					// loaded playlist, first as an item and then by URI, since the loaded copy may
					// hold it at another position.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// For example, the service's index is 3, but the loaded playlist holds a
					// different item at 3. The service's current item is then looked up and found
					// at 5, so the loaded playlist's current index becomes 5. If no match is
					// found, the index is left as it was.
					if (trackIndex == -1
							|| !AudioItem.areSame(loadedPlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentSource = audioService.getCurrentItem();
						if (currentSource != null)
						{
							trackIndex = loadedPlaylist.indexOf(currentSource);

							if (trackIndex == -1)
							{
								// Fall back to matching by URI.
								trackIndex = loadedPlaylist.indexOfUri(currentSource.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex))
					{
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Whenever the service held a playlist, the loaded playlist copies the service's
				// playback state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service takes the playlist, starting from position zero.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
	 * broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the previous playlist. A service with no playlist counts as a match.
				final boolean playlistMatchesServicePlaylist =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes replace whatever modes the loaded playlist was saved with.
				Playlist.RepeatMode loadedPlaylistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedPlaylistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio606547_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedPlaylistRepeatMode;
					playlist.shuffleMode = loadedPlaylistShuffleMode;
					syncServicePlaylist(playlist);

					updateRecyclerView();

					updateModeIndicators();

					// The loaded playlist is saved again right away.
					savePlaylist();

					if (playlistMatchesServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					bindPlaybackControls();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// With no saved playlist available, the playlist is expanded from the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				final boolean playlistMatchesServicePlaylist =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedPlaylistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedPlaylistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio606547_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedPlaylistRepeatMode;
					playlist.shuffleMode = loadedPlaylistShuffleMode;
					syncServicePlaylist(playlist);

					updateRecyclerView();

					updateModeIndicators();

					if (playlistMatchesServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// Nothing to do once the playlist is saved.
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus. Of the
					// errors, only expansion errors stop the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate from the track resources and kept across recreation. It decides whether the
	 * playlist goes through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Start the Playlist Manager expanding the playlist from the track resources
	 * and show the refresh animation.
	 * */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio606547_PlaylistManager.class);

		// The expander here carries only the path, modes and owner. The resource array ids travel
		// in the intent, and SAVE_AFTER_EXPANDING asks the manager to save the expanded playlist.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.path = "Audio606547/playlist_1045840_715513_606547";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio606547_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio606547_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio606547_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio606547_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio606547_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshAnimation();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio606547_activity_title);

		// The music controls are inflated from a stub, and the stub is hidden when inflation
		// returns null.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The play, pause, previous, next, shuffle and repeat buttons all route to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppUtils.getAppNameResId(this);
		}

		boolean displayTrackInfo = false;
		// Restores the dialog fields, title, refresh flags and expandable flag saved by
		// onSaveInstanceState. A saved pendingItem means a lookup was running when the activity
		// was torn down.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastCheckedUrl = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			displayTrackInfo = (this.pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null)
		{
			// Autoplay happens only on a fresh launch. A restored activity gets neither a track
			// nor the pending flag, and a launch from a notification skips the start at track 0.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending =
				(savedInstanceState == null && !isFromNotification);

		// When the manager is not already loading or expanding for this screen, the playlist is
		// either requested from the manager or built here directly. Otherwise only the flags and
		// the refresh animation are restored.
		if (!Audio606547_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded through the playlist manager.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio606547_track_types, R.array.Audio606547_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				boolean showNewTrackInfo =
						(!showingTrackInfo && !displayTrackInfo);
				// With no info dialog showing or pending, a saved playlist up to 86400000 ms, one
				// day, old is accepted. Otherwise 0 is passed.
				loadPlaylist(showNewTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist directly from the track resources.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.path = "Audio606547/playlist_1045840_715513_606547";

				expander = expander
						.fromResources(this,
								R.array.Audio606547_track_files,
								R.array.Audio606547_track_titles,
								R.array.Audio606547_track_descriptions,
								R.array.Audio606547_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();

				// Built in place, so the list fills at once. Autoplay waits for the service if it
				// is not bound yet.
				playlist = expander.build();

				updateRecyclerView();
			}
		}
		else
		{
			// A fresh instance recomputes the flags, while a restored one keeps the values it
			// saved.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio606547_track_types, R.array.Audio606547_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio606547_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 derives the icon colors from the toolbar theme, until onToolbarSwatchReady supplies a
		// text color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		ProgressDialog progressDialog;
		// Dialog 2 is the track info dialog, and dialog 3 is the progress dialog shown while the
		// info is fetched.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog,
												final int which)
							{
								// Closing the dialog either way clears showingTrackInfo, so it is
								// no longer saved as showing.
								Audio606547.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								Audio606547.this.showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3:
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// removeDialog and the clearing of the fields happen only when a lookup
						// was running.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Fill the track info dialog (2) with the current track info, or start
	 * fetching the info for the progress dialog (3).
	 * */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, stream info and description) shows its
				// heading, line and text only when its text is non-empty. An empty title falls
				// back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String infoText = trackInfoTitle;
						if (infoText == null || infoText.length() <= 0)
						{
							infoText = getString(R.string.track_has_no_title);
						}
						textView.setText(infoText);
					}

					View artistTitleView =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparator =
							trackInfoView.findViewById(R.id.artist_line);
					TextView descriptionView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistTitleView != null)
						{
							artistTitleView.setVisibility(View.VISIBLE);
						}
						if (artistSeparator != null)
						{
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoArtist);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistTitleView != null)
						{
							artistTitleView.setVisibility(View.GONE);
						}
						if (artistSeparator != null)
						{
							artistSeparator.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					View albumTitleView =
							trackInfoView.findViewById(R.id.album_heading);
					View albumSeparator =
							trackInfoView.findViewById(R.id.album_line);
					descriptionView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumTitleView != null)
						{
							albumTitleView.setVisibility(View.VISIBLE);
						}
						if (albumSeparator != null)
						{
							albumSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoAlbum);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumTitleView != null)
						{
							albumTitleView.setVisibility(View.GONE);
						}
						if (albumSeparator != null)
						{
							albumSeparator.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					View yearTitleView =
							trackInfoView.findViewById(R.id.year_heading);
					View yearSeparator =
							trackInfoView.findViewById(R.id.year_line);
					descriptionView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearTitleView != null)
						{
							yearTitleView.setVisibility(View.VISIBLE);
						}
						if (yearSeparator != null)
						{
							yearSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoYear);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearTitleView != null)
						{
							yearTitleView.setVisibility(View.GONE);
						}
						if (yearSeparator != null)
						{
							yearSeparator.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					View shoutcastInfoTitle =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator =
							trackInfoView.findViewById(R.id.shoutcast_line);
					descriptionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastInfoTitle != null)
						{
							shoutcastInfoTitle.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparator != null)
						{
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoShoutcast);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastInfoTitle != null)
						{
							shoutcastInfoTitle.setVisibility(View.GONE);
						}
						if (shoutcastSeparator != null)
						{
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					View descriptionTitle =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparator =
							trackInfoView.findViewById(R.id.description_line);
					descriptionView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionTitle != null)
						{
							descriptionTitle.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparator != null)
						{
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll offset is applied after the dialog
								// lays out the text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionTitle != null)
						{
							descriptionTitle.setVisibility(View.GONE);
						}
						if (descriptionSeparator != null)
						{
							descriptionSeparator.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				// Preparing dialog 3 starts the lookup for pendingItem.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						// A live stream's metadata is fetched only for a new URL. Otherwise the
						// dialog opens at once with empty stream info.
						if (isNewUrl(pendingItem.uri))
						{
							this.pendingItem = pendingItem;

							MetadataTask task = new MetadataTask(new TrackInfoDownloadCallback(this, pendingItem));
							pendingTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
						else
						{
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					}
					else
					{
						this.pendingItem = pendingItem;
						// The dialog shows the title and description with the file's artist, album
						// and year (blank where no tags could be read).
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo trackInfo)
							{
								// A null pendingTask means the lookup was cancelled, so a late
								// result is dropped.
								if (pendingTask != null)
								{
									removeDialog(3);
									pendingTask = null;
									Audio606547.this.pendingItem = null;
									trackInfoTitle = pendingItem.title;
									trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
									trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
									trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							}
						};
						if (pendingItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try
							{
								// Asset paths are relative to the playlist folder when the
								// playlist has one. For example, folder "a" and uri "b.mp3" open
								// "a/b.mp3".
								String fileName = pendingItem.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder))
								{
									fileName = audioFolder + "/" + fileName;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException ex)
							{
								// When the asset cannot be opened, the info dialog still opens,
								// showing only the title and description.
								ex.printStackTrace();
								pendingTask = null;
								this.pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(pendingItem, null);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
					}
				}
				else
				{
					// Without an item, the progress dialog is removed on a later message rather
					// than during its own preparation.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Handle clicks to any of the playback controls.
	 */
	@Override
	public void onClick(final View clickedItem)
	{
		if (clickedItem != null)
		{
			Intent intent = null;
			switch (clickedItem.getId())
			{
				case R.id.play:
					// Play hands this playlist to the service and plays its current index, or
					// index 0 when there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						intent =
								new Intent(audioService.getPlayAction(), null,
										Audio606547.this, audioService.getClass());
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null,
								Audio606547.this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null,
								Audio606547.this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					// Previous and next go to the service when it holds this playlist. Otherwise
					// only the local current index moves and the rows are redrawn.
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getPreviousAction(), null,
								Audio606547.this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getNextAction(), null,
								Audio606547.this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode currentMode = getShuffleMode();
					String modeLabel;
					Playlist.ShuffleMode newShuffleMode;
					// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
					// for the new state.
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						modeLabel = getString(R.string.audio_shuffle_is_on);
						newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					}
					else
					{
						modeLabel = getString(R.string.audio_shuffle_is_off);
						newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					}
					setShuffleMode(newShuffleMode, modeLabel);
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode currentMode = getRepeatMode();
					// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
					// showing a toast for each.
					switch (currentMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						}

						default:
							break;
					}
					break;
				}

				default:
					break;
			}
		}
	}
}
