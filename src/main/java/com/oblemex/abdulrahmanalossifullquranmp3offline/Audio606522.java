/*
 * Shows one fixed set of audio tracks as a scrolling list with play, pause, previous, next, seek,
 * shuffle and repeat controls. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads in onStart, and unbinds from both in onStop. In the same window
 * it listens for local broadcasts from the player, the ringtone service and
 * Audio606522_PlaylistManager. The playlist is built directly from resource arrays or, when the
 * arrays need expanding, loaded, expanded and saved asynchronously by the playlist manager, whose
 * result arrives as a broadcast. The activity, the PlaylistAdapter and the player can all hold the
 * same Playlist object. Shuffle and repeat modes persist in shared preferences, and a
 * CacheSyncTask reconciles each row's cache state in the background.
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

import com.oblemex.abdulrahmanalossifullquranmp3offline.AndromoActivity.ReachabilityChecker;
import com.oblemex.abdulrahmanalossifullquranmp3offline.AudioService.PlaybackState;
import com.oblemex.abdulrahmanalossifullquranmp3offline.CacheItem.CacheState;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.AdvanceReason;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.ExpansionMode;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.PlaylistExpander;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.RepeatMode;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.ShuffleMode;
import com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistAdapter.ContextMenuListener;
import com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and, through the PlaylistAdapter it builds
 * with itself as listener, receives row taps (onItemClick) and row context menus
 * (onCreateContextMenu). Most actions either call the bound service directly or send it an Intent
 * with startService, so they still reach a service that is not yet bound.
 */
public class Audio606522 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    //  -------------------------------------------------------------------------------------------
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" key.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    //  -------------------------------------------------------------------------------------------
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Remembers a requested "set as sound" action while a permission dialog, the system permission
     * prompt or the write-settings screen is open. The value is the menu group (1 ringtone, 2
     * notification, 3 alarm) and -1 means nothing is pending. Every outcome path sets it back to
     * -1.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType. It is read again in onRequestPermissionsResult
     * and onActivityResult once the permission is granted, and -1 means nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Tint for active controls and "on" indicators. applyTheme overwrites the starting value
     * during onCreate and again when the toolbar swatch arrives.
     */
    private int controlColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their "off" state. applyTheme derives it from
     * controlColor.
     */
    private int indicatorColor = -536870913;
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch when one is
     * supplied.
     */
    private int swatchColor;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. Code reads it
     * to decide whether an unbind or a fresh bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService call while a bind is already outstanding. onStop sets it back to
     * false together with serviceBound so the next onStart binds again.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;          // whether to enable "set ringtone"
    private boolean notificationEnabled = true;      // whether to enable "set notification sound"
    private boolean alarmEnabled = true;             // whether to enable "set alarm sound"
    private boolean shareEnabled = true;             // whether to enable "share" context menu item
    private boolean shareMenuEnabled = true;         // whether to enable "share" menu item
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being read
     * directly. It selects the load, save and expand paths in onCreate, onStop and onRestart, and
     * it survives re-creation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or setupAdapter that has both a playlist and a service consumes it,
     * starting track 0 if the player is free.
     */
    private boolean autoPlayOnStart;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true exactly when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;

    /**
     * Playlist shown in the list. It can be replaced by the player's own instance in
     * onServiceConnected, or by the manager's instance when a load or expand broadcast arrives. It
     * stays null until then when the playlist is expandable.
     */
    private Playlist currentPlaylist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh create. -1 means
     * none. It is reset after the first attempt whether or not playback actually started.
     */
    private int autoPlayTrack = -1;

    /**
     * Local broadcasts stay inside this app's process. All three receivers are registered and
     * unregistered through this single instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives the AudioService binding. The connect callback refreshes the UI, reconciles the
     * activity's playlist with the player's, and then carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service. The get() result
            // can be null, so the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The playback area is redrawn first so the seek bar and buttons reflect the player
            // before the playlist is reconciled.
            updatePlaybackUi();

            // If the player is paused on this very playlist, the elapsed-time text starts blinking
            // again, as it would have before the activity went away.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing player playlist means nothing was queued before, so this
                    // activity's list becomes the player's.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no tracks yet, so hand it our playlist.
                        audioService.setPlaylist(currentPlaylist);
                        // Clears the player's start position and auto-resume flag so the hand-over
                        // does not carry a stale resume point.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // The service already has a playlist; adopt it if it is this one.
                        if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            // The player is already on the same logical playlist, so its instance
                            // is adopted and given to the adapter. The activity, the list rows and
                            // the player then share one object, and index changes made by the
                            // player show up in the rows directly.
                            currentPlaylist = servicePlaylist;

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Now that our playlist is initialized, check whether we need to auto play
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                    // Auto-play only happens when the player is stopped, or paused on a different
                    // playlist. It never interrupts playback in progress and never overrides a
                    // pause on this same list. An explicit track index wins over autoPlayOnStart.
                    // Both flags are cleared even when canAutoPlay is false, so the attempt is
                    // made at most once. For example, with AutoPlayTrack=3 and the player stopped,
                    // track 3 starts.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;

                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // The indicators are redrawn from the stored modes now that the player is reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True while AudioCacheService is bound through cacheConnection; onStop reads it to decide
     * whether to unbind.
     */
    private boolean cacheBound;
    private CacheBinding cacheListener;
    /**
     * Receives the AudioCacheService binding and, once connected, starts the first cache
     * reconciliation for the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // From this point, context-menu download actions call the cache service directly
            // instead of sending it Intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Entries from the shared cache file "audio_cache.dat" are merged in first, then the
            // service is pointed at this activity's own file. A CacheSyncTask then runs so the
            // rows reflect real cache state as soon as the binding exists.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606522_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service is gone, so the bound flag and the listener are dropped;
            // audioCacheService itself keeps its last value.
            cacheBound = false;
            cacheListener = null;
        }
    };

    //  -------------------------------------------------------------------------------------------
    // service and receivers, set up from onStart() and shut down in onStop()
    private AudioService audioService;
    /**
     * Null until the cache binding connects. CacheSyncTask and the download, cancel and delete
     * menu actions check it before use.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * At most one reconciliation task runs at a time. syncCache cancels the previous one before
     * starting another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick of the timer flips the elapsed-time text between visible and invisible, which
     * shows a paused state. The Paused broadcast and reconnects start it, and stopBlink stops it
     * and forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTime, so the timer may tick before it
            // exists; in that case nothing happens.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility to apply on the next blink tick; it alternates on every tick.
     */
    private boolean blinkOn = false;

    //  -------------------------------------------------------------------------------------------
    // asynchronous tasks
    AudioItem trackInfoItem;
    /**
     * Background task fetching information for trackInfoItem. Keeping it here lets dialog
     * cancellation and onDestroy cancel it. The item field above marks a fetch in progress and is
     * saved in the instance state, so the progress dialog restarts after re-creation.
     */
    TrackInfoTask trackInfoTask;

    //  -------------------------------------------------------------------------------------------
    // handler for timed operations
    private final Handler handler = new Handler();
    /**
     * Runs on the UI thread through seekBar.postDelayed and updates the seek bar and elapsed time
     * from the player. It posts itself again every 1000 ms only while the player is playing. The
     * Handler field above is created with the activity on the main thread and brings background
     * callbacks back to it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a player there is nothing to show, and the runnable stops rescheduling
            // itself.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progressMs = audioService.getCurrentPosition();
                // -1 means the player has no position. The bar then receives -1, which it clamps
                // to its minimum, and the time text shows "0:00".
                if (progressMs != -1) {
                    seekBar.setProgress(progressMs);
                    setCurrentTime(TimeFormatter.format(progressMs));
                } else {
                    seekBar.setProgress(progressMs);
                    setCurrentTime("0:00");
                }

                // repeat ourselves in 1 sec
                if (audioService.isPlaying()) {
                    // When playback pauses or stops, the chain ends. updatePlaybackUi starts it
                    // again when the Playing state arrives.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //  -------------------------------------------------------------------------------------------
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance, which happens during a configuration
     * change, until the next onPause resets it. The lastRotation field above only records the
     * display rotation seen in onCreate.
     */
    private boolean retainingInstance;
    /**
     * -1 means not yet filled. onCreate loads it once from AppUtils.getAppNameResId, and it is
     * then passed to AppUtils.getAppName when building fallback share text.
     */
    int appColor = -1;

    //  -------------------------------------------------------------------------------------------
    // controls in the playback area of the activity
    private ImageButton playButton;
    /**
     * The play and pause buttons (this field and the one above) are found lazily and cached.
     * updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton pauseButton;
    /**
     * Cached elapsed-time view. Besides holding text, it is the view the blink timer hides and
     * shows.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again at the start of each updatePlaybackUi, because onStop clears it.
     */
    private SeekBar seekBar;

    //  -------------------------------------------------------------------------------------------
    // controls in the track info dialog
    boolean showingTrackInfo;
    /**
     * Root of the inflated track-info layout, kept so updateTrackInfoViews and onSaveInstanceState
     * can find its children. The showingTrackInfo field above is true while dialog 2 is open and
     * is restored so the dialog reopens after re-creation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved with the instance state and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the texts dialog 2 shows. They are filled by the fetch
     * callbacks and by showTrackInfo, and saved so the same text reappears after re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose status page could not be read, so isNewHtml can skip
     * asking it again. It is volatile so that a write from the MetadataTask error callback is
     * visible to the UI thread, whichever thread runs that callback.
     */
    volatile String lastBadHtml;

    //  -------------------------------------------------------------------------------------------
    // UI widgets of the activity
    protected RecyclerView recyclerView;
    /**
     * Also used to read the first fully visible row in savePlaybackState and to scroll back to it
     * in setupAdapter.
     */
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * The refresh menu item, kept so the spinner can be started and stopped. It is null when the
     * menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle. It is compared against the no_track string to decide
     * whether a new title may replace it, and it is saved with the instance state.
     */
    private String statusText;

    //  =============================================================================================
    // BEGIN ACTIVITY LIFE CYCLE METHODS
    //  =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order of steps: inflate the controls and wire their clicks, restore saved dialog and
        // flag state, read the launch intent, then either build the playlist now or ask the
        // playlist manager for it. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Obtained here so it is ready when onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606522_activity_title);

        ViewStub viewStub;

        // The music controls are inflated into their stub. setInflatedId(-1) tells the stub not to
        // override the inflated view's own id, so later findViewById calls on the control ids
        // still work.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already hold views; otherwise they are looked up once here. Every
        // transport button routes to onClick.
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

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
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
        // The list's size does not depend on its contents, which lets the RecyclerView skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppUtils.getAppNameResId(this);
        }

        // Records whether dialog 2 was open or a fetch was under way before re-creation. Either
        // case shortens the allowed playlist age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // this one's spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Showing the saved title right away avoids a flash of the default text before the
            // player reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The remaining flags come back so the refresh item and spinner reappear in the same
            // state as before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh create, so a rotation does not replay the
            // auto-play request.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the playback notification returns to what is already playing instead of
        // starting track 0.
        autoPlayOnStart = (savedInstanceState == null && ! fromNotification);

        // Prep the playlist

        if (! Audio606522_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the manager is already loading or expanding, a second request is not started; the
            // running one will broadcast its result to playlistReceiver. Otherwise the resources
            // decide whether the list must be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio606522_track_types, R.array.Audio606522_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist if it is recent enough; a max age of 0
                // is used while track info is shown or being fetched.

                long maxPlaylistAgeMillisecs = 86400000L;
                // With the default limit of 86400000 ms (24 hours), a saved playlist older than
                // that is not used and the manager reports PLAYLIST_NOT_LOADED, which leads to an
                // expansion.
                if (showingTrackInfo || trackInfoPending) {
                    maxPlaylistAgeMillisecs = 0;
                }
                startPlaylistLoad(maxPlaylistAgeMillisecs);  // async, results in broadcast
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // the adapter is attached now, so no broadcast is involved.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Audio606522/playlist_1045840_715513_606522";
                PlaylistExpander expander = builder.fromResources(this,
                    R.array.Audio606522_track_files,
                    R.array.Audio606522_track_titles,
                    R.array.Audio606522_track_descriptions,
                    R.array.Audio606522_track_types);
                // The built playlist starts with the persisted shuffle and repeat modes and
                // records this class as its owner.
                expander.expansionMode = ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                setupAdapter();
            }
        } else {
            // After re-creation the saved flags are kept; on a fresh create they are recomputed
            // from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio606522_track_types, R.array.Audio606522_track_files);
            }
            // If an expansion is still running, the spinner is shown again until PLAYLIST_EXPANDED
            // or an expansion error arrives.
            if (Audio606522_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // The window manager service can be missing; in that case lastRotation stays -1.
        final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display disp = wm.getDefaultDisplay();
            if (disp != null) {
                lastRotation = disp.getRotation();
            }
        }

        // -1 makes applyTheme take the control colour from the toolbar theme until a swatch is
        // supplied.
        applyTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606522_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds both services once per start, registers the three local receivers, and redraws the
     * playback area. Each registration is guarded by a null field so it is not repeated; onStop
     * unregisters and clears these fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound in the same step. The connection callbacks arrive later and
        // asynchronously, so audioService and audioCacheService may still be null while the rest
        // of onStart runs.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. Binding alone does not
            // start playback.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, seek position, track change and error.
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

        // Ringtone broadcasts report success or failure of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts report loaded, not loaded, saved, expanded and error
        // outcomes.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the player connects, audioService may be null, and this draws the "no track"
        // state.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the first visible row and the playlist position every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist, cancels cache reconciliation, unbinds both services and
        // unregisters all receivers. Cached view references and the spinner are also released.
        super.onStop();

        // The save is skipped while the manager is busy saving or expanding; expandPlaylist asks
        // for a save after expanding anyway.
        if (playlistExpandable && ! Audio606522_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToStorage();  // async, results in broadcast
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // UI items we stash for convenience
        titleView = null;
        // seekBar is cleared here; updatePlaybackUi finds it again on the next start.
        seekBar = null;

        // The refresh item stays in the menu, but its spinner is collapsed.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // When the activity returns after being stopped, an expandable list asks the manager for
        // its status. EXPANDED triggers a fresh expansion and SAVED triggers a load with the
        // 24-hour limit; both answer with a broadcast.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio606522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // will result in a broadcast when expansion completes
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist if it's not too old
                startPlaylistLoad(86400000L);  // async, results in broadcast
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything needed to reopen the track-info dialog or resume its fetch is saved here,
        // along with the status text and the refresh flags. onCreate reads the same keys back.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is open. Otherwise
        // nothing is stored, and onCreate falls back to 0.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the activity is being re-created for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch, drops the pending item, and releases the service
        // reference before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch colour, which leaves the controls background as it is. The foreground
     * colour is always passed on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(fgColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, under the "material" key, whether the parent screen can be
        // reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * The content ad is loaded again into the same layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //  =============================================================================================
    // END ACTIVITY LIFE CYCLE METHODS
    //  =============================================================================================

    //  =============================================================================================
    // BEGIN UI EVENT HANDLING
    //  =============================================================================================

    @Override
    public void onClick(View v) {
        // Each button maps to one action. Play, pause and stop go to the player as started-service
        // Intents. Previous and next go to the player only when it is on this playlist; otherwise
        // they only move the local selection. The indicators toggle the persisted modes.
        if (v != null) {
            int id = v.getId();
            Intent intent;

            // The activity's playlist is handed to the player before the play Intent is sent,
            // together with the current index (0 with no playlist). Starting, not just binding,
            // keeps the service running on its own.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player is on another list or absent, only the highlighted row moves, so
                // the next Play starts from there.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || ! currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a phone radio.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position, and -1 means the entry did not come from a row menu, so
        // the superclass handles it. The group id selects the action.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int id = menuItem.getGroupId();

        Intent intent;

        // The sound actions first need permission to change system settings. With it, the storage
        // permission step follows in requestSetRingtone; without it, the write-settings prompt is
        // shown and the request is remembered in pendingType and pendingPosition.
        switch (id) {
            case 1:  // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }

                    return true;
                }

                break;

            case 2:  // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }

                    return true;
                }

                break;

            case 3:  // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }

                    return true;
                }

                break;

            case 4:  // share
                if (shareEnabled) {
                    // Shares plain text describing the row, built by buildListeningText, through a
                    // chooser-capable ACTION_SEND Intent.
                    intent = null;
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(position);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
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

            // Only the item is recorded and dialog 3 is shown. onPrepareDialog then starts the
            // actual fetch based on trackInfoItem.
            case 6:  // track info
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            trackInfoItem = item;
                            showDialog(3);
                        } else {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                }

                break;

            // Download, then play. A PLAY Intent for the player, carrying the track index,
            // playlist id, manager prefix, title and a PendingIntent that loads the saved playlist
            // file, is wrapped in a PendingIntent the cache service fires when the download
            // finishes.
            case 11:  // download and play
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being merged with an
                        // earlier one whose Intent differs only in its extras.
                        int reqCode = RequestCodes.next();

                        Playlist playlist = currentPlaylist;
                        String title = item.title;

                        // The intent we'll use to play the file once it's downloaded
                        Intent service = new Intent(
                            "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
                        service.putExtra(
                            "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE",
                            0);
                        if (playlist != null) {
                            service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        service.putExtra(
                            "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio606522_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                        }

                        intent = Audio606522_PlaylistManager
                            .createLoadIntent(this, "Audio606522_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                        service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, reqCode, service, 0);

                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD Intent, which also starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    item.uri,  // fromUri
                                    false,     // abort
                                    true,      // autoPlay
                                    pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }

                break;

            // Queues a plain download without auto-play, either directly or through a DOWNLOAD
            // Intent.
            case 12:  // download
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            intent = new Intent(
                                "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it the item falls
            // through and nothing happens.
            case 13:  // cancel download
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);

                        return true;
                    }
                }

                break;

            // Both play groups start the row through the same path as a tap.
            case 14:
            case 15:  // play
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16:  // pause the current track
                // Pause is sent only when the player is on this playlist and the chosen row is its
                // current track.
                if (audioService != null && currentPlaylist != null &&
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                    currentPlaylist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;

            case 17:  // stop the current track
                // Stop uses the same check as pause before sending the stop action.
                if (audioService != null && currentPlaylist != null &&
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                    currentPlaylist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;

            case 18:  // rewind to the start
                // For the current track, the player seeks to 0 and the cached resume point is
                // reset. For any other row, only the cached resume point is reset. The list is
                // then redrawn so the row's progress marker updates.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                currentPlaylist.getUri(position),
                                0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(
                            currentPlaylist.getUri(position),
                            0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;

            case 19:  // delete the cached file
                // Deletes the row's cached file, either directly or through a DELETE Intent to the
                // cache service.
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        } else {
                            intent = new Intent(
                                "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled in the switch ends here as handled, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports a missing position as -1, so negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //  =============================================================================================
    // END UI EVENT HANDLING
    //  =============================================================================================

    //  =============================================================================================
    // BEGIN MENU HANDLING
    //  =============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu, then drops items this screen has switched off. The share item
        // is pinned as an action, and the refresh item is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Keeping a reference to refresh lets the spinner start and stop. A spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled=false passes the item on to the superclass as well. The shuffle items always
        // pass through, and the repeat items pass through only when there is no playlist.
        boolean handled = true;
        String message = null;

        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;  // also passed on to the superclass
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;  // also passed on to the superclass
        } else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            // With a prepared player, the message is "listening to" plus the now-playing title
            // when one is set, followed by the item URI when it is shareable. Otherwise the
            // playlist's current item is described. If still empty, the message names the app. For
            // example, title "T" with a shareable URI U gives the listening_to text for T, a
            // space, then U.
            message = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                String notSet = getString(R.string.no_track);

                if (title != null && title.length() > 0 && ! title.equals(notSet)) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
            } else if (currentPlaylist != null) {
                if (currentPlaylist.getCurrentIndex() != -1) {
                    message = buildListeningText(currentPlaylist.getCurrentItem());
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else {
            handled = false;
        }

        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update the shuffle mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Ticks the submenu entries that match the stored modes each time the menu is about to
        // show, so they follow changes made from the indicator buttons.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(
                    (mode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // update the repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode i = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (i) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //  =============================================================================================
    // END MENU HANDLING
    //  =============================================================================================

    //  =============================================================================================
    // BEGIN HANDLING ACTIVITY RESULTS/PERMISSIONS/DIALOGS
    //  =============================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. If permission is
        // now held and a request is pending, the request continues, which may still ask for
        // storage permission. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetRingtone(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes 1, 2 and 3 are the ringtone types passed by requestSetRingtone. With
     * storage access granted, the remembered position is set as that type of sound. The pending
     * request is cleared afterwards on every path, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields, not from the item, so the same text reappears
     * after a restart from saved state. Each optional field hides its heading, divider and text
     * together when it is null or empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or missing title is shown as the track_has_no_title text.
                String s =
                    (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                titleView.setText(s);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // we have to restore the scroll position after the view is created
                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it happens after the dialog lays out its text; an
                        // earlier scrollTo would be lost.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so opening dialog 3 always starts a new fetch for
        // trackInfoItem. Streams go to MetadataTask, packaged assets to AssetInfoTask and all
        // other files to RemoteInfoTask. Each result ends by replacing dialog 3 with dialog 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // track info
                // Dialog 2 is filled only while showingTrackInfo is set.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case 3:  // getting track info
                // The item is copied into a final local so the callbacks keep it even after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream's status page is fetched only when its URL is not the last one
                        // that failed. A known-bad stream skips the network and shows the dialog
                        // at once with empty stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.DownloadCallback streamCallbacks = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int error) {
                                    // An unreachable server or one without a status page is
                                    // not asked again for the same stream.
                                    if (error == -1 || error == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            MetadataTask m = new MetadataTask(streamCallbacks);
                            trackInfoTask = m;
                            m.execute(new String[]{item.uri});
                            // The progress dialog stays up until a callback replaces it or the
                            // user cancels it.
                            return;
                        }

                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    trackInfoItem = item;
                    // Results for files are applied inside handler.post, so dialog and field
                    // changes happen on the main thread whichever thread delivers them.
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The progress dialog is destroyed, not just hidden,
                                        // before dialog 2 opens.
                                        removeDialog(3);

                                        // The playlist title is used, and the tags when the file
                                        // has them. Live-stream text is blanked because a file
                                        // has none.
                                        trackInfoTitle = item.title;
                                        // A missing TrackInfo leaves album, artist and year empty,
                                        // which hides those sections.
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder; for example, folder "a" and
                    // uri "b.mp3" give "a/b.mp3". openFd throws IOException when the asset is
                    // missing or cannot be opened as a descriptor. In that case the fetch is
                    // abandoned and a ShowTrackInfoTask is posted for the item.
                    if (item.isAsset()) {
                        AssetInfoTask a = new AssetInfoTask(callbacks);
                        trackInfoTask = a;
                        try {
                            String fileName = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            a.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                            return;
                        }
                    }

                    // Anything that is neither a stream nor an asset is read by RemoteInfoTask
                    // from its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no item to look up, the progress dialog is removed so it cannot stay on
                // screen, with a toast that no info could be got.
                if (handler != null) {
                    // Posts a TrackInfoErrorTask for this activity.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. That is why the
        // callbacks remove dialog 3 after each fetch instead of only dismissing it.
        switch (id) {
            case 3:  // getting track info
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item.
                        // After showTrackInfo has cleared the task, a late cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return d;

            case 2:  // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The layout is kept in trackInfoView because updateTrackInfoViews fills it later
                // from onPrepareDialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after re-creation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    //  =============================================================================================
    // END HANDLING ACTIVITY RESULTS/PERMISSIONS/DIALOGS
    //  =============================================================================================

    //  =============================================================================================
    // BEGIN INTERACTING WITH AudioService AND/OR AudioCacheService
    //  =============================================================================================

    private boolean isPlayingThisPlaylist() {
        // True only when a player is bound and reports the same logical playlist as this activity,
        // judged by isSamePlaylist, not by object identity.
        return
            audioService != null && currentPlaylist != null &&
            currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean cachedFileExists(Audio606522 activity, String fileName) {
        // Static and given the activity, so CacheSyncTask can call it from its background thread.
        // It is false for a null or empty file name or an unbound cache service; otherwise the
        // cache service resolves the name to a path and the file's existence decides.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(activity.audioCacheService.getPath(fileName)).exists();
    }

    private void requestSetRingtone(int type, int position) {
        // The request is remembered first because every permission path below finishes
        // asynchronously and reads pendingType and pendingPosition back.
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for an explanation, a yes/no dialog comes first: yes opens
            // the system prompt with the ringtone type as request code, and no or cancel drops the
            // request. Without the need for an explanation, the prompt opens directly. Either way,
            // onRequestPermissionsResult finishes the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio606522.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });

                return;
            } else {
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

                return;
            }
        }

        // With storage access already held, the group maps straight to the RingtoneManager type: 1
        // to ringtone, 2 to notification, 3 to alarm.
        switch (type) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, rejecting it when older than
     * maxAgeMillisecs. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.action.LOAD",
            null,
            this,
            Audio606522_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606522_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void savePlaylistToStorage() {
        // The playlist travels through the manager's static setter, not through the Intent. It
        // must be set before startService so the service sees this list; the Intent only names the
        // file.
        Intent intent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.action.SAVE",
            null,
            this,
            Audio606522_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606522_playlist.json");
        Audio606522_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task first makes a later cancel of dialog 3 a no-op. The dialog texts are
        // then rebuilt on the main thread. For a stream with song "S" and title "R", the title
        // becomes R, two line breaks, then S. The status block lists online or offline (status 0
        // counts as offline), current and unique listeners, peak, maximum and bitrate, one per
        // line.
        clearTrackInfoTask();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String sh = null;
                    // StreamInfo.empty() is compared by reference; it is the value passed for
                    // streams already known to fail, so only the item title is shown.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        sh = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(
                            (info.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        sh = status + newline;
                        sh += getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newline;
                        sh += getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners) + newline;
                        sh += getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners) + newline;
                        sh += getString(
                            R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    trackInfoShoutcast = sh;

                    // File tag fields are blanked because a stream supplies none, which hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void syncServicePlaylist(Playlist playlist) {
        // Reconciles a newly loaded or expanded playlist with the player before handing it over.
        // If the player holds a different logical playlist, it is left alone. If it holds this one
        // but with different contents, the player's current track is found again in the new list.
        // For example, a player on index 4 whose item now sits at 5 moves the new list's index to
        // 5.
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // This must run before isEqualTo() is called; the comparison depends on this preparation
            // step.
            Playlist.validate();
            // Callers pass currentPlaylist, so the comparison and the list being updated are the
            // same object.
            if (! servicePlaylist.isEqualTo(currentPlaylist)) {
                if (! servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // find the service's current track in the new playlist
                int newTrack = servicePlaylist.getCurrentIndex();
                // The player's index is trusted only if the same item sits there in the new list.
                // Otherwise the item is searched for, then its URI; -1 leaves the new list's index
                // unchanged.
                if (newTrack == -1 ||
                    ! AudioItem.areSame(playlist.getItem(newTrack), audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        newTrack = playlist.indexOf(audioItem);
                        if (newTrack == -1) {
                            newTrack = playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        newTrack = -1;
                    }
                }

                if (playlist.isValidIndex(newTrack)) {
                    playlist.setCurrentIndex(newTrack);
                }
            }
            // The playback state is copied even when the lists were equal, so the rows show play
            // and pause markers correctly.
            playlist.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the player had no playlist, which then receives this one.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    private void updatePlaybackUi() {
        // Redraws the playback area. With no player or another playlist playing, every control is
        // reset. Otherwise the bar range, times and title come from the player, the progress chain
        // restarts while playing, and the seek listener is installed again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || ! isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // force the list to refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Resetting also redraws the list so no row keeps a stale "now playing" marker.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The player's text replaces the title only when none is shown yet, or when it
                    // still reads no_track, so error or status text is kept.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progressMs = audioService.getCurrentPosition();
                    if (progressMs != -1) {
                        seekBar.setProgress(progressMs);
                        setCurrentTime(TimeFormatter.format(progressMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationMs = audioService.getDuration();
                    if (durationMs != -1) {
                        setTotalTime(TimeFormatter.format(durationMs));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Only a playing player restarts the once-per-second progress updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        // Only user drags seek, and only when the player is on this playlist;
                        // programmatic setProgress calls pass fromUser=false and do not loop back
                        // into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared under one fixed file name. They hold the shuffle and repeat
        // modes and are separate from the activity's own getPreferences file used for the scroll
        // position.
        SharedPreferences prefs =
            getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private ShuffleMode getShuffleMode() {
        // The stored mode wins, defaulting to SEQUENTIAL. Enum.valueOf throws
        // IllegalArgumentException for a name no constant has. The playlist, the player and
        // SEQUENTIAL are consulted, in that order, only when no preferences object is available.
        ShuffleMode i = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            i = ShuffleMode.valueOf(modeName);
        }
        if (i == null) {
            if (currentPlaylist != null) {
                i = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                i = audioService.getShuffleMode();
            } else {
                i = ShuffleMode.SEQUENTIAL;
            }
        }

        return i;
    }

    private RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the stored default and final fallback.
        RepeatMode i = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            i = RepeatMode.valueOf(modeName);
        }
        if (i == null) {
            if (currentPlaylist != null) {
                i = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                i = audioService.getRepeatMode();
            } else {
                i = RepeatMode.OFF;
            }
        }

        return i;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so onSaveInstanceState and later
        // comparisons still see the latest title.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int trackIndex) {
        // The current index moves before anything else, so even when no row or player exists, the
        // selection still changes. The row comes from the adapter; a missing adapter or item ends
        // the call.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        // The player gets this playlist and a play Intent with the track index. If it is not bound
        // yet, the same Intent is used to bind, and onServiceConnected redraws the UI; otherwise
        // the UI is redrawn now.
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached view makes setTrackTitle look it up again.
            titleView = null;  // to force recalculation

            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows the refresh item's action view as a spinner. Without the item, the wish is stored and
     * onCreateOptionsMenu starts the spinner when the item is added.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;   // will retry when action is added
        }
    }

    /**
     * Also clears a stored start request, so a menu built later does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlink() {
        // Stopping the timer can leave the text hidden mid-blink, so it is made visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible) in the activity's own
        // preferences, along with the playlist's state and current track. commit() writes
        // synchronously before returning. Nothing is written when the layout manager is missing.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Get the player state from the playlist, not the audio service.

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // The old task gets a cancel request; its loop checks isCancelled between rows and its
            // onPostExecute skips the refresh.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity through this field, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void setupAdapter() {
        // Attaches the playlist to the list, creating the adapter the first time and swapping its
        // playlist later. It then starts cache reconciliation, scrolls to the saved row, and
        // finally applies pending auto-play when both a playlist and a player exist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                currentPlaylist,
                R.layout.audio_list_row_audio606522);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist == null || audioService == null) {
            return;
        }

        // Same rule as in onServiceConnected: auto-play only when the player is stopped, or paused
        // on another playlist. A track index clears both flags; autoPlayOnStart is cleared only
        // after its own attempt.
        if (autoPlayTrack >= 0) {
            boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (autoPlayOnStart) {
            boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayOnStart = false;
    }

    //  =============================================================================================
    // END INTERACTING WITH AudioService AND/OR AudioCacheService
    //  =============================================================================================

    //  =============================================================================================
    // BEGIN PLAY/PAUSE BUTTON AND REPEAT/SHUFFLE INDICATOR METHODS
    //  =============================================================================================

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing player counts only when it plays this playlist, so another list's playback
        // shows Play here. Exactly one of the two buttons is visible afterwards.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode goes to the player, the playlist and the indicator, and is written to
        // preferences with commit. A toast appears only for a non-empty message; menu selections
        // pass null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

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

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Switching to SHUFFLE reshuffles the local list. Switching back only changes the mode and
        // leaves the current order.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The player's list is reshuffled only when its order differs from the local one. When
        // both are the same object, it was just shuffled above and is not shuffled twice.
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = mode;

                if (mode == ShuffleMode.SHUFFLE) {
                    boolean equal = (currentPlaylist != null) ? serviceList.hasSameOrder(currentPlaylist) : false;
                    if (! equal) {
                        serviceList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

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

    private void updateRepeatIndicator(RepeatMode repeat) {
        // OFF shows the plain repeat icon in the dim indicator colour, ONE_TRACK the repeat-one
        // icon in the control colour, and ALL_TRACKS the plain icon in the control colour.
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeat) {
                case OFF:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffle) {
        // SEQUENTIAL shows the shuffle icon dimmed. SHUFFLE keeps the current drawable and changes
        // only its tint to the control colour.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    //  =============================================================================================
    // END PLAY/PAUSE BUTTON AND REPEAT/SHUFFLE INDICATOR METHODS
    //  =============================================================================================

    //  =============================================================================================
    // BEGIN UTILITY METHODS
    //  =============================================================================================

    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; back or
        // outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(R.string.yes, listener)
            .setNegativeButton(R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestWriteSettings(int type, int position) {
        // Remembers the request, then asks the user. Yes opens the system screen that grants this
        // package permission to change settings, with request code 50, and onActivityResult
        // continues from there. No or cancel drops the request.
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean isNewHtml(String html) {
        // False for null and for the one URL that last failed; only a single bad URL is
        // remembered, so a different failure replaces it.
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Ends the track info retrieval: nothing is fetched or pending any more.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The next track info dialog opens at the top of its text.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }


    private void applyTheme(int fgColor) {
        // -1 means no swatch colour yet: the icon colour comes from the toolbar theme when its
        // resource resolves. If it does not resolve, controlColor keeps its previous value.
        // indicatorColor is the theme's disabled variant of controlColor, or controlColor itself
        // when no theme resolves. The colours are then applied to every control in the bar.
        if (fgColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fgColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeResId));
                controlColor = fgColor;
            }
        } else {
            controlColor = fgColor;
        }

        indicatorColor = controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeResId), controlColor);
        }

        // Play button
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        // Current time
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        // Previous track button
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Next track button
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 the app needs the user's grant to change system settings, which
        // Settings.System.canWrite reports; earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneAvailable() {
        boolean hasPhone = false;

        // A device without a TelephonyManager counts as having a phone, so the ringtone option is
        // not hidden in that case.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    private void setRingtoneFromItem(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone for ringtones. Each failure shows a toast and stops. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();

            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = currentPlaylist.isValidIndex(position) ?
            currentPlaylist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (! isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getTypeName(int ringtoneType) {
        // Only the three RingtoneManager types the callers use are accepted; any other value
        // throws IllegalArgumentException.
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless the player is on this playlist, so another
         * list's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE",
                    0);

                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the elapsed
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped resets position and buttons. The title is blanked unless it
                        // already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing does a full redraw, which also restarts the progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused shows Play and starts the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // In all cases, if this state change affects this playlist, the position
                // markers need to be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position updates arrive in milliseconds, the same unit as the bar's
                // progress.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, an incoming title is
                // blanked instead of shown, unless no_track is already displayed.
                if (trackTitle == null || trackTitle.length() == 0) {
                    // There is probably no track playing
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                // An error message from the player replaces the title.
                if (error != null) {
                    setTrackTitle(error);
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
        /**
         * Registered for both outcomes of SetRingtoneService; neither changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists delivered by the manager. Loaded and expanded lists become
         * currentPlaylist with the stored modes, are reconciled with the player and attached to
         * the list. "Not loaded" triggers an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist if it has none or is on this one
                boolean needsFreshPlaylist = true;
                // This check runs before currentPlaylist is replaced, so it compares the player
                // against the old list. The flag is false when there is no player or the player
                // holds some other playlist.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    needsFreshPlaylist = false;
                }

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist p = Audio606522_PlaylistManager.getCurrentPlaylist();
                // If the manager has no playlist, the broadcast changes nothing.
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();

                    // force these indicators to be updated
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved again right away.
                    savePlaylistToStorage();
                    if (needsFreshPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list is rebuilt by expansion, which answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service gets the new playlist if it has none or is on this one
                boolean needsFreshPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    needsFreshPlaylist = false;
                }

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist p = Audio606522_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();

                    // force these indicators to be updated
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsFreshPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only an expansion error needs a UI
                // change, stopping the spinner.
                String status = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and the player's state, off the UI
     * thread. It returns whether anything changed, and onPostExecute redraws the list only then.
     * With a player bound, it also starts queued downloads and marks the current row as playing,
     * streaming or paused; without one, it only reconciles the cached flags.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606522 activity;

        protected final Object doInBackground(Object[] params) {
            boolean canChange = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return new Boolean(canChange);
            }

            // connected takes NetworkState.isCachingAllowed() and onWifi takes
            // isDownloadingAllowed(). A cached flag is trusted only while connected is true and
            // the file exists.
            boolean connected = NetworkState.isCachingAllowed();
            boolean onWifi = NetworkState.isDownloadingAllowed();
            boolean playlistBeingPlayed;
            AudioItem currentItem;
            if (activity.audioService != null) {
                playlistBeingPlayed =
                    activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                if (playlistBeingPlayed) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // With another playlist playing, an empty item stands in for the current item,
                    // so matches() is false for every row.
                    currentItem = AudioItem.empty();
                }

                int count = activity.currentPlaylist.size();
                for (int i=0; i<count; i++) {
                    // Checked once per row, so a cancel from syncCache or onStop stops the loop
                    // between rows.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);

                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A row marked cached loses the mark when connected is false or its file
                        // is gone; for example, a deleted file turns cached from true to false.
                        if (cacheItem.cached) {
                            if (! (connected && cachedFileExists(activity, cacheItem.fileName))) {
                                // the cached file is gone
                                activity.audioCacheService.setCached(uri, false);
                                canChange = true;
                            }
                        } else {
                            // A finished download not yet marked cached is marked when its file
                            // exists and connected is true, or otherwise goes back to NONE.
                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (connected && cachedFileExists(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    // not cached, revert to normal uncached state
                                    activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                canChange = true;
                            }
                        }

                        CacheState state = cacheItem.state;

                        if (onWifi && state == CacheState.QUEUED) {
                            // start queued downloads
                            if (item.isCacheable() && ! item.type.isLiveStream()) {
                                // Queued downloads start only when downloading is allowed, and
                                // only for cacheable rows that are not live streams.
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            if (! playlistBeingPlayed || ! isCurrentItem) {
                                // not being played now, clean up after ourselves

                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                // A row still marked playing or streaming that is not the player's
                                // current item is set to STOPPED.
                                canChange = true;
                            }
                        }
                    }

                    // The player's current row gets its live status: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (playlistBeingPlayed) {
                        if (isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    canChange = true;

                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    canChange = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                canChange = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player, only the cached flags are reconciled; no downloads start and
                // no playback marks change.
                int count = activity.currentPlaylist.size();
                for (int i=0; i<count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (! (connected && cachedFileExists(activity, cacheItem.fileName))) {
                                // the cached file is gone
                                activity.audioCacheService.setCached(uri, false);
                                canChange = true;
                            }
                        } else {
                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (connected && cachedFileExists(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    // not cached, revert to normal uncached state
                                    activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                canChange = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(canChange);
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never touches the list.
            if (isCancelled()) {
                return;
            }

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. A template playlist with the current modes and this class as owner goes through
     * the manager's static setter; the Intent carries the array resource ids and the file name.
     * The spinner starts at once, and the result arrives as PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606522.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio606522_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio606522/playlist_1045840_715513_606522";
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio606522_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio606522_track_files);
        intent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio606522_track_titles);
        intent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio606522_track_descriptions);
        intent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio606522_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606522_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds share text. A titled item gives its title, then artist, album and year that are
     * present in parentheses, then its URI when shareable. For example, title "T", artist "A" and
     * year "Y" give "T (A, Y)". Without a title, the URI alone is used; a null item gives an empty
     * string. The result is always wrapped in the listening_to text.
     */
    String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist =
                (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            text = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }

                text += ")";
            }

            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }
    //  =============================================================================================
    // END UTILITY METHODS
    //  =============================================================================================
}
