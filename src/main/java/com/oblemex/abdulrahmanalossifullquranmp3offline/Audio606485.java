/*
 * Shows one audio playlist with transport controls and keeps it in step with two bound services:
 * AudioService plays tracks and AudioCacheService holds per-track cache state. onCreate either
 * builds the playlist from resource arrays or asks Audio606485_PlaylistManager to load it. The
 * manager answers with local broadcasts, and PlaylistManagerReceiver adopts the new playlist,
 * pushes it to the service and refreshes the list. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them. The playerConnection callback reconciles the
 * two playlists and runs any pending autoplay. Shuffle and repeat modes persist in their own
 * preferences file.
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

public class Audio606485 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    /**
     * Keys in the getPrefs() file under which setPlaylistMode and setRepeatMode store the enum
     * names. getShuffleMode and getRepeatMode read them back with valueOf, so a stored string must
     * match a constant name exactly or valueOf throws IllegalArgumentException.
     */
    private static final String             PlaylistModePreference = "PLAYLIST_MODE";
    private static final String             RepeatModePreference = "REPEAT_MODE";
    /**
     * Extra carrying the playlist index in every play intent sent to AudioService from this class,
     * read back by the service to pick the starting track.
     */
    private static final String             ServiceIndexExtra = "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX";
    /**
     * Extra sent with the value 0 in each service intent built here; AudioServiceReceiver reads it
     * back from broadcasts but does not use the value.
     */
    private static final String             ServiceTypeExtra = "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE";
    /**
     * Same file name is sent with every LOAD, SAVE and EXPAND intent and to createLoadIntent, so
     * all playlist manager operations for this screen work on one file.
     */
    private static final String             PlaylistFilename = "Audio606485_playlist.json";
    /**
     * Assigned as expander.path both in expandPlaylist and when onCreate builds the playlist from
     * resources, so both routes produce playlists with the same path.
     */
    private static final String             PlaylistPath = "Audio606485/playlist_1045840_715513_606485";

    /**
     * Written by savePlaybackState into the activity's own preferences from getPreferences, not
     * the getPrefs() file. ListIndexPreference is read back by refreshTrackList to scroll the list
     * to the row that was on top.
     */
    private static final String             ListIndexPreference = "listIndex";
    private static final String             CurrentTrackPreference = "currentTrack";
    private static final String             PlayerStatePreference = "playerState";
    /**
     * Keys for onSaveInstanceState and the restore block in onCreate. They carry the track-info
     * dialog state, the last failed stream URL, the title text and the refresh-menu flags across
     * recreation.
     */
    private static final String             ShowingTrackInfoSavedInstance = "ShowingTrackInfo";
    private static final String             TrackInfoTitleSavedInstance = "TrackInfoTitle";
    private static final String             TrackInfoArtistSavedInstance = "TrackInfoArtist";
    private static final String             TrackInfoAlbumSavedInstance = "TrackInfoAlbum";
    private static final String             TrackInfoYearSavedInstance = "TrackInfoYear";
    private static final String             TrackInfoShoutcastSavedInstance = "TrackInfoShoutcast";
    private static final String             TrackInfoDescriptionSavedInstance = "TrackInfoDescription";
    private static final String             TrackInfoScrollYSavedInstance = "TrackInfoScrollY";
    /**
     * Holds the pending AudioItem as a Parcelable, so a track-info lookup that was in progress
     * counts as gettingTrackInfo after recreation.
     */
    private static final String             GettingTrackInfoSavedInstance = "GettingTrackInfo";
    private static final String             LastBad7HtmlSavedInstance = "LastBad7Html";
    private static final String             StatusTextSavedInstance = "StatusText";
    /**
     * Stores startProgressWhenActionReady, so a refresh animation requested before the menu
     * existed is replayed after recreation.
     */
    private static final String             RefreshPendingSavedInstance = "StartProgressWhenActionReady";
    private static final String             NeedRefreshActionSavedInstance = "NeedRefreshAction";
    private static final String             PlaylistExpandableSavedInstance = "PlaylistIsExpandable";
    /**
     * Extra read from NOW_PLAYING_TEXT_CHANGED broadcasts; an empty or missing value makes the
     * title fall back to the no_track string.
     */
    private static final String             LocalNowPlayingExtra = "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT";
    /**
     * Launch-intent extra naming a track index to start; onCreate reads it only when there is no
     * saved state, so a rotation does not replay it.
     */
    private static final String             AutoPlayTrackExtra = "AutoPlayTrack";

    // users can change streaming player type setting
    private PlayerType                      streamType = PlayerType.STREAM;

    // non-playback ui elements
    protected LinearLayoutManager           layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null. While it is
     * null, startRefreshAnimation just records the request in startProgressWhenActionReady.
     */
    private MenuItem                        refreshMenuItem;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    static  private AndromoActivity.ReachabilityChecker andromoHelper = new AndromoActivity.ReachabilityChecker();

    // reusable toast instance
    private Toast                           toast = null;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. updateTrackInfoDisplay fills it and
     * onSaveInstanceState reads its scroll offset; null until the dialog is first created.
     */
    private View                            trackInfoView;

    // saved instance state
    private boolean                         playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification. refreshTrackList or the service
     * connection callback clears it once used, so track 0 is auto-started at most once.
     */
    private boolean                         autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean                         retainingInstance;

    // external services and async tasks
    private CacheSyncTask                   cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver            audioServiceReceiver;
    private PlaylistManagerReceiver         playlistManagerReceiver;
    private SetRingtoneReceiver             ringtoneReceiver;
    /**
     * Obtained in onCreate; all receivers here are registered with it, so they only see broadcasts
     * sent through the local manager inside this app process.
     */
    private LocalBroadcastManager           localBroadcastManager;
    /**
     * Background lookup for the track-info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by lookedUpTrackInfo.
     */
    TrackInfoTask                           trackInfoTask;
    /**
     * Vertical offset of the track-info scroll view. onSaveInstanceState captures it,
     * updateTrackInfoDisplay restores it after layout, and enableSkipThrough resets it to 0 for
     * each newly fetched item.
     */
    int                                     trackInfoScrollY;
    /**
     * Text fields shown by dialog 2. setTrackInfo fills them; each one that is null or empty hides
     * its row in updateTrackInfoDisplay, and all are saved across recreation.
     */
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. onPrepareDialog(3) reads it to choose a task; when
     * it is null there, an error task is posted instead. It is saved as a Parcelable so the lookup
     * can restart after recreation.
     */
    AudioItem                               pendingTrackInfoItem;
    /**
     * URL of a stream whose metadata lookup failed; isNewHtml returns false for it, so
     * onPrepareDialog(3) shows basic info instead of querying that stream again. Volatile makes a
     * write on any thread visible to the main thread.
     */
    volatile String                         lastBadHtml;

    // update status indicator values
    private int                 activeTint = -536870913;
    /**
     * Both tints are recomputed by applyToolbarTheme. Shuffle and repeat icons use inactiveTint
     * when their mode is off and activeTint when it is on.
     */
    private int                 inactiveTint = -536870913;
    /**
     * Last toolbar background from onToolbarSwatchReady, also painted on the music controls layout
     * so the two match.
     */
    private int                 toolbarColor;

    // most recently-used posn
    private int lastRotation = -1;

    // application context settings
    int                                     appIndex = -1;
    /**
     * Kind of sound being set (1 ringtone, 2 notification, 3 alarm) while a permission flow runs;
     * -1 means none. It is also used as the runtime-permission request code, so
     * onRequestPermissionsResult can map back.
     */
    private int                             pendingPermissionRequest = -1;
    /**
     * Track position for the pending ringtone request (saveTrackWithPermission stores the position
     * here); -1 means none. It is cleared together with pendingPermissionRequest on every exit
     * from the flow.
     */
    private int                             pendingPermissionType = -1;

    // interface builder options
    private boolean                         ringtoneMenuEnabled = true;
    /**
     * Each flag gates one context-menu entry in onCreateContextMenu and its handler in
     * onContextItemSelected; a handler whose flag is off falls through to return true without
     * acting.
     */
    private boolean                         notificationMenuEnabled = true;
    private boolean                         alarmMenuEnabled = true;
    private boolean                         shareMenuEnabled = true;
    /**
     * Controls the toolbar share action: when false, onCreateOptionsMenu removes the share item
     * entirely.
     */
    private boolean                         shareActionEnabled = true;

    /**
     * Last text passed to setTrackTitle. Comparing it with the no_track string decides whether a
     * stop clears the title, and it is saved and restored across recreation.
     */
    private String statusText;

    // playback state
    private boolean                         blinkVisible = false;
    /**
     * Records a refresh-animation request made while refreshMenuItem was null; onCreateOptionsMenu
     * replays it once the item exists, and stopRefreshAnimation clears it.
     */
    private boolean                         startProgressWhenActionReady;
    /**
     * serviceBound follows the connection callbacks. serviceBindPending is set when bindService is
     * issued, so onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean                         serviceBound = false;
    private boolean                         serviceBindPending = false;
    /**
     * When true, the options menu keeps the refresh item; onCreate sets it to true for expandable
     * playlists.
     */
    private boolean                         needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2's OK or cancel; onPrepareDialog(2) fills the views
     * only while it is set, and it is saved across recreation.
     */
    boolean                                 showingTrackInfo;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, since it is also null before the first connection.
     */
    private AudioService                    audioService;
    private AudioCacheService               audioCacheService;
    private boolean                         audioCacheBound;
    /**
     * The playlist this activity shows. After the service connects it may be the very same
     * instance the service plays, so index and shuffle changes on it then act on playback too.
     */
    private Playlist                        playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding                    playbackSession;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler                   handler = new Handler();

    // index of track to start playing when service is ready
    private int                             autoPlayTrack = -1;

    // UI element widgets
    protected RecyclerView                  recycler;
    /**
     * Views are looked up lazily and cached. playTrackAt and onStop reset trackTitleView, and
     * onStop also resets seekBar, so they are found again after a restart.
     */
    private TextView                        trackTitleView;
    private TextView                        timeCurrentView;
    private TextView                        timeTotalView;
    /**
     * updatePlaybackUi looks this up again on each call; other code reads the cached value and
     * tolerates null.
     */
    private SeekBar                         seekBar;
    /**
     * Only one of the two buttons is visible at a time; updatePlayButtons swaps them.
     */
    private ImageButton                     pauseButton;
    private ImageButton                     playButton;

    /**
     * Reconciles this activity's playlist with the service's each time the service connects, then
     * performs any autoplay requested at launch or by an item click.
     */
    private ServiceConnection               playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced. The result may
            // be null, so later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Run first so the controls, title and seek bar reflect the service before the
            // playlists are reconciled.
            updatePlaybackUi();

            // update indicators
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A paused service playing this playlist blinks the elapsed time at once, without
                // waiting for the next STATE_CHANGED broadcast.
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                // determine if service playlist matches current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is not this playlist is left untouched; only a
                // missing or empty one is replaced with ours in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // synchronize our playlist with service playlist to allow
                        // service to maintain current track position and playback state
                        playlist = servicePlaylist;
                        // After this activity adopts the service's instance, later shuffle and
                        // index changes on playlist act directly on what the service plays.
                        // startPosition 0 and setAutoResume(false) keep the hand-over itself
                        // from starting audio.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Pointing the adapter at the service's instance makes the rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // service has no playlist, so update service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay only when the service is stopped, or paused on another playlist. For
                // example, after a rotation while this playlist is paused, canAutoPlay is false,
                // so the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (
                    audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over the generic first-track request. Both flags
                // are cleared whether or not playback started, so the request is used at most
                // once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // update play mode buttons to match service values
            updateShuffleIcon(getShuffleMode());
            // Icons come from the saved preferences, which getShuffleMode and getRepeatMode read
            // before looking at the playlist or service.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection               cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder pattern as the player; the cache service reference is used directly by
            // syncCache and the context-menu download actions.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // cache state files
            audioCacheService.mergeCache("audio_cache.dat");
            // mergeCache is called with the shared name before the filename switches to this
            // screen's own file. syncCache then rechecks the cache state of every item against the
            // service that now exists.
            audioCacheService.setCacheFilename("Audio606485_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // playbackSession is dropped along with the binding, since it belongs to the cache
            // service connection.
            playbackSession = null;
        }
    };

    // blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time label. Starting from blinkVisible false, the first tick
        // hides it and sets the flag true, the next shows it, and so on.
        @Override
        public void run() {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so it always holds the visibility the
                // next tick will set.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time each second while playing.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Exits quietly when the service or seek bar is gone, which also stops the chain of
            // reposts.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // get time
                    int ms = audioService.getCurrentPosition();

                    // update display
                    if (ms != -1)
                    {
                        // The bar's maximum was set to the duration in milliseconds by
                        // updatePlaybackUi, so the position in ms maps directly to progress.
                        seekBar.setProgress(ms);
                        setTimeCurrent(TimeFormatter.format(ms));
                    }
                    else
                    {
                        // -1 from getCurrentPosition means no position is known, so the label
                        // shows "0:00" instead of a formatted time.
                        seekBar.setProgress(ms);
                        setTimeCurrent("0:00");
                    }

                    // continue
                    if (audioService.isPlaying())
                    {
                        // Reposts itself only while the service is playing, so pause or stop ends
                        // the loop; updatePlaybackUi starts it again on the next Playing state.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track.
     * @param item track to describe
     * @return the "listening to" text
     */
    private String buildShareText(
        AudioItem item)
    {
        // Builds "title (details)" followed by an optional URI. With artist "A", album empty and
        // year "Y", the title "T" becomes "T (A, Y)"; with only a year, "T (Y)". The result is
        // always wrapped in the listening_to string resource.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Details are joined with ", " in the order artist, album, year, leaving out
                    // any that are null or empty.
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable URI is appended after a space, for example "T (A) http..." becomes
                // the share text; otherwise the decorated title is used alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title, the URI alone is shared; with neither, text stays empty before
                // formatting.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // listening_to is a format string taking the built text as its argument.
        return getString(R.string.listening_to, text);
    }

    // play and pause buttons update method
    private void updatePlayButtons(
        boolean playing)
    {
        // The pause button shows only when the service plays this playlist. If it plays another
        // playlist, play stays visible, so the user can start this one.
        boolean disablePlay = playing && isPlayingPlaylist();

        // Looked up lazily, as in onCreate, so the method works before or after the listeners are
        // set.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (disablePlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (disablePlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String buildAnalyticsEvent()
    {
        // "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the human-readable label of the specified item type.
     *
     * @param type one of the <code>RingtoneManager.TYPE_*</code> values
     * @return the description of the specified type
     */
    private String getRingtoneTypeLabel(
        int type)
    {
        // Maps a RingtoneManager type to its label for toasts. setRingtoneForTrack passes only the
        // three supported types; any other value throws IllegalArgumentException.
        int labelResource;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResource);
    }

    /**
     * Returns settings preferences
     * @return a reference to the preferences
     */
    private SharedPreferences getPrefs()
    {
        // get custom shared preferences
        return getSharedPreferences(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Returns saved or current repeat mode
     * @return the last state associated with repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference is read first, with OFF's name as default; an unknown stored name
        // makes valueOf throw. The playlist, then the service, then OFF serve only when the
        // preference lookup yields nothing.
        Playlist.RepeatMode repeat = null;

        // get saved value
        SharedPreferences prefs = getPrefs();
        // getPrefs always names the same file, so repeat mode survives restarts and is shared by
        // all instances of this activity.
        if (prefs != null)
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(
                RepeatModePreference,
                Playlist.RepeatMode.OFF.name()));

        // if no saved value, get current
        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        // Callers use this for icons, menu check marks and the playlist that was just loaded, so
        // the preference value overrides whatever mode a loaded playlist carried.
        return repeat;
    }

    /**
     * Returns saved or current shuffle mode
     * @return the last state associated with random play mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the stored preference first, defaulting to SEQUENTIAL's
        // name; then the playlist, the service and finally SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;

        // get saved value
        SharedPreferences prefs = getPrefs();
        // An unknown stored name makes valueOf throw IllegalArgumentException, so only names
        // written by setPlaylistMode should be stored under this key.
        if (prefs != null)
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(
                PlaylistModePreference,
                Playlist.ShuffleMode.SEQUENTIAL.name()));

        // if no saved value, get current
        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Dialog click listener that opens the system screen for granting
     * <code>WRITE_SETTINGS</code> permission.
     */
    private DialogInterface.OnClickListener WriteSettingsPermissionDialogListener =
            new DialogInterface.OnClickListener() {
                // Shown by requestWriteSettingsPermission through showConfirmDialog, which
                // attaches this one listener to both the yes and no buttons.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which tells the buttons apart: only the positive button opens the settings
                    // screen.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:

                            // user agreed; start an activity for request to process system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app directly,
                            // not the list of all apps.
                            intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                            // Request code 50 is the one onActivityResult checks; on return it
                            // resumes the stored ringtone request if permission was granted.
                            startActivityForResult(
                                intent,
                                50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // A no, or any other button, abandons the pending ringtone request, so
                            // a later permission result cannot act on it.
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            };

    /**
     * Checks whether the URL differs from the last one that failed.
     * @param url URL to check
     */
    private boolean isNewHtml(
        String url)
    {
        // A null URL returns false, so a stream item with no URI never starts a metadata query;
        // any other URL except the last failed one returns true.
        final boolean result = (url != null && !url.equals(lastBadHtml));
        return result;
    }

    private boolean isCachedFileAvailable(
        String fileName)
    {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks that the service's path for the name exists. The file check runs on the calling
        // thread, which for CacheSyncTask is its background thread.
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getPath(fileName)).exists();
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache()
    {
        // Cancelling the old task first means only one sync runs at a time. A fresh task is built
        // each time because an AsyncTask can be executed only once.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, since doInBackground reads the
        // playlist and both services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshTrackList()
    {
        // Called from onCreate and from the playlist broadcasts; before the recycler exists there
        // is nothing to refresh.
        if (recycler == null)
            return;

        // update adapter with loaded playlist
        if (recycler.getAdapter() == null)
        {
            // The adapter is created once with this activity as click and context-menu listener;
            // later calls only swap the playlist, which keeps the adapter instance.
            recycler.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio606485));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // A new playlist means new items whose cache states must be checked against the files.
        syncCache();

        // get prefs for returning restoring top row
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the top row saved by savePlaybackState; 0 when nothing was saved.
            int index = prefs.getInt(ListIndexPreference, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // refresh track list is called by onCreate() and also each time updated playlist is loaded
        if (playlist != null && audioService != null)
        {
            // check if an item click requested that we start playing audio
            if (autoPlayTrack >= 0)
            {
                // Same rule as in playerConnection: start only if the service is stopped, or
                // paused on a different playlist, so an ongoing session of this playlist is never
                // interrupted.
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                // if service is stopped, or paused with a different playlist
                if (audioService.isStopped() || (
                    audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(autoPlayTrack);
                }

                // prevent future autoplay requests from restarting audio when we rotate screen
                autoPlayTrack = -1;
            }

            // check if user requested that we start playing first item
            else if (autoPlayPending)
            {
                // Reached only when no explicit index was requested; it starts the first track
                // under the same stopped-or-other-playlist condition.
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                // if service is stopped, or paused with a different playlist
                if (audioService.isStopped() || (
                    audioService.isPaused() && !playlistsMatch))
                {
                    // Playback starts at index 0, not at the playlist's current index.
                    playTrackAt(0);
                }
            }

            // prevent future refresh call from attempting autoplay
            autoPlayPending = false;
        }
    }

    /**
     * Fills the track information fields.
     * @param audioItem item to describe
     * @param streamInfo stream metadata, if any
     */
    private void setTrackInfo(
        AudioItem audioItem,
        StreamInfo streamInfo)
    {
        // Fills the trackInfo* fields read by updateTrackInfoDisplay; it does not touch any view
        // itself.
        String shoutcast;
        // Matches StreamInfo.empty() by reference, so only a metadata object other than that one
        // adds the stream lines.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String eol = System.getProperty("line.separator");

            // A non-empty song title is appended after two line separators. For example, "Station"
            // with song "Song" gives "Station", a blank line, then "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                audioItem.title + eol + eol + streamInfo.getSongTitle() :
                audioItem.title;
            // Five lines, each from a format string: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast =
                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so updateTrackInfoDisplay hides those
        // rows for any item described by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself and may be null, which hides the description
        // row.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows track information dialog
     * @param audioItem item to show
     * @param streamInfo stream metadata
     */
    void showTrackInfo(
        final AudioItem audioItem,
        final StreamInfo streamInfo)
    {
        // Clears the task and pending item first, so a later prepare of dialog 3 finds nothing
        // pending.
        lookedUpTrackInfo();

        // update UI
        if (handler != null)
        {
            // The UI work is posted to the handler's thread, so this method can be called from a
            // background callback.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // hide progress indicator
                    removeDialog(3);

                    // Fields must be filled before showDialog(2), because onPrepareDialog(2) reads
                    // them when the dialog is shown.
                    setTrackInfo(audioItem, streamInfo);
                    // Each new result starts scrolled to the top, not at the previous dialog's
                    // offset.
                    enableSkipThrough();

                    // show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before this call, because onPrepareDialog(2)
                    // refreshes the views only when it is true.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets playlist mode.
     * @param shuffleMode mode to set
     * @param message toast message to show after setting mode
     */
    private void setPlaylistMode(
        Playlist.ShuffleMode shuffleMode,
        String message)
    {
        // The activity's playlist takes the mode first and is reshuffled when shuffle is turned
        // on.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold the very same instance. When its order already matches, the second
        // shuffle is skipped, so a shared playlist is not shuffled twice.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // A null activity playlist always reshuffles the service copy when shuffle is turned
            // on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                    servicePlaylist.shuffle();
        }

        // update status inidicator
        updateShuffleIcon(shuffleMode);

        // update prefs
        SharedPreferences prefs = getPrefs();
        // Written to the getPrefs() file, which getShuffleMode reads, so the new mode outlives
        // this instance.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    PlaylistModePreference,
                    shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the value immediately
                // afterwards.
                editor.commit();
            }
        }

        // give user feedback
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(
        Playlist.RepeatMode mode)
    {
        // The icon shape tells ONE_TRACK (repeat-one) apart from ALL_TRACKS (plain repeat), and
        // the tint tells on from off.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeat);
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeatOne);
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeat);
                    // ALL_TRACKS keeps the plain repeat icon and ends with activeTint, which is
                    // what tells it apart from OFF.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeat);
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIcon(
        Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any
            // other value reset the drawable and dim it.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    Drawable shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(shuffle);
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(shuffle);
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String message)
    {
        // Unlike shuffle, repeat goes to the service by method, so it applies even when the
        // service holds another playlist instance.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // update status inidicator
        updateRepeatIcon(repeatMode);

        // update prefs
        SharedPreferences prefs = getPrefs();
        // Stored in the getPrefs() file that getRepeatMode reads first.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    RepeatModePreference,
                    repeatMode.name());
                editor.commit();
            }
        }

        // give user feedback
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(
        String message)
    {
        if (message != null && message.length() > 0)
        {
            // One toast is created and reused, so rapid taps replace its text instead of queueing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives both yes and no; it must tell them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.yes, onClickListener)
            .setNegativeButton(R.string.no, onClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Requests permission needed to change system settings
     */
    private void requestWriteSettingsPermission(
        int pendingRequest,
        int pendingType)
    {
        // The kind and track position are kept until the settings screen returns to
        // onActivityResult.
        pendingPermissionRequest = pendingRequest;
        pendingPermissionType = pendingType;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            WriteSettingsPermissionDialogListener,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing without a choice also drops the pending request.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    /**
     * Permission response handler
     * @param requestCode 1 ringtone, 2 notification, 3 alarm
     * @param permissions requested permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // The request code is the sound kind (1, 2 or 3) that was passed when the permission was
        // requested; pendingPermissionType still holds the track position.
        switch (requestCode) {
            case 1:
            {
                // An empty result array, as when the request is interrupted, counts as denial and
                // nothing is set.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(
                        pendingPermissionType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(
                        pendingPermissionType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(
                        pendingPermissionType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Request codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every outcome, including denial and the default case, so stale values
        // never leak into a later request.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Updates play/pause buttons, seek bar and title text to synchronize
     * the UI with current playback state.
     */
    private void updatePlaybackUi()
    {
        // Looked up on each call, since onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // if service is playing our playlist
            if (audioService != null && isPlayingPlaylist())
            {
                // enable seek bar
                seekBar.setEnabled(true);

                // Until the service is prepared its duration is unknown, so the bar only resets to
                // 0.
                if (audioService.isPrepared())
                {
                    // The maximum is the duration in milliseconds, matching the positions passed
                    // to setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // check if track title bar has been set yet
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String value = null;
                    // -1 means no position yet; the bar and label show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        value = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }
                    setTimeCurrent(value);

                    // set total time
                    position = audioService.getDuration();
                    value = null;
                    // -1 means no duration is known; the total shows "0:00".
                    if (position != -1)
                        value = TimeFormatter.format(position);
                    else
                        value = "0:00";
                    setTimeTotal(value);

                    // send progress updates each second to set seekbar and time strings
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // register a user listener to change playback spot in response to seek bar moves
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // The listener is set on each call; it replaces any listener set earlier.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser)
                    {
                        // handle dragging seek bar finger by seeking
                        if (fromUser && audioService != null)
                        {
                            // Dragging seeks only when the service plays this playlist, but the
                            // label follows the thumb either way.
                            if (isPlayingPlaylist())
                                audioService.seekTo(seek);
                            setTimeCurrent(TimeFormatter.format(seek));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seek)
                    {
                        // do nothing
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seek)
                    {
                        // do nothing
                    }
                });

                // set play buttons
                updatePlayButtons(audioService.isPlaying());
            }

            // service not ready
            else
            {
                // reset display
                seekBar.setEnabled(false);
                // Without a service playing this playlist, every control is reset and the blinking
                // stops, so no stale time or title remains.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // refresh track list view
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Rows are redrawn so no row keeps showing a playing or paused state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the current time field
     * @param formatted formatted time string
     */
    private void setTimeCurrent(
        String formatted)
    {
        // get cached value
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        // refresh displayed value
        if (timeCurrentView != null)
            timeCurrentView.setText(formatted);
    }

    /**
     * Refreshes the total time field
     * @param formatted formatted time string
     */
    private void setTimeTotal(
        String formatted)
    {
        // get cached value
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        // refresh displayed value
        if (timeTotalView != null)
            timeTotalView.setText(formatted);
    }

    private void startBlink()
    {
        // Called when the service reports Paused for this playlist.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlink()
    {
        // Needs the time view; restoring VISIBLE afterwards keeps a stop from leaving the label in
        // its hidden blink phase.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and starts the refresh animation.
     */
    private void expandPlaylist()
    {
        // send intent with EXPAND action to PlaylistManager
        Intent serviceIntent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio606485_PlaylistManager.class);

        // The built playlist is handed to the manager through setCurrentPlaylist before the EXPAND
        // intent is started, with modes taken from the preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PlaylistPath;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio606485_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids of the track arrays are sent, not their contents.
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio606485_track_files);
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio606485_track_titles);
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio606485_track_descriptions);
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio606485_track_types);
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
            PlaylistFilename);
        // With this flag set the manager is asked to save once expansion is done, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(serviceIntent);

        // Stopped again by PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
        startRefreshAnimation();
    }

    private void loadPlaylist(
        long maxAgeMilliSecs)
    {
        // send intent with LOAD action to PlaylistManager
        Intent serviceIntent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.LOAD",
            null,
            this,
            Audio606485_PlaylistManager.class);

        // add required filename param
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
            PlaylistFilename);
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
        // receiver call expandPlaylist.
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
        startService(serviceIntent);
    }

    private void startRefreshAnimation()
    {
        // With the menu item present the action view expands at once; otherwise the request is
        // stored and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Also clears the stored request, so a menu created later does not restart the animation.
        startProgressWhenActionReady = false;
    }

    /**
     * Starts the service playing the track at the given index.
     *
     * @param index index of audio item in playlist
     */
    private void playTrackAt(
        int index)
    {
        // The current index is set before the playlist is handed over, so the service starts from
        // it.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // Nothing is started unless the adapter holds an item at this index and the service is
        // connected.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // create an intent to start playing the current playlist at index specified
            audioService.setPlaylist(playlist);
            // startPosition 0 and no auto-resume make the track start from its beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            // The index extra tells the service which track to play.
            serviceIntent.putExtra(
                ServiceIndexExtra,
                index);
            startService(serviceIntent);

            // reset track title view so it is looked up again
            trackTitleView = null;

            // make sure service is bound so we get a connection callback where we can set play buttons and set up progress bar updates
            if (!serviceBound)
            {
                // When unbound, the method returns after binding, because onServiceConnected will
                // call updatePlaybackUi.
                serviceBindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // call update function if currently bound
            updatePlaybackUi();
        }
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.action.SAVE",
            null,
            this,
            Audio606485_PlaylistManager.class);
        serviceIntent.putExtra(
            "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME",
            PlaylistFilename);

        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // is started.
        Audio606485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Updates the service playlist to match a newly loaded playlist.
     * @param newPlaylist loaded playlist
     */
    private void syncServicePlaylist(
        Playlist newPlaylist)
    {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();

                // if playlist configuration has changed
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service holding a different playlist is left alone and keeps playing its
                    // own.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is kept only while, in the new playlist, it points
                    // at the item the service reports as current. Otherwise the service's current
                    // item is looked up in the new playlist, first as an item and then by its URI.
                    // -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service reports index 5 and the new playlist's item 5 is
                    // the service's current item, 5 is kept; if not, the item is looked up by
                    // object and then by URI.
                    if (index == -1 || !AudioItem.areSame(
                        newPlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // only update playlist pointer if index is valid
                    if (newPlaylist.isValidIndex(index))
                    {
                        // An index that is invalid, such as -1, leaves the new playlist's own
                        // current index unchanged.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // match playback state as well
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // update service playlist to match loaded version
            audioService.setPlaylist(newPlaylist);
            // Every handed-over playlist starts from position 0.
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(
        int position)
    {
        // A negative position (no row) is ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        int position)
    {
        // The group id encodes the action and the item id encodes the track position;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; the other entries still appear with
                // a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio606485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // get activity parent from arrays
        String[] parentArray = getResources().getStringArray(
            R.array.activity_000_classes);

        // Parent screens come from a string array resource rather than code.
        return parentArray;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static checker with the "material" key.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(
        int background,
        int theme)
    {
        // update window
        if (background != -1)
        {
            // -1 means no toolbar color; the controls sheet is repainted only for a real color.
            toolbarColor = background;

            LinearLayout sheetLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (sheetLayout != null)
                sheetLayout.setBackgroundColor(toolbarColor);
        }

        // update interface elements with adaptive theme
        applyToolbarTheme(theme);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra(
                    ServiceIndexExtra,
                    playlist != null ? playlist.getCurrentIndex() : 0);
                // 0 is the player type sent with every play request from this class.
                intent.putExtra(
                    ServiceTypeExtra,
                    0);
                startService(intent);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are plain service actions and apply to whatever the service is
            // playing.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // If the service plays this playlist, the service skips. Otherwise only the local
            // index moves and the rows are redrawn, without starting audio.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL is passed as the advance reason.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the saved mode, so it stays in step with the preferences and not
            // only with the playlist object.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode())
            {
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

    /**
     * Handles context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info, 11 download and play, 12 download, 13 cancel download,
     * 14/15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Item ids here are track positions from onCreateContextMenu; -1 goes to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only records the item and opens progress dialog 3; onPrepareDialog(3) then
        // starts the lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean updated = false;
        // The label lets "break groups" inside the inner switch skip the analytics lines and reach
        // return true; a plain break there runs the analytics first.
        groups:
        switch (groupId)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Writing system settings must be allowed first; saveTrackWithPermission then
                    // checks storage permission before setting the sound.
                    if (canWriteSettings())
                        saveTrackWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        saveTrackWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        saveTrackWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Share text from the item; the fallback with the app name applies
                            // only when the text is empty.
                            String text = buildShareText(audioItem);
                            String shareText = text.length() == 0 ?
                                getString(R.string.listening_to, AppUtils.getAppName(this, appIndex)) :
                                text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // When the item or playlist is missing, a toast was already shown and nothing
                    // is started.
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
            {
                switch (groupId)
                {
                    case 11:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // Distinct request codes for each PendingIntent keep them from
                                // matching and replacing one another.
                                int requestCode = RequestCodes.next();
                                Playlist playlistModel = playlist;
                                String title = audioItem.title;

                                // intent to play the track once it is cached
                                Intent playIntent = new Intent(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                // The play intent names the track index, the player type 0, the
                                // playlist id and the manager's action prefix, so the service can
                                // play the track once it is cached.
                                playIntent.putExtra(ServiceIndexExtra, itemId);
                                playIntent.putExtra(ServiceTypeExtra, 0);
                                if (playlistModel != null)
                                {
                                    playIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID",
                                        playlistModel.id);
                                }
                                playIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio606485_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE",
                                        title);
                                }
                                // A LOAD intent for this playlist file travels with the play
                                // intent as a PendingIntent.
                                Intent loadIntent = Audio606485_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                                playIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent requestIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (requestIntent != null)
                                {
                                    // When bound, the cache service is called directly and the
                                    // extras below are not needed.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, requestIntent);
                                        break;
                                    }

                                    // audio cache not bound, start service
                                    Intent cacheIntent = new Intent(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                    cacheIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
                                        true);
                                    cacheIntent.putExtra(
                                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT",
                                        requestIntent);
                                    startService(cacheIntent);
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // A missing, non-cacheable or live item returns true without any action.
                        break groups;

                    case 12:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // Download without autoplay, directly when bound, otherwise
                                // through a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY",
                                    false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;

                    case 13:
                        // Cancelling needs the bound service; there is no intent fallback.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break groups;

                    case 14:
                    case 15:
                        // Both ids play the track at this position.
                        playTrackAt(itemId);
                        break;

                    case 16:
                        // Pause and stop act only when this item is the current track of the
                        // playlist the service is playing.
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 17:
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            // For the current playing track the service seeks to 0 as well; any
                            // other track only has its stored position reset, which needs the
                            // cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                                updated = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                                updated = true;
                            }

                            // Rows are redrawn only when something was reset.
                            if (updated)
                            {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;

                    case 19:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Delete goes to the bound service directly, otherwise through a
                                // DELETE intent that starts it.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.delete(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI",
                                    audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;

                    default:
                        // Unknown groups are handed to the base class.
                        return super.onContextItemSelected(item);
                }
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    /**
     * Updates play/pause buttons and track title for incoming player
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this playlist, so another
            // playlist's events never change this screen.
            String action = intent.getAction();

            // if current playlist is playing
            if (!isPlayingPlaylist())
                return;

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra(
                    ServiceTypeExtra,
                    0);

                // valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // A new track is starting: title from the service, pause button shown, time
                    // reset.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    // The title is cleared only if a real title is shown; a no_track title is
                    // kept.
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        // reset track name if there is a valid playlist
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:

                        // updatePlaybackUi also restarts the once-a-second progress updates.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:

                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // refresh track list view
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Rows are redrawn after every state change so each row shows its current state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Uses the cached seek bar; before updatePlaybackUi has found it, the position
                // update is skipped.
                if (seekBar != null)
                {
                    int seek = intent.getIntExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION",
                        0);

                    // set bar
                    seekBar.setProgress(seek);

                    // set time display value
                    setTimeCurrent(TimeFormatter.format(seek));
                }
            }

            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newStatusText = intent.getStringExtra(LocalNowPlayingExtra);
                // Empty text becomes no_track. Non-empty text becomes "" when the service has
                // stopped and a real title is shown, which matches the Stopped handling above.
                if (newStatusText != null && newStatusText.length() != 0)
                {
                    // clear the text if service has stopped
                    if (audioService != null &&
                        AudioService.PlaybackState.Stopped == audioService.getPlaybackState() &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        newStatusText = "";
                    }
                }
                else
                {
                    newStatusText = getString(R.string.no_track);
                }
                setTrackTitle(newStatusText);
            }

            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }

            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                // The error text replaces the title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's replies to LOAD, EXPAND and SAVE.
            String action = intent.getAction();

            // loaded playlist from disk
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // if service has no playlist or a matching one
                boolean willplay = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // modes are stored in separate pref
                Playlist.RepeatMode repeat = getRepeatMode();
                // Modes are read from the preferences before the playlist is replaced and then
                // applied to it, so saved modes win over those stored in the file.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio606485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded playlist becomes ours. Callers of syncServicePlaylist assign the
                    // field first, so inside that method the field and the argument are the same
                    // object.
                    playlist = loadedPlaylist;

                    // re-initialize mode settings from prefs
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Refreshing may also run a pending autoplay, now that both a playlist and the
                    // service may exist.
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // resave with updated modes
                    savePlaylist();

                    // willplay was computed against the previous playlist, before it was replaced.
                    if (willplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls and blink state follow the new playlist.
                    updatePlaybackUi();

                    // update indicators
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }

            // failed loading playlist from disk
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }

            // expanded playlist
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // if service has no playlist or a matching one
                boolean willplay = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // modes are stored in separate pref
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio606485_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // re-initialize mode settings from prefs
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (willplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }

            // saved playlist to disk
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to update
            }

            // handle error
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws for a status string that names no PlaylistStatus.
                String statusString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error affects this screen, by stopping the refresh
                        // animation.
                        case ERROR_EXPANDING:

                            // hide progress indicator
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // The layout is set through this override, which the base class calls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set title
        setToolbarTitle(R.string.Audio606485_activity_title);

        // install player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is inflated with the player controls layout; if nothing is inflated, the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null)
                viewStub.setVisibility(View.GONE);
        }

        // register UI event listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // This activity's onClick handles every control, distinguishing them by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        // get and hook up shuffle and repeat indicator listeners
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // get list view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when its contents change.
        recycler.setHasFixedSize(true);

        // create layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only looked up once per instance.
        if (appIndex == -1)
            appIndex = AppUtils.getAppNameResId(this);

        boolean gettingTrackInfo;

        // restore instance state
        if (savedInstanceState != null)
        {
            // gettingTrackInfo starts as the showing flag and becomes true when a pending lookup
            // was saved.
            gettingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoSavedInstance);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlSavedInstance);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoSavedInstance);
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleSavedInstance);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumSavedInstance);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistSavedInstance);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearSavedInstance);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastSavedInstance);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionSavedInstance);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYSavedInstance, 0);

            statusText = savedInstanceState.getString(StatusTextSavedInstance);
            // Restores the title text shown before recreation.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(RefreshPendingSavedInstance);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionSavedInstance);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistExpandableSavedInstance);
        }
        else
        {
            gettingTrackInfo = false;
        }

        // check intent for an index to play
        Intent currentIntent = getIntent();
        boolean notificationClick = false;
        if (currentIntent != null)
        {
            // A launch index is honoured only on a fresh start, so a rotation does not replay it.
            autoPlayTrack = savedInstanceState != null ? -1 : currentIntent.getIntExtra(
                AutoPlayTrackExtra,
                -1);
            notificationClick = currentIntent.getBooleanExtra(
                "fromNotification",
                false);
        }

        // try to autoplay when list is initially loaded, ignore later orientation changes
        autoPlayPending = savedInstanceState == null && !notificationClick;

        // When the manager is not busy, decide between loading a file and building from resources.
        if (!Audio606485_PlaylistManager.isLoading(this))
        {
            // determine if playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio606485_track_types,
                R.array.Audio606485_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Passes a maximum age of one day normally and 0 while a track-info dialog is
                // shown or being fetched.
                loadPlaylist(
                    !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L); // 1 day
            }
            else
            {
                // create expander with current modes
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PlaylistPath;
                // fromResources returns the expander used from here on.
                expander = expander.fromResources(
                    this,
                    R.array.Audio606485_track_files,
                    R.array.Audio606485_track_titles,
                    R.array.Audio606485_track_descriptions,
                    R.array.Audio606485_track_types);

                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // use resources alone
                playlist = expander.build();
                // Builds the list at once, since there is nothing to wait for.
                refreshTrackList();
            }
        }
        else
        {
            // The manager is busy, so no new request is sent. The flags are recomputed only on a
            // fresh start; otherwise they came from the saved state.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio606485_track_types,
                    R.array.Audio606485_track_files);
            }

            // An expansion that is already running shows the refresh animation.
            if (Audio606485_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // allow the volume keys to control streaming volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // get rotation to watch for changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means the tints are taken from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 is created once and reused by showDialog; trackInfoView points at its
            // latest content.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog(2) stops
                                // refreshing the views and the state is not saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // progress while getting track info
            case 3:
            {
                // Dialog 3 is an indeterminate progress dialog; onPrepareDialog(3) starts the
                // lookup when it is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so it is
                        // built anew next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            // reset this here to free garbage collection
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as a toolbar action with its icon.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a stored animation request is
        // replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu from the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // interrupt the track info task
        if (trackInfoTask != null)
        {
            // A running lookup is cancelled so it cannot act on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The reference is dropped; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Each repeat item applies only when a playlist exists; otherwise it is passed to
                // the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // A prepared service supplies the now-playing text plus a shareable URI, for
                // example listening_to("X") followed by a space and the URI. Otherwise the
                // playlist's current item is described.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // With no text at all, the app name is shared instead.
                String shareText = text.length() == 0 ?
                    getString(R.string.listening_to, AppUtils.getAppName(this, appIndex)) :
                    text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // handled stays false, so the base class also receives these items after the mode
                // is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop goes to the service whatever it is playing.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        super.onPause();

        // save list position and playback state
        savePlaybackState();

        // reset flag
        retainingInstance = false;
    }

    /**
     * Ends the retrieval of track information: the task and the pending item are cleared.
     */
    void lookedUpTrackInfo()
    {
        // reset this here to free garbage collection
        trackInfoTask = null;
        // Clearing both means a later prepare of dialog 3 finds no pending item.
        pendingTrackInfoItem = null;
    }

    /**
     * Fills the track information dialog's views from the track information fields.
     */
    void updateTrackInfoDisplay()
    {
        // Every section is shown only when its text is non-empty and hidden otherwise, heading and
        // divider included.
        if (trackInfoView != null)
        {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A missing title shows the track_has_no_title string.
            if (titleView != null)
                titleView.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));

            // artist (optional)
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // album (optional)
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // year (optional)
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // shoutcast (optional)
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // restore scroll position once the view is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved offset is applied after layout, because scrolling before the
                    // content is measured would have no effect.
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(
                                    0,
                                    trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the next track information dialog to its top.
     */
    void enableSkipThrough()
    {
        // Every new lookup opens the dialog at the top.
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Views are filled only while showingTrackInfo is set.
            case 2:
            {
                if (showingTrackInfo)
                    updateTrackInfoDisplay();
                break;
            }

            // start getting track info
            case 3:
            {
                // The pending item decides the lookup: stream metadata, an asset's tags or a
                // remote file's tags.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                {
                    // For a live stream a metadata query runs, unless this URL failed before; in
                    // that case basic info is shown at once.
                    if (audioItem.type.isLiveStream())
                    {
                        // query stream metadata unless this URL failed before
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask streamInfoTask = new MetadataTask(new Audio606485DownloadListener(this, audioItem));
                            // Stored so a cancel or onDestroy can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                            return;
                        }

                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    // Assets and remote files share this listener for their results.
                    TrackInfoListener listener = new Audio606485TrackInfoListener(this, audioItem);

                    // read metadata from the bundled asset
                    if (audioItem.isAsset())
                    {
                        // Bundled files are read through an asset descriptor.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String path = audioItem.uri;
                            // The playlist folder is prefixed when set. For example, folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            // When the asset cannot be opened, the task and item are cleared and
                            // basic info is posted.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // show the basic track info instead
                            if (handler != null)
                            {
                                handler.post(new Audio606485ShowTrackInfoTask(this, audioItem));
                            }
                            return;
                        }
                    }

                    // read metadata from the remote file
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    // Any item that is neither a stream nor an asset is read from its URI.
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { audioItem.uri });
                    return;
                }

                // With no pending item, as after a cancel, the progress dialog is removed, with a
                // toast that no info could be got.
                if (handler != null)
                {
                    // With nothing pending, an error task is posted.
                    handler.post(new Audio606485ErrorTask(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check marks follow the saved modes each time the menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF is the default check, and any other mode value also checks it.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setTrackTitle(
        String title)
    {
        // statusText is updated even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's saved status.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio606485_PlaylistManager.readStatus(this);
            // EXPANDED expands again; SAVED reloads with a one-day maximum age.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // 1 day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // restore service connections
        if (!serviceBound && !serviceBindPending)
        {
            // The pending flag is set before binding, so a second onStart does not bind again;
            // both services are bound together under it.
            serviceBindPending = true;
            Intent intent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                ServiceTypeExtra,
                0);
            bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
            // The cache service binding goes through cacheConnection, which runs syncCache once
            // connected.
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // start receivers
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            // The receivers only see broadcasts that match these actions and carry the default
            // category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606485.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The controls are synchronised even before the service connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void savePlaybackState()
    {
        // Nothing is saved before the list is set up.
        if (layoutManager == null)
            return;

        // get first completely visible item
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, so 0 is saved.
        if (index == -1)
            index = 0;

        // save top row number
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(
                    ListIndexPreference,
                    index);

                // also save state of current playlist
                if (playlist != null)
                {
                    // The playback state name and current index of the playlist are stored next to
                    // the list position.
                    editor.putString(
                        PlayerStatePreference,
                        playlist.playbackState.name());
                    editor.putInt(
                        CurrentTrackPreference,
                        playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio606485_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A sync still running is cancelled so it cannot update a stopped screen.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from service
        if (serviceBound)
        {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets a lookup restart after recreation.
        if (pendingTrackInfoItem != null)
            outState.putParcelable(GettingTrackInfoSavedInstance, pendingTrackInfoItem);
        outState.putString(LastBad7HtmlSavedInstance, lastBadHtml);

        outState.putBoolean(ShowingTrackInfoSavedInstance, showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYSavedInstance, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleSavedInstance, trackInfoTitle);
        outState.putString(TrackInfoAlbumSavedInstance, trackInfoAlbum);
        outState.putString(TrackInfoArtistSavedInstance, trackInfoArtist);
        outState.putString(TrackInfoYearSavedInstance, trackInfoYear);
        outState.putString(TrackInfoShoutcastSavedInstance, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionSavedInstance, trackInfoDescription);

        outState.putBoolean(RefreshPendingSavedInstance, startProgressWhenActionReady);
        outState.putBoolean(NeedRefreshActionSavedInstance, needRefreshAction);
        outState.putBoolean(PlaylistExpandableSavedInstance, playlistExpandable);

        outState.putString(StatusTextSavedInstance, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent result)
    {
        // returned from the write settings screen
        if (requestCode == 50)
        {
            // Returned from the settings screen; if writing is now allowed, the stored request
            // resumes through the storage permission check.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    saveTrackWithPermission(
                        pendingPermissionRequest,
                        pendingPermissionType);
            }
            else
            {
                // reset for future permission requests
                pendingPermissionRequest = -1;
                // Denial clears the request.
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void applyToolbarTheme(
        int backColor)
    {
        // -1 takes the active tint from the theme's icon color; any other value is used directly
        // as the tint.
        if (backColor == -1)
        {
            final int res = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme);
            if (res != 0)
            {
                // determine color based on theme
                activeTint = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, res));
            }
        }
        else
        {
            activeTint = backColor;
        }

        // The inactive tint equals the active one unless the theme supplies a disabled color.
        inactiveTint = activeTint;
        int res = ThemeUtils.resolveResourceId(
            this,
            R.attr.toolbar_theme);
        if (res != 0)
        {
            inactiveTint = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, res), activeTint);
        }

        // tint player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Playback controls and times take the active tint; shuffle and repeat start inactive
        // until their update methods run.
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so the ringtone entry still appears.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is granted.
     * @param request 1 ringtone, 2 notification, 3 alarm
     * @param position index of the track
     */
    private void saveTrackWithPermission(
        int request,
        int position)
    {
        // The kind and position are stored first so every branch below can finish or clear the
        // request.
        pendingPermissionRequest = request;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog asks again only after a yes; no or cancel clears the
                // request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // User agreed; show prompt again
                                    ActivityCompat.requestPermissions(
                                        Audio606485.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    request);
            }
        }
        else
        {
            // we have permission to save files, go ahead and do it
            switch (request)
            {
                // The kind maps to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                {
                    setRingtoneForTrack(
                        position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneForTrack(
                        position,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneForTrack(
                        position,
                        RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // clear request
            pendingPermissionRequest = -1;
            // The request is done, so it is cleared.
            pendingPermissionType = -1;
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M no special permission is needed; from M the user must allow this app in
        // system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    /**
     * Sets track at position as the system ringtone, notification or alarm sound.
     * @param index item to set
     * @param type the one of the <code>RingtoneManager.TYPE_*</code> values
     * that specifies whether to set the ringtone, notification or alarm sound
     */
    private void setRingtoneForTrack(
        int index,
        int type)
    {
        // make sure we have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // External storage must be mounted, because the sound is written there.
            if (playlist != null)
            {
                // get the track associated with selected index
                AudioItem item = null;
                // An invalid index leaves item null and shows an error.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                // start service to fetch track and save ringtone
                if (item != null)
                {
                    // live streams cannot be set
                    if (item.type.isLiveStream())
                    {
                        // Live streams have no file to save, so a toast with the type label is
                        // shown.
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtone type is not supported without telephony
                    if (!hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder and the type.
                    Intent intent = new Intent(
                        this,
                        SetRingtoneService.class);
                    intent.putExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM",
                        item);
                    intent.putExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        // no SD, unable to write temp file
        Toast.makeText(
            this,
            getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)),
            Toast.LENGTH_LONG).show();
    }

    private boolean isPlayingPlaylist()
    {
        // True when the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Synchronizes cache states of the playlist items with files and playback.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the task reads the playlist and services through it.
         */
        Audio606485 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // The sync needs a playlist and the bound cache service.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Network and storage permission are read once per run.
                boolean storageAvailable = NetworkState.isCachingAllowed();
                boolean online = NetworkState.isDownloadingAllowed();
                if (activity.audioService != null)
                {
                    // playing means the service holds a playlist matching this one. It does not
                    // mean audio is running. When it is false, AudioItem.empty() stands in for the
                    // current item, so no item counts as current.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item marked cached whose file is gone, or whose storage may
                                // not be used, is unmarked.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item not marked cached is marked when its file
                                    // exists, otherwise reset to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloading is allowed, and
                                // never for live streams.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playing || !isCurrent))
                                {
                                    // A playing or streaming state on an item that is no longer
                                    // current is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING, PLAYING or
                            // PAUSED.
                            if (playing && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // When the service is neither playing nor paused, the state is
                                    // left as is.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; no play state is touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
