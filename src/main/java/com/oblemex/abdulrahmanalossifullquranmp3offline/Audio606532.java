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

public class Audio606532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Maps a SOUND_TYPE_* value to its localized label for toasts. Any other value, including a
	 * REQUEST_* code, throws IllegalArgumentException, so callers must pass the sound type:
	 * SOUND_TYPE_ALARM is 4 while REQUEST_ALARM_SOUND is 3.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case SOUND_TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case SOUND_TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case SOUND_TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Used to hide and refuse the ringtone option on devices whose phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// Without a TelephonyManager, act as if the device has telephony.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * WRITE_SETTINGS is granted at install time below API 23, so only API 23 and later ask
	 * Settings.System.canWrite. A false result sends a context menu request through
	 * requestWriteSettings before the storage step.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Second step of setting a track as a sound, reached once write-settings access is confirmed.
	 * The REQUEST_* code doubles as the permission request code. If storage permission is held,
	 * the track is applied at once and the pending fields are cleared; otherwise a rationale
	 * dialog or the system prompt is shown and the pending fields stay set until
	 * onRequestPermissionsResult or a decline clears them.
	 */
	private void checkStoragePermission(final int soundType, final int trackIndex)
	{
		// Parked before any dialog so the asynchronous permission callback knows which row and
		// sound type to apply.
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;

		int result = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			// Android answers true after an earlier refusal without never-ask-again; the app then
			// explains first and asks only if the user agrees.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// pendingPermissionType still equals the soundType stored above, so
							// the result comes back under the same REQUEST_* code.
							ActivityCompat.requestPermissions(Audio606532.this,
									new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// Declining leaves no parked request behind.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener,
						onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		}
		else
		{
			// Permission already held: each REQUEST_* code maps to its SOUND_TYPE_* value, e.g.
			// REQUEST_ALARM_SOUND (3) becomes SOUND_TYPE_ALARM (4); an unknown code does nothing
			// but still clears the pending fields.
			switch (soundType)
			{
			case REQUEST_RINGTONE:
				setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Validates the request and hands the work to SetRingtoneService, whose result comes back as a
	 * broadcast. Checks run in order: external storage mounted, a playlist present, a valid index,
	 * not a live stream, and for ringtones a device with telephony; each failure shows a toast
	 * instead. The service receives the item, the playlist folder and the SOUND_TYPE_* value as
	 * extras.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		// Checked first; without mounted storage only a toast naming the sound type is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem selectedItem = null;

				// An out-of-range index leaves selectedItem null, which leads to the
				// could-not-get-item toast.
				if (currentPlaylist.isValidIndex(trackIndex))
					selectedItem = currentPlaylist.getItem(trackIndex);

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						// Can't set a stream as ringtone.
						Toast.makeText(Audio606532.this, getString(
										R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
					{
						Toast.makeText(Audio606532.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio606532.this,
								SetRingtoneService.class);

						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio606532.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio606532.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio606532.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Yes and No share one click listener, which tells them apart by its which argument; a
	 * back-press dismissal reaches only the cancel listener, so callers reset their pending state
	 * in both.
	 */
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener onClickListener,
									   DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.yes, onClickListener)
				.setNegativeButton(R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result is acted on here.

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
	 * service holds this activity's list, so playback started from another screen never changes
	 * these controls. STATE_CHANGED switches buttons, blinking and progress by state and then
	 * redraws the rows; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
				// service must send a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// A track is loading: show its text, show the pause button and restart progress at
				// 0:00.
				case Preparing:
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					break;
				}
				// The title is blanked only when it is not the no-track text, so that placeholder
				// stays visible.
				case Stopped:
				{
					resetPlaybackProgress();
					updatePlayButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				}
				// updateControls reads duration and position from the service and starts the
				// one-second progress polling.
				case Playing:
				{
					updateControls();
					updatePlayButtons(true);
					stopBlinking();
					break;
				}
				// The current time blinks until a later state calls stopBlinking.
				case Paused:
				{
					updatePlayButtons(false);
					startBlinking();
					break;
				}
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// One value drives both the bar and the label, so the bar's max must be in the
					// same unit; updateControls sets it from getDuration.
					int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no-track text. Otherwise, when playback is
				// stopped and the label shows something other than that placeholder, the label is
				// blanked, matching the Stopped case above.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title in place.
				String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reacts to results from Audio606532_PlaylistManager, which passes the list through its static
	 * getCurrentPlaylist rather than the intent. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
	 * that list, reapply the stored modes and give it to the service when allowed.
	 * PLAYLIST_NOT_LOADED starts an expansion, so a missing saved list is followed by
	 * PLAYLIST_EXPANDED. An ERROR with ERROR_EXPANDING only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the list to the service only if the service has no list
				// or already has this one.

				boolean applyList = (audioService != null &&
										(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				// applyList was computed before currentPlaylist is replaced, so it compares the
				// service's list with the old instance. The modes come from preferences and
				// override whatever the loaded list carries, so the user's choices survive a
				// reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio606532_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Carries the service's current index and playback state over to the new
					// instance before the adapter is pointed at it.
					applyPlaylist(currentPlaylist);
					refreshList();
					refreshModes();

					// Only the loaded path saves here; the expanded path relies on the
					// SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
					savePlaylist();

					if (applyList)
					{
						audioService.setPlaylist(currentPlaylist);
						// Every place in this class that gives the service a list also resets
						// startPosition to 0.
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null)
					{
						// Restarts the blinking time if the service was already paused on this
						// list when the reload arrived.
						if (isPlayingThisPlaylist() &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean applyList = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio606532_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					applyPlaylist(currentPlaylist);
					refreshList();
					refreshModes();

					if (applyList)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				// Stopped even when the manager returned no list, so the spinner does not keep
				// running after an expansion result.
				stopRefreshAnimation();
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
					// Only a failed expansion has visible state to undo; loading and saving errors
					// change nothing here.
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
						break;
					}
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
					{
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, which may be
	 * another list, then updates the icon, stores the mode under PREF_PLAYLIST_MODE and shows
	 * message if it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist listToModify = (audioService != null ? audioService.getPlaylist() : null);
		if (listToModify != null)
		{
			listToModify.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the activity's list,
			// so a list whose order already matches the freshly shuffled one is not shuffled a
			// second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(currentPlaylist == null || !listToModify.hasSameOrder(currentPlaylist)))
				listToModify.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getShuffleMode already sees the new
				// value.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffling tints the button with activeColor; sequential and unknown modes reset the plain
	 * drawable and tint it with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton ind = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ind != null)
		{
			int color;

			switch (mode)
			{
			case SEQUENTIAL:
			{
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			case SHUFFLE:
			{
				color = activeColor;
				break;
			}
			default:
			{
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ind.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			}

			ind.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service takes the repeat mode through setRepeatMode. The mode is stored
	 * under PREF_REPEAT_MODE, which getRepeatMode, the menu checks and the next list build read.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ by tint, inactiveColor for OFF and activeColor for the other two.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView ind = (ImageView)findViewById(R.id.indicator_repeat);
		if (ind != null)
		{
			int color;

			switch (mode)
			{
			case OFF:
			{
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			}
			case ONE_TRACK:
			{
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			}
			case ALL_TRACKS:
			{
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ind.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			}
			default:
			{
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ind.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			}

			// This SRC_IN filter replaces any filter set inside the switch, so the final tint is
			// always color.
			ind.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	// Brings the cache states of the playlist's items up to date in the background.

	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; the worker thread reaches the activity's list and
		 * services through it.
		 */
		Audio606532 activity;

		/**
		 * Walks the activity's list once and corrects each item's cache record against the file on
		 * disk, the network policy and the player. It returns whether any record changed so
		 * onPostExecute knows whether to redraw. isCancelled is checked on every step, so
		 * syncCache or onStop can cut the walk short.
		 */
		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.currentPlaylist;
			boolean updated = false;

			// Nothing is done until the cache service is bound; cacheConnection runs syncCache
			// again once it is.
			if (playlist != null && activity.audioCacheService != null)
			{
				// wifi decides whether cached files may count as cached, and network whether
				// queued downloads may start.
				boolean wifi = NetworkState.isCachingAllowed();
				boolean network = NetworkState.isDownloadingAllowed();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() stands in for the current
					// item.
					AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int listCount = activity.currentPlaylist.size();
					for (int n = 0; n < listCount && !isCancelled(); n++)
					{
						AudioItem item = activity.currentPlaylist.getItem(n);
						if (item != null)
						{
							String fromUri = item.uri;
							// With another list playing, currentItem is the empty item, and the
							// current-item branch below is also guarded by isPlayingThisPlaylist.
							boolean isCurrentItem = item.matches(currentItem);

							// If we have a cache entry for this item...

							if (activity.audioCacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// A record marked cached is unmarked when caching is not allowed
								// now or its file is gone.
								if (cacheItem.cached)
								{
									if (!(wifi && activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(fromUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes cached when usable and otherwise
									// returns to NONE; either way the record changed.
									if (wifi && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								// A QUEUED item starts downloading once downloading is allowed,
								// unless it is a live stream or not cacheable. A PLAYING or
								// STREAMING record that is not the current item of the playing
								// list is set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (network && state == CacheItem.CacheState.QUEUED)
								{
									// If the item was queued for download and we now have a network connection...

									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlayingThisPlaylist || !isCurrentItem))
								{
									// The item was playing but is no longer the current item.

									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item of the playing list gets its live state: STREAMING
							// or PLAYING while playing, PAUSED while paused; when neither,
							// continue leaves its record alone.
							if (isPlayingThisPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;

									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(fromUri, newState);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached files are checked.

					int listCount = activity.currentPlaylist.size();
					for (int n = 0; n < listCount && !isCancelled(); n++)
					{
						AudioItem item = activity.currentPlaylist.getItem(n);
						if (item == null) continue;

						String fromUri = item.uri;

						// If we have a cache entry for this item...

						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

							// Same file checks as the branch with a service, without player states
							// or queued downloads.
							if (cacheItem.cached)
							{
								if (wifi && activity.hasCachedFile(cacheItem.fileName))
									continue;

								activity.audioCacheService.setCached(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (wifi && activity.hasCachedFile(cacheItem.fileName))
								{
									activity.audioCacheService.setCached(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}

							updated = true;
						}
					}
				}
			}
			else if (activity.currentPlaylist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so the untyped AsyncTask result can carry it to onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; rows are redrawn only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;

			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge as
	 * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers
	 * pass PERIOD_24_HOURS_MILLISECS, or 0 while track info is being restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.action.LOAD",
				null, this, Audio606532_PlaylistManager.class);

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Fills the trackInfo* fields for the dialog. With stream info, the song title follows the
	 * item title after two line separators, and the stream details text lists online status,
	 * current and unique listeners, peak, maximum and bitrate, one per line. Without it only the
	 * item title is used and the details text is empty. Artist, album and year are always cleared,
	 * and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		StringBuilder info1 = new StringBuilder();

		// null, or the very object StreamInfo.empty() returns, counts as no stream info.
		if (info != null && info != StreamInfo.empty())
		{
			String eol = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0 ?
					item.title + eol + eol + info.getSongTitle() : item.title);

			info1.append(getString(info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline));
			info1.append(eol).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			info1.append(eol).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			info1.append(eol).append(getString(R.string.metadata_max_listeners, info.maxListeners));
			info1.append(eol).append(getString(R.string.metadata_bitrate, info.bitrate));

			trackInfoShoutcast = info1.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Called when an info lookup finishes. The dialog work is posted to handler, which was created
	 * on the main thread, so it runs there whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Cleared first so the finished request is not saved as pending if the activity is
		// recreated before the post runs.
		resetTrackInfo();

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removed rather than dismissed, so the progress dialog is built fresh next
					// time.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, info);

					prepareTrackInfo();

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private TrackInfoTask trackInfoTask;
	private AudioItem pendingTrackInfoItem;

	/**
	 * Ends the track-info retrieval. Cleared so the finished request is neither saved with
	 * instance state nor treated as pending.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * The next Track Info dialog opens at the top of its text.
	 */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	private static boolean enabled = true;

	// The last 7HTML we encountered that we knew was bad,
	// so we don't keep processing it repeatedly.

	volatile String lastBadHtml;

	/**
	 * Shared by every instance; isParentReachable asks it about the material key.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker =
			new AndromoActivity.ReachabilityChecker();

	/**
	 * Evaluates to audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * statusText mirrors the label so other code can compare it with the no-track text without
	 * reading the view, and it is saved in instance state. The view is looked up once and cached;
	 * onStop drops the cached reference.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Looks the view up once and caches it; without the view the call does nothing.
	 */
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

	/**
	 * Rebuilds the list from the resource arrays through the manager service. A skeleton playlist
	 * with PLAYLIST_ID as path, AUTOMATIC expansion, the stored modes and this class as owner goes
	 * into the manager's static slot before the service starts. The intent carries the four
	 * resource array ids, the file name and a request to save after expanding. The refresh spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio606532_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = PLAYLIST_ID;
		pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		Audio606532_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio606532_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio606532_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio606532_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio606532_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/** Starts the CacheUpdateTask again, now that the playlist or the cache service has changed. */
	private void syncCache()
	{
		// At most one task runs; the old one is cancelled with interruption, and its onPostExecute
		// then skips the redraw because isCancelled is true.
		if (cacheUpdateTask != null)
			cacheUpdateTask.cancel(true);
		cacheUpdateTask = new CacheUpdateTask();
		cacheUpdateTask.activity = this;
		cacheUpdateTask.execute();
	}

	/**
	 * Binds currentPlaylist to the list view, creating the adapter on first use, restarts cache
	 * reconciliation and scrolls to the row saved by saveListIndex. When both the list and the
	 * service exist it also handles auto-play once: autoPlayTrack from the launching intent wins
	 * over autoPlayOnStart.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// This uses an XML resource.

			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_audio606532);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		syncCache();

		// Restore the previous scroll position.

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on another list; a playing service, or one paused on this list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(autoPlayTrack);

				// Cleared so a later refresh does not play the track again.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(0);
			}
			else
			{
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Hands the playlist to the service. If the service holds a different list (not isSamePlaylist),
	 * the method returns without replacing it. If it holds another instance of the same list, the
	 * service's current item is looked up in the new list, first by item and then by URI, so the
	 * position in the list survives a reload. The service's playback state is copied across too.
	 */
	private void applyPlaylist(Playlist playlist)
	{
		if (audioService == null || playlist == null)
			return;

		Playlist currentList = audioService.getPlaylist();
		if (currentList != null)
		{
			Playlist.validate();

			// When the service's list equals the activity's list, no index search is needed and
			// only the playback state is copied.
			if (!currentList.isEqualTo(currentPlaylist))
			{
				if (!currentList.isSamePlaylist(playlist))
					return;

				int currentIndex = currentList.getCurrentIndex();
				// The service list's own index is trusted only while the new list's item there is
				// the item the service is playing.
				if (currentIndex == -1 ||
						!AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						// A failed item lookup falls back to a URI match; -1 from both leaves the
						// new list's index as it was, since isValidIndex rejects it below.
						currentIndex = playlist.indexOf(serviceItem);
						if (currentIndex == -1)
							currentIndex = playlist.indexOfUri(serviceItem.uri);
					}
					else
					{
						currentIndex = -1;
					}
				}

				if (playlist.isValidIndex(currentIndex))
					playlist.setCurrentIndex(currentIndex);
			}

			// The new instance takes over the service's playback state.
			playlist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * The menu item may not exist yet when an expansion starts from onCreate; refreshPending
	 * remembers the request and onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private void startRefreshAnimation()
	{
		refreshPending = true;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshPending = false;
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from
	 * getPreferences(MODE_PRIVATE), which holds the list row and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * True when the service's list is this list, whatever the playback state, so a paused or
	 * stopped service still counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Refreshes the controls from the service. For this list the seek bar is enabled and, once the
	 * player is prepared, gets the duration as max, position and duration labels (−1 shows as
	 * 0:00), a title from the service when none is shown, and one-second polling while playing.
	 * For any other list, or with no service, everything is disabled, zeroed and labelled with the
	 * no-track text. The seek bar is looked up again on every call.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			String title = "";

			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing real is shown yet, so text set by a
					// broadcast is kept.
					if (trackTitleView == null ||
							(statusText == null || statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						title = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						title = "0:00";
					}
					setCurrentTime(title);

					int duration = audioService.getDuration();
					if (duration != -1)
						title = TimeFormatter.format(duration);
					else
						title = "0:00";

					setTotalTime(title);

					// progressRunnable then reposts itself every 1000 ms for as long as the
					// service keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaces any earlier listener. Only drags by the user seek, and only when this
				// list is playing, while the time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(position);

							setCurrentTime(TimeFormatter.format(position));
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

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * holds this list, e.g. a true flag while another list plays still shows play.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean showPause = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	// Start the audio service and bind to it if possible.

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps a second onStart from binding again before onServiceConnected sets
		// serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same flag; its connection sets cacheBound and
			// runs syncCache.
			bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls it
		// after unregistering, so each start registers it once.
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
			{
				// LocalBroadcastManager delivers only broadcasts sent within this app's process.
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	// Unbind from the audio service and unregister the receivers.

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved before leaving, unless the manager is saving or expanding it.
		if (playlistExpandable && !Audio606532_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled before unbinding so the task stops using the cache service.
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbind from the service.

		if (serviceBound)
		{
			// serviceBinding is cleared together with serviceBound so the next onStart binds
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Cached views are dropped and looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The list reaches the manager through its static slot, set before startService, while the
	 * file name travels in the intent; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606532.PlaylistManager.action.SAVE",
				null, this, Audio606532_PlaylistManager.class);

		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio606532_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(intent);
	}

	/**
	 * On connect, the activity and service settle on one list instance. If the service already
	 * holds a non-empty list that is this list, the activity adopts the service's instance and
	 * points the adapter at it; if the service's list is missing or empty, the service gets the
	 * activity's list; a different non-empty list is left in the service. Pending auto-play then
	 * runs and the mode icons are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;

			updateControls();

			// If the service is paused, blink the current time.

			if (audioService != null)
			{
				if (isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			if (currentPlaylist != null && audioService != null)
			{
				// If the service doesn't already have a list, give it this one.

				Playlist listToModify = audioService.getPlaylist();

				if (listToModify != null && listToModify.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(listToModify))
					{
						// If our current instance matches the one that the service has,
						// use the service's instance.

						currentPlaylist = listToModify;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(listToModify);
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Evaluated after the handoff: a service paused on a different, kept list still
				// allows auto-play, and playTrack then gives it this list.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}

			refreshModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Toggles the visibility of the current time while playback is paused.

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies blinkVisible and then flips it, so ticks alternate between shown
			// and hidden.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * The timer stops only when the time view exists, and the view is then forced visible so it
	 * never stays hidden between ticks.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetPlaybackProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The icons follow the stored preferences rather than the service.
	 */
	private void refreshModes()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Reads PREF_PLAYLIST_MODE and defaults to SEQUENTIAL when the key is unset. The fallbacks to
	 * the list, the service and SEQUENTIAL apply only when getPrefs returns null. A stored name
	 * that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (currentPlaylist != null)
				return currentPlaylist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for PREF_REPEAT_MODE, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (currentPlaylist != null)
				return currentPlaylist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Marks the row current in the activity's list, gives the service that list and sends its play
	 * action with TRACK_INDEX. The item is fetched from the adapter, so nothing plays when the
	 * adapter is missing or has no item at that row. With the service unbound, the same intent is
	 * used to bind again; otherwise the controls refresh at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;

			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropped so setTrackTitle looks the title view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Each item uses the row position as its item id and a MENU_* constant as its group id, which
	 * onContextItemSelected reads back. The ringtone entry needs telephony; the others depend only
	 * on their enabled flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
			return;

		AudioItem selectedItem = currentPlaylist.getItem(position);

		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(MENU_SHARE_TRACK_LINK, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id, with the item id as the row index; an item id of -1 or an
	 * unknown group goes to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;

		switch (item.getGroupId())
		{
		// Stores the item and opens the progress dialog; onPrepareDialog starts the lookup from
		// pendingTrackInfoItem.
		case MENU_TRACK_INFO:
		{
			if (currentPlaylist != null)
			{
				AudioItem selectedItem = currentPlaylist.getItem(trackIndex);

				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();

					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case MENU_RINGTONE:
			// Ringtone, notification and alarm follow one path: write-settings access first, then
			// storage permission, then setTrackAsSound, with the REQUEST_* code carried along.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermission(REQUEST_RINGTONE, trackIndex);
				}
				else
				{
					requestWriteSettings(REQUEST_RINGTONE, trackIndex);
				}
			}
			break;
		case MENU_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
				}
				else
				{
					requestWriteSettings(REQUEST_NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;
		case MENU_ALARM_SOUND:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermission(REQUEST_ALARM_SOUND, trackIndex);
				}
				else
				{
					requestWriteSettings(REQUEST_ALARM_SOUND, trackIndex);
				}
			}
			break;
		case MENU_SHARE_TRACK_LINK:
			if (shareEnabled)
			{
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(trackIndex);

					if (selectedItem != null)
					{
						String shareText = buildListeningText(selectedItem);

						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this, appId));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(Audio606532.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio606532.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;
		case MENU_FILE_CACHE:
			// If caching is allowed and the item is not a live stream...

			if (currentPlaylist != null)
			{
				AudioItem selectedItem = currentPlaylist.getItem(trackIndex);

				if (selectedItem != null && selectedItem.isCacheable() &&
						!selectedItem.type.isLiveStream())
				{
					// Store the retrieval intent in the cache item.

					int pendingIntentId = RequestCodes.next();
					Playlist capturedPlaylist = currentPlaylist;
					String capturedTitle = selectedItem.title;

					// Carries what AudioService gets to play this track later: its index, the
					// player type, the playlist id, the manager's action prefix and the title when
					// it is not empty.
					Intent retrievalIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
							null, this, AudioService.class);
					retrievalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
					retrievalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

					if (capturedPlaylist != null)
						retrievalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
								capturedPlaylist.id);
					retrievalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio606532_PlaylistManager.getActionPrefix());

					if (capturedTitle != null && !(capturedTitle.isEmpty()))
						retrievalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", capturedTitle);

					// In case the playlist doesn't exist by the time the cache item is ready,
					// store an intent to load it.

					Intent playlistIntent = Audio606532_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					retrievalIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									playlistIntent, 0));

					// Each PendingIntent takes its own request code from RequestCodes.next,
					// because Android treats PendingIntents whose intents differ only in extras as
					// one unless the request codes differ, so each track keeps its own
					// TRACK_INDEX.
					PendingIntent playIntent = PendingIntent.getService(this, pendingIntentId,
							retrievalIntent, 0);

					if (playIntent != null)
					{
						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent starts it with the same URI and play intent.
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedItem.uri, false, true, playIntent);
						}
						else
						{
							intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", playIntent);

							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_FILE_DOWNLOAD:
			// If caching is allowed and the item is not a live stream...

			if (currentPlaylist != null)
			{
				AudioItem selectedItem = currentPlaylist.getItem(trackIndex);

				if (selectedItem != null && selectedItem.isCacheable() &&
						!selectedItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(selectedItem.uri);
					}
					else
					{
						intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;
		case MENU_FILE_CANCEL:
			if (currentPlaylist != null && audioCacheService != null)
			{
				AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case MENU_PLAY_TRACK:
		case MENU_RESUME_TRACK:
		{
			// Play the item in this position.

			playTrack(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case MENU_PAUSE_TRACK:
		{
			// Pause the track at this position if it is the current one.

			if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					currentPlaylist.isCurrentIndex(trackIndex))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case MENU_STOP_TRACK:
			// Stop the track if it is the current one.

			if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					currentPlaylist.isCurrentIndex(trackIndex))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case MENU_STOP_AND_RESET_TRACK:
			// Stop the track and reset its stored position.

			if (audioService != null && currentPlaylist != null)
			{
				boolean updated = false;

				// For the current track of this list the player is also sought to 0; the stored
				// position is reset in either case when the cache service is bound, and rows are
				// redrawn only if something was reset.
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
						currentPlaylist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Wipe out the stored position so that it will play
					// from the start.

					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(currentPlaylist.getUri(trackIndex), 0);
					}

					updated = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setPlaybackPosition(currentPlaylist.getUri(trackIndex), 0);
					updated = true;
				}

				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes through the bound cache service, or with a DELETE intent when it is not bound.
		case MENU_FILE_DELETE:
			if (currentPlaylist != null)
			{
				AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
				if (selectedItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.delete(selectedItem.uri);
					}
					else
					{
						intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);

						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Play always gives the service this list and starts at the list's current index, or 0 with no
	 * list. Previous and next go to the service only when it holds this list; otherwise they move
	 * this list's current index and redraw the rows without playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
							(currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
					playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else if (currentPlaylist != null)
				{
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (currentPlaylist != null)
				{
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes, and the toast names the new one.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode)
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
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, and with a list also
	 * its playback state name and current index, in the activity's own preferences; refreshList
	 * scrolls back to that row.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;

			// Save the position in shared prefs.

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt(PREF_LIST_INDEX, firstVisible);

					if (currentPlaylist != null)
					{
						ed.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
						ed.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	private static String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private final static long PERIOD_24_HOURS_MILLISECS = (1000L * 60L * 60L * 24L);
	/**
	 * File name under which the manager saves and loads this screen's list.
	 */
	private static String PLAYLIST_FILENAME = "Audio606532_playlist.json";
	/**
	 * Path given to every PlaylistExpander this class builds, for both the resource build and
	 * expansion.
	 */
	private static String PLAYLIST_ID = "Audio606532/playlist_1045840_715513_606532";
	/**
	 * Keys in the getPrefs() file, read by getShuffleMode and getRepeatMode.
	 */
	private static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Resource id of the app name, filled in onCreate and used in the fallback share text.
	 */
	int appId = -1;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * REQUEST_* code and row of a sound request waiting on a dialog, a permission prompt or the
	 * settings screen; -1 when none.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * applyTheme sets inactiveColor from activeColor, and may replace activeColor from the toolbar
	 * theme or the swatch text color.
	 */
	private int inactiveColor = 0xdfffffff;

	private int activeColor = 0xdfffffff;

	// The track to play on startup, if any.

	private int autoPlayTrack = -1;

	/**
	 * The inflated Track Info layout; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset applied after layout by refreshTrackInfoView; prepareTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Last text given to setTrackTitle, saved and restored across recreation.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;

	/**
	 * Refresh action from the options menu; null before onCreateOptionsMenu finds it and when the
	 * menu removes it.
	 */
	private MenuItem refreshItem;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Play the item in this position.

		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The scroll row is saved on every pause, so it survives both recreation and leaving the
	 * screen; retaining is set again in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListIndex();
		retaining = false;
	}

	// Keeps track of whether the Activity is being restarted
	// or actually stopped/destroyed.

	private boolean retaining;

	private AudioCacheService audioCacheService;
	/**
	 * At most one live task: syncCache replaces it and onStop cancels it.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private boolean cacheBound;
	private CacheBinding cacheObserver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// If true, the first song in the playlist starts playing
	// once the list and the service are ready.

	private boolean autoPlayOnStart;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Polls the service while it plays; each run reposts itself only if the service is still
	 * playing, so a pause ends the loop until updateControls starts it again.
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
					final String title;
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						title = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						title = "0:00";
					}
					setCurrentTime(title);

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then a parenthesised list of whichever of album, artist
	 * and year are present, then the URI when shareable. For example title Track 1, album Live and
	 * artist Band with no year give Track 1 (Live, Band). With no title only the URI is used, and
	 * the result is always formatted into the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		StringBuilder b = new StringBuilder();

		if (item != null)
		{
			// If there is a title...

			if (item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				b.append(title);

				if (item.hasShareableUri())
				{
					// If there is already a name in the text, append
					// a space.

					if (b.length() > 0)
						b.append(" ");

					b.append(item.uri);
				}
			}
			else
			{
				// Use the link alone if there is no title.

				if (item.uri != null && item.uri.length() > 0)
				{
					b.append(item.uri);
				}
			}
		}

		return getString(R.string.listening_to, b.toString());
	}

	/**
	 * Once bound, the service is given its cache files with mergeCache and then setCacheFilename,
	 * in that order, before syncCache reconciles the list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCacheFilename("Audio606532_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Saves the track-info state (pending item, texts and scroll offset), the refresh and
	 * expandable flags and the title. onCreate reads the same keys back, so they are restored
	 * there rather than in onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info.

		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read only while the dialog shows; otherwise the key is absent
			// and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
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

	/**
	 * Returning to an expandable list: if the manager last expanded it, expand again; if it was
	 * saved, reload it with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio606532_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PERIOD_24_HOURS_MILLISECS);
		}
	}

	boolean showingTrackInfo;

	private boolean playlistExpandable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio606532_activity_title);

		// setInflatedId(NO_ID) lets the inflated controls keep their own id instead of taking the
		// stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Later code uses recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppUtils.getAppNameResId(this);

		// The local copy also turns true when a pending info item is restored, while the field
		// keeps only the saved flag; the load below checks both.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set autoPlayOnStart if the activity is being started and not restarted.

		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// The AutoPlayTrack extra counts only on a fresh start, never on recreation.
			autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// A launch from a notification does not auto-play.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Nothing is built or loaded here while the manager is loading or expanding the playlist.
		if (!Audio606532_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable list goes through the manager and arrives later as PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED; otherwise the list is built from the resource arrays and shown
			// at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio606532_track_types,
					R.array.Audio606532_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// While track info is being restored, no maximum age is passed.

				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? PERIOD_24_HOURS_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = PLAYLIST_ID;
				Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Audio606532_track_files,
						R.array.Audio606532_track_titles,
						R.array.Audio606532_track_descriptions, R.array.Audio606532_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();

				currentPlaylist = loaded.build();

				refreshList();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start; on
			// recreation they came from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio606532_track_types,
						R.array.Audio606532_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the spinner for an expansion that is already running.
			if (Audio606532_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyTheme to take the active color from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private boolean needRefreshAction;
	private boolean refreshPending;
	private boolean blinkVisible = false;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Ids of the managed dialogs opened with showDialog and discarded with removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The managed-dialog mechanism calls this once per id; onPrepareDialog runs on every showing
	 * and fills in the content.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and back both clear showingTrackInfo, the flag saved in instance
							// state.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog gpd = new ProgressDialog(this);
			gpd.setMessage(getString(R.string.getting_track_info));
			gpd.setIndeterminate(true);
			// Cancelling stops the running lookup and forgets the item; with no task running
			// nothing is reset.
			gpd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			return gpd;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the Track Info dialog's views from the trackInfo fields. Each section is hidden when
	 * its text is null or empty.
	 */
	void refreshTrackInfoView()
	{
		if (trackInfoView == null)
			return;

		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
		{
			String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));

			titleText.setText(title);
		}

		View heading, line;
		TextView text;

		heading = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		text = (TextView)trackInfoView.findViewById(R.id.artist_text);

		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackInfoArtist);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		text = (TextView)trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackInfoAlbum);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		text = (TextView)trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackInfoYear);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackInfoShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		text = (TextView)trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackInfoDescription);
				text.setVisibility(View.VISIBLE);

				final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					// Restore the scroll position after the layout pass.

					sv.post(new Runnable()
					{
						@Override
						public void run()
						{
							sv.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}
	}

	/**
	 * Each time the progress dialog opens, a lookup starts by item kind: live streams use
	 * MetadataTask unless the URI equals lastBadHtml, which shows empty stream info at once;
	 * assets open a file descriptor for AssetInfoTask; anything else uses RemoteInfoTask. The
	 * running task is kept in trackInfoTask so cancelling the dialog or onDestroy can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			// The dialog's fields are filled only while showingTrackInfo is set.
			if (showingTrackInfo)
				refreshTrackInfoView();

			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem item = pendingTrackInfoItem;

			if (item == null)
			{
				// If this didn't happen here, the progress dialog would never be dismissed. A toast
				// tells that no info could be got.

				if (handler != null)
				{
					handler.post(new Audio606532ErrorTask(this));
				}

				return;
			}

			if (item.type.isLiveStream())
			{
				if (isNewHtml(item.uri))
				{
					pendingTrackInfoItem = item;

					MetadataTask task = new MetadataTask(new Audio606532DownloadListener(this, item));
					trackInfoTask = task;
					task.execute(new String[]{ item.uri });
					return;
				}

				showTrackInfo(item, StreamInfo.empty());
				return;
			}

			pendingTrackInfoItem = item;

			TrackInfoListener callback = new Audio606532TrackInfoListener(this, item);

			if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(callback);
				trackInfoTask = task;

				try
				{
					// Assets may be stored in the playlist's folder.

					String fromUri = item.uri;
					String folder = (currentPlaylist != null ? currentPlaylist.folder : null);
					// An empty or missing folder means the URI is already the asset path; e.g.
					// folder audio and URI a.mp3 open audio/a.mp3.
					String filePath = (folder != null && !"".equals(folder) ?
							folder + "/" + fromUri :
							fromUri);

					task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();

					// No info.

					trackInfoTask = null;
					pendingTrackInfoItem = null;

					if (handler != null)
					{
						handler.post(new Audio606532ShowTrackInfoTask(this, item));
					}
					return;
				}
			}

			RemoteInfoTask task = new RemoteInfoTask(callback);
			trackInfoTask = task;
			task.execute(new String[]{ item.uri });
			break;
		}
		}
	}

	/**
	 * A null URI is never new, so a missing live-stream URI shows empty stream info rather than
	 * starting a lookup.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Checks the file on disk at the path the cache service gives for the name; false while the
	 * cache service is unbound or the name is null or empty.
	 */
	private boolean hasCachedFile(String uri)
	{
		return (audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getPath(uri)).exists());
	}

	/**
	 * First step when the app may not change system settings. After the user agrees, the system
	 * write-settings screen for this app opens and onActivityResult resumes with
	 * checkStoragePermission; declining or cancelling clears the parked request.
	 */
	private void requestWriteSettings(final int soundType, final int trackIndex)
	{
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				onClickListener,
				onCancelListener);
	}

	/**
	 * Access is checked again with canWriteSettings rather than from resultCode. If granted, the
	 * parked request goes on to the storage step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Request codes are the REQUEST_* values, each mapped to its sound type; a grant applies it to
	 * pendingTrackIndex, and the pending fields are cleared whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Keeps share only when enabled and refresh only for expandable lists; a refresh requested
	 * before the menu existed starts its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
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

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Refresh saves the scroll row before rebuilding the list. Share prefers what the prepared
	 * service is playing, then the list's current item, then a line naming the app. Each repeat
	 * entry needs a list; without one the item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
		{
			String shareText = "";

			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (shareText.length() > 0)
						shareText += " ";

					shareText += currentItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
			{
				shareText = buildListeningText(currentPlaylist.getCurrentItem());
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, appId));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; a repeat
	 * mode other than ONE_TRACK or ALL_TRACKS shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets activeColor from the argument, or from the toolbar theme's icon color when the argument
	 * is -1, and derives inactiveColor as that theme's disabled shade of it. Play, pause,
	 * previous, next and the three texts get activeColor; shuffle and repeat start with
	 * inactiveColor until refreshModes tints them by mode.
	 */
	private void applyTheme(int color)
	{
		// Get the active color, from the toolbar theme if none is given.

		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}

		// Calculate the inactive color from the active color.

		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio606532_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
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
	protected void onUserLeaveHint()
	{
	}

	/**
	 * An rgb of -1 leaves the controls' background alone; textRgb goes to applyTheme, where -1
	 * means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb)
	{
		if (rgb != -1)
		{
			toolbarColor = rgb;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyTheme(textRgb);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Marks that the activity is being recreated rather than finished; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info lookup and drops the item and the service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	private Playlist currentPlaylist;

	// Request codes for the storage permission.

	private final static int REQUEST_RINGTONE = 1;
	private final static int REQUEST_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_ALARM_SOUND = 3;

	// Sound types passed to SetRingtoneService.

	private final static int SOUND_TYPE_RINGTONE = 1;
	/**
	 * SOUND_TYPE_ALARM is 4 while REQUEST_ALARM_SOUND is 3, so REQUEST_* codes go through the
	 * mapping in checkStoragePermission or onRequestPermissionsResult before reaching
	 * setTrackAsSound.
	 */
	private final static int SOUND_TYPE_NOTIFICATION = 2;
	private final static int SOUND_TYPE_ALARM = 4;

	// Context menu groups.

	private final static int MENU_RINGTONE = 1;
	private final static int MENU_NOTIFICATION_SOUND = 2;
	private final static int MENU_ALARM_SOUND = 3;
	private final static int MENU_SHARE_TRACK_LINK = 4;
	private final static int MENU_TRACK_INFO = 6;
	private static final int MENU_FILE_CACHE = 11;
	private static final int MENU_FILE_DOWNLOAD = 12;
	private static final int MENU_FILE_CANCEL = 13;
	private final static int MENU_PLAY_TRACK = 14;
	private final static int MENU_RESUME_TRACK = 15;
	private final static int MENU_PAUSE_TRACK = 16;
	private final static int MENU_STOP_TRACK = 17;
	private final static int MENU_STOP_AND_RESET_TRACK = 18;
	private static final int MENU_FILE_DELETE = 19;

	/**
	 * Key in the getPreferences file written by saveListIndex.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
}
