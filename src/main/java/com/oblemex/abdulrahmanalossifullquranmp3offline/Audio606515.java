/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and mirrors the playback state in a seek
 * bar, time labels, a title line and play/pause, shuffle and repeat controls. The playlist comes
 * either straight from resource arrays or, when expandable, from Audio606515_PlaylistManager,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop undoes all of that, so every service
 * call is guarded by a null check on the service field. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. A per-track context menu
 * sets ringtones after permission checks, shares, downloads or plays a track, and opens a
 * track-info dialog fed by background tasks, while CacheSyncTask reconciles cache entries with the
 * files in storage.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Main activity
 */
public class Audio606515 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * String resource id of the app name, -1 until onCreate resolves it through
     * AppUtils.getAppNameResId; the share actions use it for their fallback "listening to" text.
     */
    int appLabelId = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of loadPlaylist, expandPlaylist and savePlaylistToFile. The loaded list
     * is not carried in the intent; it is read from the static
     * Audio606515_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved JSON playlist was loaded: adopt it, keep the modes the user chose meanwhile,
            // push it to the service, redraw, and write it back to storage.
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service is (or may be) using our playlist
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the current playback mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means no usable list, and then nothing on screen or in the service
                // changes.
                Playlist listCopy = Audio606515_PlaylistManager.getCurrentPlaylist();
                if (listCopy != null) {
                    playlist = listCopy;

                    // The user might have changed the mode while the playlist was loading
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Try to sync service to current playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save to internal storage so it can be reloaded later
                    savePlaylistToFile();

                    // isSame was worked out before playlist was replaced, so it compares the
                    // service's list with the old local list; when the service had no list or was
                    // on this playlist, it gets the new object with its start position reset.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // Restart the blinking time label when the service is paused on this playlist,
                    // because refreshPlayerUi does not start it.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Can't load it (probably because it doesn't exist yet), so load
                // it from the resource
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service is (or may be) using our playlist
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the current playback mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist listCopy = Audio606515_PlaylistManager.getCurrentPlaylist();
                if (listCopy != null) {
                    playlist = listCopy;

                    // The user might have changed the mode while the playlist was expanding
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Try to sync service to current playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The expansion is over whether or not a list came back, so the toolbar spinner
                // started by expandPlaylist stops here.
                stopRefreshAnimation();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String status = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error affects the screen, by stopping the spinner;
                        // load and save errors leave it as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies AudioService broadcasts (state, position, now-playing text, errors) into the player
     * controls of this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore broadcasts that are not about our playlist
            String action = intent.getAction();
            // When the service plays another playlist every broadcast is dropped, even errors, so
            // the controls keep the "no track" state that refreshPlayerUi set for that case.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the bar and time to zero
                    // before any audio arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes everything from the service, which also starts the
                    // once-a-second progress updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the current time blink until
                    // stopBlinking is called.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // onStop clears seekBar, so it is looked up again here to make sure a stop
                    // always resets the bar.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it does not already read "no track", so
                        // that label survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraw the rows so each row's state follows the new playback state; recyclerView
                // is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar, whose max refreshPlayerUi
                    // takes from getDuration.
                    int newPosition = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows "no track". Non-empty text that arrives while the
                // service is stopped is replaced by an empty title unless the title already reads
                // "no track"; for example a stopped service sending "Track 3" leaves the title
                // blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Listens for the result of SetRingtoneService started by setRingtone; both outcomes are
     * received and nothing is shown for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report
            }
        }
    }

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Path given to the playlist builders in both onCreate and expandPlaylist, so each built list
     * carries the same path.
     */
    private static final String PLAYLIST_NAME = "Audio606515/playlist_1045840_715513_606515";

    private static boolean enabled = true;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * "no track" string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is parcelled in
     * onSaveInstanceState, so a recreated activity knows a fetch was running and loads the
     * playlist with age 0.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching info for pendingItem; cancelled by onDestroy and by cancelling the
     * progress dialog.
     */
    TrackInfoTask pendingTask;

    /**
     * Set by serviceConnection; stays non-null after onServiceDisconnected and is cleared only in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and onStop or onServiceDisconnected;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one reconciliation runs at a time; syncCache cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Compared by isNewHtml and carried through the saved-instance bundle under "LastBad7Html";
     * when a live stream's uri equals it, no MetadataTask is started.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog (id 2) is dismissed with OK or cancelled; it
     * decides whether onPrepareDialog fills the views and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resources say the list must be expanded by the playlist manager. Such a
     * list is loaded from "Audio606515_playlist.json", saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; consumed once, by
     * refreshPlaylistView or by onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; null before the menu exists and whenever refreshNeeded is false,
     * in which case the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request to spin the refresh item, recorded when the item does not exist yet;
     * onCreateOptionsMenu honours it, and it survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The local playlist. onServiceConnected may replace it with the service's own object when
     * both are the same playlist, after which both share one instance.
     */
    private Playlist playlist;
    private CacheBinding cacheLoader;

    /**
     * Ringtone action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm, the
     * same codes used as context-menu groups and permission request codes; -1 when nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode, -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Start values only; applyThemeColor in onCreate replaces both colours.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding marks a bind in flight, so a second onStart before onServiceConnected does
     * not bind again; both flags are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: each gates both the context-menu entry and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track named by the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so recreation does not replay it; -1 means none, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;

    /**
     * Content of the track-info dialog. It is kept in fields so it can be saved in the instance
     * bundle and bound again by bindTrackInfoViews after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Before Android M writing system settings needs no runtime grant, so the answer is always
     * true; from M on it is Settings.System.canWrite. A false result sends ringtone actions
     * through requestWriteSettingsAccess.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * True when there is no TelephonyManager or it reports a phone type other than NONE; it hides
     * the ringtone entry and blocks setting a ringtone on devices without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, either a rationale dialog
     * or the system request runs with which as the request code, so onRequestPermissionsResult can
     * map the answer back; with it, setRingtone runs now and the pending pair is cleared.
     */
    private void requestRingtoneAction(int which, int trackIndex) {
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system says the user has refused before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This which is the dialog button and hides the method parameter,
                                // which is why the positive branch requests with
                                // pendingRequestCode rather than the action code.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user doesn't want to give us permission. No problem
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    // The new request reaches onRequestPermissionsResult, which
                                    // uses and then clears the pending pair.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user would like to give us permission.
                                        // So let's request it again
                                        ActivityCompat.requestPermissions(Audio606515.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // The user doesn't want to give us permission. No problem
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                        );
            } else {
                // Request the permission. We should get our callback called
                ActivityCompat.requestPermissions(Audio606515.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // We already have permission
            switch (which) {
                // Same code-to-type mapping as onRequestPermissionsResult: 1 ringtone, 2
                // notification, 3 alarm; any other code does nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Do nothing
                    break;
            }
            // Cleared here because no permission callback follows this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. The positive button opens the system screen
     * with request code 50, and onActivityResult then checks the grant again and replays
     * requestRingtoneAction with the saved pair.
     */
    private void requestWriteSettingsAccess(int which, int trackIndex) {
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;
        // One listener serves both buttons; every answer other than positive clears the pending
        // pair, as does cancelling.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // The user doesn't want to give us permission. No problem
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Let the user grant the permission in the system settings
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page of this app rather than
                                // a list of all apps.
                                intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                                // 50 is the request code that onActivityResult matches.
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The user doesn't want to give us permission. No problem
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that a phone radio exists; each failure shows
     * a toast and returns. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An index of -1, such as a cleared pendingTrackIndex, fails isValidIndex and ends
                // in the "could not get selected item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no file to save, so it is refused with the sound-type name
                    // in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on any device.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing new toasts; null
     * or empty messages are ignored.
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
     * Builds the share text: the title, then any of artist, album and year in parentheses
     * separated by commas, then the uri when it is shareable, all wrapped in the listening_to
     * string. With no title the raw uri is used; a null item yields the wrapper around an empty
     * string.
     */
    private String formatTrackLabel(AudioItem item) {
        String retval = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Surah", no artist, album "Vol 1", year "2010" gives "Surah (Vol
                // 1, 2010)"; with only a year it gives "Surah (2010)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // A shareable uri is appended after a single space, for example "Surah (2010) "
                // followed by the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                retval = title;
            } else {
                // Show the raw URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    retval = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when retval is still empty.
        return getString(R.string.listening_to, retval);
    }

    /**
     * Maps a RingtoneManager type to the word used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String retval;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
            {
                retval = getString(R.string.alarm_sound);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                retval = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_RINGTONE:
            {
                retval = getString(R.string.ringtone);
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retval;
    }

    /**
     * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which savePlaybackState uses.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode with SEQUENTIAL as default. Enum.valueOf never returns null, so the
     * playlist and service fallbacks run only if getSharedPreferences returned null; an unknown
     * stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            retval = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getShuffleMode();
                } else {
                    retval = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return retval;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint. A null mode throws NullPointerException in the switch.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL : {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE : {
                    color = activeColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, reshuffling it for SHUFFLE, then to the service's list,
     * then updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local list is reshuffled on every switch to SHUFFLE, so turning shuffle on again
            // gives a new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled on its own only when there is no local list or
                // hasSameOrder reports a difference. Otherwise it keeps its current order.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // The icon is updated even when neither list exists, because the mode is still stored
        // below.
        updateShuffleIcon(shuffleMode);

        // Store in preferences
        SharedPreferences prefs = getAppPreferences();
        // The stored name is what getShuffleMode reads back, so the preference, not the playlist
        // field, is the mode that the menu and icons show.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as getShuffleMode with OFF as the default; the playlist and service fallbacks
     * run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            retval = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getRepeatMode();
                } else {
                    retval = Playlist.RepeatMode.OFF;
                }
            }
        }
        return retval;
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint; a null mode throws
     * NullPointerException.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF : {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK : {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = activeColor;
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter before the local list field changes; unlike
     * shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Store in preferences
        SharedPreferences prefs = getAppPreferences();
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
     * Asks the playlist manager to read "Audio606515_playlist.json", passing ageMilliseconds as
     * the MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.action.LOAD", null,
                this, Audio606515_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606515_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMilliseconds);
        startService(intent);
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs on the main thread through handler: it closes the progress dialog (id 3), fills the
     * trackInfo fields from the item and the optional stream info, and opens the info dialog (id
     * 2).
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        // Pending state is cleared first, so cancelling the progress dialog afterwards finds no
        // task to cancel.
        cancelTrackInfoRequest();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The comparison with StreamInfo.empty() is by reference, so only that exact
                    // object counts as "no stream info".
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // The title is laid out as the item title, a blank line, then the song
                        // title; with an empty song title only the item title remains.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += nl;
                            trackInfoTitle += nl;
                            trackInfoTitle += trackInfo.getSongTitle();
                        }
                        // A non-zero status reads as online, zero as offline; listener counts and
                        // bitrate follow on their own lines.
                        shoutcast += getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path never fills artist, album or year, so bindTrackInfoViews hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset and showingTrackInfo set before showDialog(2),
                    // because onPrepareDialog binds the views only when that flag is true.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands newList to the service unless the service is busy with a different playlist. When the
     * service's list differs from the current one, its position is carried over into newList; for
     * example, if the service is on index 4 but newList holds another item there, the item is
     * searched by value, then by uri, say found at 7, and newList moves to 7.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // With no service list, newList goes to the service without any index mapping.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service list is neither isEqualTo our current list nor isSamePlaylist with
                // the new one, it is playing something else. The method returns and the service
                // keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Find the track the service is on within the new list, since
                    // the items could have been rearranged
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only while the new list's item at
                    // that index matches the service's current item. Otherwise the item is looked
                    // up in the new list, first as an item and then by URI. -1 means it wasn't found.
                    if (newIndex == -1 || !AudioItem.areSame(newList.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // With no current item in the service the index stays -1, which fails
                        // isValidIndex and leaves newList's position untouched.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newList.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // Make sure it's valid to use setCurrentIndex()
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // newList takes the service's playback state so the rows reflect whether the
                // service is playing or paused.
                newList.playbackState = audioService.getPlaybackState();
            }
            // The service's start position is reset along with the new list.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the current list to "Audio606515_playlist.json"; the intent carries only the file
     * name, and the list itself is handed over through setCurrentPlaylist before the service
     * starts. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.action.SAVE", null,
                this, Audio606515_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606515_playlist.json");
        // Publishing happens before startService, so the list is in place when the save request is
        // started.
        Audio606515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback runs and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: the service playing a different playlist gives show false, so this screen
        // offers play.
        boolean show = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606515_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50; other codes
     * only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The result code is not consulted; canWriteSettings is asked again instead.
        if (requestCode == 50) {
            // This is the result from our call to get WRITE_SETTINGS
            // access, so check again whether it has been granted
            if (canWriteSettings()) {
                // Both pending values must still be set; the replay then goes through the
                // storage-permission check in requestRingtoneAction.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the toolbar, controls and list, restores the saved state, decides on autoplay, then
     * either builds the playlist from resources, asks the playlist manager for it, or waits for a
     * manager job already running; ads, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered with this local manager, so they only see
        // broadcasts sent inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606515_activity_title);

        // Create the music controls at runtime
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);

            // Inflate the stub. If that fails make it disappear
            if (stub.inflate() == null) {
                // If inflation returns nothing the stub is hidden so no empty space remains; the
                // lookups below then return null and are skipped.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code calls recyclerView methods without
        // null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved only once, while it is still -1.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameResId(this);
        }

        // These locals hide the fields of the same name; they only decide below whether the
        // playlist is reloaded with age 0.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a track-info fetch was running when the state was saved.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // A spin request and the menu flags come back, so onCreateOptionsMenu can restore the
            // refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on first creation; a recreated activity gets -1 so it
            // does not play again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a launch from the launcher gives true, while a tap on a notification or a
        // recreation after rotation gives false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, this activity decides where the list comes from; otherwise the
        // receiver gets the manager's result later.
        if (!Audio606515_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio606515_track_types, R.array.Audio606515_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, or expand it if it can't be loaded
                refreshNeeded = true;
                // Age 0 is passed while the info dialog is showing or a fetch was running,
                // DAY_IN_MILLIS otherwise, as the load's MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Audio606515_track_files,
                        R.array.Audio606515_track_titles,
                        R.array.Audio606515_track_descriptions,
                        R.array.Audio606515_track_types);
                // The built list takes the stored shuffle and repeat modes and records this class
                // as its owner.
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // The playlist manager is still working; we get notified when it's done
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the restored flags are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio606515_track_types, R.array.Audio606515_track_files);
            }

            // If we're expanding the playlist then show we are working
            // in the Toolbar
            if (Audio606515_PlaylistManager.isExpanding(this)) {
                // The manager is already expanding, so the toolbar shows it; without a menu item
                // the spin is remembered in refreshSpinning.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when a default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Writes the state that onCreate reads back; the keys here and there must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is stored only while a fetch is running, so onCreate can tell from its
        // presence that one was.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up and its view exists;
        // otherwise the previous trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, keeps or removes the share item, and keeps the refresh item only
     * when refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean customMenu = false;

        // Configure any share (text) actions
        if (showShareAction) {
            // With showShareAction set the share item is always shown in the toolbar with the
            // share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share action from the menu
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spin requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation clears refreshSpinning once it can expand the item.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, customMenu);
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sm = shuffleItem.getSubMenu();
            if (sm != null) {
                // Anything other than SEQUENTIAL ticks shuffle-on.
                MenuItem item = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu strat = repeatItem.getSubMenu();
            if (strat != null) {
                MenuItem item = null;
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks repeat-off.
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        item = strat.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS: {
                        item = strat.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    default: {
                        item = strat.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the playback and cache services when no bind is in place or in flight, registers the
     * three receivers unless already present, and refreshes the controls from any service already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the media player service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a repeated onStart before onServiceConnected does not bind
            // a second time.
            serviceBinding = true;
            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
                    null, Audio606515.this, AudioService.class);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            // The START action and PLAYER_TYPE 0 go to AudioService with the bind;
            // serviceConnection handles the connection.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guard; its connection sets cacheBound, which
            // onStop checks before unbinding.
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls it after
        // unregistering, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            // Listen for state, position, etc. changes from the AudioService
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            audioServiceFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen for ringtone set status
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listen for playlist load/save status
        if (playlistReceiver == null) {
            // Filter for the five playlist-manager results handled by PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Try to get initial UI state now instead of waiting for the first broadcast
        refreshPlayerUi();
    }

    /**
     * Play hands the local list to the service and plays its current index; pause and stop are
     * sent as service actions; previous and next go to the service while it is on this playlist
     * and otherwise only move the local selection; the indicators switch modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Every button except prev and next does nothing until the service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Index 0 is used when there is no local list; with a list its current index
                    // is used.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    // The play action name comes from the service, and the intent targets the
                    // service's own class.
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive also proves that audioService is non-null for the call below.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without an active service the previous item is only selected, and the rows
                    // are redrawn to show it.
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                // Shuffle is a two-state toggle that reads the stored mode, so it stays right even
                // without a playlist.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event": the lowercased type name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * The menu item id carries the track index and the group id carries the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download then play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind to 0, 19 delete the download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Get the item's action type from the group id, which we set when
            // we first installed the menu item
            int groupId = item.getGroupId();

            switch (groupId) {
                // Group 6 stores the item in pendingItem and opens the progress dialog (id 3),
                // whose onPrepareDialog starts the actual fetch.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 1 to 3 first need write-settings access; the storage permission is then
                // checked inside requestRingtoneAction.
                case 1:
                {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(1, trackIndex);
                        } else {
                            requestWriteSettingsAccess(1, trackIndex);
                        }
                    }
                }
                break;

                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(2, trackIndex);
                        } else {
                            requestWriteSettingsAccess(2, trackIndex);
                        }
                    }
                }
                break;

                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(3, trackIndex);
                        } else {
                            requestWriteSettingsAccess(3, trackIndex);
                        }
                    }
                }
                break;

                // Group 4 sends the formatted label as plain text; errors show a toast and no
                // chooser opens.
                case 4:
                {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                // formatTrackLabel always returns listening_to text, with the
                                // app-name text as fallback when it is empty.
                                String message = formatTrackLabel(item1);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Group 11 downloads a cacheable, non-live track and gives the cache service a
                // PendingIntent that later starts PLAY in AudioService with the track index,
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // playlist JSON.
                case 11:
                {
                    // Download the item and play it once it's downloaded
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // PendingIntents with equal intents and the same request code share
                            // one token, so each gets a new code from RequestCodes.next() to keep
                            // its own extras.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE",
                                    0);
                            if (list != null) {
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
                                        list.id);
                            }
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio606515_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE",
                                        title);
                            }
                            // The reload intent is built by the playlist manager for the same JSON
                            // file that this activity loads and saves.
                            Intent loadIntent = Audio606515_PlaylistManager.buildLoadIntent(this,
                                    "Audio606515_playlist.json");
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flag 0 means an existing matching PendingIntent is reused as it is.
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // The bound service is called directly; otherwise the same request
                                // goes as a DOWNLOAD intent with AUTOPLAY true and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, service);
                                } else {
                                    Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                            item1.uri);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
                                            service);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Group 12 downloads the same kind of item without autoplay, directly or through a
                // DOWNLOAD intent.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Group 13 needs a bound cache service; without one nothing is cancelled.
                case 13:
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the chosen track with the local playlist through
                // playTrackAt.
                case 14:
                case 15:
                {
                    // This will play the selected track using the current playlist
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16:
                {
                    // Pause and stop are sent only when the service plays our playlist and the
                    // chosen track is its current one.
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service is on this playlist and the
                        // chosen track is its current one.
                        boolean pause = playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (pause) {
                            // The start position is reset and auto-resume turned off before the
                            // pause is sent.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17:
                {
                    if (audioService != null && playlist != null) {
                        boolean stop = playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (stop) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 18:
                {
                    // On our active list the service seeks to 0. In both branches the track's
                    // playback position becomes 0 when the cache service is bound, and the rows
                    // are redrawn.
                    if (audioService != null && playlist != null) {
                        // changed decides whether the rows are redrawn below.
                        boolean changed = false;
                        boolean forward = playlist.isSamePlaylist(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (forward) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Only the track playing in the service is sought to 0; any other
                            // track just has its stored position reset.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Group 19 removes the download, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    // Remove the download from storage
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item1.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Unknown groups return super's answer instead of true.
                default : {
                    return super.onContextItemSelected(item);
                }
            }
            // Every group handled above reports the item as consumed, even when a check stopped
            // it.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * retval true marks an item as consumed here; the shuffle entries leave it false, so super
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        // goto_current_track only shows a toast.
        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            }

            // The shuffle entries work without a playlist because the mode is stored in
            // preferences; the repeat entries below need a playlist.
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            }

            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            }

            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            }

            // Stop is consumed even when the service is not connected and nothing is sent.
            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }

            // Builds the share text from the service's now-playing text and shareable uri when it
            // is prepared, otherwise from the local current item; if both give nothing, the app
            // name is used.
            case R.id.share : {
                String message = "";
                // The "no track" placeholder is never shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Add the URL of the current item if it can be shared
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else {
                    // A current index of -1 means no current item, so the app-name fallback is
                    // used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                // Example: a service that is not prepared and a list with no current item give the
                // listening_to text with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                retval = true;
                break;
            }

            // The scroll position and index are saved first, then the list is rebuilt from
            // resources by the manager, with the spinner running until it answers.
            case R.id.refresh : {
                // Save the current position, then rebuild the playlist
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            }
        }

        if (!retval) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, stops the cache sync,
     * unbinds both services, unregisters all receivers, drops cached view references and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable, save it
        if (playlistExpandable && !Audio606515_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // A running reconciliation is cancelled because the cache service is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is also cleared so the next onStart binds again; audioService itself
        // stays set until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both are looked up again on next use, by setTrackTitleText and refreshPlayerUi.
        trackTitleView = null;
        seekBar = null;

        // Remove the spinning refresh action if we added it
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // pendingItem is cleared here too, since the activity will not show the result.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the info dialog (id 2) around a freshly inflated layout kept in trackInfoView, and
     * the indeterminate progress dialog (id 3); other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch (id) {
            case 2 : {
                // Show descriptive info for the media file/stream
                LayoutInflater li = LayoutInflater.from(this);
                // trackInfoView is what bindTrackInfoViews fills and where onSaveInstanceState
                // reads the scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not
                // filled or its scroll saved afterwards.
                AlertDialog dialog = alertDialog.create();
                retval = dialog;
                break;
            }

            // The progress dialog shown while a fetch runs; showTrackInfo removes it when the info
            // arrives.
            case 3 : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling with a running task cancels it, clears the pending state and removes
                // the dialog so the next showDialog(3) creates it anew; without a task the dialog
                // just closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If there's a pending task we have to cancel it
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                retval = dialog;
                break;
            }

            default : {
                retval = super.onCreateDialog(id);
                break;
            }
        }
        return retval;
    }

    /** Ends the track-info retrieval: nothing is pending any more. */
    void cancelTrackInfoRequest() {
        // The task itself is not cancelled here; onDestroy and the progress dialog's cancel
        // listener call cancel on it.
        pendingTask = null;
        pendingItem = null;
    }

    /** The next Track Info dialog opens at the top of its text. */
    void prepareTrackInfoDialog() {
        // Used before showing new info so its text starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /** Fills the Track Info dialog's views from the trackInfo fields. */
    void bindTrackInfoViews() {
        // The title is always visible, with a placeholder when empty; artist, album, year, stream
        // info and description each show heading, divider and text when non-empty and hide all
        // three otherwise.
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the "no title" string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // The same show-or-hide pattern repeats for each optional section, each with its own
            // heading and divider ids.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
            } else {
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

            // The stream section carries the online status, listener counts and bitrate assembled
            // by showTrackInfo.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout has measured the new text;
                    // ScrollView.scrollTo clamps to the content size, so an immediate call could
                    // stop short.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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

    /**
     * Runs every time a managed dialog is shown: id 2 is refilled from the fields while
     * showingTrackInfo is true, and id 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The flag check keeps a dialog restored after its dismissal from being refilled.
            case 2 : {
                // Show descriptive info for the media file/stream
                if (showingTrackInfo) {
                    bindTrackInfoViews();
                }
                break;
            }

            // A live stream gets a MetadataTask, an asset an AssetInfoTask and any other item a
            // RemoteInfoTask; each result goes to a listener built with this activity and the
            // item.
            case 3 : {
                // With no pending item there is nothing to fetch; an error task is posted instead.
                if (pendingItem != null) {
                    final AudioItem trackItem = pendingItem;
                    // Live streams get their info from the stream's metadata
                    if (trackItem.type.isLiveStream()) {
                        // For a live stream the uri itself is passed to the metadata task.
                        String html = trackItem.uri;
                        // A uri equal to lastBadHtml gets empty stream info straight away instead
                        // of a new fetch.
                        if (isNewHtml(html)) {
                            pendingItem = trackItem;
                            // The task is stored in pendingTask before it starts, so cancelling
                            // the dialog can stop it.
                            MetadataTask metadataTask = new MetadataTask(new Audio606515DownloadListener(this, trackItem));
                            pendingTask = metadataTask;
                            metadataTask.execute(html);
                        } else {
                            // showTrackInfo closes the progress dialog and shows the title and
                            // description only.
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // Assets and remote items share one listener type.
                        pendingItem = trackItem;

                        TrackInfoListener listener = new Audio606515TrackInfoListener(this, trackItem);

                        // Assets are opened through AssetManager; anything else is treated as a
                        // remote uri.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                // Start loading the metadata. The listener gets called
                                // when it finishes loading
                                String uri = trackItem.uri;
                                // The playlist folder prefixes the asset name: folder "audio" and
                                // uri "001.mp3" give "audio/001.mp3"; a null or empty folder
                                // leaves the uri as it is.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                // openFd throws IOException for a missing asset or for an asset
                                // stored compressed, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (final IOException e) {
                                // On failure the pending state is cleared and a task is posted to
                                // the main thread to show what is known.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    // The dialogs have to be changed on the main thread
                                    handler.post(new Audio606515ShowTrackInfoTask(this, trackItem));
                                }
                            }
                        } else {
                            // The item is a URL, which can take time to process
                            RemoteInfoTask loader = new RemoteInfoTask(listener);
                            // URL items go to RemoteInfoTask with the same listener.
                            pendingTask = loader;
                            // The remote uri is handed to the task, whose listener reports back
                            // when it finishes.
                            loader.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Nothing to show, but remove the progress dialog from the screen, with a toast
                    // that no info could be got
                    if (handler != null) {
                        // The error task runs on the main thread, where dialogs may be changed.
                        handler.post(new Audio606515ErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the ringtone action codes from requestRingtoneAction; a grant
     * applies the sound to pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults array, which the system can deliver when the request is
        // interrupted, counts as a refusal.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, granted or not and for any request code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Back in front after onStop: for expandable lists the manager's last status decides: EXPANDED
     * expands again, SAVED reloads with a one-day age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are built in onCreate and need nothing here.
        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager, not from any field of this activity.
            PlaylistStatus status = Audio606515_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position and current track on every pause, then clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its state and current index
     * into this activity's own preferences; refreshPlaylistView reads "listIndex" back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        // Save the list position and the selected index to the preferences
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // getPreferences is private to this activity, separate from the preferences used for
            // the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects index in the local list, then, when the adapter has an item there and the service is
     * connected, hands the service the list and sends PLAY for that index; without a bound
     * connection it also binds, otherwise the controls refresh at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local index moves even when nothing is sent to the service.
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, which must be a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Example: no adapter yet or a disconnected service means only the local selection
        // changes.
        if (item != null && audioService != null) {
            // Sync to the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio606515.this, audioService.getClass());
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitleText looks the view up again.
            trackTitleView = null;
            // Binding here covers a play request made before onStart's bind has completed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI to show the selected item
                refreshPlayerUi();
            }
        }
    }

    /**
     * Negative indices, as for a click on no item, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: the group id names the action and the item id carries the row
     * index, which onContextItemSelected reads back; nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The info entry needs an item; the ringtone, notification, alarm and share entries depend
        // only on the switches.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Add title information
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Allow the user to see information about the track
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone options if supported
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry is offered only on devices with a phone radio, matching the
                // check in setRingtone.
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to the JSON
     * file afterwards; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        // Call on our PlaylistManager
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606515.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio606515_PlaylistManager.class);
        // An empty list with this activity's path, modes and owner is published first through
        // setCurrentPlaylist before the service is started.
        Playlist.PlaylistExpander pb = new Playlist
            .PlaylistExpander(this);

        pb.path = PLAYLIST_NAME;
        pb.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Playlist pl = pb.build();
        // The published list is what getCurrentPlaylist returns until the manager replaces it.
        Audio606515_PlaylistManager.setCurrentPlaylist(pl);
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606515_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606515_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606515_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606515_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606515_playlist.json");

        // Save after expanding
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner starts after the request is sent, or is remembered if the menu does not
        // exist yet.
        startService(intent);
        startRefreshAnimation();
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // A previous run is cancelled so only one task updates the cache entries at a time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A new task is needed each time because an AsyncTask can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Points the adapter at the current list, restarts the cache sync, restores the saved scroll
     * position, then handles a pending autoplay once both a playlist and a service are present.
     */
    private void refreshPlaylistView () {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        // See if we need to set a new adapter or just point
        // the existing one to the new playlist
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context-menu listener; later calls only swap its playlist.
            adapter = new PlaylistAdapter(  this, this, this, playlist,
                    R.layout.audio_list_row_audio606515);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Rows are redrawn once CacheSyncTask reports changed cache states.
        syncCache();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a service nothing is consumed, so onServiceConnected can autoplay later.
        if (playlist != null && audioService != null) {
            // An explicit autoplay track wins over playing the first track, and both flags end up
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts: it runs only when the service is stopped, or paused
                // on another playlist. Example: paused on this same playlist means no autoplay.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to autoplay the method ends here, leaving autoPlayFirst false.
                if (!autoPlayFirst) {
                    return;
                }
                // The user just launched the activity and expects us to start
                // playing the first track
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            // Cleared once the chance has been taken, whether or not playback started.
            autoPlayFirst = false;
        }
    }

    /**
     * Collapses the spinning refresh action and drops any pending spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The spin is deferred when the menu item is not created yet; onCreateOptionsMenu starts it
     * later.
     */
    private void startRefreshAnimation() {
        // Make the refresh icon spin, or remember to do so once it exists
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, adopts the
     * service's list when it is the same playlist or gives the service ours when it has none, runs
     * any pending autoplay, and updates the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, whose target may already be gone, in
            // which case audioService is null.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update all views with current state info
            refreshPlayerUi();

            // The paused state is signalled by the blinking time label, started here because
            // refreshPlayerUi does not start it.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Playlist work waits until both a local list and the service exist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list for another playlist is left alone, so the service
                // keeps playing it.
                if (serviceList != null && serviceList.size() != 0) {
                    // If the list in the service is the same as ours then use it
                    if (playlist.isSamePlaylist(serviceList)) {
                        // From here the activity and the service share one list object, so index
                        // and mode changes made on either side are seen by both.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by ours, with start position
                    // and auto-resume reset.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshPlaylistView, autoplay starts only when the service is stopped, or
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Same rule as refreshPlaylistView: one pending autoplay, only when canAutoPlay,
                // with both flags cleared afterwards.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // The user just launched the activity and expects us to start
                    // playing the first track
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed from the stored modes once the service is there.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service merges "audio_cache.dat" and switches to this activity's own
     * cache file, then the cache sync runs now that cache state can be read.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cacheBound is set here so onStop unbinds this connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The merge happens before the file switch; both names are passed as they stand.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606515_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the connection clears cacheBound, so onStop does not unbind it again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Makes the current time blink while the player is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label's visibility; nothing happens until the label has
            // been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity, which is built on the main thread, so posted runnables such as
     * showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The inflated info dialog content, set by onCreateDialog and read by bindTrackInfoViews and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The visibility the next blink tick applies.
     */
    private boolean blinkOn = false;
    /**
     * Moves the seek bar and time label to the service's position and posts itself again after
     * 1000 ms while the service is playing; it ends when playback stops or the service or bar is
     * missing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position is known; the time then reads "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The next update is scheduled on the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        // Keep updating the progress bar while playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinking and leaves the time label visible; this needs the label to have been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronises the controls with the service. While the service plays this list it enables the
     * bar and fills max, position, times and title from the service; otherwise everything is reset
     * to the "no track" state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        // The bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar takes input only while the service plays this list.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared service; an unprepared one
                // leaves the bar at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when there is no view, no stored text, or still
                    // "no track", so a title set by a broadcast, such as an error message, is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Get position from service
                    int currentPosition = audioService.getCurrentPosition();
                    String timeCurrentText = "0:00";
                    // Example: position -1 shows 0 on the bar and "0:00" as time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeCurrentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeCurrentText);

                    int totalTime = audioService.getDuration();
                    String timeTotalText = "0:00";
                    // A duration of -1 is shown as "0:00".
                    if (totalTime != -1) {
                        timeTotalText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeTotalText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the setProgress calls made by broadcasts and the
                        // progress loop; the service seeks only while on this playlist, but the
                        // time label follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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

                // Update the Play/Pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service isn't connected yet, or it's playing a different playlist
                seekBar.setEnabled(false);
                // In this state the bar is disabled and at 0, so it shows no position.
                seekBar.setProgress(0);

                // Update the Play/Pause buttons
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // Redraw so no row shows a playing state for this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the label up only the first time.
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Looks the label up only the first time.
     */
    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text appears on the next lookup.
     */
    private void setTrackTitleText(String title) {
        // Keep the most recent title in case the TextView has to be recreated
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Central gate for this screen: true only when the service is connected, a local list exists
     * and the service's list is the same playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the active colour (from the toolbar theme's icon colour for -1, otherwise the given
     * colour) and derives the inactive colour from it, then tints the transport buttons and time
     * and title texts active and the shuffle and repeat indicators inactive.
     */
    private void applyThemeColor(int color) {
        // If the toolbar_theme attribute resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            // Take the color from the toolbar theme
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Resources.Theme themedContext = ThemeUtils.obtainTheme(this, attr);
                activeColor = ThemeUtils.getIconColor(themedContext);
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme the inactive colour equals the active one.
        inactiveColor = activeColor;
        // The theme is resolved a second time for the disabled colour, derived from the active
        // colour just chosen.
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Resources.Theme themedContext = ThemeUtils.obtainTheme(this, attr);
            inactiveColor = ThemeUtils.getDisabledIconColor(themedContext, activeColor);
        }

        // Each control is tinted only if present in the inflated layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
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
        // Indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon switch
        // them to active per mode.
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
     * A toolbar colour of -1 keeps the controls' background; the accent colour goes to
     * applyThemeColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // The colour is remembered in the field and painted behind the music controls.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Reconciles cache entries with storage and the service in the background and reports whether
     * any entry changed; syncCache sets activity before execute, and onPostExecute redraws the
     * rows when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio606515 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // No playlist or no bound cache service means no work and a false result.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // Both flags come from NetworkState: the first gates keeping an entry cached, the
                // second starting queued downloads.
                boolean connected = NetworkState.isCachingAllowed();
                boolean allowDownload = NetworkState.isDownloadingAllowed();
                // With the playback service connected, play states are reconciled as well; without
                // it, only the cached flags are.
                if (activity.audioService != null) {
                    boolean useCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands as the
                    // current item, so no item counts as currently playing.
                    AudioItem currentItem = useCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size; ++i) {
                        // Checked each pass, so syncCache or onStop can stop the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // currentlyPlaying marks the item the service is on, using
                            // AudioItem.matches.
                            boolean currentlyPlaying = item.matches(currentItem);

                            // Keep the cache index in sync with the files in storage
                            if (activity.audioCacheService.hasItem(uri)) {
                                // The entry exists because hasItem returned true for this uri.
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // A cached entry loses its cached flag when caching is not
                                // allowed, it has no file name, or its file is missing. Example: a
                                // deleted file with caching allowed is marked not cached.
                                if (cacheItem.cached) {
                                    if (!connected || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getPath(
                                                    cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCached(
                                                uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet marked cached is marked cached
                                    // when its file is present and caching is allowed, and reset
                                    // to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (connected && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(
                                                        cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // This state is the one read at the top of the pass, before the
                                // changes above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when allowed and the item is
                                // cacheable and not live; an entry marked PLAYING or STREAMING
                                // that is not the current item is set to STOPPED.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!useCurrent || !currentlyPlaying)) {
                                    // The item isn't actually playing any more
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the service's state for the item it's playing
                            if (useCurrent && currentlyPlaying) {
                                // For the service's current item the entry mirrors the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, for example stopped or
                                        // preparing: the entry is left as it is.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                // Written on every pass while playing or paused, so changed is
                                // true as long as playback runs.
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Only the cached status of items can be restored here
                    int size = activity.playlist.size();
                    // Without the playback service only the cached flag and DOWNLOADED state are
                    // reconciled; play states are left alone.
                    changed = false;
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // Same rules as the branch above: a missing file, no file name or
                                // caching not allowed clears the cached flag.
                                if (cacheItem.cached) {
                                    if (!connected || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getPath(
                                                    cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCached(
                                                uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (connected && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(
                                                        cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag travels back to onPostExecute boxed as a Boolean.
            return new Boolean(changed);
        }

        /**
         * Nothing is redrawn after a cancellation.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean changed = (Boolean)o;
            // Redraw only when the task was not cancelled, something changed and the list view
            // still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
