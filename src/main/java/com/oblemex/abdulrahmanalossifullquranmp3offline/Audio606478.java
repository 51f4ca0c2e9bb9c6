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
 * Activity for "Audio606478" Track List activity layout.
 */
public class Audio606478 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Group ids of the per-track context menu entries. onContextItemSelected branches on the group
     * id, while the item id of an entry carries the track index rather than a command.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CACHE_GROUP = 12;
    private static final int CANCEL_CACHE_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_ITEM_GROUP = 15;
    private static final int PAUSE_CURRENT_GROUP = 16;
    private static final int CANCEL_CURRENT_GROUP = 17;
    private static final int MOVE_TOP_GROUP = 18;
    private static final int REMOVE_CACHE_GROUP = 19;

    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker =
            new AndromoActivity.ReachabilityChecker();

    /**
     * Colour of the toolbar swatch, also painted onto the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not set yet; onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it back to AppUtils.getAppName.
     */
    int brandColor = -1;
    /**
     * Request type awaiting a permission answer: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * Kept across the dialogs and the settings screen, and reset to -1 once a request ends or is
     * refused.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track the pending request is for, or -1; always set and cleared
     * together with pendingPermissionType.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart from PodcastPreferences before the services are bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls; the start value is white with alpha 0xDF (about 87% opaque) until
     * applyToolbarTheme or onToolbarSwatchReady replaces it.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while switched off; applyToolbarTheme derives it from
     * activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stopped state should blank the title.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still be
     * set while serviceBound is false after onStop.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and unbinding in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds; onStart uses it with serviceBound so the two
     * services are not bound a second time.
     */
    private boolean serviceBinding = false;
    /**
     * True while cacheConnection is connected; onStop unbinds the cache service only in that case.
     */
    private boolean cacheBound;
    private CacheBinding serviceSession;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOnToolbar = true;
    /**
     * Flips on each tick of titleBlinker to decide whether the current time label is shown or
     * hidden next.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Each receiver field is non-null exactly while registered with broadcastManager: onStart
     * creates and registers it, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the main thread, so posted runnables run there; dialog work
     * coming from track-info callbacks is routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start on launch, from the "AutoPlayTrack" extra on a fresh create only; -1 means
     * none. Reset to -1 once an autoplay attempt was made.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog builds that dialog;
     * updateTrackInfoViews fills it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen; saved and restored so the dialog
     * comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * restored by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up; saved as a Parcelable so
     * the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for pendingTrackInfoItem; cancelled from the progress dialog's cancel listener
     * and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewTrackInfoUrl to decide whether live stream metadata is fetched again;
     * saved in instance state under the key used in onSaveInstanceState.
     */
    volatile String lastTrackInfoUrl;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;

    /**
     * True when the playlist is built by Audio606478_PlaylistManager (load or expand) instead of
     * directly from resources; it also enables the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; asks refreshTrackList or the service
     * connection to start track 0 when nothing else is playing.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChangePending;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the progress once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        String[] list = getResources().getStringArray(R.array.activity_000_classes);
        return list;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker reports so for the "material" parent.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Runs doInBackground off the UI thread against the activity's playlist and both services; the
     * activity field has to be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606478 activity;

        /***
         * Background task to check the download status of the audio items in the playlist.
         * Updates the audio cache state for the items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache entry is changed, so onPostExecute knows to redraw the
            // list.
            boolean changed = false;

            if ((activity.playlist != null) && activity.audioCacheService != null) {
                // When caching is not allowed, the file checks below are skipped and fileExists
                // stays false, so entries marked cached or downloaded are reset in that state.
                boolean isConnected = NetworkState.isCachingAllowed();
                // Gates starting downloads of items whose cache state is QUEUED.
                boolean isWiFi = NetworkState.isDownloadingAllowed();

                if (activity.audioService != null) {
                    // When this screen's playlist is not the one the service holds, an empty item
                    // stands in for the current item; sameItem is only read together with
                    // isCurrentPlaylist.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The isCancelled check on each pass lets a newer syncCache run or onStop end
                    // this loop early.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        String uri;
                        boolean sameItem;

                        // Null items have no uri to look up and are skipped.
                        if (item != null) {
                            uri = item.uri;
                            sameItem = item.matches(currentItem);
                        }
                        else {
                            continue;
                        }

                        // Only uris the cache service already knows are reconciled; unknown items
                        // keep no cache state.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // An entry marked cached keeps that mark only while its file exists
                            // under the cache path; otherwise the mark is cleared.
                            if (cacheItem.cached) {
                                boolean fileExists = false;

                                if (isConnected && activity.audioCacheService != null
                                        && cacheItem != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.audioCacheService
                                            .getPath(cacheItem.fileName));

                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet marked cached is promoted to cached
                                // when its file exists, or reset to NONE when it is gone; either
                                // way the row needs a redraw.
                                boolean fileExists = false;

                                if (isConnected && activity.audioCacheService != null
                                        && cacheItem != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));

                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Download and play states are handled after the file checks, using
                            // the state read from cacheItem.
                            CacheItem.CacheState state = cacheItem.state;

                            // A queued item starts downloading once downloading is allowed, and
                            // only for cacheable items that are not live streams.
                            if (isWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark left on any item other than the
                                // service's current one in this playlist is turned into STOPPED.
                                // Example: the service moved from track 2 to track 3, so track 2's
                                // STREAMING becomes STOPPED here.
                                if (!isCurrentPlaylist || !sameItem) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item mirrors the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; a stopped player leaves the mark
                        // unchanged.
                        if (isCurrentPlaylist && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks run; play states and queued
                    // downloads are left untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);


                            // Same file check as the bound branch: the cached mark is dropped when
                            // the file cannot be found.
                            if (cacheItem.cached) {
                                boolean fileExists = false;

                                if (isConnected && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));

                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }


                                if (!fileExists) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                // Same promotion as the bound branch: DOWNLOADED becomes cached or
                                // falls back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (isConnected && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {

                                        File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so the raw AsyncTask can pass it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // Runs on the UI thread once the background pass ends.
            Boolean changed = (Boolean) resultObj;

            // A cancelled run or an unchanged cache does not redraw; the list view may also be
            // gone.
            if (!isCancelled() && (changed.booleanValue() == true)  && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current time label in turn, making it blink while paused.
     * Started on the Paused state and stopped by showCurrentTimeLabel, which leaves the label
     * visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio606478.this.currentTimeView != null) {
                Audio606478.this.currentTimeView.setVisibility(
                        Audio606478.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio606478.this.titleBlinkVisible = !Audio606478.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing, so the loop ends on its own when playback stops. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track from the listening_to string. Without a title the uri
     * is used; with one, any non-empty artist, album and year are added in parentheses, separated
     * by commas, and a shareable uri is appended after a space.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";

        if (audioItem != null) {
            String title = audioItem.title;

            // Title missing: the uri alone is the description, and nothing else is added.
            if ((title == null) || title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    desc = audioItem.uri;
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; title "T"
                // with only album "B" gives "T (B)".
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
                    }
                    else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                desc = title;

                // Only uris the item reports as shareable are appended.
                if (audioItem.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += audioItem.uri;
                }
            }
        }

        // An item or uri that is missing leaves desc empty, and the format string is filled with
        // an empty value.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Runs a ringtone-type request once WRITE_EXTERNAL_STORAGE is granted. When it is missing, the
     * request code sent to the system is the type itself, so onRequestPermissionsResult can pick
     * the sound type from the code.
     */
    private void applyWithStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        // Already granted: the action runs at once below and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for an explanation first: a yes/no dialog comes before the
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        // The positive button requests the permission with the stored type as
                        // request code; no, or any other button id, drops the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio606478.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No explanation needed: the system prompt is shown directly.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Type 1, 2, 3 become sound types 1, 2, 4, the values getSoundTypeName matches to
            // RingtoneManager's ringtone, notification and alarm constants; other types do
            // nothing.
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.action.LOAD", null,
                this, Audio606478_PlaylistManager.class);

        // The file name here matches the one given to expandPlaylist and savePlaylistToService, so
        // all three work on one saved file.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606478_playlist.json");
        // Age limit handed to the manager; onCreate passes 0 while track info is being restored
        // and one day otherwise.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    void showTrackInfo(final AudioItem finalAudioItem, final StreamInfo info) {
        // The fetch is over, so the task and pending item are cleared before the dialog is built.
        resetTrackInfoState();

        // Posted through the handler so dialog work runs on the main thread even when called from
        // a task callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog 3 before the info dialog 2 is shown.
                    removeDialog(3);

                    final AudioItem audioItem = finalAudioItem;
                    final StreamInfo streamInfo = info;
                    String title = audioItem.title;
                    String streamDescription = "";

                    // A null or the empty StreamInfo means no stream metadata: the title stays
                    // alone and the stream section is left empty.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title from the stream goes below the track title after a blank
                        // line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        streamDescription = getString(
                                streamInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                        ) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = title;
                    }

                    // Artist, album and year are blanked so updateTrackInfoViews hides those rows
                    // for this item.
                    trackInfoShoutcast = streamDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on tints the icon with activeColor; off, or any other mode, restores the plain
     * drawable and uses inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's playlist, updates the
     * icon, stores the mode and shows the toast when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        Playlist serviceList = null;

        // Switching to SHUFFLE reorders the local list at once; SEQUENTIAL only records the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItems = false;

                if (playlist != null) {
                    sameItems = serviceList.hasSameOrder(playlist);
                }

                // The service's list is reshuffled unless hasSameOrder reports it already has the
                // local list's order.
                if (!sameItems) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE as the enum name, which getSavedShuffleMode turns back with
        // valueOf; commit writes synchronously.
        SharedPreferences preferences = getSettingsPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // setShuffleMode is called with null from the options menu, which shows no toast.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted active with their own drawables; OFF, or any other mode,
     * shows the plain repeat drawable in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon, stores the mode
     * under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSettingsPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Yes and no share one listener, which tells them apart by the button id; leaving the dialog
     * with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Play is shown unless the service is playing and holds this screen's playlist; another
        // screen's playback leaves play visible here.
        boolean showPlay = (!isPlaying || !isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNewTrackInfoUrl(String URL) {
        // A null URL never counts as new; any other URL is new when it differs from the last one
        // recorded.
        return ((URL != null) && !URL.equals(lastTrackInfoUrl));
    }

    /**
     * Records the pending request and, after a yes, opens the system screen for changing system
     * settings for this package. The answer returns in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package name in the data URI selects this app's own entry on
                                // that screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Copies the service's playback position and state into a newly loaded playlist
     * that matches the service's playlist, then hands it to the service.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // When the service already holds the current list, only the playback state is
                // copied; the index adoption below is skipped.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing another playlist keeps its list: the method returns
                    // without handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only while it points, in the new list,
                    // at the track the service reports as current. Otherwise the track is searched
                    // for in the new list, first as an item and then by URL.
                    int continuePlayingAt = servicePlaylist.getCurrentIndex();

                    // Example: the service is at index 5; if item 5 of the new list is the
                    // service's current item, 5 is kept. If the new list moved that track to 7,
                    // indexOf, or else indexOfUri, finds 7.
                    if (continuePlayingAt == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(continuePlayingAt),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            continuePlayingAt = newPlaylist.indexOf(currentItem);

                            if (continuePlayingAt == -1) {
                                continuePlayingAt = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            continuePlayingAt = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(continuePlayingAt)) {
                        newPlaylist.setCurrentIndex(continuePlayingAt);
                    }
                }

                // The play, pause or stop state is copied so the rows show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service is handed the new list when it has no playlist or holds a matching one.
            // startPosition is reset to 0 on every hand-over, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with an empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar. -1 means no colour was given: the icon colour of the toolbar theme
     * attribute is used, and if that is missing the previous activeColor stays.
     */
    private void applyToolbarTheme(int color) {
        int theme;

        if (color != -1) {
            activeColor = color;
        }
        else {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme));
                activeColor = color;
            }
        }

        // inactiveColor falls back to activeColor and becomes its disabled variant when the
        // toolbar theme attribute resolves.
        inactiveColor = activeColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getDisabledIconColor(
                    ThemeUtils.obtainTheme(this, theme), activeColor);
        }

        // Play, pause, title, time, previous and next get activeColor; shuffle and repeat start
        // inactive until updateShuffleIcon and updateRepeatIcon set their state.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    private void setAsSound(final int track, final int RingtoneType) {
        // get the external storage state
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Requires mounted external storage, a playlist and a valid index; each failure shows
            // its own toast.
            if (playlist != null) {
                final AudioItem audioItem;

                // An invalid index gives a null item, reported below as an item that could not be
                // got.
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // Live streams cannot become a sound, and the toast names the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(RingtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            (RingtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        // A device without phone radio is refused a ringtone; notification and
                        // alarm sounds still pass.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService does the work, given the item, the playlist's folder
                        // and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
                                RingtoneType);
                        startService(intent);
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(RingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily, because onStop clears it together with other cached views.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays one track of this screen's playlist. The playlist index is set first so the service
     * receives the list pointing at the track.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // The adapter is read from recyclerView, which onCreate sets.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        // Without a bound service or an item nothing is started; the local index has still moved.
        if ((item != null) && (audioService != null)) {
            // The service takes over this playlist from the start of the track with auto-resume
            // off.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi take the title from the service, because
            // it only replaces the title when the view is unknown or shows no_track.
            titleView = null;

            // audioService survives onStop while the binding does not, so a click after restarting
            // can find the service unbound; it is bound again with the same intent, and the
            // connection refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only 1, 2 or 4.
     */
    private String getSoundTypeName(int RingtoneType) {
        int stringId;

        switch (RingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + RingtoneType);
        }

        return getString(stringId);
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public final void onItemClick(final int track) {
        // Negative positions, such as an unbound row, are ignored.
        if (track >= 0) {
            playTrack(track);
            String eventName = Audio606478.getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        // Entries are added only for a valid index, and each entry's item id is that index.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);

            if (audioItem != null) {
                // The header names the track; without an item a generic title is used and no track
                // info entry is added.
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, track, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as setAsSound does.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and plays its current index (0 without a
            // list) with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play intent, so the service plays this
                    // screen's list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);

                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = Audio606478.getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    // Nothing plays here, so previous only marks another track as current.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(i);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The saved preference decides the toggle, not the playlist field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean result = true;
        // The item id carries the track index set in onCreateContextMenu; -1 marks an entry that
        // is not a track action and goes to the base class.
        final int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int group = menuItem.getGroupId();

        // Share builds text from describeTrack and sends it with ACTION_SEND as plain text.
        if (group == SHARE_GROUP) {
            if (shareMenuEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        String shareText = describeTrack(audioItem);

                        // An empty description is replaced by a sentence naming the app.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, brandColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this,
                                (int) R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

            }
        }
        else if (group == TRACK_INFO_GROUP) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    boolean isStream = audioItem.type.isLiveStream();

                    // The item is stored first because onPrepareDialog(3) reads it to start the
                    // fetch that ends in the info dialog.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        }
        else if (group == RINGTONE_GROUP) {
            if (ringtoneMenuEnabled) {
                // System settings write access is asked for first; only after it comes the storage
                // permission step, type 1 ringtone, 2 notification, 3 alarm.
                if (canWriteSystemSettings()) {
                    applyWithStoragePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
        }
        else if (group == NOTIFICATION_GROUP) {
            if (notificationMenuEnabled) {
                if (canWriteSystemSettings()) {
                    applyWithStoragePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
        }
        else if (group == ALARM_GROUP) {
            if (alarmMenuEnabled) {
                if (canWriteSystemSettings()) {
                    applyWithStoragePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
        }
        else if (group == DOWNLOAD_AND_PLAY_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Two request codes from RequestCodes.next keep the two PendingIntents below
                    // from matching each other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                            null, this, AudioService.class);

                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }

                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio606478_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                    }

                    // The load intent travels inside the play intent as a PendingIntent; it loads
                    // this screen's saved playlist file.
                    Intent loadIntent = Audio606478_PlaylistManager.createLoadIntent(this,
                            "Audio606478_playlist.json");
                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // The play intent, with track index, playlist id, manager prefix and title, is
                    // wrapped so the cache service can start playback after the download.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise the download goes to
                        // the service as a start intent with the same uri and autoplay data.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }

                        String eventName = Audio606478.getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (group == CACHE_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
        }
        else if (group == REMOVE_CACHE_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
            }
        }
        else if (group == CANCEL_CACHE_GROUP) {
            // Cancelling a download needs a bound cache service; there is no intent fallback for
            // it.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        else if (group == MOVE_TOP_GROUP) {
            if (audioService != null && playlist != null) {
                // current is true only when the service holds this playlist and the index is its
                // current track.
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);

                boolean changed = false;

                // For the playing track the service also seeks to 0 with auto-resume off; for
                // other tracks only the stored playback position is reset, and only with a bound
                // cache service.
                if (current) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    }

                    changed = true;
                }
                else {
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if ((group == CANCEL_CURRENT_GROUP) || (group == PAUSE_CURRENT_GROUP)) {
            if (audioService != null && playlist != null) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);

                // Pause or stop is sent only when the chosen row is the service's current track of
                // this playlist.
                if (current) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent;

                    if (group == PAUSE_CURRENT_GROUP) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                    else {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }

                    startService(intent);
                }
            }
        }
        else if ((group == PLAY_GROUP) || (group == PLAY_ITEM_GROUP)) {
            // Both play groups start the chosen track through playTrack.
            playTrack(index);

            String eventName = Audio606478.getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Result of the settings screen opened by requestWriteSettingsPermission; write access is
        // checked again instead of trusting the result code.
        if (requestCode == 50) { // Manage Write Settings
            if (canWriteSystemSettings()) {
                // With access granted, the stored request moves on to the storage permission step;
                // if nothing is pending, nothing happens.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    applyWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // broadcastManager must exist before onStart registers receivers.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606478_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The control bar layout is inflated into the stub; -1 leaves the inflated view's own
            // id in place.
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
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

        // The list needs a layout manager before any adapter is set; savePlaybackPosition and
        // refreshTrackList also use layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a value set before onCreate is kept.
        if (brandColor == -1) {
            brandColor = AppUtils.getAppNameResId(this);
        }

        Intent intent = null;
        boolean fromNotification = false;
        boolean showingAudioDetail = false;

        // Restores the track info dialog state, the title and the refresh flags from a recreation.
        if (savedInstanceState != null) {
            showingAudioDetail = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingAudioDetail;
            // A pending item in the state means the progress dialog was up, so detail is being
            // restored too.
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                showingAudioDetail = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title view is set before the services reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        if (intent != null) {
            // The intent's autoplay track only counts on a fresh create; a recreated activity does
            // not start playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch from a notification does not autoplay.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already loading, its broadcast will deliver the playlist, so no second
        // load starts.
        boolean loading = Audio606478_PlaylistManager.isLoading(this);

        if (!loading) {
            // Expandable lists go through the manager; others are built here from the resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio606478_track_types,
                    R.array.Audio606478_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A day-old saved playlist is acceptable unless track info is being restored
                loadPlaylist((!showingTrackInfo && !showingAudioDetail) ? 86400000L : 0L);
            }
            else {
                // Built from the files, titles, descriptions and types arrays with the saved
                // shuffle and repeat modes.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio606478/playlist_1045840_715513_606478";

                Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio606478_track_files,
                        R.array.Audio606478_track_titles,
                        R.array.Audio606478_track_descriptions,
                        R.array.Audio606478_track_types);

                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                // This class owns the playlist, as in expandPlaylist, so both ways of building give
                // the same owner.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh create during a running load the flags are recomputed; a recreation keeps
            // the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio606478_track_types,
                        R.array.Audio606478_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows refresh progress, kept pending if the menu is not built
            // yet.
            if (Audio606478_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnToolbar the share item is forced onto the toolbar with its share icon;
        // otherwise it is removed.
        if (shareOnToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while refreshNeeded; a progress request made before the
        // menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handed to the AndromoActivity overload with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2: // Track Information
                // A new view is inflated for each dialog creation, and updateTrackInfoViews fills
                // it in onPrepareDialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                // OK and cancel both clear the flag, so a recreation does not show
                                // the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Getting Track Information
                // Indeterminate progress while onPrepareDialog's fetch runs.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it does not reach this activity after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the manager rebuilds the list.
                savePlaybackPosition();
                expandPlaylist();
                String eventName = Audio606478.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat entries are handled only with a playlist; otherwise the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";

                // A prepared service supplies the text: its now-playing text unless it is the
                // no_track string, then the current item's shareable uri after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described
                    // instead.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // With no text at all, the sentence names the app instead.
                String text = shareText.length() == 0 ?
                        getString(R.string.listening_to, AppUtils.getAppName(this, brandColor)) :
                        shareText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries apply the mode but report unhandled, so the base class also
                // receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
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
     * Ends the retrieval of track info: the task and the pending item are cleared, so onDestroy
     * and the progress dialog's cancel listener no longer see a running fetch.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The next track info dialog opens at the top of its text.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the track-info fields.
     */
    void updateTrackInfoViews() {
        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text when the value is non-empty and hides all three when it is empty.
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // A missing or empty title shows the track_has_no_title text.
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title)
                );
            }

            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // Restore the saved scroll position once the dialog is laid out
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout; it is restored only when
                        // the description section is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Called each time a managed dialog is shown, so both dialogs are refilled on every show.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while showingTrackInfo is set.
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (id == 3) { // Getting Track Information
            // The item stored by the context menu or restored from instance state.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams: metadata is fetched only for a URL not seen before; a known URL
                // opens the dialog with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        MetadataTask metadataTask = new MetadataTask(new Audio606478DownloadListener(this, audioItem));

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                    else { // we've seen this URL
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoListener listener = new Audio606478TrackInfoListener(this, audioItem);

                    // Local assets are read through an AssetInfoTask; remote files go to a
                    // RemoteInfoTask. Both report to the same listener.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask;
                        assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String uri = audioItem.uri;
                            // Example: folder "f" and uri "t.mp3" open the asset "f/t.mp3"; a null
                            // or empty folder uses the uri as given.
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still opens, with the
                            // item's title and description alone.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio606478ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    }
                    else { // not local
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else { // no item to show info for
                // With no item, the progress dialog is closed, with a toast that no info could
                // be got.
                if (handler != null) {
                    handler.post(new Audio606478ErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked shuffle and repeat entries follow the saved preferences, not the playlist
        // fields.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int groupItemId = (int) R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    groupItemId = (int) R.id.shuffle_mode_off;
                }

                item = submenu.findItem(groupItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                // Missing or OFF repeat modes check the off entry.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int groupItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        groupItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        groupItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                item = submenu.findItem(groupItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permission,
                                           final int[] permissionResult)
    {
        // Request codes 1 to 3 are the types passed by applyWithStoragePermission; they map to
        // sound types 1, 2 and 4 as in that method.
        switch (requestCode) {
            case 1:
                if ((permissionResult.length > 0) && (permissionResult[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if ((permissionResult.length > 0) && (permissionResult[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if ((permissionResult.length > 0) && (permissionResult[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, permissionResult);
                break;
        }

        // The pending request is cleared whatever the answer or code.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and play state each time the screen loses focus.
        savePlaybackPosition();

        configChangePending = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable list: an expanded status triggers another expansion, a
        // saved one a reload with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio606478_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Marks the coming recreation as a configuration change.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so onPrepareDialog can restart it.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastTrackInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, before the services are bound.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound here under one guard; the player binding sets audioService and
        // the cache binding sets audioCacheService when they connect.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter manageListFilter;
            manageListFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manageListFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageListFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageListFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageListFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.ERROR");
            manageListFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, manageListFilter);
            }
        }

        // Runs before any connection arrives; with audioService unset it shows the no-track state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is handed back to the manager for saving unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio606478_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        // The cache sync is cancelled because the cache binding ends below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; audioService itself is
        // kept.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Cached views are dropped and looked up again on the next start.
        titleView = null;
        seekBar = null;

        // Progress is hidden and its pending flag cleared, so a half-finished refresh does not
        // return on restart.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 leaves the bar colour as it is; the text colour is still applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout llTemp = (LinearLayout) findViewById(R.id.music_controls);

            if (llTemp != null) {
                llTemp.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the resource arrays and to save the result
        // to the playlist file; PLAYLIST_EXPANDED reports the outcome.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio606478_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio606478/playlist_1045840_715513_606478";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist unexpanded = expander.build();
        // An unexpanded list with the saved modes is handed to the manager as the starting point.
        Audio606478_PlaylistManager.setCurrentPlaylist(unexpanded);

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606478_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606478_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606478_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606478_track_types);

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606478_playlist.json");

        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not save again.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // The old run stops at its next isCancelled check and its result is dropped in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls hand the current playlist to it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio606478);

            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // The cache state is rechecked for the new list.
        syncCache();

        // Scrolls to the position stored by savePlaybackPosition, or 0.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service; without them the request stays pending for
        // the service connection.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or is paused on another
                // playlist. A service playing, or paused on this list, is left alone.
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList)) {

                    playTrack(autoPlayTrack);
                }

                // The explicit track is used once, whether it played or not.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList)) {

                    playTrack(0);
                }
            } else {
                return;
            }
        }
        else {
            return;
        }

        // Reached only after an autoplay attempt with a service present; otherwise the early
        // returns keep autoPlayPending set.
        autoPlayPending = false;
    }

    private SharedPreferences getSettingsPrefs() {
        // Preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
        // getPreferences file.
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSettingsPrefs();

        if (sharedPreferences != null) {
            String repeatString = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // A missing key gives OFF; valueOf throws IllegalArgumentException for a stored name
            // that is not a RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSettingsPrefs();

        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, which is stored as position 0.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstItem == -1) {
            firstItem = 0;
        }

        // Stored in the activity's own preferences under listIndex, which refreshTrackList reads
        // back.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", firstItem);

        // The play state and current index are stored too when a playlist exists.
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service and a playlist that isSamePlaylist matches with the service's.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSystemSettings() {
        boolean result = false;

        // Below Android M system settings access is granted at install time, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }


    private boolean hasTelephony() {
        TelephonyManager telManager;
        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone radio.
        return (telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress() {
        // Without the menu item yet, remember to show progress once the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapsing the action view ends the progress; the flag is cleared even without a menu
        // item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    private void updatePlaybackUi() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service or another playlist playing, the bar is reset to a disabled no-track
            // state and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // A prepared service sets the seek range to its duration and fills title, position
                // and total time; -1 from either call shows 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is unknown, no title was set, or it
                    // shows no_track, so a message set by a broadcast survives.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText;

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; dragging seeks only while this playlist
                // plays, but the time label follows the thumb in any case.
                SeekBar.OnSeekBarChangeListener seekBarChangeListener
                        = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                };

                // The listener is set only while this screen's playlist is active.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylistToService() {
        // Saves this screen's playlist through the manager: the list is handed over in memory and
        // the SAVE intent writes it to the playlist file.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.action.SAVE", null,
                this, Audio606478_PlaylistManager.class);

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606478_playlist.json");
        Audio606478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showCurrentTimeLabel() {
        // Stops the blinking and makes the time label visible again.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns player broadcasts into control bar updates while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            AudioService.PlaybackState state;

            // Broadcasts about another screen's playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                int playerType = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE",
                        0);

                // valueOf throws for a state name that is not a PlaybackState.
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the bar and blanks the title, unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after any state change so they show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only apply once the seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; new text while stopped is blanked unless the title
                // already shows no_track.
                if ((track != null) && (track.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                        track = "";
                    }
                }
                else {
                    track = getString(R.string.no_track);
                }

                setTrackTitle(track);
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the current one,
     * a missing file starts an expansion, and an expansion error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Playlist audioPlaylist = null;
            boolean attachToService = true;

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only when it has none or holds the same playlist;
                // the check uses the list held before it is replaced below.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                audioPlaylist = Audio606478_PlaylistManager.getCurrentPlaylist();

                // The saved shuffle and repeat modes override the ones in the loaded list.
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list goes back to the manager to be saved with the current modes.
                    savePlaylistToService();

                    // attachToService is false when audioService is null, so this call has a
                    // service.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load: the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as the loaded case, without saving, because expansion was
                // asked to save on its own.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                audioPlaylist = Audio606478_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // As in the loaded case, a true flag implies a service.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress ends whether or not a list arrived.
                hideRefreshProgress();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606478.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status that is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes the UI, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Player binding: stores the service, refreshes the bar and reconciles the playlists, then
     * carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service object comes from the ServiceBinder handed back on binding.
            Audio606478.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio606478.this.serviceBound = true;

            Audio606478.this.updatePlaybackUi();

            // A paused service playing this list makes the time label blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a list, or with an empty one, takes this list from the start
                // with auto-resume off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // A service already holding the same playlist keeps its own object, and the
                    // screen and adapter switch to it so both share one current index and state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs only when the service is stopped, or paused on another playlist.
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !sameList);
                // Unlike refreshTrackList, both autoplay flags are cleared here whether or not
                // playback started.
                if (Audio606478.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio606478.this.playTrack(Audio606478.this.autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        Audio606478.this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved modes once the service is known.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            Audio606478.this.serviceBound = false;
        }
    };

    /**
     * Cache binding: stores the cache service, sets its cache file and runs a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio606478.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio606478.this.cacheBound = true;
            // mergeCache with the shared file name runs before setCacheFilename switches the
            // service to this screen's own file.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606478_cache.dat");
            // The rows are rechecked against the cache now that the service is available.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The cache service reference itself is kept; only the bound flag and session are
            // cleared.
            Audio606478.this.cacheBound = false;
            Audio606478.this.serviceSession = null;
        }
    };
}
