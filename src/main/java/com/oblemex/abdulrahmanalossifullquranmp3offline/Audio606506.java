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

import com.oblemex.abdulrahmanalossifullquranmp3offline.AudioService.PlaybackState;
import com.oblemex.abdulrahmanalossifullquranmp3offline.CacheItem.CacheState;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.AdvanceReason;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.ExpansionMode;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.PlaylistExpander;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.RepeatMode;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so refreshPlaylistView builds the PlaylistAdapter with this activity in
 * all three roles.
 */
public class Audio606506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; it is used only by isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker activityHelper = new AndromoActivity.ReachabilityChecker();

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop, so a
     * null value means the receiver is not currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to the playlist manager's broadcasts: it adopts a loaded or expanded list, falls back
     * to expansion when loading failed, and ends the refresh progress when an expansion finishes
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. It is true when the service has no list yet or is on
                // this same playlist, and false when the service plays some other playlist.
                boolean reassignService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's current modes are read before the swap and written onto the incoming
                // list, so a list restored from file cannot bring back stale shuffle or repeat
                // settings.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio606506_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Runs before the view refresh so that, when the service is on this playlist,
                    // the new list's current index already points at the service's track when the
                    // adapter draws it.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back through the manager. The EXPANDED branch below
                    // does not do this, because expandPlaylist already asked for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // When the service had no list or was on this same playlist, it is pointed at
                    // the new object and restarts from position 0 of the track.
                    if (reassignService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // A paused session of this playlist shows the blinking time again after the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources through an
                // expansion request.
                expandPlaylist();

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for PLAYLIST_LOADED, including the reassignService check
                // against the old list, but without saving and without updating the player
                // controls.
                boolean reassignService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio606506_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reassignService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The expansion has finished, so the refresh progress shown by expandPlaylist is
                // collapsed.
                startRefreshProgress();

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            //do nothing
                            break;
                        case ERROR_EXPANDING:
                            // A failed expansion ends the refresh progress just like a successful
                            // one, so the indicator never stays expanded.
                            startRefreshProgress();
                            break;
                        default:
                            //ignore
                            break;
                    }
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /*package*/ boolean showingTrackInfo;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item, which happens when
     * needRefreshAction is true; both refresh-progress methods act through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu applies it, and it is saved and restored across recreation.
     */
    private boolean startProgressPending;
    private View trackInfoView;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /*package*/ int trackInfoScrollY;
    /*package*/ volatile String lastErrorHtml;
    /*package*/ AudioItem pendingTrackItem;
    /*package*/ TrackInfoTask trackInfoTask;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list that must be expanded through the playlist
     * manager; only then does onStop save the list and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's list, this
     * field and the service refer to the same object.
     */
    private Playlist playlist;
    /**
     * True on a fresh start that did not come from a notification. Track 0 is then played once the
     * list and the service are both ready, and the flag is cleared after the first attempt.
     */
    private boolean autoPlayPending;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title should be overwritten.
     */
    private String statusText;
    /**
     * Toggled by titleBlinker on each tick to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;

    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;


    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most methods check
     * it for null, because clicks and broadcasts can arrive before the connection exists.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /*package*/ int stationId = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the SetRingtoneService broadcasts; it is registered in onStart and unregistered in
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) awaiting an answer; -1 means
     * none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the track chosen for the ringtone
     * action; -1 means none.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM; //preference will be applied onStart
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarTheme, which onCreate calls, and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStop unbinds only
     * when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Prevents a second bindService in onStart while the first bind is still waiting for its
     * connection callback.
     */
    private boolean serviceBindRequested = false;
    /**
     * The running cache reconciliation. syncCache cancels it before starting another, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Callback for the playback service binding. On connect, the activity and the service settle
     * on one shared playlist, and any pending autoplay is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // ServiceBinder hands out the service through a reference; the result may be null, and
            // the steps below check for that.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, simply takes the activity's list.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // The service already plays this playlist, so the activity adopts the
                    // service's object and the adapter is switched to it. Index and playback state
                    // then stay shared instead of diverging between two copies.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Autoplay is allowed only when the service is stopped, or is paused on another
                // playlist. A paused session of this same playlist is never restarted behind the
                // user's back.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over the generic autoplay of track 0, and
                // both flags are cleared whether or not playback started, so a reconnect cannot
                // replay.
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

            // Icons are redrawn because the modes can now fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCacheAction;
    /**
     * Callback for the cache service binding. It merges the older cache file into the service,
     * switches the service to this screen's own cache file, and then reconciles the list with the
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // The merge runs before setCacheFilename, while the service still uses its previous
            // file name.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606506_cache.dat");
            // Any sync attempt made before this point skipped its work, because audioCacheService
            // was still null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheAction = null;
        }
    };
    /**
     * Blinks the elapsed-time view while playback is paused; startTitleBlink and stopTitleBlink
     * switch it on and off, and stopTitleBlink leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Used to post dialog and toast work from task callbacks back onto this handler's queue.
     */
    private final Handler uiHandler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Moves the seek bar and elapsed time once per second. It stops rescheduling itself as soon as
     * the service is no longer playing, and updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            // A position of -1 means the service has no position; the time text then shows 0:00.
            int pos = audioService.getCurrentPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);

                String timeText = formatTime(pos);
                setCurrentTimeText(timeText);

            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Rescheduled only while playing, so the loop ends by itself on pause or stop.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }; //display refresh timer
    private AudioServiceReceiver audioReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsForRingtone passes to the system
        // write-settings screen.
        if (requestCode == 50) {
            // Once write access is granted, the remembered ringtone request continues with the
            // storage-permission step; if access is still missing, the pending request is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStorageForRingtone(pendingRequestCode, pendingRingtoneType);
                }

            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the share text for a track: the title followed by whichever of artist, album and year
     * exist, inside parentheses. For example, title "Fatiha", artist "A", year "2001" gives
     * "Fatiha (A, 2001)", and a shareable uri is appended after a space.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean haveArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean haveAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean haveYear = ((trackYear != null) && (trackYear.length() > 0));

                // Without any artist, album or year, the bare title is used with no parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = trackTitle + " (";

                    if (haveArtist) {
                        nowPlayingText += trackArtist;

                        if (haveAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + trackYear;
                        }

                    } else if (haveAlbum) {
                        nowPlayingText += trackAlbum;

                        if (haveYear) {
                            nowPlayingText += ", " + trackYear;
                        }

                    } else if (haveYear) {
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";

                } else {
                    nowPlayingText = trackTitle;
                }

                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }

            } else {
                // A track without a title falls back to its uri, and to an empty string when the
                // uri is missing too.
                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to resource, even when nowPlayingText is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons by view id; a null target is ignored.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int targetId = target.getId();

            if (targetId == R.id.play) {
                if (audioService != null) {
                    // Play first hands the activity's list to the service, then starts the
                    // service's play action at the list's current index, or at 0 when there is no
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    final String eventName = getAnalyticsEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }

            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

            } else if (targetId == R.id.prev) {
                // While the service plays this playlist, previous and next are forwarded to it.
                // Otherwise only the local list's index moves and the rows are redrawn, so the
                // next Play starts from the new selection.
                if (isPlayingCurrentPlaylist()) {
                    final Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);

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

            } else if (targetId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);

                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (targetId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode shows the
                // matching toast.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));

                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (targetId == R.id.indicator_repeat) {
                // Each press cycles the mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved dialog and progress state, and then
        // either builds the playlist at once or asks the playlist manager for it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606506_activity_title);

        // The controls come from a ViewStub. NO_ID leaves the inflated root with the id from its
        // own layout, and the stub is hidden if inflation returns nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons swaps their visibility
        // on every state change.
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

        ImageButton shuffleModeImageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeImageView != null) {
            shuffleModeImageView.setOnClickListener(this);
        }

        ImageButton repeatModeImageView = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatModeImageView != null) {
            repeatModeImageView.setOnClickListener(this);
        }

        // Used without a null check, so the audio_main layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a value still at -1 is replaced by the app-name resource id, which the share
        // fallback uses as a title.
        if (stationId == -1) {
            stationId = AppUtils.getAppNameResId(this);
        }

        boolean changingConfiguration = false;

        // Reads back the keys written by onSaveInstanceState, so the track-info dialog, its scroll
        // offset, the title text and the refresh-progress flags survive recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info request was running when the activity was
            // torn down.
            changingConfiguration = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = null;
        boolean startedFromIntent = false;

        if ((intent = getIntent()) != null) {
            // The AutoPlayTrack extra is honoured only on a fresh creation, so a recreation such
            // as a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromIntent = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from a notification never autoplay.
        autoPlayPending = ((savedInstanceState == null) && !startedFromIntent);

        // When the manager is already busy, no second load is started, and the expandable flags
        // are computed only on a fresh start because recreation restores them.
        if (Audio606506_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio606506_track_types, R.array.Audio606506_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress right away.
            if (Audio606506_PlaylistManager.isExpanding(this)) {
                stopRefreshProgress();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio606506_track_types, R.array.Audio606506_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is the MAX_AGE_MILLISECS sent to the manager: 0 during a recreation that
                // restores dialog state, otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                loadPlaylist((changingConfiguration || showingTrackInfo) ? 0 : 86400000);

            } else {
                // A list that needs no expansion is built directly from the resource arrays, with
                // the persisted modes, and shown without involving the manager.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Audio606506/playlist_1045840_715513_606506";
                builder = builder.fromResources(this, R.array.Audio606506_track_files, R.array.Audio606506_track_titles, R.array.Audio606506_track_descriptions, R.array.Audio606506_track_types);
                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme resolve the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from restoring the dialog
                        // after a rotation.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress cancels the running info task and removes the dialog, so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a progress request recorded
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                stopRefreshProgress();
            }

        } else {
            // Clearing the field keeps the refresh-progress methods from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony; notification, alarm and share depend
            // only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, the list's playback state and the current track index in
     * this activity's preferences; refreshPlaylistView scrolls back to the saved row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are applied only while the info dialog is meant to be showing.
                if (showingTrackInfo && (trackInfoView != null)) {
                    final ScrollView scrollView;

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title is replaced by the track_has_no_title text.
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section (artist, album, year, stream status, description) is
                    // shown only when its text is non-empty, and otherwise its heading, divider
                    // and text are all hidden.
                    String text = trackInfoArtist;

                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(text);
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

                    text = trackInfoAlbum;

                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(text);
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

                    text = trackInfoYear;

                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(text);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    text = trackInfoShoutcast;

                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(text);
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

                    text = trackInfoDescription;

                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout, when the restored
                            // trackInfoScrollY can actually be reached.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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

                break;

            case 3:
                // The item is captured in a final local so that the callbacks below can use it
                // after pendingTrackItem has been cleared.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    // A live stream is queried only when its uri differs from lastErrorHtml; a uri
                    // that failed before goes straight to the dialog with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            // pendingTrackItem stays set while the task runs, so
                            // onSaveInstanceState can keep it across a rotation.
                            pendingTrackItem = item;

                            MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadCallback() {

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int error) {
                                    // An unreachable server or one without a status page is
                                    // not asked again for the same stream.
                                    if ((error == -3) || (error == -1)) {
                                        lastErrorHtml = url;
                                    }
                                }
                            });

                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }

                    } else {
                        pendingTrackItem = item;
                        // Shared by both file-based tasks. It clears the pending state, removes
                        // the progress, copies the tags into the trackInfo fields and opens dialog
                        // 2.
                        TrackInfoListener callback = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingTrackItem = null;
                                trackInfoTask = null;

                                removeDialog(3);

                                trackInfoTitle = item.title;
                                // A null TrackInfo leaves artist, album and year empty, so their
                                // sections are hidden.
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(2);
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when there is one:
                        // folder "audio" and uri "1.mp3" open "audio/1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio606506.this, getString(R.string.error_unable_to_get_track_info, item.title), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending item there is nothing to look up, so the progress is removed
                    // and an error toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio606506.this, R.string.error_no_selected_track, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";

                // A prepared service supplies the share text from its now-playing title, skipping
                // the no_track placeholder, and appends the current item's shareable uri.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }

                } else {
                    // Without a prepared service, the text is built from the playlist's current
                    // item, if there is one.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                // When nothing else produced text, the share falls back to "listening to" followed
                // by the app name.
                if (nowPlayingText.length() == 0) {
                    final String stationTitle = AppUtils.getAppName(this, stationId);
                    nowPlayingText = getString(R.string.listening_to, stationTitle);
                }

                Intent messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.setType("text/plain");
                messageIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(messageIntent);

                done = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // The shuffle items leave done false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists.
                if (playlist != null) {
                    final RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    done = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();

                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                done = true;
                break;

            default:
                break;
        }

        if (!done) {
            if (!super.onOptionsItemSelected(item)) {
                return false;

            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();

            if (subMenu != null) {
                final ShuffleMode mode = getShuffleMode();
                final int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeItem = subMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();

            if (subMenu != null) {
                final RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                final MenuItem modeItem = subMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the answer, so a later result cannot act on a
        // stale position.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio606506_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both the playback service and the cache service, unless a bind is already in place
        // or pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register duplicates.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio606506_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next updates look them up again.
        trackTitleView = null;

        seekBar = null;

        // Collapses any refresh progress and clears the pending flag, so no progress carries over
        // to the next start.
        startRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int title) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(title);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String eventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != View.NO_ID) {
            int groupId = item.getGroupId();

            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The chosen item is kept in pendingTrackItem, and showing dialog 3 makes
                        // onPrepareDialog start the info lookup for it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            AudioItem audioItem = null;
            boolean okToUpdate;

            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
            // permission to write settings, the user is first sent to the system screen, and the
            // storage step follows in onActivityResult.
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, position);

                        } else {
                            requestWriteSettingsForRingtone(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, position);

                        } else {
                            requestWriteSettingsForRingtone(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, position);

                        } else {
                            requestWriteSettingsForRingtone(3, position);
                        }
                    }
                    break;

                // Shares one track's text through an ACTION_SEND chooser, or shows a toast when
                // the playlist or the item is missing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    final String stationTitle = AppUtils.getAppName(this, stationId);
                                    nowPlayingText = getString(R.string.listening_to, stationTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;

                // Group 11 downloads a cacheable non-live track and supplies an intent that plays
                // it afterwards.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // errorCode serves as the request code of the playback PendingIntent;
                            // a separate code comes from RequestCodes.next() for the load intent,
                            // so the two PendingIntents stay distinct.
                            int errorCode = RequestCodes.next();

                            Playlist savedPlaylist = playlist;

                            final String title = audioItem.title;

                            Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

                            if (savedPlaylist != null) {
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", savedPlaylist.id);
                            }

                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606506_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                            }

                            Intent intent = Audio606506_PlaylistManager.buildLoadIntent(this, "Audio606506_playlist.json");
                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load this screen's JSON list.
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, errorCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set carries the
                                // playback intent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);

                                } else {
                                    intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads a cacheable non-live track without autoplay, either directly
                // or through a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Group 13 cancels the track's download, and only when the cache service is bound.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    okToUpdate = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (okToUpdate) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);

                        return true;
                    }
                    break;

                case 17:
                    okToUpdate = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (okToUpdate) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);

                        return true;
                    }
                    break;

                // Group 18 resets the track's saved position to 0: it seeks the service back when
                // this is the current track, and it records position 0 in the cache service when
                // that service is bound.
                case 18:
                    boolean updated = false;

                    if ((audioService != null) && (playlist != null)) {
                        okToUpdate = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (okToUpdate) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }

                            updated = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Group 19 deletes the track's cached file, either directly or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // A handled group whose conditions failed still reports the selection as consumed.
            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606506_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] list = resources.getStringArray(R.array.activity_000_classes);
        return list;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when both the service and the list exist and the service's list is this same
     * playlist; most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.validate();

                // The activity's playlist field already holds the new list here, because both
                // callers assign it first. When the service's list equals it, no index carry-over
                // is needed; a list of a different playlist leaves the service untouched.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carries the service's current track over to the new list. The old index is
                    // kept only while, in the new list, it points at the item the service reports
                    // as current. Otherwise the item is looked up by identity, then by uri, and -1
                    // leaves the new list's index unchanged.
                    int newIndex = oldPlaylist.getCurrentIndex();

                    if ((newIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }

                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1, or any index outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state so its rows draw the same
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the persisted shuffle mode, SEQUENTIAL by default. The playlist, the service and
     * finally SEQUENTIAL are consulted only when the preferences could not be opened; a stored
     * name that is not a constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the activity's list and the service's list, reshuffling on SHUFFLE, then
     * updates the icon, persists the mode and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when it does not already have the activity
            // list's order; when it does, both keep the one shuffle done above.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * This preferences file holds PLAYLIST_MODE and REPEAT_MODE, whereas savePlaybackPosition
     * writes to the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
    }

    private static String formatTime(int position) {
        // Positions come from the service and the seek bar in the same unit; TimeFormatter turns
        // them into text such as the "0:00" used for empty positions.
        return TimeFormatter.format(position);
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        final String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping also forces the time view visible, because the blinker may have stopped while
        // it was hidden.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a zero position after a stop, looking the seek bar up again if onStop had cleared it.
     */
    private void resetSeekDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // A running sync is cancelled first, so only the newest task can update the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use or swaps its list, starts a cache sync, scrolls to the
     * saved row, and runs any pending autoplay once the service is available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times because it serves as context, click listener and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606506));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The saved row from savePlaybackPosition, 0 by default, becomes the scroll position.
            int indexValue = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(indexValue);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean needPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or is paused on a different
                // playlist. A paused session of this same playlist is not restarted. Both autoplay
                // flags are cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !needPlay)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean needPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !needPlay)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts the manager's EXPAND action with the resource arrays and the JSON file name, and asks
     * for a save afterwards. The manager's current list is set to a fresh empty builder result
     * before the service starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606506_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.path = "Audio606506/playlist_1045840_715513_606506";
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist plist = builder.build();
        Audio606506_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606506_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606506_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606506_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606506_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606506_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress, or records it as pending while the menu item is missing, until
        // an EXPANDED or ERROR broadcast arrives.
        stopRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON list, no older than maxAge milliseconds; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.LOAD", null, this, Audio606506_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606506_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606506.PlaylistManager.action.SAVE", null, this, Audio606506_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606506_playlist.json");
        // The manager saves whatever list is set as current, so this one is handed over right
        // before the SAVE action starts.
        Audio606506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the track as current, hands the list to the service from position 0 without
     * auto-resume, and starts the play action for that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; without an adapter or an item nothing is sent, but
        // the list's index has already moved.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);

            // Dropping the title view makes updatePlayerControls write the new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it, and
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlayerControls();
            }
        }
    }


    /**
     * Collapses the refresh action view and clears the pending flag; onStop and the EXPANDED and
     * ERROR broadcasts call it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Expands the refresh action view while work runs. Without the menu item, startProgressPending
     * is set so onCreateOptionsMenu can apply it later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;

        } else {
            startProgressPending = true;
        }
    }

    /**
     * Both buttons share the same click listener, which branches on the which argument; cancelling
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder pickerBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        pickerBuilder.setMessage(message);
        pickerBuilder.setPositiveButton(R.string.yes, okClickListener);
        pickerBuilder.setNegativeButton(R.string.no, okClickListener);
        pickerBuilder.setOnCancelListener(cancelListener);

        pickerBuilder.create().show();
    }

    /**
     * Records the request and the track position, then obtains storage permission, through a
     * rationale dialog if the system asks for one, before setting the sound. With permission
     * already granted, it proceeds at once and clears the pending state.
     */
    private void requestStorageForRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The remembered request code is reused, so the answer reaches
                                // onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio606506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, positive, cancel);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index, rejects live streams, and
     * rejects a ringtone on a device without telephony. Otherwise it sends the item, the folder
     * and the type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio606506.this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio606506.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }

                } else {
                    Toast.makeText(Audio606506.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio606506.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio606506.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                break;
        }

        if (resourceId != 0) {
            return getString(resourceId);

        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Refreshes the seek bar, times, title and buttons. Controls are enabled only when the service
     * plays this playlist; otherwise everything is reset to the no-track state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the track duration, so its progress values are
                    // positions the service can seek to.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or the current text
                    // is empty or no_track, so an error message shown in the title is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String timeText = null;
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);

                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    pos = audioService.getDuration();
                    timeText = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only when this playlist is playing; the
                // time text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = formatTime(progress);
                            setCurrentTimeText(timeText);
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
                // Any other playlist, or no service, disables seeking and redraws the rows so that
                // none appears active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the request and the position, then explains why write access is needed. The positive
     * button opens the system write-settings screen with request code 50, and the other choices
     * drop the request.
     */
    private void requestWriteSettingsForRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's switch.
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, positive, cancel);
    }

    /**
     * Below API 23 the write-settings permission needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void setTotalTimeText(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    private void setCurrentTimeText(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved text stays in
     * step.
     */
    private void setTrackTitleText(String titleValue) {
        statusText = titleValue;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleValue);
        }
    }

    /**
     * SEQUENTIAL and any other mode get the plain icon in the inactive colour.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton modeImageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (modeImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    modeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only tints it with the active colour.
                    modeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the list, updates the icon, persists the mode and
     * shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the inactive colour, ALL_TRACKS the plain icon in the active
     * colour, and ONE_TRACK the repeat-one icon in the active colour.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatModeImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatModeImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImageView.setColorFilter(ThemeUtils.resolveColor(Audio606506.this, R.attr.colorPrimary));
                    repeatModeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts onto the controls. Every broadcast is ignored
     * unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                //ignore
                return;
            }

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String rawState = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(rawState);

                switch (state) {
                    case Stopped:
                        // A stop resets the seek display and clears the title unless it already
                        // shows no_track.
                        resetSeekDisplay();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause shows the play button and makes the elapsed time blink.
                        startTitleBlink();
                        break;

                    case Preparing:
                        // While preparing, the title shows the new track, the pause button
                        // appears, and the position is zeroed.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row shows the current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast carries the position, so the seek bar moves without querying
                    // the service.
                    int pos = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String timeText = formatTime(pos);
                    setCurrentTimeText(timeText);
                }

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. With the service stopped, a title other than no_track
                // is cleared instead of being set.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Error messages replace the title line.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Derives the active colour from the given variant, or from the toolbar theme when the variant
     * is -1, and derives the disabled colour from the active one. Play, pause, previous, next and
     * the times get the active colour; shuffle and repeat get the inactive one.
     */
    private void applyToolbarTheme(int variant) {
        if (variant == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (res != 0) {
                variant = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, res));
                activeColor = variant;
            }

        } else {
            activeColor = variant;
        }

        // Without a toolbar theme the inactive colour equals the active one.
        inactiveColor = activeColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (res != 0) {
            inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, res), activeColor);
        }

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

    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag counts only for this playlist, so another playlist's playback still
        // shows Play here.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the track-info fields for a live stream and opens dialog 2 through uiHandler, so the
     * dialog work runs from the handler's queue rather than inside the task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // Only a non-null info that is not the StreamInfo.empty() instance adds the
                    // song title and the status lines; otherwise just the track title is shown.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        final String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream section line by line: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True when the path is non-null and differs from the last uri stored in lastErrorHtml.
     */
    private boolean isNewErrorHtml(String path) {
        boolean isNew = ((path != null) && !path.equals(lastErrorHtml));

        return isNew;
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * current item in the background, and returns whether anything changed so that onPostExecute
     * can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606506 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs both the playlist and the cache service; otherwise nothing changes and false
            // is returned.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean allowDownload = NetworkState.isCachingAllowed();
                boolean online = NetworkState.isDownloadingAllowed();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Outside the current playlist, AudioItem.empty() stands in for the current
                    // item, so no item is treated as playing.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            // sameItem decides below whether this row's entry should show the
                            // playing, streaming or paused state.
                            final boolean sameItem = item.matches(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem audioCache = activity.audioCacheService.getItem(uri);

                                // An entry marked cached stays cached only while caching is
                                // allowed and its file exists; otherwise its cached flag is
                                // cleared.
                                if (audioCache.cached) {
                                    boolean canCache = (allowDownload && (activity.audioCacheService != null) && (audioCache.fileName != null) && (audioCache.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioCache.fileName)).exists()));

                                    if (!canCache) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }

                                } else if (audioCache.state == CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file is present
                                    // and caching is allowed, and is reset to NONE otherwise.
                                    boolean canCache = (allowDownload && (activity.audioCacheService != null) && (audioCache.fileName != null) && (audioCache.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioCache.fileName)).exists()));

                                    if (canCache) {
                                        activity.audioCacheService.setCached(uri, true);

                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheState currentCacheState = audioCache.state;

                                // While downloading is allowed, a queued cacheable non-live item
                                // is requested again.
                                if (online && (currentCacheState == CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }

                                } else if ((currentCacheState == CacheState.PLAYING) || (currentCacheState == CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is changed to STOPPED.
                                    if (!isCurrentPlaylist || !sameItem) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's entry is set to STREAMING or PLAYING while
                            // playing, and to PAUSED while paused.
                            if (isCurrentPlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);

                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }

                                    updated = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a playback service only the cached-file checks run; the
                    // playing-state marks are left alone.
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem audioCache = activity.audioCacheService.getItem(uri);

                                if (audioCache.cached) {
                                    boolean canCache = (allowDownload && (activity.audioCacheService != null) && (audioCache.fileName != null) && (audioCache.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioCache.fileName)).exists()));

                                    if (!canCache) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }

                                } else if (audioCache.state == CacheState.DOWNLOADED) {
                                    boolean canCache = (allowDownload && (activity.audioCacheService != null) && (audioCache.fileName != null) && (audioCache.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioCache.fileName)).exists()));

                                    if (canCache) {
                                        activity.audioCacheService.setCached(uri, true);

                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and something changed.
            boolean dataChanged = ((Boolean) result).booleanValue();

            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
