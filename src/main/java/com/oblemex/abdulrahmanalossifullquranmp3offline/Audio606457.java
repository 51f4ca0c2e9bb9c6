/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded copies of the tracks. onCreate builds the views and either builds the playlist from
 * resource arrays or asks Audio606457_PlaylistManager to load or expand it. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * the services and unregisters the receivers. Service and manager broadcasts update the title,
 * seek bar, buttons and list rows, while CacheSyncTask reconciles each row's cache and playback
 * state on a worker thread. Long-pressing a row offers track info, caching, sharing and setting
 * the track as a ringtone, notification or alarm sound; the last three first pass permission
 * checks that resume through request codes.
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

import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.RepeatMode;
import com.oblemex.abdulrahmanalossifullquranmp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter reports row taps to onItemClick and row long-presses to onCreateContextMenu, while
 * this class also handles the transport and mode buttons through onClick.
 */
public class Audio606457 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Activity data:
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();
    /**
     * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady, which also paints
     * the music_controls layout with it.
     */
    private int toolbarSwatchColor;

    // Track status:
    private String statusText;

    // Service:
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; onStart creates and registers it only when null,
     * so a second onStart without an onStop cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop, which uses
     * it to decide whether unbindService is needed.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. Context menu actions then fall back to sending
     * intents through startService, while cacheFileExists reports false and CacheSyncTask skips
     * its work.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept here: syncCache cancels the previous one before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialogs/Views:
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the open
     * dialog, onCreate restores it, updateTrackInfoDescription applies it, and populateTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are what the track info dialog shows. showTrackInfo fills them,
     * updateTrackInfoDescription copies them into views, and they are saved and restored through
     * the instance bundle so an open dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is shown. It is parcelled on
     * save, and a restored non-null value counts as a retained dialog in onCreate; clearTrackInfo
     * and the progress dialog's cancel listener set it back to null.
     */
    AudioItem itemPendingInfo;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * clearTrackInfo drops it once info is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile, so a value written on another thread is seen by the main thread. In this class it
     * is only restored from and saved to the instance bundle and compared in
     * isDifferentFromLastBadHtml, where a live stream URL equal to it skips the stream lookup.
     */
    volatile String lastBadHtml;

    // State:
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshTrackList first has both the playlist and the service tries to
     * play track 0 and clears it, so the start-up autoplay happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set just before the superclass retains a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // Track list:
    protected RecyclerView recyclerView;
    /**
     * Also used by refreshTrackList to scroll back to the saved "listIndex" and by
     * savePlaybackState to find the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar:
    private MenuItem refreshMenuItem;
    // Used to start the animation when we know the action bar is not null:
    private boolean refreshAnimating;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable and is kept across rotation through the bundle.
     */
    private boolean needRefreshAction;

    // Player:
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own Playlist object in onServiceConnected or by a newly
     * loaded copy from the manager, so other code should read the field rather than keep its own
     * reference.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Context Menu:
    int shareFallbackTextId = -1;

    // Permissions / Write Settings:
    private int pendingPermissionCode = -1;
    /**
     * pendingPermissionCode keeps the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * this field keeps the list position, so the request can resume after the permission dialog or
     * the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so tapping the shuffle or repeat button repeatedly
     * replaces the shown text instead of queueing a toast per tap.
     */
    private Toast toast = null;

    // Controls and status colors:
    private int accentIconColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat states; applyToolbarColors derives it from the accent
     * colour and the toolbar theme.
     */
    private int idleIconColor = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind again before the connection
     * arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending = false;

    // Platform integration:
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate the matching context menu entries both when the menu is built and when an
     * entry is handled; the ringtone entry additionally needs hasPhone.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;

    /**
     * Flipped by the blink runnable on each tick; the next tick applies the flipped value.
     */
    private boolean statusBlinkVisible = false;

    // Loopers:
    private final Handler handler = new Handler();

    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means none. When set it wins over autoPlayOnStart and is reset to -1 after the first
     * attempt, whether or not playback started.
     */
    private int autoPlayTrackIndex = -1;

    // Service:
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds. It takes the service reference,
        // refreshes the player views, makes activity and service share one Playlist object when
        // they hold the same playlist, and then performs any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder objectRef) {
            // The binder wraps a reference to the service; get() can yield null, which is why
            // every step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) objectRef).serviceRef.get();
            serviceBound = true;

            // Called before the playlist sync so the seek bar, buttons and title reflect whatever
            // the service is already playing.
            updatePlayerViews();

            // If the playlist was paused but the player view is being re-opened, and the current item in the playlist matches
            // that of the current track loaded into the service, then restart the blink timer for the track time indicator.
            if ((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                startStatusBlink();
            }

            // If we have a playlist, sync up:
            if ((null != playlist) && (null != audioService)) {
                // When the service already holds a non-empty copy of the same playlist, its object
                // is adopted so current index and playback state are not tracked twice, and the
                // adapter is pointed at it. When the service has no playlist or an empty one, this
                // activity's playlist is handed over instead. A different non-empty playlist in
                // the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && (0 != servicePlaylist.size())) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // canAutoPlay keeps a user's track from being replaced: a stopped service gives
                // true, a service paused on another playlist gives true, and a service paused on
                // this playlist, or playing anything, gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both autoplay flags are cleared whether or not playback starts, so a later
                // reconnect never triggers a second autoplay.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Sync shuffle and repeat icons:
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService still points at the old instance until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once the cache service connects, mergeCache is called with the shared "audio_cache.dat"
        // name before setCacheFilename switches the service to this activity's own file, and a
        // cache sync then runs now that cached states can be read.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder objectRef) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) objectRef).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606457_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBinding is cleared here, but audioCacheService keeps its old value.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each tick toggles the current time text: statusBlinkVisible starts false, so the first tick
     * hides the text and the next shows it. The null check lets the timer tick before the view has
     * been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {public void run() {if (null != currentTimeView) {currentTimeView.setVisibility((statusBlinkVisible) ? View.VISIBLE : View.INVISIBLE);statusBlinkVisible = !statusBlinkVisible;}}});
    /**
     * Self-rescheduling seek bar update: each run reads the position and posts itself again after
     * 1000 ms only while the service is playing, so pausing or stopping ends the loop and
     * updatePlayerViews starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService) {
                if (null != progressSeekBar) {
                    int time = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00; the bar receives -1 as is, and ProgressBar
                    // keeps progress within its range.
                    if (-1 != time) {
                        progressSeekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else {
                        progressSeekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Keeps the cache state of the playlist items in step with the player:
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as syncCache does; doInBackground reads the activity's
         * playlist and services directly from the worker thread.
         */
        Audio606457 activity;

        /**
         * Nothing to undo here: a cancelled AsyncTask gets onCancelled instead of onPostExecute,
         * and doInBackground stops its loops once isCancelled turns true.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist items the cache service knows and brings their stored state in line
         * with reality: a cached flag needs an existing file and caching allowed, a finished
         * download is flagged cached or reset, and queued items start downloading when downloading
         * is allowed. With a bound audio service the current item also gets PLAYING, STREAMING or
         * PAUSED and stale play states become STOPPED. It returns whether any state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            // Becomes true on any change, so onPostExecute redraws the list only when needed.
            boolean changed = false;
            if ((null != activity.playlist) && (null != activity.audioCacheService)) {
                // Whatever the local names say, the cached flag depends on isCachingAllowed and
                // starting queued downloads depends on isDownloadingAllowed.
                boolean isOnWifi = NetworkState.isCachingAllowed();
                boolean isOnline = NetworkState.isDownloadingAllowed();

                // If the audio service is active, also update the playback state of the current item.
                if (null != activity.audioService) {
                    // playing tells whether the service holds this playlist; if not, currentItem
                    // is the AudioItem.empty() placeholder and isCurrent is worked out against it.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int linkCount = activity.playlist.size();
                    // Each iteration checks isCancelled, so syncCache or onStop can stop the walk
                    // between items.
                    for (int i = 0; (i < linkCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String itemUrl = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                // Update cached item state:
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // Example: an item flagged cached whose file has been deleted, or
                                // any cached item while caching is not allowed, loses its cached
                                // flag.
                                if (cacheItem.cached) {
                                    if (!(isOnWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet flagged cached is flagged when its
                                    // file is present and caching is allowed; otherwise its status
                                    // goes back to NONE. Both outcomes count as a change.
                                    if (isOnWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem fetched at the top of this
                                // iteration, read after any setCached or setStatus call made
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is only started when downloading is allowed;
                                // otherwise it stays queued for a later sync.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    // Only non-stream media files are downloaded.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!playing) || (!isCurrent))) {
                                    // A row still marked PLAYING or STREAMING while the service is
                                    // on another playlist or another item is marked STOPPED.
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update playback state of current item:
                            if (playing && isCurrent) {
                                // For the current item the play status is written on every pass,
                                // even if unchanged, so changed is true whenever this playlist is
                                // playing or paused.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing, leaves the item's status untouched and skips to
                                    // the next item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUrl, playState);
                                changed = true;
                            }
                        }
                    }
                }
                // If the player is not active, only update the cache state of the items.
                else {
                    // Without a bound audio service only the cached flag is reconciled, by the
                    // same rules as above; continue skips items that need no call, so changed
                    // becomes true only after setCached or setStatus.
                    int linkCount = activity.playlist.size();
                    for (int i = 0; (i < linkCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (isOnWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(itemUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (null != activity.playlist) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so the untyped AsyncTask can hand it to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; the list is redrawn only if the task was not cancelled and
         * something changed.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled()) {
                if ((refresh) && (null != activity.recyclerView)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Player/Service states from broadcast:
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the five service broadcasts and unregistered in onStop, so it
         * only runs while the activity is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the bound service holds this same playlist, so
            // playback started from another playlist never touches these views.
            if (!isPlayingThisPlaylist()) return;

            // ------------ State Change ------------
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException if the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button at once, resets the bar and time to zero
                    // and takes the service's now-playing text as the title.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (null != progressSeekBar) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it currently shows the "no track" text, so
                    // the idle message stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Refresh player views to account for any restore:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            // ------------ Position Change ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and time text jump to the seek position reported by the service; without
                // the extra they show 0.
                if (null != progressSeekBar) {
                    int p = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                }
            }
            // ------------ Text Change ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. Example: a non-empty text
                // that arrives while the service is stopped, with the title not showing "no
                // track", is replaced by an empty string, matching the Stopped case above.
                if ((null == nowPlayingText) || (0 == nowPlayingText.length())) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (null != audioService) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            // ------------ Track Change ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // nop
            }
            // ------------ Error ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                // The service's error message takes the place of the track title; a missing
                // message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (null != errorText) {
                    setTrackTitleText(errorText);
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
     * Listens for the two SetRingtoneService results while the activity is started; neither result
     * changes anything in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ------------- SetRingtoneService.RINGTONE_SET ------------
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nop
            }
            // ------------ SetRingtoneService.ERROR ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
                // nop
            }
        }
    }

    /**
     * Handles results from Audio606457_PlaylistManager: a loaded playlist is adopted, saved back
     * and synced into the service; a missing saved playlist triggers an expansion; an expanded
     * playlist is adopted like a loaded one; and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ------------ PLAYLIST_LOADED ------------
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service against the
                // previous playlist: true when the service has no playlist or holds the same one.
                boolean updateService = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Shuffle and repeat come from preferences and are written onto the loaded copy,
                // so the modes stored with the file do not override the user's current choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot rather than the intent;
                // null means there is nothing to adopt.
                Playlist updated = Audio606457_PlaylistManager.getLoadedPlaylist();
                if (null != updated) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current index and playback state
                    // over to the new copy before the list is rebuilt from it.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    // Sync up player/service to the current copy:
                    savePlaylist();
                    // savePlaylist above also puts this copy back into the manager's static slot
                    // before asking for the save.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the views and restarts the blink timer if the service is paused on
                    // this playlist, as onServiceConnected does.
                    updatePlayerViews();
                    if ((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                        startStatusBlink();
                    }
                }
            }
            // ------------ PLAYLIST_NOT_LOADED ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from resources through
                // an expansion.
                expandPlaylist();
            }
            // ------------ PLAYLIST_EXPANDED ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save here, since expandPlaylist
                // already asked the manager to save after expanding; the refresh animation stops
                // even when no playlist was handed over.
                boolean updateService = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Audio606457_PlaylistManager.getLoadedPlaylist();
                if (null != updated) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    // Sync up player/service to the current copy:
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            // ------------ PLAYLIST_SAVED ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nop
            }
            // ------------ Error ------------
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs a UI reaction, stopping the refresh spinner.
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    // Playlist events:
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the row position in its item id, which
     * onContextItemSelected decodes. Example: long-pressing row 4 adds the share entry as group 4,
     * id 4. An invalid position gets no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item just gets a
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, or where the telephony
            // service cannot be obtained.
            if (ringtoneMenuEnabled && hasPhone()) {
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

    // Context menu:
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; id -1 belongs to some other
        // menu and goes to the superclass.
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Ringtone
                // Ringtone, notification and alarm share one flow: without permission to write
                // system settings the user is first asked to grant it in the system settings
                // screen, otherwise the storage permission check runs. The group number doubles as
                // the permission request code.
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionAndSetSound(1, position);
                    }
                    else {
                        checkWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionAndSetSound(2, position);
                    }
                    else {
                        checkWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionAndSetSound(3, position);
                    }
                    else {
                        checkWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    // A share intent is built only when both the playlist and the item are found;
                    // otherwise a toast explains which is missing.
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (null != selectedItem) {
                            String text = getListeningToText(selectedItem);
                            // An empty text falls back to the listening_to string with the app
                            // name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackTextId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (null != playlist) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (null != selectedItem) {
                        selectedItem.type.isLiveStream();
                        // The item is stored first because showDialog(3) leads to onPrepareDialog,
                        // which reads itemPendingInfo to pick the lookup.
                        itemPendingInfo = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Keep in cache
                if (null != playlist) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((null != selectedItem) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Two separate request codes keep the play and load PendingIntents
                        // distinct, because PendingIntent.getService returns the same token for
                        // equal intents with the same request code.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix and, when present, the title, so the service can start this track
                        // when the PendingIntent is fired; a second PendingIntent asking the
                        // manager to load the saved playlist file rides along as an extra.
                        Intent in = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
                        in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
                        in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                        if (null != pl) {
                            in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", pl.id);
                        }
                        in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606457_PlaylistManager.getActionPrefix());
                        if ((null != title) && !title.isEmpty()) {
                            in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio606457_PlaylistManager.createLoadIntent(this, "Audio606457_playlist.json");
                        in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, in, 0);
                        if (null != pendingIntent) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay switched on starts the
                            // service.
                            if (null != audioCacheService) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            // When no PendingIntent can be made, the user is told and no download
                            // is requested.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Cache
                if (null != playlist) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded; this time no autoplay intent
                    // is attached.
                    if ((null != selectedItem) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // Stop download
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (null != selectedItem) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14: // Play
            case 15: // Stream / Play from cache
                playTrackAt(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and Stop act only when the service holds this playlist and the
                // long-pressed row is its current track; other rows do nothing.
                if ((null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if ((null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // Don't keep in cache
                // Resets the stored playback position of the row to 0. For the service's current
                // track it also seeks the player to 0; for any other row it needs the bound cache
                // service. The list is redrawn only when a reset happened.
                if ((null != audioService) && (null != playlist)) {
                    boolean turningPinOff = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        turningPinOff = true;
                    }
                    else if (null != audioCacheService) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        turningPinOff = true;
                    }
                    if (turningPinOff) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Remove from cache
                if (null != playlist) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (null != selectedItem) {
                        if (null != audioCacheService) {
                            // Same fallback as caching: a direct call when bound, a DELETE intent
                            // otherwise.
                            audioCacheService.delete(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Context menu text/permission issues:
    private String getListeningToText(AudioItem item) {
        // Builds "title (album, artist, year)" with a shareable URI appended, wrapped in the
        // listening_to string. Example: title "T", album "A", no artist, year "Y" gives "T (A,
        // Y)"; only an artist gives "T (artist)". With no title the URI alone is used, shareable
        // or not, and a null item wraps an empty string.
        String nowPlaying = "";
        if (null != item) {
            String name = item.title;
            if ((null != name) && (name.length() > 0)) {
                boolean haveAlbum = (null != item.album) && (item.album.length() > 0);
                boolean haveArtist = (null != item.artist) && (item.artist.length() > 0);
                boolean haveYear = (null != item.year) && (item.year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    name += " (";
                    if (haveAlbum) {
                        name += item.album;
                        if (haveArtist) {
                            name += (", " + item.artist);
                        }
                        if (haveYear) {
                            name += (", " + item.year);
                        }
                    }
                    else if (haveArtist) {
                        name += item.artist;
                        if (haveYear) {
                            name += (", " + item.year);
                        }
                    }
                    else if (haveYear) {
                        name += item.year;
                    }
                    name += ")";
                }
                nowPlaying = name;
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((null != url) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    /**
     * Always returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606457_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Ads:
    @Override
    public void onDelayedAdLoad() {
        // Same placement as in onCreate: once the superclass has done its delayed loading, the
        // content ad goes into contentAdLayout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout onCreate expects to hold the music_controls stub, the
        // recycler, the seek bar and contentAdLayout.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Create:
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the views, restores dialog and title state after rotation, reads the autoplay
        // extras, then either waits for a running manager load, starts a load of the saved
        // playlist file, or builds the playlist straight from resources.
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar:
        setToolbarTitle(R.string.Audio606457_activity_title);

        // Media Control:
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from the stub once; setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout.
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View result = viewStub.inflate();
            if (null == result) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily here and in updatePlayPauseButtons, so either place may be
        // the first to find them.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != indicatorRepeat) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept for the share fallback text.
        if (-1 == shareFallbackTextId) {
            shareFallbackTextId = AppUtils.getAppNameResId(this);
        }

        boolean haveRetainedDialogs = false;
        // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
        if (null != savedInstanceState) {
            // Track info retained though rotate:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveRetainedDialogs = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            itemPendingInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != itemPendingInfo) {
                haveRetainedDialogs = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitleText(statusText);
            }
            // A refresh animation that was running, or waiting for the menu, restarts once
            // onCreateOptionsMenu sets up the refresh item.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (null != intent) {
            // The autoplay index is only honoured on a fresh launch, so rotating during playback
            // does not restart the track.
            autoPlayTrackIndex = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher sets it true; a launch with "fromNotification"
        // set, or any recreation with saved state, leaves it false.
        autoPlayOnStart = (null == savedInstanceState) && (!fromNotification);

        // Populate list:
        if (Audio606457_PlaylistManager.isLoading(this)) {
            // A manager load is already running, so none is started here and its broadcast will
            // deliver the playlist. Expandability is recomputed only on a fresh start, since a
            // restored value came with the bundle.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio606457_track_types, R.array.Audio606457_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner if the running work is an expansion; before the menu
            // exists the request is remembered in refreshAnimating.
            if (Audio606457_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio606457_track_types, R.array.Audio606457_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist file is loaded with a maximum age of 86,400,000 ms, that is
                // 24 hours; when a track info dialog or lookup is being restored, 0 is passed
                // instead.
                loadPlaylist((!showingTrackInfo && !haveRetainedDialogs) ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio606457/playlist_1045840_715513_606457";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio606457_track_files, R.array.Audio606457_track_titles, R.array.Audio606457_track_descriptions, R.array.Audio606457_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != d) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColors to derive the icon colours from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }
    /**
     * Asks the manager service to load the saved playlist file, with timeoutMS as the maximum age;
     * its answer arrives through PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR.
     */
    private void loadPlaylist(long timeoutMS) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.action.LOAD", null, this, Audio606457_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606457_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMS);
        startService(intent);
    }

    // Dialog ids: 2 = track info, 3 = track info progress.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are created on first showDialog and then reused until removeDialog.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so updateTrackInfoDescription and
                // onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo so
                // the dialog is not shown again after rotation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {showingTrackInfo = false;}})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) {showingTrackInfo = false;}})
                        .create();
            case 3:
                // Indeterminate, since no lookup reports progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops this instance, so the next showDialog(3) creates a
                        // fresh dialog instead of reusing the cancelled one.
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            itemPendingInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Each field (artist, album,
     * year, Shoutcast, description) shows its heading, divider and text together when the value
     * is non-empty, and hides all three otherwise.
     */
    void updateTrackInfoDescription() {
        if (null != trackInfoView) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != titleTextView) {
                titleTextView.setText((null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist:
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                if (null != artistHeadingView) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (null != artistLineView) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (null != artistTextView) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != artistHeadingView) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (null != artistLineView) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (null != artistTextView) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Album:
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                if (null != albumHeadingView) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (null != albumLineView) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (null != albumTextView) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != albumHeadingView) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (null != albumLineView) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (null != albumTextView) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Year:
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                if (null != yearHeadingView) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (null != yearLineView) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (null != yearTextView) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != yearHeadingView) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (null != yearLineView) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (null != yearTextView) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Shoutcast:
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                if (null != shoutcastHeadingView) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastLineView) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastTextView) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != shoutcastHeadingView) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (null != shoutcastLineView) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (null != shoutcastTextView) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Description / URI:
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                if (null != descriptionHeadingView) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (null != descriptionLineView) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (null != descriptionTextView) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (null != scrollView) {
                        // Posted so the scroll happens after the new text has been laid out,
                        // restoring the offset kept across rotation.
                        scrollView.post(new Runnable() {public void run() {scrollView.scrollTo(0, trackInfoScrollY);}});
                    }
                }
            }
            else {
                if (null != descriptionHeadingView) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (null != descriptionLineView) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (null != descriptionTextView) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Ends the lookup: the task and the pending item are cleared.
     */
    void clearTrackInfo() {
        metadataTask = null;
        itemPendingInfo = null;
    }
    /**
     * The next track info dialog opens at its top.
     */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Prepare:
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so each showing of the progress dialog starts a fresh
        // lookup.
        super.onPrepareDialog(id, dialog);
        // The info dialog is refilled only while showingTrackInfo is true, that is after
        // showTrackInfo or when an open dialog is restored.
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoDescription();
            }
        }
        else if (id == 3) {
            // Chooses the lookup: live streams use MetadataTask unless their URL equals
            // lastBadHtml, assets are read through AssetInfoTask, and anything else goes through
            // RemoteInfoTask. Each task gets a listener bound to this activity and item.
            final AudioItem item = itemPendingInfo;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        itemPendingInfo = item;
                        MetadataTask streamTask = new MetadataTask(new TrackDownloadListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose URL matched lastBadHtml skips the lookup and shows the dialog
                    // with empty stream info.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                itemPendingInfo = item;
                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = (null != playlist) ? playlist.folder : null;
                        // Example: playlist folder "f" and item URI "a.mp3" open asset "f/a.mp3";
                        // with no folder or an empty one, "a.mp3" is opened as is.
                        String path = (null != folder && !"".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException for a missing asset and also for a compressed
                        // one, which the catch below handles.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened ends the lookup. The pending item is
                        // dropped and the info dialog shows with only the title and description.
                        ex.printStackTrace();
                        metadataTask = null;
                        itemPendingInfo = null;
                        if (null != handler) {
                            // Posted rather than shown directly; the runnable gets this activity
                            // and the item to show.
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Anything neither a live stream nor an asset is looked up remotely by its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // at once, with a toast that the info could not be got.
            if (null != handler) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }
    /**
     * Turns stream info into the track info dialog's text. The work is posted to the main-thread
     * handler, so the UI changes run on the main thread whichever thread calls this; the progress
     * dialog is removed before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared first, so onSaveInstanceState no longer parcels
        // the item.
        clearTrackInfo();
        if (null != handler) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String result = "";
                    // Only null or the StreamInfo.empty() object itself, compared by identity,
                    // counts as no info; then just the item's title and description are shown.
                    if ((null == info) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        result = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // breaks, then "Song"; an empty song title leaves just "Radio".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // The stats block is built line by line: online or offline by status != 0,
                        // then listener counts, peak and max listeners, and bitrate, each line but
                        // the last ending with the platform line separator.
                        result += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        result += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        result += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        result += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        result += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = result;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the saved scroll offset, so a new track's info opens at the top.
                    populateTrackInfo();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }
    private boolean isDifferentFromLastBadHtml(String url) {
        // Example: with lastBadHtml null, any non-null URL counts as different; a null URL never
        // does.
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }
    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved through the service's getPath and checked on disk.
        return (null != audioCacheService) && (null != path) && (path.length() > 0) && new File(audioCacheService.getPath(path)).exists();
    }

    // Misc Utils
    private boolean canWriteSystemSettings() {
        // Write-settings permission only exists from API 23; older versions are treated as always
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return (telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before the menu exists there is no item to animate, so refreshAnimating records the request
     * and onCreateOptionsMenu replays it; with the item present the action view is expanded and
     * the flag cleared.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }
    /**
     * The flag is cleared even without a menu item, so a deferred start is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            // Created lazily with empty text; later calls only change the text and show it again.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * swatchColor -1 means derive the accent from the toolbar theme's icon colour; any other value
     * is the accent itself. If -1 and the theme attribute resolves to 0, accentIconColor keeps its
     * previous value. The idle colour is the theme's disabled variant of the accent, or the accent
     * itself without a theme.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentIconColor = swatchColor;
            }
        }
        else {
            accentIconColor = swatchColor;
        }
        idleIconColor = accentIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            idleIconColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentIconColor);
        }

        ImageView imageView;
        TextView textView;

        // Transport buttons and texts take the accent colour; shuffle and repeat take the idle
        // colour here, and updateShuffleIcon and updateRepeatIcon recolour them by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);}
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);}
        textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {textView.setTextColor(accentIconColor);}
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {textView.setTextColor(accentIconColor);}
        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);}
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);}
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {imageView.setColorFilter(idleIconColor, PorterDuff.Mode.SRC_IN);}
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {imageView.setColorFilter(idleIconColor, PorterDuff.Mode.SRC_IN);}
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {textView.setTextColor(accentIconColor);}
    }
    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling when switching to
     * SHUFFLE, then updates the icon, stores the mode under "PLAYLIST_MODE" and shows a non-empty
     * message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (ShuffleMode.SHUFFLE == mode) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (ShuffleMode.SHUFFLE == mode) {
                // The service copy is reshuffled only when it is not in the same order as this
                // playlist, so a shared or identically ordered copy is not shuffled a second time.
                if ((null == playlist) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored as the enum name, which getShuffleMode parses back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * The repeat mode goes to the service first, then the playlist, the icon, preferences under
     * "REPEAT_MODE" and an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * Shuffle and repeat live in this named preferences file; the list scroll and playback values
     * from savePlaybackState go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", 0);
    }
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        ShuffleMode shuffleMode = null;
        if (null != prefs) {
            // A missing key yields SEQUENTIAL; a stored name that is not a constant makes valueOf
            // throw. The playlist and service fallbacks below are reached only if the preferences
            // object is null.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Same scheme as getShuffleMode: a missing "REPEAT_MODE" key yields OFF, and the playlist and
     * service fallbacks apply only without a preferences object.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        RepeatMode repeatMode = null;
        if (null != prefs) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    private void updateShuffleIcon(final ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(idleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is showing and only switches to the accent tint.
                case SHUFFLE:
                    shuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(idleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(idleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat
                // icon and differ in tint.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(idleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void setTrackTitleText(String text) {
        // statusText is recorded even if the view is missing, so onSaveInstanceState,
        // updatePlayerViews and the receivers can still compare against it.
        statusText = text;
        if ((null == trackTitleView)) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Looked up lazily and kept, so the blink timer and stopStatusBlink can use the same
     * reference.
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }
    /**
     * The pending fields are stored first so the rationale dialog, onRequestPermissionsResult or
     * onActivityResult can continue the request. With storage write permission granted the sound
     * is set at once and the fields cleared; otherwise permission is requested with the group
     * number 1 to 3 as the request code.
     */
    private void checkPermissionAndSetSound(int requestCode, int position) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first only when the platform says one should be shown; Yes
            // then requests the permission, while No or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio606457.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Example: request code 2 for row 5 calls setAsSound(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * Always asks first; Yes opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles, while No or cancel clears the pending request.
     */
    private void checkWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }
    /**
     * Yes and No share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * for ringtones a phone; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (null != item) {
                    boolean stream = item.type.isLiveStream();
                    if (!stream) {
                        boolean mirrorSounds = hasPhone();
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone needs one.
                        if (mirrorSounds || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent trackService = new Intent(this, SetRingtoneService.class);
                            trackService.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                            trackService.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            trackService.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(trackService);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types used by setAsSound are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeRes = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeRes = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeRes = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeRes);
    }

    // Player:
    private boolean isPlayingThisPlaylist() {
        // True only with a service reference whose playlist isSamePlaylist reports as this one; it
        // gates receiver updates, the play and pause buttons and seeking.
        return (null != audioService) && (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Hands an updated copy of the playlist to the service while keeping the service's position.
     * If the service's old playlist is a different playlist, nothing changes. Otherwise the
     * current index is carried over after checking it against the service's current item, and the
     * playback state copied, before the service gets the copy with start position 0. With no old
     * playlist the copy is handed over directly.
     */
    private void syncServicePlaylist(Playlist updated) {
        if ((null != audioService) && (null != updated)) {
            Playlist old = audioService.getPlaylist();
            if (null != old) {
                Playlist.validate();
                // If both reference the same playlist, there is no need to sync the current index:
                if (!old.isEqualTo(playlist)) {
                    // The early return leaves the service on its own playlist when it plays
                    // something else.
                    if (!old.isSamePlaylist(updated)) {
                        return;
                    }
                    // The old index is trusted only if the updated playlist's item at it is the
                    // service's current item. Otherwise the item is searched for by identity,
                    // then by url.
                    int currentIndex = old.getCurrentIndex();
                    // If current index isn't valid or the updated item doesn't match the currently playing item, search
                    // for a track on the service side that might match this one.
                    if ((-1 == currentIndex) || (!AudioItem.areSame(updated.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // Example: the service is on index 3 but the updated copy has a different
                        // item there; the item is then searched by identity with indexOf, then by
                        // URI, and a result of -1 leaves the copy's index untouched.
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            currentIndex = updated.indexOf(item);
                            if (-1 == currentIndex) {
                                currentIndex = updated.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (updated.isValidIndex(currentIndex)) {
                        updated.setCurrentIndex(currentIndex);
                    }
                }
                // Copy the state over no matter what:
                updated.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(updated);
            audioService.startPosition = 0;
        }
    }
    /**
     * Stores a playlist built only from the path and modes in the manager's static slot, then asks
     * the manager to expand it from the four resource arrays and save the result to the playlist
     * file. PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606457_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606457/playlist_1045840_715513_606457";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio606457_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606457_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606457_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606457_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606457_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606457_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Starts the CacheSyncTask again, now that the playlist or the cache service has changed.
     */
    private void syncCache() {
        if (null != cacheSyncTask) {
            // cancel(true) may interrupt the worker, and its loop also checks isCancelled, so an
            // older sync stops at its next item.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    private void refreshTrackList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then resyncs
        // the cache, restores the saved scroll row and runs any pending autoplay if the service is
        // already there.
        if (null == recyclerView) return;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606457));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // The row saved as "listIndex" by savePlaybackState, or the top when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((null == playlist) || (null == audioService)) return;
        // Mirrors the autoplay in onServiceConnected, so whichever of the two runs once both
        // playlist and service exist starts playback. Example: a stopped service with
        // autoPlayTrackIndex 2 plays track 2; a service paused on this playlist plays nothing.
        if (autoPlayTrackIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        else {
            // Without any autoplay request the method returns without touching the flags.
            if (!autoPlayOnStart) return;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        }
        autoPlayOnStart = false;
    }

    /**
     * Marks the row current, hands the playlist to the service and starts it with a PLAY intent
     * carrying the index. If the service is not bound, the same intent is used to bind and
     * onServiceConnected refreshes the views later. Nothing is sent without an adapter item or a
     * service reference.
     */
    private void playTrackAt(int position) {
        if (null != playlist) {
            // The index is set even when no service is available, so the row still becomes
            // current.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
            startService(in);
            // With trackTitleView null, updatePlayerViews treats the title as unset and writes the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerViews();
        }
    }
    /**
     * Rebuilds the player area from the service: with this playlist in the service the bar is
     * enabled and, once prepared, gets duration, position, total time and the one-second updater;
     * otherwise it returns to zero, "no track" and the play button.
     */
    private void updatePlayerViews() {
        // Looked up on every call, since onStop drops the reference.
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != progressSeekBar) {
            if ((null != audioService) && isPlayingThisPlaylist()) {
                progressSeekBar.setEnabled(true);
                // Until the player is prepared its duration and position are not read, so the bar
                // sits at 0.
                if (audioService.isPrepared()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (-1 != seekPosition) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    setTotalTimeText((-1 != trackDuration) ? TimeFormatter.format(trackDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    progressSeekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, since progress set
                // from code reports fromTouch false; a drag while the service is on another
                // playlist still moves the time text but does not seek.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if ((fromTouch) && (null != audioService)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Used for the Stopped state: unlike the idle branch of updatePlayerViews it leaves the bar
     * enabled and the title alone.
     */
    private void resetProgress() {
        if (null == progressSeekBar) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != progressSeekBar) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; for any other
        // playlist the play button stays visible. Exactly one of the two is visible after each
        // call.
        playing = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    private void startStatusBlink() {
        if (null != blinkTimer) {
            blinkTimer.start();
        }
    }
    private void stopStatusBlink() {
        // Without a looked-up time view the timer keeps running; when stopped, the text is made
        // visible so a blink cannot leave it hidden.
        if ((null != blinkTimer) && (null != currentTimeView)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * sent; PLAYLIST_SAVED needs no reaction here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.action.SAVE", null, this, Audio606457_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606457_playlist.json");
        Audio606457_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Controls:
    @Override
    public void onClick(View view) {
        // Play resumes at the playlist's current index, or 0 without a playlist. Previous and next
        // go through the service when it plays this playlist and otherwise only move the list's
        // selection.
        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                startService(in);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (null != playlist) {
                // Without the service on this playlist, previous only moves the local selection
                // and redraws the rows; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (null != playlist) {
                // Likewise, next advances the local selection with the MANUAL reason and redraws
                // the rows without starting playback.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle goes by the stored mode: SEQUENTIAL switches to SHUFFLE, anything else
            // back to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            switch (getRepeatMode()) {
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

    // Save / Restore:
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen the pending request continues only if
        // permission was granted and both pending values are still set; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingPermissionCode != -1) && (pendingRingtoneType != -1)) {
                    checkPermissionAndSetSound(pendingPermissionCode, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Stores the first fully visible row as "listIndex" (NO_POSITION becomes 0) plus the
     * playlist's playback state and current track, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor ed = prefs.edit();
                if (null != ed) {
                    ed.putInt("listIndex", index);
                    if (null != playlist) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Saves the track info dialog state, refresh animation flags, expandability and title text, so
     * onCreate can rebuild the screen after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(state);

        if (null != itemPendingInfo) {
            state.putParcelable("GettingTrackInfo", itemPendingInfo);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise it is
        // not saved and onCreate falls back to 0.
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }
    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown; a mode without its own entry checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Audio Track Mode:
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                MenuItem checkItem = shuffleMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != checkItem) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Repeat Mode:
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem checkItem = repeatMenu.findItem(itemId);
                if (null != checkItem) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSetSound; a denied request, or an empty result when
     * the request was interrupted, sets nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingRingtoneType holds the row position here, so the sound type comes from
                // the request code.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }
    /**
     * onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item becomes an always-visible action with its icon; the refresh item is kept only
     * when needRefreshAction, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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
     * Repeat entries are handled only with a playlist; shuffle entries leave handled false, so the
     * superclass also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text and its current item's shareable URI when the
            // service is prepared, otherwise the playlist's current item, and if both give
            // nothing, the app name. Example: now-playing "Song" with shareable URI u gives the
            // listening_to text for "Song" followed by " u".
            case R.id.share: {
                String text = "";
                if ((null != audioService) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((null != currentItem) && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackTextId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * -1 means no swatch, so the controls keep their background; the toolbar colour is still
     * applied to the icons.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColorRgb, final int toolbarColorRgb) {
        if (swatchColorRgb != -1) {
            this.toolbarSwatchColor = swatchColorRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarColorRgb);
    }

    /**
     * Binds both services unless a bind is already done or pending, registers the player, ringtone
     * and playlist receivers that onStop removes, and refreshes the player views.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The cache service is bound only together with the audio service, so it is not rebound
        // while the audio bind is pending.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent in = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
            in.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Player:
        if (null == audioServiceReceiver) {
            // Only these five actions reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtones:
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist:
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start this runs before any connection, so it shows the idle state until
        // onServiceConnected repeats it.
        updatePlayerViews();
    }

    /**
     * Only expandable playlists are refreshed on return: if the last status was EXPANDED the
     * playlist is expanded again; if SAVED the file is reloaded with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio606457_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the scroll row and current track each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops view references that the next
     * lookups refill.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && !Audio606457_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next setTrackTitleText and updatePlayerViews look the views up again.
        trackTitleView = null;
        progressSeekBar = null;

        // Also discards a deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled and the service reference dropped before the superclass
        // tears the activity down.
        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        itemPendingInfo = null;
        audioService = null;

        super.onDestroy();
    }
}
