/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and turns taps, context menu choices and
 * toolbar controls into Intents or direct calls on those services. The playlist is either built
 * straight from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio606469_PlaylistManager; the manager's broadcasts reach PlaylistManagerReceiver, which swaps
 * the new list in through syncServicePlaylist and refreshList. Player state returns as local
 * broadcasts to AudioServiceReceiver, which updates the seek bar, times, title and play/pause
 * buttons. Bindings and receivers are set up in onStart and torn down in onStop, so the service
 * fields can be null at many points and most methods check for that. Shuffle and repeat modes
 * persist in a private preferences file and are pushed to both the local playlist and the
 * service's playlist.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's row click and
 * row context menu listener. All user input on the screen therefore arrives in this class and
 * becomes Intents for AudioService, AudioCacheService, SetRingtoneService and the playlist
 * manager, or direct calls on the bound services.
 */
public class Audio606469 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean isEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the key "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    // Context menu groups; the first three also serve as permission request codes.
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Groups from here on are handled in onContextItemSelected but are not added by
     * onCreateContextMenu in this class; they act only when a menu item carrying one of these
     * group ids reaches onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_NOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_PLAY_FROM_START = 18;
    private static final int MENU_DELETE = 19;

    // Sound types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one, onPrepareDialog refills it on
     * each showDialog call, and removeDialog discards the progress dialog so the next request
     * builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It lies
     * outside 1 to 3, the codes passed to requestPermissions, so a settings result and a
     * permission result are never mixed up.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Lower-cases the label and adds a suffix, so the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last background color reported to onToolbarSwatchReady; it is also applied as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set by cacheConnection once the cache service binds. While it is null, download and delete
     * requests go out as Intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheStatusTracker;
    /**
     * Local broadcast bus, fetched in onCreate before any receiver is registered in onStart. Each
     * of the three registrations in onStart is paired with an unregister in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the info
     * error paths post through it so dialog changes happen there.
     */
    private final Handler handler = new Handler();
    /**
     * Resource id of the app name, resolved once in onCreate. The share actions use it for the
     * "listening to" fallback when no track text can be built.
     */
    int appId = -1;
    /**
     * With pendingTrackIndex, remembers a set-as-sound request while a permission dialog or the
     * write-settings screen is open. Both are -1 when nothing is pending; the dialogs,
     * onRequestPermissionsResult and onActivityResult reset both when the request ends.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. setMetadataInfo writes
     * into it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Playlist shown in the list. On bind it is replaced by the service's instance when both are
     * the same list, and after a manager load or expansion by the manager's copy.
     */
    private Playlist playlist;
    /**
     * Bound player, set in playerConnection and cleared in onDestroy. It is null until binding
     * completes, which is why most callers check it first.
     */
    private AudioService audioService;
    /**
     * At most one cache sync is kept: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Each menu flag gates its context entry twice: onCreateContextMenu adds the entry only when
     * it is set, and onContextItemSelected checks it again before acting. shareActionVisible
     * instead decides whether the toolbar keeps its share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Runs a set-as-sound request once storage write permission is known. If it is already granted
     * the work starts at once; if not, the system is asked, after an explanation dialog when the
     * platform says one is due. The reply arrives in onRequestPermissionsResult under the same
     * code, which is why the MENU_* group id doubles as the request code.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, since the
                                        // listener runs later; the field still holds requestCode
                                        // unless another request has replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio606469.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // Any button other than yes, including no, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation due: ask straight away; the answer lands in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: map the menu group to the sound type, for example
            // MENU_ALARM_SOUND (3) becomes RINGTONE_TYPE_ALARM (4), then clear the pending state,
            // since no callback will follow.
            switch (requestCode) {
                case MENU_RINGTONE:
                    setAsSound(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setAsSound(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and holds an item, the item is not a live stream, and, for a ringtone, that the device has
     * telephony. The first failed check shows its own toast and stops. If all pass, the work goes
     * to SetRingtoneService, whose outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types; the toast names the
                    // chosen type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on a device without it.
                    if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item itself, the playlist folder and the type as
                    // extras; this method returns without waiting for it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RINGTONE_TYPE_* value to its display string. Any other value throws
     * IllegalArgumentException; the calls in this class pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone entry is hidden only
     * when the manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 the write-settings right is granted separately by the user; below that it comes
     * with installation, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Fixed configuration answers for the shared activity code: not a detail screen, no custom
     * window color, toolbar shown, and "Audio" plus the screen title as the analytics type and
     * title.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606469_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names of the screens that count as parents, read from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Text last written to the track title, kept even when the view is missing. Several checks
     * compare it with the no_track string, and it is saved and restored so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * trackTitle through trackDescription hold what the track info dialog displays; showTrackInfo
     * fills them, setMetadataInfo reads them, and they round-trip through the saved instance
     * state.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * Item whose info is being looked up; non-null means a lookup is under way. It is saved as a
     * Parcelable, and onCreate treats a restored non-null value as track info being shown.
     */
    AudioItem pendingInfoItem;

    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can stop it;
     * hideInfo clears it when the lookup ends.
     */
    TrackInfoTask infoTask;

    /**
     * URL for which isNewHtml answers false, so a live stream with this URL shows empty stream
     * info instead of starting a metadata fetch. Restored from saved state; volatile makes a write
     * from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio606469_PlaylistManager (load, expand, save) rather
     * than being built directly from resource arrays; onRestart and onStop act on the playlist
     * only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate when the screen starts fresh and not from a notification tap. refreshList or
     * playerConnection, whichever first sees both a playlist and a service, decides whether to
     * start track 0 and clears it.
     */
    private boolean startPlaybackPending;

    private boolean retainingInstance;

    /**
     * Receivers live from onStart to onStop; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then starts the spinner, and startRefreshAnimation clears the flag once
     * it runs.
     */
    private boolean refreshAnimating;

    /**
     * Whether the options menu keeps its refresh action; it is true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
     * position plays that row at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the action in its group id and the row position in its item id, which
     * onContextItemSelected reads back. With no playlist or an invalid position the menu stays
     * empty; a null item gets a generic title and no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Uses the same telephony test as setAsSound, so the ringtone entry is absent where it
            // would be refused anyway.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wires the controls, restores saved state, decides whether playback should start on its own,
     * and obtains a playlist either from the manager or by building it from resources. The
     * services are bound later in onStart, so the start decision is only recorded here and is
     * carried out once a service and a playlist are both present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606469_activity_title);

        // The controls bar comes from a ViewStub; an inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(-1);
            View audioControlsView = audioControls.inflate();
            if (audioControlsView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons need only the click listener.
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

        ImageButton bb = (ImageButton) findViewById(R.id.prev);
        if (bb != null) {
            bb.setOnClickListener(this);
        }

        ImageButton ff = (ImageButton) findViewById(R.id.next);
        if (ff != null) {
            ff.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that content changes leave its own size unchanged, so it can skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }

        // The local showingTrackInfo is also forced true when a lookup was in progress, and it
        // then shortens the playlist load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            // Scroll offset of the track info description, reapplied by setMetadataInfo after
            // layout; 0 when nothing was saved.
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        boolean automaticStartPlayback = false;
        Intent audioIntent = getIntent();
        if (audioIntent != null) {
            // The AutoPlayTrack extra counts only on first creation; after a rotation
            // savedInstanceState is non-null, so the same track is not restarted. -1 means no
            // track.
            autoPlayTrack = (savedInstanceState == null) ? audioIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            boolean notificationTap = audioIntent.getBooleanExtra(
                    "fromNotification", false);
            if (notificationTap) {
                automaticStartPlayback = true;
            }
        }

        boolean startPlaybackRequested = false;

        // Playback starts on its own only for a fresh launch that is not a notification tap.
        // Examples: a fresh launch from the launcher gives true; a notification tap or a
        // recreation gives false.
        if ((savedInstanceState == null) && (!automaticStartPlayback)) {
            startPlaybackRequested = true;
        }

        startPlaybackPending = startPlaybackRequested;

        // While the manager reports a load in progress, no new request is sent; only the
        // expandable flags and the spinner are set.
        if (!Audio606469_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606469_track_types, R.array.Audio606469_track_files);

            // Managed playlist: ask for the saved copy if it is at most 24*60*60*1000 = 86,400,000
            // ms (one day) old; with track info showing, 0 is passed instead. The reply is handled
            // by PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo) { maxAge = 0; }

                loadPlaylist(maxAge);
            } else {
                // Plain playlist: built on the spot from the four parallel resource arrays with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio606469/playlist_1045840_715513_606469";

                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio606469_track_files, R.array.Audio606469_track_titles, R.array.Audio606469_track_descriptions, R.array.Audio606469_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they came
            // from the saved state. The spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio606469_track_types, R.array.Audio606469_track_files);
            }

            if (Audio606469_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh action exists only for
     * expandable playlists, and a spinner asked for before the menu existed is started now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for startRefreshAnimation and stopRefreshAnimation; it is nulled
        // when the action is removed, so both then only touch the flag.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens. Example: a
     * stored SHUFFLE checks shuffle_mode_on; a stored ONE_TRACK checks repeat_mode_single, and any
     * mode other than ALL_TRACKS or ONE_TRACK checks repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        SubMenu submenu;

        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        Intent i;

        switch (item.getItemId()) {
        // Shows the no-current-track toast in every case.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        // Saves the list position and playback state first, then asks the manager for a fresh
        // expansion, which also starts the spinner.
        case R.id.refresh:
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            consumed = true;
            break;

        // Applies the chosen mode without a toast; consumed stays false here, so the item is then
        // passed to the superclass and its result returned.
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode newMode = (item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newMode, null);
            break;

        case R.id.repeat_mode_off:
        case R.id.repeat_mode_all:
        case R.id.repeat_mode_single:
            // The repeat choice is applied only when a playlist exists; with none, the item falls
            // through to the superclass.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                switch (item.getItemId()) {
                case R.id.repeat_mode_all:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case R.id.repeat_mode_single:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                default:
                    break;
                }

                setRepeatMode(mode, null);
                consumed = true;
            }
            break;

        // Sends the service's own stop action to the service's class, so the Intent targets
        // whatever concrete service is bound.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }

            consumed = true;
            break;

        // Prefers the service's now-playing text when it is prepared, adding the current item's
        // shareable URI; otherwise it describes the playlist's current item. Example: now playing
        // "Track 5" with a shareable URI gives listening_to("Track 5"), a space, then the URI. If
        // nothing was found, it shares listening_to with the app name.
        case R.id.share:
            String shareText = "";

            if (audioService != null && audioService.isPrepared()) {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0) {
                    String no = getString(R.string.no_track);
                    boolean hasTrack;
                    // The no_track text means nothing is playing, so it is left out of the share.
                    if (s.equals(no)) {
                        hasTrack = false;
                    } else {
                        hasTrack = true;
                    }
                    if (hasTrack) {
                        shareText = getString(R.string.listening_to, s);
                    }
                }
                AudioItem curItem = audioService.getCurrentItem();
                if (curItem != null && curItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += curItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1){
                // Service not prepared: describeTrack of the local current item, which already
                // wraps its text in listening_to.
                AudioItem item2 = playlist.getCurrentItem();
                shareText = describeTrack(item2);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
            }

            i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(i);
            consumed = true;
            break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning from the write-settings screen: if the right is now granted, the stored request
     * resumes through setAsSoundWithPermission, which still checks storage permission; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row index and the group id the action, as onCreateContextMenu set them.
     * An item id of -1 names no row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem shareTrack;

        switch (item.getGroupId()) {
        // Setting a sound needs two rights in turn: write-settings first, asked for through the
        // system screen when missing, then storage permission inside setAsSoundWithPermission.
        case MENU_RINGTONE:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(MENU_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                }
            }
            break;
        case MENU_NOTIFICATION_SOUND:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                }
            }
            break;
        case MENU_ALARM_SOUND:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(MENU_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                }
            }
            break;
        // Builds share text from describeTrack for the chosen row. A missing playlist or item
        // shows an error toast and nothing is sent.
        case MENU_SHARE:
            if (shareMenuEnabled) {
                AudioItem selectedItem = null;
                Intent intent = null;
                String shareText = "";

                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        shareText = describeTrack(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        // Records the row and shows the progress dialog; onPrepareDialog then starts the matching
        // lookup for it.
        case MENU_TRACK_INFO:
            if (playlist != null) {
                shareTrack = playlist.getItem(trackIndex);
                if (shareTrack != null) {
                    shareTrack.type.isLiveStream();

                    pendingInfoItem = shareTrack;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Queues a download for cacheable, non-live items only. With the cache service bound the
        // call is direct; otherwise an Intent starts AudioCacheService with the URI and autoplay
        // off.
        case MENU_DOWNLOAD:
            if (playlist != null) {
                shareTrack = playlist.getItem(trackIndex);
                if (shareTrack != null) {
                    if (shareTrack.isCacheable() && !shareTrack.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(shareTrack.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", shareTrack.uri);
                            downloadIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
        // Like the download entry, but also builds a PendingIntent for AudioService's play action
        // on this row, carrying the playlist id, the manager's action prefix, the title when
        // present, and a second PendingIntent that loads the playlist file. It is passed to the
        // cache service with the download, directly or as the autoplay extra.
        case MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                shareTrack = playlist.getItem(trackIndex);
                if (shareTrack != null) {
                    if (shareTrack.isCacheable() && !shareTrack.type.isLiveStream()) {
                        int actionIndex = RequestCodes.next();

                        Playlist currentList = playlist;
                        String currentTitle = shareTrack.title;

                        Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

                        if (currentList != null) {
                            String id = currentList.id;
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", id);
                        }
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606469_PlaylistManager.getActionPrefix());

                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", currentTitle);
                        }

                        int pendingIntentFlags = 0;
                        String filePath = "Audio606469_playlist.json";
                        Intent loadIntent = Audio606469_PlaylistManager.createLoadIntent(this, filePath);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, pendingIntentFlags);
                        playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        int playFlags = 0;
                        PendingIntent playPendingIntent = PendingIntent.getService(this, actionIndex, playIntent, playFlags);

                        // Without a play PendingIntent no download is started; an error toast is
                        // shown and the item still counts as handled.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(shareTrack.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", shareTrack.uri);
                                downloadIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; with none, nothing happens.
        case MENU_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                shareTrack = playlist.getItem(trackIndex);
                if (shareTrack != null) {
                    cacheService.cancelDownload(shareTrack.uri);
                }
            }
            break;
        // Deletes the cached copy directly when the cache service is bound, otherwise through a
        // DELETE Intent to AudioCacheService.
        case MENU_DELETE:
            if (playlist != null) {
                shareTrack = playlist.getItem(trackIndex);
                if (shareTrack != null) {
                    if (cacheService != null) {
                        cacheService.delete(shareTrack.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(
                                "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", shareTrack.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        case MENU_PLAY:
        case MENU_PLAY_NOW:
            playTrackAt(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is current in the list the service is playing;
        // startPosition is zeroed and auto-resume turned off before the action is sent.
        case MENU_PAUSE:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case MENU_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        // For the current row of the playing list, seeks the player to 0 and clears the stored
        // cache position; for other rows only the stored position is cleared, and only with the
        // cache service bound. Rows are redrawn when anything changed.
        case MENU_PLAY_FROM_START:
            if (audioService != null && playlist != null) {
                boolean doIt = false;
                boolean changed = false;

                if ( (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                    doIt = true;
                }

                if (doIt) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list scroll position and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Cancels a running info lookup, forgets its item and drops the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // OK and cancel both clear showingTrackInfo, so the dialog is not refilled afterwards and
        // is saved as not shown.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        // Cancelling with a lookup running stops it, forgets the item and removes the dialog, so
        // the next showDialog builds a new one.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Uses the pendingTrackIndex saved before the request; a denied or empty result does nothing.
     * Both pending fields are cleared afterwards for every request code, including those passed to
     * the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ends the retrieval of track info: nothing is pending any more.
     */
    void hideInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The next Track Info dialog opens at the top of its description.
     */
    void updatePlayPause() {
        scrollY = 0;
    }

    /**
     * Fills the Track Info dialog's views from the track fields. Empty or null fields hide their
     * heading, divider line and text.
     */
    void setMetadataInfo() {
        View v;
        TextView textView;
        int visibility;

        if (trackInfoView != null) {
            boolean show;
            // A missing title shows the track_has_no_title text; unlike the other fields, the
            // title row is not hidden.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String s = trackTitle;
                if (s == null || s.length() == 0) {
                    s = getString(R.string.track_has_no_title);
                }
                textView.setText(s);
            }

            TextView tv;

            v = trackInfoView.findViewById(R.id.artist_heading);
            View v2 = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist == null || trackArtist.length() == 0) {
                show = false;
            } else {
                show = true;
            }

            if (v != null) {  v.setVisibility(show ? View.VISIBLE : View.GONE); }
            if (v2 != null) { v2.setVisibility(show ? View.VISIBLE : View.GONE); }
            if (tv != null) {
                if (show) {
                    tv.setText(trackArtist);
                }
                tv.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            v = trackInfoView.findViewById(R.id.album_heading);
            v2 = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() == 0) {
                show = false;
            } else {
                show = true;
            }

            if (v != null) { v.setVisibility(show ? View.VISIBLE : View.GONE); }
            if (v2 != null) { v2.setVisibility(show ? View.VISIBLE : View.GONE); }
            if (tv != null) {
                if (show) {
                    tv.setText(trackAlbum);
                }
                tv.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            v = trackInfoView.findViewById(R.id.year_heading);
            v2 = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() == 0) {
                show = false;
            } else {
                show = true;
            }
            if (v != null) {
                visibility = (show) ? View.VISIBLE : View.GONE;
                v.setVisibility(visibility);
            }
            if (v2 != null) {
                v2.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (tv != null) {
                if (show) {
                    tv.setText(trackYear);
                }
                tv.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            v2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast == null || trackShoutcast.length() == 0) {
                show = false;
            } else {
                show = true;
            }
            if (v != null) {
                visibility = (show) ? View.VISIBLE : View.GONE;
                v.setVisibility(visibility);
            }
            if (v2 != null) {
                visibility = (show) ? View.VISIBLE : View.GONE;
                v2.setVisibility(visibility);
            }
            if (tv != null) {
                if (show) {
                    tv.setText(trackShoutcast);
                }
                visibility = (show) ? View.VISIBLE : View.GONE;
                tv.setVisibility(visibility);
            }

            v = trackInfoView.findViewById(R.id.description_heading);
            v2 = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription == null || trackDescription.length() == 0) {
                show = false;
            } else {
                show = true;
            }
            if (v != null) { v.setVisibility(show ? View.VISIBLE : View.GONE); }
            if (v2 != null) { v2.setVisibility(show ? View.VISIBLE : View.GONE); }
            if (tv != null) {
                if (show) {
                    tv.setText(trackDescription);
                }

                tv.setVisibility(show ? View.VISIBLE : View.GONE);

                // The scroll is posted so it runs after the new text is laid out; scrolling before
                // layout would work against the old content height.
                if (show) {
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView scrollView2 = scrollView;
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView2.scrollTo(0, scrollY);
                            }
                        });
                    }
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
                setMetadataInfo();
            }

            break;
        // Chooses a lookup by item kind: live streams get stream metadata, assets are read through
        // a file descriptor, and other items are fetched remotely. Each task is given a callback
        // bound to this activity and the item, and is stored in infoTask so it can be cancelled.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem curItem = pendingInfoItem;

            if (curItem != null) {
                if (curItem.type.isLiveStream()) {
                    // A new live-stream URL starts a MetadataTask; the URL in lastBadHtml shows
                    // empty stream info at once instead.
                    boolean newHtml = isNewHtml(curItem.uri);

                    if (newHtml) {
                        pendingInfoItem = curItem;
                        MetadataTask metaTask = new MetadataTask(new TrackDownloadCallback(this, curItem));
                        infoTask = metaTask;
                        metaTask.execute(new String[]{curItem.uri});
                    } else {
                        StreamInfo emptyInfo = StreamInfo.empty();
                        showTrackInfo(curItem, emptyInfo);
                    }
                } else {
                    pendingInfoItem = curItem;

                    TrackInfoListener callback = new TrackInfoCallback(this, curItem);

                    if (curItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        infoTask = assetTask;

                        try {
                            String filename = curItem.uri;
                            // Assets sit under the playlist folder when one is set; for example
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the lookup and posts the dialog removal and a not-found toast
                            // to the main thread.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.file_not_found));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{curItem.uri});
                    }
                }
            } else {
                // A null pending item gives nothing to look up, so the progress dialog is
                // dismissed by a posted call, with a toast that no info could be got.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }

            break;
        }
    }

    /**
     * Only managed playlists react: ads are refreshed, then the stored manager status decides.
     * EXPANDED triggers a new expansion and SAVED a load with the one-day limit; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio606469_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same spelling, so renaming a key
     * has to be done in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is marked shown and its view exists;
        // otherwise no scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers all three receivers, then draws the playback UI from
     * whatever state is known. The bindings complete later in the ServiceConnections, which redraw
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks that a bind was requested, so onStart does not bind again while it
        // is set; both services are bound under this one guard.
        if ( (!serviceBound) && (!serviceBinding) ) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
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
            IntentFilter ringtoneFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the player connects this takes the no-track branch; playerConnection calls it
        // again once bound.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves a managed playlist unless a save is already running, stops the cache
     * sync, unbinds the bound services, unregisters the receivers and stops the spinner.
     * trackTitleView and seekBar are nulled so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio606469_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * A background of -1 means no swatch color and leaves the controls bar unchanged; the
     * foreground goes to applyThemeColor, where -1 again selects the theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Hands the displayed playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // If the service plays this list, it skips back; otherwise only the list's selection
            // moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast naming the new state.
            shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * True only with a bound service, a playlist, and the service playing that same list; most UI
     * updates check this first so playback of another list does not drive this screen.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Clears the pending lookup, then on the main thread removes the progress dialog, fills the
     * track fields and shows the info dialog. With real stream info the title gets the stream's
     * song title two line breaks below the item title, and trackShoutcast lists status, listeners,
     * peak, maximum and bitrate. Artist, album and year are always blanked and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem curItem, final StreamInfo info) {
        hideInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (info != null && info != StreamInfo.empty()) {
                        String lineFeed = System.getProperty("line.separator");
                        String shoutCastTitle = info.getSongTitle();

                        if (shoutCastTitle.length() > 0) {
                            trackTitle = curItem.title + lineFeed + lineFeed + shoutCastTitle;
                        } else {
                            trackTitle = curItem.title;
                        }
                        int stringId = R.string.metadata_status_offline;
                        // A status of 0 reads as offline, any other value as online.
                        if (info.status != 0) {
                            stringId = R.string.metadata_status_online;
                        }
                        trackShoutcast = getString(stringId) + lineFeed
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineFeed + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineFeed + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = curItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = curItem.description;
                    updatePlayPause();

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(curItem.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, then appends the URI when it
     * is shareable. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". An item
     * without a title uses its URI alone, and a null item gives an empty string; the result is
     * always wrapped in listening_to.
     */
    private String describeTrack(AudioItem curItem) {
        String shareText = "";

        if (curItem != null) {
            String s = curItem.title;
            if ( (s != null) && (s.length() > 0) ) {
                String album = curItem.album;
                String artist = curItem.artist;
                String year = curItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if ( (album != null) && (album.length() > 0) ) {
                    hasAlbum = true;
                }
                if ( (artist != null) && (artist.length() > 0) ) {
                    hasArtist = true;
                }
                if ( (year != null) && (year.length() > 0) ) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                if (curItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += curItem.uri;
                }

                shareText = s;
            } else {
                s  = curItem.uri;
                if (s != null && s.length() > 0) {
                    shareText = curItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * False for a null URL or the URL recorded in lastBadHtml; any other URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty name, and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause ends up visible when both exist: pause only while playing this
     * playlist, play otherwise. Missing buttons are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without the menu item yet, only records the request in refreshAnimating; onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Gives the manager a fresh playlist set up for this screen (path, automatic expansion, stored
     * modes, owner) and asks it to expand it from the four resource arrays and save the result to
     * the JSON file. A PLAYLIST_EXPANDED reply stops the spinner started here, as does an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio606469_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio606469/playlist_1045840_715513_606469";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio606469_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606469_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606469_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606469_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606469_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                "Audio606469_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Yes and no share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside tap goes to the cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, okClickListener)
                .setNegativeButton(R.string.no, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * on return onActivityResult resumes or drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // The previous run is cancelled first; its loops check isCancelled, and onPostExecute
        // ignores a cancelled result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Puts the current playlist in the list, creating the adapter on first use, then restarts the
     * cache sync, scrolls back to the saved first visible row, and carries out a pending autoplay
     * when a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        Playlist plist = playlist;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606469);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(plist);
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

        // Autoplay runs only when the player is stopped, or paused on a different list, so it does
        // not interrupt playback under way. An explicit AutoPlayTrack takes precedence over the
        // start-of-list default.
        if ( (playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameTrack) ) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (startPlaybackPending) {

                boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameTrack) ) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: leave without touching the flags.
                return;
            }

            // Cleared once the decision is made, whether or not a track started; without a service
            // both values wait for playerConnection.
            startPlaybackPending = false;
        }
    }

    /**
     * Marks the row current, then plays it if the adapter has an item there and a service is
     * bound. trackTitleView is nulled so refreshPlaybackUi rewrites the title; if the service is
     * not marked bound, the play Intent is also used to bind.
     */
    private void playTrackAt(int trackIndex) {
        boolean trackAvailable = true;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            trackAvailable = false;
        }

        if ( (trackAvailable) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the controls from the service. When this list is the one playing it sets the seek
     * range, title, elapsed and total times and starts the once-a-second updater while playing;
     * otherwise it disables the seek bar, resets both times to 0:00, shows the no-track title and
     * redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text yet, or the
                    // no-track text, so a title set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    // A position of -1 means unknown and shows as 0:00 with the bar at the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the player only while this list is playing; the elapsed time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Advances the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing, so the loop ends on its own after a
                    // pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio606469.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, keeping the no-track checks in
     * step with what would be shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private TextView trackTitleView;

    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * A color of -1 takes the icon color from the toolbar theme; any other value is used as given.
     * The inactive color for shuffle and repeat is the theme's disabled shade of it, or the active
     * color when the toolbar theme attribute does not resolve.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, style));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, style), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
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

    private TextView totalTimeView;

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The stored name wins, with SEQUENTIAL as its default; Enum.valueOf throws on a name that is
     * not a constant. The playlist, service and SEQUENTIAL fallbacks apply only if getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
     * Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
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
     * Sets the mode on the local playlist, shuffling it when turned on, and on the service's
     * playlist, which is reshuffled only if its order differs from the local one or there is no
     * local one. The mode is then shown, stored with a synchronous commit, and toasted when text
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist list2 = null;
        if (audioService != null) {
            list2 = audioService.getPlaylist();
        }
        if (list2 != null) {
            list2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = false;
                if (playlist != null) {
                    if (!list2.hasSameOrder(playlist)) { needShuffle = true; }
                } else {
                    needShuffle = true;
                }

                if (needShuffle) {
                    list2.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys; savePlaybackState
     * and refreshList use the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current image and tints it active; any other mode restores the shuffle
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first, then the local playlist; the indicator is updated and
     * the mode stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * active; OFF and any other value use the plain icon tinted inactive. The last setColorFilter
     * applies the chosen tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes back from preferences and redraws the two indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the reply is handled by PlaylistManagerReceiver, where not loaded leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent servicePlaylistIntent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.action.LOAD", null, this,
                Audio606469_PlaylistManager.class);
        String filePath = "Audio606469_playlist.json";

        servicePlaylistIntent
                .putExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
                        filePath);
        servicePlaylistIntent
                .putExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

        startService(servicePlaylistIntent);
    }

    /**
     * The manager's static slot holds this playlist when the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.action.SAVE", null, this,
                Audio606469_PlaylistManager.class);
        String filePath = "Audio606469_playlist.json";
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", filePath);

        Audio606469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers have already set playlist to the new list, so this compares the
                // service's list with it; a list that is neither equal nor the same playlist
                // leaves the service untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only while the new list's item there is the
                    // item the service is playing. Otherwise the track is searched for in the new
                    // list, first as an item and then by its URI. If neither search finds it, the
                    // index stays -1 and the new list's selection is left alone.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ( (newIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) ) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs when the player binds: stores the service, redraws, and reconciles playlists, then runs
     * any pending autoplay and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = ((AudioService) b.serviceRef.get());
            serviceBound = true;

            refreshPlaybackUi();

            // A paused player on this list makes the elapsed time blink.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if ( (playlist != null) && (audioService != null) ) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist gets this screen's list, with start
                // position 0 and no auto-resume.
                if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) ) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same list: this screen adopts the service's instance and puts it in the
                    // adapter, so both work on one object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Any pending autoplay runs here with the same stopped or paused checks that
                // refreshList makes.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }

            updateModeIndicators();

        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On bind, calls mergeCache with audio_cache.dat, then sets Audio606469_cache.dat as the cache
     * file, then resyncs cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606469_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusTracker = null;
        }
    };

    /**
     * serviceBound is true from the player's connection until onStop or a disconnect;
     * serviceBinding from the bind request until onStop.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Ignores each broadcast while the service plays another list. State changes update buttons,
     * blinking and times and then redraw the rows; position and text broadcasts update the seek
     * bar, elapsed time and title; errors replace the title with their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            int position = 0;

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Paused shows play and blinks the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Stopped resets the seek bar and time; the title is blanked unless it already
                // shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing already shows pause and resets progress to the start.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track text. While stopped, a title other than the
                // no-track text is blanked instead of showing the new text.
                String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex in the activity's own
     * preferences, read back by refreshList, plus the playlist's playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the manager's results. A load or expansion replaces the displayed playlist with the
     * manager's copy, reapplies the stored modes, syncs it with the service and redraws; a load is
     * also saved back. Not loaded triggers an expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // the same list as the one shown, false when no service is bound.
                boolean serviceIsSamePlaylist = true;
                if (audioService == null) {
                    serviceIsSamePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( (servicePlaylist != null) && !(servicePlaylist.isSamePlaylist(playlist)) ) {
                        serviceIsSamePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio606469_PlaylistManager.getCurrentPlaylist();

                // A null result from the manager leaves the current list and UI unchanged.
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // When the service was on this list, it is handed the new instance again after
                    // syncServicePlaylist.
                    if (serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old: build the list by expanding instead.
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without savePlaylist, since expandPlaylist asked for
                // SAVE_AFTER_EXPANDING; the spinner stops even when no playlist came back.
                boolean serviceIsSamePlaylist = true;
                if (audioService == null) {
                    serviceIsSamePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( (servicePlaylist != null) && !(servicePlaylist.isSamePlaylist(playlist)) ) {
                        serviceIsSamePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio606469_PlaylistManager.getCurrentPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    if (serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606469.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; ERROR_EXPANDING stops the spinner, while loading
                // and saving errors change nothing.
                String statusString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        return;
                    }
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the elapsed time visible, in case a blink left it hidden; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starting tint for the controls; the applyThemeColor call in onCreate replaces both colors.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * Each tick shows or hides the elapsed time and flips timeVisible, so the label blinks while
     * paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private boolean timeVisible = false;

    /**
     * Vertical scroll of the track info description, saved across recreation; updatePlayPause
     * resets it to 0 for a new track.
     */
    private int scrollY;

    /**
     * Refresh menu item, null until the options menu is built or when the refresh action is
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * Track from the AutoPlayTrack extra, -1 when none; reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set.
     */
    boolean showingTrackInfo;

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through it from its
         * background thread.
         */
        Audio606469 activity;

        /**
         * Walks the playlist's tracks and corrects their cache entries, returning whether anything
         * changed. With a player bound it also marks the current track's playing state, resets
         * stale playing marks and restarts queued downloads; without one it checks files only.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item is used, so no track
                    // matches as current.
                    boolean servicePlaysThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaysThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked cached loses that mark when storage is
                                // unavailable or its file is missing.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted when downloading is allowed, for
                                // cacheable non-live tracks only.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaysThisList || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player plays,
                            // PAUSED while paused, and is left unchanged in any other player
                            // state.
                            if (servicePlaysThisList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; each corrected entry sets the
                    // changed flag.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed for AsyncTask's Object result and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the rows only when the sync changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
