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
 * The activity is its own click listener for the transport buttons and its own row-click and row
 * context-menu listener for PlaylistAdapter, so every user action in the screen lands in a method
 * of this class.
 */
@SuppressWarnings("deprecation")
public class Audio606541 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Ids for the managed dialogs: showDialog with one of these ids leads to onCreateDialog once
     * and to onPrepareDialog on every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three keys go to this activity's own preferences through getPreferences in
     * savePlaybackState; of them, this class reads back only KEY_LIST_INDEX, in refreshAdapter, to
     * restore the list's scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * The shuffle and repeat keys go to the named file from getPrefs, not to getPreferences, and
     * hold enum names that getSavedShuffleMode and getSavedRepeatMode turn back into values.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Mirror of the title line's text, set only through setTrackTitle and kept across recreation;
     * comparing it against the no_track string tells whether a real title is showing.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Background colour from the toolbar swatch, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Refresh menu item while the options menu keeps it; null before the menu is built and when
     * needRefreshAction is false, in which case showRefreshProgress only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean progressPending;
    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * decides between the load/expand path and the direct build in onCreate, and gates the work in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;

    private Playlist playlist;
    private CacheBinding cacheBinding;
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's connect and either its disconnect or the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * String resource id of the app name, used as share text when a track has nothing to describe;
     * -1 means not looked up yet.
     */
    int defaultSourceId = -1;
    /**
     * True on a fresh launch that did not come from the playback notification; the first time both
     * the service and the playlist are at hand, track 0 is started if the service is free, and the
     * flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra; it takes precedence over
     * autoPlayPending and is reset to -1 after one attempt.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Set while the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * pendingRequestCode holds the ringtone request (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionItem the row position, so both survive the trip to the system settings
     * screen or the permission prompt; -1 in both means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that a new mode message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Starting colours for the control icons until applyToolbarTheme works them out from the theme
     * or the toolbar swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true while AudioService is connected; serviceBindPending is set as soon as a
     * bind is asked for, so onStart does not bind a second time before the connection arrives.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * At most one sync task is kept: syncCache cancels the previous one before starting a new one,
     * and onStop cancels it.
     */
    private Audio606541.CacheSyncTask cacheSyncTask;
    /**
     * Feature switches for the row context menu and the toolbar share action; each menu entry is
     * added and handled only while its switch is on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility of the elapsed-time label on the next blink tick; flipped on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, the
     * main thread; dialog work from info-task callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; what get() returns may be null, which
            // is why later steps test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, buttons and title match the
            // service before any playlist swap or auto-play below.
            updateSeekBarAndControls();
            // A paused service that holds this screen's list makes the elapsed time blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists: if the service holds a non-empty list that is the same
            // playlist, this screen adopts the service's instance (and hands it to the adapter) so
            // index and order agree; if the service holds nothing, it is given this screen's list;
            // a different non-empty list is left in place.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Playback may start only when the service is stopped, or paused on another list.
                // For example, paused on this same list gives false, so reopening the screen does
                // not restart a paused track; paused on another screen's list gives true.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A specific track from the launch intent wins over the plain auto-play; either
                // way both markers are cleared after this one attempt, even when canAutoPlay was
                // false.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators always show the saved preferences, not the service's own modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, and onStart will bind
            // again once serviceBindPending is also false.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once connected the service is pointed at this screen's
     * cache file and the rows are reconciled with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // mergeCache is given the shared "audio_cache.dat" name before setCacheFilename
            // switches the service to this screen's own file, and syncCache runs only after both.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606541_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the connection also drops cacheBinding, so no stale binding object is kept.
            cacheBinding = null;
        }
    };
    /**
     * Timer whose tick flips the elapsed-time label between visible and invisible; it is started
     * when playback pauses, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time once per second; it posts itself again only while the
     * service is playing, and it stops by itself once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the label then shows 0:00 and
                // the bar is given the raw value.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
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
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id (1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which is how
     * onContextItemSelected decodes the choice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A device without a phone radio gets no ringtone entry, matching the check in
                // setRingtoneOfItem.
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
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606541_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The play button first gives the service this screen's list, then asks it to play the
            // list's current index, or index 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio606541.this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio606541.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio606541.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next are delegated to it;
                // otherwise only this screen's cursor moves and the rows are redrawn, with no
                // sound.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio606541.this, audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio606541.this, audioService.getClass());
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
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist, so the button
                // and the stored value cannot drift apart.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means no row and goes
        // straight to the superclass.
        final int position = item.getItemId();
        if (position != -1) {

            // Groups that break out of the switch without returning still reach the final return
            // true, so the selection counts as handled even when nothing was done.
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path: with write-settings access, go
                // on to the storage-permission step; without it, first ask the user to open the
                // system settings screen.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    // Builds a plain-text share of the track's description, falling back to the
                    // app name; nothing is started when the playlist or the item is missing, and a
                    // toast explains why.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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
                }
                // Track info is asynchronous: the item is parked in pendingTrackItem and the
                // progress dialog is shown, whose onPrepareDialog starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Download then play: a play intent for AudioService, naming the track, playlist
                // id, manager action prefix, title and a PendingIntent that reloads the saved
                // playlist, is wrapped in a PendingIntent and handed to the cache service as the
                // thing to run when the download completes. Live streams and non-cacheable items
                // are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because with flags 0 the system hands back an
                            // earlier PendingIntent whose intent differs only in extras, which
                            // would carry the wrong track index.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item2.title;
                            Intent service = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                                    null, Audio606541.this, AudioService.class);
                            service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
                            service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio606541_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                            }
                            Intent intent = Audio606541_PlaylistManager.createLoadIntent(this, "Audio606541_playlist.json");
                            service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);
                            if (pendingIntent != null) {
                                // Uses the bound cache service when connected; otherwise the same
                                // request is sent as a DOWNLOAD intent that starts
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent2 = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                                    intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent2);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Download only, with no playback afterwards; as above, bound call when possible,
                // else a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri);
                            } else {
                                Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs a connected cache service; without one nothing happens and the
                // selection still counts as handled.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both groups simply play the row, the same as a tap.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; a menu on any other row does nothing.
                case 16: {
                    boolean samePlaylist = false;
                    if (audioService != null && playlist != null) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio606541.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    boolean samePlaylist = false;
                    if (audioService != null && playlist != null) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio606541.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Rewind to the start: for the service's current track the player seeks to 0 and
                // the stored position is reset; for any other row only the cache service's stored
                // position is reset, which needs a connected cache service. Rows are redrawn only
                // when something was reset.
                case 18: {
                    boolean updateUi = false;
                    boolean samePlaylist = false;
                    if (audioService != null && playlist != null) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            updateUi = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                updateUi = true;
                            }
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Removes the cached copy, through the bound service or, when not connected, with
                // a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.delete(item2.uri);
                            } else {
                                Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606541_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        {
            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
            ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setOnClickListener(this);
            }
            ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1) {
            defaultSourceId = AppUtils.getAppNameResId(this);
        }

        // True when the track info dialog was showing or a fetch was under way before recreation;
        // the playlist load then passes a max age of 0 instead of the usual one.
        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hadTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch extra is read only on a first creation, so a rotation does not start the
            // track again.
            pendingAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the playback notification must not restart playback, and neither must a
        // recreation.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already busy, an expandable playlist is requested from the
        // manager (the result comes back as a broadcast), and any other playlist is built here
        // from the resource arrays with the saved modes.
        if (!Audio606541_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio606541_track_types, R.array.Audio606541_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 hours; 0 is passed when track-info state
                // is being restored.
                loadPlaylist(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);

            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio606541/playlist_1045840_715513_606541";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Audio606541_track_files, R.array.Audio606541_track_titles,
                        R.array.Audio606541_track_descriptions, R.array.Audio606541_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                // The class name lets the playback notification open this screen.
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy, so its broadcast will deliver the playlist; on a first creation
            // the expandable flag is worked out here, and a running expansion shows the refresh
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio606541_track_types, R.array.Audio606541_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio606541_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }


        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the icon colour from the toolbar theme instead of a
        // swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the info task and drops the pending item,
                // and removeDialog discards the dialog so the next request builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio606541.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The share text prefers the service's "now playing" text, which excludes the no_track
            // placeholder, plus the track's shareable uri; without a prepared service it describes
            // this list's current item; the app name is the last fallback.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeItem(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppName(Audio606541.this, defaultSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;
            }
            // The shuffle items apply the mode and then still pass the item on to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            // The repeat items apply the mode only when a playlist exists; otherwise the item goes
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    consumed = false;
                }
                break;
            }
            // The scroll position is saved before expansion replaces the list, so refreshAdapter
            // can scroll back to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row, the playback state and the current index whenever the
        // screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /** Fills the track info dialog's views from the trackInfo fields. */
    void fillTrackInfoViews() {
        // Nothing happens before the dialog's view has been inflated. Each optional section,
        // artist, album, year, stream status and description, shows its heading, divider line and
        // text only when its value is non-empty and is hidden otherwise, so empty fields leave no
        // gaps.
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                // A missing or empty title shows the track_has_no_title text instead of a blank
                // line.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after this fill has finished, restoring
                        // the offset saved in onSaveInstanceState.
                        scrollView.post(new Runnable() {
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
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info views are filled only while showingTrackInfo is set, which
                // showTrackInfo does just before it shows the dialog.
                if (showingTrackInfo) {
                    fillTrackInfoViews();
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks the fetcher for the parked item: live streams use MetadataTask unless the
                // uri equals lastBadHtml, in which case empty stream info is shown at once; asset
                // tracks use AssetInfoTask on an asset file descriptor; anything else uses
                // RemoteInfoTask with the uri. Each listener gets the item back when it reports.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audio606541DownloadListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new Audio606541TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String path = item.uri;
                                // Asset tracks live under the playlist's folder when it has one;
                                // for example folder "f" and uri "t.mp3" open "f/t.mp3".
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                infoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio606541ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch: removal of the progress dialog, with a toast that no info
                    // could be got, is posted so it runs after this preparation finishes.
                    if (handler != null) {
                        handler.post(new Audio606541ErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null) {
                SubMenu subMenu = shuffleModeItem.getSubMenu();
                if (subMenu != null) {
                    int id = R.id.shuffle_mode_on;
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    switch (mode) {
                        case SEQUENTIAL: {
                            id = R.id.shuffle_mode_off;
                        }
                        case SHUFFLE:
                        default:
                            break;
                    }
                    MenuItem modeItem = subMenu.findItem(id);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu subMenu = repeatModeItem.getSubMenu();
                if (subMenu != null) {
                    int id = R.id.repeat_mode_off;
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case ONE_TRACK: {
                            id = R.id.repeat_mode_single;
                            break;
                        }
                        case ALL_TRACKS: {
                            id = R.id.repeat_mode_all;
                            break;
                        }
                        case OFF:
                        default:
                            break;
                    }
                    MenuItem modeItem = subMenu.findItem(id);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio606541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind twice.
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the bind intent carries
            // the START action and player type 0.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so at most one of each is registered.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio606541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next lookups find them again, and a null
        // trackTitleView also tells updateSeekBarAndControls to fetch the title anew.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch had no background colour, in which case the controls bar keeps its
        // colour and only the icons are recoloured.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionItem != -1) {
                    ensureStoragePermissionAndSet(pendingRequestCode, pendingPermissionItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    private String getRingtoneTypeName(int type) {
        // Turns a RingtoneManager type into its label for error toasts; any other value throws
        // IllegalArgumentException, and the callers in this class pass only the three types
        // handled here.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved JSON playlist no older than maxAge
        // milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
        // follow, and NOT_LOADED leads to an expansion.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.action.LOAD");

        intent.setClass(this, Audio606541_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606541_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void requestWriteSettingsThenSet(final int request, int item) {
        // Parks the request, then asks the user; Yes opens the system write-settings screen for
        // this package and onActivityResult resumes, while No, any other button or a cancel clears
        // the parked pair.
        pendingRequestCode = request;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void ensureStoragePermissionAndSet(final int request, final int item) {
        // Second step of the ringtone chain. Without the storage permission it either explains
        // first, when the system says a rationale should be shown, or asks directly; the answer
        // arrives in onRequestPermissionsResult under the ringtone request code. With the
        // permission the sound is set at once and the parked pair is cleared.
        pendingRequestCode = request;
        pendingPermissionItem = item;
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio606541.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionItem = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio606541.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            switch (request) {
                case 1: {
                    setRingtoneOfItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfItem(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionItem = -1;
        }
    }

    private void setRingtoneOfItem(int selectedItem, int ringtoneType) {
        // Checks run in order, each failing one ending in a toast: storage mounted, playlist
        // present, row valid, not a live stream, and a phone radio when the type is a ringtone.
        // For example, a ringtone on a device without a phone radio is refused, while an alarm
        // sound on the same device goes ahead.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean telephonyDevice = hasTelephony();
                        if (telephonyDevice || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The work is done by SetRingtoneService, which receives the item, the
                            // playlist folder for asset paths and the ringtone type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this).setMessage(msg)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds a list that is the same playlist as this screen's,
        // whether that list is playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // The playlist object is handed over through a static setter on the manager before the
        // SAVE intent is started.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio606541_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606541_playlist.json");
        Audio606541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // A named file, unlike getPreferences, which is keyed to this activity's class; the
        // shuffle and repeat modes are stored here.
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // The first completely visible row is saved, or 0 when no row is fully visible; commit
        // writes synchronously, so the values are on disk before the screen stops.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // An absent key reads as SEQUENTIAL; a stored name that no constant has makes valueOf
        // throw. The fallbacks to the playlist, then the service, then SEQUENTIAL run only when no
        // preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same scheme as the shuffle mode, with OFF as the value for an absent key and as the last
        // fallback.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour; SHUFFLE keeps
        // the current icon and tints it in the active colour.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleIconColor = activeIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIconColor = inactiveIconColor;
                    shuffleIndicator.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIconColor = inactiveIconColor;
                    shuffleIndicator.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
        // colour; OFF and unknown modes show the repeat icon in the inactive colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatIconColor = activeIconColor;
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconColor = activeIconColor;
                    repeatIndicator.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIconColor = activeIconColor;
                    repeatIndicator.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconColor = inactiveIconColor;
                    repeatIndicator.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconColor = inactiveIconColor;
                    repeatIndicator.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Turning shuffle on reshuffles this screen's list, and the service's list is reshuffled
        // only when its order differs from this one; when both refer to the same adopted instance,
        // the list is shuffled once, not twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        // The indicator, the stored preference and the optional toast follow whatever the
        // playlists did, so the mode sticks even with no list or service yet.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The service gets the mode through its setter and this screen's list gets it as a field,
        // then the indicator, the stored value and the optional toast follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) writing system settings needs the user's separate grant,
        // checked with Settings.System.canWrite; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // "Playing" counts only when the service holds this screen's list; for example, while
        // another screen's list plays, this screen still shows its play button. Exactly one of
        // play and pause is visible.
        boolean isPlaying = playing;
        if (isPlaying) {
            isPlaying = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        // The time labels and the title view are looked up lazily because onStop drops some of
        // these references.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showRefreshProgress() {
        // The refresh item's action view is expanded as the spinner; when the options menu has not
        // been built yet, the request is kept in progressPending instead.
        if (refreshMenuItem != null) {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressPending = true;
        }
    }

    private void stopBlinking() {
        // Ends a pause blink and leaves the label visible, so it never stays hidden after playback
        // resumes or stops.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void applyToolbarTheme(int newColor) {
        {
            if (newColor == -1) {
                int themeAttrId = ThemeUtils.resolveResourceId(this,
                        R.attr.toolbar_theme);
                if (themeAttrId != 0) {
                    android.content.res.Resources.Theme themeId = ThemeUtils.obtainTheme(this, themeAttrId);
                    newColor = ThemeUtils.getIconColor(themeId);
                    activeIconColor = newColor;
                }
            } else {
                activeIconColor = newColor;
            }
        }

        inactiveIconColor = activeIconColor;
        {
            int themeAttrId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                android.content.res.Resources.Theme themeId = ThemeUtils.obtainTheme(this, themeAttrId);
                inactiveIconColor = ThemeUtils.getDisabledIconColor(themeId, activeIconColor);
            }
        }


        // Buttons and time texts take the active colour; the shuffle and repeat indicators start
        // in the inactive colour until their update methods pick the right one for the mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }

    }

    private void updateSeekBarAndControls() {
        // The seek bar is looked up again on every call. When the service holds this list, the bar
        // is enabled, its maximum and position come from a prepared player, the title is fetched
        // if none is shown, and the once-a-second updater starts while playing; otherwise every
        // control returns to the idle state with the no_track title and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is re-read from the service when the title view was dropped, when
                    // no text is recorded, or when the placeholder is showing, so a real title is
                    // not overwritten on each refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 means unknown and shows as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; its callbacks look at audioService when
                // they fire, not when the listener was set.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and the player is moved only while it holds
                        // this list; otherwise just the label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshAdapter() {
        // Nothing is done before the RecyclerView exists. The adapter is created the first time
        // and given the new list after that, then the cache rows are resynced and the saved scroll
        // position restored before any auto-play is tried.
        if (recyclerView == null) {
            return;
        }

        int resId = R.layout.audio_list_row_audio606541;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, resId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        syncCache();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            // resumeTrack stays true only when one of the two auto-play branches ran, and only
            // then is autoPlayPending cleared; with neither pending, the flags are left alone.
            boolean samePlaylist = false;
            boolean resumeTrack = true;
            // A pending track is always consumed here, even when it does not start. It starts only
            // if the service is stopped, or is paused on a different list.
            if (pendingAutoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(serviceList);


                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                resumeTrack = false;
            }
            if (resumeTrack) {
                autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist() {
        // Hands the manager a base playlist built from the path with the saved modes, plus the
        // resource arrays to expand it from and the file to save it to afterwards; the spinner
        // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio606541_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio606541/playlist_1045840_715513_606541";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio606541_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606541_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606541_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606541_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606541_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606541_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    private void playTrackAt(int position) {
        // The cursor is moved before anything else, so even with no bound service the row becomes
        // current; playback needs both an adapter item at the position and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio606541.this, audioService.getClass());
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view makes the next controls refresh read the new track's
                // title from the service.
                trackTitleView = null;
                // When the service is not bound, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the controls; when bound, they are refreshed
                // at once.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    private String describeItem(AudioItem item) {
        // With a title, any of artist, album and year go in brackets, comma separated: title "T",
        // artist "A", year "Y" gives "T (A, Y)", album "B" alone gives "T (B)", none gives "T". A
        // shareable uri is appended after a space. Without a title the uri alone is used, and the
        // result is always wrapped in the listening_to string.
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder sb = new StringBuilder();
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasAlbum) {
                            sb.append(album);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }
                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
                desc = sb.toString();
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Background pass over the playlist that brings each row's cache record in line with what
     * exists on disk and with the player's state, reporting whether it changed anything;
     * onPostExecute then redraws the rows. The activity reference is set by syncCache before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606541 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs only with both a playlist and a connected cache service; a cancel stops the
            // loop at the next row.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                CacheItem cacheItem = null;
                String uri;
                boolean keep = false;
                boolean streaming = false;
                boolean netAvailable = NetworkState.isCachingAllowed();
                boolean netUnmetered = NetworkState.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // Only the service's own list has a current item that can mark a row; for any
                    // other list each row is compared with an empty item.
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    boolean status = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            status = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached row stays cached only while caching is allowed and
                                    // its file name is non-empty and names an existing file; for
                                    // example, a file removed from storage turns the flag off.
                                    keep = netAvailable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(
                                                    cacheItem.fileName)).exists();
                                    if (!keep) {
                                        activity.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // A row that finished downloading but is not marked cached is
                                    // marked cached when its file exists, and reset to NONE
                                    // otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        keep = netAvailable && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(
                                                        cacheItem.fileName)).exists();
                                        if (keep) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when downloading is allowed;
                                // otherwise a row still marked PLAYING or STREAMING that is not
                                // the service's current item is set to STOPPED.
                                if (netUnmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else {
                                    streaming = state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING;
                                    if (streaming && (!isPlayingPlaylist || !status)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The row matching the service's current item takes its state from the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlayingPlaylist && status) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the player service only the file checks run; playback states are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    keep = netAvailable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(
                                                    cacheItem.fileName)).exists();
                                    if (!keep) {
                                        activity.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        keep = netAvailable && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(
                                                        cacheItem.fileName)).exists();
                                        if (keep) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for an uncancelled pass that changed something.
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this screen's list, so another
         * screen's playback never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistActive = isPlayingPlaylist();
            if (!isPlaylistActive) return;
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.PlaybackState name. Preparing shows the new
                // title, the pause button and a zeroed bar; Stopped zeroes the bar and clears the
                // title unless it is the placeholder; Playing runs a full controls refresh; Paused
                // shows the play button and starts the blink. The rows are redrawn after every
                // state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and moves both the bar and the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; text that arrives while the service
                // is stopped blanks the title, unless the placeholder is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title line.
                String msg = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results to this screen, the playlist's repeat and shuffle modes
         * being overwritten with the saved ones before anything else uses it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no list or
                // holds the same playlist as the old one, so only then is the service moved to the
                // new list.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio606541_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is saved back at once, and the controls are refreshed,
                    // blinking if the service is paused on this list.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null && (isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built again by expansion.
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load except the list is not saved here, since expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden even when no list came
                // back.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio606541_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is a PlaylistStatus name; only an expansion error needs the
                    // spinner hidden.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the current track if the service plays the same list.
        private void assignPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.validate();
                    // At the call sites the playlist field already refers to newPlaylist, so a
                    // service list equal to it needs no index remapping; a service list of another
                    // playlist is left as it is and the method returns without touching the
                    // service.
                    if (!serviceList.isEqualTo((Object) playlist)) {
                        if (!serviceList.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // The service's own index is kept while the new list's item there is the
                        // item the service reports as current. Otherwise the current item is
                        // looked up in the new list, first as an item and then by its uri.
                        int newIndex = serviceList.getCurrentIndex();
                        if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                newIndex = newPlaylist.indexOf(currentItem);
                                if (newIndex == -1) {
                                    newIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        // The remapped index is applied only when valid; otherwise newPlaylist
                        // keeps its own index.
                        if (newPlaylist.isValidIndex(newIndex)) {
                            newPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    // The new list takes the player's state so its rows show it.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Details for the track info dialog: written by updateTrackInfo, read by fillTrackInfoViews,
     * and kept across recreation in the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; cleared by endTrackInfoRetrieval, by cancelling the
     * progress dialog and in onDestroy, and saved as a parcelable in the instance state.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch in progress, cancellable from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile for reads across threads; isNewHtml compares a live stream's uri with it,
     * and a match skips the metadata fetch.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Views looked up lazily; onStop drops the title view and the seek bar so that they are found
     * again on the next use.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void updateTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // With real stream info, the title gets the song title after a blank line, for example
        // item "R" with song "S" gives "R", a blank line, then "S", and the stream text lists
        // online or offline (non-zero status means online), listeners, peak, maximum and bitrate,
        // one per line. Otherwise only the item title is used and the stream text is empty.
        // Artist, album and year are always cleared, and the description is copied from the item.
        String newShoutcast;
        if (streamInfo != null &&
                streamInfo != StreamInfo.empty()) {
            String NEWLINE = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NEWLINE + NEWLINE + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(NEWLINE);
            sb.append(getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners));
            sb.append(NEWLINE);
            sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            sb.append(NEWLINE);
            sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            sb.append(NEWLINE);
            sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            newShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            newShoutcast = "";
        }
        trackInfoShoutcast = newShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, and a uri equal to lastBadHtml does not either.
        return html != null && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The fetch is marked over at once; the dialog work is posted to the handler's thread,
        // where the progress dialog is removed, the fields are filled, the scroll is reset, and
        // the info dialog is shown with showingTrackInfo set so onPrepareDialog fills it.
        endTrackInfoRetrieval();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    updateTrackInfo(item, streamInfo);
                    scrollTrackInfoToTop();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The track info has been retrieved: the task and the pending item are cleared. */
    void endTrackInfoRetrieval() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The next track info dialog opens at the top of its text. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

}
