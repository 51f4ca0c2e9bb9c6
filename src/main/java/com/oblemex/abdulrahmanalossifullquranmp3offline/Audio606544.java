/*
 * Shows one audio playlist as a scrolling list under a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it action
 * intents. A second binding to AudioCacheService supplies per-track download records, which
 * CacheSyncTask checks against the files on disk and the current playback state. The playlist
 * itself comes either straight from resource arrays or from Audio606544_PlaylistManager, which
 * loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The `playlist` field, the two service references and the bound and
 * pending flags are shared by all these paths; onStart binds and registers the receivers and
 * onStop saves, unbinds and unregisters, so a service reference is only live between those two
 * calls. Long-pressing a row offers track info, setting the track as ringtone, notification or
 * alarm sound after a chain of permission checks, sharing, and cache actions.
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the transport buttons and as both PlaylistAdapter listener
 * roles; refreshPlaylistView passes `this` for each role when it creates the adapter.
 */
public class Audio606544
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True only on a fresh launch that did not come from a notification (see onCreate). It is used
     * up the first time both the playlist and the service are present, in onServiceConnected or
     * refreshPlaylistView, and then cleared, so the first track is auto-played at most once per
     * launch.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the binding started in onStart or in playTrack. The order of steps matters: store
     * the service, refresh the bar, restart the blink for a paused track, then settle which
     * playlist the service holds, and last run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference that may already be empty, so audioService can
            // be null here; every later step checks it before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover below, so while the service still plays some other
            // playlist, isPlayerServicingPlaylist is false and the bar is drawn disabled.
            updatePlaybackUi();
            if (audioService != null && isPlayerServicingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist makes the elapsed-time text flash, the same cue
                // AudioServiceReceiver gives on a Paused broadcast.
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Three outcomes: an empty service gets this playlist; a service already on the same
            // playlist keeps its own instance, which this activity and its adapter then adopt, so
            // the current index and state stay in step; a service busy with a different non-empty
            // playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Each handover in this class resets the start offset to 0 and turns
                    // auto-resume off, so the service begins the next play from the track start.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play may only interrupt a stopped service or one paused on another
                // playlist. Example: the service is paused at track 3 of this same playlist, so
                // mayAutoPlay is false and the launch does not restart it.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the EXTRA_AUTO_PLAY_TRACK extra wins over the default of
                // track 0. Both requests are cleared even when mayAutoPlay is false, so a later
                // reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons come from the saved preferences, not from the service, so they match what
            // setShuffleMode and setRepeatMode stored.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes onStop skip unbindService for this connection.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Once connected, the service is told to merge the shared audio_cache.dat file before its own
     * file name is switched to this activity's file. Then syncCache runs, because CacheSyncTask
     * does nothing while cacheService is null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606544_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound makes onStop skip unbindService for the cache connection.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private CacheBinding cacheBinding;
    /**
     * At most one sync task is live: syncCache cancels the old one before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate and onRestart load or expand, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Each tick sets the elapsed-time view from timeBlinkVisible and then flips the flag. Since
     * the flag starts false, the first tick hides the text and the next shows it. stopTimeBlink
     * forces it visible again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );
    /**
     * Set once a bind is issued, so onStart does not call bindService a second time while a bind
     * is still pending; playTrack sets it too when it binds.
     */
    private boolean serviceBindRequested = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is carried across recreation.
     */
    private boolean refreshNeeded;
    /**
     * These flags are read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu;
     * nothing in this class changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Refreshes the seek bar and elapsed time once a second. It posts itself again only while the
     * service is playing, so the loop ends on its own when playback stops, and it does nothing
     * once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet; the text then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean timeBlinkVisible = false;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Scroll offset of the track info dialog's text, stored in onSaveInstanceState and applied
     * after layout by updateTrackInfoText.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. showTrackInfo or the listener classes fill
     * them, onSaveInstanceState saves them, and updateTrackInfoText hides each section whose
     * string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared
     * on completion or cancel. It is also saved, and its presence on restore forces loadPlaylist
     * to use a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by isNewBadHtml: a live stream whose uri equals it skips the metadata fetch and
     * shows empty info. Being volatile, a write from any thread is visible to reads on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is meant to be up. onPrepareDialog fills the dialog text only
     * when it is set; it is saved across recreation, and after a restore it makes loadPlaylist use
     * max age 0.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Built during construction, so it posts to the looper of the thread that created the
     * activity; showTrackInfo and onPrepareDialog use it to queue dialog work.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A value of -1 means not yet set; onCreate fills it, and it is passed to AppUtils.getAppName
     * for the share fallback text.
     */
    int accentColor = -1;
    /**
     * The one file name used for load, save, expansion and the load intent embedded in the
     * GROUP_PLAY pending intent, so all of them refer to the same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio606544_playlist.json";
    private Playlist playlist;

    /**
     * Yields "audio_event", the lower-cased type literal with a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores statusText before looking up the view, so the text is saved and compared even when
     * the control bar is not inflated. The view is looked up lazily because onStop and playTrack
     * null titleView so that a fresh view is found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. Example: title "A",
     * album empty, artist "B", year "1999" gives "A (B, 1999)". A shareable uri is appended after
     * a space. With no title the uri alone is used, without parentheses, and the shareable check
     * is skipped. A null item gives empty text. The result always passes through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            String handle = item.uri;
            boolean hasTitle = (title != null) && (title.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasTitle) {
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Only a non-empty uri replaces the empty text; an item with neither title nor uri
                // yields the bare listening_to wording.
                if ((handle != null) && (handle.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other value throws
     * IllegalArgumentException; every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Checks run in order, and each failure shows a toast and stops: external storage mounted,
     * playlist present, index valid, not a live stream, and for TYPE_RINGTONE a phone-capable
     * device. Only then is SetRingtoneService started with the item, the playlist folder and the
     * type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void sendRingtoneIntent(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(type)}),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(type)}),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds pass on a device
        // without a phone radio.
        if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
                type);

        startService(ringtoneIntent);
    }

    /**
     * Step two of the ringtone chain, reached once writing system settings is allowed. The request
     * code (1 ringtone, 2 notification, 3 alarm) and row position are stored first, so
     * onRequestPermissionsResult, which gets no position back, can finish the job. With permission
     * already granted it sends the intent at once.
     */
    private void requestStoragePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a yes/no dialog runs first; only "yes" asks
            // for the permission, while "no" or a cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode unless another request has replaced it since
                                        // the dialog opened.
                                        ActivityCompat.requestPermissions(
                                                Audio606544.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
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
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }

            // The pending pair is kept on this path because onRequestPermissionsResult still needs
            // it; that callback clears it.
            return;
        }

        // Permission already granted: the code picks the type directly. Example: code 2 with a row
        // position of 7 sends TYPE_NOTIFICATION for row 7.
        switch (requestCode) {
            case 1: {
                sendRingtoneIntent(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                sendRingtoneIntent(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                sendRingtoneIntent(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        // Cleared after dispatch so a later onActivityResult cannot replay the same request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 in either field means no request is waiting; onActivityResult continues the chain only
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True for a non-null string that differs from lastBadHtml. Example: with lastBadHtml null and
     * uri "x" the result is true; a null argument always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A file counts as present only when the cache service is bound, the name is non-empty and the
     * path the service builds exists on disk. CacheSyncTask calls it for each cached row.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Clears the pending fetch at once, then queues the UI work on uiHandler, so the dialog calls
     * run on the handler's looper whatever thread the caller is on.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        stopMonitoringStream();
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String metadata;
                // The progress dialog is removed before the info dialog is shown, so both are
                // never on screen together.
                removeDialog(DIALOG_PROGRESS);
                // The check is by reference: only the shared StreamInfo.empty() instance counts as
                // "no info", and it leads to the title-only branch.
                if ((info != null) && (info != StreamInfo.empty())) {
                    String lineSep = System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "Song" give "Radio", two line
                    // separators, then "Song"; an empty song title leaves just "Radio".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status picks the online text; the listener, peak, max and bitrate
                    // lines follow, each on its own line.
                    metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    metadata += lineSep + getString(R.string.metadata_current_listeners,
                            new Object[]{info.currentListeners, info.uniqueListeners}) +
                            lineSep + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) +
                            lineSep + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners});
                    metadata += lineSep + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                } else {
                    trackInfoTitle = item.title;
                    metadata = "";
                }
                trackInfoShoutcast = metadata;
                // Streams carry no artist, album or year, so these are emptied;
                // updateTrackInfoText then hides those sections instead of showing an earlier
                // track's values.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                makePlayNote();
                showingTrackInfo = true;
                // showingTrackInfo must be set before this call, because onPrepareDialog fills the
                // dialog text only when the flag is true.
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /** The track info has been retrieved: the pending task and item are cleared. */
    void stopMonitoringStream() {
        pendingTask = null;
        pendingTrackInfoItem = null;
    }

    /** The next track info dialog opens at the top of its text. */
    void makePlayNote() {
        trackInfoScrollY = 0;
    }

    /**
     * Stops the blink and forces the time view visible, since the blinker may have left it hidden
     * midway through a cycle.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive tint, ONE_TRACK uses the repeat-one
     * drawable in the active tint, and ALL_TRACKS uses the plain drawable in the active tint. It
     * returns early when the layout has no repeat indicator.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButtonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonImage == null) {
            return;
        }
        switch (mode) {
            case OFF: {
                repeatButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButtonImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButtonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButtonImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButtonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButtonImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon, and persists it.
     * The options menu passes null, so only the button path shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedRepeatMode, so
                // renaming a constant makes old stored values throw there. commit writes at once,
                // so a quick re-read sees the new mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE only retints, keeping whatever drawable is already set; SEQUENTIAL and any other
     * value reset both the drawable and the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButtonImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL: {
                shuffleButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButtonImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleButtonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButtonImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The local playlist is reshuffled every time SHUFFLE is picked. The service's playlist gets
     * the mode too, but is shuffled only when its order differs from the local one. With no
     * service playlist, only the local one changes. The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Avoid shuffling the same playlist twice
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; any other tap plays
     * that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as its group id and the row position as its item id;
     * onContextItemSelected reads both back. An item that cannot be fetched gets a generic header
     * and no track-info entry. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    GROUP_SHOW_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isCellularPhone()) {
            menu.add(
                GROUP_SET_RINGTONE,
                position,
                0,
                R.string.audio_context_menu_ringtone
            );
        }
        if (notificationMenuEnabled) {
            menu.add(
                GROUP_SET_NOTIFICATION_SOUND,
                position,
                0,
                R.string.audio_context_menu_notification_sound
            );
        }
        if (alarmMenuEnabled) {
            menu.add(
                GROUP_SET_ALARM_SOUND,
                position,
                0,
                R.string.audio_context_menu_alarm_sound
            );
        }
        if (shareMenuEnabled) {
            menu.add(
                GROUP_SHARE_TRACK,
                position,
                0,
                R.string.audio_context_menu_share
            );
        }
    }

    /**
     * The activity title string serves as the name reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout must contain the music_controls stub and R.id.recycler, since onCreate uses
     * playlistView without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed; from
     * Marshmallow, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        }
        return writeSettingsAllowed;
    }

    /**
     * Step one of the ringtone chain, used when settings may not be written yet. After
     * confirmation it opens the system write-settings screen for this package with request code
     * 50. onActivityResult picks up from there and, if the permission is now granted, continues
     * with requestStoragePermission using the same code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's toggle.
                                Uri u = Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline");
                                intent.setData(u);
                                startActivityForResult(intent, APPLICATION_DETAILS_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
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

    /**
     * The item id holds the row position that onCreateContextMenu stored, and -1 goes straight to
     * super. Groups 1 to 3 enter the permission chain with request codes 1 to 3, which
     * onRequestPermissionsResult maps back to ringtone types. A known group that breaks out
     * without acting still falls through to return true and consumes the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item must be stored before showDialog, because the fetch itself
                            // starts in onPrepareDialog for DIALOG_PROGRESS and reads
                            // pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case GROUP_SET_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Writing settings is checked first and storage access second;
                        // SetRingtoneService is started only after both.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_SET_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_SET_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_SHARE_TRACK: {
                    if (shareMenuEnabled) {
                        // With no playlist or no item a toast is shown and no chooser opens, yet
                        // the event is still reported as handled.
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_PLAY_CIRCLE: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case GROUP_PLAY_CIRCLE_WHITE: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case GROUP_PAUSE: {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; for any other row the case breaks out without
                    // sending anything.
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // When the service is on this row it seeks to 0 and the cached position is reset
                // too. Otherwise only the stored position in the cache service is reset, and that
                // needs the cache service bound. In both cases the list is redrawn afterwards.
                case GROUP_REWIND: {
                    boolean rewound = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean servicing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (servicing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Only cacheable, non-live items are queued: directly when the cache service is
                // bound, or through a DOWNLOAD intent with AUTOPLAY false when it is not.
                case GROUP_ENQUEUE_FOR_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean canDownloadNow = audioItem.isCacheable() && !audioItem.type.isLiveStream();
                            if (canDownloadNow) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Download-then-play: builds an AudioService PLAY intent carrying the track index,
                // playlist id, manager prefix, title and a pending intent that reloads the saved
                // playlist, then wraps it so the cache service can fire it after the download.
                // Each PendingIntent gets its own RequestCodes.next() code, because Android
                // matches pending intents without comparing extras, and a shared code would let
                // one replace the other.
                case GROUP_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean canDownloadBeforePlay = audioItem.isCacheable() && !audioItem.type.isLiveStream();
                            if (canDownloadBeforePlay) {
                                final int requestCode = RequestCodes.next();
                                PendingIntent intentAfterDownload = null;
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                                );
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE",
                                        0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio606544_PlaylistManager.getActionPrefix()
                                );
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE",
                                            title);
                                }
                                Intent loadPlaylistIntent = Audio606544_PlaylistManager.createLoadIntent(this,
                                        AUDIO_PLAYLIST_FILENAME);
                                playIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0)
                                );
                                intentAfterDownload = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0
                                );

                                // If the pending intent cannot be made, a toast is shown and the
                                // case breaks out instead of starting a download.
                                if (intentAfterDownload != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, intentAfterDownload);
                                    } else {
                                        intent = new Intent(
                                                "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
                                                intentAfterDownload);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                    break;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Calls cacheService.delete on the item's uri when the service is bound, or sends
                // the DELETE action with the uri when it is not.
                case GROUP_REMOVE_FROM_DOWNLOAD_QUEUE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Acts only while the cache service is bound; with no binding the case breaks out
                // and nothing is sent.
                case GROUP_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int APPLICATION_DETAILS_SETTINGS = 50;

    /**
     * After returning from the write-settings screen: if writing is now allowed and a request is
     * pending, the chain continues to the storage step with the same code and position; if not,
     * the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case APPLICATION_DETAILS_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the current playlist to the service and plays its current index. Pause and stop
     * go to the service whichever playlist it holds. Previous and next go to the service only
     * while it plays this playlist; otherwise they just move the local index and redraw the list,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        int id = (view != null ? view.getId() : View.NO_ID);
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                // Example: a playlist whose current index is 4 sends TRACK_INDEX 4; with no
                // playlist the index sent is 0.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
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
            if (isPlayerServicingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayerServicingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is decided from the saved mode rather than from the playlist, so it
            // matches the icon drawn from the same preference.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast naming the new mode each time.
            switch (mode) {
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

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state and
     * decides on auto-play, then obtains the playlist. An expandable playlist with the manager
     * idle is loaded from its file. A plain one is built from resource arrays at once. If the
     * manager is already busy, only the flags are set and the refresh animation is started if it
     * is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606544_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its layout file instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View music_controls = stub.inflate();
            if (music_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousTrackButton = (ImageButton) findViewById(R.id.prev);
        if (previousTrackButton != null) {
            previousTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleButtonImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null) {
            shuffleButtonImage.setOnClickListener(this);
        }

        ImageButton repeatButtonImage = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButtonImage != null) {
            repeatButtonImage.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean containsPosition = false;
        // containsPosition is true when a track-info fetch was in progress at save time; it later
        // forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            containsPosition = (pendingTrackInfoItem != null);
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so a recreated activity, for example
        // after rotation, does not restart playback.
        autoPlayTrack = (intent != null && savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1);
        boolean fromNotification = (intent != null ? intent.getBooleanExtra("fromNotification", false) : false);
        // A launch from the notification never auto-plays, so tapping the notification does not
        // change what is playing.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        if (!Audio606544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio606544_track_types,
                    R.array.Audio606544_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // The load accepts a saved file up to one day old (86,400,000 ms); with dialog
                // state to restore, 0 is passed instead.
                long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
                if (showingTrackInfo || containsPosition) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays under
                // a fixed path, using the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio606544/playlist_1045840_715513_606544";
                expander = expander.fromResources(
                        this,
                        R.array.Audio606544_track_files,
                        R.array.Audio606544_track_titles,
                        R.array.Audio606544_track_descriptions,
                        R.array.Audio606544_track_types
                );
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes expandability; a restore
            // keeps its saved values. The animation request waits for the menu if the menu does
            // not exist yet.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio606544_track_types,
                        R.array.Audio606544_track_files
                );
            }
            if (Audio606544_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyColorTheme take the icon color from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The info dialog inflates audio_track_info and keeps the view in trackInfoView for
     * updateTrackInfoText and onSaveInstanceState; OK and cancel both clear showingTrackInfo. The
     * progress dialog is indeterminate, and cancelling it aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Acts only while a task is running; with no task the dialog simply
                            // closes.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                );
                return pd;
            }
            default: {
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown in the toolbar with its own
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item!=null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and an animation deferred by
        // startRefreshAnimation starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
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
        // After the base class's delayed-load work, the content ad is loaded again into the same
        // container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down, so late callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items set menuItemClicked to false after acting, so super also handles them. The
     * repeat items act only when a playlist exists. Share prefers the service's now-playing text
     * and falls back to the current playlist item. Refresh saves the list position and then
     * expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemClicked = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuItemClicked = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuItemClicked = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuItemClicked = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuItemClicked = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuItemClicked = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Example: a prepared service whose now-playing text is "X" with a shareable uri
                // "u" gives the listening_to text for "X", a space, then "u". The no_track
                // placeholder is never shared as a title.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying_track = audioService.getCurrentItem();
                    if ((nowPlaying_track != null) && nowPlaying_track.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying_track.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the text names the app instead, so the share never
                // goes out empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                menuItemClicked = false;
                break;
            }
        }

        if (!menuItemClicked) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the list scroll position and playback state on every pause, so a later
     * refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Every section whose text is
     * null or empty is hidden together with its heading and divider line, so the dialog never
     * shows an empty heading.
     */
    void updateTrackInfoText() {
        if (trackInfoView != null) {
            // An empty or missing title shows the track_has_no_title string instead of a blank
            // line.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(
                    ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title))
                );
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the ScrollView has laid out the new
                    // text; an immediate scrollTo would be clamped by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * DIALOG_PROGRESS starts a fetch each time it is shown. A live stream runs MetadataTask,
     * unless its uri equals lastBadHtml, in which case empty info is shown at once. An asset runs
     * AssetInfoTask on a descriptor opened from the APK. Anything else runs RemoteInfoTask. Each
     * task is stored in pendingTask so a cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    boolean onLineStream = item.type.isLiveStream();
                    if (onLineStream) {
                        boolean isNewBadHtml = isNewBadHtml(item.uri);
                        if (isNewBadHtml) {
                            pendingTrackInfoItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audio606544DownloadListener(this, item));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new Audio606544TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = ((folder != null) && (!"".equals(folder)) ?
                                    folder + "/" + uri :
                                    uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and Audio606544ShowTrackInfoTask is posted for the item instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio606544ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, as after a restore where none was saved: close the progress
                    // dialog and show an error toast instead of fetching.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio606544ErrorTask(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The text is filled only while showingTrackInfo is set, which also holds after a
                // restore, so a recreated dialog shows the saved contents.
                if (showingTrackInfo) {
                    updateTrackInfoText();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets the check marks from the saved modes each time the menu is prepared; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem item =
                    submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the class-wide static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Codes 1 to 3 are the ones requestStoragePermission passes. The row comes from
     * pendingTrackIndex, because the callback carries no position. A denial sends nothing, and
     * either way the pending pair is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status triggers another
     * expansion, a SAVED status reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio606544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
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
        // Marks that a configuration-change retain is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including the "LastBad7Html"
     * spelling. The scroll offset is taken from the live view only while the dialog is showing;
     * otherwise no offset is saved and the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, guarded by the bound and requested flags, and registers
     * the three local receivers if they are not already registered. It then draws the bar, which
     * stays disabled until the audio connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is not bound twice while the
            // audio bind is still pending.
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops cached views. With
     * seekBar null, a progressUpdater tick already posted does nothing and is not posted again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio606544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // The requested flag is reset only here, so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background; the icons are always
     * retinted from colorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorTheme) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(colorTheme);
    }

    /**
     * The active color comes from the argument, or from the toolbar theme when the argument is -1.
     * The inactive color is derived from it through getDisabledIconColor, and equals the active
     * color when the theme attribute is missing. Shuffle and repeat start in the inactive tint;
     * updateShuffleIcon and updateRepeatIcon switch them to the active tint when a mode is on.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                android.content.res.Resources.Theme ctx = ThemeUtils.obtainTheme(this, toolbarThemeResId);
                activeIconColor = ThemeUtils.getIconColor(ctx);
            }
        } else {
            activeIconColor = color;
        }

        inactiveIconColor = activeIconColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            android.content.res.Resources.Theme ctx = ThemeUtils.obtainTheme(this, toolbarThemeResId);
            inactiveIconColor = ThemeUtils.getDisabledIconColor(ctx, activeIconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffle and repeat modes live in this named preference file, while list position and track
     * state use the activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatKey = "REPEAT_MODE";
            String repeatValDefault = Playlist.RepeatMode.OFF.name();
            String repeatSavedMode = prefs.getString(repeatKey, repeatValDefault);
            mode = Playlist.RepeatMode.valueOf(repeatSavedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored, read with the same valueOf rule as the repeat
     * mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String playlistKey = "PLAYLIST_MODE";
            String playlistValDefault = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistSavedMode = prefs.getString(playlistKey, playlistValDefault);
            mode = Playlist.ShuffleMode.valueOf(playlistSavedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist counts as
     * the same one per isSamePlaylist. Most transport and broadcast handling depends on this
     * check.
     */
    private boolean isPlayerServicingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * One listener serves both buttons; the callbacks tell yes from no by the `which` value.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queueing
     * toasts.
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
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules one out.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the base playlist (path, saved modes, owner class) and publishes it through the
     * manager's static setter, then asks the manager to expand it from the resource arrays and
     * save afterwards. The result arrives as PLAYLIST_EXPANDED, where the animation stops; on
     * ERROR_EXPANDING it also stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.EXPAND",
            null,
                getApplicationContext(),
            Audio606544_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606544/playlist_1045840_715513_606544";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The base playlist is stored before startService is called, alongside the resource ids
        // passed as extras.
        Audio606544_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606544_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606544_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606544_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606544_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.LOAD",
                null,
                this,
                Audio606544_PlaylistManager.class
        );
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.action.SAVE",
            null,
                this,
            Audio606544_PlaylistManager.class
        );
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        // The current playlist is handed over through the static field, not through an intent
        // extra, before the save is started.
        Audio606544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service's playlist is a different playlist altogether, the method returns
                // without handing anything over, so playback of that other list is not replaced.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is kept when the new playlist has the service's current item at
                    // that index; otherwise the item is searched for by identity and then by uri.
                    // Example: the service plays an item at index 5 that sits at index 2 after a
                    // reshuffle, so index 2 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and is not applied, leaving the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the adapter can draw the current row as playing
                // or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service holds no playlist or the same one; the service then plays
            // from the new instance starting at offset 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference while it runs.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. It restarts the cache
     * sync, scrolls to the position saved by savePlaybackState, and then runs the same auto-play
     * rules as onServiceConnected, because whichever of the playlist or the service arrives last
     * must trigger it.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio606544
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        syncCache();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean servicingPlaylist;
            // An explicit track goes first; it plays only if the service is stopped, or is paused
            // on another playlist.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                servicingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stopped = audioService.isStopped();
                if (stopped || ((audioService.isPaused()) && (!servicingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                servicingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stopped = audioService.isStopped();
                if (stopped || ((audioService.isPaused()) && (!servicingPlaylist))) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request nothing more is done, and autoPlayPending stays
                // false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and with a playlist
     * also its playback state name and current index.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager == null) {
            return;
        }
        int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The view is looked up lazily and then kept; onStop does not null it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With the menu item present, its action view expands now; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears any deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again each time, since onStop drops it. The bar is enabled only while
     * the service plays this playlist: then its max is the track duration, the title is set only
     * when none is shown yet or it reads no_track, and progress ticks start if playing. Otherwise
     * the bar, times and title are reset and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayerServicingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; it replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the updater's own setProgress calls never seek.
                        // A drag while another playlist plays only moves the time text.
                        if (fromUser && (audioService != null)) {
                            boolean playing = isPlayerServicingPlaylist();
                            if (playing) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerPlaying = playing && isPlayerServicingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local index, then needs the adapter's item at that position and a service. The
     * playlist is handed over and a PLAY intent sent with the index. When no binding exists yet,
     * the same intent is used to bind, and onServiceConnected refreshes the bar; otherwise the bar
     * is refreshed here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = ((adapter != null ? (AudioItem) adapter.getItem(position) : null));

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            int trackIndex = position;
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Runs off the UI thread. It brings each row's cache record in line with the files on disk
     * and, when the service is known, with the current playback. It returns whether any record
     * changed so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606544 activity;

        @Override
        protected final Object doInBackground(Object[] par) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageReady = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean servicing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are matched against
                    // AudioItem.empty() instead of a track from that other list.
                    AudioItem nowPlaying = servicing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked once per row, so syncCache or onStop can end a long
                    // pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.matches(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark when caching is not
                                    // allowed or its file is gone.
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not live. A row left in PLAYING or
                                // STREAMING that is not the current track is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!servicing || !isNowPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service.
                            // A service that is neither playing nor paused leaves the row's status
                            // as it is.
                            if (servicing && isNowPlaying) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file checks run; rows whose record
                    // already matches skip via continue, so changed stays false for them.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object object) {
            // AsyncTask calls onCancelled instead of this method after a cancel; the isCancelled
            // check is a second guard before redrawing the list.
            Boolean changed = (Boolean) object;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * A single checker shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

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
     * Every broadcast is ignored while the service is not playing this playlist. A state change
     * updates the bar for that state and then redraws the list so row icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayerServicingPlaylist()) {
                return;
            }
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button ahead of playback and resets progress, so
                    // the bar does not show the previous track's time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full updatePlaybackUi, which also restarts the one-second
                    // progress ticks.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused starts the elapsed-time blink, which Preparing, Stopped and Playing
                    // all stop.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, so a broadcast without it resets the bar
                    // to the start.
                    int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track. Example: stopped, title "Song", new
                // text "Song 2" leaves the title blank.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                // An error message is shown in the title slot; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the saved
     * modes, sync it with the service and redraw the list. Only the load path saves again and
     * refreshes the bar, while the expand path stops the refresh animation. PLAYLIST_NOT_LOADED
     * falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: true when a service exists and holds no
                // playlist or the same one as before. Example: a service playing another playlist
                // gives false, so it keeps playing that list.
                boolean autoPlay = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio606544_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayerServicingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Expansion was started with SAVE_AFTER_EXPANDING, so this path does not call
                // savePlaylist itself.
                Playlist newPlaylist = Audio606544_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is turned back into an enum with valueOf; only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    /**
     * Set when onCreateDialog first builds the info dialog; it stays null until then, and its
     * users check for null.
     */
    private View trackInfoView;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Keys in the activity's own preference file written by savePlaybackState; listIndex is read
     * back by refreshPlaylistView.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Intent extra holding a track index to play on a fresh launch; -1 or absent means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private int autoPlayTrack = -1;
    private boolean serviceBound = false;

    /**
     * Group ids tag context-menu entries, and onContextItemSelected switches on them, so each
     * value must differ from every other group id.
     */
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    /**
     * Set from the swatch in onToolbarSwatchReady and used as the control bar's background.
     */
    private int toolbarColor;
    private static final int GROUP_ENQUEUE_FOR_DOWNLOAD = 12;
    private static final int GROUP_DELETE_FROM_CACHE = 13;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_PLAY_CIRCLE = 14;
    private static final int GROUP_PLAY_CIRCLE_WHITE = 15;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_PLAY = 11;
    private static final int GROUP_REMOVE_FROM_DOWNLOAD_QUEUE = 19;
    /**
     * Starting values only; onCreate calls applyColorTheme, which replaces both before the icons
     * are shown.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
}
