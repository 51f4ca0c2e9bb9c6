/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * controls playback through a bound AudioService and tracks downloads through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so service
 * fields are usable only between those two calls. Playlists reach the screen from
 * Audio606549_PlaylistManager as broadcasts, after which syncServicePlaylist, refreshList and
 * updateControls bring the service, the list and the controls into line. Context-menu actions
 * share a track, show its info through a progress dialog and an info dialog, set it as a ringtone,
 * notification or alarm after permission checks, and queue, cancel or delete cached downloads.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so a tap on a row reaches playTrack and a long press reaches
 * onCreateContextMenu.
 */
public class Audio606549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" style.
	 */
	private static ReachabilityChecker parentChecker = new ReachabilityChecker();
	private int toolbarColor;
	/**
	 * Lower-cases a fixed type name and adds a suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+ "_event";
	}

	/**
	 * Builds the share text for one item as "title (artist, album, year)", keeping only the parts
	 * that are non-empty and separating them with commas. For example, title "Track 1" with no
	 * artist, album "Album" and year "2001" gives "Track 1 (Album, 2001)".
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = "";
		if (item != null) {
			String itemName = item.title;
			if (itemName != null && itemName.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean bAuthor = (author != null && author.length() > 0);
				boolean bAlbum = (album != null && album.length() > 0);
				boolean bYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays "Track 1" rather than becoming "Track 1 ()".
				if (bAuthor || bAlbum || bYear) {
					itemDescription = itemName + " (";
					if (bAuthor) {
						itemDescription += author;
						if (bAlbum) {
							itemDescription += ", " + album;
						}
						if (bYear) {
							itemDescription += ", " + year;
						}
					} else if (bAlbum) {
						itemDescription += album;
						if (bYear) {
							itemDescription += ", " + year;
						}
					} else if (bYear) {
						itemDescription += year;
					}
					itemDescription += ")";
				} else {
					itemDescription = itemName;
				}
				// The uri goes after a space only when the item reports a shareable uri, giving
				// "Track 1 (Album, 2001) <uri>".
				if (item.hasShareableUri()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item.uri;
				}
			} else {
				// An untitled item is described by its uri alone, with no shareable check; a null
				// or empty uri leaves the description empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					itemDescription = item.uri;
				}
			}
		}
		// The description, even when empty, is always wrapped in the listening_to format string,
		// so callers get the formatted sentence rather than the bare description.
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with what the audio
	 * service is playing, off the UI thread. It returns whether any entry changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute;
	 * syncCache does this.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio606549 activity;
		@Override
		protected final Object doInBackground(Object[] _args) {
			boolean bUpdated = false;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// task returns false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Files are checked for existence only when isCachingAllowed is true; otherwise
				// bExistsOnDevice stays false below, so pinned items are unpinned and downloaded
				// items go back to NONE.
				boolean bAllowCellular = NetworkState.isCachingAllowed();
				boolean bAutoCache = NetworkState.isDownloadingAllowed();
				// Both branches share the file checks. Only this one, with a bound audio service,
				// also writes the playing, streaming, paused and stopped states.
				if (activity.audioService != null) {
					boolean bPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on a different playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = (bPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int numTracks = activity.playlist.size();
					// isCancelled is checked before each track, so a restart from syncCache or a
					// cancel from onStop ends the walk between items.
					for (int trackNumber = 0; (trackNumber < numTracks && !isCancelled()); ++trackNumber) {
						AudioItem item = activity.playlist.getItem(trackNumber);
						if (item != null) {
							String audioURI = item.uri;
							boolean bIsCurrentItem = item.matches(currentItem);
							if (activity.cacheService.hasItem(audioURI)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioURI);
								// Pinned entry: the pin survives only if its file is found under
								// the cache service's path.
								if (cacheItem.cached) {
									//item has been pinned
									boolean bExistsOnDevice = false;
									if (bAllowCellular && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = activity.cacheService.getPath(cacheItem.fileName);
										File cachedFile = new File(filePath);
										if (cachedFile.exists()) {
											bExistsOnDevice = true;
										}
									}
									if (!bExistsOnDevice) {
										//file no longer exists
										//revoke pinned status
										activity.cacheService.setCached(audioURI, false);
										bUpdated = true;
									}
								} else {
									// An unpinned entry marked DOWNLOADED is pinned again when its
									// file is found and reset to NONE when it is not; either way
									// the list needs redrawing.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										//the file says it is downloaded
										//check if it still exists
										boolean bExistsOnDevice = false;
										if (bAllowCellular && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.cacheService.getPath(cacheItem.fileName);
											File cachedFile = new File(filePath);
											if (cachedFile.exists()) {
												bExistsOnDevice = true;
											}
										}
										if (bExistsOnDevice) {
											//yes
											activity.cacheService.setCached(audioURI, true);
										} else {
											//no
											activity.cacheService.setStatus(audioURI, CacheItem.CacheState.NONE);
										}
										bUpdated = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded only while automatic downloading
								// is allowed, and only for cacheable items that are not live
								// streams.
								if (bAutoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri);
										}
									}
								} else {
									// An entry still marked PLAYING or STREAMING that is no longer
									// the service's current track in this playlist is set to
									// STOPPED, so old indicators disappear from the rows.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!bPlayingThisPlaylist || !bIsCurrentItem) {
											activity.cacheService.setStatus(audioURI, CacheItem.CacheState.STOPPED);
											bUpdated = true;
										}
									}
								}
							}
							// The current track of this playlist takes its live state from the
							// service, whether or not it had a cache entry; a stopped service
							// leaves its status as it was.
							if (bPlayingThisPlaylist && bIsCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioURI, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(audioURI, CacheItem.CacheState.PLAYING);
									}
									bUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(audioURI, CacheItem.CacheState.PAUSED);
									bUpdated = true;
								}
							}
						}
					}
				} else {
					// No audio service bound: only the pin and download file checks run, and no
					// playback states change.
					int numTracks = activity.playlist.size();
					for (int trackNumber = 0; (trackNumber < numTracks && !isCancelled()); ++trackNumber) {
						AudioItem item = activity.playlist.getItem(trackNumber);
						if (item != null) {
							String audioURI = item.uri;
							if (activity.cacheService.hasItem(audioURI)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioURI);
								if (cacheItem.cached) {
									//item has been pinned
									boolean bExistsOnDevice = false;
									if (bAllowCellular && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = activity.cacheService.getPath(cacheItem.fileName);
										File cachedFile = new File(filePath);
										if (cachedFile.exists()) {
											bExistsOnDevice = true;
										}
									}
									if (!bExistsOnDevice) {
										//file no longer exists
										//revoke pinned status
										activity.cacheService.setCached(audioURI, false);
										bUpdated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										//the file says it is downloaded
										//check if it still exists
										boolean bExistsOnDevice = false;
										if (bAllowCellular && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.cacheService.getPath(cacheItem.fileName);
											File cachedFile = new File(filePath);
											if (cachedFile.exists()) {
												bExistsOnDevice = true;
											}
										}
										if (bExistsOnDevice) {
											//yes
											activity.cacheService.setCached(audioURI, true);
										} else {
											//no
											activity.cacheService.setStatus(audioURI, CacheItem.CacheState.NONE);
										}
										bUpdated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}
			// The result is boxed because this raw AsyncTask passes it to onPostExecute as an
			// Object.
			return new Boolean(bUpdated);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object _result) {
			// Runs on the UI thread. The adapter is told to redraw only when the task was not
			// cancelled and at least one entry changed.
			Boolean bUpdated = (Boolean)_result;
			if (!isCancelled() && bUpdated.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Stores the request code and track index in fields, because the dialog callbacks and the
	 * permission result receive only the request code. Without storage permission it shows a
	 * rationale dialog or asks the system, and onRequestPermissionsResult finishes the job. With
	 * permission it calls setAsSound at once and clears the fields.
	 */
	private void requestStorageAndSet(final int _requestID, final int _trackIndex) {
		permissionRequestCode = _requestID;
		permissionTrackIndex = _trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface _dialog, int _which) {
						switch (_which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// "Yes" in the rationale dialog asks the system, reusing the
								// stored request code so onRequestPermissionsResult can tell which
								// sound to set.
								ActivityCompat.requestPermissions(Audio606549.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							// "No", neutral and any other button drop the pending request by
							// resetting both fields to -1.
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};
				// Dismissing the dialog with back or an outside tap also drops the pending
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface _dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No rationale is needed, so the system is asked directly and the answer arrives
				// in onRequestPermissionsResult.
				int requestID = permissionRequestCode;
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestID);
			}
		} else {
			//already granted
			switch (_requestID) {
				case ringtoneRequest:
					setAsSound(_trackIndex, 1); //ringtone
					break;
				case notificationRequest:
					setAsSound(_trackIndex, 2); //notification
					break;
				case alarmRequest:
					setAsSound(_trackIndex, 4); //alarm
					break;
				default:
					break;
			}
			// The request is complete, so -1 marks that nothing is pending.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives; the cancel listener covers dismissals.
	 */
	private void showConfirmDialog(final String _message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(_message)
				.setPositiveButton(R.string.yes, clickListener)
				.setNegativeButton(R.string.no, clickListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio606549_activity_title); }
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; it is null until the
	 * first bind completes, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBound and serviceBindPending together stop onStart from binding again while a bind is
	 * still in progress; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * True while the track info dialog is shown; it is saved across recreation, and both dialog
	 * exits set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
	 * and refreshList first has both a playlist and a service consumes it and starts track 0.
	 */
	private boolean m_bAutoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It wins over
	 * m_bAutoPlayPending and is reset after one attempt.
	 */
	private int m_nAutoPlayTrack = -1;
	/**
	 * Decided from the track type and file arrays; when true, the playlist is loaded or expanded
	 * by the playlist manager instead of being built in place.
	 */
	private boolean m_bPlaylistIsExpandable;
	/**
	 * -1 means not yet set; onCreate fills it, and the share fallbacks pass it to
	 * AppUtils.getAppName.
	 */
	int accentColor = -1;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * These codes double as permission request codes and, through onContextItemSelected, stand for
	 * context-menu groups 1, 2 and 3.
	 */
	private static final int ringtoneRequest = 1;
	private static final int notificationRequest = 2;
	private static final int alarmRequest = 3;
	/**
	 * -1 in both fields means no sound request is waiting for a permission answer.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Track info dialog contents, filled by showTrackInfo and the info listeners and saved in
	 * onSaveInstanceState so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheBinding cacheRef;
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Both colours start at the same value; applyColors, called from onCreate and
	 * onToolbarSwatchReady, replaces them.
	 */
	private int activeColor = -1 & ~0x20000000;
	private int inactiveColor = -1 & ~0x20000000;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * When the cache service connects, the shared cache file is merged and this screen's own cache
	 * file name is set. syncCache runs only after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName _className, IBinder _binder) {
			ServiceBinder binder = (ServiceBinder) _binder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCacheFilename("Audio606549_cache.dat");
			syncCache();
		}
		@Override
		public final void onServiceDisconnected(ComponentName _className) {
			// Only the flags change on disconnect; cacheService keeps its reference.
			cacheBound = false;
			cacheRef = null;
		}
	};
	private String statusText;
	/**
	 * Both ways of leaving the info dialog clear showingTrackInfo, so onSaveInstanceState no
	 * longer reports it as open.
	 */
	private DialogInterface.OnCancelListener trackInfoCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface _dialog) {
			showingTrackInfo = false;
		}
	};
	private DialogInterface.OnClickListener trackInfoClickListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface _dialog, int _which) {
			showingTrackInfo = false;
		}
	};
	/**
	 * Cancelling the progress dialog cancels the running metadata task, forgets the pending item
	 * and removes the dialog, so onCreateDialog builds a fresh one next time. Nothing happens when
	 * no task is running.
	 */
	private DialogInterface.OnCancelListener metadataCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface _dialog) {
			if (metadataTask != null) {
				metadataTask.cancel(true);
				metadataTask = null;
				pendingItem = null;
				removeDialog(DLG_TRACKINFO_PROGRESS);
			}
		}
	};
	/**
	 * Item whose info is being fetched; it is saved as "GettingTrackInfo", and onPrepareDialog
	 * reads it to start the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * The uri that isNewHtml compares against; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Each tick flips the current-time label between visible and invisible, so the time flashes
	 * while playback is paused. It is started on Paused and stopped through stopBlinking.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(m_bBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				m_bBlinkVisible = !m_bBlinkVisible;
			}
		}
	});
	private boolean m_bBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and time label to the service's position, then reposts itself every 1000
	 * ms while the service is playing, so the chain ends once playback stops. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * When the player service connects, this stores it, refreshes the controls, starts blinking if
	 * this playlist is paused, and reconciles playlists. Any pending autoplay runs next, and the
	 * shuffle and repeat icons are set last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName _className, IBinder _binder) {
			ServiceBinder binder = (ServiceBinder) _binder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				if (playlist != null) {
					if (audioService != null) {
						Playlist oldPlaylist = audioService.getPlaylist();
						// A service with no playlist, or an empty one, takes this screen's
						// playlist.
						if (oldPlaylist == null || oldPlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
						} else if (playlist.isSamePlaylist(oldPlaylist)) {
							playlist = oldPlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(oldPlaylist);
							}
						}
					}
					// Autoplay is allowed only when the service is stopped, or paused on a
					// different playlist, so a track of this playlist that is playing or paused is
					// never restarted.
					boolean bCanAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// A specific track wins over plain autoplay. For example, m_nAutoPlayTrack = 3
					// with a stopped service plays track 3. Both flags are cleared even when
					// playback was not allowed.
					if (m_nAutoPlayTrack >= 0) {
						if (bCanAutoPlay) {
							playTrack(m_nAutoPlayTrack);
						}
						m_nAutoPlayTrack = -1;
						m_bAutoPlayPending = false;
					} else if (m_bAutoPlayPending) {
						if (bCanAutoPlay) {
							playTrack(0);
						}
						m_bAutoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName _className) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingConfig;
	private MenuItem refreshItem;
	/**
	 * Records a spin requested before the menu existed; onCreateOptionsMenu replays it once
	 * refreshItem is available.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it inactive. SHUFFLE keeps
	 * the current drawable and only tints it active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF, ALL_TRACKS and unknown modes use the
	 * plain repeat drawable, and only ONE_TRACK and ALL_TRACKS get the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service is on this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean _bPlay) {
		boolean bPlaying = (_bPlay && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (bPlaying) {
				playButton.setVisibility(View.GONE);
			} else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (bPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True only for a non-null string that differs from lastBadHtml; null always gives false. With
	 * lastBadHtml null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				newHtml = true;
			}
		}
		return newHtml;
	}
	/**
	 * The view is looked up on first use and cached; onStop does not clear this field.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	/**
	 * Reuses one Toast, so quick successive messages replace the text instead of queueing. Null or
	 * empty messages are ignored.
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
	/**
	 * Asks before opening the system write-settings screen. "Yes" starts it for this package with
	 * request code 50, and onActivityResult continues with requestStorageAndSet; any other answer
	 * or a dismissal drops the pending request.
	 */
	private void requestWriteSettingsAndSet(final int _requestID, final int _trackIndex) {
		permissionRequestCode = _requestID;
		permissionTrackIndex = _trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface _dialog, int _which) {
				switch (_which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					default: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface _dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Looked up on first use and cached, like the current-time view.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	/**
	 * An accent of -1 means the active colour comes from the toolbar theme's icon colour; if that
	 * theme cannot be resolved, activeColor keeps its previous value. The inactive colour is the
	 * theme's disabled form of the active colour. Transport buttons and time labels get the active
	 * colour, while shuffle and repeat start inactive until their update methods tint them.
	 */
	private void applyColors(final int _accent) {
		int darkAccent = _accent;
		if (darkAccent == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				darkAccent = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme));
				activeColor = darkAccent;
			}
		} else {
			activeColor = darkAccent;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, theme), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, that the device has telephony. It then hands
	 * the item, the playlist folder and the type (1 ringtone, 2 notification, 4 alarm) to
	 * SetRingtoneService. Each failed check shows its own long toast.
	 */
	private void setAsSound(int _trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(_trackIndex)) {
					audioItem = playlist.getItem(_trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio606549.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == 1) {
							Toast.makeText(Audio606549.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio606549.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio606549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio606549.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Accepts only types 1, 2 and 4, and any other value throws. onRequestPermissionsResult
	 * reaches setAsSound only through its three request-code cases, which map to these values.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}
	/**
	 * Sets the playlist's current index, then reads the item from the adapter. With no such item
	 * or no service it does nothing further; otherwise it gives the service this playlist and
	 * sends a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int _index) {
		if (playlist != null) {
			playlist.setCurrentIndex(_index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(_index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio606549.this, audioService.getClass());
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", _index);
				startService(intent);
				// Clearing titleView makes the next setTrackTitle look the view up again.
				titleView = null;
				// If the binding was dropped, the play intent is also used to bind again;
				// otherwise the controls are refreshed now.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	/**
	 * statusText keeps the last title for onSaveInstanceState and for the no_track checks in
	 * updateControls and the receiver.
	 */
	private void setTrackTitle(String status) {
		this.statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}
	/**
	 * Hands the manager a playlist built from the expander without resource arrays, then asks it
	 * to expand from the four track arrays and save the result to the json file. The spinner runs
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606549_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio606549/playlist_1045840_715513_606549";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio606549_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606549_track_files);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606549_track_titles);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606549_track_descriptions);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606549_track_types);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606549_playlist.json");
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	/** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
	private void syncCache() {
		// A running sync is cancelled first, so only the newest task is ever referenced.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist. It then
	 * restarts the cache sync and scrolls to the row saved by savePlaybackState. Pending autoplay
	 * runs here under the same stopped-or-paused-elsewhere rule as onServiceConnected, but only
	 * when the service is already bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606549));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (m_nAutoPlayTrack >= 0) {
					boolean bPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !bPlayingThisPlaylist)) {
						playTrack(m_nAutoPlayTrack);
					}
					m_nAutoPlayTrack = -1;
					m_bAutoPlayPending = false;
				} else if (m_bAutoPlayPending) {
					boolean bPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !bPlayingThisPlaylist)) {
						playTrack(0);
					}
					m_bAutoPlayPending = false;
				}
			}
		}
	}
	@Override
	public void onItemClick(int _position) {
		// Negative positions are ignored.
		if (_position < 0) {
			return;
		}
		playTrack(_position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Dialog ids for the managed-dialog API: the info dialog and the progress dialog shown while
	 * info is fetched.
	 */
	private static final int DLG_TRACKINFO = 2;
	private static final int DLG_TRACKINFO_PROGRESS = 3;
	/**
	 * Posts the work to the handler so the progress dialog is removed and the info dialog is shown
	 * on the UI thread after the current callback. Artist, album and year are cleared; the
	 * description comes from the item.
	 */
	void showTrackInfo(AudioItem item, final StreamInfo si) {
		resetTrackInfo();
		if (handler != null) {
			final String properName = item.title;
			final AudioItem finalItem = item;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcast = "";
					removeDialog(DLG_TRACKINFO_PROGRESS);
					// With real stream info, the title becomes the item title, two line separators
					// and the song title when one is reported. For example, "Radio", a blank line
					// and then "Song". Without stream info, or with the empty StreamInfo, only the
					// item title is shown.
					if (si != null && si != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						String infoName = si.getSongTitle();
						if (infoName.length() > 0) {
							infoName = properName + lineSep + lineSep + si.getSongTitle();
						} else {
							infoName = properName;
						}
						trackInfoTitle = (infoName);
						// A non-zero status reads as online. The statistics lines follow in order:
						// listeners, peak, max and bitrate.
						int resId = (si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = getString(resId)
								+ lineSep
								+ getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners, si.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners, si.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate, si.bitrate)
								+ "";
					} else {
						trackInfoTitle = (properName);
					}
					trackInfoArtist = ("");
					trackInfoAlbum = ("");
					trackInfoYear = ("");
					trackInfoShoutcast = (shoutcast);
					trackInfoDescription = (finalItem.description);
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(DLG_TRACKINFO);
					isNewHtml(finalItem.uri);
				}
			});
		}
	}
	/** Ends the retrieval of track info: the pending item and task are cleared. */
	void resetTrackInfo() {
		pendingItem = null;
		metadataTask = null;
	}
	/** The next track info dialog opens at the top of its text. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected reads back. An invalid
	 * position leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Assumes telephony when the manager is unavailable; it reports false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}
	/**
	 * With a menu item, it expands the item's action view now. Without one, it sets
	 * refreshSpinning so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	/**
	 * Collapses the action view if the item exists and always clears the pending flag.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}
	/**
	 * Applies the mode to the service and the screen's playlist, updates the icon and stores the
	 * mode name under REPEAT_MODE; commit writes it synchronously. A toast appears only for a
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Reads REPEAT_MODE and falls back to OFF when the key is missing. The playlist, service and
	 * OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Looks the seek bar up on every call. When the service is on this playlist, it enables the
	 * bar, sets max, position, time labels and title once prepared, and installs the seek
	 * listener. Otherwise it resets everything to the idle no_track state and redraws the list.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is taken from the service only when none is shown yet or when the
					// no_track placeholder is showing, so an error text set by the receiver stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String durationText = "";
					if (progress != -1) {
						seekBar.setProgress(progress);
						durationText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						durationText = "0:00";
					}
					setCurrentTime(durationText);
					progress = audioService.getDuration();
					if (progress != -1) {
						durationText = TimeFormatter.format(progress);
					} else {
						durationText = "0:00";
					}
					setTotalTime(durationText);
					// Starts the once-a-second position updates only while actually playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service is still on this
						// playlist; the time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The manager reads the playlist from its static slot, so setLoadedPlaylist must run before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.action.SAVE", null, this, Audio606549_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606549_playlist.json");
		Audio606549_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	// Hands a newly loaded playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// When the service's playlist is not equal to the screen's current one, it must be
				// the same playlist as the new one; otherwise the service is on something else and
				// is left untouched.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if the new list's item there is the item
					// the service is playing. Otherwise the item is looked up in the new list,
					// first as an item and then by its uri. If both lookups miss, the index is -1.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index still -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state, so rows show the right
				// state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, in which case it simply takes
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Saves the first fully visible row as listIndex, or 0 when no row is fully visible, for
	 * refreshList to scroll back to. The playlist's playback state and current track are saved
	 * alongside it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Setting SHUFFLE reshuffles the screen's playlist. The service's playlist is reshuffled only
	 * when its order differs from the screen's, and the mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean bSame = false;
				if (playlist != null) {
					bSame = audioPlaylist.hasSameOrder(playlist);
				}
				if (!bSame) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (confirmation != null && confirmation.length() > 0) {
			showToast(confirmation);
		}
	}
	/**
	 * A named preferences file for shuffle and repeat modes, separate from the activity-private
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	/**
	 * Reads PLAYLIST_MODE and falls back to SEQUENTIAL when the key is missing; the other
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * True only when the service, a playlist and the service's playlist are all present and the
	 * two are the same playlist; most control updates depend on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Stops the flashing and leaves the time label visible; nothing happens before the label has
	 * been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(final View v) {
		// A null view maps to id 0, which matches no branch.
		int id = (v != null ? v.getId() : 0);
		if (id == R.id.play) {
			// Play hands the service this playlist and sends the playlist's current index, or 0
			// without a playlist, with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service when it plays this playlist. Otherwise they only
			// move the playlist's own current index and redraw the rows, with nothing played.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio606549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio606549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the change
			// with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
			// back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	@Override
 	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set in onCreateContextMenu, and the group id selects
		// the action. Every listed group returns true, even when its checks stop it from doing
		// anything.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean bHandled = false;
		switch (item.getGroupId()) {
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					String message = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							message = describeItem(audioItem);
							// An empty description falls back to "listening to" the app name.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio606549.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio606549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					// Sound actions need write-settings permission first; when it is missing, the
					// settings screen comes first and storage permission is asked for afterwards.
					if (canWriteSettings()) {
						requestStorageAndSet(alarmRequest, position);
					} else {
						requestWriteSettingsAndSet(alarmRequest, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(notificationRequest, position);
					} else {
						requestWriteSettingsAndSet(notificationRequest, position);
					}
				}
				break;
			}
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(ringtoneRequest, position);
					} else {
						requestWriteSettingsAndSet(ringtoneRequest, position);
					}
				}
				break;
			}
			case 6: { //Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						boolean bIsLive = audioItem.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog, which reads pendingItem when
						// the progress dialog is shown.
						pendingItem = audioItem;
						showDialog(DLG_TRACKINFO_PROGRESS);
					}
				}
				break;
			}
			// Queues a download that plays on completion. A play intent for this row, playlist id,
			// manager prefix, title and a playlist-load PendingIntent is wrapped in a service
			// PendingIntent for the cache service. A bound cache service gets it directly;
			// otherwise it travels in a DOWNLOAD intent.
			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent cacheIntent = null;
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606549_PlaylistManager.getActionPrefix());
								// The title extra is added only when non-empty.
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
								}
								//get intent to load playlist
								Intent loadIntent = Audio606549_PlaylistManager.createLoadIntent(this, "Audio606549_playlist.json");
								intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								cacheIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (cacheIntent != null) {
									boolean bAutoPlayOnCompletion = true;
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, bAutoPlayOnCompletion, cacheIntent);
									} else {
										Intent cacheServiceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheServiceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
										cacheServiceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", bAutoPlayOnCompletion);
										cacheServiceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", cacheIntent);
										startService(cacheServiceIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			// A plain download with no autoplay, sent directly or by intent just like group 11.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
									boolean bAutoPlayOnCompletion = false;
									cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", bAutoPlayOnCompletion);
									startService(cacheIntent);
								}
							}
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the service's current track in this
			// playlist.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean bPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (bPlaying && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean bPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (bPlaying && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the playing row, this seeks to 0 and resets the stored position. For any other
			// row it resets only the stored position, which needs the cache service, and the rows
			// are redrawn when either happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean bPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (bPlaying && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						bHandled = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						bHandled = true;
					}
					if (bHandled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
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
	 * Inflates the controls, wires the buttons and list, and restores saved state. It then either
	 * asks the manager to load the playlist, builds it from resources, or waits for a load already
	 * running, and applies theme colours last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio606549_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The stub is replaced by the music controls layout; setInflatedId(View.NO_ID) keeps
            // the stub's id off the inflated view.
            View statusControls = stub.inflate();
            if (statusControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}
		boolean showingTrackInfoState = false;
		if (savedInstanceState != null) {
			// Reads the same keys onSaveInstanceState writes; a pending info fetch counts as
			// showing track info.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfoState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			m_bPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay track is honoured only on a fresh launch, never after recreation.
			m_nAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Plain autoplay is wanted on a fresh launch that did not come from a notification.
		m_bAutoPlayPending = (savedInstanceState == null && !fromNotification);
		if (!Audio606549_PlaylistManager.isLoadingOrExpanding(this)) {
			m_bPlaylistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio606549_track_types,
					R.array.Audio606549_track_files);
			if (m_bPlaylistIsExpandable) {
				refreshNeeded = true;
				long age;
				// The load allows a file up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old,
				// or passes 0 when the info dialog was showing or pending.
				if (!showingTrackInfo && !showingTrackInfoState) {
					long delta = 24 * 60 * 60 * 1000;
					age = delta;
				} else {
					age = 0;
				}
				loadPlaylist(age);
			} else {
				// Non-expandable playlists are built from the resource arrays in place and listed
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio606549/playlist_1045840_715513_606549";
				expander = expander.fromResources(this,
					R.array.Audio606549_track_files,
					R.array.Audio606549_track_titles,
					R.array.Audio606549_track_descriptions,
					R.array.Audio606549_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is already loading or expanding, and its broadcast will deliver the
			// playlist; after recreation the saved flags are kept.
			if (savedInstanceState == null) {
				m_bPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio606549_track_types, R.array.Audio606549_track_files);
				refreshNeeded = m_bPlaylistIsExpandable;
			}
			if (Audio606549_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		{
			Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (defaultDisplay != null) {
				lastRotation = defaultDisplay.getRotation();
			}
		}
		// -1 takes colours from the toolbar theme; onToolbarSwatchReady may recolour later.
		applyColors(-1);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Called once per id until removeDialog. The info dialog's view is kept in trackInfoView for
	 * updateTrackInfoText, and the progress dialog is indeterminate and cancelled through
	 * metadataCancelListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_TRACKINFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, trackInfoClickListener)
						.setOnCancelListener(this.trackInfoCancelListener);
				android.support.v7.app.AlertDialog dialog = builder.create();
				return dialog;
			case DLG_TRACKINFO_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(metadataCancelListener);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}
	/**
	 * Fills the track info dialog's views from the trackInfo fields. Each field is hidden together
	 * with its heading and divider when empty. The title falls back to a "no title" string.
	 */
	void updateTrackInfoText() {
		if (trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
			View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
			View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View theHeading = (View) trackInfoView.findViewById(R.id.description_heading);
			View theLine = (View) trackInfoView.findViewById(R.id.description_line);
			TextView theText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (theHeading != null) {
					theHeading.setVisibility(View.VISIBLE);
				}
				if (theLine != null) {
					theLine.setVisibility(View.VISIBLE);
				}
				if (theText != null) {
					theText.setText(trackInfoDescription);
					theText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the text has been laid out, restoring
					// the offset saved in onSaveInstanceState.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (theHeading != null) {
					theHeading.setVisibility(View.GONE);
				}
				if (theLine != null) {
					theLine.setVisibility(View.GONE);
				}
				if (theText != null) {
					theText.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Runs on every showDialog. The info dialog is refilled only while showingTrackInfo is set,
	 * and the progress dialog starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (DLG_TRACKINFO == id) {
			if (showingTrackInfo) {
				updateTrackInfoText();
			}
		} else if (DLG_TRACKINFO_PROGRESS == id) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream starts a MetadataTask on its uri. When the uri equals lastBadHtml,
				// the info is shown at once with empty stream info.
				if (item.type.isLiveStream()) {
					String newhtml = item.uri;
					if (isNewHtml(newhtml)) {
						final AudioItem finalItem = item;
						pendingItem = finalItem;
						metadataTask = new MetadataTask(new Audio606549DownloadListener(this, finalItem));
						metadataTask.execute(new String[] {newhtml});
					} else{
						showTrackInfo(item, StreamInfo.empty());
					}
				} else{
					final AudioItem finalItem = item;
					pendingItem = finalItem;
					TrackInfoListener listener = new Audio606549TrackInfoListener(this, finalItem);
					// Assets are read through an AssetInfoTask on a file descriptor; other items
					// go to a RemoteInfoTask with their uri.
					if (item.isAsset()) {
						metadataTask = new AssetInfoTask(listener);
						try {
							String assetPath = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// A non-empty playlist folder is prefixed: folder "audio" with uri
							// "track1.mp3" opens "audio/track1.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = (folder + "/" + assetPath);
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							metadataTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException _e) {
							_e.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and the
							// info dialog is still shown for the item.
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio606549ShowTrackInfoTask(this, finalItem)); //we have to do it in a runnable so that we can remove the dialog
							}
						}
					} else{
						metadataTask = new RemoteInfoTask(listener);
						String filePath = item.uri;
						metadataTask.execute(new String[] {filePath});
					}
				}
			} else{
				// With no pending item, an error task is posted instead.
				if (handler != null) {
					handler.post(new Audio606549ErrorTask(this)); //we have to do it in a runnable so that we can remove the dialog
				}
			}
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onDestroy() {
		// The running metadata task is cancelled and the pending item and service reference are
		// dropped before the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat choices count as handled only when a playlist exists. Shuffle choices leave
		// bHandled false, so they also go to super, whose answer is returned.
		boolean bHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:{
				Toast.makeText(Audio606549.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				bHandled = true;
				break;
			}
			case R.id.repeat_mode_off:{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off:{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// Prefers the service's now-playing text plus a shareable uri. Without a prepared
			// service it describes the playlist's current item, and with neither it falls back to
			// "listening to" the app name.
			case R.id.share:{
				String what = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						what = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (what.length() > 0) {
								what += " ";
							}
							what += item2.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currItem = playlist.getCurrentItem();
						what = describeItem(currItem);
					}
				}
				if (what.length() == 0) {
					what = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, what);
				startActivity(sendIntent);
				bHandled = true;
				break;
			}
			case R.id.refresh:{
				// The list position is saved before expanding, so refreshList can scroll back
				// after the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				bHandled = true;
				break;
			}
			case R.id.stop:{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				bHandled = true;
				break;
			}
			default:{
				break;
			}
		}
		if (!bHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the screen pauses.
		savePlaybackState();
		retainingConfig = false;
	}
	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		if (m_bPlaylistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio606549_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	/**
	 * Asks the manager to load the json file if it is no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.action.LOAD", null, this, Audio606549_PlaylistManager.class);
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606549_playlist.json");
		intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", m_bPlaylistIsExpandable);
		bundle.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache bind shares the player's guard, so both services are bound together or not
			// at all.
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
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}
	/**
	 * Before API 23 there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					int requestID = permissionRequestCode;
					int trackIndex = permissionTrackIndex;
					if (requestID != -1 && trackIndex != -1) {
						requestStorageAndSet(requestID, trackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (m_bPlaylistIsExpandable) {
			if (!Audio606549_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onToolbarSwatchReady(int _backgroundColor, int _accentColor) {
		if (_backgroundColor != -1) {
			toolbarColor = _backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(_accentColor);
	}
	@Override
	protected void setContentView() {
		//content view
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array.
		String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentNames;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case notificationRequest:
			case alarmRequest:
			case ringtoneRequest: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int type = -1;
					switch (requestCode) {
						case ringtoneRequest:
							type = 1;
							break;
						case notificationRequest:
							type = 2;
							break;
						case alarmRequest:
							type = 4;
							break;
						default:
							break;
					}
					setAsSound(permissionTrackIndex, type);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Handles player broadcasts only while the service plays this playlist; anything else is
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
				intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateStr);
				switch (audioState) {
					// Preparing shows the service's title and the pause button and resets the
					// time; Playing does a full control update; Paused starts the blinking.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopped resets the bar and time and shows play. A real title is blanked,
					// while the no_track placeholder stays.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the rows so their indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder. While the service is stopped, a
				// real title already on screen is blanked instead of being replaced.
				String titleText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								titleText = "";
							}
						}
					}
				}
				setTrackTitle(titleText);
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; null messages are ignored.
				String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the screen's
	 * playlist, takes the stored repeat and shuffle modes, and is synced to the service and the
	 * list. A failed load triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the screen's playlist is replaced, so it compares the service
				// with the old playlist: true when the service has none or holds the same one.
				boolean bShouldAutoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio606549_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again and the controls are refreshed, and
					// blinking resumes if this playlist is paused.
					savePlaylist();
					if (bShouldAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//try to expand the playlist
				expandPlaylist();
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a load, again taken before the playlist is replaced.
				boolean bShouldAutoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio606549_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (bShouldAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not the expanded playlist could be read.
				stopRefreshSpinner();
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606549.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the spinner; the other statuses are
				// ignored.
				String status = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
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
}
