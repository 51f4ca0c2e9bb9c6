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
import android.graphics.Color;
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
 * The activity is its own click listener for the music control buttons and serves as both the item
 * click listener and the context menu listener of the PlaylistAdapter it creates in refreshList.
 */
public class Audio606606 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.
     */
    int themeColor = -1;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();

    /**
     * The text last passed to setTrackTitle, kept even when the title view cannot be found; it is
     * compared with R.string.no_track to decide whether a new title may overwrite the current one,
     * and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Null until playbackConnection connects and set back to null in onDestroy, so every use in
     * this class checks it first.
     */
    private AudioService audioService;
    /**
     * Cleared by onServiceDisconnected and by onStop after unbinding; playTrack and onStart read
     * it to avoid binding a second time.
     */
    private boolean serviceBound;

    /**
     * Registered in onStart and unregistered and nulled in onStop; null means the receiver is not
     * registered, which is what onStart tests before registering again.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Same lifecycle as ringtoneReceiver: created and registered in onStart, unregistered and set
     * to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list; replaced whenever the manager broadcasts PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, or built in onCreate from the resource arrays when the playlist is not
     * expandable. It can be the same object the service holds after playbackConnection adopts the
     * service's copy.
     */
    private Playlist playlist;

    /**
     * A sound-setting request held across a permission dialog or the system settings screen:
     * pendingType is the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the list position. Both are -1 when nothing is pending and are reset
     * whenever the request finishes, is declined or is cancelled.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the track resources require the manager to expand the playlist; it decides between
     * loading and building directly in onCreate, saving in onStop and reloading in onRestart, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from the notification; consumed once by
     * refreshList or by playbackConnection, whichever first has both a playlist and a connected
     * service.
     */
    private boolean shouldAutoPlay;

    /**
     * Both are created in onCreate; many methods reach the adapter through recyclerView without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set while the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so each new message replaces the text of the
     * one already on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF keeps white but lowers alpha to 0xDF,
     * 223 of 255; applyToolbarColors replaces this default with a theme or swatch color.
     */
    private int primaryTint = Color.WHITE & 0xDFFFFFFF;
    /**
     * Dimmer tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from primaryTint.
     */
    private int secondaryTint = Color.WHITE & 0xDFFFFFFF;

    /**
     * Background color of the music controls taken from the toolbar swatch, set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int swatchColor;

    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady
     * remembers that the refresh spinner was requested before that menu item existed, so
     * onCreateOptionsMenu can start it. Both are saved and restored across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Compared with a live stream's uri by differsFromLastBadHtml; when equal, onPrepareDialog
     * shows track info without fetching stream metadata. Saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * The refresh menu item, or null before the menu is created or when needRefreshAction removed
     * it; the spinner methods act on it only when it is present.
     */
    private MenuItem refreshItem;

    /**
     * Set when a bind has been requested but the connection has not been torn down yet, so onStart
     * does not bind a second time; onStop clears it together with serviceBound.
     */
    private boolean bindingRequested;

    /**
     * All start enabled; each flag both decides whether onCreateContextMenu offers the entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingRequest;
    /**
     * Set on cache service connection and cleared on disconnect or in onStop after unbinding.
     */
    private boolean cacheBound;

    /**
     * Null until cacheConnection connects; CacheSyncTask does no reconciliation while it is null,
     * and the context actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread; used to move dialog work there from track info callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Current phase of the paused-time blink, flipped on every BlinkRunnable run.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue = -1;

    /**
     * The most recent cache reconciliation task; syncCache cancels it before starting a new one
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed
     * once, taking precedence over shouldAutoPlay.
     */
    private int autoPlayTrack = -1;


    /**
     * Makes the current-time label blink while playback is paused: each run shows or hides the
     * label according to blinkVisible and then flips the flag, so consecutive runs alternate.
     * BlinkTimer decides when runs happen.
     */
    private class BlinkRunnable implements Runnable
    {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so nothing blinks before the
            // first time update.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    }

    /**
     * On connection this takes the service from the binder, refreshes the controls, and starts
     * blinking if the service is paused on this playlist. It then reconciles playlists: when the
     * service already holds a non-empty copy of the same playlist, the activity adopts that object
     * so both share one current index and state; when the service holds nothing, it receives this
     * screen's playlist. Finally any pending auto-play runs and the shuffle and repeat icons are
     * refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceRef is a reference whose get() can yield null, which is why the code below
            // checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Only a pause on this screen's own playlist makes the time blink; a paused foreign
            // playlist leaves the label steady.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    // A different non-empty playlist in the service is left in place, so another
                    // screen's playback is not disturbed.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Taking the service's object instead of the freshly loaded one keeps the
                        // highlighted track in the list equal to the track the service is playing,
                        // and the adapter is switched to the same object.
                        playlist = currentPlaylist;
                        // The same startPosition and auto-resume settings are applied before every
                        // play request this class sends.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play starts only when nothing is playing, or when the service is paused on
                // a different playlist; a track paused in this same playlist, or any track that is
                // playing, is left alone. Example: the service is playing another screen's list,
                // so isStopped and isPaused are both false and nothing starts.
                boolean shouldStart = audioService.isStopped() || ((audioService.isPaused()) && (! playlist.isSamePlaylist(audioService.getPlaylist())));
                // Both flags are consumed even when shouldStart is false, so auto-play is
                // attempted at most once per launch.
                if (autoPlayTrack >= 0)
                {
                    if (shouldStart) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (shouldStart) playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // Icons follow the saved preferences rather than the service, matching what every
            // playlist receives when it is loaded.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service first merges "audio_cache.dat" and is then switched to this
     * screen's own cache file before a sync runs; on disconnect the bound flag and any pending
     * request are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606606_cache.dat");
            // Needed because CacheSyncTask skips all reconciliation while cacheService is null, so
            // a sync started earlier did nothing.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // pendingRequest is only meaningful while a cache binding exists.
            pendingRequest = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());

    /**
     * Copies the service's current position into the seek bar and the current-time label once a
     * second; it reschedules itself only while the service is playing, so the loop ends by itself
     * on pause or stop. A position of -1 means none is known, so the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; onStop nulls seekBar, which stops it once
            // the screen is hidden.
            if (audioService == null) return;
            if (seekBar == null) return;

            int duration = audioService.getCurrentPosition();
            if (duration != -1)
            {
                seekBar.setProgress(duration);
                setCurrentTime(TimeFormatter.format(duration));
            }
            else
            {
                seekBar.setProgress(duration);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Builds share text: a titled item becomes "title (artist, album, year)" with only the
     * non-empty parts, followed by its uri when that is shareable; an untitled item falls back to
     * its uri, and a null item to empty text. The result is always wrapped in
     * R.string.listening_to. Example: title "A", no artist, album "B", no year gives "A (B)".
     */
    private String buildItemText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasPerformer = (performer != null) && (performer.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                String trackName = item.title;
                itemText = trackName;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gets none.
                if (hasPerformer || hasAlbum || hasYear)
                {
                    itemText += " (";
                    if (hasPerformer)
                    {
                        itemText += performer;
                        if (hasAlbum)
                        {
                            itemText += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            itemText += album;
                            if (hasYear)
                            {
                                itemText += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                itemText += year;
                            }
                        }
                    }
                    itemText += ")";
                }
                // The uri is appended after the details, separated by one space, only when the
                // item reports it as shareable.
                if (item.hasShareableUri())
                {
                    if (itemText.length() > 0)
                    {
                        itemText += " ";
                    }

                    itemText += item.uri;
                }
            }
            else
            {
                // Untitled items use the uri itself as the text, or stay empty when the uri is
                // missing too.
                String streamUrl = item.uri;
                if ((streamUrl != null) && (streamUrl.length() > 0))
                {
                    itemText = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, itemText);
        return message;
    }

    /**
     * Sets a track as a sound after making sure external storage may be written. type is the
     * context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound was asked for. Example:
     * alarm uses group 3, request code 3, and finally setSound(index, 4), because setSound uses 4
     * for alarms.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // Stored before asking because the grant arrives later in onRequestPermissionsResult,
        // which reads pendingTrackIndex.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        int check = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the user confirms first; Yes requests the permission using
            // pendingType as the request code, while No or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio606606.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No rationale is needed, so the system permission prompt is shown straight away.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Already granted: the menu group is mapped to setSound's type code (3 becomes 4) and
            // the pending request is cleared at once.
            switch (type)
            {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio606606_PlaylistManager to load the playlist saved as Audio606606_playlist.json,
     * passing maxAgeMillis on to it; the result arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.LOAD",
                null,
                this,
                Audio606606_PlaylistManager.class
        );

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606606_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Contents and scroll offset of the Track Info dialog; they are filled by fillTrackInfo, shown
     * by updateTrackInfoViews and saved and restored across recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null only while a fetch is pending; trackInfoTask
     * is the running fetch so the progress dialog can cancel it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Fills the dialog fields from the item and the stream metadata. With real metadata the title
     * gains the current song title as a separate paragraph when one is known, and the stream text
     * lists status, current and unique listeners, peak listeners, maximum listeners and bitrate on
     * five lines. Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo information)
    {
        String shoutcast;
        // != compares references, so only the exact instance returned by StreamInfo.empty() counts
        // as having no metadata.
        if ((information != null) && (information != StreamInfo.empty()))
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (information.getSongTitle().length() > 0)
                    ? item.title + newLine + newLine + information.getSongTitle()
                    : item.title;
            shoutcast = getString(information.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, information.currentListeners, information.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, information.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, information.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, information.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives fetched track info: the pending-fetch state is cleared immediately, and the dialog
     * switch is posted to the handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        endTrackInfoRetrieval();

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // recreates it; showingTrackInfo is set before showDialog so onPrepareDialog
                    // fills the views.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, streamInfo);
                    scrollTrackInfoToTop();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the bright tint; SEQUENTIAL and any other
     * value reset the drawable and use the dim tint, the default branch applying its filter itself
     * and returning early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int tint;
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryTint;
                break;
            case SHUFFLE:
                tint = primaryTint;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and separately to the service's playlist, which
     * may be the same object or a separate copy. The service's list is reshuffled only when its
     * order differs from this screen's list, so when both references point to one object the
     * shuffle above is not repeated; with no local playlist it is always reshuffled. The mode is
     * then stored and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shouldBuildShuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                shouldBuildShuffle = (playlist != null) ? (! servicePlaylist.hasSameOrder(playlist)) : true;
            }
            if (shouldBuildShuffle)
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, where getShuffleMode reads it back; commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String value = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon bright, and ALL_TRACKS
     * the plain icon bright; unknown values fall back to the dimmed plain icon and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int tint;
            switch (mode)
            {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryTint;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = primaryTint;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(primaryColor);
                tint = primaryTint;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            // Applies the tint chosen for the three known modes with SRC_IN, so the icon takes
            // that color while keeping its shape.
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this screen's playlist, stores it under
     * REPEAT_MODE and updates the icon; the toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String value = mode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alert.show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Playing counts only when the service
     * holds this screen's playlist, so while another screen's list plays this screen shows the
     * play button. Both buttons are looked up lazily and skipped if missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url yields false, which
     * onPrepareDialog treats as a reason not to fetch metadata.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        boolean differs = false;
        if (url != null)
        {
            differs = !url.equals(lastBadHtml);
        }
        return differs;
    }

    /**
     * Checks that the named file exists at the cache service's path; false when the cache service
     * is not connected or the name is null or empty. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * On API 23 and later, setting system sounds needs the write-settings grant, which only the
     * system settings screen can give. The request is stored as pending, the user confirms, and
     * Yes opens that screen for this package; onActivityResult then continues with
     * setSoundWithPermission.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));

                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining or cancelling drops the pending request, so a later settings
                    // result does nothing.
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);

    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the bright tint comes from the icon color of the toolbar theme, otherwise the given
     * color is used; the dim tint is derived from it through the same theme and both are applied
     * to every control of the music bar. onCreate calls this with -1 and onToolbarSwatchReady with
     * the swatch's color.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryTint = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme));
            }
        }
        else
        {
            primaryTint = primaryColor;
        }
        // The dim tint equals the bright one unless a toolbar theme attribute resolves.
        secondaryTint = primaryTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryTint = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, theme), primaryTint);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryTint);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(primaryTint);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(primaryTint);
        }
    }

    /**
     * type is 1, 2 or 4, the codes getSoundTypeName accepts. The checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and a ringtone only on a
     * device with telephony; the first failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSound(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast errorToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            errorToast.show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast errorToast = Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG);
                    errorToast.show();
                }
                else if (!hasTelephony() && (type == 1))
                {
                    Toast errorToast = Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    errorToast.show();
                }
                else
                {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
            }
            else
            {
                Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                errorToast.show();
            }
        }
        else
        {
            Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    private TextView totalTimeView;

    /**
     * The view is looked up once and kept; onStop does not drop this one.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks trackIndex current in this screen's playlist, takes the item from the adapter, hands
     * the playlist to the service and sends the play action with TRACK_INDEX. Nothing happens when
     * the adapter has no item there or the service is not connected.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item = null;
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi treat the title as missing
                // and fill it from the service's now-playing text.
                trackTitleView = null;

                // Binding with the same play intent if not bound; bindingRequested stops onStart
                // from binding again meanwhile.
                if (!serviceBound)
                {
                    bindingRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private TextView currentTimeView;

    /**
     * The label is looked up lazily; onStop does not drop it, so blinking keeps a valid reference.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String fullName = "Audio";
        String eventName = (fullName.toLowerCase()) + "_event";
        return eventName;
    }

    /**
     * Accepts only the setSound codes 1, 2 and 4; the menu group 3 for alarms must be mapped to 4
     * before calling, since any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation
     * and guards later title changes.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a playlist description
     * with the fixed path, AUTOMATIC expansion, the saved shuffle and repeat modes and this class
     * as owner is placed in the manager's current-playlist slot, and the intent carries the
     * resource array ids plus a request to save once expanded. The answer comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio606606_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio606606/playlist_1045840_715513_606606";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio606606_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606606_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606606_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606606_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606606_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606606_playlist.json");

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then resyncs
     * the cache and scrolls back to the position saved by saveListState. Last it runs any pending
     * auto-play under the same rules as playbackConnection, returning early when there is none.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606606)
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        syncCache();
        // getPreferences is this activity's own preferences file, separate from getPrefs, and
        // holds the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a connected service; whichever of refreshList and
        // onServiceConnected first has both consumes the flags.
        if ((playlist != null) && (audioService != null))
        {
            boolean shouldStart;
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in playbackConnection: start when the service is stopped, or paused
                // on a different playlist.
                shouldStart = audioService.isStopped() || ((audioService.isPaused()) && (! samePlaylist));
                if (shouldStart) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track and without shouldAutoPlay there is nothing to start,
                // so returning here also leaves shouldAutoPlay untouched.
                if (! shouldAutoPlay) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldStart = audioService.isStopped() || ((audioService.isPaused()) && (! samePlaylist));
                if (shouldStart) playTrack(0);
            }
            shouldAutoPlay = false;
        }
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is connected. When the service's list is not equal to the
        // one shown but is the same playlist, the service's current index is carried into the new
        // list; a different playlist returns early, leaving the service untouched. Example: the
        // service is on index 3 and the new list holds that same item at 3, so 3 is kept; after a
        // reorder the item is found at 5 and 5 is used.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (! servicePlaylist.isEqualTo(playlist))
                {
                    // Returning here leaves the service on another screen's playlist; the new list
                    // is not handed over.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while the new list's item there is the item
                    // the service reports as current. Otherwise the item is searched for in the
                    // new list.
                    if ((index == -1) || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // Falls back to matching by uri when the item itself is not found.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which simply hands the new one over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes, stored by the enum names under
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name defaults to OFF, so whenever preferences are available the result comes from
     * them; the playlist, the service and OFF are consulted only when there are no preferences.
     * Enum valueOf throws IllegalArgumentException for a name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under listIndex in this
     * activity's preferences, together with the playlist's playback state and current track when a
     * playlist exists. Called from onPause and before a manual refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; false when either is missing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no runtime grant for
     * this, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshSpinner()
    {
        boolean startWhenReady = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the refresh item's action view and forgets any remembered request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and the current-time label back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar every time, then branches on whether the service holds this screen's
     * playlist. If it does, the bar is enabled and, once the service is prepared, gets the
     * duration as maximum and the current position, the times and possibly the title are filled,
     * and the progress loop starts when playing. If not, every control is reset to its idle look
     * and the list redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                String description = "";

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled from the service when nothing meaningful is shown
                    // yet, so a title from a broadcast or an error message is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        description = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        description = "0:00";
                    }
                    setCurrentTime(description);
                    int duration = audioService.getDuration();
                    // -1 means the duration is not known, so 0:00 is shown.
                    description = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(description);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {

                    // Not prepared yet: the bar stays at zero until a Playing broadcast calls this
                    // again.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls also reach this
                        // listener and must be ignored.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (Audio606606.this.isCurrentPlaylistPlaying())
                                {
                                    // The label follows the thumb even when the service is on
                                    // another playlist, but only a matching playlist is actually
                                    // seeked.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redrawing the rows clears any current-track highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache()
    {
        // Cancelling the previous task makes its loop stop at the next item and its onPostExecute
        // skip the redraw, so only the newest run refreshes the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads all its state through this field, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Puts this screen's playlist into the manager's current-playlist slot and asks the manager to
     * save it as Audio606606_playlist.json; the PLAYLIST_SAVED broadcast that follows changes
     * nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.action.SAVE",
                null,
                this,
                Audio606606_PlaylistManager.class
        );
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606606_playlist.json");

        Audio606606_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts BlinkTimer, which drives BlinkRunnable.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Besides stopping the timer, the label is forced visible because the last blink may have left
     * it hidden; nothing happens before the label has been looked up.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share) and the item id carries the list position, which is how
        // onContextItemSelected decodes it. Track info appears only when the item exists, and the
        // ringtone entry only on devices with telephony.
        if ((playlist == null) || (! playlist.isValidIndex(position))) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Local broadcasts stay inside the app process; the receivers are registered on it in onStart
     * and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another screen's playback never changes this one.
     * After a state change the rows are redrawn so the current-track marker follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Preparing already counts as playing, so the pause button shows and the bar and
                // time return to zero for the new track.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is cleared, unless it already shows the no-track text.
                    if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts the time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                if ((newText != null) && (newText.length() != 0))
                {
                    // While stopped, a new non-empty text is replaced with an empty title unless
                    // the current title is unset or the no-track text; empty or missing text
                    // always shows the no-track text.
                    boolean stopped = (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
                    if (stopped)
                    {
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                        {
                            newText = "";
                        }
                    }
                    setTrackTitle(newText);
                }
                else
                {
                    setTrackTitle(getString(R.string.no_track));
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action))
            {
                // The error text from the service replaces the title when one is given.
                String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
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

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * playlist, reapply the saved shuffle and repeat modes, pass it to the service through
     * syncServicePlaylist and refresh the list and icons; LOADED additionally saves it back and
     * refreshes the playback controls. NOT_LOADED starts an expansion instead, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, because it compares against the previous
                // playlist: true when the service is connected and holds no playlist or a copy of
                // this screen's earlier one.
                boolean forceReplace =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio606606_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The saved modes override whatever the loaded file carried, so the
                    // preferences stay the single source of these settings.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager after every
                    // successful load.
                    savePlaylist();
                    if (forceReplace)
                    {
                        // Repeats the hand-over even when syncServicePlaylist has already done it,
                        // making sure the service ends up with the new object and a zero
                        // startPosition.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restores the blinking pause indicator for the newly adopted playlist.
                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean forceReplace =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio606606_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());
                    if (forceReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name from the extra must match a PlaylistStatus constant, or
                    // valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles every playlist item's cache record with the files on disk and, with the service
     * connected, with playback: stale cached flags are cleared, finished downloads promoted or
     * reset, queued downloads started and playing markers moved to the running item.
     * doInBackground reads the activity's fields from a worker thread and returns whether anything
     * changed; onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio606606 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean update = false;
            // Without both a playlist and a connected cache service no record is touched and false
            // is returned.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // When caching is not allowed every cached file counts as missing, so all cached
                // flags are cleared.
                boolean storageReady = NetworkState.isCachingAllowed();
                boolean downloading = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // Running-item markers only apply when the service plays this screen's
                    // playlist; otherwise AudioItem.empty() stands in as the running item.
                    boolean fromPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem runningItem = fromPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The cancellation check runs before each item, so a superseded task stops
                    // partway through the list.
                    for (int i = 0; (i < n) && (! isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isRunning = item.matches(runningItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached whose file is gone is unmarked.
                                if (cacheItem.cached)
                                {
                                    boolean success = storageReady && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (! success)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean success = storageReady && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (success)
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while connected and only
                                // when cacheable and not a live stream.
                                if (downloading && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && ! item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && ((! fromPlaylist) || (! isRunning)))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The running item is marked STREAMING, PLAYING or PAUSED on every
                            // pass, so update is true on every pass while this playlist plays or
                            // is paused.
                            if (fromPlaylist && isRunning)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, newState);
                                    update = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (! isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean success = storageReady && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (! success)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean success = storageReady && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (success)
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; a cancelled or unchanged run leaves the list alone.
            boolean update = ((Boolean)result).booleanValue();
            if ((! isCancelled()) && update)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Saves the Track Info dialog state and the screen flags so onCreate can restore them. The
     * scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats its presence as a fetch to resume
        // and loads a fresh playlist.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ids for the managed dialogs used with showDialog, and the request code for the
     * write-settings screen that onActivityResult checks.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /** Ends the retrieval of track info: nothing is pending any more. */
    void endTrackInfoRetrieval()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The next Track Info dialog opens at the top of its text. */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /** Fills the Track Info dialog's views from the trackInfo fields. */
    void updateTrackInfoViews()
    {
        // The dialog view is null until onCreateDialog first builds it. Each of the artist, album,
        // year, stream and description sections is shown with its heading and divider when its
        // text is non-empty, and hidden with them otherwise.
        if (trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // An empty title falls back to the R.string.track_has_no_title text.
                String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    {
                        // Restoring the scroll is posted so it runs after the new text is laid
                        // out; the offset is the saved one, or 0 after scrollTrackInfoToTop.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Managed dialogs pass through here each time they are shown. For the info dialog the views
     * are filled; for the progress dialog a fetch matching trackInfoItem starts: stream metadata
     * for a live stream whose uri differs from lastBadHtml, immediate empty info for a live stream
     * equal to it, asset metadata for an asset, and remote metadata otherwise. With no item,
     * Audio606606ErrorTask is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                updateTrackInfoViews();
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (differsFromLastBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Audio606606DownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener callback = new Audio606606TrackInfoListener(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String assetsUri = item.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        if ((audioFolder != null) && (! "".equals(audioFolder)))
                        {
                            // The playlist folder is prefixed to asset paths; example: folder
                            // "audio" and uri "t1.mp3" open "audio/t1.mp3".
                            assetsUri = audioFolder + "/" + assetsUri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetsUri)});
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened the pending state is cleared and
                        // Audio606606ShowTrackInfoTask is posted for the item instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio606606ShowTrackInfoTask(this, item));
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {item.uri});
                return;
            }
            if (handler != null)
            {
                handler.post(new Audio606606ErrorTask(this));
            }
        }
    }

    /**
     * The progress dialog's cancel stops the running fetch and removes the dialog so the next
     * request builds a fresh one. The info dialog inflates its layout and keeps it in
     * trackInfoView for updateTrackInfoViews and onSaveInstanceState; OK or cancel clear
     * showingTrackInfo. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progressDialog;
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, which onCreateContextMenu passes as the id; the group id
        // selects the action.
        int id = item.getItemId();
        // Entries without a position id are left to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type)
        {
        // Sound entries first need the write-settings grant, then the storage permission, and only
        // then setSound; each step may pause for the user and resume from the pending fields.
        case 1:
            if (ringtoneMenuEnabled)
            {
                if (! canWriteSettings())
                {
                    requestWriteSettings(1, id);
                }
                else
                {
                    setSoundWithPermission(1, id);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled)
            {
                if (! canWriteSettings())
                {
                    requestWriteSettings(2, id);
                }
                else
                {
                    setSoundWithPermission(2, id);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled)
            {
                if (! canWriteSettings())
                {
                    requestWriteSettings(3, id);
                }
                else
                {
                    setSoundWithPermission(3, id);
                }
            }
            break;
        case 4:
            if (shareMenuEnabled)
            {
                Intent shareIntent = null;
                String shareBody;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        shareBody = buildItemText(audioItem);
                        // Empty share text falls back to the app name wrapped in
                        // R.string.listening_to.
                        if (shareBody.length() == 0)
                        {
                            shareBody = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                    // it to start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            break;
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
                {
                    // Group 11 downloads the track and then plays it: a PendingIntent for the
                    // AudioService play action carries the track index, player type, playlist id,
                    // manager prefix, title and a nested PendingIntent that reloads the playlist,
                    // and it is handed to the cache as the autoplay intent. Each PendingIntent
                    // gets its own code from RequestCodes.next, so the two are not matched to each
                    // other.
                    int requestId = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String newTitle = audioItem.title;
                    Intent playActionIntent = new Intent(
                            "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY",
                            null,
                            Audio606606.this,
                            AudioService.class
                    );
                    playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", id);
                    playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                    {
                        playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", playlist.id);
                    }
                    playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606606_PlaylistManager.getPrefix());
                    if (newTitle != null)
                    {
                        if (! newTitle.isEmpty())
                        {
                            playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", newTitle);
                        }
                    }

                    String playlistFilename = "Audio606606_playlist.json";
                    Intent playlistLoadIntent = Audio606606_PlaylistManager.createLoadIntent(this, playlistFilename);
                    playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                    PendingIntent intent = PendingIntent.getService(
                            this,
                            requestId,
                            playActionIntent,
                            0);
                    // Without the PendingIntent nothing is downloaded and a long toast reports it.
                    if (intent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, intent);
                    }
                    else
                    {
                        // When the cache service is not bound, the download is requested by intent
                        // with the same autoplay PendingIntent as an extra.
                        Intent serviceIntent = new Intent(
                                "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", intent);
                        startService(serviceIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Group 12 downloads without autoplay, again only for cacheable items that are not live
        // streams.
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        // Group 13 cancels a download only while the cache service is bound; there is no intent
        // fallback.
        case 13:
            if (playlist != null)
            {
                if (cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Groups 14 and 15 both just play the track at the position.
        case 14:
        case 15:
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Group 16 pauses only when the chosen track is the current one of the playlist the
        // service holds.
        case 16:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playActionIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );
                startService(playActionIntent);
            }
            break;
        // Group 17 stops under the same condition as pause.
        case 17:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playActionIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );
                startService(playActionIntent);
            }
            break;
        // Group 18 rewinds: for the service's current track it seeks to 0 and clears the stored
        // position; for any other track it only clears the stored position, which needs the cache
        // service. The rows are redrawn when anything changed.
        case 18:
            if ((audioService != null) && (playlist != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                boolean reloadNeeded = false;
                if (samePlaylist)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                    }
                    reloadNeeded = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        reloadNeeded = true;
                    }
                }

                if (reloadNeeded)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Group 19 deletes the cached file, directly when bound or by a DELETE intent otherwise.
        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.delete(audioItem.uri);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above consumes the event, even when its guards skipped the action.
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores the saved dialog and
     * flag state, and decides about auto-play. The playlist is then requested: when the manager is
     * idle, an expandable playlist is loaded and any other is built straight from the resource
     * arrays; when the manager is busy only the flags and spinner are set and the result arrives
     * by broadcast. Volume, ads, rotation and toolbar colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606606_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppUtils.getAppNameResId(this);
        }

        boolean showInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch in the saved state counts as track info to show again.
            showInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean openedFromNotification = false;
        if (intent != null)
        {
            // The requested track is honored only on a fresh start, so recreation does not restart
            // playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and launches from the notification both suppress auto-play.
        shouldAutoPlay = (savedInstanceState == null) && (! openedFromNotification);
        if (! Audio606606_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio606606_track_types,
                    R.array.Audio606606_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A restored or pending track info dialog passes age 0, which rules out any saved
                // copy as too old; otherwise the limit is 86,400,000 ms.
                long maxPlaylistAge = (showingTrackInfo || showInfo) ? 0 : (24 * 60 * 60 * 1000);  // one day
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio606606/playlist_1045840_715513_606606";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio606606_track_files,
                        R.array.Audio606606_track_titles,
                        R.array.Audio606606_track_descriptions,
                        R.array.Audio606606_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value stands.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio606606_track_types,
                    R.array.Audio606606_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion already under way.
            if (Audio606606_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio606606.this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotationValue = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Binds both services once, registers the three broadcast receivers that are not yet
     * registered, and refreshes the controls. The playback and cache bindings share one guard, so
     * both are requested together.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested covers the window between bindService and the connection callback, so a
        // quick second onStart does not bind again.
        if ((! serviceBound) && (! bindingRequested))
        {
            bindingRequested = true;
            Intent intent = new Intent(
                    "com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START",
                    null,
                    Audio606606.this,
                    AudioService.class
            );
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, Audio606606.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver means it is not registered; onStop sets each back to null after
        // unregistering.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters every receiver and drops cached views.
     * Nulling seekBar also ends the progress loop, since progressUpdater returns without reposting
     * when it finds no seek bar.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (! Audio606606_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindingRequested is cleared only together with unbinding, so the next onStart binds
            // again.
            bindingRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any pending track info fetch and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist and otherwise only
     * move this list's current index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playActionIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", currentTrack);
                playActionIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                startService(playActionIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on another playlist, previous only moves this list's own selection
            // without playing.
            if (isCurrentPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );

                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    Audio606606.this,
                    audioService.getClass()
                );

                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the saved mode, not the playlist's, so it matches the icon.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, message);
            }
            else
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, message);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
            case OFF:
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                }
                break;
            case ONE_TRACK:
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                }
                break;
            case ALL_TRACKS:
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The share item is shown as an action or removed, and the refresh item is kept only when
     * needRefreshAction is set; a spinner requested before the menu existed is started now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, OFF being the
     * default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null)
            {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(menuItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = sub.findItem(menuItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        // Stop goes to the service as a stop action; without a connected service nothing happens
        // but the item still counts as handled.
        case R.id.stop:
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio606606.this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(mode, message);
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(mode, message);
            }
            break;
        // Repeat entries act only when a playlist exists and are otherwise left to the superclass.
        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                String message = null;
                setRepeatMode(mode, message);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(mode, message);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(mode, message);
                handled = true;
            }
            break;
        // Refresh saves the list position and rebuilds the playlist from the resource arrays by
        // expansion, rather than loading the saved file.
        case R.id.refresh:
            saveListState();

            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The share text comes from the service's now-playing text and its current item's
        // shareable uri when the service is prepared, otherwise from this list's current item, and
        // falls back to the app name when empty.
        case R.id.share:
            String shareBody = "";
            if ((audioService != null) && audioService.isPrepared())
            {
                String playingText = audioService.getNowPlayingText();
                if ((playingText != null) && (playingText.length() > 0) && (! playingText.equals(getString(R.string.no_track))))
                {
                    shareBody = getString(R.string.listening_to, playingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasShareableUri())
                {
                    if (shareBody.length() > 0) shareBody += " ";
                    shareBody += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                shareBody = buildItemText(playlist.getCurrentItem());
            }
            if (shareBody.length() == 0)
            {
                shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(shareIntent);
            handled = true;
            break;
        }
        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * The list position and playback info are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * After returning from onStop, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED expands again and SAVED loads the saved copy with a one-day age limit;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio606606_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxPlaylistAge = 24 * 60 * 60 * 1000; // one day
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606606_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A wide value other than -1 becomes the music bar's background; the thin value goes to
     * applyToolbarColors, where -1 means the toolbar theme decides the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int wide, int thin) {
        if (wide != -1)
        {
            swatchColor = wide;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(thin);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the context menu group set in setSoundWithPermission; groups 1, 2
        // and 3 map to setSound types 1, 2 and 4. A denial does nothing, and the pending request
        // is cleared in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Returning from the write-settings screen: when the grant was given and a request is
        // pending, it continues with the storage permission step, which may keep the request
        // pending behind another prompt; when it was refused the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Loads the content ad into the same layout onCreate uses once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio606606.this, contentAdLayout);
    }
}
