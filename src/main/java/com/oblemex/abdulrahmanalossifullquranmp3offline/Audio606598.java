/*
 * Shows one playlist of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it. The
 * playlist either is built straight from resource arrays or comes back from the
 * Audio606598_PlaylistManager service as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and is
 * then handed to the audio service. The fields playlist, audioService and cacheService are shared
 * by the UI callbacks, the service connections, the receivers and the background CacheSyncTask.
 * Context menu entries run ringtone, share, download and track info flows, and the permission
 * steps pass their request through the pending fields.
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
 * The activity is its own click listener for the transport buttons and its own item and context
 * menu listener for the PlaylistAdapter rows, so onClick, onItemClick and onCreateContextMenu all
 * receive events from views created here.
 */
public class Audio606598 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key in the activity's private preferences (getPreferences) for the first fully visible row.
     * savePlaybackState writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String LISTINDEX = "listIndex";

    /**
     * Bundle keys. onSaveInstanceState writes each of them and onCreate reads them back, so a key
     * renamed on one side alone silently loses that value across recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Dialog id for the indeterminate "getting track info" progress dialog. Id 2, used as a
     * literal, is the track info dialog itself. onPrepareDialog starts the metadata fetch for this
     * id.
     */
    private static final int DIALOG_SHOW_WHILE_FETCHING = 3;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose track info is being fetched; non-null means a fetch is underway. It is saved in
     * the bundle, and onCreate uses its presence to load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's uri to decide whether to query that stream
     * again. Saved and restored under LAST_BAD7_HTML.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo posts dialog 2 until the dialog's OK button or cancel.
     * onPrepareDialog fills the dialog's views only while it is true, and onSaveInstanceState
     * saves the scroll position only then.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState captures it,
     * updateTrackInfoViews restores it, and scrollTrackInfoToTop resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * App name resource id used in share text fallbacks. -1 until onCreate resolves it with
     * AppUtils.getAppNameResId.
     */
    int sharedAppId = -1;
    /**
     * Together with pendingTrackIndex, carries a ringtone, notification or alarm request across
     * the permission dialogs and the system permission screens. -1 means no request is pending.
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Set by playerConnection when the bind completes and cleared only in onDestroy. onStop
     * unbinds but leaves the reference in place, so code running after a restart can see the
     * earlier service object before the new connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once playerConnection reports a connection. bindPending is set when a
     * bind is requested. onStart checks both so that it does not bind twice, and onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the bundle, and compared with the no_track string in refreshControls and
     * AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * autoPlayOnStart is true only for a fresh launch not opened from a notification.
     * autoPlayTrack holds the "AutoPlayTrack" extra, or -1. refreshPlaylistView and
     * onServiceConnected each consume them once, whichever first sees both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean retainedForConfig;
    private boolean progressVisible;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Starting colors for the controls. applyToolbarTheme replaces both: accentColor for active
     * controls, tintColor for the inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Each flag gates both the context menu entry built in onCreateContextMenu and the matching
     * handler in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Phase of the paused-time blink. blinker's runnable reads it and flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Index of a track to play as soon as both the playlist and the service are available, taken
     * from the launch intent on a fresh start. -1 means none.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private CacheBinding cacheRef;

    /**
     * Builds the share text for an item: the title, then present metadata in parentheses, then the
     * uri when it is shareable, all formatted into R.string.listening_to. A null item or one with
     * neither title nor uri formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String methodResult = "";
        String formatArgs = null;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesized part is added only when at least one of artist, album and year
                // is non-empty, and ", " goes only between parts that are present. Example: title
                // "Surah", artist empty, album "Vol 1", year "2001" gives "Surah (Vol 1, 2001)";
                // with only the year it gives "Surah (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String metadataTitle = title + " (";
                    String metadataDetails = "";
                    if (hasArtist) {
                        metadataDetails += artist;
                        if (hasAlbum) {
                            metadataDetails += ", " + album;
                            if (hasYear) {
                                metadataDetails += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                metadataDetails += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            metadataDetails += album;
                            if (hasYear) {
                                metadataDetails += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                metadataDetails += year;
                            }
                        }
                    }
                    metadataDetails += ")";
                    title = metadataTitle + metadataDetails;
                }
                // A shareable uri is appended after a single space, so with the example above the
                // result is "Surah (Vol 1, 2001) " followed by the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                methodResult = title;
            } else {
                // Without a title, the uri alone is used and metadata is ignored. Without either,
                // methodResult stays "".
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    methodResult = item.uri;
                }
            }
        }
        formatArgs = methodResult;
        return getString(R.string.listening_to, formatArgs);
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted. The
     * request is stored in the pending fields first, because the rationale dialog's callbacks and
     * onRequestPermissionsResult finish the work later and read it from there.
     */
    private void ensureStoragePermission(final int permissionRequestCode, int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a yes/no dialog explains the
            // request first. Yes asks for the permission with pendingRequestCode; no or cancel
            // drops the pending request, so no callback can act on it later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio606598.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default:                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Asks directly. onRequestPermissionsResult receives the outcome under the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        } else {
            // Already granted: the request code is turned into a sound type at once (1 to 1, 2 to
            // 2, 3 to 4). Any other code does nothing, and in every case the pending request is
            // cleared afterwards.
            switch (permissionRequestCode) {
                case 1: {
                    setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio606598_PlaylistManager to load the saved playlist file, passing the max age
     * through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.action.LOAD", null, this, Audio606598_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606598_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Finishes a track info fetch with its result. The pending state is cleared at once.
     * Everything that touches views and dialogs runs later in a runnable posted to the main-thread
     * handler, so it is safe to call from a background callback.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        endInfoRetrieval();

        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamInfo finalInfo = info;
            // The progress dialog is removed rather than dismissed, so the next showDialog(3)
            // creates a fresh one and onPrepareDialog starts a new fetch.
            Runnable postProc = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_SHOW_WHILE_FETCHING);
                    String line = System.getProperty("line.separator");
                    // A null info, or the very StreamInfo.empty() instance (compared by identity),
                    // means no stream metadata. The title is then the item title alone, and
                    // trackInfoShoutcast is emptied, which hides its section in the dialog.
                    if ((finalInfo == null) || (finalInfo == StreamInfo.empty())) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a non-empty song title, the dialog title becomes the item title, a
                        // blank line, then the song title; two line separators produce the blank
                        // line.
                        if (finalInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + line + line + finalInfo.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Builds the stream statistics as five lines: online or offline (status
                        // other than 0 counts as online), current and unique listeners, peak
                        // listeners, max listeners and bitrate. Each line is formatted from a
                        // string resource.
                        trackInfoShoutcast = getString(finalInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + line + getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + line + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    // Artist, album and year are cleared on this path, so updateTrackInfoViews
                    // hides those three sections; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    scrollTrackInfoToTop();
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once through onCreateDialog, then
                    // onPrepareDialog fills its views on each showing, because showingTrackInfo is
                    // already true by this point.
                    showDialog(2);
                    isNewHtml(finalItem.uri);
                }
            };
            handler.post(postProc);
        }
    }

    /**
     * Shows the shuffle state by color. SEQUENTIAL, and any other value through the default label,
     * resets the shuffle icon and tints it with tintColor. SHUFFLE only changes the tint to
     * accentColor and leaves the drawable in place.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int methodResult = 0;
            switch (shuffleMode) {
                default:                case SEQUENTIAL: {
                    methodResult = tintColor;
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(methodResult, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    methodResult = accentColor;
                    b.setColorFilter(methodResult, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the indicator and the PLAYLIST_MODE preference that getShuffleMode reads back. The menu path
     * passes a null message and so shows no toast, while the indicator button path passes a
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist p = playlist;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        }
        // When onServiceConnected has adopted the service's instance, the service's playlist and
        // the local one can be the same object, and it has then already been shuffled above.
        Playlist serviceList = null;
        AudioService svc = audioService;
        if (svc != null) {
            serviceList = svc.getPlaylist();
        }
        if (serviceList != null) {
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled only when there is no local playlist or
                    // hasSameOrder reports that the two orders differ, so a list that already
                    // matches the freshly shuffled local one keeps that order.
                    if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
                        serviceList.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit() writes synchronously, so a getShuffleMode call right after, such as one from
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Shows the repeat state by icon and color. ONE_TRACK uses the repeat-one icon, ALL_TRACKS and
     * OFF use the plain repeat icon, and only OFF gets the inactive tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int methodResult = 0;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    methodResult = accentColor;
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                case OFF: {
                    methodResult = tintColor;
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    methodResult = accentColor;
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                // Any other mode returns early after applying tintColor itself, so the shared
                // filter below is skipped.
                default:                {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // For the three named modes the color chosen in the switch is applied here with
            // SRC_IN, replacing any filter set inside the case.
            v.setColorFilter(methodResult, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, in that order, then shows an optional toast. The service is told even when there
     * is no local playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService svc = audioService;
        if (svc != null) {
            svc.setRepeatMode(repeatMode);
        }
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Builds a yes/no dialog in which both buttons call the same listener, so the listener must
     * tell them apart by the which argument (BUTTON_POSITIVE or otherwise). Dismissal by back or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder x = new android.support.v7.app.AlertDialog.Builder(this);
        x.setMessage(message);
        x.setPositiveButton(R.string.yes, listener);
        x.setNegativeButton(R.string.no, listener);
        x.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = x.create();
        dlg.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The views are looked up on first use and
     * then cached in fields, which onStop does not clear.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of some other playlist counts as not playing, so this screen then offers play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        ImageButton b = playButton;
        if (b == null) {
            b = playButton = (ImageButton) findViewById(R.id.play);
        }
        if (b != null) {
            if (isPlaying) {
                b.setVisibility(View.GONE);
            } else {
                b.setVisibility(View.VISIBLE);
            }
        }

        b = pauseButton;
        if (b == null) {
            b = pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (b != null) {
            if (isPlaying) {
                b.setVisibility(View.VISIBLE);
            } else {
                b.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at
     * cacheService.getPath(fileName). CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * True when html is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new. onPrepareDialog uses it to decide whether a live stream is worth
     * querying.
     */
    private boolean isNewHtml(String html) {
        boolean methodResult = false;
        methodResult = (html != null) && (!html.equals(lastBadHtml));
        return methodResult;
    }

    /**
     * First step for ringtone-type requests on systems where the app may not write system
     * settings. Yes opens the system "modify system settings" screen for this package with request
     * code 50; onActivityResult picks up from there using the pending fields set here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        // No or cancel clears the pending request, so a later onActivityResult with code 50 has
        // nothing to continue.
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                // When the service already holds a list equal to the current playlist, its index
                // is not carried over; only the playback state is copied and the new list handed
                // over below.
                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    // A different playlist in the service is left untouched: the method returns
                    // without calling setPlaylist, so another screen's playback is not replaced.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track into newPlaylist. The service's own
                    // index is used first. When that index is -1, or newPlaylist's item there is
                    // not the item the service reports as current, the item is looked up in
                    // newPlaylist, first as an item and then by its uri. Example: index 4 holds a
                    // different item than getCurrentItem(), so indexOf(item) is used; if that
                    // gives -1, indexOfUri(item.uri) is used.
                    int audioTrackIndex = audioPlaylist.getCurrentIndex();
                    if ((audioTrackIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioTrackIndex = newPlaylist.indexOf(currentItem);
                            if (audioTrackIndex == -1) {
                                audioTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioTrackIndex);
                    }
                }
                // The new list takes the service's playback state, so views driven by the playlist
                // show the state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist yet gets newPlaylist directly. Every handover resets
            // startPosition to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated messages, such as toggling
     * shuffle, replace the text instead of queueing a toast each.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Recolors the player controls. An argument of -1 means that the accent is derived from the
     * icon color of the toolbar_theme attribute; any other value is used as the accent itself.
     * onCreate passes -1 and onToolbarSwatchReady passes the toolbar item theme value.
     */
    private void applyToolbarTheme(int colorPrimary) {
        // With -1 and no toolbar_theme attribute (resource id 0), accentColor keeps its previous
        // value, which on the first call is the field's initial value.
        if (colorPrimary == (-1)) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = (colorPrimary = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId)));
            }
        } else {
            accentColor = colorPrimary;
        }
        // tintColor starts as the accent and, when a toolbar theme exists, becomes that theme's
        // disabled icon color derived from the accent, so inactive indicators look dimmed next to
        // active controls.
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // Play, pause, previous, next and the three text views take the accent. Shuffle and repeat
        // take tintColor here, and their update methods later switch them to the accent when their
        // mode is on.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist exists, the index is
     * valid, the track is not live, and, for type 1 only, the device has telephony. Each failure
     * shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        // Without mounted external storage, the toast names the sound type through
        // getSoundTypeName, which accepts only 1, 2 and 4.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An index outside the playlist leaves audioItem null and leads to the "could not
                // get selected item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams have no file to set as a sound, so they are rejected with a
                    // message naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString((R.string.unable_to_set_live_stream), getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Only the ringtone (type 1) needs telephony; notification and alarm
                        // sounds are allowed on devices without a phone.
                        if ((!hasTelephony()) && (type == 1)) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // SetRingtoneService does the work from the item, the playlist folder
                            // and the type. It reports back with RINGTONE_SET or ERROR broadcasts,
                            // which SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString((R.string.unable_to_set_no_external_storage), getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTotalTimeText(String timeMinSec) {
        TextView t = totalTimeView;
        if (t == null) {
            t = totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (t != null) {
            t.setText(timeMinSec);
        }
    }

    /**
     * Plays one track of this playlist. The local index is moved first, even when the adapter
     * cannot supply the item and nothing is played.
     */
    private void playTrack(int index) {
        Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(index);
        }
        // The item is taken from the adapter rather than the playlist, so the index must match the
        // order the list shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The list is handed over and the start position reset before the play intent is
                // sent. The intent is sent with startService, so playback does not depend on this
                // activity staying bound.
                audioService.setPlaylist(playlist);
                audioService.startPosition = (0);
                // setAutoResume(false) and startPosition 0 make the chosen track start from its
                // beginning.
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes setTrackTitle look the view up again, and it makes
                // refreshControls replace the title with the service's now-playing text.
                titleView = null;
                // If the activity is not yet bound, it binds with the same intent and
                // refreshControls runs later from onServiceConnected; otherwise the controls
                // refresh now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeMinSec) {
        TextView t = currentTimeView;
        if (t == null) {
            t = currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (t != null) {
            t.setText(timeMinSec);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, which is why ensureStoragePermission and
     * onRequestPermissionsResult turn request code 3 into type 4 before they get here.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default:            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Sets the now-playing line. statusText is recorded before the view lookup so the text
     * survives even when the layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView v = titleView;
        if (v == null) {
            v = titleView = (TextView) findViewById(R.id.track_title);
        }
        if (v != null) {
            v.setText(title);
        }
    }

    /**
     * Asks Audio606598_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it to the JSON file afterwards. The answer is a PLAYLIST_EXPANDED broadcast, or an ERROR
     * broadcast with ERROR_EXPANDING, and both hide the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606598_PlaylistManager.class);
        // The expander carries the path, the saved shuffle and repeat modes and the owning class
        // name, so the expanded list keeps the user's modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606598/playlist_1045840_715513_606598";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the service is started, so the EXPAND
        // request sees this skeleton rather than an older list.
        Audio606598_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array resources are parallel lists: file, title, description and type per
        // track. onCreate passes the same arrays to fromResources on the non-expandable path.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606598_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606598_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606598_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606598_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606598_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist on screen and then runs any pending autoplay. It needs recycler
     * from onCreate and returns quietly without it.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so scroll
        // position and view holders survive reloads.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio606598));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The cache states belong to this playlist's items, so they are re-synced each time the
        // list changes.
        syncCache();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
            int listIndex = prefs.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both the playlist and the service. When either is missing, the flags stay
        // set and onServiceConnected handles them instead.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a different
                // playlist. Example: service paused on this same list, so sameList is true and
                // nothing starts, which keeps the user's paused position.
                if (audioService.isStopped() || (audioService.isPaused() && !(sameList))) {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared whether or not playback started, so an autoplay request
                // is acted on at most once.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                if (autoPlayOnStart) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !(sameList))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private getPreferences file that stores LISTINDEX, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallbacks to the playlist, the service
     * and OFF are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode methodResult = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", methodResult.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = methodResult;
                }
            }
        }
        methodResult = repeatMode;
        return methodResult;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. An unknown
     * stored name throws from valueOf instead of falling back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode methodResult = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", methodResult.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = methodResult;
                }
            }
        }
        methodResult = shuffleMode;
        return methodResult;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its playback state name and
     * current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list, and that is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            int listIndex = i;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, listIndex);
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
     * True when the service holds this playlist, whatever its play, pause or stop state. The
     * controls and the receivers use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Below API 23 no special permission is needed, so the answer is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean methodResult = true;
        if (Build.VERSION.SDK_INT >= 23) {
            methodResult = Settings.System.canWrite(Audio606598.this);
        }
        return methodResult;
    }

    /**
     * Treated as having telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean methodResult = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            methodResult = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return methodResult;
    }

    /**
     * If the refresh menu item exists, its action view is expanded at once. Otherwise
     * progressVisible records the request, and onCreateOptionsMenu starts the indicator when the
     * menu is built; the flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        progressVisible = startProgress;
    }

    /**
     * Collapses the refresh action view when there is one, and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressVisible = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call because onStop clears the field.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not bound, or playing another playlist: everything resets to a "no track" look and
            // the list is redrawn so no row appears as playing.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so an error message set by AudioServiceReceiver is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // getCurrentPosition and getDuration use -1 for an unknown value, which shows
                    // as "0:00"; other values are formatted by TimeFormatter.
                    int pos = audioService.getCurrentPosition();
                    String timeMinSec = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeMinSec = TimeFormatter.format(pos);

                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeMinSec);
                    timeMinSec = "0:00";
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        timeMinSec = TimeFormatter.format(pos);
                    }
                    setTotalTimeText(timeMinSec);

                    // While playing, progressUpdater updates the position once a second and
                    // reposts itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The seek listener only acts on user drags. It seeks the service only while that
                // service holds this playlist, but always updates the time text so the thumb and
                // the label move together.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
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
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache() {
        // cancel(true) may interrupt the running sync. A new task is created each time because an
        // AsyncTask can be executed only once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Saves the current playlist to the JSON file through Audio606598_PlaylistManager; the
     * manager's current playlist is set before the SAVE request so that it saves this one.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.action.SAVE", null, this, Audio606598_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606598_playlist.json");
        Audio606598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Despite its name, this stops the paused-time blink and leaves the current time visible. It
     * does nothing until both the timer and the time view exist.
     */
    private void startBlink() {
        BlinkTimer timer = blinker;
        if ((timer != null) && (currentTimeView != null)) {
            timer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Track info (group 6) is offered only when the item exists;
     * the other entries depend on the enable flags.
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
                // The ringtone entry also needs telephony, matching the check in setRingtone.
                if ((ringtoneMenuEnabled) && (hasTelephony())) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606598_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is pending, the flow continues with the
        // storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop become intents to the service, previous and
     * next move within the service or the local list, and the two indicators cycle the shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This playlist is handed to the service before the play intent, so Play on
                    // this screen always plays this list from its current index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = (0);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist. An existing playlist passes its
                    // getCurrentIndex value unchanged.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the local selection and redraw the rows, and nothing is
                // played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A two-state toggle based on the saved mode, with a toast announcing the new
                // state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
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
                    default:                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean methodResult = false;
        // The item id is the track position, as passed to menu.add in onCreateContextMenu. The group
        // id chooses the action.
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            boolean handled = true;
            int group = item.getGroupId();
            // Groups 1 to 3 go through the settings and storage permission flow, 4 shares, 6
            // fetches track info, 11 to 13 and 19 handle downloads, 14 and 15 play, and 16 to 18
            // act on the current track. Unknown groups, and an item id of -1, fall through to the
            // superclass.
            switch (group) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Writing system sounds needs the settings permission first. When it is
                        // already granted, the flow goes straight to the storage permission check.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // If the description comes out empty, the share text names the app
                                // instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio606598.this, sharedAppId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                }
                // Download, then play. The play intent is wrapped in a PendingIntent and given to
                // the cache service, directly when bound or through a DOWNLOAD intent otherwise.
                // Live streams and items that are not cacheable are skipped silently.
                case 11: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if ((playlistItem != null) && playlistItem.isCacheable()) {
                            boolean isLiveStream = playlistItem.type.isLiveStream();
                            if (!isLiveStream) {

                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so it is not matched up with an earlier
                                // PendingIntent for the same service.
                                int requestCode = RequestCodes.next();
                                Playlist p = playlist;
                                String title = playlistItem.title;
                                Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", itemIndex);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", p.id);
                                }
                                String prefix = Audio606598_PlaylistManager.getActionPrefix();
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if ((title != null) && (!title.isEmpty())) {
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                                }
                                String filename = "Audio606598_playlist.json";
                                // A PendingIntent for reloading this playlist's file travels
                                // inside the play intent as PLAYLIST_LOAD_INTENT, together with
                                // the playlist id and the manager's action prefix.
                                Intent loadIntent = Audio606598_PlaylistManager.createLoadIntent(this, filename);
                                int updateRequestCode = RequestCodes.next();
                                PendingIntent updateIntent = PendingIntent.getService(this, updateRequestCode, loadIntent, 0);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", updateIntent);

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // service is started with FROM_URI, AUTOPLAY true and the same
                                    // autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(playlistItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", playlistItem.uri);
                                        cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only, with no autoplay; the unbound path sends AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if ((playlistItem != null) && playlistItem.isCacheable()) {
                            boolean isLiveStream = playlistItem.type.isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", playlistItem.uri);
                                    cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the chosen row through playTrack.
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, and likewise stop in group 17, is sent only when the service holds this
                // playlist and its current index is the chosen row, so these entries cannot act on
                // another track.
                case 16: {
                    boolean didPlay = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        didPlay = (playlist.isSamePlaylist(currentPlaylist) && (playlist.isCurrentIndex(itemIndex)));
                        if (didPlay) {
                            audioService.startPosition = (0);
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    boolean didStop = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        didStop = (playlist.isSamePlaylist(currentPlaylist) && (playlist.isCurrentIndex(itemIndex)));
                        if (didStop) {
                            audioService.startPosition = (0);
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the saved playback position of the chosen track to 0. For the track now
                // playing from this list it also seeks the player to 0; for other tracks only the
                // cache's stored position changes.
                case 18: {
                    boolean resetBookmark = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean didStop = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        didStop = (playlist.isSamePlaylist(currentPlaylist) && (playlist.isCurrentIndex(itemIndex)));
                        if (didStop) {
                            audioService.startPosition = (0);
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                            }
                            resetBookmark = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                                resetBookmark = true;
                            }
                        }
                        // The rows are redrawn only when a stored position was actually reset.
                        if (resetBookmark) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded file through the cache service, or with a DELETE intent
                // when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(playlistItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", playlistItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingItem to decide what to fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_SHOW_WHILE_FETCHING);
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            methodResult = handled;
        }
        // Anything not handled here goes to the superclass, and its answer becomes the return
        // value.
        if (!methodResult) {
            if (super.onContextItemSelected(item)) {
                methodResult = true;
            } else {
                methodResult = false;
            }
        }
        return methodResult;
    }

    /**
     * Sets up the screen, restores saved state and starts getting the playlist. recycler and
     * layoutManager are created before the playlist path, because the non-expandable path calls
     * refreshPlaylistView in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606598_activity_title);
        // Inflates the music controls from a ViewStub. With setInflatedId(-1), which is
        // View.NO_ID, the inflated root keeps the id given in its own layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // recycler is dereferenced here without a null check, so the layout must contain
        // R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (sharedAppId == -1) {
            sharedAppId = AppUtils.getAppNameResId(Audio606598.this);
        }
        boolean alreadyGettingTrackInfo = false;
        // Restores the track info state, the title, the deferred progress flag and the playlist
        // flags. A restored pendingItem means a fetch was underway, which changes the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                alreadyGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // The autoplay extra is read only on a fresh start, so rotating the screen does
                // not replay the track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is allowed only on a fresh launch that did not come from the
        // playback notification.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
        // When the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist.
        if (!Audio606598_PlaylistManager.isLoadingOrExpanding(Audio606598.this)) {
            playlistExpandable = Playlist.isExpandable(Audio606598.this, R.array.Audio606598_track_types, R.array.Audio606598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is shown or being fetched; otherwise
                // 86400000 ms, which is 24 hours.
                loadPlaylist((showingTrackInfo || alreadyGettingTrackInfo) ? 0L : 86400000L);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays and shown without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio606598/playlist_1045840_715513_606598";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio606598_track_files, R.array.Audio606598_track_titles, R.array.Audio606598_track_descriptions, R.array.Audio606598_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                Playlist playlist = tracks.build();
                this.playlist = playlist;
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag and the refresh action are set up here, since
            // the branch above was skipped. After recreation they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio606598.this, R.array.Audio606598_track_types, R.array.Audio606598_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio606598_PlaylistManager.isExpanding(Audio606598.this)) {
                // An expansion task is running. Show the progress indicator.
                showRefreshProgress();
            }
        }
        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio606598.this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the accent from the toolbar theme.
        // onToolbarSwatchReady may recolor later.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two dialogs of this screen. Id 2 shows track info and id 3 shows progress while
     * info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Audio606598.this);
                // trackInfoView is kept in a field because updateTrackInfoViews fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio606598.this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_SHOW_WHILE_FETCHING: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next request builds a fresh dialog and starts a fresh
                        // fetch. This happens only when a task is recorded in infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SHOW_WHILE_FETCHING);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item shows as an always-visible action with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept so that showRefreshProgress and hideRefreshProgress can expand and
        // collapse its action view. A progress request made before the menu existed is started
        // here.
        if (needRefreshAction) {
            // The "refresh" action is needed when the playlist can be expanded.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                // Playlist is currently being loaded (or expanded). Start the progress indicator.
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio606598.this, adLayout);
    }

    @Override
    protected void onDestroy() {
        TrackInfoTask task = infoTask;
        if (task != null) {
            task.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll state and expands the playlist again. Share
     * builds text from the service or from the local playlist. The shuffle and repeat entries set
     * modes silently.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // This entry always answers with the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String text = "";
                boolean haveShoutcastInfo = false;
                // When the service has a prepared track, the share text uses its now-playing text
                // (unless it reads no_track) and, when the uri is shareable, the uri.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        haveShoutcastInfo = audioItem.hasShareableUri();
                        if (haveShoutcastInfo) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {
                    // Without a prepared track, the local playlist's current item is described,
                    // provided the playlist has a current index.
                    Playlist p = playlist;
                    if (p != null) {
                        int playlistIndex = p.getCurrentIndex();
                        if (playlistIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = describeItem(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio606598.this, sharedAppId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries set the mode and then leave handled false, so the superclass
                // also receives the selection.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            // The repeat entries act only when a playlist exists; otherwise the selection goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     * retainedForConfig is reset here and set again in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfig = false;
    }

    /** Ends the retrieval of track info: nothing is pending any more. */
    void endInfoRetrieval() {
        pendingItem = null;
        infoTask = null;
    }

    /** The next track info dialog opens at the top of its text. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Fills the track info dialog's views from the trackInfo fields. */
    void updateTrackInfoViews() {
        // Does nothing until onCreateDialog has inflated trackInfoView.
        if (trackInfoView != null) {
            TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (v != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    v.setText(trackInfoTitle);
                } else {
                    v.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            v = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream statistics and description each have a heading, an
            // underline and a text view. All three are shown together when the value is non-empty
            // and hidden (GONE) together otherwise.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoArtist);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            v = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoAlbum);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            v = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoYear);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoShoutcast);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            v = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoDescription);
                    v.setVisibility(View.VISIBLE);
                    // The saved scroll position is restored only when a description is shown. It
                    // is posted so that it runs after layout, when the text's height is known and
                    // the scroll can reach that offset.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            }
            // Dialog 3 starts the metadata fetch here, when it is prepared, not when it is
            // created. Every showDialog(3) therefore fetches again for the current pendingItem.
            // When pendingItem is null, the dialog is removed with a toast that no info could be
            // got.
            case DIALOG_SHOW_WHILE_FETCHING: {
                // Chooses how to fetch: live streams use MetadataTask unless their uri matches
                // lastBadHtml, assets use AssetInfoTask, and anything else uses RemoteInfoTask.
                // Each path records the task in infoTask so that cancelling the progress dialog
                // can stop it.
                final AudioItem finalItem = pendingItem;
                if (finalItem != null) {
                    boolean startTask = true;
                    if (finalItem.type.isLiveStream()) {
                        startTask = false;
                        if (!isNewHtml(finalItem.uri)) {
                            // Already known to have no metadata. Don't waste time and data checking again.
                            showTrackInfo(finalItem, StreamInfo.empty());
                        } else {
                            // Worth checking again for new metadata.
                            pendingItem = finalItem;

                            TrackInfoTask task = new MetadataTask(new Audio606598DownloadListener(this, finalItem));
                            infoTask = task;
                            task.execute(new String[]{finalItem.uri});
                        }
                    }
                    if (startTask) {
                        pendingItem = finalItem;
                        TrackInfoListener metadataCallback = new Audio606598TrackInfoListener(this, finalItem);
                        if (finalItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            infoTask = task;
                            try {
                                String assetPath = finalItem.uri;
                                if ((playlist != null) && (playlist.folder != null)) {
                                    if (!"".equals(playlist.folder)) {
                                        assetPath = playlist.folder + "/" + assetPath;
                                    }
                                }
                                // An asset's path is prefixed with the playlist folder unless the
                                // folder is null or empty. Example: folder "tracks" and uri
                                // "001.mp3" open "tracks/001.mp3".
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio606598ShowTrackInfoTask(this, finalItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
                            infoTask = task;
                            task.execute(new String[]{finalItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio606598ErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared. Repeat defaults to the "off" entry for any mode other than ONE_TRACK and
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem theItem = subMenu.findItem(itemId);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:                    {
                        // Nothing to do.
                        break;
                    }
                }
                MenuItem theItem = subMenu.findItem(itemId);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission request started in ensureStoragePermission. Codes 1, 2 and
     * 3 become sound types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as happens when the request is interrupted, is treated
                // like a denial.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, 1);
                    }
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, 4);
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, 2);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist according to the manager's
     * status: EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio606598_PlaylistManager.getStatus(Audio606598.this);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. pendingItem is written only when a fetch is underway, so
     * after recreation a null value means no fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog is shown;
        // otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, progressVisible);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(Audio606598.this);
        // Both services are bound once per start, guarded by the two flags. The cache service is
        // bound in the same block and so only when the player bind is requested.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, Audio606598.this, AudioService.class);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, Audio606598.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this process. Each receiver
        // is registered only if onStop has released the previous one.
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
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the new connection arrives; it can use an audioService reference kept from
        // an earlier binding.
        refreshControls();
    }

    /**
     * Releases what onStart set up: the playlist is saved when it is expandable and the manager is
     * not already saving or expanding, the cache sync is cancelled, both services are unbound and
     * the receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio606598_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        CacheSyncTask task = cacheTask;
        if (task != null) {
            task.cancel(true);
            cacheTask = null;
        }
        // cacheBound is set in cacheConnection.onServiceConnected, so a cache bind that has not
        // connected yet is not unbound here.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // The cached views are dropped so that the next refreshControls looks them up again, and
        // any refresh progress is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A colorPrimary of -1 leaves the control bar's background alone; the item theme value is
     * passed on to applyToolbarTheme in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarItemTheme) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarItemTheme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service object; audioService stays set even
            // after onStop unbinds.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                // If the service is paused on this playlist, the time display starts blinking
                // right away.
                if ((isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // Reconciles playlists. A non-empty service list that is the same playlist
                // replaces the local one, so both sides then share one object and the service's
                // current index. A different non-empty list is left alone. An empty or missing
                // list is replaced by this one.
                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = (0);
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = (0);
                    audioService.setAutoResume(false);
                }
                // Same autoplay rule as refreshPlaylistView: start only when stopped, or paused on
                // another list, and clear both flags so they act at most once.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !(sameList));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
            // The indicators are set from the saved modes after the service connects.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared "audio_cache.dat" data is merged before this screen's own cache file is
            // set, and then the cache states are synced, now that cacheService is available.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Audio606598_cache.dat");
            syncCache();
        }

        // cacheService is not cleared here, only the bound flag and cacheRef.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when blinkOn is true and hides it (INVISIBLE, keeping its
            // space) otherwise, then flips blinkOn for the next tick.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Moves the seek bar and the current time once a second while playing. It stops reposting when
     * playback is not playing, and stops entirely once seekBar is cleared or there is no service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int pos = audioService.getCurrentPosition();
                    String timeMinSec = "";
                    // A -1 position is passed to setProgress, which ProgressBar clamps to its
                    // minimum, and the time shows "0:00".
                    if (pos != -1) {
                        bar.setProgress(pos);
                        timeMinSec = TimeFormatter.format(pos);
                    } else {
                        bar.setProgress(pos);
                        timeMinSec = "0:00";
                    }
                    setCurrentTimeText(timeMinSec);
                    if (audioService.isPlaying()) {
                        bar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist and
     * push it to the views and the service; NOT_LOADED falls back to expanding from resources; an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service is currently playing the playlist, make sure we set the service to the loaded playlist.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || ((audioService.getPlaylist()).isSamePlaylist(playlist)));
                // isPlaying is computed before playlist is replaced, so it compares the service's
                // list with the old local one. A service with no list at all also counts.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio606598_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The saved repeat and shuffle modes override whatever the loaded file
                    // contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away, with the modes just applied.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = (0);
                    }
                    refreshControls();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was loaded, so the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service is currently playing the playlist, make sure we set the service to the loaded playlist.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || ((audioService.getPlaylist()).isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio606598_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The expanded list differs from the loaded one in that it is not saved here
                    // (the EXPAND request already asked for saving) and the controls are not
                    // refreshed.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = (0);
                    }
                }
                hideRefreshProgress();
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is not playing this playlist, so another
            // screen's playback does not change these controls.
            boolean shouldUpdate = isPlayingThisPlaylist();
            if (shouldUpdate) {
                if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                    int intendedPlayerType = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    // The state name is parsed with valueOf, so a missing or unknown STATE extra
                    // throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Paused shows the play button and starts the time blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Playing re-reads everything from the service (which also restarts
                        // progressUpdater), shows pause and stops the blink.
                        case Playing: {
                            refreshControls();
                            updatePlayPauseButtons(true);
                            startBlink();
                            break;
                        }
                        // Preparing shows the new title and the pause button and resets the time
                        // to the start of the track.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets position and buttons. A real title is blanked, while
                        // no_track is left as it is.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // The rows are redrawn after each state change so that the row marking the
                    // current track follows the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar bar = seekBar;
                    if (bar != null) {
                        int pos = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                        bar.setProgress(pos);
                        String timeMinSec = TimeFormatter.format(pos);
                        setCurrentTimeText(timeMinSec);
                    }
                } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While the service is stopped, new text is blanked
                    // unless the line already reads no_track, so a stopped player does not
                    // announce a track.
                    String nowPlayingText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title. refreshControls keeps that text because it
                    // only replaces missing or no_track titles.
                    String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads the activity's playlist and services through it
         * from a background thread.
         */
        Audio606598 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Works only with both a playlist and a cache service. Without either, it returns
            // false and onPostExecute does not redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cache = NetworkState.isCachingAllowed();
                boolean queue = NetworkState.isDownloadingAllowed();
                // With the audio service present, the pass also reconciles the playing, streaming
                // and paused states. Without it, only the cached flags are checked.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the placeholder from
                    // AudioItem.empty() is used as the current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a syncCache that replaces this
                    // task stops it between items.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentlyPlaying = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An item marked cached whose file is gone, or whose caching is
                                // not allowed by NetworkState, is unmarked.
                                if (cacheItem.cached) {
                                    if (!(cache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded when downloading is allowed and it
                                // is cacheable and not live.
                                if (queue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Attempt to download the queued item.
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    // Example: the service moves from track 2 to track 3, so track
                                    // 2's row becomes STOPPED.
                                    if ((!isPlaying) || (!currentlyPlaying)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's row is then set from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, PAUSED while
                            // paused, and otherwise left as it is.
                            if (isPlaying) {
                                if (currentlyPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            // The app is streaming this track.
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        dirty = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Audio service not running, so assume nothing is playing.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the rows only when the task was not cancelled and
         * something changed, and only if the activity still has its recycler.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean dirty = (Boolean) o;
            if ((!isCancelled()) && (dirty) && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
