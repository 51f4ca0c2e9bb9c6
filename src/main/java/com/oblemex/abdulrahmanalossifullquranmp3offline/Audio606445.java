/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, while
 * an AudioCacheService tracks downloaded copies of the tracks. onCreate builds the playlist
 * directly from APK resource arrays or, when those arrays are expandable, asks
 * Audio606445_PlaylistManager to load or expand it. The manager's results return as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new Playlist, merges it with the
 * service's copy and refreshes the RecyclerView adapter. onStart binds both services and registers
 * the receivers, and onStop undoes each of these after saving the playlist and cancelling the
 * cache sync task. AudioServiceReceiver and progressRunnable keep the seek bar, time labels, title
 * and play/pause buttons in step with the service while it plays this same playlist, and
 * CacheSyncTask reconciles each track's cache entry with the files on disk and with the service's
 * current track.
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
 * Acts as its own click listener for the transport and mode buttons, and as the PlaylistAdapter's
 * row-click and context-menu listener; refreshPlaylistAdapter passes this instance into the
 * adapter for those roles.
 */
public class Audio606445 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
								PlaylistAdapter.ContextMenuListener {

	// Constants
	private static final String KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Each KEY_ constant, like the one above, names one entry of the instance-state Bundle:
	 * onSaveInstanceState writes it and onCreate reads it back, so a key changed on only one side
	 * loses that value after recreation.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles the playback broadcasts that onStart registers with the local broadcast manager;
		 * onStop unregisters the receiver, so these screen updates happen only while the activity
		 * is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the bound service holds a playlist that
			// isSamePlaylist with this screen's, so playback started from another list never moves
			// this seek bar or title.
			final String action = intent.getAction();

			// Check if this is the current playlist
			if (!Audio606445.this.isPlayingThisPlaylist())	{
				return;
			}

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {

				final String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or is not the exact name of a
				// PlaybackState constant, so the service must send the constant's name unchanged.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				case Preparing:
					{
						// Preparing shows the service's now-playing text, switches to the pause
						// button, starts the time blink and resets progress, since the new track
						// has no position yet.
						if (Audio606445.this.audioService != null)	{
							Audio606445.this.setTrackTitle(Audio606445.this.audioService.getNowPlayingText());
						}

						Audio606445.this.updatePlayPauseButtons(true);
						Audio606445.this.startProgressBlink();

						if (Audio606445.this.seekBar != null) {
							Audio606445.this.seekBar.setProgress(0);
						}

						// Current time/total time
						Audio606445.this.setCurrentTimeText("0:00");
					}
					break;
				case Stopped:
					{
						// Stopped resets the bar to zero and shows the play button; the title is
						// blanked only when it shows something other than the no-track text, so an
						// idle screen keeps that message.
						Audio606445.this.resetSeekBar();

						Audio606445.this.updatePlayPauseButtons(false);
						Audio606445.this.startProgressBlink();

						if (Audio606445.this.statusText != null
								&& !Audio606445.this.statusText.equals(Audio606445.this.getString(R.string.no_track))) {
							Audio606445.this.setTrackTitle("");
						}
					}
					break;
				case Playing:
					{
						// Playing lets updatePlaybackUi set the bar maximum, position, title and
						// times from the service and schedule progressRunnable, then shows the
						// pause button.
						Audio606445.this.updatePlaybackUi();
						Audio606445.this.updatePlayPauseButtons(true);
						Audio606445.this.startProgressBlink();
					}
					break;
				case Paused:
					{
						// Paused shows the play button and halts the blink timer instead of
						// starting it, as the other states do.
						Audio606445.this.updatePlayPauseButtons(false);
						if (Audio606445.this.progressBlinker != null) {
							Audio606445.this.progressBlinker.stop();
						}
					}
					break;
				default:
					break;
				}

				// Update the row that's playing
				final RecyclerView.Adapter adapter = Audio606445.this.recyclerView.getAdapter();
				// Rows are redrawn after every state change, including states that fall to
				// default, so the list can reflect the new playback state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {

				if (Audio606445.this.seekBar != null) {
					// The position defaults to 0 when absent; it is in the same unit as the bar,
					// whose maximum updatePlaybackUi takes from getDuration, and the same number
					// is formatted for the current-time label.
					final int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);

					// Update the seekbar
					Audio606445.this.seekBar.setProgress(position);

					final String timeString = TimeFormatter.format(position);
					Audio606445.this.setCurrentTimeText(timeString);
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				// A null or empty text falls back to the no-track string, which other title checks
				// use as the marker for an idle screen.
				if (title == null || title.length() == 0) {
					title = Audio606445.this.getString(R.string.no_track);
				}
				else {
					// A stopped service with a status already shown clears the title
					if (Audio606445.this.audioService != null
							&& Audio606445.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio606445.this.statusText != null
							&& !Audio606445.this.statusText.equals(Audio606445.this.getString(R.string.no_track))) {
						// Clear the title out
						title = "";
					}
				}

				Audio606445.this.setTrackTitle(title);
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				// Only a non-null message replaces the title; because setTrackTitle also stores it
				// in statusText, the message stays until a later title or state change overwrites
				// it.
				if (errorMessage != null) {
					Audio606445.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's load, expand, save and error results; onStart registers it
	 * and onStop unregisters it, so a result broadcast while the activity is stopped does not
	 * reach this receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before this.playlist is replaced, so it compares the service against
				// the list shown until now; a service with no playlist at all also counts, so it
				// is handed the new list below.
				boolean isPlayingThisPlaylist =	Audio606445.this.audioService != null
					&& (Audio606445.this.audioService.getPlaylist() == null
						|| Audio606445.this.audioService.getPlaylist().isSamePlaylist(Audio606445.this.playlist));

				// Get the status of the current repeat and shuffle mode
				final Playlist.RepeatMode repeatMode = Audio606445.this.getRepeatMode();
				// Repeat and shuffle come from the saved preferences and override the modes the
				// loaded list carried, so the user's last choice survives a reload.
				final Playlist.ShuffleMode shuffleMode = Audio606445.this.getShuffleMode();

				// The manager hands its result over through a static holder rather than the
				// Intent; a null result leaves the current playlist and the screen untouched.
				Playlist newPlaylist = Audio606445_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio606445.this.playlist = newPlaylist;
					Audio606445.this.playlist.repeatMode = repeatMode;
					Audio606445.this.playlist.shuffleMode = shuffleMode;

					// If the audio service also has a playlist, combine the original playlist
					// into the current playlist
					Audio606445.this.mergeStored(Audio606445.this.playlist);

					// Refresh the adapter
					Audio606445.this.refreshPlaylistAdapter();
					Audio606445.this.updateShuffleIndicator(Audio606445.this.getShuffleMode());
					Audio606445.this.updateRepeatIndicator(Audio606445.this.getRepeatMode());

					// A loaded list is written back at once with the merged index and modes; the
					// expanded branch below skips this because expandPlaylist asks the manager to
					// save after expanding.
					Audio606445.this.savePlaylistFile();

					if (isPlayingThisPlaylist) {
						// Only when the service was on this list, or had none, does it receive the
						// new object, and its startPosition is reset to 0 as at the other points
						// where a playlist is handed over.
						Audio606445.this.audioService.setPlaylist(Audio606445.this.playlist);
						Audio606445.this.audioService.startPosition = 0;
					}

					// Update the playback UI to make sure the status text is still valid
					Audio606445.this.updatePlaybackUi();
					// A paused track of this list must not blink its time, so a blink timer left
					// running from an earlier state is stopped here, as onServiceConnected also
					// does.
					if (Audio606445.this.audioService != null && Audio606445.this.isPlayingThisPlaylist()
							&& Audio606445.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio606445.this.progressBlinker != null) {
							Audio606445.this.progressBlinker.stop();
						}
					}
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If we didn't load cached resources, load up the new playlist resources
				Audio606445.this.expandPlaylist();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same ordering as the load branch: the comparison with the service happens before
				// the expanded list replaces this.playlist.
				boolean isPlayingThisPlaylist =	Audio606445.this.audioService != null
					&& (Audio606445.this.audioService.getPlaylist() == null
						|| Audio606445.this.audioService.getPlaylist().isSamePlaylist(Audio606445.this.playlist));

				final Playlist.RepeatMode repeatMode = Audio606445.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio606445.this.getShuffleMode();

				final Playlist newPlaylist = Audio606445_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio606445.this.playlist = newPlaylist;
					Audio606445.this.playlist.repeatMode = repeatMode;
					Audio606445.this.playlist.shuffleMode = shuffleMode;

					// If the audio service also has a playlist, combine the original playlist
					// into the current playlist
					Audio606445.this.mergeStored(Audio606445.this.playlist);

					// Refresh the adapter
					Audio606445.this.refreshPlaylistAdapter();
					Audio606445.this.updateShuffleIndicator(Audio606445.this.getShuffleMode());
					Audio606445.this.updateRepeatIndicator(Audio606445.this.getRepeatMode());

					if (isPlayingThisPlaylist) {
						Audio606445.this.audioService.setPlaylist(Audio606445.this.playlist);
						Audio606445.this.audioService.startPosition = 0;
					}
				}

				// The refresh action is collapsed whether or not a list came back, ending the
				// progress shown since expandPlaylist started the expansion.
				Audio606445.this.hideRefreshAction();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The error status arrives as the enum constant's name, and valueOf throws if it
				// names no PlaylistStatus constant. Only a failed expansion collapses the refresh
				// action, since loading and saving do not expand it.
				final String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					final PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state) {
					case ERROR_EXPANDING:
						Audio606445.this.hideRefreshAction();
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
	 * Builds the share text for one item: the title, then album, artist and year in parentheses
	 * joined by commas with empty parts skipped, then a space and the URI when the item says it is
	 * shareable. For title T, album Al, no artist, year Y and a shareable URI u the text is "T
	 * (Al, Y) u". An untitled item uses its URI alone, shareable or not, and a null item gives an
	 * empty description; every result is passed through the listening_to format.
	 */
	private String buildTrackLabel(AudioItem item) {
		String description = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				description = title;
				// The parenthesised part is added only when at least one of album, artist or year
				// is non-empty, so a bare title gets no empty brackets.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;

						if (hasArtist) {
							description += ", " + artist;
						}

						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) {
						description += artist;

						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				// No title!
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return Audio606445.this.getString(R.string.listening_to, description);
	}

	/**
	 * Records the request code and track index first, because the rationale dialog and
	 * onRequestPermissionsResult finish the work later and read them back from pendingRequestCode
	 * and pendingMode. With storage access already granted the ringtone type is applied at once
	 * and the pending pair is cleared; otherwise the system prompt takes over, preceded by a
	 * rationale dialog when the platform asks for one.
	 */
	private void requestStoragePermission(int requestCode, int mode) {
		this.pendingRequestCode = requestCode;
		this.pendingMode = mode;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				this.showConfirmDialog(
					this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Yes asks the system with the stored request code; its answer reaches
							// onRequestPermissionsResult, which takes the track index from
							// pendingMode.
							case DialogInterface.BUTTON_POSITIVE:
								// Show the "Please allow" dialog
								ActivityCompat.requestPermissions(Audio606445.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio606445.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// No, any other button and cancelling all reset both pending
								// values to -1, the marker for no pending request.
								Audio606445.this.pendingRequestCode = -1;
								Audio606445.this.pendingMode = -1;
								break;
							default:
								Audio606445.this.pendingRequestCode = -1;
								Audio606445.this.pendingMode = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio606445.this.pendingRequestCode = -1;
							Audio606445.this.pendingMode = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Play the operation
			switch (requestCode) {
			// The request code doubles as the ringtone kind (1 ringtone, 2 notification, 3 alarm),
			// and mode is the playlist index chosen in the context menu.
			case PERMISSION_REQUEST_AUDIO_RINGTONE:
				Audio606445.this.setRingtoneFromItem(mode, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_AUDIO_NOTIFICATION:
				Audio606445.this.setRingtoneFromItem(mode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_AUDIO_ALARM:
				Audio606445.this.setRingtoneFromItem(mode, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			this.pendingRequestCode = -1;
			this.pendingMode = -1;
		}
	}

	/**
	 * Asks Audio606445_PlaylistManager to read the saved list from the same JSON file that
	 * savePlaylistFile and expandPlaylist write, passing the age limit in milliseconds. The
	 * outcome returns asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAgeMilliSecs) {
		final String FILENAME = "Audio606445_playlist.json";

		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.action.LOAD",
				null, this, Audio606445_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	/**
	 * Fills the dialog fields for one item. Real stream info, meaning anything but the
	 * StreamInfo.empty() instance compared by reference, puts the current song under the item
	 * title after two line separators, so title Station and song S become Station, a blank line,
	 * then S. It also builds a five-part status block of online state, listeners, peak, maximum
	 * and bit rate. Artist, album and year are always emptied, so updateInfoViews hides those
	 * sections.
	 */
	private void fillTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String newline = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}

			// Status info
			this.trackInfoShoutcast = Audio606445.this.getString(streamInfo.status == 0
					? R.string.metadata_status_offline
					: R.string.metadata_status_online) + newline;

			// Current listeners
			this.trackInfoShoutcast += Audio606445.this.getString(R.string.metadata_current_listeners,
					streamInfo.currentListeners,
					streamInfo.uniqueListeners) + newline;

			// Peak listeners
			this.trackInfoShoutcast += Audio606445.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;

			// Max listeners
			this.trackInfoShoutcast += Audio606445.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;

			// Bit rate
			this.trackInfoShoutcast += Audio606445.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else {
			this.trackInfoTitle = item.title;

			this.trackInfoShoutcast = "";
		}

		// Track info
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Takes the fetched stream info, which may be empty, and posts the dialog work to the handler
	 * so it runs on the activity's thread whichever thread calls this. The pending fetch is
	 * cleared first; the posted work then removes the progress dialog, fills the fields, resets
	 * the scroll offset and shows the info dialog, in that order.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.resetInfoState();

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio606445.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio606445.this.fillTrackInfo(item, streamInfo);
					Audio606445.this.prepareInfoDialog();
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// only calls updateInfoViews while it is set.
					Audio606445.this.showingTrackInfo = true;

					// Raise the dialog
					Audio606445.this.showDialog(DIALOG_TRACK_INFO);
					Audio606445.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog without a button goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.yes, onClickListener)
			.setNegativeButton(R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	// Building blocks
	private void updatePlayPauseButtons(boolean isPlayable) {
		// The requested state counts only when the service plays this screen's list; playback of
		// any other list shows the play button here.
		if (isPlayable && Audio606445.this.isPlayingThisPlaylist()) {
			isPlayable = true;
		}
		else {
			isPlayable = false;
		}

		// Buttons are looked up lazily and cached; onStop does not clear these two, unlike
		// titleView and seekBar.
		if (this.playButton == null) {
			this.playButton = (ImageButton)Audio606445.this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			// The two buttons are exclusive: playing hides play and shows pause, and any other
			// state does the reverse.
			if (isPlayable) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)Audio606445.this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayable) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tints the shuffle button from the mode: SEQUENTIAL resets the icon and uses the inactive
	 * color, SHUFFLE keeps the current icon in the active color, and any other mode falls back to
	 * the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both lists before saving it. The service's copy is reshuffled only when
	 * there is no activity list or its order differs from the freshly shuffled one, so a service
	 * list already in that order keeps it; switching to SEQUENTIAL just sets the field. The name
	 * is stored under PLAYLIST_MODE, which getShuffleMode reads back, and a non-empty message is
	 * shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = this.audioService != null
			? this.audioService.getPlaylist()
			: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);

		final SharedPreferences settings = this.getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right afterwards, as from
				// onPrepareOptionsMenu, already sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Icon and tint follow the mode: OFF shows the plain repeat icon in the inactive color,
	 * ONE_TRACK the single-track icon in the active color, and ALL_TRACKS the plain icon in the
	 * active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike setShuffleMode, the service takes the mode through its own setter rather than a field
	 * on its playlist; the value is stored under REPEAT_MODE for getRepeatMode and
	 * onPrepareOptionsMenu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);

		final SharedPreferences settings = this.getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it
	 * to avoid fetching stream info again for the URL recorded there. A null URL gives false, so
	 * such an item is shown with empty stream info.
	 */
	private boolean hasNewHtml(final String newHtml) {
		boolean hasNewHtml = false;
		if (newHtml != null) {
			if (!newHtml.equals(this.lastBadHtml)) {
				hasNewHtml = true;
			}
		}
		return hasNewHtml;
	}

	// True if the cached file at the given path exists
	private boolean isCachedFile(String path) {
		// Resolves a cache file name to a path through the cache service and checks that the file
		// exists; no service, or a null or empty name, gives false. CacheSyncTask calls it from
		// its background thread.
		return this.audioCacheService != null
			&& path != null
			&& path.length() > 0
			&& new File(this.audioCacheService.getPath(path)).exists();
	}

	/**
	 * One Toast object is created on first use and then reused, so each new message replaces the
	 * text of the last one instead of stacking separate toasts; null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(Audio606445.this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * This permission is granted on a system settings screen rather than a prompt: Yes opens that
	 * screen for this package, and startActivityForResult brings the user back to onActivityResult
	 * with PERMISSION_REQUEST_ID_WRITE_SETTINGS, which continues with requestStoragePermission
	 * using the pending pair stored here. Any other answer or a cancel clears that pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int mode) {
		this.pendingRequestCode = requestCode;
		this.pendingMode = mode;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
						startActivityForResult(permissionIntent, PERMISSION_REQUEST_ID_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Audio606445.this.pendingRequestCode = -1;
						Audio606445.this.pendingMode = -1;
						break;
					default:
						Audio606445.this.pendingRequestCode = -1;
						Audio606445.this.pendingMode = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Audio606445.this.pendingRequestCode = -1;
					Audio606445.this.pendingMode = -1;
				}
			}
		);
	}

	// Brings the playlist of the audio service in line with the given playlist
	private void mergeStored(Playlist newPlaylist) {
		// Nothing happens without a service or a new list, and a service with no playlist simply
		// receives the new one. A service list that is not isSamePlaylist with the new one makes
		// the method return, leaving the service on it. Otherwise, unless the service list equals
		// this.playlist, the new list's index is pointed at the service's current item: the
		// service's index if that slot holds the same item, else the item's position, else its
		// URI's. Example: service at index 3 whose item sits at 5 in the new list gives
		// setCurrentIndex(5).
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so savePlaybackPosition later
				// stores the state the service is actually in rather than the one the list came
				// with.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * A color of -1 means none was given: the toolbar theme's icon color is used when that theme
	 * attribute resolves, otherwise activeColor keeps its previous value. The inactive color is
	 * derived from the active one through the same theme, or equals it when the theme is missing.
	 * Transport buttons and time texts take the active color, while shuffle and repeat start
	 * inactive until their update methods retint them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeResId));
				this.activeColor = color;
			}
		}
		else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeResId), this.activeColor);
		}

		// Play button
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Title, time, prev button, next button
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators (shuffle, repeat)
		final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	/**
	 * menuItemId is the playlist index, because onCreateContextMenu uses the index as every
	 * entry's item id. Checks run in order: external storage mounted, a playlist present, a valid
	 * index, not a live stream, and a phone radio when the type is the telephone ringtone. The
	 * first failure shows a long toast; only when all pass does SetRingtoneService receive the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int menuItemId, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.isValidIndex(menuItemId)
					? this.playlist.getItem(menuItemId)
					: (AudioItem)null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// We can't set the telephone ringtone on a Wifi-only tablet
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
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
		}
		else {
			Toast.makeText(this,
				this.getString(R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	/**
	 * Selects the position in the list, takes the item from the adapter and, when both it and the
	 * service exist, hands the list to the service and starts it with the track index; otherwise
	 * only the list's current index changes. An unbound connection is bound now and bindRequested
	 * keeps onStart from binding a second time; when already bound the screen is refreshed at
	 * once, otherwise onServiceConnected refreshes it.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem item = adapter != null
			? (AudioItem)adapter.getItem(position)
			: null;

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);

			final Intent playNormalIntent = new Intent(this.audioService.getPlayAction(),
				null, Audio606445.this, this.audioService.getClass());
			playNormalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);

			this.startService(playNormalIntent);

			// Look the title view up again on the next update
			this.titleView = null;

			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(playNormalIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Reloads the content ad into its layout when the base activity reports that delayed ads may
	 * load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio606445.this, (LinearLayout)Audio606445.this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Yields "audio_event": the lowercased type joined to the word event by an underscore.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws, so
	 * callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as
	 * setRingtoneFromItem's callers do.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(resId);
	}

	/**
	 * statusText always mirrors the last title set, even before the view exists; other methods
	 * compare it with the no-track string to tell an idle screen from one showing real text, and
	 * onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String newTitle) {
		this.statusText = newTitle;

		if (this.titleView == null) {
			this.titleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(newTitle);
		}
	}

	/**
	 * Puts a list built for this screen's path and current modes into the manager's static holder,
	 * then asks the manager to fill it from four resource arrays (files, titles, descriptions,
	 * types) and save it to the shared JSON file. The result comes back as PLAYLIST_EXPANDED or
	 * ERROR, and the refresh action shows progress until one of them collapses it.
	 */
	private void expandPlaylist() {
		final String FILENAME = "Audio606445_playlist.json";

		// Send a command to the expander service
		final Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio606445_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio606445/playlist_1045840_715513_606445";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio606445_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606445_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606445_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606445_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606445_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		this.updateRefreshAction();
	}

	/**
	 * Attaches the adapter on the first call and afterwards only swaps its list, then restarts the
	 * cache sync and scrolls to the row saved by savePlaybackPosition. Auto-play runs only with
	 * both a list and a service: an explicit track from the launching intent wins over the default
	 * first track, and either plays only when the service is stopped or paused on another list.
	 * Without a service the flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				this.playlist, R.layout.audio_list_row_audio606445));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.syncCache();

		final SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int listIndex = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused()
							&& !isSamePlaylist)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				// The explicit track is consumed whether or not it played, so a later refresh
				// never starts it again.
				this.autoPlayTrack = -1;
			}
			else {
				// With no explicit track and no pending auto-play the method stops here, before
				// touching autoPlayPending.
				if (!this.autoPlayPending) {
					return;
				}
				final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused()
							&& !isSamePlaylist)) {
					this.playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Starts the CacheSyncTask again, now that the playlist or the cache service has changed.
	 */
	private void syncCache() {
		// An AsyncTask instance runs only once, so each sync cancels the previous task and starts
		// a fresh one; cancel(true) makes the old loop stop at its next isCancelled check, and its
		// result then redraws nothing.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.audio = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from the activity-private
	 * preferences that hold listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPrefs() {
		final String PREF_FILE = "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity";
		return this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * The saved name defaults to OFF, and valueOf throws if the stored text is not a constant
	 * name. The fallback to the list, the service or OFF is reached only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences settings = this.getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			final String repeatModeStr = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}

		if (repeatMode == null) {
			repeatMode = this.playlist != null ? this.playlist.repeatMode
					: (this.audioService != null
						? this.audioService.getRepeatMode()
						: Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences settings = this.getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			final String shuffleModeStr = settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}

		if (shuffleMode == null) {
			shuffleMode = this.playlist != null ? this.playlist.shuffleMode
					: (this.audioService != null
						? this.audioService.getShuffleMode()
						: Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, which
	 * refreshPlaylistAdapter scrolls back to; with a list it also stores the playback state name
	 * and the current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			final SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists, this screen has a list, and that list isSamePlaylist with
	 * the service's; most UI updates and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null
			&& (this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Checks if the app has permission to write to device settings
	 *
	 * @return true if the app has permission; otherwise, false
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0 write-settings access is granted at install time, so the method
		// returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio, so only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to take a telephone ringtone.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The refresh item exists only once onCreateOptionsMenu has run, which can be after onCreate;
	 * until then progressPending records the request and onCreateOptionsMenu calls back here to
	 * expand the item.
	 */
	private void updateRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
		}
		else {
			this.progressPending = true;
		}
	}

	/**
	 * Zeroes the bar and the current-time label, looking the bar up first when onStop has cleared
	 * it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Clears progressPending as well, so a menu created later does not start showing progress
	 * again.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * Looks the seek bar up on every call because onStop drops it. For this playlist the bar is
	 * enabled and, once the service is prepared, gets the duration as maximum, the position, both
	 * time labels (0:00 for -1) and, while playing, a progressRunnable tick one second later.
	 * Otherwise the bar is disabled and zeroed, both times read 0:00, the title shows no-track and
	 * the time starts blinking.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)Audio606445.this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// New title (maybe)
					if (this.titleView == null
							|| this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						// The service's text replaces the title only when no title view is cached
						// or the title is null or no-track; playTrackAt clears titleView so that a
						// newly started track's text passes this check.
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int currentTime = this.audioService.getCurrentPosition();
					String timeString;
					if (currentTime != -1) {
						this.seekBar.setProgress(currentTime);

						// Current time/total time
						timeString = TimeFormatter.format(currentTime);
					}
					else {
						seekBar.setProgress(0);

						// Current time/total time
						timeString = "0:00";
					}

					this.setCurrentTimeText(timeString);

					currentTime = this.audioService.getDuration();
					if (currentTime != -1) {
						timeString = TimeFormatter.format(currentTime);
					}
					else {
						timeString = "0:00";
					}

					this.setTotalTimeText(timeString);

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// A listener is set on each call; only drags by the user act, seeking the service
				// when it plays this list and always moving the time label to the dragged
				// position.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						final AudioService service = Audio606445.this.audioService;
						if (fromUser && service != null) {
							if (isPlayingThisPlaylist()) {
								service.seekTo(progress);
							}
							// Change the time text
							Audio606445.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the play and pause buttons (but only for the visible playlist)
				final boolean isPlaying = this.audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				this.updatePlayPauseButtons(false);

				// Current time/total time
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");

				this.setTrackTitle(this.getString(R.string.no_track));

				this.startProgressBlink();

				// Update the row that's playing
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager reads the list from its static holder, so it is placed there before the SAVE
	 * command starts; the file name matches loadPlaylistFromFile's so the next load finds it.
	 */
	private void savePlaylistFile() {
		final String FILENAME = "Audio606445_playlist.json";

		// Send a command to the playlist manager service
		final Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.action.SAVE",
			null, this, Audio606445_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", FILENAME);
		Audio606445_PlaylistManager.setCurrentPlaylist(Audio606445.this.playlist);
		this.startService(intent);
	}

	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTimeText; otherwise it
	 * starts the timer and makes the time visible so the blinking begins from a shown state.
	 */
	private void startProgressBlink() {
		if (this.progressBlinker != null) {
			if (this.currentTimeView != null) {

				// Start the thread
				this.progressBlinker.start();

				// Make the time visible
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Constants
	private static final int PERMISSION_REQUEST_ID_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog and onCreateDialog; showing DIALOG_GETTING_TRACK_INFO is what
	 * makes onPrepareDialog start a fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Permission request codes; the same values travel through pendingRequestCode and select the
	 * ringtone type, while the write-settings code 50 stays distinct so onActivityResult can pick
	 * out its own result.
	 */
	private static final int PERMISSION_REQUEST_AUDIO_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_AUDIO_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_AUDIO_ALARM = 3;

	/**
	 * Context menu group ids: the group selects the action and the item id carries the playlist
	 * index, which onContextItemSelected reads back.
	 */
	private static final int MENU_GROUP_AUDIO_RINGTONE = 1;
	private static final int MENU_GROUP_AUDIO_NOTIFICATION = 2;
	private static final int MENU_GROUP_AUDIO_ALARM = 3;
	private static final int MENU_GROUP_AUDIO_SHARE = 4;
	private static final int MENU_GROUP_AUDIO_TRACK_INFO = 6;
	private static final int MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
	private static final int MENU_GROUP_AUDIO_CANCEL = 13;
	private static final int MENU_GROUP_AUDIO_PLAY_FROM_CACHE = 14;
	private static final int MENU_GROUP_AUDIO_PLAY_FROM_NETWORK = 15;
	private static final int MENU_GROUP_AUDIO_PAUSE = 16;
	private static final int MENU_GROUP_AUDIO_STOP = 17;
	private static final int MENU_GROUP_AUDIO_RESET = 18;
	private static final int MENU_GROUP_AUDIO_DELETE = 19;

	// Implementation
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose list and services the task reads; syncCache sets it before execute.
		 */
		Audio606445 audio;

		// Background thread that syncs cached items with items in the playlist
		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Reconciles each item's cache entry with the file system and the player. A cached
			// entry loses its flag when caching is not allowed or its file is missing; a
			// DOWNLOADED but uncached entry regains the flag when both hold and is otherwise reset
			// to NONE. Queued items start downloading when downloads are allowed, and PLAYING or
			// STREAMING marks on anything but the service's current track become STOPPED.
			boolean changed = false;

			// If there's no playlist, or no cache service, don't do anything
			if (this.audio.playlist != null && this.audio.audioCacheService != null) {

				// Caching and downloading permission are sampled once per run, so a network change
				// during the loop takes effect only at the next sync.
				boolean isWifi = NetworkState.isCachingAllowed();
				boolean isConnected = NetworkState.isDownloadingAllowed();

				// If there's an audio service, get the state of the playlist and
				// current item
				if (this.audio.audioService != null) {
					// When the service plays another list, currentItem is AudioItem.empty()
					// instead of the service's item; each use of isCurrentTrack below is also
					// gated on isPlayingThisPlaylist.
					final boolean isPlayingThisPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
					// Get the current item (if any)
					final AudioItem currentItem = isPlayingThisPlaylist
						?
						this.audio.audioService.getCurrentItem()
						:
						AudioItem.empty();

					int currentIndex;
					final int size = this.audio.playlist.size();
					// The loop checks isCancelled before each item, so syncCache or onStop can
					// stop it between items.
					for (currentIndex = 0; currentIndex < size && !this.isCancelled(); ++currentIndex) {

						AudioItem item = this.audio.playlist.getItem(currentIndex);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isCurrentTrack = item.matches(currentItem);

						// If this URL has a cache entry, check the current status
						if (this.audio.audioCacheService.hasItem(url)) {
							final CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (!isWifi || !this.audio.isCachedFile(cacheItem.fileName)) {
									this.audio.audioCacheService.setCached(url, false);
									changed = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && this.audio.isCachedFile(cacheItem.fileName)) {
										this.audio.audioCacheService.setCached(url, true);
									}
									else {
										this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							// Get the current cache state
							final CacheItem.CacheState cacheState = cacheItem.state;

							// Download any items queued up for download
							if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
								// Live streams and items that are not cacheable stay queued;
								// nothing here downloads them.
								if (item.isCacheable() && !item.type.isLiveStream()) {
									this.audio.audioCacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentTrack)) {
								// Not the current track of the playing playlist any more
								this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Sync the state of the current track with the audio service
						if (isPlayingThisPlaylist && isCurrentTrack) {
							// The current track of this list takes the service's state: STREAMING
							// or PLAYING while it plays, PAUSED when paused; a stopped service
							// leaves the entry as the checks above set it.
							if (this.audio.audioService.isPlaying()) {
								if (this.audio.audioService.isStreaming()) {
									this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else {
									this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (this.audio.audioService.isPaused()) {
								this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// No audio service
					final int size = this.audio.playlist.size();
					// Without a service only the cached flag and DOWNLOADED entries are
					// reconciled; queue and playback marks are left alone.
					int currentIndex;
					for (currentIndex = 0; currentIndex < size && !this.isCancelled(); ++currentIndex) {
						AudioItem item = this.audio.playlist.getItem(currentIndex);
						if (item != null) {
							String url = item.uri;
							// If this URL has a cache entry, check the current status
							if (this.audio.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!isWifi || !this.audio.isCachedFile(cacheItem.fileName)) {
										this.audio.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (isWifi && this.audio.isCachedFile(cacheItem.fileName)) {
											this.audio.audioCacheService.setCached(url, true);
										}
										else {
											this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (this.audio.playlist != null) {
				// No cache service
				final AudioCacheService audioCacheService = this.audio.audioCacheService;
			}
			// The Boolean result reaches onPostExecute on the main thread.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object isReachable) {
			// Update the list if the current status changed and we're not cancelled
			Boolean changed = (Boolean)isReachable;
			// Rows are redrawn only when some entry changed and the task was not cancelled, so a
			// superseded sync never touches the list.
			if (!this.isCancelled() && changed.booleanValue()) {

				// Update the row status icons
				if (this.audio.recyclerView != null) {
					final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Member variables
	private static boolean debugLogging = true;
	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static AndromoActivity.ReachabilityChecker parentReachability = new AndromoActivity.ReachabilityChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; compared with the no-track string and saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder's reference and cleared in onDestroy; while it is
	 * null most handlers skip their work.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Whether cacheConnection is bound, so onStop unbinds only what was bound.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog; updateInfoViews and onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	// Dialog contents
	int trackInfoScrollY;
	/**
	 * These dialog texts and the scroll offset above are saved in onSaveInstanceState and restored
	 * in onCreate, so the dialog can be rebuilt after recreation without fetching again;
	 * prepareInfoDialog resets the offset for a newly fetched track.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track object we're requesting info for
	AudioItem pendingTrackItem;
	// Metadata download task
	TrackInfoTask pendingTask;
	// Last HTML that could not be parsed
	volatile String lastBadHtml;
	// Whether or not this playlist is expandable
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; consumed once by
	 * refreshPlaylistAdapter or onServiceConnected to start the first track.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains the instance, and set back to false in onPause.
	 */
	private boolean lastRotation;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Options menu
	private MenuItem refreshMenuItem;
	// Progress is pending for the refresh action
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; true for expandable lists and saved across
	 * recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheSummary;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeIndex = -1;
	/**
	 * Request code and track index awaiting a permission answer; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingMode = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only when onServiceConnected runs; bindRequested covers the gap
	 * after bindService, so onStart and playTrackAt do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	// Preference settings
	private boolean ringtoneEnabled = true;
	/**
	 * These switches, like ringtoneEnabled above, are all on and decide which context-menu entries
	 * are offered and whether their actions run.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Whether share is shown as an always-visible toolbar icon; when false the share item is
	 * removed from the options menu.
	 */
	private boolean shareIconEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity on its thread, so posted work runs there; used to move
	 * dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotationIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; reset to -1
	 * once used.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; from here on the screen reads
			// playback state from it directly.
			Audio606445.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio606445.this.serviceBound = true;
			Audio606445.this.updatePlaybackUi();

			if (Audio606445.this.audioService != null
					&& Audio606445.this.isPlayingThisPlaylist()
					&& Audio606445.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio606445.this.progressBlinker != null) {
					Audio606445.this.progressBlinker.stop();
				}
			}

			if (Audio606445.this.playlist != null && Audio606445.this.audioService != null) {
				Playlist serviceList = Audio606445.this.audioService.getPlaylist();
				// A non-empty service list that isSamePlaylist with this one replaces it, so
				// activity and service share one object from then on; an empty or missing service
				// list receives this screen's list instead, and a different non-empty list is left
				// alone.
				if (serviceList != null && serviceList.size() != 0) {
					if (Audio606445.this.playlist.isSamePlaylist(serviceList)) {
						// Use the playlist of the service from now on
						Audio606445.this.playlist = serviceList;
						Audio606445.this.audioService.startPosition = 0;
						Audio606445.this.audioService.setAutoResume(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)Audio606445.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// If there's no service list yet, set it
					Audio606445.this.audioService.setPlaylist(Audio606445.this.playlist);
					Audio606445.this.audioService.startPosition = 0;
					Audio606445.this.audioService.setAutoResume(false);
				}

				// Auto-play needs a stopped service or one paused on another list; the explicit
				// track wins over track 0, and the flags are consumed even when playback was not
				// allowed.
				final boolean canAutoPlay = Audio606445.this.audioService.isStopped()
						|| (Audio606445.this.audioService.isPaused()
							&& !Audio606445.this.playlist.isSamePlaylist(Audio606445.this.audioService.getPlaylist()));
				if (Audio606445.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						Audio606445.this.playTrackAt(Audio606445.this.autoPlayTrack);
					}
					Audio606445.this.autoPlayTrack = -1;
					Audio606445.this.autoPlayPending = false;
				}
				else if (Audio606445.this.autoPlayPending) {
					if (canAutoPlay) {
						Audio606445.this.playTrackAt(0);
					}
					Audio606445.this.autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the saved modes now that the service is known.
			Audio606445.this.updateShuffleIndicator(Audio606445.this.getShuffleMode());
			Audio606445.this.updateRepeatIndicator(Audio606445.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			Audio606445.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service merges the shared cache file into its index before
			// switching to this screen's own cache file, and a sync starts now that cache state is
			// available.
			Audio606445.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio606445.this.cacheBound = true;

			// Set the index and cache file
			Audio606445.this.audioCacheService.mergeCache("audio_cache.dat");
			Audio606445.this.audioCacheService.setCacheFilename("Audio606445_cache.dat");
			Audio606445.this.syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio606445.this.cacheBound = false;
			Audio606445.this.cacheSummary = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, with blinkVisible holding the
	 * state for the next tick; startProgressBlink forces the view visible when the timer starts.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (Audio606445.this.currentTimeView != null) {
				if (Audio606445.this.blinkVisible) {
					Audio606445.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio606445.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio606445.this.blinkVisible = !Audio606445.this.blinkVisible;
			}
		}
	});

	// Updates the seekbar and the current time once a second while playing
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (Audio606445.this.audioService != null) {
				SeekBar bar = Audio606445.this.seekBar;
				if (bar != null) {
					final int currentTime = Audio606445.this.audioService.getCurrentPosition();
					// A position of -1 means unknown: the bar is given that value and the label
					// shows 0:00.
					if (currentTime != -1) {
						bar.setProgress(currentTime);
						// Current time/total time
						Audio606445.this.setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else {
						bar.setProgress(currentTime);
						// Current time/total time
						Audio606445.this.setCurrentTimeText("0:00");
					}

					// The runnable reposts itself one second later only while the service plays,
					// so pausing or stopping ends the chain until updatePlaybackUi starts it
					// again.
					if (Audio606445.this.audioService.isPlaying()) {
						bar.postDelayed(Audio606445.this.progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the controls, restores saved state, decides auto-play from the launching intent and
	 * starts getting the playlist, either synchronously from APK resources or through the playlist
	 * manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio606445_activity_title);

		ViewStub musicControlsView = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsView != null) {

			musicControlsView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id given in its own layout instead of taking
			// one from the stub.
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsView.inflate();

			if (inflatedView == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}

		// Grab the play/pause buttons
		// Play button
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		// Pause button
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// A fixed size tells the RecyclerView that changes to its items do not change its own
		// size, which spares it layout passes.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeIndex == -1) {
			this.themeIndex = AppUtils.getAppNameResId(this);
		}

		boolean gotTrackInfo = false;
		// After recreation the dialog fields, the last bad URL, any pending track and the title
		// are restored; a pending track later sets the playlist age limit to 0.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOW_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			gotTrackInfo = this.pendingTrackItem != null;

			// Get the dialog settings
			this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Status text
			this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			// Options menu
			this.needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The launch track is honoured only on a fresh start, so a rotation does not play it
			// again.
			this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is wanted only on a fresh launch that did not come from a
		// notification.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no new request is made and its
		// broadcast will deliver the list.
		if (!Audio606445_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether this resource is on the web (so it will need frequent refreshes) or local to the APK (no need to refresh)
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606445_track_types, R.array.Audio606445_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;

				// Use the cached file, but begin a refresh
				// if we have none
				long maxAge = 86400000; // One day
				// A shown or pending track info dialog sets the age limit to 0 instead of one day
				// before loading.
				if (this.showingTrackInfo || gotTrackInfo) {
					maxAge = 0;
				}

				this.loadPlaylistFromFile(maxAge);
			}
			else {
				// Simple APK resource
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio606445/playlist_1045840_715513_606445";
				Playlist.PlaylistExpander playlistBuilder = builder.fromResources(this, R.array.Audio606445_track_files,
						R.array.Audio606445_track_titles, R.array.Audio606445_track_descriptions,
						R.array.Audio606445_track_types);

				playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getShuffleMode();
				playlistBuilder.repeatMode = this.getRepeatMode();
				playlistBuilder.ownerClassName = this.getClass().getName();

				this.playlist = playlistBuilder.build();

				this.refreshPlaylistAdapter();
			}
		}
		else {
			// Playlist manager is expanding the playlist (or will load it from file).
			if (savedInstanceState == null) {
				// On a fresh start expandability is computed here; after recreation the value
				// restored from the Bundle is kept.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606445_track_types, R.array.Audio606445_track_files);
			}

			if (Audio606445_PlaylistManager.isExpanding(this)) {
				// A running expansion shows refresh progress again, deferred until the menu
				// exists.
				this.updateRefreshAction();
			}
		}

		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create the content ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the rotation at creation in lastRotationIndex.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotationIndex = display.getRotation();
		}
		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a title color.
		this.applyThemeColors(-1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// Each of the three request codes reruns setRingtoneFromItem with the stored track index
		// when the first result is a grant. Every path, including the default one, clears the
		// pending pair afterwards.
		switch (requestCode) {
		case PERMISSION_REQUEST_AUDIO_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingMode, RingtoneManager.TYPE_RINGTONE);
			}
			} break;
		case PERMISSION_REQUEST_AUDIO_NOTIFICATION: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingMode, RingtoneManager.TYPE_NOTIFICATION);
			}
			} break;
		case PERMISSION_REQUEST_AUDIO_ALARM: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingMode, RingtoneManager.TYPE_ALARM);
			}
			} break;

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}

		this.pendingRequestCode = -1;
		this.pendingMode = -1;
	}

	/**
	 * Checks the submenu entries from the saved modes each time the menu is shown; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					?
					R.id.shuffle_mode_off
					:
					R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = repeatMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that set processed are handled here and return true; the others, including both
	 * shuffle entries, are also passed to the base class, whose result then becomes the return
	 * value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			processed = true;
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (Audio606445.this.playlist != null) {
				processed = true;
				repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (Audio606445.this.playlist != null) {
				processed = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (Audio606445.this.playlist != null) {
				processed = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.share:
			{
				processed = true;
				// Add the track title and URL for track sharing
				String songDescription = "";
				// Share text prefers the service's now-playing text, unless it is the no-track
				// string, plus the current item's shareable URI; next the label of this list's
				// current item; last the app name in the listening_to format.
				if (Audio606445.this.audioService != null
						&& Audio606445.this.audioService.isPrepared()) {

					final String title = Audio606445.this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						songDescription = this.getString(R.string.listening_to, title);
					}

					// See if we have any current item in the audio service
					AudioItem currentItem = Audio606445.this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (songDescription.length() > 0) {
							songDescription += " ";
						}
						songDescription += currentItem.uri;
					}
				}
				else if (Audio606445.this.playlist != null
						&& Audio606445.this.playlist.getCurrentIndex() != -1) {
					// Show at least something
					songDescription = Audio606445.this.buildTrackLabel(Audio606445.this.playlist.getCurrentItem());
				}

				if (songDescription.length() == 0) {
					songDescription = Audio606445.this.getString(R.string.listening_to,
							AppUtils.getAppName(this, Audio606445.this.themeIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, songDescription);
				Audio606445.this.startActivity(shareIntent);
			}
			break;
		case R.id.refresh:
			{
				processed = true;
				// The list position is saved before the refresh, so the re-expanded list scrolls
				// back to it in refreshPlaylistAdapter.
				this.savePlaybackPosition();
				// Restart the download thread
				this.expandPlaylist();
				Audio606445.this.getAnalyticsEvent();
				Audio606445.this.getActivityTitleForAnalytics();
			} break;
		case R.id.stop:
			{
				processed = true;

				// Stop goes through the service's own stop action; without a service the item does
				// nothing.
				if (Audio606445.this.audioService != null) {
					Intent stopIntent = new Intent(Audio606445.this.audioService.getStopAction(),
						null, Audio606445.this, Audio606445.this.audioService.getClass());

					this.startService(stopIntent);
				}
			} break;
		default:
			break;
		}

		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Decides which items exist: share is pinned as an icon or removed, and refresh is kept only
	 * while needRefresh holds, in which case refreshMenuItem is remembered for updateRefreshAction
	 * and hideRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareIconEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set the refresh icon or delete it
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// Set the refresh menu item to show progress
			if (this.progressPending) {
				// A refresh requested before the menu existed is shown now.
				this.updateRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The track info dialog wraps an inflated layout, and closing it with OK or back clears
	 * showingTrackInfo so onPrepareDialog stops refilling it. The progress dialog, when cancelled,
	 * cancels the running fetch and forgets the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {

		case DIALOG_TRACK_INFO:
			// Load the track info view from a layout
			LayoutInflater factory = LayoutInflater.from(this);
			this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio606445.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio606445.this.showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling acts only while a fetch is pending; removeDialog discards the
					// dialog, so the next showDialog builds a fresh one.
					if (Audio606445.this.pendingTask != null) {
						Audio606445.this.pendingTask.cancel(true);
						Audio606445.this.pendingTask = null;
						Audio606445.this.pendingTrackItem = null;
						Audio606445.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields. Each section of the dialog
	 * is hidden when its text is null or empty.
	 */
	void updateInfoViews() {
		if (this.trackInfoView != null) {

			TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty title falls back to the no-title string instead of hiding the section
				// as the other fields do.
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleView.setText(this.trackInfoTitle);
				}
				else {
					titleView.setText(R.string.track_has_no_title);
				}
			}

			// Artist
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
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
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(this.trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}

			// Album
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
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
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(this.trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}

			// Year
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(this.trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}

			// ShoutCast
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(this.trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}

			// Description
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(this.trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// Scroll the view to the last Y offset
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the description text just set has
						// been laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio606445.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Ends the retrieval of track info: the pending task and item are cleared.
	 */
	void resetInfoState() {
		this.pendingTask = null;
		this.pendingTrackItem = null;
	}

	void prepareInfoDialog() {
		// A freshly fetched track starts at the top; a restored dialog instead uses the offset
		// read in onCreate.
		this.trackInfoScrollY = 0;
	}


	/**
	 * Runs on every show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo) {
				this.updateInfoViews();
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Showing the progress dialog is what starts the fetch. Live streams are queried with
			// MetadataTask, but only when their URL differs from lastBadHtml; otherwise the
			// dialog opens with empty stream info. Assets are read through an asset file
			// descriptor, and all other items go through RemoteInfoTask. The stream task reports
			// back through showTrackInfo, the file tasks through Audio606445TrackInfoListener.
			final AudioItem trackItem = Audio606445.this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// Only fetch the stream info if it's different from the last bad one
					if (this.hasNewHtml(trackItem.uri)) {
						Audio606445.this.pendingTrackItem = trackItem;

						MetadataTask task = new MetadataTask(new Audio606445DownloadListener(this, trackItem));
						Audio606445.this.pendingTask = task;
						task.execute(new String[] { trackItem.uri });
						return;
					}
					this.showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}

				Audio606445.this.pendingTrackItem = trackItem;

				TrackInfoListener callback = new Audio606445TrackInfoListener(this, trackItem);

				if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					Audio606445.this.pendingTask = task;
					try {
						String fileName = trackItem.uri;
						String folder = Audio606445.this.playlist != null ? Audio606445.this.playlist.folder : null;
						String pathName;
						// An empty or missing folder leaves the file name as the asset path;
						// otherwise the two are joined with a slash, so folder F and file x.mp3
						// give F/x.mp3.
						if (folder != null && !"".equals(folder)) {
							pathName = folder + "/" + fileName;
						}
						else {
							pathName = fileName;
						}
						// openFd throws IOException for an asset it cannot open, which the catch
						// below handles.
						task.execute(new AssetFileDescriptor[] { Audio606445.this.getAssets().openFd(pathName) });
						return;
					}
					catch (IOException e) {
						// On failure the pending state is cleared and the handler runs
						// Audio606445ShowTrackInfoTask for the item instead of a fetch.
						e.printStackTrace();
						Audio606445.this.pendingTask = null;
						Audio606445.this.pendingTrackItem = null;
						if (Audio606445.this.handler != null) {
							Audio606445.this.handler.post(new Audio606445ShowTrackInfoTask(this, trackItem));
						}
						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(callback);
				Audio606445.this.pendingTask = task;
				task.execute(new String[] { trackItem.uri });
			}
			else {
				if (Audio606445.this.handler != null) {
					// With no pending item, Audio606445ErrorTask is posted instead of any fetch.
					Audio606445.this.handler.post(new Audio606445ErrorTask(this));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled and the pending item forgotten; the service reference is
		// dropped here, while unbinding is left to onStop.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingTrackItem = null;

		// Release the audio service
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio606445_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		final String parentPackageName = "material";
		return parentReachability.isReachable(this, parentPackageName);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int titleTextColor) {
		// Set the music controls background color
		if (primary != -1) {
			// A primary color of -1 leaves the controls' background unchanged; the title text
			// color always goes to applyThemeColors, where -1 falls back to the theme.
			this.toolbarColor = primary;
			final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(titleTextColor);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Return from the write-settings screen: if access was granted and a request is pending,
        // the storage step runs next with the same code and track index; if not, the pending
        // request is dropped.
        if (requestCode == PERMISSION_REQUEST_ID_WRITE_SETTINGS) {
	        if (this.canWriteSettings()) {
	        	if (this.pendingRequestCode != -1 && this.pendingMode != -1) {
	        		// Granted - run the operation
	        		this.requestStoragePermission(this.pendingRequestCode, this.pendingMode);
	        	}
	        }
	        else {
	        	this.pendingRequestCode = -1;
	        	this.pendingMode = -1;
	        }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Everything onCreate restores is written here; pendingTrackItem only when a fetch is
		// pending, so onCreate recognises one by a non-null value.
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrackItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);

		outState.putBoolean(KEY_SHOW_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			// Save the current scroll offset so we can restore this on a rotation,
			// otherwise the position will be reset to 0,0
			final View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		// Track info
		outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefresh);

		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause sets the flag back
		// to false.
		this.lastRotation = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {

		super.onStart();

		// The player type is refreshed from preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!this.serviceBound && !this.bindRequested) {
			// Both services are bound only when neither a binding nor a request is outstanding;
			// the start intent gives the audio service player type 0.
			this.bindRequested = true;
			final Intent startIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
			this.bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so each start registers one receiver of each kind.
		if (this.audioServiceReceiver == null) {

			// Listen for playback updates and update the play/pause
			final IntentFilter serviceFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
			// This makes sure this applies to an Intent that doesn't specify
			// a component name
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {

			// Listen for results of setting the ringtone
			final IntentFilter serviceFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");

			// This makes sure this applies to an Intent that doesn't specify
			// a component name
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, serviceFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {

			// Listen for results of loading or expanding the playlist
			final IntentFilter serviceFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606445.PlaylistManager.broadcast.ERROR");

			// This makes sure this applies to an Intent that doesn't specify
			// a component name
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, serviceFilter);
			}
		}

		// Draws the current state before the service connects; onServiceConnected refreshes it
		// again.
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist to a file
		if (this.playlistExpandable
				&& !Audio606445_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable list is saved unless the manager is already saving or expanding, both
			// of which write the file themselves.
			this.savePlaylistFile();
		}

		// Cancel any pending cache sync task
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// To avoid leaking the service connection
		if (this.serviceBound) {
			// Unbinding follows serviceBound, which only onServiceConnected sets, and clearing
			// bindRequested lets the next onStart bind again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so updatePlaybackUi and setTrackTitle look them up again after
		// a restart.
		this.titleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Always save the list position and playback state
		this.savePlaybackPosition();

		this.lastRotation = false;
	}

	/**
	 * Only expandable lists refresh on return: an EXPANDED manager status expands again, a SAVED
	 * one reloads the file with a one-day limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If this file may have changed, refresh it
		if (this.playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Audio606445_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistFromFile(86400000);
			}
		}
	}

	/**
	 * A negative index means no valid row and is ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		this.playTrackAt(index);

		this.getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track index as its item id and an action group as its group; track info
	 * is offered only when the item exists, and the ringtone entry only on devices with a phone
	 * radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// The item index is used as the menu item id
		if (Audio606445.this.playlist != null && Audio606445.this.playlist.isValidIndex(index)) {
			AudioItem item = Audio606445.this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_AUDIO_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (Audio606445.this.ringtoneEnabled
				&& Audio606445.this.hasCellularRadio()) {
				menu.add(MENU_GROUP_AUDIO_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (Audio606445.this.notificationEnabled) {
				menu.add(MENU_GROUP_AUDIO_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (Audio606445.this.alarmEnabled) {
				menu.add(MENU_GROUP_AUDIO_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			// Add the share menu option last
			if (Audio606445.this.shareEnabled) {
				menu.add(MENU_GROUP_AUDIO_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 goes straight to the base class; any other id is read as a playlist
		// index.
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Track info stores the item and shows the progress dialog, and onPrepareDialog starts the
		// fetch from pendingTrackItem.
		case MENU_GROUP_AUDIO_TRACK_INFO:
			if (Audio606445.this.playlist != null) {
				AudioItem clickItem = Audio606445.this.playlist.getItem(itemId);
				if (clickItem != null) {
					clickItem.type.isLiveStream();

					Audio606445.this.pendingTrackItem = clickItem;
					Audio606445.this.showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case MENU_GROUP_AUDIO_RINGTONE:
			if (Audio606445.this.ringtoneEnabled) {
				// Without write-settings access that step comes first and onActivityResult resumes
				// with the storage step; with it the storage step runs now.
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_AUDIO_RINGTONE, itemId);
				}
				else {
					this.requestWriteSettingsPermission(PERMISSION_REQUEST_AUDIO_RINGTONE, itemId);
				}
			}
			break;
		case MENU_GROUP_AUDIO_NOTIFICATION:
			if (Audio606445.this.notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_AUDIO_NOTIFICATION, itemId);
				}
				else {
					this.requestWriteSettingsPermission(PERMISSION_REQUEST_AUDIO_NOTIFICATION, itemId);
				}
		    }
			break;
		case MENU_GROUP_AUDIO_ALARM:
			if (Audio606445.this.alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_AUDIO_ALARM, itemId);
				}
				else {
					this.requestWriteSettingsPermission(PERMISSION_REQUEST_AUDIO_ALARM, itemId);
				}
			}
			break;
		case MENU_GROUP_AUDIO_SHARE:
			if (Audio606445.this.shareEnabled) {
				// textId stays 0 only when a share intent was built, so the toast branch always
				// has a message id.
				int textId = 0;
				Intent shareIntent = null;

				if (Audio606445.this.playlist != null) {
					// Get the nth item in the list
					AudioItem itemInfo = Audio606445.this.playlist.getItem(itemId);
					if (itemInfo != null) {
						// Build a track description
						String songDescription = Audio606445.this.buildTrackLabel(itemInfo);
						if (songDescription.length() == 0) {
							songDescription = Audio606445.this.getString(R.string.listening_to,
									AppUtils.getAppName(this, Audio606445.this.themeIndex));
						}

						// Build the intent
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, songDescription);
					}
					else {
						textId = R.string.error_could_not_get_selected_item;
					}
				}
				else {
					// No current playlist
					textId = R.string.error_no_playlist;
				}
				if (shareIntent != null) {
					Audio606445.this.startActivity(shareIntent);
				}
				else {
					Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY:
			// Download the track and play it when it's ready
			if (Audio606445.this.playlist != null) {
				AudioItem clickItem = Audio606445.this.playlist.getItem(itemId);
				if (clickItem != null && clickItem.isCacheable() && !clickItem.type.isLiveStream()) {
					// Fresh request codes keep these PendingIntents from matching earlier ones for
					// equal intents, which flag 0 would hand back with their old extras.
					final int newRequestCode = RequestCodes.next();
					Playlist playlist = Audio606445.this.playlist;
					String title = clickItem.title;

					// Fire off an explicit intent
					Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
						null, Audio606445.this, AudioService.class);
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", playlist.id);
					}

					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
						Audio606445_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
					}

					// Build the intent that reloads the current playlist
					Intent reloadIntent = Audio606445_PlaylistManager.createLoadIntent(Audio606445.this, "Audio606445_playlist.json");
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(Audio606445.this, RequestCodes.next(), reloadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(Audio606445.this, newRequestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service downloads directly with the play PendingIntent;
						// otherwise the same request goes to the cache service as a DOWNLOAD
						// intent with AUTOPLAY set.
						if (Audio606445.this.audioCacheService != null) {
							Audio606445.this.audioCacheService.download(clickItem.uri, false, true, playPendingIntent);
						}
						else {
							// Fire off an explicit intent
							Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", clickItem.uri);
							downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(downloadIntent);
						}

						Audio606445.this.getAnalyticsEvent();
						Audio606445.this.getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(Audio606445.this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_GROUP_AUDIO_DOWNLOAD:
			if (Audio606445.this.playlist != null) {
				AudioItem clickItem = Audio606445.this.playlist.getItem(itemId);
				if (clickItem != null && clickItem.isCacheable() && !clickItem.type.isLiveStream()) {
					// Plain download follows the same route choice as above, but with AUTOPLAY
					// false and no play command.
					if (Audio606445.this.audioCacheService != null) {
						Audio606445.this.audioCacheService.download(clickItem.uri);
					}
					else {
						// Fire off an explicit intent
						Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", clickItem.uri);
						downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					}
				}
			}
			break;
		case MENU_GROUP_AUDIO_CANCEL:
			if (Audio606445.this.playlist != null && Audio606445.this.audioCacheService != null) {
				AudioItem clickItem = Audio606445.this.playlist.getItem(itemId);
				if (clickItem != null) {
					Audio606445.this.audioCacheService.cancelDownload(clickItem.uri);
				}
			}
			break;
		case MENU_GROUP_AUDIO_PLAY_FROM_CACHE:
		// Both play entries start the track the same way through playTrackAt.
		case MENU_GROUP_AUDIO_PLAY_FROM_NETWORK:
			this.playTrackAt(itemId);
			Audio606445.this.getAnalyticsEvent();
			Audio606445.this.getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_AUDIO_PAUSE:
			// Pause, like stop below, acts only when the chosen row is the current track of the
			// list the service is playing.
			if (Audio606445.this.audioService != null && Audio606445.this.playlist != null
					&& Audio606445.this.playlist.isSamePlaylist(Audio606445.this.audioService.getPlaylist())
					&& Audio606445.this.playlist.isCurrentIndex(itemId)) {
				Audio606445.this.audioService.startPosition = 0;
				Audio606445.this.audioService.setAutoResume(false);

				Intent pauseIntent = new Intent(Audio606445.this.audioService.getPauseAction(),
					null, Audio606445.this, Audio606445.this.audioService.getClass());

				this.startService(pauseIntent);
			}
			break;
		case MENU_GROUP_AUDIO_STOP:
			if (Audio606445.this.audioService != null && Audio606445.this.playlist != null
					&& Audio606445.this.playlist.isSamePlaylist(Audio606445.this.audioService.getPlaylist())
					&& Audio606445.this.playlist.isCurrentIndex(itemId)) {
				Audio606445.this.audioService.startPosition = 0;
				Audio606445.this.audioService.setAutoResume(false);

				Intent stopIntent = new Intent(Audio606445.this.audioService.getStopAction(),
					null, Audio606445.this, Audio606445.this.audioService.getClass());

				this.startService(stopIntent);
			}
			break;
		case MENU_GROUP_AUDIO_RESET:
			// Move the selected item back to the beginning
			if (Audio606445.this.audioService != null && Audio606445.this.playlist != null) {
				boolean processed = false;
				// On the service's current track the player seeks to 0 and the cache's stored
				// position is reset too; on any other track only the stored position is reset,
				// which needs the cache service.
				boolean onCurrentTrack = Audio606445.this.playlist.isSamePlaylist(Audio606445.this.audioService.getPlaylist())
					&& Audio606445.this.playlist.isCurrentIndex(itemId);

				if (onCurrentTrack) {
					Audio606445.this.audioService.startPosition = 0;
					Audio606445.this.audioService.setAutoResume(false);
					Audio606445.this.audioService.seekTo(0);

					if (Audio606445.this.audioCacheService != null) {
						Audio606445.this.audioCacheService.setPlaybackPosition(Audio606445.this.playlist.getUri(itemId), 0);
					}
					processed = true;
				}
				else if (Audio606445.this.audioCacheService != null) {
					Audio606445.this.audioCacheService.setPlaybackPosition(Audio606445.this.playlist.getUri(itemId), 0);
					processed = true;
				}
				if (processed) {
					final RecyclerView.Adapter adapter = Audio606445.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_AUDIO_DELETE:
			if (Audio606445.this.playlist != null) {
				// Deletes the cached copy through the bound cache service or, without one, through
				// a DELETE intent to it.
				AudioItem clickItem = Audio606445.this.playlist.getItem(itemId);
				if (clickItem != null) {
					if (Audio606445.this.audioCacheService != null) {
						Audio606445.this.audioCacheService.delete(clickItem.uri);
					}
					else {
						// Fire off an explicit intent
						Intent deleteIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", clickItem.uri);
						this.startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Play hands this list to the service and starts at its current index, or 0 without a list.
	 * Prev and next go to the service only when it plays this list; otherwise they just move this
	 * list's index and redraw, and with no list a toast reports it.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Start the audio service and pass in the commands
				if (this.audioService != null) {

					// Update the service playlist
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					// Now play the item
					Intent playIntent = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
					// Start at the current track
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", this.playlist != null
							?
							this.playlist.getCurrentIndex()
							:
							0);
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);

					this.getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					final Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					final Intent stopIntent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {

					Intent prevIntent = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
					this.startService(prevIntent);
				}
				else if (this.playlist != null) {

					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {

					final Intent nextIntent = new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
					this.startService(nextIntent);
				}
				else if (this.playlist != null) {

					this.playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Manage the shuffle indicator
				final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
				// confirming toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Manage the repeat indicator
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// with its own toast.
				switch (repeatMode) {
				case OFF:
					{
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					}
					break;
				case ONE_TRACK:
					{
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					}
					break;
				case ALL_TRACKS:
					{
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
