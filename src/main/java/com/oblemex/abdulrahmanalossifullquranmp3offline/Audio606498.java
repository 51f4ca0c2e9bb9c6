/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads going through a bound AudioCacheService. The playlist comes from
 * one of two paths. It is either built at once from resource arrays, or loaded or expanded by the
 * Audio606498_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so most methods must tolerate a null
 * audioService or audioCacheService. Track info dialogs, ringtone permission flows and the shuffle
 * and repeat modes keep their state in fields, in the saved instance state and in shared
 * preferences, so that the state survives recreation.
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
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's item click and
 * context menu listener. Row taps therefore reach onItemClick, and long presses reach
 * onCreateContextMenu, and the selected menu entry is handled in onContextItemSelected.
 */
public class Audio606498 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned in onCreate. Many later methods call trackList.getAdapter() without a null check,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. Share actions pass it to
     * AppUtils.getAppName to build the fallback text when no track label is available.
     */
    int sourceIndex = -1;
    /**
     * Together with pendingItemIndex, this carries a ringtone, notification or alarm request
     * across the confirmation dialogs, the system settings screen and the permission result. -1
     * means nothing is pending, and every outcome path resets both fields to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Set by playerConnection.onServiceConnected from the service binder and cleared in onDestroy.
     * It is null before binding completes, so every use checks it, except the prev and next paths,
     * which first pass isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Replaced as a whole on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts. onServiceConnected
     * may also swap it for the service's own instance when isSamePlaylist matches, so both sides
     * then share one object.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBindRequested is set before bindService and serviceBound is set when the connection
     * arrives. Together they stop onStart from binding a second time while a bind is still in
     * flight. onStop clears both only once the bind has completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again on every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from the launch intent's "AutoPlayTrack" extra only on a fresh start, so a rotation
     * does not restart the track. It is consumed once, by whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Looked up again on each refreshPlayerUi and nulled in onStop. The position broadcast and
     * progressUpdater only update it while it is non-null.
     */
    private SeekBar seekBar;

    /**
     * True while the track info dialog is on screen. It is saved so that onPrepareDialog refills
     * the dialog after recreation, and it is cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These cached strings are what refreshTrackInfoViews renders. They are saved and restored
     * individually, so a recreated dialog shows the same content without fetching it again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is in progress: it is
     * saved as a parcelable, and on restore it marks the track info as active so that the fetch is
     * restarted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The background task currently retrieving track info. It is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because a MetadataTask error callback writes it. isNewHtml compares a stream
     * address against it, so a stream that last failed is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Held so that the progress action view can be expanded and collapsed. It is null when the
     * menu has not been built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu starts the spinner when this is set, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    private boolean playlistExpandable;

    /**
     * Asks for playback from track 0 once the service connects. It is only set for a fresh launch
     * that did not come from a notification, and it is cleared after the first attempt.
     */
    private boolean startPlaybackOnConnect;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * The text last passed to setTrackTitle. It is saved and restored, and it is compared against
     * the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * One Toast is reused, so quickly toggling modes replaces the message instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until cacheConnection connects. Context menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playlistCallback;
    /**
     * The running cache reconciliation. syncCache cancels the previous task before it starts a new
     * one, and onStop cancels it too.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Replaced by applyToolbarColor during onCreate and again whenever a toolbar swatch arrives.
     * The indicator methods tint with these two values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * These flags gate which context menu entries are added and whether their handlers act. The
     * share icon flag decides whether the share action shows as an icon or is removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;

    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity on the main thread, so any runnable posted to it runs
     * there. showTrackInfo relies on this when it is called from task callbacks.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while blinking.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible starting false, the first tick hides the time and the next one
            // shows it again. stopBlinking forces the view back to visible so it is never left
            // hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ids for the legacy managed dialog API. showDialog creates each dialog once through
     * onCreateDialog and refreshes it in onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The request code for the write-settings screen, which onActivityResult matches.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * The three storage request codes are stored in pendingPermissionCode and switched on in
     * requestStorageForRingtone and onRequestPermissionsResult, so each code must stay distinct
     * and map to exactly one RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    private static boolean isFirstRun = true;

    /**
     * Taken from the default display in onCreate. It stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ReachabilityChecker sNavigationHelper = new AndromoActivity.ReachabilityChecker();

    /**
     * The order of steps matters. Views are bound first, then saved state is restored, then the
     * launch intent is read, and only then is the playlist created or requested, because both the
     * playlist path and the autoplay decision depend on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for registering and unregistering all three receivers. Only broadcasts sent through
        // the same local manager reach them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606498_activity_title);

        // Bind the music controls
        final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub. Passing -1, which is View.NO_ID, as the
        // inflated id lets the inflated layout keep its own id, so R.id.music_controls can still
        // be looked up later, for example in onToolbarSwatchReady.
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(-1);
            final View musicControlsInflatedView = musicControlsView.inflate();
            if (musicControlsInflatedView == null) {
                // Don't show the music controls
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Bind the play controls
        if (playButton == null) {
            // Looked up only when not yet cached. updatePlayPauseButtons performs the same lazy
            // lookup, so either one may populate the field first.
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

        // All transport and indicator buttons share this activity as their listener, and onClick
        // dispatches on the view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the view showing the list of items
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the list's size, so the RecyclerView can skip relayout when the
        // adapter reports changes.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Computed only once, when no value has been set yet.
        if (sourceIndex == -1) {
            sourceIndex = AppUtils.getAppNameResId(this);
        }

        // Becomes true when a track info dialog is showing or a fetch was pending before
        // recreation. It then forces a zero max age for the playlist load instead of one day.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // Recreate the info dialog if necessary.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;

            // Restore the last bad HTML address.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the item, if any, whose info was being retrieved before the
            // device rotated.
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A restored pending item means onPrepareDialog will restart the fetch for it when the
            // progress dialog is shown again.
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }

            // Get the last track info that was displayed, if any.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            // Defaults to 0, so a dialog saved without a scroll view opens at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the track title that was displayed, if any.
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved title keeps the player bar text across rotation before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the action state.
            refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            // Restored so that the menu built after recreation still shows the refresh action and
            // resumes the spinner if one was running.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an explicitly requested track number from the calling
        // activity and whether it was launched from a notification
        final Intent launcherIntent = getIntent();
        boolean cameFromNotification = false;
        // A missing intent leaves autoPlayTrackIndex at -1 and treats the launch as not coming
        // from a notification.
        if (launcherIntent != null) {
            // Read only when there is no saved state. Example: after a rotation the extra is still
            // on the intent, but -1 is used, so the track is not restarted.
            autoPlayTrackIndex = (savedInstanceState == null) ? launcherIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            cameFromNotification = launcherIntent.getBooleanExtra("fromNotification", false);
        }
        // Start playback on connect only for a fresh launch that did not
        // come from a notification.
        startPlaybackOnConnect = savedInstanceState == null && !cameFromNotification;

        // Initialize the playlist
        if (!Audio606498_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides between the two playlist paths. Expandable playlists go through the manager
            // service and disk cache, and the others are built right here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio606498_track_types, R.array.Audio606498_track_files);
            if (playlistExpandable) {
                // Only expandable playlists get a refresh menu action.
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, or one day. When a track info dialog or
                // fetch is being restored, 0 is passed instead.
                final long maxAge = (!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else {
                // The non-expandable path builds the playlist synchronously, so the adapter can be
                // filled before the service is bound. Autoplay then waits for onServiceConnected.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the path in expandPlaylist; asset lookups for track info prepend
                // it.
                expander.path = "Audio606498/playlist_1045840_715513_606498";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio606498_track_files,
                        R.array.Audio606498_track_titles,
                        R.array.Audio606498_track_descriptions,
                        R.array.Audio606498_track_types);

                // The stored shuffle and repeat modes are applied at build time, so the first list
                // shown already reflects the user's last choice.
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // refreshPlaylistAdapter also starts a cache sync and restores the saved scroll
                // position.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, and its result will come back as a
            // broadcast. Only a fresh start recomputes the flags, because a restored instance
            // already has them from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio606498_track_types, R.array.Audio606498_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expanding, the spinner is requested now. If the menu does not exist yet,
            // startRefreshAnimation just records the request.
            if (Audio606498_PlaylistManager.isExpanding(this)) {
                // Start the refresh progress.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call later into the same layout.
        AdManager.loadContentAd(this, layout);

        // Record the initial rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Null is tolerated here, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's icon color instead of a swatch accent. onToolbarSwatchReady calls
        // this again once a swatch is known.
        applyToolbarColor(-1);
    }

    /**
     * Builds share text from an item as "title (artist, album, year)" with only the non-empty
     * parts, followed by the item address when hasShareableUri allows it. An item without a title
     * falls back to its address alone. A null item yields the listening_to text wrapped around an
     * empty string.
     */
    private String buildTrackLabel(final AudioItem item) {
        String trackMessage = "";

        if (item != null) {
            final String title = item.title;
            // A title is required for the detailed form. Otherwise the else branch uses the
            // address, and it does so without the shareable check.
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String comment = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasComment = (comment != null && comment.length() > 0);

                // Get artist and album info
                if (hasArtist || hasAlbum || hasComment) {
                    trackMessage = title + " (";
                    if (hasArtist) {
                        trackMessage += artist;
                        if (hasAlbum) {
                            trackMessage += ", " + album;
                        }
                        if (hasComment) {
                            trackMessage += ", " + comment;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackMessage += album;
                            if (hasComment) {
                                trackMessage += ", " + comment;
                            }
                        }
                        else {
                            if (hasComment) {
                                trackMessage += comment;
                            }
                        }
                    }
                    trackMessage += ")";
                }
                else {
                    trackMessage = title;
                }

                // Append the item's address.
                if (item.hasShareableUri()) {
                    // The separating space is added only when text already exists. Example: "T
                    // (Ar)" with a shareable address u becomes "T (Ar) u".
                    if (trackMessage.length() > 0) {
                        trackMessage += " ";
                    }
                    trackMessage += item.uri;
                }
            }
            else {
                final String currentUri = item.uri;
                if (currentUri != null && currentUri.length() > 0) {
                    trackMessage = item.uri;
                }
            }
        }

        // Every path ends up wrapped in the listening_to format string.
        return getString(R.string.listening_to, trackMessage);
    }

    /**
     * Fast path: if storage permission is already granted, the ringtone is set right away and the
     * pending state is cleared. Otherwise a request is made, and onRequestPermissionsResult
     * finishes the job using the pending fields stored here.
     */
    private void requestStorageForRingtone(int requestCode, int itemIndex) {
        // Stored before any dialog appears, because the dialog callbacks and the permission result
        // read these fields rather than the parameters.
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested once the
                // user confirms it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // showConfirmDialog wires this same listener to both the yes and the
                            // no button. Only BUTTON_POSITIVE requests the permission, and any
                            // other button clears the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio606498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside touch also drops the
                            // pending request.
                            public void onCancel(DialogInterface dlgInterface) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns with the pending fields still set, so onRequestPermissionsResult can tell
            // which ringtone type and item were requested.
            return;
        }

        // Maps each request code to its RingtoneManager type. An unknown code does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the immediate path, so a later permission result cannot act on this item a
        // second time.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     * The file name must match the one used by savePlaylist and expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Load the current playlist from disk, or start expanding the
        // playlist if none is available.
        final Intent intent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.LOAD", null, this,
                Audio606498_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606498_playlist.json");
        // The manager receives the max age in milliseconds. Callers pass either one day or 0.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Shows the track info. Can be called off the UI thread; the work is
    // posted to the UI thread.
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared first, before the UI work is posted.
        clearTrackInfoFields();

        // The handler was created on the main thread, so the UI work below runs there even when
        // this method is called from a task callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismiss the "getting track info" dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Lines are joined with the platform line separator, so each stream statistic
                    // starts on its own line in the dialog.
                    final String crlf = System.getProperty("line.separator");

                    // Prepare the title.
                    String trackTitle;
                    String tagInfo = "";
                    // The shared empty StreamInfo is compared by identity and treated like null.
                    // Both cases show only the item title and no stream statistics.
                    if (info != null && info != StreamInfo.empty()) {
                        // Example: a station titled "Radio" whose current song is "S" shows
                        // "Radio", a blank line, then "S". An empty song title leaves just
                        // "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // A status of 0 shows as offline; any other value shows as online.
                        tagInfo = getString(info.status != 0
                                ? R.string.metadata_status_online :
                                R.string.metadata_status_offline
                        );
                        // Appends current and unique listener counts, peak and maximum listeners,
                        // and bitrate, each on its own line, after the online or offline status.
                        tagInfo += crlf
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                crlf
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackInfoTitle = trackTitle;

                    // Initialize additional fields.
                    trackInfoShoutcast = tagInfo;
                    // Streams have no file tags, so the artist, album and year sections are
                    // emptied and hidden by refreshTrackInfoViews.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the saved scroll, so fresh info opens at the top.
                    prepareTrackInfoDisplay();

                    // The flag is set before showDialog, because onPrepareDialog only fills the
                    // views while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    final boolean newHtml = isNewHtml(item.uri);
                }

            });

        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active color. SEQUENTIAL and any other
     * mode reset the standard shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int tintColor = inactiveColor;

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    tintColor = inactiveColor;
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    break;
                }
                case SHUFFLE: {
                    tintColor = activeColor;
                    break;
                }
                default: {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    break;
                }
            }
            // The tint is applied after the switch, so the chosen color replaces any earlier
            // filter on the button.
            shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode and shows an optional toast. Switching to SEQUENTIAL changes only the mode
     * field and leaves the current order untouched.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode mode, final String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder says it differs from the
                // local one. When onServiceConnected has made both fields the same object, this
                // check stops the list from being shuffled twice.
                if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads first. The preference is
        // therefore the source of truth that every later build and menu check follows. commit
        // writes synchronously before returning.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu-driven changes pass null and show no toast, while the indicator button passes a
        // message.
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Chooses the icon and tint for the repeat mode. Example: ONE_TRACK shows the repeat-one icon
     * with the active tint, and OFF shows the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int tintColor = inactiveColor;

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    tintColor = inactiveColor;
                    final Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    break;
                }
                case ONE_TRACK: {
                    tintColor = activeColor;
                    final Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    break;
                }
                case ALL_TRACKS: {
                    final Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );
                    tintColor = activeColor;
                    break;
                }
                default: {
                    final Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    tintColor = inactiveColor;
                    break;
                }
            }
            // This final filter is the one that remains, so ALL_TRACKS ends up with the active
            // tint even though a theme color filter was set in its case.
            repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist. Both copies are set
     * because they may be different objects, and the mode is then persisted under REPEAT_MODE for
     * getRepeatMode.
     */
    private void applyRepeatMode(final Playlist.RepeatMode mode, final String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Builds a yes/no dialog. Both buttons share one click listener, so callers must check the
     * button id. Cancelling through back or an outside touch goes only to onCancel.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onPositive,
                                   final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onPositive)
                .setNegativeButton(R.string.no, onPositive)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the service reports playing and is playing this activity's
     * playlist. Example: while another playlist plays, this screen still shows its play button.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean buttonsAreReversed = isPlaying;

        // The notion of which button is play (or pause), and which is stop,
        // depends on whether the player is playing the current playlist.
        if (buttonsAreReversed) {
            buttonsAreReversed = isPlayingCurrentPlaylist();
        }

        // Lazy lookup, so this works even if called before onCreate cached the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(buttonsAreReversed ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(buttonsAreReversed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null address is never new. Any other address counts as new unless it equals the last
     * failing one. Example: with lastBadHtml still null, every non-null address is new.
     */
    private boolean isNewHtml(final String web_address) {
        return (web_address != null && !web_address.equals(lastBadHtml));
    }

    /**
     * Empty text shows nothing. The single Toast is created on first use and its text is replaced
     * each time afterwards.
     */
    private void showToast(final String toastString) {
        if ((toastString != null) && (toastString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. The
     * screen's result comes back through onActivityResult, which resumes with the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Targets this package's own entry on the settings screen, so the
                                // user can grant modify-system-settings for the app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                // A "no" answer drops the pending request, so the result handler
                                // has nothing to continue.
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlgInterface) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned. From API 23
     * on, the system is asked whether the app may currently write settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the recycler, music controls stub and ad layout ids that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string as the toolbar, used when reporting this screen to analytics.
        return getString(R.string.Audio606498_activity_title);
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
        // Class names of the activities listed as parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parent label.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here. Example: the user grants the setting for a
     * ringtone request on item 4, so requestStorageForRingtone resumes with code 1 and index 4. If
     * the setting is still denied, the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingItemIndex != -1)) {
                    requestStorageForRingtone(pendingPermissionCode, pendingItemIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result, including this one, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One dispatcher for all player bar buttons, keyed on view id. A null view is ignored.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();

            // Play gives the service the local playlist and starts it at the playlist's current
            // index, or at 0 if there is no playlist. Unlike playTrackAt, it does not turn off
            // auto resume or rebind.
            if (viewId == R.id.play) {
                // Start or resume playback.
                if (audioService != null) {
                    // Set the track list and start the player.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    // Player type 0 is sent on play, as in every other play and start intent in
                    // this class.
                    playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    final String eventName = getAnalyticsEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause the player.
                if (audioService != null) {
                    // Pause and stop are both sent as service start intents carrying the service's
                    // own action strings, rather than as direct method calls.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                // Stop the player.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, it changes the track itself.
                // Otherwise only the local current index moves back and the list redraws, and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    // Advance to the previous track.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    // We need to navigate the playlist ourselves.
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter newAdapter = trackList.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // As with prev, but the local advance is tagged MANUAL, which tells the playlist
                // that a user asked for the next track.
                if (isPlayingCurrentPlaylist()) {
                    // Advance to the next track.
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    // We need to navigate the playlist ourselves.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter newAdapter = trackList.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other stored
                // mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Change to shuffle mode
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Change to sequential mode
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Change to repeat one mode
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Change to repeat all mode
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Change to repeat off mode
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the list index, and the group id selects the action. Groups 1–4 and
     * 6 come from onCreateContextMenu, and 11–19 are handled here too. A case that breaks still
     * reaches the final return true, so every known group reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemIndex = item.getItemId();
        // An id of -1 carries no list index, so the item goes straight to the superclass.
        if (itemIndex != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Write-settings access is checked first. If it is missing, the settings
                    // screen is opened and onActivityResult continues with the storage permission.
                    // The method returns true even while the request is still pending.
                    case 1: { // ringtone
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStorageForRingtone(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemIndex);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2: { // notification
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStorageForRingtone(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemIndex);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3: { // alarm
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStorageForRingtone(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemIndex);
                            }
                            return true;
                        }
                        break;
                    }
                    // Shares the selected row's label, falling back to the app name. When there is
                    // no item or no playlist, a toast is shown instead and nothing is started.
                    case 4: { // share
                        if (shareAllowed) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                final AudioItem selectedItem = playlist.getItem(itemIndex);
                                if (selectedItem != null) {
                                    String messageText = buildTrackLabel(selectedItem);

                                    // Fallback for an empty label, which puts the app name into
                                    // the same listening_to format.
                                    if (messageText.length() == 0) {
                                        messageText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
                                    }

                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Download and play. A PLAY intent for AudioService is wrapped in a
                    // PendingIntent and handed to the cache service, which can fire it once the
                    // download finishes. It carries the track index, playlist id, manager prefix
                    // and a nested pending LOAD intent, so the service can reload this playlist.
                    case 11: { // download and play
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            // Live streams and items that are not cacheable fall through to the
                            // break and do nothing.
                            if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). PendingIntents whose intents differ only in
                                // extras would otherwise match an existing one, and the newer
                                // extras could be ignored.
                                final int afterCacheIntentCode = RequestCodes.next();
                                final Playlist currentPlaylist = playlist;
                                final String selectedItemTitle = selectedItem.title;
                                final Intent afterCacheIntent = new Intent(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                afterCacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", itemIndex);
                                afterCacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    afterCacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                afterCacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606498_PlaylistManager.getActionPrefix());
                                if ((selectedItemTitle != null) && !selectedItemTitle.isEmpty()) {
                                    afterCacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", selectedItemTitle);
                                }

                                // Lets the service reload this playlist from the same JSON file
                                // when it runs the play intent without this activity.
                                final Intent loadPlaylistIntent = Audio606498_PlaylistManager.createLoadIntent(this, "Audio606498_playlist.json");
                                afterCacheIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                        android.app.PendingIntent.getService(
                                                this,
                                                RequestCodes.next(),
                                                loadPlaylistIntent,
                                                0
                                        )
                                );

                                final PendingIntent afterCachePending = PendingIntent.getService(
                                        this,
                                        afterCacheIntentCode,
                                        afterCacheIntent,
                                        0);

                                // A null PendingIntent shows an error toast, and the item still
                                // counts as handled.
                                if (afterCachePending != null) {
                                    // When bound, the cache service is called directly. Otherwise
                                    // it is started with a DOWNLOAD intent carrying the same
                                    // address and autoplay intent, so the request works before or
                                    // after binding.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                selectedItem.uri,
                                                false,
                                                true,
                                                afterCachePending
                                        );
                                    }
                                    else {
                                        final Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", afterCachePending);
                                        startService(intent);
                                    }
                                    final String eventName = getAnalyticsEventName();
                                    final String activityTitle = getActivityTitleForAnalytics();
                                    return true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Same as download and play, except that autoplay is false and no play intent
                    // is attached.
                    case 12: { // cache
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                final Intent intent;
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                }
                                else {
                                    intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound service, and there is no intent fallback. Without
                    // the service the menu item only falls through to the final return true.
                    case 13: { // cancel cache
                        if (playlist != null) {
                            if (audioCacheService != null) {
                                AudioItem selectedItem = playlist.getItem(itemIndex);
                                if (selectedItem != null) {
                                    audioCacheService.cancelDownload(selectedItem.uri);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row through playTrackAt, the same path as a
                    // tap.
                    case 14:
                    case 15: { // play
                        playTrackAt(itemIndex);
                        final String eventName = getAnalyticsEventName();
                        final String activityTitle = getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause acts only when the service is on this playlist and the row is its
                    // current item. Auto resume is switched off so the track is not resumed on its
                    // own.
                    case 16: { // pause
                        if (audioService != null && playlist != null) {
                            // Only allow pausing the current item, if we are playing it.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                        }
                        break;
                    }
                    // Stop follows the same current-item rule as pause.
                    case 17: { // stop
                        if (audioService != null && playlist != null) {
                            // Only allow stopping the current item, if we are playing it.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                        }
                        break;
                    }
                    // Example: for the row the service is currently playing, the player seeks to 0
                    // and the cache service's stored position for that address is zeroed. For any
                    // other row only the stored cache position is zeroed. The list is redrawn so
                    // rows show the new position.
                    case 18: { // reset position
                        if (audioService != null && playlist != null) {
                            boolean needsRefresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(
                                            playlist.getUri(itemIndex),
                                            0
                                    );
                                }
                                needsRefresh = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getUri(itemIndex),
                                        0
                                );
                                needsRefresh = true;
                            }
                            if (needsRefresh) {
                                final RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy through the bound service, or starts the service
                    // with a DELETE intent for the same address.
                    case 19: { // delete cache
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                final Intent intent;
                                if (audioCacheService != null) {
                                    audioCacheService.delete(selectedItem.uri);
                                }
                                else {
                                    intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                        // Unknown groups are handled by the superclass, which can still consume
                        // the item.
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) { // track info
                final AudioItem selectedItem = playlist.getItem(itemIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    // This starts a task.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Reached for every non-default group, including those that did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The managed dialog API calls this once per id and caches the result until removeDialog. The
     * info view is kept in a field so refreshTrackInfoViews and onSaveInstanceState can read it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent, because the AlertDialog supplies the container
                // through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear the flag, so a later state save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // Shown while info is fetched. Cancelling it cancels the running task and clears the
            // pending item, so a later save does not restart the fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // Without a running task, cancel clears nothing here and the dialog is
                        // simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Builds the menu from audio_list_options_menu and then removes or adjusts items according to
     * the share and refresh flags.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is either forced into the toolbar with its icon or removed completely.
        if (shareIconEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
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
        // Uses the superclass overload that takes the inflater and a boolean, which completes the
        // menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        // Load the content ad
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info task and drops the pending item, so no callback reaches a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the service reference makes any late code paths take their null-service
        // branches.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true directly. The shuffle items and unmatched ids leave
     * handled false and are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                // Shows a toast only and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list position and playback state are saved first, because expanding replaces the
            // playlist and refreshPlaylistAdapter later scrolls back to the saved "listIndex".
            case R.id.refresh: {
                // Refresh the playlist
                savePlaybackState();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // Change to shuffle mode
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                // Change to sequential mode
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items act only when a playlist exists. Otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                // Change to repeat off mode
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                // Change to repeat one mode
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                // Change to repeat all mode
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                // Stop the player.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Prefers the service's now-playing text when it is prepared, skipping the no_track
            // placeholder, and appends the current item's address if it is shareable. Without a
            // prepared service it labels the playlist's current item. An empty result falls back
            // to the app name.
            case R.id.share: {
                String messageText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String serviceTrackTitle = audioService.getNowPlayingText();
                    if ((serviceTrackTitle != null) && (serviceTrackTitle.length() > 0) && !serviceTrackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, serviceTrackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (messageText.length() > 0) {
                                messageText += " ";
                            }
                            messageText += currentItem.uri;
                        }
                    }
                }
                else {
                    // An index of -1 means no current track, which leaves the text empty for the
                    // fallback.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        messageText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        // The result follows the superclass's answer when this method did not handle the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and track available for the next
        // refreshPlaylistAdapter, even if the process is killed afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    // Ends the retrieval of track info: the task and the pending item are cleared. A state save
    // then no longer treats the fetch as running and does not restart it after recreation.
    void clearTrackInfoFields() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Resets the scroll position, so newly fetched info opens at the top. A restored dialog skips
     * this and keeps its saved scroll.
     */
    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Renders the cached strings into the dialog. A missing title shows the track_has_no_title
     * text. Artist, album, year, stream statistics and description each show a heading, divider
     * and text only when non-empty, and are otherwise set to GONE so no empty section remains.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            final View yearLineView = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the description has been laid
                    // out. Scrolling earlier would be limited by the not yet measured content
                    // height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on every showDialog. For the progress dialog this is where the fetch starts, so
     * re-showing it after recreation starts the fetch again for the restored pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set.
            if (showingTrackInfo) {
                refreshTrackInfoViews();
            }
        }
        else {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // Start a task to get the track information.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are queried for stream statistics. File-based tracks have their
                    // tags read instead.
                    if (item.type.isLiveStream()) {

                        // Get the track info from the stream server.
                        if (isNewHtml(item.uri)) {
                            // Kept set while the task runs, so a state save during the fetch lets
                            // it restart after recreation.
                            pendingTrackInfoItem = item;
                            // A null result is passed on as null, and showTrackInfo then shows the
                            // title only.
                            final MetadataTask remoteTask = new MetadataTask(new MetadataTask.DownloadCallback() {
                                @Override
                                public void onStreamInfo(final StreamInfo result) {
                                    if (result != null) {
                                        showTrackInfo(item, result);
                                    }
                                    else {
                                        showTrackInfo(item, null);
                                    }
                                }

                                @Override
                                public void onError(final String url, final int error) {
                                    // Only -3 and -1 keep the address, as its TrackDownloadListener does.
                                    if (error == -3 || error == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            // Stored so that cancelling the progress dialog or destroying the
                            // activity can cancel this task.
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else {
                            // The address failed before, so no network query is made. The shared
                            // empty StreamInfo makes showTrackInfo dismiss the progress dialog and
                            // show the title alone.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        // Get the track info from the file.
                        pendingTrackInfoItem = item;
                        // The dialog shows the title, the file's artist, album and year, and the
                        // description; a null result leaves the three empty.
                        final TrackInfoListener fileInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                // Runs when a file task reports. It dismisses the progress dialog
                                // and clears the pending state before filling the fields, so a
                                // save from now on no longer restarts the fetch.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                clearTrackInfoFields();
                                trackInfoTitle = item.title;
                                // Example: when tag reading fails and null is returned, artist,
                                // album and year become empty strings, and their sections are
                                // hidden.
                                trackInfoArtist = (result != null) ? result.artist : "";
                                trackInfoAlbum = (result != null) ? result.album : "";
                                trackInfoYear = (result != null) ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                prepareTrackInfoDisplay();
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Bundled assets are opened through the AssetManager, and anything else is
                        // read from its address by RemoteInfoTask.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset tracks are stored relative to the playlist root. Example:
                                // with folder "Audio606498/playlist_1045840_715513_606498" and
                                // uri "a.mp3", this opens
                                // "Audio606498/playlist_1045840_715513_606498/a.mp3". playlist
                                // may still be null while a restored dialog waits for the load.
                                String uri = item.uri;
                                final String rootPath = (playlist != null) ? playlist.folder : null;
                                if (rootPath != null && !"".equals(rootPath)) {
                                    uri = rootPath + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, no task will report back. So the
                                // pending state is cleared here, and the info dialog opens with
                                // the title and description alone.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // The runnable receives this activity and the item, and runs
                                    // on the main thread after the current work.
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset tracks are read from their address by a separate task type
                            // that reports to the same listener.
                            final RemoteInfoTask mediaTask = new RemoteInfoTask(fileInfoListener);
                            trackInfoTask = mediaTask;
                            mediaTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Nothing is pending, which can happen after recreation with no saved item.
                    // The progress dialog is dismissed on the next main-thread turn so it does not
                    // stay up with no task.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss the "getting track info" dialog.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens, so the checks
     * reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final int shuffleMenuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleOption = shuffleMenu.findItem(shuffleMenuId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode that is not matched below, checks the "off" entry.
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatOption = repeatMenu.findItem(repeatMenuId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each ringtone code sets the pending item as the matching type only if the first result is a
     * grant. An empty results array, which the system returns when the request is interrupted,
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Unrelated codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, whether granted, denied or unknown, so a stale index cannot
        // be reused.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists this refreshes the ads and reads the manager's last status.
     * EXPANDED triggers a new expansion and SAVED reloads the file with a one-day max age. Any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio606498_PlaylistManager.readStatus(this);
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
        // Records that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including the "LastBad7Html" spelling. The
     * scroll position is read from the live view only while the info dialog is showing, and
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is pending. Its presence on restore is what marks track info as
        // active.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers the three local receivers if not already registered, and
     * then draws the player bar. Before the service connects, this shows the idle no_track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Both bindings use BIND_AUTO_CREATE, so the services are created if they are not
            // running. The cache binding shares the request flag, but onStop unbinds it under its
            // own cacheServiceBound flag.
            final Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive events from AudioService.
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts. All of
            // them are ignored unless the service is on this activity's playlist.
            final IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receive events from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            // Ringtone success and error broadcasts are received here.
            final IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receive events from Audio606498_PlaylistManager.
        if (playlistManagerReceiver == null) {
            // Carries the manager's load, expansion, save and error results back to this activity.
            final IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Initialize the activity UI.
        refreshPlayerUi();

    }

    /**
     * Order of teardown: save the playlist unless the manager is already saving or expanding,
     * cancel the cache sync, unbind the services, unregister the receivers, drop cached views and
     * stop the spinner. onStart reverses each step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so a save does not race with a running expansion or
        // save of the same file.
        if (playlistExpandable && !Audio606498_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current playlist.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            // Unbind from the service.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset references to UI elements
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh button animation
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none, so the music bar background is left alone. The text color is
     * still passed on to recolor the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The time view is looked up lazily and cached. stopBlinking depends on this cache being
     * filled before it restores visibility.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Yields "audio_event", the lowercase activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast messages. Any other type
     * throws IllegalArgumentException, and the callers in this class only pass those three.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int labelResId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelResId);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE only, the device has phone service. The
     * first failure shows a toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtoneForItem(final int itemIndex, final int ringtoneType) {

        final String state = Environment.getExternalStorageState();

        // Make sure external storage is available.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {

                    // You can't set a live stream as a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // You also can't set a ringtone on a device without phone service.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder is sent so the service can resolve asset tracks relative to the
                    // playlist root.
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the title.
     */
    private void setTrackTitle(final String titleText) {

        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in Audio606498_PlaylistManager. path and
     * savePath must stay the same as in onCreate's non-expandable branch. The result is saved to
     * the same JSON file that loadPlaylist reads. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The application context is used, so the intent does not hold a reference to this
        // activity.
        final Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606498_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606498/playlist_1045840_715513_606498";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The placeholder playlist is handed to the manager through its static current playlist
        // before the service starts, so the expansion begins from these modes and this owner
        // class.
        Audio606498_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606498_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606498_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606498_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606498_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606498_playlist.json");
        // Tells the manager to write the expanded list to the same JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);

        final String eventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The header shows the track title when the item resolves. Each entry uses the list index as
     * its item id and a group number that onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The ringtone entry also requires phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackListIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackListIndex)) {
                final AudioItem selectedItem = playlist.getItem(trackListIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, trackListIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, trackListIndex, 0, R.string.audio_context_menu_ringtone); // group 1
                }
                if (notificationAllowed) {
                    menu.add(2, trackListIndex, 0, R.string.audio_context_menu_notification_sound); // group 2
                }
                if (alarmAllowed) {
                    menu.add(3, trackListIndex, 0, R.string.audio_context_menu_alarm_sound); // group 3
                }
                if (shareAllowed) {
                    menu.add(4, trackListIndex, 0, R.string.audio_context_menu_share); // group 4
                }
            }
        }
    }

    /*
     * Bind to the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connect the service reference is stored, the UI is refreshed, blinking starts if this
        // playlist is paused, the playlists are reconciled, a pending autoplay is consumed, and
        // finally both indicators are updated from the stored modes.
        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder binder) {
            // Get the service binder.
            final ServiceBinder playerBinder = (ServiceBinder) binder;
            // The binder exposes the service through a reference. Everything after this line
            // checks audioService before use.
            audioService = (AudioService) playerBinder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // Start blinking if paused
                    final boolean paused = (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);
                    if (paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, adopts this activity's list
                // with auto resume off.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    // update the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds this playlist, its instance replaces the
                    // local one and the adapter is pointed at it, so the current index and
                    // playback state shown match the player.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter newAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Autoplay runs once. An explicit AutoPlayTrack index wins over starting from
                // track 0, and both requests are cleared. refreshPlaylistAdapter consumes the same
                // flags, so whichever first sees both a playlist and the service does the
                // starting. As there, playback in progress is not interrupted.
                final boolean mayStartPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayStartPlayback) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackOnConnect = false;
                }
                else {
                    if (startPlaybackOnConnect) {
                        if (mayStartPlayback) {
                            playTrackAt(0);
                        }
                        startPlaybackOnConnect = false;
                    }
                }
            }

            // Called after any playlist swap, so the indicators match the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. The service reference stays until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * On connect, the general cache file is merged first, then the service is switched to this
     * activity's own cache file, and a sync then reconciles each track's cached state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder binder) {
            // Get the service binder.
            final ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606498_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // playlistCallback is dropped along with the bound flag.
            playlistCallback = null;
        }

    };

    /*
     * Receive events from the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service is playing this activity's playlist, so
         * events from another playlist never change this player bar.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;	// Not what we are playing
            }
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI state based on the play state.
                final String stateChange = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

                // valueOf needs a state extra holding an exact PlaybackState name, because a
                // missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stateChange)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the progress to 0:00 before playback starts.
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
                    // Stopped resets the progress and buttons and clears the title to an empty
                    // string unless it already shows no_track.
                    case Stopped: {
                        // Reset the seek bar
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
                    // Playing refreshes the whole bar, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        // Update the seek bar based on the current position
                        refreshPlayerUi();
                        // Update the play/pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Refresh the list to show the playing/paused status.
                final RecyclerView.Adapter newAdapter = trackList.getAdapter();
                // The list is redrawn after every state change, so rows can show the playing or
                // paused marker.
                if (newAdapter != null) {
                    newAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position in the seek bar
                if (seekBar != null) {
                    // A missing position extra counts as 0. Updates are applied only once
                    // refreshPlayerUi has cached the seek bar.
                    final int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // There's a change in the "now playing" text. Update the UI.
                String titleText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Example: while the service is Stopped, a non-empty
                // text is blanked unless no_track is currently shown.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the title.
                final String titleText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (titleText != null) {
                    setTrackTitle(titleText);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /*
     * Receive events from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the manager's results: loaded and expanded playlists replace the local list, a
     * failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            // shouldReferToPlaylist is computed before the local playlist is replaced, so it
            // compares the service's list with the old local list. It is true when the service
            // holds no list or the old list.
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist manager has loaded the playlist from disk storage.

                final boolean shouldReferToPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio606498_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded file contained, so the
                    // preferences win over saved playlist state.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the loaded list to the service's current track when the service
                    // already plays this playlist.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves right away, so the file on disk now carries the applied modes.
                    savePlaylist();

                    if (shouldReferToPlaylist) {
                        // Load the saved playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Restores the blinking time display when this playlist is paused, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // Start blinking if paused
                            final boolean paused = (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);
                            if (paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist manager could not load the playlist from disk storage, so
                // expand it.
                expandPlaylist();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist manager has expanded the playlist.
                final boolean shouldReloadTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio606498_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldReloadTrack) {
                        // Load the expanded playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist manager has saved the playlist file.
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name selects the reaction. Only ERROR_EXPANDING has a visible effect,
                // which is stopping the spinner. Load and save errors are ignored.
                final String statusName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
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

    // Hands the given playlist to the player service, keeping the current
    // track position when the service is already playing the same playlist.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // With no service or no playlist nothing happens. When the service holds no list, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.validate();
                // This compares the service's list with the activity's field, not with the
                // parameter. When they are equal, the track search is skipped and only the
                // playback state is copied.
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    // A service list from a different playlist is left alone, and the method
                    // returns without handing over the new one.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    // The service's index is used only if newPlaylist's item there is the item
                    // actually playing. Otherwise newPlaylist is searched, first by item, then by
                    // address. Example: the service is on index 3, but after a reload that track
                    // sits at 5, so indexOf returns 5 and newPlaylist moves there.
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied, so rows and saved state reflect what is
                // actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's path for that name. Example: a null or empty fileName is false without touching
     * the disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * action, because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.SAVE", null, this, Audio606498_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606498_playlist.json");
        Audio606498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Starts the PlaylistCacheTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // Cancels with interruption, so at most one reconciliation is in progress. The old task's
        // onPostExecute is suppressed by its isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new PlaylistCacheTask();
        // The owner must be set before execute, because doInBackground reads the playlist and
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and afterwards only
     * swaps the playlist. It then resyncs the cache, scrolls to the saved "listIndex" and consumes
     * a pending autoplay if the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio606498
                    )
            );
        }
        else {
            final PlaylistAdapter currentAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(playlist);
            }
        }
        syncCache();

        final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null)
        {
            // Defaults to 0, so the list opens at the top when no position was saved.
            final int listIndex = activityPrefs.getInt("listIndex", 0);
            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Check for an explicitly requested track number from the calling
        // activity, otherwise start from beginning if play on connect is
        // flagged.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist is restarted on the requested
                // track, but a paused track from this same playlist is not overwritten.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!startPlaybackOnConnect) {
                    return;
                }
                final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached after either autoplay attempt, so playback from track 0 is requested at most
            // once.
            startPlaybackOnConnect = false;
        }
    }

    /**
     * A preferences file named for the audio activity holds the shuffle and repeat modes. The
     * scroll position and track are stored separately in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defaultMode = Playlist.RepeatMode.OFF.name();
            // The stored name must match a RepeatMode constant, or valueOf throws. OFF is used
            // when nothing is stored. The fallbacks below apply only when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode));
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

    /**
     * Saves the first fully visible row, and with a playlist also its playback state and current
     * index. Example: when no row is fully visible the finder returns -1, so 0 is saved instead.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                final SharedPreferences.Editor edit = activityPrefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and isSamePlaylist matches the
     * service's list. Most UI updates and broadcasts are filtered through this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only an explicit
        // PHONE_TYPE_NONE disables the ringtone option.
        return (tm == null) || (tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. Without the menu item,
     * the request is recorded for onCreateOptionsMenu to start later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears a recorded request, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void stopBlinking() {
        // Does nothing until the time view is cached. Otherwise it stops the timer and forces the
        // time back to visible, so it is not left hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two states. While this playlist is active in the service, the seek bar shows duration and
     * position and accepts user seeks. Otherwise the bar resets to a disabled zero state showing
     * no_track. The seek bar is looked up again on every call.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is cached or no_track
                    // is showing, so error or blank titles set by broadcasts are kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    final String positionText;
                    // A position of -1 means unknown and shows as 0:00. The same rule applies to
                    // the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop only while playing. The loop
                        // reschedules itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh. Only user drags seek the
                // player, and only while this playlist is the active one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive state. The list is also redrawn, so rows drop any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the local current index, fetches the row from the adapter, and when both the item and
     * the service exist, gives the service this playlist and starts that track. An index the
     * adapter cannot resolve does nothing further.
     */
    private void playTrackAt(final int listIndex) {
        if (playlist != null) {
        	playlist.setCurrentIndex(listIndex);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapterInUse = (PlaylistAdapter) trackList.getAdapter();
        if (adapterInUse != null) {
            selectedItem = (AudioItem) adapterInUse.getItem(listIndex);
        }
        if (selectedItem != null && audioService != null) {
            // Set the track list and start the player.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", listIndex);
            startService(playIntent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // If the connection was lost, the play intent is reused to bind again. The method
            // returns early because onServiceConnected refreshes the UI once the binding
            // completes.
            if (!serviceBound) {
                // Re-bind to the service.
                serviceBindRequested = true;
                bindService(
                        playIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Self-scheduling one-second loop. It ends when playback stops, the service reference is
     * cleared, or onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // -1 is passed straight to the seek bar, and ProgressBar clamps progress
                        // into its range, so the bar shows 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * An accentColor of -1 takes the theme's toolbar icon color, and any other value is used
     * directly. The inactive color is derived from the theme's disabled icon color and equals the
     * active one when no toolbar theme resolves. Transport buttons and text get the active color,
     * and the shuffle and repeat indicators the inactive one, until their update methods tint them
     * again.
     */
    private void applyToolbarColor(final int accentColor) {
        if (accentColor == -1) {
            final int toolbarThemeId =
                    ThemeUtils.resolveResourceId(
                            this,
                            R.attr.toolbar_theme
                    );
            // A theme id of 0 leaves activeColor at its previous value.
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getIconColor(
                        ThemeUtils.obtainTheme(
                                this,
                                toolbarThemeId
                        ));
            }
        }
        else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;

        final int toolbarThemeId =
                ThemeUtils.resolveResourceId(
                        this,
                        R.attr.toolbar_theme
                );
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDisabledIconColor(
                    ThemeUtils.obtainTheme(
                            this,
                            toolbarThemeId
                    ), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /*
     * Task class to update the playlist cache.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Object> {

        Audio606498 owner;

        @Override
        protected Object doInBackground(Object... params) {
            final Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
                final boolean allowCacheReads = NetworkState.isCachingAllowed();
                final boolean allowDownloads = NetworkState.isDownloadingAllowed();

                if (owner.audioService != null) {
                    // The currently playing item is used as the bookmark only when the service is
                    // on this playlist. Otherwise AudioItem.empty() stands in, so matches has
                    // something to compare each row against.
                    final boolean isActivePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem bookmarkItem = isActivePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int itemCount = owner.playlist.size();

                    // The cancellation check on each iteration lets syncCache and onStop stop a
                    // long pass early.
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        final AudioItem songItem = owner.playlist.getItem(trackIndex);
                        if (songItem != null) {
                            final String songItemUri = songItem.uri;
                            final boolean nowPlayingTrackItem = songItem.matches(bookmarkItem);
                            if (owner.audioCacheService.hasItem(songItemUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(songItemUri);
                                // Example: an item marked cached whose file is gone, or whose
                                // cache reads are disallowed, is unmarked. A DOWNLOADED item is
                                // marked cached if its file exists and is readable, and otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(allowCacheReads && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(songItemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCacheReads && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(songItemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(songItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState itemCacheState = cacheItem.state;
                                // Items left QUEUED are resubmitted for download when downloads
                                // are allowed, unless they are not cacheable or are live streams.
                                if (allowDownloads && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (songItem.isCacheable() && !songItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(songItem.uri);
                                    }
                                }
                                else if (((itemCacheState == CacheItem.CacheState.PLAYING) || (itemCacheState == CacheItem.CacheState.STREAMING))
                                        && (!isActivePlaylist || !nowPlayingTrackItem)) {
                                    // A record still marked playing or streaming for a track that
                                    // is not the current one is set to STOPPED, so only one row
                                    // shows as active.
                                    owner.audioCacheService.setStatus(songItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record as it is.
                            if (isActivePlaylist && nowPlayingTrackItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(
                                                songItemUri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        owner.audioCacheService.setStatus(
                                                songItemUri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(
                                            songItemUri,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the cached-file state is reconciled, and no
                    // playing status is touched.
                    final int itemCount = owner.playlist.size();

                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        final AudioItem songItem = owner.playlist.getItem(trackIndex);
                        if (songItem != null) {
                            final String songItemUri = songItem.uri;
                            if (owner.audioCacheService.hasItem(songItemUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(songItemUri);
                                if (cacheItem.cached) {
                                    if (allowCacheReads && owner.cachedFileExists(cacheItem.fileName)) {
                                        // A valid cached file needs no change, and continue skips
                                        // setting the changed flag.
                                        continue;
                                    }
                                    owner.audioCacheService.setCached(songItemUri, false);
                                }
                                else {
                                    // Records that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCacheReads && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(songItemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(songItemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                final AudioCacheService cacheService = owner.audioCacheService;
            }

            // The flag is returned as a Boolean, which onPostExecute casts back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object arg) {

            final Boolean isSynced = (Boolean) arg;

            // Runs on the main thread. The list is redrawn only for a task that was not cancelled,
            // made changes, and whose owner still has its list.
            if (!isCancelled() && isSynced && owner.trackList != null) {
                final RecyclerView.Adapter newAdapter = owner.trackList.getAdapter();
                if (newAdapter != null) {
                    newAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
