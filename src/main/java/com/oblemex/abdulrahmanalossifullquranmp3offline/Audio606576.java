/*
 * Activity that lists one audio playlist above a player bar and drives playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloaded copies. A static playlist is
 * built from resources in onCreate; a dynamic one is loaded or expanded by
 * Audio606576_PlaylistManager and handed back through PlaylistManagerReceiver. Service
 * connections, receivers and CacheSyncTask share the fields playlist, audioService and
 * cacheService, any of which may still be null. onStart and onStop bind and release everything in
 * pairs. Track info runs through dialog 3 then dialog 2, and setting a sound checks WRITE_SETTINGS
 * before storage.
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

/**
 * Implements the player bar's click listener and both PlaylistAdapter listeners. The adapter
 * reports row taps and long presses here with the row's track index, and a negative index marks a
 * header row rather than a track.
 */
public class Audio606576 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity. isParentReachable passes it the activity and the
     * "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentReachability = new AndromoActivity.ReachabilityChecker();
    private int toolbarColor;       // The toolbar color of this activity
    private boolean playlistExpandable;     // True if the playlist is dynamic and is expanded automatically by this activity
    private boolean autoPlayPending;                // True if this instance was neither restored nor launched from a notification, so the first track should be played once the playlist is ready
    private boolean configChanging;         // True while a configuration change is in progress
    protected RecyclerView recyclerView;            // The RecyclerView showing the tracks of the playlist
    protected LinearLayoutManager layoutManager;            // The LayoutManager used by the RecyclerView
    private MenuItem refreshItem;       // The playlist refresh action menu item in the app bar
    private boolean progressActive;         // True if the progress for the playlist refresh action should be started when the action becomes ready
    private boolean needRefresh;        // True if the playlist refresh action should be displayed
    boolean showingTrackInfo;           // True if the Track Info dialog is being shown
    private LocalBroadcastManager broadcastManager;  // The LocalBroadcastManager used to register for messages broadcast by local broadcasters
    private AudioService audioService;              // The AudioService used to play audio
    private AudioCacheService cacheService;     // The AudioCacheService used to cache audio files on the local device
    private boolean serviceBound;               // True if this activity is bound to the AudioService
    private boolean cacheBound;                 // True if this activity is bound to the AudioCacheService
    private AudioServiceReceiver audioServiceReceiver;      // Receives messages sent from the AudioService
    private SetRingtoneReceiver ringtoneReceiver;   // Receives messages sent from the SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;   // Receives messages sent from the PlaylistManager
    private CacheSyncTask cacheTask;            // The task that synchronizes the audio cache state with the playlist
    private CacheBinding cacheStatus;           // Cleared when the AudioCacheService disconnects
    private Playlist playlist;              // The Playlist used by this activity
    private TextView currentTimeView;       // The TextView in the player control area containing the current media time position
    private TextView totalTimeView;     // The TextView in the player control area containing the total media time
    private ImageButton playButton;         // The "play" button in the player control area
    private ImageButton pauseButton;        // The "pause" button in the player control area
    private SeekBar seekBar;                // The SeekBar in the player control area used to select the current media time position
    private TextView trackTitleView;        // The TextView in the player control area containing the title of the currently playing track
    private String statusText;              // The last text used as the current track title
    int appNameResId = -1;                  // The resource ID of the application name as returned by AppUtils.getAppNameResId
    private int pendingRequestCode = -1;        // The request code of a pending permission request, or -1 if there is none
    private int pendingTrackPosition = -1;      // The track position of a pending permission request, or -1 if there is none
    private PlayerType playerType = PlayerType.STREAM;  // The type of player to use
    private Toast toast = null;             // The Toast used to display messages to the user (keeps messages from stacking up)
    private int activeColor = 0xDFFFFFFF;        // The primary color used for various items in the player control area (play/pause buttons, total time text, etc.)
    private int inactiveColor = 0xDFFFFFFF;      // The color used to render various inactive items in the player control area (shuffle button, repeat button, etc.)
    private boolean bindRequested = false;          // True when binding to the AudioService has been requested
    private boolean ringtoneEnabled = true;         // True if the ringtone context menu item should appear when a track's context menu is displayed
    private boolean notificationEnabled = true;         // True if the notification sound context menu item should appear when a track's context menu is displayed
    private boolean alarmEnabled = true;            // True if the alarm sound context menu item should appear when a track's context menu is displayed
    private boolean shareEnabled = true;            // True if the share context menu item should appear when a track's context menu is displayed
    private boolean shareOnActionBar = true;        // true to display the "share" item on the Action Bar, false to remove it from the menu
    private boolean blinkVisible = false;       // Used to keep track of whether the blinking player text is visible
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the UI thread. Runnables posted from handleStreamInfo and onPrepareDialog therefore run
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();      // The Handler used to post tasks to the UI thread
    private View infoDialogView;                // The content view of the Track Info dialog
    int infoScrollY;                    // The scroll Y position of the scrolling text view in the Track Info dialog
    String trackTitle;                  // The title text to show in the Track Info dialog
    String trackAlbum;                  // The album text to show in the Track Info dialog
    String trackArtist;                 // The artist text to show in the Track Info dialog
    String trackYear;                   // The year text to show in the Track Info dialog
    String trackShoutcast;              // The shoutcast info to show in the Track Info dialog
    String trackDescription;            // The text description to show in the Track Info dialog
    AudioItem pendingItem;                      // The AudioItem for which the Getting Track Info dialog is shown
    TrackInfoTask infoTask;             // The TrackInfoTask used to retrieve track info while showing the Getting Track Info dialog
    /**
     * Saved and restored under the bundle key "LastBad7Html". isNewHtml compares a URI against it,
     * and a live stream whose URI equals it skips the metadata download in onPrepareDialog.
     */
    volatile String lastBadHtml;            // Compared against a track's URI before its stream metadata is retrieved
    private int rotation = -1;          // The display rotation of this activity
    /**
     * Filled from the AutoPlayTrack extra only on a fresh launch. onServiceConnected and
     * refreshList are the two places that act on it, and each resets it to -1 once both the
     * playlist and the service are present.
     */
    private int autoPlayTrack = -1;                 // The track index we should start playing when the playlist is ready
    /**
     * Reached when a bind from onStart or playTrack completes. It is one of two places where
     * playlist and service meet. If the playlist already exists, it is synced here and pending
     * autoplay fires; otherwise PlaylistManagerReceiver and refreshList do that work when the
     * playlist arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist sync, so they show whatever playlist the
            // service held when the bind finished. A call from playTrack or a Playing broadcast
            // brings them up to date after autoplay.
            updatePlayerControls();
            if ((audioService != null) && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                // Player is paused, start blinking
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Syncing needs both the playlist and the service. If the playlist arrives after the
            // bind, refreshList and PlaylistManagerReceiver do the same work.
            if ((playlist != null) && (audioService != null)) {
                
                // Synchronize the current Playlist with AudioService and update the UI
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    
                    // AudioService returned a playlist that is not empty
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        
                        // Our playlist and AudioService's playlist are the same, so use the one from AudioService
                        playlist = servicePlaylist;
                        // Adopting the service's Playlist instance keeps the list's current index
                        // and player state in step with the service. The start position and resume
                        // flag are reset to 0/false, as on every hand-off to the service in this
                        // class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is switched to the same instance, so the rows and the
                        // service read one Playlist object and one current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    
                    // AudioService returned a null or empty playlist, so initialize it with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // the default autoplay of track 0. Both are cleared so a later reconnection does
                // not start playback again.
                boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // mayStart uses the same rule as refreshList. Example: a stopped service starts
                // the requested track, and a service paused on another playlist is taken over. A
                // service paused on this same playlist keeps its place, and a playing service is
                // left alone.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isEqual);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    
                    // Play the first track in the playlist
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn after every bind from the stored modes, which getShuffleMode
            // and getRepeatMode read from the app preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last reference. Because serviceBound is
            // now false, onStop skips unbindService for this connection.
            serviceBound = false;
        }
    };
    /**
     * Bound together with the player connection in onStart and released in onStop. Each connect
     * calls mergeCache with the shared audio_cache.dat name and setCacheFilename with this
     * activity's own name, then restarts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The playlist cache file name is specific to this activity; the audio cache file name
            // is not.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606576_cache.dat");
            // Until this callback cacheService is null, and CacheSyncTask returns false without
            // touching anything. The sync is therefore started again now that the service is
            // known.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheStatus is dropped together with the connection.
            cacheStatus = null;
        }
    };
    /**
     * Drives the blinking of the current-time text while this playlist is paused. It is started by
     * the Paused broadcast and by a paused service found after a bind or a load. stopBlinking
     * stops it on Preparing, Playing and Stopped and whenever the controls are reset.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time text between visible and invisible while paused.
            // stopBlinking always leaves it visible.
            if (currentTimeView != null) {
                // blinkVisible is the visibility for this tick and is flipped after use. Example:
                // starting from false, the first tick hides the text, the second shows it again,
                // and so on until the timer is stopped.
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Posted on seekBar, so it runs on the UI thread. Each run reads the position once. The chain
     * ends when the service stops playing, when audioService is null, or when onStop has cleared
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second while it plays. It stops rescheduling itself as soon
            // as isPlaying is false, and updatePlayerControls starts it again.
            if (audioService != null) {
                
                // Service is bound
                if (seekBar != null) {
                    
                    // We are showing the player control area
                    int currentPositionMillisecs = audioService.getCurrentPosition();
                    // -1 means the service has no current position.
                    if (currentPositionMillisecs != -1) {
                        seekBar.setProgress(currentPositionMillisecs);
                        setCurrentTimeText(TimeFormatter.format(currentPositionMillisecs));
                    }
                    else {
                        seekBar.setProgress(currentPositionMillisecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        
                        // Service is still playing audio, call this method again in 1000ms (1 second)
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Example: title "T", album "A", no artist, year "2001" gives "T (A, 2001)". A shareable URI u
     * then gives "T (A, 2001) u". With no title the URI alone is used, and with neither the label
     * is empty. The result is always wrapped in R.string.listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        
        // Create the title of this track
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            // A null or empty title skips both the bracketed details and the shareable-URI check;
            // only the bare URI is tried then.
            if ((title != null) && (title.length() > 0)) {
                
                // Track has a title
                String album = item.album;
                // Each of album, artist and year counts only when it is non-null and non-empty, so
                // an empty album string is treated like a missing one.
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                String artist = item.artist;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                String year = item.year;
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Present parts are joined with ", " in the fixed order album, artist, year;
                // missing ones are skipped.
                if (hasAlbum || hasArtist || hasYear) {
                    
                    // Track has album and/or artist and/or year
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    
                    // Append the track's URI
                    String uri = item.uri;
                    if (title.length() > 0) {
                        trackLabel = title + " " + uri;
                    }
                    else {
                        trackLabel = title + uri;
                    }
                }
                else {
                    trackLabel = title;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                
                // Track has no title, but does have a URI
                trackLabel = item.uri;
            }
        }
        // The label, even an empty one, is wrapped in the listening_to format string, and that
        // result is what the row share action sends as text.
        return getString(R.string.listening_to, trackLabel);
    }
    
    /**
     * Second stage of setting a sound, reached once WRITE_SETTINGS is granted or not needed.
     * Without the storage permission it either explains and asks or asks at once. With the
     * permission, it maps the request code to a RingtoneManager type and calls setAsSound straight
     * away.
     */
    private void setSoundWithPermission(int requestCode, int trackPosition) {
        // Stored before any check so the dialog buttons, onActivityResult and
        // onRequestPermissionsResult can resume the same request. Every path that does not end in
        // a permission request resets both fields to -1.
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown only when the system asks for a rationale; otherwise
            // the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes sends the system request, whose answer arrives in
                // onRequestPermissionsResult. No or a cancel drops the pending request, and no
                // sound is set.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;

                                // No button clicked
                                break;

                            // The pending request code is passed to the system request, so
                            // onRequestPermissionsResult gets 1, 2 or 3 back and knows which sound
                            // type to set for pendingTrackPosition.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields stay set here; onRequestPermissionsResult
                                // clears them after acting on the result.
                                ActivityCompat.requestPermissions(Audio606576.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                // Yes button clicked
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;

                                // Neutral button clicked
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else {
                // Both pending fields stay set on this path, because onRequestPermissionsResult
                // reads pendingTrackPosition and then clears both.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            int soundType = -1;
            // Request codes 1, 2 and 3 mean ringtone, notification and alarm. The same numbers are
            // the context menu group ids and the onRequestPermissionsResult cases, so they must
            // change together.
            switch (requestCode) {
                case 1: {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    // setAsSound still checks external storage, the playlist, the index and live
                    // streams before anything is sent to SetRingtoneService.
                    setAsSound(trackPosition, soundType);
                    break;
                }

                case 2: {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackPosition, soundType);
                    break;
                }

                case 3: {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackPosition, soundType);
                    break;
                }

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }
    
    /**
     * Asks Audio606576_PlaylistManager, through a LOAD intent, to read the saved playlist file.
     * maxAgeMillisecs goes along as an extra. onCreate passes 0 while track info is open or
     * pending and 86400000 otherwise, and onRestart passes 86400000. PlaylistManagerReceiver,
     * registered in onStart, handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.LOAD", null, this, Audio606576_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606576_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Shows live-stream metadata in the Track Info dialog for item. onPrepareDialog calls it with
     * StreamInfo.empty() when the URI equals lastBadHtml. The pending task state is cleared at
     * once, and everything that touches dialogs runs in a runnable posted to the UI handler.
     */
    void handleStreamInfo(final AudioItem item, final StreamInfo info) {
        
        // The track info has been retrieved, so clear the pending info
        hideProgressBar();
        if (handler != null) {
            // All dialog work is posted to the handler, because this can be reached from a task
            // callback as well as from the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the Getting Track Info progress dialog and dialog 2 is the Track
                    // Info dialog. removeDialog discards the managed instance so it is rebuilt
                    // next time.
                    removeDialog(3);
                    // Compared by reference with StreamInfo.empty(), which callers pass when no
                    // metadata was fetched.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        
                        // No information
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        
                        // We have information
                        String lineSeparator = System.getProperty("line.separator");
                        // Two line separators leave a blank line between the track title and the
                        // stream's current song title.
                        trackTitle = (info.getSongTitle().length() > 0)? item.title + lineSeparator + lineSeparator + info.getSongTitle(): item.title;
                        // Any non-zero status is shown as online.
                        int statusResId = (info.status != 0)? R.string.metadata_status_online: R.string.metadata_status_offline;
                        // The shoutcast block has five lines joined with the platform separator:
                        // online or offline status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each filled into its own format string.
                        // In the title above, item "Radio" with song title "News" gives "Radio", a
                        // blank line, then "News"; an empty song title leaves just "Radio".
                        trackShoutcast = getString(statusResId) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // refreshTrackList only resets infoScrollY to 0, so the new dialog's
                    // description starts at its top when updateRefreshItem posts the scroll.
                    refreshTrackList();
                    // showingTrackInfo has to be true before showDialog(2), because
                    // onPrepareDialog fills the dialog's views only while it is set. The OK button
                    // and a cancel clear it again.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Picks the icon and tint for the shuffle indicator. SEQUENTIAL and any other mode get the
     * shuffle icon in inactiveColor. SHUFFLE keeps the icon already set and uses activeColor. Both
     * colors are set by applyColorTheme.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    int resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(resId));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    // SHUFFLE keeps whatever icon is set and only changes the tint.
                    color = activeColor;
                    break;
                }

                default: {
                    int resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(resId));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to our playlist and to the service's, redraws the icon, stores the
     * mode under PLAYLIST_MODE and shows message as a toast when it is non-empty. Choosing SHUFFLE
     * reshuffles our playlist every time, even when it was already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The mode is written straight into our playlist. The service's playlist gets it below
            // and may be this same object.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                
                // Shuffle mode has been turned on
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when its order differs from ours. This covers
            // both references pointing at the playlist that was just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                
                // Shuffle AudioService's playlist unless it already has the same order as our playlist
                if ((playlist != null) && servicePlaylist.hasSameOrder(playlist)) {
                }
                else {
                    // Also reached when playlist is null; the service's playlist is then shuffled
                    // on its own.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Remember the shuffle mode
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            
            // Got the application settings
            SharedPreferences.Editor editor = settings.edit();
            // Stored by enum name. getShuffleMode reads it back with valueOf, so renaming a
            // ShuffleMode constant makes a previously stored value throw IllegalArgumentException.
            if (editor != null) {
                
                // Got the Editor object
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread, so getShuffleMode sees the
                // new name on its very next call.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Picks the icon and tint for the repeat indicator. OFF shows the plain repeat icon in
     * inactiveColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in
     * activeColor. For these three modes, the setColorFilter call after the switch sets the final
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    repeatImageView.setImageDrawable(getResources().getDrawable(resId));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    int resId = R.drawable.ic_repeat_one_black_24dp;
                    repeatImageView.setImageDrawable(getResources().getDrawable(resId));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    repeatImageView.setImageDrawable(getResources().getDrawable(resId));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    repeatImageView.setImageDrawable(getResources().getDrawable(resId));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the repeat mode on the service and on our playlist, which after a bind can be the very
     * same object. It then redraws the icon and stores the mode under REPEAT_MODE. The options
     * menu passes a null message, which shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through its own setRepeatMode, whereas shuffle is written
            // into the service's playlist field.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Remember the repeat mode
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            
            // Got the application settings
            SharedPreferences.Editor editor = settings.edit();
            // Stored by enum name and read back with valueOf in getRepeatMode, so the RepeatMode
            // constant names must stay stable.
            if (editor != null) {
                
                // Got the Editor object
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Only Yes and No buttons are set. Both go to buttonHandler, which tells them apart by its
     * which argument, and cancelling the dialog reaches cancelHandler. The callers use these to
     * keep or drop their pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, buttonHandler).setNegativeButton(R.string.no, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }
    
    /**
     * Shows exactly one of Play and Pause. The buttons are looked up on first use and cached in
     * fields, and a button missing from the layout is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service plays this activity's playlist. Playback of any
        // other playlist shows Play here.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying? View.GONE: View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying? View.VISIBLE: View.GONE);
        }
    }
    
    /**
     * Example: with lastBadHtml null, every non-null path counts as new. With lastBadHtml equal to
     * a stream's URI, that stream is not new, and onPrepareDialog opens its info without fetching.
     */
    private boolean isNewHtml(String path) {
        // True for a non-null path that differs from lastBadHtml.
        return ((path != null) && !path.equals(lastBadHtml));
    }
    
    /**
     * Called from CacheSyncTask.doInBackground, so the file check runs on a background thread
     * rather than the UI thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False with no cache service or an empty name; otherwise the cache file must exist on
        // disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getPath(fileName)).exists();
    }
    
    /**
     * First stage of setting a sound when WRITE_SETTINGS is missing. It stores the request, asks
     * for confirmation, and on Yes opens the system settings page for this app. onActivityResult
     * with request code 50 then checks the grant again and resumes through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;

                        // No button clicked
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must equal this application's id, so that the settings
                        // page opens for this app.
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        // Request code 50 is the one matched in onActivityResult.
                        startActivityForResult(intent, 50);

                        // Yes button clicked
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;

                        // Neutral button clicked
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }
    
    /**
     * Makes p agree with what the service is doing, then hands p to the service; it is called
     * after a load or an expansion replaces playlist. When the service's playlist is the same
     * logical playlist, p's current index moves to the service's track. On the paths that do not
     * return early, p takes the service's playback state whenever the service had a playlist.
     */
    private void syncPlaylistWithService(Playlist p) {
        if ((audioService != null) && (p != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service that holds a different playlist is left untouched. This returns
                    // before setPlaylist, so that other playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    
                    // Find the track AudioService is playing in our playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The item at the service's stored index in our playlist can differ from the
                    // one it is actually playing. In that case the item is looked up in our
                    // playlist first by identity, then by URI, giving -1 if both fail.
                    if ((currentTrack == -1) || !AudioItem.areSame(p.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays item X, its index is 4, but p holds a
                            // different item at 4 and X at 6. indexOf finds 6, and p's current
                            // index becomes 6. If X is not in p even by URI, currentTrack is -1.
                            currentTrack = p.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = p.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that could not be found leaves our playlist's current index
                    // unchanged.
                    if (p.isValidIndex(currentTrack)) {
                        p.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when the two playlists already match.
                p.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, so the service always ends up
            // holding p.
            audioService.setPlaylist(p);
            // Only startPosition is reset here; auto-resume is left as it was, whereas playTrack
            // and onServiceConnected also turn it off.
            audioService.startPosition = 0;
        }
    }
    
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so a new message replaces the old one instead of queuing behind
            // it.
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
     * Settles activeColor and inactiveColor, then tints the player bar. Play, pause, previous,
     * next and the three texts use activeColor. The shuffle and repeat indicators use
     * inactiveColor until their update methods retint them. onCreate calls this with -1 and
     * onToolbarSwatchReady with the vibrant color.
     */
    private void applyColorTheme(int toolbarBackColor) {
        // -1 means no color was given. Because -1 is also opaque white (0xFFFFFFFF), white cannot
        // be passed as an explicit color. Without a toolbar theme, activeColor keeps its previous
        // value, which starts as 0xDFFFFFFF.
        if (toolbarBackColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarBackColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                activeColor = toolbarBackColor;
            }
        }
        else {
            activeColor = toolbarBackColor;
        }
        // The inactive color starts equal to the active one. It is replaced by the theme's
        // disabled color when a toolbar theme exists.
        inactiveColor = activeColor;
        
        // Use the toolbar theme's color for rendering inactive items, if the toolbar theme is set
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // getDisabledIconColor receives activeColor, so the active color has to be settled
            // before this line.
            inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }
    
    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone radio for ringtones only. Each failure shows a long toast and
     * stops. On success the work goes to SetRingtoneService, which reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            
            // External storage is mounted
            if (playlist != null) {
                
                // We have a Playlist
                AudioItem item = null;
                // An invalid index leaves item null, which ends in the could-not-get-item toast
                // below rather than an exception.
                if (playlist.isValidIndex(trackPosition)) {
                    
                    // Selected track is a valid track
                    item = playlist.getItem(trackPosition);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // Live streams are refused with a long toast; soundType supplies the name of the
                // sound kind in its text.
                if (item.type.isLiveStream()) {
                    // soundType here is always one of the three RingtoneManager types, so
                    // getSoundTypeName does not throw.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed on devices without telephony; only the
                // ringtone needs it.
                if (!hasPhoneCapability() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the view up once and caches it. Unlike seekBar and trackTitleView, this cached view is
     * kept across onStop.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Starts one row. The index becomes current in our playlist. If the adapter has an item there
     * and the service is known, the service gets our playlist and a PLAY intent carrying the
     * index. Without audioService nothing is sent, so a tap before the first bind only moves the
     * current index.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            // Set even when no adapter item is found or the service is missing.
            playlist.setCurrentIndex(trackPosition);
        }
        // The adapter must already exist; whether an item exists at trackPosition decides whether
        // anything is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            
            // Got the adapter
            item = (AudioItem) adapter.getItem(trackPosition);
        }
        if ((item != null) && (audioService != null)) {
            
            // Got the item at the specified index of the adapter
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // serviceBound can be false while audioService is set, after onServiceDisconnected.
            // The PLAY intent then also serves as the bind intent, and the controls are updated in
            // onServiceConnected.
            if (!serviceBound) {
                // bindRequested keeps onStart from binding a second time while this bind is still
                // pending.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }
    
    /**
     * This is the only place that fills currentTimeView, so blinkTimer's runnable and stopBlinking
     * do nothing until a time text has been set once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsSound. Example:
     * TYPE_ALARM gives the alarm_sound string, and any other number throws.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }

            default:
                // Only the ringtone, notification and alarm types used in this class are valid.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }
    
    /**
     * statusText is stored even when the view is missing. updatePlayerControls and the broadcast
     * handlers therefore compare against the last title asked for, and onSaveInstanceState keeps
     * it across recreation.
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
     * Asks Audio606576_PlaylistManager to rebuild the playlist from the track resources with
     * automatic expansion and to save the result. PlaylistManagerReceiver handles the
     * PLAYLIST_EXPANDED broadcast, and an ERROR broadcast with status ERROR_EXPANDING stops the
     * spinner. Called by the refresh action, by onRestart and after a failed load.
     */
    private void expandPlaylist() {
        // The playlist is handed over through setCurrentPlaylist, not the intent, so it must be
        // set before startService. The path and resource arrays must match the ones used in
        // onCreate.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606576_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must equal the path used when building the playlist in onCreate.
        expander.path = "Audio606576/playlist_1045840_715513_606576";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The modes come from the stored preferences, so the rebuilt playlist starts with the
        // user's shuffle and repeat choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio606576_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606576_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606576_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606576_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606576_track_types);
        // Same file name as in loadPlaylist, savePlaylistToService and the load intent used for
        // download-and-play.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606576_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expansion operation
        startService(intent);
        // The spinner stops on the PLAYLIST_EXPANDED broadcast or on an ERROR_EXPANDING status.
        showRefreshProgress();
    }
    
    /**
     * Shows the current playlist in the list, restarts the cache sync, scrolls to the saved row,
     * and handles pending autoplay once both playlist and service exist. Called from onCreate for
     * static playlists and after each load or expansion. With recyclerView null it returns before
     * doing anything.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606576));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every refresh restarts the sync, so each new Playlist instance has its cache states
        // checked against the files on disk.
        syncCache();

        // Restore the saved list scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The position comes from this activity's preferences, written by savePlaylistState; the
        // default is 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Example: a stored listIndex of 12 scrolls so that row 12 is shown; with nothing
                // stored, the list starts at row 0.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or is paused on a different
                // playlist. A playing service, or one paused on this same playlist, is left alone
                // so it can be resumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when nothing was started, so it can never
                // fire a second time.
                autoPlayTrack = -1;
            }
            else {
                // No autoplay is pending, so returning here changes nothing; autoPlayPending is
                // already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the first refresh with a service present ends
            // autoplay for good. Without the service, both autoplay fields wait for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }
    
    /**
     * One named preferences file holds the shuffle and repeat modes. The list position and player
     * state go to getPreferences instead, which is keyed to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        
        // Get private preferences
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the stored repeat mode from the app preferences. The playlist, then the service, then
     * OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            // The stored string must be a RepeatMode constant name; valueOf throws on anything
            // else. OFF is the default when the key is absent.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                
                // We have a current playlist, so get the repeat mode from it
                return playlist.repeatMode;
            }
            if (audioService != null) {
                
                // Get the repeat mode from AudioService
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.ShuffleMode playlistMode = null;
        if (settings != null) {
            // The stored string must be a ShuffleMode constant name; SEQUENTIAL is the default
            // when the key is absent.
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                
                // We have a current playlist, so get the shuffle mode from it
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                
                // Get the shuffle mode from AudioService
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    
    /**
     * Writes the first fully visible row, the playback state and the current track to this
     * activity's own preferences. onPause calls it every time, and the refresh action calls it
     * just before expanding. Nothing is written while layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            // Remember the current list scroll position
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list. It is stored as 0 so refreshList scrolls to the top.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor settings = prefs.edit();
                if (settings != null) {
                    // listIndex is the row refreshList scrolls back to after the list is rebuilt.
                    settings.putInt("listIndex", firstItem);
                    
                    // Save the playlist state
                    if (playlist != null) {
                        settings.putString("playerState", playlist.playbackState.name());
                        // currentTrack can be -1 when the playlist has no current track;
                        // playerState is stored by enum name.
                        settings.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    settings.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds the same logical playlist as ours, whatever its playback state;
     * isSamePlaylist decides what counts as the same. Seeking, Previous and Next, the row pause,
     * stop and reset actions, and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean canWriteSettings() {
        // From API 23, WRITE_SETTINGS is a separate per-app grant. Before that it is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
    private boolean hasPhoneCapability() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable. Only an explicit PHONE_TYPE_NONE
        // hides and blocks the ringtone option.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /**
     * Called from expandPlaylist, from onCreate while the manager is still expanding, and from
     * onCreateOptionsMenu when progressActive was left set.
     */
    private void showRefreshProgress() {
        // If the menu does not exist yet, progressActive defers the start to onCreateOptionsMenu.
        if (refreshItem != null) {
            
            // The refresh action has already been added to the Action Bar - start the refresh progress
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else {
            
            // The refresh action has not yet been added to the Action Bar - remember that we should start the refresh progress when it is added
            progressActive = true;
        }
    }
    
    /**
     * Clears progressActive even when there is no refreshItem, so a spinner asked for before the
     * menu existed is not started later. Called when an expansion ends or fails, and from onStop.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }
    
    /**
     * Brings the player bar in line with the service. If the service holds this playlist, it
     * enables the seek bar, fills the times and title once the service is prepared, and installs
     * the seek listener. Otherwise it resets everything to 0:00 and the no-track text and redraws
     * the rows. Called from onStart, after binds and loads, on Playing broadcasts and from
     * playTrack.
     */
    private void updatePlayerControls() {
        // Looked up on every call, because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            
            // Enable player controls if we're playing this playlist
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, only the progress is set to 0; the time texts,
                // the title and the maximum keep their earlier values.
                if (audioService.isPrepared()) {
                    // Max and progress are both in milliseconds, the units of getDuration and
                    // getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title is shown yet or the no-track
                    // text is showing. A message or blank title set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackLength = audioService.getDuration();
                    // getDuration gives milliseconds for TimeFormatter to format; -1 means no
                    // duration is known and shows as 0:00.
                    setTotalTimeText((trackLength != -1)? TimeFormatter.format(trackLength): "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress polling.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces any earlier one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                // The service seeks only while it still plays this playlist, but
                                // the time text follows the thumb either way. progress is in
                                // milliseconds because the maximum was set from getDuration.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow isPlaying, so a prepared but paused service shows Play here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                
                // Reset player controls so that they look as if audio were sitting at the beginning and are unable to be pressed
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                // Reset the highlighted list row to none
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws every row so that no track stays highlighted.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        if (cacheTask != null) {
            // cancel(true) flags the old task, whose loops check isCancelled on every row. A
            // cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
            // task can redraw the list.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }
    
    /**
     * Hands the current playlist to Audio606576_PlaylistManager with a SAVE intent for
     * Audio606576_playlist.json. Called after each load, and from onStop for dynamic playlists
     * unless the manager is already saving or expanding.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.action.SAVE", null, this, Audio606576_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606576_playlist.json");
        // The playlist is handed over before the service starts, because the intent carries only
        // the file name.
        Audio606576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void stopBlinking() {
        // Does nothing before the time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /** The track info has been retrieved, so nothing is pending any more. */
    void hideProgressBar() {
        infoTask = null;
        // pendingItem is cleared here so onSaveInstanceState no longer saves it, and a recreated
        // activity does not fetch the info again.
        pendingItem = null;
    }
    
    /** The info of the next track-info dialog starts at its top. */
    void refreshTrackList() {
        infoScrollY = 0;
    }
    
    /** Fills the Track Info dialog's views from the info fields. */
    void updateRefreshItem() {
        // Nothing happens until onCreateDialog has inflated dialog 2's content into
        // infoDialogView.
        if (infoDialogView != null) {
            // Each section (heading, divider line, text) is visible only when its text is
            // non-empty.
            TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the track_has_no_title text instead of hiding the section,
                // unlike every other field.
                titleView.setText((trackTitle != null) && (trackTitle.length() > 0)? trackTitle: getString(R.string.track_has_no_title));
            }
            View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
            View artistLine = infoDialogView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)infoDialogView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description all follow this show-or-hide rule.
            // handleStreamInfo always blanks artist, album and year, so dialogs it fills never
            // show those three sections.
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View albumHeading = infoDialogView.findViewById(R.id.album_heading);
            View albumLine = infoDialogView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)infoDialogView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View yearHeading = infoDialogView.findViewById(R.id.year_heading);
            View yearLine = infoDialogView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)infoDialogView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
            View descriptionLine = infoDialogView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)infoDialogView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The stored scroll offset is applied only when a description is shown, since
                    // the ScrollView is looked up in this branch alone.
                    final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the text is laid out.
                        // infoScrollY comes from the saved state, or 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                
                                // Restore the scroll position of the description
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Header rows arrive with a negative index and are ignored. For a track row, playTrack also
     * makes the row current in the playlist, even when the service has not bound yet and nothing
     * can be played.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        
        // trackIndex less than 0 indicates this is a header view and not an actual track row, so we don't need to do anything
        if (trackIndex < 0) {
            return;
        }
        
        // One of the rows in the list was selected
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id is the action, matching the cases in onContextItemSelected. An invalid index or a
     * missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track Info (group 6) is offered only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries, only without Track Info and
                // with the generic menu title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio; the other sound types do not.
            if (ringtoneEnabled && hasPhoneCapability()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606576_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; every code, including 50, is
        // passed on to super afterwards.
        if (requestCode == 50) {
            // The grant is judged by re-checking canWriteSettings, not by resultCode. On success
            // the request goes back through setSoundWithPermission, because the storage permission
            // may still have to be requested.
            if (canWriteSettings()) {
                
                // This permission request was granted
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    
                    // A previous attempt to set the selected item was aborted because WRITE_SETTINGS permission had not yet been granted
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else {
                
                // This permission request was denied
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player bar. Play, Pause and Stop go to AudioService as intents. Previous and
     * Next do the same while the service plays this playlist and otherwise only move our
     * playlist's selection. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            
            // OnClick was called for a View
            int viewId = view.getId();
            if (viewId == R.id.play) {
                
                // Play button was tapped
                if (audioService != null) {
                    // Play always hands our playlist to the service first, so tapping it takes
                    // over from any other playlist the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex(): 0));
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                
                // Pause button was tapped
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                
                // Stop button was tapped
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                
                // Jump to previous track
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist being true means audioService is non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // When this playlist is not playing, Previous and Next only move the selection
                    // and redraw the list.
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
            else if (viewId == R.id.next) {
                
                // Jump to next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            else if (viewId == R.id.indicator_shuffle) {
                
                // Shuffle mode indicator was tapped, toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    
                    // Turn on shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    
                    // Turn off shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                
                // Repeat indicator was tapped, toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case OFF: {
                        
                        // Change to repeat single track mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        
                        // Change to repeat all tracks mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        
                        // Turn repeat mode off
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
        // The item id carries the track index and the group id carries the action: 1–3 set a
        // sound, 4 share, 6 track info, 11 download then play, 12 download, 13 cancel download, 14
        // and 15 play, 16 pause, 17 stop, 18 reset position, 19 delete the cached file.
        int trackPosition = item.getItemId();
        // -1 means no track row, so the item is passed on.
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                
                // Set as ringtone
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is checked first; the storage permission check follows in
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                // true is returned even when the option is disabled, so the selection is consumed
                // either way and never reaches super.
                return true;
            }

            case 2: {
                
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                return true;
            }

            case 3: {
                
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                return true;
            }

            case 4: {
                
                // Share
                if (shareEnabled) {
                    String text = null;
                    if (playlist != null) {
                        // The index comes from onCreateContextMenu, which adds these entries only
                        // for a valid index into playlist.
                        AudioItem item2 = playlist.getItem(trackPosition);
                        if (item2 != null) {
                            text = buildTrackLabel(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // Groups 14 and 15 both play the row exactly as a tap on it does.
            case 14:
            case 15: {
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 6: {
                
                // Show the track info of the selected track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // pendingItem has to be set before showDialog(3), because onPrepareDialog
                        // reads it to start the lookup. onSaveInstanceState also stores it, so a
                        // recreated activity starts the lookup again.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 16: {
                
                // Pause or resume the current track
                if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackPosition)) {
                    // Acts only on the row of the track the service is playing from this playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                
                // Stop the current track
                if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackPosition)) {
                    // Acts only on the row of the track the service is playing from this playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: {
                boolean itemReset = false;
                
                // Reset the playback position of the track
                if ((audioService != null) && (playlist != null)) {
                    // For the current track the service also seeks to 0. For any other track only
                    // the cached position is reset, which needs the cache service. The list
                    // redraws only if something was reset.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackPosition)) {

                        // This is the current track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The stored playback position is keyed by the row's URI in our
                            // playlist.
                            cacheService.setPlaybackPosition(playlist.getUri(trackPosition), 0);
                        }
                        itemReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(trackPosition), 0);
                        itemReset = true;
                    }
                    if (itemReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    // Only cacheable tracks that are not live streams are downloaded; any other
                    // row still returns true with no effect.
                    if ((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                        
                        // Have the service download the requested file
                        if (cacheService != null) {
                            cacheService.download(item2.uri);
                        }
                        else {
                            // Without a bound cache service the request goes through an intent
                            // instead; AUTOPLAY false means download only.
                            Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if (item2 != null) {

                        // Have the service delete the requested file
                        if (cacheService != null) {
                            // Deleting checks neither isCacheable nor live streams, unlike the two
                            // download actions.
                            cacheService.delete(item2.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent path here.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                return true;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if ((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                        
                        // Download the requested file and play it when the download has completed
                        int pendingIntentKey = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String title = item2.title;
                        // Unlike playTrack, this PLAY intent does not need audioService. It
                        // carries the track index, the playlist id and the manager's action prefix
                        // instead of a Playlist object, and is wrapped in a PendingIntent that
                        // goes with the download request.
                        Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606576_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            
                            // Pass the track title
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                        }
                        
                        // Add an Intent that allows the service to load the saved playlist
                        Intent loadIntent = Audio606576_PlaylistManager.createLoadIntent(this, "Audio606576_playlist.json");
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play and load PendingIntents get separate request codes from
                        // RequestCodes.next(). PendingIntents that differ only in extras would
                        // otherwise match.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentKey, playIntent, 0);
                        // If the PendingIntent cannot be created, an error is shown and the
                        // analytics calls are skipped.
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                
                                // Attempt to play the track after it is successfully downloaded
                                cacheService.download(item2.uri, false, true, autoPlayIntent);
                            }
                            else {
                                
                                // Have the service download the requested file
                                Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Builds the UI and decides where the playlist comes from. A static playlist is built from
     * resources at once; a dynamic one is loaded by the PlaylistManager and arrives later by
     * broadcast. Saved state restores the track-info fields and the refresh flags, while services
     * and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart and onStop register and unregister all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606576_activity_title);

        // Inflate the player control area
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids of the inflated layout, so the findViewById calls below can find
            // the controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and Pause are cached in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler: this line and several methods later use
        // recyclerView without checking it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the name resource has not been resolved yet.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean isPendingItem = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; the keys must match exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isPendingItem = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; updatePlayerControls later replaces it only if
            // it is the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh launch, so after recreation the requested track is not started
            // a second time.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification autoplays the first track. A
        // restored instance (rotation or process restore) or a notification tap leaves the
        // service's playback as it is.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        // If the PlaylistManager is already loading, no second load starts and the playlist
        // arrives through the PLAYLIST_LOADED broadcast. The refresh flags are recomputed only on
        // a fresh launch, because a restored instance already read them from the bundle.
        if (!Audio606576_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides, from the track type and file arrays, whether the
            // PlaylistManager has to build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio606576_track_types, R.array.Audio606576_track_files);
            if (playlistExpandable) {

                // Load the saved playlist file, which is expanded again if it is more than 24 hours old
                needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While the Track Info dialog is
                // shown, or its retrieval is pending, a max age of 0 is passed instead.
                long maxAge = ((showingTrackInfo || isPendingItem)? 0: 86400000);
                // The playlist arrives later through PlaylistManagerReceiver; until then playlist
                // is null and no adapter is set on the list.
                loadPlaylist(maxAge);
            }
            else {
                
                // Create the playlist using the playlist values in our resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio606576/playlist_1045840_715513_606576";
                expander = expander.fromResources(this, R.array.Audio606576_track_files, R.array.Audio606576_track_titles, R.array.Audio606576_track_descriptions, R.array.Audio606576_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A static playlist exists before any bind, so onServiceConnected can sync it with
                // the service and start autoplay as soon as it connects.
                playlist = expander.build();

                // Populate the list on creation
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio606576_track_types, R.array.Audio606576_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager is only loading, no spinner is shown, and the PLAYLIST_LOADED
            // broadcast supplies the playlist.
            if (Audio606576_PlaylistManager.isExpanding(this)) {
                
                // Show the progress indicator while the playlist is being expanded
                showRefreshProgress();
            }
        }
        
        // Set the volume control stream type to "music"
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdManager fills contentAdLayout here, and onDelayedAdLoad repeats the same call.
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Get the rotation of this activity
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set color theme
        int toolbarBackColor = -1;
        // -1 asks applyColorTheme to take the color from the toolbar theme.
        applyColorTheme(toolbarBackColor);
    }
    
    /**
     * Builds dialog 2, the Track Info dialog, and dialog 3, the Getting Track Info progress
     * dialog. The Activity calls this once per id until removeDialog discards the instance. Dialog
     * 2's content view is kept in infoDialogView for updateRefreshItem and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                
                // Create the content view of the Track Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                // Now create and build the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the button and a cancel clear showingTrackInfo, so a recreated
                        // activity does not treat the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                
                // Create the progress dialog to display while retrieving track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. removeDialog makes the next
                        // showDialog(3) build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Inflates the menu and keeps or removes the share and refresh actions. A spinner requested
     * before the menu existed is started here through progressActive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareOnActionBar chooses between an always-shown share icon and removing the entry
        // altogether.
        if (shareOnActionBar) {
            
            // The Share action should be added to the Action Bar, if present
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the action is needed. Otherwise it is null, and
        // hideRefreshProgress only clears the flag.
        if (needRefresh) {
            
            // The Refresh action is needed
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                
                // Start the refresh progress
                showRefreshProgress();
            }
        }
        else {
            
            // The Refresh action is not needed, get rid of it
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a running track info retrieval so it does not finish for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // onSaveInstanceState has already run before onDestroy, so a pending item saved for
        // recreation is kept despite this clearing.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the options menu, and handled decides whether super also sees the item. The shuffle
     * entries leave handled false, so super is asked about them after the mode has already
     * changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (itemId) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh: {
                savePlaylistState();
                // The scroll position is saved before expanding, so refreshList can restore
                // it afterwards.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String shareText = "";
                // With an active player, the share text is the now-playing text plus the item's
                // shareable URI. Otherwise it is the label of the playlist's current track. If
                // both give nothing, the app name is used.
                if ((audioService != null) && audioService.isPrepared()) {
                    
                    // The player is active
                    String title = audioService.getNowPlayingText();
                    // The no-track text counts as no title, so it is never shared as what is
                    // playing.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // hasShareableUri decides whether the URI is appended, as in buildTrackLabel.
                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    
                    // The player is not active
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                // Example: a prepared service with no title and no shareable URI leaves shareText
                // empty, so the app name is shared instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                
                // Turn off repeat mode
                if (playlist != null) {
                    // The repeat entries act only with a playlist present; without one handled
                    // stays false and super gets the item.
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                
                // Turn on repeat single track mode
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                
                // Turn on repeat all tracks mode
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
                // Stop from the menu sends the STOP intent whichever playlist the service holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Save the last viewed list scroll position and the current player state
        savePlaylistState();
        configChanging = false;
    }
    
    /**
     * Runs on every showDialog. For dialog 2 it fills the views from the track fields. For dialog
     * 3 it starts the lookup for pendingItem: MetadataTask for live streams, AssetInfoTask for
     * files in the assets, and RemoteInfoTask for anything else, each reporting through a listener
     * bound to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                
                // Fill in the Track Info dialog, only while showingTrackInfo is set
                if (showingTrackInfo) {
                    updateRefreshItem();
                }
                break;
            }

            case 3: {
                
                // Start retrieval of track metadata, if a request is pending
                final AudioItem item = pendingItem;
                // pendingItem is restored from the bundle after a rotation, so preparing dialog 3
                // again restarts retrieval for it.
                if (item != null) {
                    // isLiveStream picks between the stream metadata download and the two file
                    // lookups below.
                    if (item.type.isLiveStream()) {
                        // Live-stream metadata is fetched only when the URI differs from
                        // lastBadHtml. Otherwise the info dialog opens at once with no stream
                        // details.
                        if (isNewHtml(item.uri)) {
                            
                            // Start a task and download the stream metadata
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new Audio606576DownloadListener(this, item));
                            // infoTask is kept so that cancelling dialog 3, or onDestroy, can
                            // cancel this task.
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            // handleStreamInfo recognises StreamInfo.empty() by reference and
                            // shows only the item's title and description, with no shoutcast
                            // block.
                            handleStreamInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        
                        // Track is not a live stream - retrieve the track metadata
                        pendingItem = item;
                        TrackInfoListener taskCallback = new Audio606576TrackInfoListener(this, item);
                        // isAsset chooses between opening the file from the app's assets and
                        // giving its URI to RemoteInfoTask.
                        if (item.isAsset()) {
                            
                            // Audio file is in the assets
                            AssetInfoTask assetTaskImpl = new AssetInfoTask(taskCallback);
                            infoTask = assetTaskImpl;
                            try {
                                String filePath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // An empty or null folder means the file sits at the assets root.
                                // Otherwise the path becomes folder + "/" + uri, for example "x"
                                // and "a.mp3" give "x/a.mp3".
                                if ((folder == null) || "".equals(folder)) {
                                    
                                    // The files are stored in the root of the assets folder
                                }
                                else {
                                    filePath = folder + "/" + filePath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below then shows the dialog without
                                // metadata.
                                assetTaskImpl.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                // On failure the task and pending item are dropped, and the info
                                // dialog is still shown with empty info, so the progress dialog
                                // does not stay open.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted, so the Track Info dialog opens after this
                                    // preparation of dialog 3 has returned.
                                    handler.post(new Audio606576ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            
                            // Audio file is at a remote location
                            RemoteInfoTask remoteTaskImpl = new RemoteInfoTask(taskCallback);
                            infoTask = remoteTaskImpl;
                            remoteTaskImpl.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to fetch, a restored progress dialog is closed on the next pass
                    // of the message loop, with a toast that no info could be got.
                    handler.post(new Audio606576ErrorTask(this));
                }
                break;
            }

            default:
                break;
        }
    }
    
    /**
     * Each time the menu is prepared, checks the shuffle and repeat submenu entries that match the
     * stored modes. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Check the shuffle submenu item matching the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem selectedShuffleMenuItem = shuffleMenu.findItem(shuffleMenuItemId);
                if (selectedShuffleMenuItem != null) {
                    selectedShuffleMenuItem.setChecked(true);
                }
            }
        }

        // Check the repeat submenu item matching the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }
                MenuItem selectedRepeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
                if (selectedRepeatMenuItem != null) {
                    selectedRepeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes a storage request sent by setSoundWithPermission. Codes 1 to 3 map to ringtone,
     * notification and alarm, and each uses the pendingTrackPosition saved before asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array (an interrupted request) is treated as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackPosition is still set here, because the request path in
                    // setSoundWithPermission leaves it for this callback.
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result: granted, denied, or an unknown code.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only dynamic playlists refresh on restart. Status EXPANDED expands again, SAVED reloads
        // with the 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            
            // Expand or reload the dynamic playlist depending on its status
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio606576_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate exactly, including "LastBad7Html".
        if (pendingItem != null) {
            // Written only while a lookup is pending; otherwise onCreate reads null and
            // isPendingItem stays false.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown; onCreate defaults it to 0.
        if (showingTrackInfo && (infoDialogView != null)) {
            
            // Get the current scroll offset of the Track Info dialog
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Paired with onStop. Binds the player and cache services, registers the three local
     * receivers, and calls updatePlayerControls with whatever service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once. Both flags are reset in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            // Bind to the AudioService
            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            // onServiceConnected in playerConnection does the playlist sync and autoplay once this
            // bind completes.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the bindRequested guard with the player bind. cacheConnection
            // restarts the cache sync when it connects.
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per start, then unregistered and set to null in
        // onStop, so registrations stay balanced.
        if (audioServiceReceiver == null) {
            
            // Register to receive audio state change messages from the AudioService
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                // The AudioServiceReceiver was successfully constructed
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            
            // Register to receive success and failure messages from the SetRingtoneService
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                // The SetRingtoneReceiver was successfully constructed
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            
            // Register to receive success and failure messages from the PlaylistManager
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the player controls
        updatePlayerControls();
    }
    
    /**
     * Undoes onStart. It saves a dynamic playlist, cancels the cache sync, unbinds both services,
     * unregisters every receiver, and drops the cached seek bar and title views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            
            // This playlist is dynamic, make sure PlaylistManager saves the current playlist
            if (!Audio606576_PlaylistManager.isSavingOrExpanding(this)) {
                // Skipped while a save is already running.
                savePlaylistToService();
            }
        }
        // The task reads this activity's fields in the background, so it is cancelled when the
        // activity stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            
            // Unbind from the AudioService
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset only together with serviceBound, so it stays true if onStop
            // comes before the bind has completed.
            bindRequested = false;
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

        // Clear references to views
        trackTitleView = null;
        seekBar = null;
        // hideRefreshProgress also clears progressActive, so no spinner is pending when the
        // activity comes back.
        hideRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
        // -1 means no swatch: the background stays, but the control colors are still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A vibrant color of -1 makes applyColorTheme fall back to the toolbar theme's icon color.
        applyColorTheme(vibrantColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // This method is called when the BroadcastReceiver is receiving an Intent broadcast
            String action = intent.getAction();
            if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the PlaylistManager's results. A loaded or expanded playlist replaces ours and is
     * synced with the service, a failed load starts an expansion, and an expansion error stops the
     * spinner. The new Playlist is read from Audio606576_PlaylistManager.getCurrentPlaylist, not
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // This method is called when the BroadcastReceiver is receiving an Intent broadcast
            String action = intent.getAction();
            // In this branch, samePlaylist is computed before playlist is replaced, so it compares
            // the service's playlist with the old one. A service with no playlist counts as the
            // same.
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Find out whether AudioService should be given the loaded playlist
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Remember this Playlist's repeat setting
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                
                // Remember this Playlist's shuffle setting
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get the playlist that PlaylistManager loaded
                Playlist playlistParam = Audio606576_PlaylistManager.getCurrentPlaylist();
                // A null result from getCurrentPlaylist leaves the old playlist and every control
                // as they were.
                if (playlistParam != null) {
                    
                    // The playlist was successfully loaded
                    playlist = playlistParam;
                    // The modes were read before the replacement and are written onto the new
                    // playlist, so the loaded file does not override the stored choice.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synchronize the current track info with AudioService
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the PlaylistManager.
                    savePlaylistToService();
                    // samePlaylist was computed against the old instance, so a service that held
                    // it, or held no playlist, is moved to the new one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls and blinking are refreshed only after a load; the expansion branch
                    // below does not do this.
                    updatePlayerControls();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        
                        // Player is paused, start blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // The playlist was not loaded, so expand it
                expandPlaylist();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                // Find out whether AudioService should be given the expanded playlist
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Remember this Playlist's repeat setting
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                
                // Remember this Playlist's shuffle setting
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get the playlist that PlaylistManager expanded
                Playlist playlistParam = Audio606576_PlaylistManager.getCurrentPlaylist();
                // A null result keeps the old playlist, but the spinner is still stopped below.
                if (playlistParam != null) {
                    
                    // The playlist was successfully expanded
                    playlist = playlistParam;
                    // As for a load, the modes read before the replacement win over the expanded
                    // playlist's own.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synchronize the current track info with AudioService
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606576.PlaylistManager.broadcast.ERROR".equals(action)) {
                
                // PlaylistManager encountered an error
                String playlistStatus = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                // PLAYLIST_SAVED fails the test above and needs no action. Only ERROR reaches
                // here, and a missing STATUS extra does nothing.
                if (playlistStatus != null) {
                    // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING needs action, to
                    // stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            
                            // Unable to expand the playlist
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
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
     * Mirrors AudioService broadcasts in the player bar. State changes set the buttons, seek bar
     * and blinking; position changes move the seek bar; text changes set the title; and an error's
     * message replaces the title. Everything is ignored while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // This method is called when the BroadcastReceiver is receiving an Intent broadcast
            String action = intent.getAction();
            
            // Ignore broadcasts unless AudioService is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // STATE must be a PlaybackState name; valueOf throws for anything else, including
                // null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows the Pause button and resets the time, before any
                    // position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // Only Stopped looks seekBar up when it is null; the other states use the
                        // cached field and skip it when it is null.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping blanks the title unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlayerControls refreshes the duration and title for the track and
                        // starts the progress polling again.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // Blinking starts only on Paused; Preparing, Stopped and Playing stop
                            // it.
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                
                // Update the play progress indicator
                if (seekBar != null) {

                    // Get the current play position
                    int currentPosition = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                
                    // Update the seekbar
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
                // The player is updating the current program text
                String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track text. When the service is stopped and a title is
                // shown, the title is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    
                    // The player is stopped, so clear the title
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action) && "com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                
                // Service encountered an error and included an appropriate error message
                String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                // TRACK_CHANGED fails the test above and needs no action. For ERROR, a null
                // message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries with the files on disk and with the player state, on a
     * background thread. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        Audio606576 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            // Check whether the playlist has been loaded and the AudioCacheService is bound
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Reached only when both the playlist and the cache service exist; otherwise the
                // result is false.
                boolean cachingAllowed = NetworkState.isCachingAllowed();
                // This and the caching check above are read once per run, so a change in network
                // state is seen on the next sync.
                boolean downloadingAllowed = NetworkState.isDownloadingAllowed();
                if (activity.audioService != null) {

                    // Get a reference to the current track, if any
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding.
                    AudioItem currentItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // With another playlist in the service, currentItem above is AudioItem.empty()
                    // and isPlaying is false, so no row gets a play state in this pass.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            // Check whether the current item is the current track
                            boolean sameItem = item.matches(currentItem);

                            // Check whether the audio cache service knows anything about this playlist item
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // An available entry loses that flag if caching is now disallowed
                                // or its file is gone. A DOWNLOADED entry without the flag becomes
                                // available if its file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {

                                    // Make sure the file is still in the cache
                                    if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Clearing the cached flag marks cacheChanged, so
                                        // onPostExecute redraws the list when the task finishes.
                                        activity.cacheService.setCached(fromUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // The track has been downloaded, check whether the file is in the cache
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed and the
                                // track is cacheable and not a live stream. An entry left in
                                // PLAYING or STREAMING that is no longer the current track goes to
                                // STOPPED.
                                if (downloadingAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Download queued files that are not live streams
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Queued downloads are resumed from here, so they start
                                        // again whenever the list is synced while downloading is
                                        // allowed.
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlaying || !sameItem)) {

                                    // No longer playing, update the cache state
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Set the playing state of the current track
                            if (isPlaying && sameItem) {
                                // Example: the service streams row 3 of this playlist, so row 3
                                // becomes STREAMING here. Row 5, left in PLAYING by an earlier
                                // track, was already set to STOPPED above because it is not the
                                // current item.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(fromUri, playState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only availability is reconciled; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uriString, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uriString, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an entry was changed; the continue statements
                                // above skip entries that were already correct.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, where notifying the adapter is allowed.
            Boolean cacheChanged = (Boolean)result;
            // The list redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
