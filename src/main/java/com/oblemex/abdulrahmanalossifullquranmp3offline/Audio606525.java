/*
 * Plays a playlist of audio tracks through a bound AudioService and shows it in a RecyclerView,
 * with play, pause, previous, next, shuffle and repeat controls. When the track resources allow
 * expansion, onCreate asks the Audio606525_PlaylistManager service to load a saved copy, and asks
 * it to expand one when none loads; otherwise it builds the playlist directly from array
 * resources. Playlists from the manager arrive through PlaylistManagerReceiver. onStart binds the
 * player and cache services and registers three local broadcast receivers, and onStop saves the
 * playlist and undoes all of that. Shuffle and repeat choices are kept in shared preferences and
 * pushed to both the activity's and the service's playlist, while a row's context menu offers
 * track info, sharing and ringtone setting.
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

public class Audio606525 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Resolved once in onCreate through AppUtils.getAppNameResId; the share actions use it to fall
	 * back to the app's name when a track gives no text.
	 */
	int appNameIndex = -1;

	/**
	 * Holds 1 for ringtone, 2 for notification sound, 3 for alarm sound, or -1 when nothing is
	 * pending. Together with pendingTrackIndex it carries one request across the permission
	 * dialog, the system settings screen and their result callbacks. Each exit path, whether
	 * granted, denied or cancelled, resets both fields to -1.
	 */
	private int storageRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of
	 * this one toast instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Both colors start equal and are replaced by applyThemeColors. The active color paints
	 * enabled controls; the inactive color paints the shuffle and repeat indicators while their
	 * mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBinding is set before bindService
	 * so a second onStart does not bind again while the connection is still pending. onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Mirrors the text last given to setTrackTitle, even when no view was found. It is saved in
	 * the instance bundle, and other code compares it with the no_track string to decide whether a
	 * title may be overwritten.
	 */
	private String statusText;
	private AudioService audioService;
	private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_GETTING_TRACK_ITEM = "GettingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * Used as the expander path both when onCreate builds the playlist from resources and when
	 * expandPlaylist asks the manager to build it.
	 */
	private static final String PLAYLIST_RESOURCE_ID = "Audio606525/playlist_1045840_715513_606525";

	/**
	 * The file name that the playlist manager loads from and saves to for this activity.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio606525_playlist.json";
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * The trackInfo fields hold what the track info dialog shows. They go into the instance bundle
	 * so the dialog can be refilled after the activity is recreated, and trackInfoScrollY restores
	 * the dialog's scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Inflated once by onCreateDialog; updateTrackInfoViews and onSaveInstanceState look up its
	 * children.
	 */
	View trackInfoView;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;


	/**
	 * IDs for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog switch on.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;


	/**
	 * Set only while refreshNeeded keeps the refresh item in the menu. While it is null, a request
	 * for refresh progress is remembered in startProgressWhenReady and applied once the menu
	 * exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Saved in the bundle, so progress requested before the options menu was created is still
	 * shown after recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	// Playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding playlistLoader;
	/**
	 * True only for a fresh launch that did not come from the notification. Whichever of
	 * playerConnection or refreshPlaylistAdapter first sees both a playlist and a service consumes
	 * it.
	 */
	private boolean autoPlayPending;

	// UI controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Cache handling
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * At most one sync task is kept: syncCache cancels the previous one before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	// Main buttons and indicators
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the constructing thread's looper, which is the main thread for an activity, so
	 * runnables posted to it may touch views.
	 */
	private final android.os.Handler handler = new android.os.Handler();

	// Auto-play
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, read only when there is no saved state,
	 * so a recreated activity does not replay it; -1 means none.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The running fetch for the track info dialog and the item it is for. pendingTrackItem also
	 * goes into the bundle, so a fetch that was under way is started again after recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;

	// Track info is not fetched again for this uri
	volatile String lastBadHtml;

	/**
	 * Records the request first, because the permission result and the rationale dialog come back
	 * later through callbacks that read only the fields. If the storage permission is already
	 * granted, the ringtone is set at once and the state cleared. Otherwise the request ends up in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		storageRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a yes/no dialog runs first and only "yes"
			// leads to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter, since this runs after
								// requestStoragePermission has returned; both hold the same code.
								ActivityCompat.requestPermissions(Audio606525.this, new String[]{WRITE_EXTERNAL_STORAGE}, storageRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending request so that no later result can
								// act on it.
								storageRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						storageRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The request code picks the ringtone type, for example 2 gives TYPE_NOTIFICATION; any
			// other code sets nothing and only clears the pending state.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			storageRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Yes and no share one listener, which tells them apart by the button constant passed to
	 * onClick.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Codes 1 to 3 match those passed to requestStoragePermission. An empty grantResults, as with
	 * a request that was interrupted, or a denial sets nothing. The pending state is cleared for
	 * every code, including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)   {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)   {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)   {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;

            default:
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        storageRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Returns true when no TelephonyManager is available; false only when the reported phone type
	 * is PHONE_TYPE_NONE, as on a device without a phone radio.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	/**
	 * Asks the user to open the system write-settings screen for this app. The screen is started
	 * with request code 50, which onActivityResult checks so it can go on to the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		storageRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen takes a package: uri naming the app whose permission
						// is being changed.
						Uri uri = Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline");
						intent.setData(uri);
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						storageRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				storageRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}


	/**
	 * Starts the manager's LOAD action for the saved playlist file with the given age limit. The
	 * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.action.LOAD", null, this, Audio606525_PlaylistManager.class);
		managerIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		managerIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}


	/**
	 * Fills the trackInfo fields and shows the info dialog in place of the progress dialog. All UI
	 * work is posted to the handler, so the thread of the caller does not matter.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		clearTrackInfoTask();

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					String stationInfo = "";
					// Both null and the StreamInfo.empty() instance mean no station data; in that
					// case only the item title is shown and the station section stays empty.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the item title, two line
						// separators, then the song; for example "Station" and "Song" give
						// "Station", a blank line, then "Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

						StringBuilder builder = new StringBuilder();
						// A nonzero status reads as online; the listener counts and bitrate
						// follow, one per line.
						builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						
						stationInfo = builder.toString();
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are blanked so that values from an earlier track
					// cannot show; updateTrackInfoViews hides every empty section.
					trackInfoShoutcast = stationInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDialog();

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	/**
	 * True only for a non-null uri that differs from lastBadHtml, so a stream already recorded
	 * there is not fetched again.
	 */
	private boolean isNewTrackInfo(String info) {
		return info != null && !info.equals(lastBadHtml);
	}

	/**
	 * Ends the track info retrieval: nothing is fetched or pending any more.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The next track info dialog opens at the top of its text.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}




	/**
	 * Builds the share text for a track. With a title, any of artist, album and year are appended
	 * in parentheses, comma-separated, followed by a space and the uri when the item has a
	 * shareable one. For example, title "Intro", artist "A", year "2001" and no album give "Intro
	 * (A, 2001)". Without a title, the uri is used alone. Every result, including the empty one
	 * for a null item, passes through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			String baseText = item.title;
			if (baseText == null || baseText.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					baseText = item.uri;
				} else {
					baseText = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(baseText);
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					baseText = builder.toString();
				}
				if (item.hasShareableUri()) {
					if (baseText.length() > 0) {
						baseText += " ";
					}
					baseText += item.uri;
				}
			}
			message = baseText;
		}

		return getString(R.string.listening_to, message);
	}

	
	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts, so the manager finds it when it handles the action.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.action.SAVE", null, this, Audio606525_PlaylistManager.class);
		managerIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		Audio606525_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}
	
	
	/**
	 * SHUFFLE only recolors, keeping whatever drawable is set; SEQUENTIAL and any other mode reset
	 * the drawable and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, the service's playlist, the indicator and the
	 * "PLAYLIST_MODE" preference that getShuffleMode reads back. A toast appears only for a
	 * non-empty message, so the menu paths, which pass null, stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
			// changes the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled on its own unless it is this playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK both use the active color but differ in drawable; OFF and any other
	 * mode use the plain repeat drawable in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told through setRepeatMode, while the activity's playlist gets the field
	 * directly. The mode is stored under "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio606525_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	

	/**
	 * The parent activity class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Delegates to the static checker shared by all instances.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	
	/**
	 * Code 50 is the result of the write-settings screen opened by requestWriteSettingsPermission.
	 * If the permission is now held and a request is still pending, the flow continues with the
	 * storage permission step. Otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (storageRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(storageRequestCode, pendingTrackIndex);
				}
			} else {
				storageRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}



	/**
	 * A background of -1 means no color was found, and the controls bar keeps its own. The text
	 * color goes to applyThemeColors, where -1 means the colors are taken from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}



	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing.
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	
	/**
	 * Sets up views, restores saved state, reads the auto-play extras, and either starts loading
	 * the playlist through the manager or builds it from resources. The services are not bound
	 * here; onStart does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio606525_activity_title);
		
		// Set layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Init play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Init pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Init prev button
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Init next button
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Init shuffle indicator button
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Init repeat indicator button
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view, since it is used without a null check; the
		// adapter is attached later by refreshPlaylistAdapter once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameIndex == -1) {
			appNameIndex = AppUtils.getAppNameResId(this);
		}

		// Restore state
		boolean wasShowingTrackInfo = false;
		// A saved pendingTrackItem means an info fetch was under way; that counts as showing track
		// info when the load age limit is chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_ITEM);
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			// The saved status text is put back on the title view at once, so an error or title
			// survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
		}
		
		// Save any auto-play intent param
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// The extra is honoured only on first creation; after recreation autoPlayTrack stays
			// -1.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification must not start playback by itself.
		autoPlayPending = savedInstanceState == null && !fromNotification;


		// If the playlist manager is currently loading the playlist for this activity,
		// there is nothing to set up here but the refresh state.
		if (!Audio606525_PlaylistManager.isLoading(this)) {
			// See if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio606525_track_types, R.array.Audio606525_track_files);
			if (playlistExpandable) {
				// The playlist is expandable, so load the saved one. It is loaded without
				// an age limit while track info is being shown.
				refreshNeeded = true; 
				boolean noExpiration = showingTrackInfo || wasShowingTrackInfo;
				loadPlaylist(noExpiration ? 0 : 86400000); // 24 hour expiration
			} else {
				// The playlist is not expandable. Build it from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_RESOURCE_ID;
				expander = expander.fromResources(this, R.array.Audio606525_track_files, R.array.Audio606525_track_titles, R.array.Audio606525_track_descriptions, R.array.Audio606525_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// Refresh the UI
				refreshPlaylistAdapter();
			}
		} else {
			// The playlist manager is currently loading/creating/saving this activity's playlist.
			if (savedInstanceState == null) {
				// We do not want to try to load, so check if the playlist is expandable instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio606525_track_types, R.array.Audio606525_track_files);
				// Only a fresh launch decides refreshNeeded here; after recreation the saved value
				// is kept.
				refreshNeeded = playlistExpandable;
			}
			// Make sure the progress indicator is visible if the playlist manager
			// is creating the current activity's playlist.
			if (Audio606525_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		
		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
		
		// Until the toolbar swatch arrives, colors come from the toolbar theme.
		applyThemeColors(-1);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Retries the content ad in the same layout once the base class reports a delayed ad load.
		AdManager.loadContentAd(this, layout);
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return result;
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone is only set on a device with
	 * telephony. The first failing check shows a toast. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type, and reports back through broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Unsupported stream type
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
							ringtoneServiceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneServiceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneServiceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneServiceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Binds the player and cache services together, guarded by the bind flags. Each receiver is
	 * registered once and stays registered until onStop unregisters it and sets it to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, Audio606525.this, AudioService.class);
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		
		// Runs before the service connects, so the controls first show the idle state;
		// onServiceConnected calls it again.
		updatePlayerUi();
	}



	/**
	 * When preferences exist, the stored name is parsed, with OFF as default; a stored name that
	 * is not a RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}


	/**
	 * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}



	/**
	 * Stopping the blink always leaves the current time visible, whatever phase the blink was in.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible, so a paused player shows a
	 * blinking position.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				View target = timeBlinkVisible ? currentTimeView : currentTimeView;
				int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
				target.setVisibility(visibility);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The legacy cache is imported before this activity's own cache file is selected.
			// setCacheFilename comes second so it is the file in use afterwards.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCacheFilename("Audio606525_cache.dat");
			// With the cache service now present, the sync task can bring the playlist's cache
			// states up to date.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
		
	/**
	 * On connect the UI is refreshed, the time blinks if this playlist is paused, the two
	 * playlists are reconciled, any pending auto-play runs, and the indicators are set from
	 * preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// When the service already holds a non-empty playlist that is the same as this one,
			// the activity adopts the service's instance so both share one current index and
			// playback state. Otherwise the activity's playlist is handed to the service.
			if (playlist != null && audioService != null) {
				Playlist existing = audioService.getPlaylist();
				if (existing != null && existing.size() != 0) {
					boolean playlistsMatch = playlist.isSamePlaylist(existing);
					if (playlistsMatch) {
						playlist = existing;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existing);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// auto play
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A requested track index wins over the plain auto-play flag. Both are consumed
				// whether or not playback starts, so a later reconnect does not try again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};


	/**
	 * Uses a named preferences file, so shuffle and repeat are shared by any code opening the same
	 * name. The list position, by contrast, goes to getPreferences, which is private to this
	 * activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks the seek bar up again on each call because onStop drops it. When the service plays
	 * this playlist, the bar, times and title follow the service; otherwise everything is reset to
	 * zero, no_track and the play button.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service when the view has not been cached,
					// no status exists, or the status is no_track. This keeps an error message in
					// place, and playTrack nulls the view to force a new title.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The service reports -1 when it has no position; the bar then sits at 0 and
					// the text reads "0:00".
					int position = audioService.getCurrentPosition();
					String timeText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					int total = audioService.getDuration();
					timeText = "0:00";
					if (total != -1) {
						timeText = TimeFormatter.format(total);
					}
					setTotalTimeText(timeText);
					// Progress polling starts only while playing, one second later, and
					// progressUpdater then reschedules itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. A drag seeks the service only while it
				// plays this playlist, but the time text follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False whenever there is no service or no playlist; what counts as the same playlist is
	 * decided by Playlist.isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	
	/**
	 * Polls the service once a second. It stops rescheduling once the player is not playing, the
	 * service is gone, or onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means no position is available.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}			
		
	/**
	 * Moves the playlist's current index first, so the service receives a playlist already
	 * pointing at the track. Nothing is started without an adapter item and a service. The title
	 * view is dropped so the next updatePlayerUi fetches a fresh title. If the service is not
	 * bound, it is bound with the same play intent and the UI update is left to
	 * onServiceConnected.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem clickedItem = adapter != null ? (AudioItem)adapter.getItem(track) : null;

		if (clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", track);
			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}



	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes the playlist's current index, or track 0 when there is no
					// playlist.
					int index = playlist == null ? 0 : playlist.getCurrentIndex();
					resumeIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
					resumeIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
					startService(resumeIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it handles previous itself. Otherwise only
				// the playlist's current index moves and the list is redrawn; nothing starts
				// playing.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next mirrors previous, advancing with the MANUAL reason when the service is not
				// on this playlist.
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and toasts the new state.
				Playlist.ShuffleMode newMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, getString(newMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on));
				
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				String message = null;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (mode) {
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
				}
				setRepeatMode(newMode, message);
			}
		}
	}

	/**
	 * Builds a playlist from the expander settings alone and hands it to the manager through the
	 * static setCurrentPlaylist. It then asks the manager to expand it from the four track arrays
	 * and save the result to the playlist file. Refresh progress stays visible until a
	 * PLAYLIST_EXPANDED or ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		String uniqueId = PLAYLIST_RESOURCE_ID;
		Intent expandIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606525_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = uniqueId;
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist source = expander.build();
		Audio606525_PlaylistManager.setCurrentPlaylist(source);

		expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606525_track_files);
		expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606525_track_titles);
		expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606525_track_descriptions);
		expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606525_track_types);
		expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}


	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here.
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	// Hands a newly loaded playlist to the service, carrying over the current track.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. If the service holds a playlist
		// that is neither equal to the activity's nor the same as the new one, the method returns
		// and the service keeps its own playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist existing = audioService.getPlaylist();
			if (existing != null) {
				Playlist.validate();
				if (!existing.isEqualTo(playlist)) {
					if (!existing.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Prefer the service playlist's own index, but only while the new playlist's
					// item there is the item the service is playing. Otherwise look the playing
					// item up in the new playlist, first as the same item, then by uri.
					int currentIndex = existing.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Use the index of the item the service is playing instead.
						AudioItem itemPlaying = audioService.getCurrentItem();
						if (itemPlaying != null) {
							currentIndex = newPlaylist.indexOf(itemPlaying);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(itemPlaying.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state, so the list shows the
				// right state for the current row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Handles the manager's broadcasts. A loaded or expanded playlist replaces the activity's, a
	 * failed load triggers an expansion, and an expansion error ends the progress display. No
	 * branch matches PLAYLIST_SAVED, so it needs no handling.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Load the playlist
				boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio606525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// We have a playlist. Assign it.
					playlist = loadedPlaylist;
					// Modes from preferences override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();

					// When the service was on the old playlist, it gets the loaded one even if
					// attachPlaylistToService returned early.
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// A paused player makes the current time blink.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
				return;
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, a fresh one is expanded from the resources.
				expandPlaylist();
				return;
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio606525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when the manager handed over no playlist.
				hideRefreshProgress();
				return;
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606525.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					// Only ERROR_EXPANDING ends the progress display; the save and load errors
					// change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}
	
	
	
	/** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
	private void syncCache() {
		if (cacheTask != null) {
			// Cancelling with interruption lets the old task stop between items, since its loops
			// check isCancelled on each pass.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then starts a
	 * cache sync and scrolls to the row saved by savePlaylistState. Any pending auto-play runs
	 * once a service is bound.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// Create an adapter and supply the data to be displayed.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio606525));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play the requested track if the player is stopped, or paused on another playlist
		if (playlist != null && audioService != null) {
			boolean playlistsMatch;
			if (autoPlayTrack >= 0) {
				playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			}
			// The plain auto-play flag is consumed whenever both a playlist and a service exist,
			// including when a requested track index took its place.
			autoPlayPending = false;
		}


	}



	
	/**
	 * Reconciles each playlist item's cache entry with the files on disk and, when a player is
	 * bound, with what it is playing. It reads the activity's fields from the background thread
	 * and returns a Boolean that tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio606525 activity;
		
		CacheSyncTask() {
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Brings the cache state of each playlist item in line with the files
			// on disk and with what the player is doing.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// When caching is not allowed, every file check below reads as missing. Cached
				// entries then lose their flag and DOWNLOADED entries are reset to NONE.
				boolean cacheAllowed = NetworkState.isCachingAllowed();
				boolean queuedCacheAllowed = NetworkState.isDownloadingAllowed();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so
					// matches finds nothing in this one.
					AudioItem serviceItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Loop through each item in the playlist
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uniqueId = trackItem.uri;
							boolean isServiceAudioItem = trackItem.matches(serviceItem);
							boolean isCached = activity.cacheService.hasItem(uniqueId);
							if (isCached) {
								CacheItem cacheInfo = activity.cacheService.getItem(uniqueId);

								// Entries already flagged as cached only lose the flag when their
								// file is missing.
								if (cacheInfo.cached) {
									// Remove a legacy cache entry whose file does not exist.
									boolean fileExists = cacheAllowed && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 ? new File(activity.cacheService.getPath(cacheInfo.fileName)).exists() : false;
									if (!fileExists) {
										activity.cacheService.setCached(uniqueId, false);
										changed = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									// Mark the item cached if its file exists, otherwise reset it.
									boolean fileExists = cacheAllowed && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 ? new File(activity.cacheService.getPath(cacheInfo.fileName)).exists() : false;
									if (fileExists) {
										activity.cacheService.setCached(uniqueId, true);
									} else {
										activity.cacheService.setStatus(uniqueId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheInfo.state;
								// Queued items start downloading only when downloading is allowed
								// and the item is cacheable and not a live stream.
								if (queuedCacheAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										// Download the track
										activity.cacheService.download(trackItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isServiceAudioItem)) {
									// The track is no longer being played.
									activity.cacheService.setStatus(uniqueId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Reflect the player's state on the item it is playing.
							if (playingThis && isServiceAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uniqueId, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uniqueId, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uniqueId, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Loop through each item in the playlist
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uniqueId = trackItem.uri;
							boolean isCached = activity.cacheService.hasItem(uniqueId);
							if (isCached) {
								CacheItem cacheInfo = activity.cacheService.getItem(uniqueId);

								if (cacheInfo.cached) {
									// Remove a legacy cache entry whose file does not exist.
									boolean fileExists = cacheAllowed && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 ? new File(activity.cacheService.getPath(cacheInfo.fileName)).exists() : false;
									if (!fileExists) {
										activity.cacheService.setCached(uniqueId, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheInfo.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										// Mark the item cached if its file exists, otherwise reset it.
										boolean fileExists = cacheAllowed && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 ? new File(activity.cacheService.getPath(cacheInfo.fileName)).exists() : false;
										if (fileExists) {
											activity.cacheService.setCached(uniqueId, true);
										} else {
											activity.cacheService.setStatus(uniqueId, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task never redraws, so only the latest sync updates the list.
			if (!isCancelled() && changed) {
				// Notify the list that it needs to re-draw the items.
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = (RecyclerView.Adapter)activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * statusText is updated even when no view is found, so the text still reaches the saved state.
	 * The view is looked up lazily, and playTrack and onStop clear it to force a new lookup.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}


	/**
	 * Looked up on first use and kept until the activity goes away.
	 */
	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}



	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
	 * cancels the sync task, unbinds both services, unregisters the three receivers and drops
	 * cached views. Each receiver is set to null so onStart registers it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio606525_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}



		if (serviceBound) {
			unbindService(playerConnection);
			// serviceBinding is cleared too, so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropped so the next updatePlayerUi and setTrackTitle look the views up in the current
		// layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	
	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_ITEM, pendingTrackItem);
		}
		outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_KEY_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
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
	 * Marks a configuration change in progress; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Yields "audio_event".
	 */
	static private String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}



	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or missing title shows the track_has_no_title string.
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown only for non-empty text and are
			// GONE otherwise; the same pattern repeats for album, year, station info and
			// description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			View headingView = trackInfoView.findViewById(R.id.year_heading);
			View lineView = trackInfoView.findViewById(R.id.year_line);
			TextView infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoView != null) {
					infoView.setText(trackInfoYear);
					infoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoView != null) {
					infoView.setText(trackInfoShoutcast);
					infoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoView != null) {
					infoView.setText(trackInfoDescription);
					infoView.setVisibility(View.VISIBLE);

					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView finalScrollView = scrollView;
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling earlier would be limited by the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								finalScrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Managed dialogs are prepared on each showDialog and again when the activity restores them
	 * after recreation. Preparing the progress dialog is what starts the fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}
				break;
				
			case DIALOG_GETTING_INFO:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams fetch station metadata unless their uri is the one stored in
					// lastBadHtml; in that case the dialog opens at once with no station data.
					if (trackItem.type.isLiveStream()) {
						// Stream metadata is only fetched if this stream has not failed before.
						if (isNewTrackInfo(trackItem.uri)) {
							pendingTrackItem = trackItem;
							MetadataTask.DownloadCallback streamListener = new Audio606525DownloadListener(this, trackItem);
							MetadataTask task = new MetadataTask(streamListener);
							this.trackInfoTask = task;
							task.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, StreamInfo.empty());
						}
					} else {
						// Other tracks are read from the app's assets when the item is an asset,
						// and through RemoteInfoTask from the uri otherwise. The listener reports
						// the result.
						pendingTrackItem = trackItem;
						TrackInfoListener trackListener = new Audio606525TrackInfoListener(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackListener);
							trackInfoTask = assetTask;
							try {
								String filename = trackItem.uri;
								String filePath = playlist != null ? playlist.folder : null;
								// A playlist folder is prefixed, so folder "audio" and uri "a.mp3"
								// open "audio/a.mp3".
								if (filePath != null && !"".equals(filePath)) {
									filename = filePath + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// Asset does not exist
								e.printStackTrace();
								// A missing asset clears the fetch and posts a task that shows the
								// dialog without fetched info.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio606525ShowTrackInfoTask(this, trackItem));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With nothing pending, the progress dialog is removed instead of waiting, with a
					// toast that no info could be got.
					if (handler != null) {
						handler.post(new Audio606525ErrorTask(this));
					}
				}
				break;
		}
	}
	
	/**
	 * The info dialog's view is inflated here and kept in trackInfoView; OK or cancel clears
	 * showingTrackInfo so preparing again leaves the views alone.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog creates and prepares a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshPlaylistAdapter can scroll back to
		// it.
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row under "listIndex" in this activity's own preferences,
	 * with the playlist's playback state and current track beside it.
	 */
	private void savePlaylistState() {
		// Remember the first visible row and the playlist state.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No row is fully visible, for example in an empty list, so row 0 is stored.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	
	/**
	 * Returning from the background re-expands a playlist the manager last expanded, or reloads
	 * one it last saved, with the 24-hour age limit; other statuses trigger nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Expand again if the playlist was last expanded, or reload it if it was saved.
			AdManager.refresh();
			PlaylistStatus status = Audio606525_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}	


	/**
	 * With textColor -1, the active color comes from the toolbar theme's icon color and stays
	 * unchanged when no theme is set. The inactive color is the theme's disabled variant of the
	 * active color, or the active color itself without a theme.
	 */
	private void applyThemeColors(int textColor) {
		// A text color of -1 means the colors come from the toolbar theme.
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}


		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// The shuffle and repeat indicators start in the inactive color; updateShuffleIcon and
			// updateRepeatIcon recolor them for the current modes.
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}



	/**
	 * The share item is pinned to the toolbar, or removed when sharing is disabled. The refresh
	 * item is kept only for expandable playlists. Progress that was requested before the menu
	 * existed is shown now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareIconEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Expanding the refresh item's action view shows the progress. Without the item, the request
	 * is kept in startProgressWhenReady until onCreateOptionsMenu can apply it.
	 */
	private void showRefreshProgress() {
		boolean waitForActionItem = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waitForActionItem = false;
		}
		startProgressWhenReady = waitForActionItem;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops a menu created later from showing progress again.
		startProgressWhenReady = false;
	}
	
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes from preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int check = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = submenu.findItem(check);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int check = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						check = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						check = R.id.repeat_mode_single;
						break;
				}
				repeatItem = submenu.findItem(check);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before re-expanding, so the list returns to the same
				// row afterwards.
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the item is also passed on to super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// The repeat entries act only when a playlist exists; otherwise the item falls
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Shares the service's now-playing text plus its shareable uri while a track is
				// prepared. Otherwise it shares the description of the playlist's current item.
				// When both give nothing, it falls back to a line naming the app.
				String contents = "";
				// Share what is playing, or else the selected track
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						contents = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (contents.length() > 0) {
							contents += " ";
						}
						contents += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selected = playlist.getCurrentItem();
					contents = describeTrack(selected);
				}

				if (contents.length() == 0) {
					contents = getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex));
				}
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				
				share.putExtra(Intent.EXTRA_TEXT, contents);
				startActivity(share);
				
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}
		
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}




	
	/**
	 * Each entry's item id is the playlist position and its group id picks the action. Group 6 is
	 * track info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm sound and 4
	 * share. Invalid positions get an empty menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int playlistIndex = item.getItemId();
		// An id of -1 carries no playlist position and is passed to super.
		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		
		switch (groupId) {
			// Ringtone, notification and alarm follow one chain: the write-settings permission
			// first, then storage permission, then setRingtone.
			case 1: // Ringtone selected
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, playlistIndex);
					} else {
						requestWriteSettingsPermission(1, playlistIndex);
					}
					return true;
				}
				break;
				
			case 2: // Notification selected
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, playlistIndex);
					} else {
						requestWriteSettingsPermission(2, playlistIndex);
					}
					return true;
				}
				break;
				
			case 3: // Alarm selected
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, playlistIndex);
					} else {
						requestWriteSettingsPermission(3, playlistIndex);
					}
					return true;
				}
				break;
				
			case 4: // Share selected

				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(playlistIndex);
						if (selected == null) {
							Toast.makeText(Audio606525.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							String description = describeTrack(selected);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
					} else {
						Toast.makeText(Audio606525.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Recording the item and then showing the progress dialog starts the fetch through
			// onPrepareDialog.
			case 6: // Get track info
				if (playlist != null) {
					AudioItem selected = playlist.getItem(playlistIndex);
					if (selected != null) {
						selected.type.isLiveStream();
						pendingTrackItem = selected;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
				
			// Builds a pending intent that plays this index of this playlist and carries a load
			// intent for the saved playlist. The cache service runs it after downloading the
			// track, called directly when bound and by a DOWNLOAD intent otherwise.
			// RequestCodes.next gives each pending intent its own request code, so they are not
			// merged with earlier ones.
			case 11: // Cache and play the track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Create an intent to start playing the cached track.
						int requestCode = RequestCodes.next();

						Playlist selected = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
						if (selected != null) {
							playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", selected.id);
						}
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606525_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
						}
						Intent loadIntent = Audio606525_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending != null) {
							if (cacheService != null) {
								// Have the cache service fetch and then play the track.
								cacheService.download(selectedItem.uri, false, true, pending);
							} else {
								// Queue the download through an intent to the cache service.
								Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", pending);
								startService(serviceIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Downloads without playing, only for cacheable tracks that are not live streams.
			case 12: // Download the track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
						} else {
							// Queue the download through an intent to the cache service.
							Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Needs a bound cache service; without one nothing is cancelled.
			case 13: // Clear cache
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15: // Play selected track
				playTrack(playlistIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause track
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(playlistIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17: // Stop track
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(playlistIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			// When this row is playing, the player seeks to 0 and the stored position is reset.
			// Otherwise only the stored position is reset, and the list is redrawn only if
			// something was rewound.
			case 18: // Rewind track to the start
			{
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(playlistIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(playlistIndex), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(playlistIndex), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache service, or by a DELETE intent when it is not bound.
			case 19: // Delete cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.delete(selectedItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out, such as a disabled menu type or a missing item, still report the
		// selection as handled.
		return true;
	}

	/**
	 * Turns player broadcasts into UI updates. Everything is ignored while the service is absent
	 * or playing another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Events from the player only apply while it plays this playlist.
				return;
			}
			
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
				// The current state of playback
				String stateKey = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
				switch (state) {
					// Preparing already shows the pause button and resets the time, before audio
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String timeText = "0:00";
						setCurrentTimeText(timeText);
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stopped player blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full refresh also restarts progress polling, which stops whenever
						// playback is not running.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Every state change redraws the list so rows reflect the new state.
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
				String title = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				// A stopped player clears the title unless it already shows no track.
				if (title == null || title.length() == 0) {
					// An empty or missing text becomes the no_track string.
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
				
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPlay = !isPlaying || !isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setVisibility(showingPlay ? View.VISIBLE : View.GONE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showingPlay ? View.GONE : View.VISIBLE);
		}
	}

}
