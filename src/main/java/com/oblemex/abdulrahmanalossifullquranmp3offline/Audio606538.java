/*
 * Runs an audio playlist screen: it gets a track list, shows it in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService tracks downloaded copies
 * of tracks. Lists that need expanding are loaded, expanded and saved by
 * Audio606538_PlaylistManager, which hands each result back through its static last-playlist slot
 * plus a local broadcast that PlaylistManagerReceiver handles; other lists are built from resource
 * arrays in onCreate. AudioServiceReceiver turns the player's state, position, text and error
 * broadcasts into seek bar, time, title and button updates, and acts only while the service plays
 * this list. onStart binds both services and registers the receivers and onStop undoes that, so
 * the service fields can be null and are checked on each use. Shuffle and repeat modes persist in
 * a preferences file, and context-menu sound actions pass through write-settings and storage
 * permission steps whose request is carried in pending fields.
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
import android.content.res.AssetManager;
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
 * One instance is the click listener for every control button and also receives the adapter's row
 * clicks and context-menu requests, so all user input on this screen funnels into the handlers
 * below.
 */
public class Audio606538 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reacts to AudioService's local broadcasts; it is registered in onStart and unregistered in
     * onStop. Every action is dropped unless the service is playing this screen's playlist, so
     * playback started from another screen never rewrites these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws when the STATE extra is missing or is not the name
                // of a constant, so a STATE_CHANGED broadcast must always carry it.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                // Stopped rewinds the seek bar to 0:00, shows the play button and starts the time
                // blink. The title is blanked unless it already shows the no_track text, which is
                // then kept.
                case Stopped:
                    resetSeekBarUi();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the service's now-playing text and the pause button at once,
                // before any position is known, and rewinds the progress display to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Playing re-reads duration, position and title from the service through
                // updatePlayerUi, which also schedules the once-a-second progress updates.
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;
                // Paused swaps back to the play button and halts the blink timer, leaving the time
                // view in whatever visibility its last tick set.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.stop();
                    break;
                }
                // Every row is rebound after a state change, so each row is redrawn against the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra feeds the seek bar and the time text unchanged; a missing
                    // extra reads as 0.
                    int pos = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text is replaced by
                // an empty title while the service is stopped and the title isn't no_track, which
                // matches what the Stopped case does.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                // The error text takes over the title slot until the next title update; a
                // broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles results from Audio606538_PlaylistManager. The broadcast only says which step
     * finished; the playlist itself is fetched from the manager's static getLastPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist yet or is on this one, and in that case the service is pointed
                // at the loaded list below.
                boolean streamingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle come from preferences and overwrite whatever modes the loaded
                // file held, so the user's latest choice wins.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedList = Audio606538_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshList so the service's current track index is
                    // already in the new list when the adapter binds it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The list, now carrying the preferred modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (streamingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // While this list is paused the time text is held steady, as in the Paused
                    // broadcast case.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list came back, so a fresh one is built from the resource arrays; that
                // path ends in PLAYLIST_EXPANDED or in an ERROR broadcast with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean streamingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                shuffleMode = getShuffleMode();
                repeatMode = getRepeatMode();
                Playlist expandedList = Audio606538_PlaylistManager.getLastPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (streamingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when the manager's slot held no list, so the
                // spinner cannot stay up after an empty result.
                hideRefreshProgress();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; without it the error is
                // ignored. Only expansion failures need handling here, because only expansion
                // shows the refresh progress.
                String statusStr = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusStr == null)
                    return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                case ERROR_LOADING:
                case ERROR_SAVING:
                    break;
                case ERROR_EXPANDING:
                    hideRefreshProgress();
                    break;
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker themeHelper = new AndromoActivity.ReachabilityChecker();

    private static boolean enabledByDefault = true;

    /**
     * True between cacheConnection's onServiceConnected and either onStop's unbind or a
     * disconnect; onStop unbinds only while it is set.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;

    private CacheBinding pendingTask;

    private int toolbarColor;
    /**
     * Starts at -1; onCreate fills it from AppUtils.getAppNameResId, and the share fallbacks pass
     * it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it is null until
     * the first connection and every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * serviceBound is true once connected; serviceBinding is set as soon as a bind is requested so
     * onStart does not bind a second time before the connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These feature flags all start true and gate which context-menu entries are offered and acted
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onCreate on a fresh launch that did not come from the notification. Consumed by
     * refreshList or onServiceConnected, whichever first finds both a playlist and a service, so
     * track 0 is started at most once.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on a fresh launch; -1 means
     * none. It takes precedence over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    /**
     * The list on screen. onServiceConnected replaces it with the service's own instance when both
     * are the same playlist, so the current index and playback state are then shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing; it is compared
     * against no_track to decide whether to blank or overwrite the title, and is kept across
     * recreation.
     */
    private String statusText;
    /**
     * needRefreshAction keeps the refresh menu item; it follows playlistExpandable, which records
     * that the track list goes through the playlist manager instead of being built directly.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // visible and invisible. Nothing happens until currentTimeView has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both tints are replaced by applyToolbarTheme before icons are tinted; normalTint colours the
     * controls and the active mode indicators, activeTint the indicators in their off state.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * Created on the thread that builds the activity; dialog work coming from the info lookups is
     * posted through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Remembers a refresh-progress request made before the options menu exists;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;

    // task fetching the information shown in the track info dialog
    TrackInfoTask pendingAsyncTask;

    /**
     * Last stream url whose metadata was fetched, compared by _isNewHtml and saved under the
     * LastBad7Html key. Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastFetchedHtml;

    /**
     * Request code and track index of a ringtone request waiting on a permission step; -1 in both
     * means none. They carry the request across the confirm dialogs, the settings screen and the
     * permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * View of the current track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text, saved with the instance state and restored by
     * refreshTrackInfoViews; reset to 0 before each newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog's sections; a null or empty text hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up. It is saved as a parcelable, and its presence after
     * recreation makes onCreate treat the start as a configuration change.
     */
    AudioItem pendingItem;

    /**
     * True only for a non-null url that differs from lastFetchedHtml; with nothing fetched yet any
     * non-null url counts. Example: last "a" with url "a" gives false, url "b" gives true, and
     * null always gives false.
     */
    private boolean _isNewHtml(String url) {
        boolean retVal = url != null;
        if (retVal && lastFetchedHtml != null) {
            retVal = !lastFetchedHtml.equals(url);
        }
        return retVal;
    }

    /**
     * Starts as STREAM and is refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request first so dialog and result callbacks can find it. Without the storage
     * permission, a rationale dialog is shown when the platform asks for one, otherwise the
     * permission is requested directly; with it, the sound is set at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Java matches cases by value, so the default listed first only
                            // catches other buttons; it and the negative button both drop the
                            // pending request.
                            switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused so onRequestPermissionsResult
                                // can tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Audio606538.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Already have permission; 1, 2 and 4 are the ringtone, notification and alarm types
            switch (requestCode) {
            // The alarm request code is 3 while the alarm type passed on is 4, the number
            // getRingtoneTypeName expects.
            case RC_PERM_WRITE_STORAGE_RINGTONE:
                setRingtoneForTrack(trackIndex, 1);
                break;
            case RC_PERM_WRITE_STORAGE_NOTIFICATION:
                setRingtoneForTrack(trackIndex, 2);
                break;
            case RC_PERM_WRITE_STORAGE_ALARM:
                setRingtoneForTrack(trackIndex, 4);
                break;
            }
            // Cleared after acting, since no permission callback follows this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.LOAD", null,
            this, Audio606538_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606538_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference, so only that very object counts as having
        // no metadata.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "News" with song title "Intro" gives "News", two line
            // separators, then "Intro"; an empty song title leaves just "News".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // The stream block lists online or offline from a non-zero status, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)  + lineSeparator +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so refreshTrackInfoViews hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup, then posts the rest to the handler so the dialog calls run on its
     * thread after the current work finishes, even when a task callback invokes this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        dismissTrackInfoDialog(this);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // recreates it together with its cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, streamInfo);
                    updateTrackInfoLayout(Audio606538.this);
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    _isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other mode, shows the shuffle icon in activeTint; SHUFFLE keeps the
     * current drawable and switches it to normalTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Updates the local list first, then the service's. Turning shuffle on reorders each list;
     * turning it off only changes the mode flag. The mode is committed to the player preferences
     * and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
             servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when hasSameOrder reports that its order differs
            // from the local list, so a list already shuffled above is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call straight afterwards reads
                // the new value.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in activeTint; ALL_TRACKS ends with normalTint, since the later
     * setColorFilter replaces the earlier one; ONE_TRACK switches to the single-track icon in
     * normalTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(Audio606538.this,
                    R.attr.colorPrimary));
                indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service, then the local list, take the mode; it is committed to preferences where
     * getRepeatMode reads it back, and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                    .setPositiveButton(R.string.yes, okListener)
                    .setNegativeButton(R.string.no, okListener)
                    .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this list; otherwise
     * play shows. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is resolved
     * through the cache service's getPath and the file is checked on disk.
     */
    private boolean localFileExists(String localPath) {
        return cacheService != null && localPath != null && localPath.length() > 0 &&
            new File(cacheService.getPath(localPath)).exists();
    }

    /**
     * A single Toast is created lazily and reused, its text replaced on each call.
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

    private Toast toast = null;

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package; its result returns in onActivityResult under ACTIVITY_REQUEST_WRITE_SETTINGS, which
     * continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // adopts the playlist the service is already playing from, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service holds a different instance of the same
        // playlist, the playing track is carried over. The service's own index is trusted only
        // while newPlaylist's item there is the playing item. Otherwise the playing item is
        // looked up in newPlaylist, first by item and then by url. A service list from another
        // playlist leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service still holds the list currently on screen, no index is carried
                // over and only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service list from a different playlist returns before setPlaylist, so the
                    // service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 playing item A. If newPlaylist's item 3
                    // is A, 3 is kept; otherwise A is looked up by item, then by url, and if both
                    // fail the index becomes -1.
                    if (serviceIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or out of range is rejected here, so newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied so the list saves and shows the state the
                // player is really in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so it receives the new list in that
            // case too, with startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }


    /**
     * A primaryColor of -1 means none was supplied: the tint then comes from the toolbar theme's
     * icon color when that theme attribute resolves, else normalTint keeps its previous value.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                normalTint = primaryColor;
            }
        } else {
            normalTint = primaryColor;
        }
        // activeTint becomes the theme's disabled icon color derived from normalTint when the
        // theme resolves, otherwise it equals normalTint.
        activeTint = normalTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeTint = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId), normalTint);
        }

        // Play, pause, prev, next and the time and title texts take normalTint; the two mode
        // indicators start in activeTint until updateModeIcons recolours them by mode.
        int tint = normalTint;

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tint);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for type 1 a phone; each failure shows a toast. Success hands the item, folder and type
     * to SetRingtoneService.
     */
    private void setRingtoneForTrack(int position, int type) {
        String storageState;
        if (Environment.MEDIA_MOUNTED.equals(storageState = Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers
                        // must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone; hasPhone also answers true when no
                    // TelephonyManager is available.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Selects the row locally, then starts the service's play action for that index. The item
     * comes from the adapter, so without an adapter or a row at that position nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // These service settings are reset before the play intent is sent, so they apply
                // to the chosen track.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When unbound, a bind is started and the UI waits for onServiceConnected; when
                // already bound, the controls are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks and the saved
     * state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Example: title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B" alone gives "T
     * (B)"; no extras gives "T". A shareable uri is appended after a space, and without a title
     * the bare uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, including when item is
        // null and trackText is still empty.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Permission request codes, one per sound type; the alarm code 3 maps to type 4 where the
     * sound is set. The activity request code 50 is kept apart from them.
     */
    private static final int RC_PERM_WRITE_STORAGE_RINGTONE = 1;
    private static final int RC_PERM_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int RC_PERM_WRITE_STORAGE_ALARM = 3;
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Types 1, 2 and 4 map to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = -1;
        switch (type) {
        case 1:
            resourceId = R.string.ringtone;
            break;
        case 2:
            resourceId = R.string.notification_sound;
            break;
        case 4:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Builds a seed playlist with path, modes and owner class, places it in the manager's static
     * slot, then starts the EXPAND action with the resource array ids and asks for the result to
     * be saved. The refresh progress stays up until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio606538_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606538/" + "playlist_1045840_715513_606538";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist sourcelist = expander.build();
        Audio606538_PlaylistManager.setLastPlaylist(sourcelist);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606538_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606538_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606538_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606538_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606538_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /** Starts the AudioCacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // A running pass is cancelled first, so only one task updates cache states at a time; the
        // loop checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new AudioCacheSyncTask();
        // The task reads the activity's fields directly from its background thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Binds the list to the adapter, creating the adapter on first use, then reruns the cache
     * sync, restores the scroll row and handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio606538));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();
        {
            // getPreferences(0) opens the same private activity file savePlaylistState writes, so
            // the row saved on pause comes back here; it is 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        }

        // Without a playlist or a service, the auto-play flags stay set for onServiceConnected to
        // handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: auto-play runs when the service is stopped, or paused
                // on another playlist. Example: paused on this same list, nothing starts and the
                // paused track stays put.
                if (audioService.isStopped() || audioService.isPaused() && !equalPlaylists) {
                     playTrack(autoPlayTrack);
                }
                // An explicit track beats the pending flag; both are cleared once handled, whether
                // or not anything played.
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // Nothing to auto-play: return before the clearing below, leaving the flags as
                // they are.
                return;
            } else {
                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !equalPlaylists) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A private preferences file holding the repeat and shuffle modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws when the stored string is not a
     * RepeatMode constant. The playlist and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String sRepeatMode = preferences.getString(KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(sRepeatMode);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same pattern as getRepeatMode, stored under KEY_PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String sShuffleMode = preferences.getString(KEY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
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
     * Preference keys: the two mode keys live in getPlayerPreferences, the others in the
     * activity's own preferences.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";


    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state name and current index. Nothing is saved before layoutManager exists, and
     * playlist.playbackState must be non-null whenever playlist is.
     */
    private void savePlaylistState() {
        final int SAVE_SCROLLED_PORTRAIT_POS = 0;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = SAVE_SCROLLED_PORTRAIT_POS;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        final String PLAYER_STATE = playlist.playbackState.name();
                        editor.putString(KEY_PLAYER_STATE, PLAYER_STATE);
                        editor.putInt(KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and isSamePlaylist matches the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the answer is true; from 23 on the
     * user's grant is checked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a PHONE_TYPE_NONE answer means there is
     * none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; before the menu exists, the request is remembered
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBarUi() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also drops any remembered request, so a later menu creation won't start the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh on each call. With the service on this list, progress, times
     * and title are read from the service once it is prepared; otherwise the controls show a
     * disabled, idle state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the units getCurrentPosition returns.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or it
                    // reads no_track, so an error message set by the receiver is not overwritten
                    // here.
                    if (trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself each second for as long as the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed afresh on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service; programmatic setProgress calls
                        // arrive with fromUser false and so don't echo back into it.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                // Playing here means the service reports isPlaying, so a paused or preparing track
                // shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not on this list: the bar is disabled and zeroed, the title shows no_track and
                // every row is rebound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list goes through the manager's static slot before the SAVE action is started; the
     * resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.action.SAVE",
            null, this, Audio606538_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606538_playlist.json");
        Audio606538_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; blinking starts with the time
     * visible.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; every later use checks audioService
            // for null.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list; the same playlist makes this screen adopt the
                // service's instance so both share index and state; a different non-empty list is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // As in refreshList, auto-play starts only when the service is stopped, or paused
                // on another playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track beats the pending flag, and both flags are cleared here once a
                // service and playlist exist.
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
            updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Entries from audio_cache.dat are merged before this screen's own cache file is
            // selected, then the sync runs so rows show cache state.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606538_cache.dat");
            syncCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service is no longer playing; updatePlayerUi starts it
            // again. A -1 position sets progress -1, which SeekBar clamps to 0, and shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private AudioCacheSyncTask cacheTask;

    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reconciles each list item's cache entry with the files on disk and the player's state, on a
     * background thread, and returns whether any entry changed so onPostExecute can redraw.
     */
    final class AudioCacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio606538 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // localExists requires caching to be allowed, so while
                // NetworkState.isCachingAllowed() is false every cached entry is marked uncached
                // and every DOWNLOADED entry is reset to NONE.
                final boolean wifi = NetworkState.isCachingAllowed();
                final boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, currentItem is AudioItem.empty(); sameUrl only
                    // counts together with playingThisPlaylist, so its value then does not matter.
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameUrl = item.matches(currentItem);
                            boolean localExists = false;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry whose file is gone loses its cached flag; a
                                // finished download becomes cached when its file exists and is
                                // reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    localExists = wifi && activity.localFileExists(cacheItem.fileName);
                                    if (!localExists) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localExists = wifi && activity.localFileExists(cacheItem.fileName);
                                    if (localExists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState downloadState = cacheItem.state;
                                // Queued downloads restart only while connected, and only for
                                // cacheable items that aren't live streams.
                                if (connected && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the current item
                                    // of this list becomes STOPPED.
                                    if (!playingThisPlaylist || !sameUrl) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } // isCached
                            // The current item is then marked STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its status as it is.
                            if (playingThisPlaylist && sameUrl) {
                                if (activity.audioService.isPlaying()) {
                                     if (activity.audioService.isStreaming()) {
                                         activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                     } else {
                                         activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                     }
                                     changed = true;
                                 } else if (activity.audioService.isPaused()) {
                                     activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                     changed = true;
                                 }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without an audio service only the file checks run; download restarts and
                    // play states wait for a later pass.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean localExists = false;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    localExists = wifi && activity.localFileExists(cacheItem.fileName);
                                    if (!localExists) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localExists = wifi && activity.localFileExists(cacheItem.fileName);
                                    if (localExists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            } // isCached
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when something changed and the pass was not cancelled.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean retVal = false;
        return retVal;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        // A color of -1 means no swatch color, so the control bar keeps its background; the tints
        // are reapplied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result;
        result = getString(R.string.Audio606538_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result;
        result = "Audio";
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted permission continues a pending request with
        // the storage permission step; a refusal drops it.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id the row position;
        // onContextItemSelected decodes both. Track info needs a non-null item, and the ringtone
        // entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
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
 * Inflates the controls, wires buttons and the list, restores saved fields, decides auto-play from
 * the launch intent, then loads, expands or directly builds the playlist unless the manager is
 * already working on it.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio606538_activity_title);
    boolean configChanged = false;
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // An inflated id of -1 lets the inflated layout keep the id from its own XML.
        stub.setInflatedId(-1);
        if (stub.inflate() == null) {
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
        accentColor = AppUtils.getAppNameResId(this);
    }
    // Restores dialog and title state; a showing info dialog or a pending lookup marks this start
    // as a configuration change.
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        if (showingTrackInfo) {
            configChanged = true;
        }
        lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingItem != null) {
            configChanged = true;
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
        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
        // AutoPlayTrack is honoured only on a fresh start, so recreation does not replay it.
        autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Only fresh starts not launched from the notification auto-play track 0, once both service
    // and list are ready.
    autoPlayPending = savedInstanceState == null &&
        !fromNotification;
    // A max age of 0 is passed after recreation with the info dialog showing or a lookup pending;
    // otherwise 1000*60*60*24 ms, that is 86,400,000 ms or 24 hours.
    final long MAX_AGE = showingTrackInfo || configChanged ?
        0 : 1000 * 60 * 60 * 24;
    // When the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the list, and a running expansion shows the progress.
    if (!Audio606538_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio606538_track_types,
            R.array.Audio606538_track_files);
        // Expandable lists load through the manager; others are built from the four resource
        // arrays right here and shown at once.
        if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(MAX_AGE);
        } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            final String NAME = "Audio606538";
            expander.path = NAME + "/" + "playlist_1045840_715513_606538";
            expander = expander.fromResources(this,
                R.array.Audio606538_track_files,
                R.array.Audio606538_track_titles,
                R.array.Audio606538_track_descriptions,
                R.array.Audio606538_track_types);
            expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
        }
    } else {
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio606538_track_types,
                R.array.Audio606538_track_files);
            needRefreshAction = playlistExpandable;
        }
        if (Audio606538_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
        }
    }
    {
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        displayRotation = display.getRotation();
    }
    // Theme-derived tints apply until onToolbarSwatchReady supplies a color.
    applyToolbarTheme(-1);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
protected void onDestroy() {
    // A running info lookup is cancelled; unbinding already happened in onStop.
    if (pendingAsyncTask != null) {
        pendingAsyncTask.cancel(true);
        pendingAsyncTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

@Override
protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Both services are bound together, gated by the audio service flags alone.
    if (!serviceBound && !serviceBinding) {
        serviceBinding = true;
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null,
            Audio606538.this, AudioService.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    {
        // Receivers are created only when missing; onStop unregisters and nulls them, so each
        // start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    // Shows the idle state until onServiceConnected refreshes the controls.
    updatePlayerUi();
}

@Override
protected void onPause() {
    super.onPause();
    // The scroll row and playback state are saved on every pause, for refreshList to restore.
    savePlaylistState();
    retainingInstance = false;
}

@Override
protected void onRestart() {
    super.onRestart();
    // Expandable lists are re-read after returning: an EXPANDED status expands again, SAVED
    // reloads with the 24-hour max age, and other statuses do nothing.
    if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Audio606538_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000 * 60 * 60 * 24);
        }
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

@Override
public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
    // Keys match those read back in onCreate; the dialog's scroll offset is captured only while it
    // is showing.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFetchedHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

@Override
protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
        // The list is saved on stop unless the manager is busy saving or expanding it.
        if (!Audio606538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    }
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
    // Unbinding and unregistering here pair with onStart; the flags are reset so the next start
    // binds again.
    if (serviceBound) {
        unbindService(serviceConnection);
        serviceBound = false;
        serviceBinding = false;
    }
    if (cacheBound) {
        unbindService(cacheConnection);
        cacheBound = false;
    }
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
    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
}

@Override
protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
}

@Override
public void onClick(View view) {
    // Dispatches by view id; a null view gets id 0, which matches no case.
    int id = 0;
    if (view != null) {
        id = view.getId();
    }
    Intent intent;
    if (id == R.id.play) {
        // Play hands the list to the service and starts at its current index, or 0 without a list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            intent = new Intent(audioService.getPlayAction(), null,
                Audio606538.this, audioService.getClass());
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    } else if (id == R.id.pause) {
        if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null,
                Audio606538.this, audioService.getClass());
            startService(intent);
        }
    } else if (id == R.id.stop) {
        if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null,
                Audio606538.this, audioService.getClass());
            startService(intent);
        }
    } else if (id == R.id.prev) {
        // When the service is on this list the service moves; otherwise only the local selection
        // moves and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getPreviousAction(), null,
                Audio606538.this, audioService.getClass());
            startService(intent);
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
        if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getNextAction(), null,
                Audio606538.this, audioService.getClass());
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
    } else if (id == R.id.indicator_repeat) {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
        case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
        case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
    } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    }
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Result of the storage permission request; the stored track index is used, and both pending
    // fields are cleared whatever the outcome.
    switch (requestCode) {
    case RC_PERM_WRITE_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneForTrack(pendingTrackIndex, 1);
        }
        break;
    case RC_PERM_WRITE_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneForTrack(pendingTrackIndex, 2);
        }
        break;
    case RC_PERM_WRITE_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneForTrack(pendingTrackIndex, 4);
        }
        break;
    default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    // Item ids carry the row position set in onCreateContextMenu; -1 marks items that aren't row
    // actions, which go to super.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
        return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    Intent intent = null;
    switch (groupId) {
    // Group 6 records the item and opens the progress dialog; onPrepareDialog then starts the
    // lookup.
    case 6:
        // track info
        if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
                item2.type.isLiveStream();

                pendingItem = item2;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        break;
    // The ringtone, notification and alarm groups first need the write-settings grant, then the
    // storage permission.
    case 1:
        // ringtone
        if (ringtoneEnabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(RC_PERM_WRITE_STORAGE_RINGTONE, trackIndex);
            } else {
                requestWriteSettingsPermission(RC_PERM_WRITE_STORAGE_RINGTONE, trackIndex);
            }
        }
        break;
    case 2:
        // notification sound
        if (notificationEnabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(RC_PERM_WRITE_STORAGE_NOTIFICATION, trackIndex);
            } else {
                requestWriteSettingsPermission(RC_PERM_WRITE_STORAGE_NOTIFICATION, trackIndex);
            }
        }
        break;
    case 3:
        // alarm sound
        if (alarmEnabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(RC_PERM_WRITE_STORAGE_ALARM, trackIndex);
            } else {
                requestWriteSettingsPermission(RC_PERM_WRITE_STORAGE_ALARM, trackIndex);
            }
        }
        break;
    // Share sends the item's now-playing text, falling back to the app name when the text is
    // empty.
    case 4:
        // share
        if (shareEnabled) {
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    String playingText = buildNowPlayingText(item2);
                    if (playingText.length() == 0) {
                        playingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, playingText);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
        break;
    // Play and download: the download is given a PendingIntent that starts this track in
    // AudioService. It carries the playlist id, manager prefix, title and a second PendingIntent
    // that reloads the saved list.
    case 11:
        // play and download
        if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                // Separate request codes from RequestCodes.next keep the two PendingIntents apart,
                // since PendingIntents with equal intents and request codes are the same one.
                final int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = item2.title;
                intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null,
                    this, AudioService.class);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606538_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                }
                Intent intentPlaylistLoadIntent = Audio606538_PlaylistManager.createLoadIntent(
                    this, "Audio606538_playlist.json");
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(),
                        intentPlaylistLoadIntent, 0));
                PendingIntent intentAutoPlay =
                    PendingIntent.getService(
                        this, requestCode, intent, 0);
                // A null PendingIntent ends the action with a toast.
                if (intentAutoPlay == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With a bound cache service the download is requested directly; otherwise the
                // DOWNLOAD action is sent with the autoplay intent.
                if (cacheService != null) {
                    cacheService.download(item2.uri, false, true, intentAutoPlay);
                } else {
                    Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                    downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", intentAutoPlay);
                    startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        break;
    // Download only, for cacheable items that aren't live streams.
    case 12:
        // download
        if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                if (cacheService != null) {
                    cacheService.download(item2.uri);
                } else {
                    intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
        }
        break;
    // Stopping a download needs a bound cache service.
    case 13:
        // stop download
        if (playlist != null && cacheService != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
                cacheService.cancelDownload(item2.uri);
            }
        }
        break;
    // Both groups simply play the row.
    case 14:
    case 15:
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
    // Pause, and stop below, act only when the row is the current track of the list the service is
    // playing.
    case 16:
        // pause
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        break;
    case 17:
        // stop
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        break;
    // Restarts the row from 0: the current track is seeked and its stored position reset; other
    // rows only get their stored position reset, which needs a cache service.
    case 18:
        if (audioService != null && playlist != null) {
            boolean didSet = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                    cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                }
                didSet = true;
            } else if (cacheService != null) {
                cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                didSet = true;
            }
            if (didSet) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        break;
    // Deletes the cached copy, directly or through the DELETE action.
    case 19:
        // delete cached file
        if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
                if (cacheService != null) {
                    cacheService.delete(item2.uri);
                } else {
                    intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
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

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Share is forced onto the action bar with its icon, or removed; the refresh item is kept only
    // when needRefreshAction is set, replaying any remembered progress request.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
        MenuItem shareActionItem = menu.findItem(R.id.share);
        if (shareActionItem != null) {
            // show as action
            shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        // if removed it is no longer shown on action bar/in overflow list
        menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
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

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle entries leave executed false, so super.onOptionsItemSelected still runs for them;
    // repeat entries count only when a list exists.
    boolean executed = false;
    switch (item.getItemId()) {
    case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
    case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
    case R.id.repeat_mode_off:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            executed = true;
        }
        break;
    case R.id.repeat_mode_all:
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            executed = true;
        }
        break;
    case R.id.repeat_mode_single:
        if (playlist != null) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, null);
            executed = true;
        }
        break;
    case R.id.stop:
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                Audio606538.this, audioService.getClass());
            startService(intent);
        }
        executed = true;
        break;
    case R.id.goto_current_track:
        // This entry always shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        executed = true;
        break;
    case R.id.refresh:
        // Refresh saves the scroll row first, then rebuilds the list through the manager.
        savePlaylistState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        executed = true;
        break;
    case R.id.share:
        String nowPlayingText = "";
        // Sharing prefers the service's prepared track text plus its shareable uri, then the
        // list's current item, then the app name.
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item2 = audioService.getCurrentItem();
            if (item2 != null && item2.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item2.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        executed = true;
        break;
    }
    if (executed) {
        return true;
    }
    boolean handled = super.onOptionsItemSelected(item);
    return handled;
}

@Override
protected Dialog onCreateDialog(int id) {
    // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
    // runs on each show.
    switch (id) {
    case DIALOG_TRACK_INFO:
        // A fresh view per dialog is kept in trackInfoView; OK or cancel clears showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
        });
        return builder.create();
    case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling stops the task and removes the dialog only when a task exists.
                if (pendingAsyncTask != null) {
                    pendingAsyncTask.cancel(true);
                    pendingAsyncTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        });
        return progress;
    }
    return super.onCreateDialog(id);
}

/**
 * Ends the lookup: the pending task and item are cleared, so a later save no longer records a
 * lookup in progress. The dialogs themselves are left to the caller.
 */
static void dismissTrackInfoDialog(Audio606538 activity) {
    activity.pendingAsyncTask = null;
    activity.pendingItem = null;
}

/** The next track info dialog opens at the top of its text. */
static void updateTrackInfoLayout(Audio606538 activity) {
    activity.trackInfoScrollY = 0;
}

/**
 * Fills the track info dialog's views from the trackInfo fields. Each section is shown only when
 * its text is non-empty. Heading, divider line and text are toggled together.
 */
static void refreshTrackInfoViews(Audio606538 activity) {
    if (activity.trackInfoView != null) {
        TextView title = (TextView)activity.trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            // A null or empty title shows track_has_no_title.
            title.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ?
                activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
        }

        View heading = activity.trackInfoView.findViewById(R.id.artist_heading);
        View line = activity.trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView)activity.trackInfoView.findViewById(R.id.artist_text);
        if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(activity.trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = activity.trackInfoView.findViewById(R.id.album_heading);
        line = activity.trackInfoView.findViewById(R.id.album_line);
        text = (TextView)activity.trackInfoView.findViewById(R.id.album_text);
        if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(activity.trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = activity.trackInfoView.findViewById(R.id.year_heading);
        line = activity.trackInfoView.findViewById(R.id.year_line);
        text = (TextView)activity.trackInfoView.findViewById(R.id.year_text);
        if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(activity.trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = activity.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)activity.trackInfoView.findViewById(R.id.shoutcast_text);
        if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(activity.trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = activity.trackInfoView.findViewById(R.id.description_heading);
        line = activity.trackInfoView.findViewById(R.id.description_line);
        text = (TextView)activity.trackInfoView.findViewById(R.id.description_text);
        if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(activity.trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // The saved scroll is applied in a post, after layout has measured the new text.
                final ScrollView scrollView = (ScrollView)activity.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, activity.trackInfoScrollY);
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
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

    }
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
        // Filled only while showingTrackInfo is set.
        if (showingTrackInfo) {
            refreshTrackInfoViews(this);
        }
        break;

    case DIALOG_GETTING_TRACK_INFO:
        // The lookup depends on the item. Live streams fetch stream metadata only when the url
        // differs from lastFetchedHtml. Assets are read through AssetManager, and anything else
        // goes through RemoteInfoTask. A stream's result ends in showTrackInfo, a file's tags in
        // Audio606538TrackInfoListener, an asset that can't be opened in Audio606538ShowTrackInfoTask.
        final AudioItem trackInfoItem = pendingItem;
        if (trackInfoItem != null) {
            if (trackInfoItem.type.isLiveStream()) {
                // Stream urls already fetched skip the network and show the dialog with empty
                // stream info.
                if (_isNewHtml(trackInfoItem.uri)) {
                    pendingItem = trackInfoItem;
                    MetadataTask strTask = new MetadataTask(new Audio606538DownloadListener(this, trackInfoItem));
                    pendingAsyncTask = strTask;
                    strTask.execute(new String[]{trackInfoItem.uri});
                } else {
                    showTrackInfo(trackInfoItem, StreamInfo.empty());
                }
            } else {
                pendingItem = trackInfoItem;
                TrackInfoListener listener = new Audio606538TrackInfoListener(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingAsyncTask = assetTask;
                    try {
                        AssetFileDescriptor afd = null;
                        AssetManager assetMgr = getAssets();
                        // Example: folder "audio" and uri "01.mp3" open "audio/01.mp3"; a null or
                        // empty folder uses the uri as is.
                        String assetFilename = trackInfoItem.uri;
                        if (playlist != null) {
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetFilename = folder + "/" + assetFilename;
                            }
                        }
                        afd = assetMgr.openFd(assetFilename);

                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingAsyncTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio606538ShowTrackInfoTask(this, trackInfoItem));
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingAsyncTask = remoteTask;
                    remoteTask.execute(new String[]{trackInfoItem.uri});
                }
            }
        } else if (handler != null) {
            // Nothing to look up: the progress dialog closes with a toast that no info could be got.
            handler.post(new Audio606538ErrorTask(this));
        }
        break;
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the stored shuffle mode's entry each time the menu is prepared.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            MenuItem modeItem = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
            case ALL_TRACKS:
                id = R.id.repeat_mode_all;
                break;
            case ONE_TRACK:
                id = R.id.repeat_mode_single;
                break;
            }
            MenuItem repeatItem = subMenu.findItem(id);
            if (repeatItem != null) {
                repeatItem.setChecked(true);
            }
        }
    }
    return super.onPrepareOptionsMenu(menu);
}
}
