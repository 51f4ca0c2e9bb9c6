/*
 * An Android activity shows a list of audio tracks defined in resource arrays and drives playback
 * through a bound AudioService, with a bound AudioCacheService for downloads. The playlist is
 * either built straight from the arrays in onCreate, or loaded and expanded by the
 * Audio606452_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds both services and registers
 * three local receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so the
 * two must stay paired. The transport controls, seek bar and list rows follow the service through
 * AudioServiceReceiver broadcasts and refreshControls. Context-menu actions set ringtones after
 * permission checks, share text, manage downloads and fetch track info through dialogs 3 and 2.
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
 * The activity is its own click listener for the transport buttons, and it is passed three times
 * to PlaylistAdapter, which calls back onItemClick for row taps and onCreateContextMenu for long
 * presses. Much of its state is shared between lifecycle callbacks, the two ServiceConnections,
 * the broadcast receivers and the background CacheSyncTask, so fields such as playlist,
 * audioService and audioCacheService may be null at almost any point and are checked before use.
 */
public class Audio606452 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used as expander.path both when the playlist is built straight from resources in onCreate
     * and when a skeleton is built for expansion in expandPlaylist, so both routes yield playlists
     * under the same path.
     */
    static final String PLAYLIST_KEY = "Audio606452/playlist_1045840_715513_606452";
    /**
     * Sent as the FILENAME extra in the load, expand and save intents to the playlist manager, and
     * passed to createLoadIntent for the reload PendingIntent, so every route reads and writes the
     * same stored playlist.
     */
    static final String PLAYLIST_FILENAME = "Audio606452_playlist.json";
    /**
     * On each cache connection this index file is merged into the cache service first, then the
     * per-activity CACHE_FILENAME is set, and only after both does syncCache run, so the sync sees
     * the merged entries.
     */
    static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    static final String CACHE_FILENAME = "Audio606452_cache.dat";
    /**
     * Intent extra naming a playlist position to start at once the playlist and service are ready;
     * it is read only when there is no saved instance state, so a recreated activity does not
     * start the track again.
     */
    static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * These three keys live in getPreferences(MODE_PRIVATE) and are written together by
     * savePlaybackState; only the list index is read back, in refreshList, to restore the scroll
     * position.
     */
    private static final String STATE_LISTINDEX = "listIndex";
    private static final String STATE_PLAYBACK_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String EVENT_NAME = "Audio";
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * The three resource ids go to the playlist manager in expandPlaylist so it can expand the
     * tracks itself; titles, types, files and descriptions must be parallel arrays of the same
     * order for onCreate's fromResources call.
     */
    static final int TRACK_ITEMS_RESOURCE_ID = R.array.Audio606452_track_titles;
    static final int TRACK_ITEM_TYPES_RESOURCE_ID = R.array.Audio606452_track_types;
    static final int TRACK_FILES_RESOURCE_ID = R.array.Audio606452_track_files;
    /**
     * Keys for onSaveInstanceState and onCreate. STATE_GETTING_TRACK_INFO holds the pending
     * AudioItem as a Parcelable, not a boolean; its presence after restore means an info fetch was
     * running.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshSpinning, which records that a refresh spinner was requested before the refresh
     * menu item existed; onCreateOptionsMenu shows the spinner when it finds this flag set.
     */
    private static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private int toolbarColor;
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with the activity and the
     * "material" tag.
     */
    private static AndromoActivity.ReachabilityChecker analyticsHelper = new AndromoActivity.ReachabilityChecker();
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private CacheBinding playlistLoader;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created lazily in showToast and reused, so a new message replaces the text of
     * the one still on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both colours before the icons are tinted by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the audio connection callbacks; bindRequested stops onStart from
     * binding a second time while a bind is in flight. onStop clears both after unbinding so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Gates for the context-menu entries; onCreateContextMenu adds entries only when set, and
     * onContextItemSelected checks the same flags before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with an icon; otherwise the
     * share item is removed from the menu.
     */
    private boolean shareAsAction = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity's thread looper, so the posted Runnables in showStreamInfo,
     * onPrepareDialog and the error path run on the UI thread even when the task callback arrives
     * elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position remembered while a
     * permission dialog or the system settings screen is open; -1 in either means nothing is
     * pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * -1 means not yet computed; onCreate fills it once and it is later passed to
     * AppUtils.getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * autoPlayTrack holds a requested start position (-1 for none) and autoPlayPending asks for
     * track 0 on a fresh launch. Whichever of onServiceConnected or refreshList first finds both
     * playlist and service present consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is null until the options menu is built and stays null when refreshNeeded is
     * false, because the item is then removed. refreshSpinning carries a spinner request made
     * while the item was missing.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * Set just before dialog 2 is shown and cleared by its OK and cancel handlers; onPrepareDialog
     * fills the info views only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it selects
     * between building the playlist locally and loading or expanding it, and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each tick flips the current-time view between visible and invisible, so the elapsed time
     * blinks while playback is paused. stopTimeBlink stops the timer and forces the view visible
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTime, so the blinker may tick before
            // it exists and then does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it syncs the activity's playlist with the service's,
     * refreshes the controls and runs any pending auto-play; on disconnect it only clears the
     * bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceRef, which can yield null; every later
            // use below is null-checked for that reason.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist sync below, so the seek bar and title
            // reflect whatever the service is already doing, including playback of another
            // playlist.
            refreshControls();
            if (audioService != null) {
                // A paused service that is on this activity's playlist starts the blinking time
                // display, matching what the Paused broadcast does.
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Three cases: the service has no playlist or an empty one, so it is given ours; it
            // holds the same playlist, so the activity adopts the service's instance and both
            // share one current index and state; or it holds another playlist, which is left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // After adoption the activity, adapter and service point at one object, so
                        // index changes made by the service show up in the list without copying.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // An explicit track from the launch intent wins over the default start at
                    // track 0. Both flags are cleared so that auto-play fires at most once per
                    // launch.
                    // As in refreshList, playback starts only when the service is stopped, or
                    // paused on a different playlist.
                    boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayStart = audioService.isStopped() || audioService.isPaused() && !sameplaylist;
                    if (autoPlayTrack >= 0) {
                        if (mayStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayStart) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are refreshed after the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; a connection triggers a full cache sync, a disconnect
     * clears the bound flag and the playlist loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache(CACHE_INDEX_FILENAME);
            audioCacheService.setCacheFilename(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Track-info texts filled by applyTrackInfo and the info listeners, displayed by
     * updateInfoViews in dialog 2, and saved and restored through the instance state bundle so the
     * dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is running or about to start
     * from onPrepareDialog; it is saved in the bundle and cleared by resetInfoState, cancel or
     * failure.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Inflated when dialog 2 is created and null before; updateInfoViews and onSaveInstanceState
     * both read from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved on rotation and reapplied after the
     * description is set; prepareInfoDialog resets it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Compared against a live stream's URI by isHtmlChanged to decide whether a new metadata fetch
     * starts; it is restored from the bundle under STATE_LAST_BAD7_HTML.
     */
    volatile String lastStatusHtml;
    /**
     * Mirror of the text last given to setTrackTitle; several paths compare it with the no_track
     * string to decide whether to replace or blank the title.
     */
    private String statusText;

    /**
     * Polls the service once per second while it plays: it moves the seek bar and the elapsed
     * time, then reposts itself only if playback is still running, so it stops by itself on pause
     * or stop. refreshControls starts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00
                    // instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cache entries in line with the playlist and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the background pass reads the activity's playlist and
         * both service references through it.
         */
        Audio606452 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Records whether any cache entry was changed; onPostExecute redraws the list only
            // when it is true, sparing a redraw for an unchanged cache.
            boolean change = false;
            Playlist activityPlaylist = activity.playlist;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // isWiFi comes from NetworkState.isCachingAllowed and gates keeping files as
                // cached; isOnline comes from isDownloadingAllowed and gates starting queued
                // downloads.
                boolean isWiFi = NetworkState.isCachingAllowed();
                boolean isOnline = NetworkState.isDownloadingAllowed();
                // With the audio service bound, the pass syncs cached flags, queued downloads and
                // play states; without it, only the cached-flag rules in the else branch apply.
                if (activity.audioService != null) {
                    boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item, so no row in this playlist is treated as the current track.
                    AudioItem currentItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so syncCache and onStop can stop
                    // a pass part way; entries already changed stay changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry stays cached only when caching is allowed and its
                                // file still exists. Example: cached is true but isWiFi is false,
                                // so setCached(uri, false) runs and change becomes true.
                                if (cacheItem.cached) {
                                    if (!(isWiFi && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWiFi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only while downloading is allowed,
                                // and never for items that are not cacheable or are live streams.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistLoaded || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }
                            // The current track's state is set from the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED. Any other service state skips the update and leaves
                            // the entry as it is.
                            if (isPlaylistLoaded && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service the same cached-flag rules run, and play states
                    // are left untouched because there is no service to read them from.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (isWiFi && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWiFi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(change);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean change = (Boolean) result;
            if (!isCancelled() && change && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Listens to AudioService's local broadcasts, registered in onStart for state, position,
     * now-playing text, track and error actions. It drops every broadcast while the service is not
     * playing this activity's playlist, so another playlist's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // The state extra is turned into a PlaybackState with Enum.valueOf, which throws
                // when the extra is missing or names no constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets the elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On Stopped the seek bar and time are reset and the play button returns. The
                    // title is blanked unless it currently shows the no_track text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing goes through refreshControls, which sets the seek bar maximum and
                    // total time and starts the once-per-second progress updater.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the last position on screen and makes the elapsed time blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the rows' play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which moves the seek bar to
                    // the start and shows 0:00.
                    final int seekPosition = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. While the service is stopped,
                // other text is blanked unless the title already shows no_track, which matches the
                // Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Of the two actions tested here only ERROR passes the condition; a non-null error
            // message replaces the track title.
            if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
     * Handles the playlist manager's answers. A loaded playlist replaces the current one and is
     * saved again; NOT_LOADED starts an expansion from resources; an expanded playlist replaces
     * the current one and stops the refresh spinner; an ERROR with status ERROR_EXPANDING stops
     * the spinner too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mustResetCurrent;
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist is replaced only when the service is bound and either has
                // no playlist or has the same one. Example: the service plays another playlist, so
                // mustResetCurrent becomes false and that playback is left alone.
                mustResetCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    mustResetCurrent = false;
                }
                // The current modes are read before the playlist is replaced, so the loaded
                // playlist takes over the user's shuffle and repeat settings rather than whatever
                // was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio606452_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state over into the loaded
                    // playlist and hands it to the service.
                    mergePlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // mustResetCurrent can only be true when audioService was non-null, so the
                    // calls below are reached only with a bound service.
                    if (mustResetCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is expanded again from the resource
                // arrays; the PLAYLIST_EXPANDED broadcast follows.
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is stopped.
                mustResetCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    mustResetCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio606452_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (mustResetCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshing();
            } else if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a constant. Only ERROR_EXPANDING has an effect: it stops the
                // spinner.
                String statusString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606452_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Lower-cases EVENT_NAME and appends a suffix; with "Audio" the result is "audio_event".
     */
    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return analyticsHelper.isReachable(this, "material");
    }

    /**
     * Makes the position current in the local playlist, then, when the adapter has an item there
     * and the service is bound, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. The service is also started so playback outlives the binding.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The start goes ahead only when the adapter returns an item for the position; otherwise
        // only the local current index was changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", playlistIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service was not bound yet, it is bound with the same play intent and
                // onServiceConnected later refreshes the controls; if it was, they are refreshed
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and the service holds the same
     * playlist. Receivers, controls and the next and previous buttons all use it to tell this
     * activity's playback from another's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the seek bar back at 0 and the elapsed time at 0:00, looking the bar up again if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The time view is looked up on first use and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * From API 23 writing system settings needs a separate grant checked with
     * Settings.System.canWrite; earlier versions need none, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as a phone. It gates the ringtone entry and the ringtone type in
     * setRingtoneFromItem.
     */
    private boolean isPhone() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            result = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * statusText is stored before the view lookup, so saved state and later comparisons see the
     * title even when the view does not exist yet.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * With this playlist playing, the seek bar is enabled, sized to the duration, set to the
     * position, and wired for user seeks, and the time texts and buttons follow the service. In
     * any other case every control is reset to an idle state and the title shows no_track.
     */
    private void refreshControls() {
        // Looked up anew on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service reports prepared there is no duration, so the bar just sits at
                // 0 while enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now-playing text only when no title
                    // view is cached yet, no status is known, or the status is no_track, so an
                    // error message or a deliberately blank title stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String trackTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        trackTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        trackTime = "0:00";
                    }
                    setCurrentTime(trackTime);
                    int dur = audioService.getDuration();
                    // A duration of -1 means the service has none, and the total reads 0:00.
                    // Example: 125000 from the service is formatted by TimeFormatter for the total
                    // time view.
                    if (dur != -1) {
                        trackTime = TimeFormatter.format(dur);
                    } else {
                        trackTime = "0:00";
                    }
                    setTotalTime(trackTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are acted on; programmatic setProgress calls from the updater
                // and broadcasts arrive with fromUser false. A drag seeks the service only while
                // it plays this playlist, but the elapsed text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is reused so the latest message
     * replaces the previous one.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent's auto-play
     * requests, then either builds the playlist from resources or asks the playlist manager for
     * it. Theming runs last so the freshly inflated controls are tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606452_activity_title);
        // The music controls are inflated from a ViewStub; -1 is View.NO_ID, so the inflated
        // layout keeps its own id. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayButtons toggles them;
        // the other buttons only need the click listener.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean isGettingTrackInfo = false;
        // A non-null pendingItem in the bundle means an info fetch was running; that is remembered
        // in isGettingTrackInfo and shortens the playlist file's allowed age below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastStatusHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                isGettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
            this.refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // Read only on a fresh creation; on recreation the request has already been handled,
            // or was dropped, by the earlier instance.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the playback notification asks for track 0 once
        // the playlist and service are both ready.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. A fresh instance still works out whether the playlist is
        // expandable so the refresh item is offered, and shows the spinner if an expansion is
        // under way.
        if (Audio606452_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio606452_track_types, R.array.Audio606452_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio606452_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }

        } else {
            // With the manager idle, a playlist that needs no expansion is built here from the
            // parallel resource arrays and shown at once; an expandable one is requested from the
            // stored file.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio606452_track_types, R.array.Audio606452_track_files);
            if (!this.playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                expander = expander.fromResources(this,
                        R.array.Audio606452_track_files, R.array.Audio606452_track_titles,
                        R.array.Audio606452_track_descriptions, R.array.Audio606452_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            } else {
                this.refreshNeeded = true;
                // The stored file may be up to 86400000 ms, that is 24 hours, old. While track
                // info is shown or being fetched the age limit is 0, forcing a fresh load.
                loadPlaylistFile(!this.showingTrackInfo && !isGettingTrackInfo ? 86400000L : 0L);
            }
        }
        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns true only when the cache service is bound, the name is non-empty and a file exists
     * at the service's path for it; a null or empty name, or no service, gives false.
     */
    private boolean isCachedFile(final String fileName) {
        File f;
        boolean result = false;
        if (audioCacheService != null) {
            if (fileName != null) {
                if (fileName.length() > 0) {
                    f = new File(audioCacheService.getPath(fileName));
                    if (f.exists()) {
                        result = true;
                    }
                    return result;
                }
            }
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts; any other type
     * throws, and the callers pass only the three supported ones.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeName);
    }

    /**
     * Remembers the type and position, then checks WRITE_EXTERNAL_STORAGE. Without it, the user
     * either sees an explanation first or gets the system request directly with the type as
     * request code, and onRequestPermissionsResult finishes the job. With it, the sound is set now
     * and the pending values are cleared.
     */
    private void requestSavePermission(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                                // No or any other button drops the pending request.
                                switch (which) {
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        return;
                                    case -1:
                                        // The request code is the ringtone type, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio606452.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Request types 1, 2 and 3 map to ringtone, notification and alarm; other values set
        // nothing but still clear the pending request below.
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
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Asks whether to open the system screen that grants write-settings access to this package.
     * Yes starts it with request code 50, and onActivityResult continues with the storage
     * permission if access was granted; No or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * The stored preference wins, with SEQUENTIAL as its default, so the fallbacks to the
     * playlist, the service and SEQUENTIAL apply only when the preferences object is null. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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
     * Same lookup order as getShuffleMode: the stored REPEAT_MODE defaults to OFF, and the
     * playlist, the service and OFF are tried only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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
     * OFF is tinted with the inactive colour, while ALL_TRACKS and ONE_TRACK use the active
     * colour; ONE_TRACK also swaps in the repeat-one drawable. The tint is applied in SRC_IN mode,
     * so only the icon's shape takes the colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            int repeatIconColor = 0;
            boolean assigned = false;
            switch (mode) {
                case OFF:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconColor = inactiveColor;
                    assigned = true;
                    break;
                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIconColor = activeColor;
                    assigned = true;
                    break;
                case ONE_TRACK:
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconColor = activeColor;
                    assigned = true;
                    break;
                default:
                    break;
            }
            // Any constant not listed above falls back to the plain repeat drawable in the
            // inactive colour.
            if (!assigned) {
                repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIconView.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the current drawable and
     * only changes the tint to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleIconColor = 0;
            boolean assigned = false;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconColor = inactiveColor;
                    assigned = true;
                    break;
                case SHUFFLE:
                    shuffleIconColor = activeColor;
                    assigned = true;
                    break;
                default:
                    break;
            }
            if (!assigned) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePlaybackState() {
        int pos;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LISTINDEX, pos);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The timer is stopped only once the time view is known, and the view is forced visible so a
     * blink cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position has an
     * item, the item is not a live stream, and the device is a phone unless the type is not a
     * ringtone. The first failed check shows a long toast; if all pass, SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio606452.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                        return;
                    } else {
                        Toast.makeText(Audio606452.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(Audio606452.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Audio606452.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Audio606452.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, accepting it only if
     * younger than maxAgeMillis; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.LOAD",
                null, this, Audio606452_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Yes and No share one click listener, which tells them apart by the button value; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Puts an unexpanded playlist with the current modes into the manager as its current playlist,
     * then sends the EXPAND action with the resource ids and SAVE_AFTER_EXPANDING, and starts the
     * refresh spinner. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio606452_PlaylistManager.class);
        // Unlike in onCreate, fromResources is not called here; the resource ids travel in the
        // intent extras instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio606452_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RESOURCE_ID);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", TRACK_ITEMS_RESOURCE_ID);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606452_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_ITEM_TYPES_RESOURCE_ID);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Builds share text: the title with album, artist and year in brackets where present, then the
     * URI when it is shareable, all wrapped by the listening_to string. Example: title "T", album
     * "A", no artist, year "Y" gives "T (A, Y)". Without a title the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if ((item.album != null)) {
                    if (item.album.length() > 0) {
                        hasAlbum = true;
                    }
                }
                if ((item.artist != null)) {
                    if (item.artist.length() > 0) {
                        hasArtist = true;
                    }
                }
                if ((item.year != null)) {
                    if (item.year.length() > 0) {
                        hasYear = true;
                    }
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + item.album;
                        if (hasArtist) {
                            title = title + ", " + item.artist;
                        }
                        if (hasYear) {
                            title = title + ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title = title + item.artist;
                        if (hasYear) {
                            title = title + ", " + item.year;
                        }
                    } else if (hasYear) {
                        title = title + item.year;
                    }
                    title = title + ")";
                }
                description = title;
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else if ((item.uri != null)) {
                if (item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Starts the CacheSyncTask again, now that the playlist or the cache service has changed.
     */
    private void syncCache() {
        // A running pass is cancelled with interruption before a new one starts, so only one sync
        // touches the cache at a time; a new task object is needed each time because an AsyncTask
        // can execute only once.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, syncs the cache against the
     * new list, restores the saved scroll position, and runs a pending auto-play if the service is
     * already bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio606452));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt(STATE_LISTINDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and the service; if either is missing, the flags stay
        // set for onServiceConnected. A playing service, or one paused on this same playlist, is
        // not interrupted, but the request is still consumed.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameplaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no pending request there is nothing to consume and the flags are left
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameplaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View contentView;
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running, so onCreate can tell from its
        // presence that one was under way.
        if (this.pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, this.lastStatusHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is captured from the dialog's scroll view only while the info dialog
        // is showing; otherwise the key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            contentView = this.trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                this.trackInfoScrollY = contentView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_SPINNING, this.refreshSpinning);
        outState.putBoolean(STATE_REFRESH_NEEDED, this.refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * The list position and playback state are written on every pause, so refreshList can scroll
     * back to them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Codes 1 to 3 come from requestSavePermission and map to ringtone, notification and alarm;
     * the position is taken from pendingRequestArg. A grant result of 0 is PERMISSION_GRANTED. The
     * pending values are cleared whether or not permission was given.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Binds the audio and cache services once per start, registers the three local receivers if
     * they are not registered yet, and refreshes the controls so the screen reflects the service
     * before the first broadcast arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.podcastMode = PodcastPreferences.getPlayerType(this);
        // Both binds share one guard, so the cache service is bound at the same moments as the
        // audio service; the binds are undone in onStop.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null,
                    this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they only hear broadcasts sent inside
        // this app; each is registered once and unregistered in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        refreshControls();
    }

    /**
     * Coming back to a stopped activity with an expandable playlist, ads are refreshed and the
     * manager's status picks the next step: EXPANDED expands again, SAVED reloads the file if
     * younger than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio606452_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * The manager saves the playlist set as its current one, so it is set before the SAVE action
     * is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606452.PlaylistManager.action.SAVE",
                null, this, Audio606452_PlaylistManager.class);
        saveIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio606452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * sync is cancelled, both services unbound and all receivers unregistered, mirroring onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio606452_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next lookups after a restart find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshing();
    }

    /**
     * The share item is shown as an action; 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item
     * is kept only when refreshNeeded is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item yet,
     * refreshSpinning records the request so onCreateOptionsMenu can start it.
     */
    private void showRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Collapses the spinner if the item exists, and clears any request still waiting for the menu.
     */
    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus to match the current modes; any
     * repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    MenuItem off = subMenu.findItem(R.id.shuffle_mode_off);
                    if (off != null) {
                        off.setChecked(true);
                    }
                } else {
                    MenuItem on = subMenu.findItem(R.id.shuffle_mode_on);
                    if (on != null) {
                        on.setChecked(true);
                    }
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenuRepeat = repeatModeMenuItem.getSubMenu();
            if (subMenuRepeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenuRepeat.findItem(repeatId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A bgColor of -1 means no swatch colour, leaving the controls' background as it is; the text
     * colour is always passed on to applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * The active colour comes from the argument or, for -1, from the toolbar theme's icon colour;
     * the inactive colour is the theme's disabled version of it. Transport icons and texts take
     * the active colour, and the shuffle and repeat indicators start inactive until their mode is
     * applied.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarTheme2), this.activeColor);
        }
        final ImageView controlPlayIcon = (ImageView) findViewById(R.id.play);
        if (controlPlayIcon != null) {
            controlPlayIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView controlPauseIcon = (ImageView) findViewById(R.id.pause);
        if (controlPauseIcon != null) {
            controlPauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView controlPrevIcon = (ImageView) findViewById(R.id.prev);
        if (controlPrevIcon != null) {
            controlPrevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView controlNextIcon = (ImageView) findViewById(R.id.next);
        if (controlNextIcon != null) {
            controlNextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView controlShuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlShuffleIcon != null) {
            controlShuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView controlRepeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlRepeatIcon != null) {
            controlRepeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLengthView = (TextView) findViewById(R.id.time_total);
        if (trackLengthView != null) {
            trackLengthView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the service's playlist is the same one, its current track and playback state are
     * carried into the new playlist; if it is another playlist, nothing is changed. In every other
     * case with a bound service and a non-null argument, the service is given the new playlist.
     */
    private void mergePlaylistFromService(Playlist playlist) {
        if (this.audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.validate();
                    // The equality check uses the playlist field while the rest uses the
                    // parameter; callers pass the field after assigning to it, so both name the
                    // same object.
                    if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only if the new playlist's item there
                        // is the one being played. Otherwise the current item is located in
                        // the new playlist, first by item and then by URI. Index -1 means it was
                        // not found, and the current index is then left unchanged.
                        if (index == -1 || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            index = -1;
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // Index -1 from a failed search fails isValidIndex, leaving the playlist's
                        // current index unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied even when the two playlists are equal and no
                    // index search was needed.
                    playlist.playbackState = this.audioService.getPlaybackState();
                }
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;
            }
        }
    }

    /**
     * Handles the transport and indicator buttons. Next and previous go to the service while this
     * playlist is playing and otherwise only move the local current index; play, pause and stop
     * are sent as service start intents.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, Audio606452.this, this.audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        // With no playback of this playlist, next only moves the list's current
                        // marker and redraws the rows.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(Audio606452.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, Audio606452.this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Play hands the local playlist to the service and starts it at the local current
                // index, 0 when there is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio606452.this, this.audioService.getClass());
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, Audio606452.this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, Audio606452.this, this.audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(Audio606452.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_repeat:
                    // Each press cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to
                    // OFF, and announces the new mode in a toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and announces the result in a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected reads back. Group 6 track info is added only when the position has an
     * item, and the ringtone entry only on phones.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position; -1 means no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item becomes pendingItem and dialog 3 is shown; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access, then the storage permission; both
            // steps carry the group as the ringtone type.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(1, itemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemIndex);
                    return true;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(2, itemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemIndex);
                    return true;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(3, itemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemIndex);
                    return true;
                }
                break;
            // Sends the track description to a share chooser as plain text, falling back to the
            // listening_to string with the app name when the description is empty.
            case 4:
                if (this.shareMenuEnabled) {
                    String shareText;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String extraText = describeTrack(audioItem);
                            if (extraText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(Audio606452.this, accentColor));
                            } else {
                                shareText = extraText;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Download then play: a PLAY intent for AudioService and a PendingIntent that reloads
            // the stored playlist are handed to the cache service, which fires the play intent
            // when the download completes. Live streams and items that are not cacheable are
            // skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the
                        // system does not reuse an earlier PendingIntent for a matching intent.
                        int reqCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playActionIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
                        playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", itemIndex);
                        playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio606452_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", trackTitle);
                        }
                        Intent reloadPlaylistIntent = Audio606452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playActionIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying the same autoplay data starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent svcIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(svcIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(Audio606452.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: no autoplay, and the same cacheable and not-live checks as the entry
            // above.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent bindIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        bindIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                        bindIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                        startService(bindIntent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the row is the current track of the playlist the service is
            // playing; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets a track's saved position to 0. The current track of the playing playlist is
            // also sought to 0 in the service. The list is redrawn when a reset happened so
            // progress shown in rows updates.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        }
                        needReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        needReset = true;
                    }
                    if (needReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the cached file for the row, directly through the bound cache service or by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose action could not run also end here, and the selection is still reported as
        // handled.
        return true;
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon and stores it for
     * getRepeatMode. The options-menu callers pass a null message, so they show no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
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
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is switched on. The service's playlist is
     * reshuffled only if its order differs from the local one, so a playlist that already matches
     * the just-shuffled local order is not shuffled a second time.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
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
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * The pause button is shown only when isPlaying is true and the service plays this playlist;
     * every other combination shows the play button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying) {
            if (isPlayingPlaylist()) {
                if (this.playButton == null) {
                    this.playButton = (ImageButton) findViewById(R.id.play);
                }
                if (this.playButton != null) {
                    this.playButton.setVisibility(View.GONE);
                }
                if (this.pauseButton == null) {
                    this.pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (this.pauseButton != null) {
                    this.pauseButton.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info from trackInfoView, which is inflated here and read by
     * updateInfoViews and onSaveInstanceState; closing it clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DialogInterface.OnCancelListener cancelListener1;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                cancelListener1 = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one; with no task running, cancelling
                        // changes nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(cancelListener1);
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields: each section is hidden when its value is
     * null or empty. hasArtistInfo is reused as the "has a value" flag for every section.
     */
    void updateInfoViews() {
        String title;
        if (this.trackInfoView != null) {
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title string rather than a blank
                // line.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            boolean hasArtistInfo = false;
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null) {
                if (this.trackInfoArtist.length() > 0) {
                    hasArtistInfo = true;
                }
            }
            if (hasArtistInfo) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            hasArtistInfo = false;
            if (this.trackInfoAlbum != null) {
                if (this.trackInfoAlbum.length() > 0) {
                    hasArtistInfo = true;
                }
            }
            if (hasArtistInfo) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            hasArtistInfo = false;
            if (this.trackInfoYear != null) {
                if (this.trackInfoYear.length() > 0) {
                    hasArtistInfo = true;
                }
            }
            if (hasArtistInfo) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            hasArtistInfo = false;
            if (this.trackInfoShoutcast != null) {
                if (this.trackInfoShoutcast.length() > 0) {
                    hasArtistInfo = true;
                }
            }
            if (hasArtistInfo) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            hasArtistInfo = false;
            final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null) {
                if (this.trackInfoDescription.length() > 0) {
                    hasArtistInfo = true;
                }
            }
            if (hasArtistInfo) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once would be limited by the old content height.
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
            return;
        }
    }

    /**
     * Ends the retrieval of track info: the pending fields are cleared.
     */
    void resetInfoState() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * The next info dialog shows from the top.
     */
    void prepareInfoDialog() {
        trackInfoScrollY = 0;
    }


    /**
     * Dialog 2 is filled only while showingTrackInfo is set; dialog 3 starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts a fetch for pendingItem
        // and keeps the task in pendingTask so cancel and onDestroy can stop it.
        if (id == 2) {
            if (this.showingTrackInfo) {
                updateInfoViews();
            }
        } else if (id == 3) {
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                // For a live stream a metadata fetch runs only when its URI differs from
                // lastStatusHtml; otherwise the info dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio606452DownloadListener(this, item));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener callback = new Audio606452TrackInfoListener(this, item);
                // Assets are read through an AssetFileDescriptor; other items go to RemoteInfoTask
                // with their URI.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set.
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String resName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio606452ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch. The dialog is removed on the next
            // turn rather than during its own preparation, with a toast that no info could be got.
            if (this.handler != null) {
                this.handler.post(new Audio606452ErrorTask(this));
            }
        }
    }

    /**
     * A fetch still running is cancelled so its callback cannot reach this destroyed activity, and
     * the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set result and skip the superclass; the two shuffle items leave result
     * false, so the event also goes to the superclass after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio606452.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The list position is saved before expanding so refreshList can scroll back to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Share text is taken from the service's now-playing text plus a shareable URI when
            // the service is prepared; failing that from the local current item via describeTrack;
            // and when still empty, from the app name.
            case R.id.share:
                String extraText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                extraText = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (extraText.length() > 0) {
                                extraText = extraText + " ";
                            }
                            extraText = extraText + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = describeTrack(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to,
                            AppUtils.getAppName(Audio606452.this, accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", extraText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, Audio606452.this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 comes from the write-settings screen. If access is now granted and a request is
     * pending, it continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestArg == -1)) {
                    requestSavePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A negative position, such as a click on a row no longer bound to the list, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True for a non-null URI that differs from lastStatusHtml. Example: lastStatusHtml null and
     * URI "x" gives true; a null URI gives false.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(this.lastStatusHtml);
    }

    /**
     * Can be reached from a task callback. The pending fields are cleared at once, and the views
     * are touched only on the handler's thread: the progress dialog goes, stream data is applied,
     * and the info dialog shows from the top.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        resetInfoState();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so the next info
                    // request builds a new one.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    prepareInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title gains the song title after two line breaks, and the stream
     * block lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Without it, only the item title and description are kept. Artist, album and year are
     * blanked in both cases, which hides their sections.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The empty info is recognised by reference comparison with StreamInfo.empty(), as passed
        // in by onPrepareDialog.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "T" and song title "S" give "T", a blank line, then "S"; an
            // empty song title leaves just "T".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
