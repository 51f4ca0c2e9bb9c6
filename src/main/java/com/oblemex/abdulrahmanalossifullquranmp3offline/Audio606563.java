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
 * The activity is its own click listener for the footer buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. Requests from the controls and from the list
 * therefore meet in the same Intents to AudioService and in playTrackAt.
 */
public class Audio606563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids passed to showDialog and removeDialog. Id 2 is the finished Track Info dialog, and id 3
     * is the indeterminate wait dialog whose preparation in onPrepareDialog starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_WAIT_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the pending ringtone-type action. It is distinct from the codes 1 to 3 that the storage
     * permission request uses.
     */
    private static final int ANDROID_PERMISSION_REQUEST_CODE = 50;

    private static boolean enabledByDefault = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Item whose track info is being fetched. It is set by context-menu group 6, read by
     * onPrepareDialog for the wait dialog, saved as "GettingTrackInfo" so a fetch in progress
     * survives recreation, and cleared by endTrackInfoRetrieval, by cancelling the wait dialog or
     * by onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch (metadata, asset or remote task). Cancelling the wait dialog or
     * destroying the activity cancels it with interruption and drops the reference.
     */
    TrackInfoTask currentTrackTask;
    private int toolbarColor;
    /**
     * Root view of the Track Info dialog, inflated in onCreateDialog. updateTrackInfoViews fills
     * it, and onSaveInstanceState reads the scroll offset of its scrollview; both skip their work
     * while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the Track Info text. It is captured in onSaveInstanceState, reapplied by
     * the posted scroll in updateTrackInfoViews, and reset to 0 by scrollTrackInfoToTop before a
     * newly fetched dialog opens.
     */
    int trackInfoScrollY;
    /**
     * Text that the Track Info dialog shows. showTrackInfo fills these fields, onPrepareDialog
     * copies them into trackInfoView, and they go through the saved-state Bundle so the dialog can
     * be rebuilt after rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static AndromoActivity.ReachabilityChecker helper = new AndromoActivity.ReachabilityChecker();
    /**
     * String resource id of the app name, looked up once in onCreate while the value is still -1.
     * Both share paths fall back to it when no track text can be built.
     */
    int listenerId = -1;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Colors recomputed by applyToolbarTheme. primaryColor tints the active controls and time
     * texts; tintColor is the dimmer color for shuffle and repeat while they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setTrackTitle. It survives rotation through "StatusText" and is compared
     * with the no_track string to decide whether a later update may overwrite or blank the title.
     */
    private String statusText;
    /**
     * Set when the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu then starts the animation once it has found the refresh item, and
     * stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it. It
     * is true only for expandable playlists and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean configChanging;
    private AudioService audioService;
    /**
     * serviceBound follows the player connection callbacks. bindRequested stops onStart from
     * binding a second time while a bind is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable says the resource tracks go through the playlist manager. It
     * chooses between manager loading and a direct build in onCreate, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Gates for the context-menu entries and for their handling in onContextItemSelected. The
     * ringtone entry also requires telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Carry an in-flight ringtone-type request across the permission dialogs and the settings
     * screen. The code is 1 for ringtone, 2 for notification or 3 for alarm, together with the row
     * index; -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean shareItemVisible = true;
    /**
     * Play once on start: set only on first creation when the launch did not come from a
     * notification. Both refreshPlaylistAdapter and onServiceConnected consume it, and whichever
     * runs first with a bound service and a playlist clears it.
     */
    private boolean autoPlayOnStart;
    private boolean titleBlinkVisible = false;
    /**
     * Built with no Looper argument during construction, so it is bound to the main thread.
     * Runnables posted to it from fetch callbacks therefore touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Row to auto-play, taken from the "AutoPlayTrack" extra on first creation only. It takes
     * priority over autoPlayOnStart and goes back to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Refresh action item. It is null until onCreateOptionsMenu finds it and whenever the menu
     * drops refresh, so animation requests then fall back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the Track Info dialog is meant to be up. It is cleared by the dialog's OK button
     * or by cancel, and it is saved so the dialog contents and scroll are restored after rotation.
     */
    boolean showingTrackInfo;
    private CacheBinding playlistSaveTask;
    /**
     * Views looked up lazily by their setters. onStop and playTrackAt set some of them back to
     * null so that the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A uri for which isNewTrackHtml answers false; onPrepareDialog then shows the info dialog
     * with empty stream data instead of starting a metadata task. Being volatile, a write from any
     * thread is visible to the UI thread. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds share text from the item's own fields, without the service. For title "T", album "A",
     * no artist and year "Y" it yields "T (A, Y)", followed by a space and the uri when
     * hasShareableUri is true. The result is passed to the listening_to format string.
     */
    private String buildListeningText(AudioItem trackItem)
    {
        // Starting empty means a null item still produces the listening_to text, with an empty
        // argument.
        String trackTitle = "";

        if (trackItem != null)
        {
            trackTitle = trackItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;

                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                // The parenthesis is added only when at least one detail is present, and the
                // details are joined with ", " in the order album, artist, year. For example,
                // artist "B" with year "Y" gives "T (B, Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = trackTitle + " (";

                    if (hasAlbum)
                    {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasArtist)
                        {
                            trackTitle = trackTitle + ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle = trackTitle + trackArtist;
                        if (hasYear)
                        {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            trackTitle = trackTitle + trackYear;
                        }
                    }

                    trackTitle = trackTitle + ")";
                }

                // The uri is appended only for items that report a shareable uri. Items without
                // one share the title and details alone.
                if (trackItem.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + trackItem.uri;
                }
            }
            else
            {
                // Without a title the uri is used as is, even when it is not shareable. A null or
                // empty uri turns into "".
                trackTitle = trackItem.uri;
                if ((trackTitle == null) || (trackTitle.length() <= 0))
                {
                    trackTitle = "";
                }
                else
                {
                    trackTitle = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs a ringtone-type action once storage write permission is in place. Codes 1, 2 and 3 map
     * to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. If the permission is already granted,
     * the action runs at once; if a rationale is due, a yes/no dialog comes first; otherwise the
     * system prompt is shown. The answer arrives in onRequestPermissionsResult under the same
     * code.
     */
    private void requestRingtonePermission(int requestCode, final int itemIndex)
    {
        // Stored before any dialog appears, because the dialog listener,
        // onRequestPermissionsResult and onActivityResult all read these fields later instead of
        // the parameters.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED)
        {
            // Any code other than 1 to 3 falls through with no action, but still clears the
            // pending state below.
            switch (requestCode)
            {
                case 1:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field, which still holds requestCode, so
                            // onRequestPermissionsResult can tell which ringtone type was asked
                            // for.
                            ActivityCompat.requestPermissions(Audio606563.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;

                        // A No answer and a cancel both drop the pending request, so a later grant
                        // cannot act on a stale row.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };

            showConfirmDialog(message, listener, cancelListener);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The manager answers through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcasts that PlaylistManagerReceiver handles; NOT_LOADED then triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.LOAD", null, this, Audio606563_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606563_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending-fetch state at once, then on the UI handler closes the wait dialog, fills
     * the trackInfo fields and opens the info dialog, which onPrepareDialog fills from those
     * fields. Because the UI work is posted, callers do not have to be on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        endTrackInfoRetrieval();

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT_ID);

                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity, as a marker for "no stream
                    // data". In that case, and for null, only the item title is shown and no
                    // listener statistics appear.
                    if ((info == null) || (info == StreamInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String nl = System.getProperty("line.separator");
                        // The stream's current song follows the item title after two line
                        // separators, giving for example "Station", a blank line, then "Song". An
                        // empty song title leaves just the item title.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + nl + nl + info.getSongTitle()) : item.title;
                        // Five lines built from the stream info: online or offline status (any
                        // nonzero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast
                                = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blank on this path, so
                    // updateTrackInfoViews hides those three sections and leaves title, stream
                    // statistics and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // Reset so that a new fetch opens at the top and does not reuse the scroll
                    // offset of the previous dialog.
                    scrollTrackInfoToTop();

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    Audio606563.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state on the footer button: SHUFFLE takes the primary color, and every
     * other mode resets the icon and takes the dimmer tintColor. It does nothing when the footer
     * has no shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int tint;

            switch (shuffleMode)
            {
                case SHUFFLE:
                    tint = this.primaryColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Drawable sequentialDrawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    tint = this.tintColor;
                    button.setImageDrawable(sequentialDrawable);
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist, reshuffling it on SHUFFLE, and then to the
     * service's playlist. It refreshes the indicator, stores the mode under PLAYLIST_MODE and
     * toasts the message unless it is null or empty. Switching to SEQUENTIAL only changes the flag
     * and does not reshuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // The service can hold its own Playlist object, so the mode has to be set on both;
        // otherwise the next service-driven advance would still follow the old mode.
        Playlist oldServicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (oldServicePlaylist != null)
        {
            oldServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist != null)
                {
                    // After the activity list has been shuffled, the service list is reshuffled
                    // only if hasSameOrder reports that its order differs from the newly shuffled
                    // activity list.
                    if (!oldServicePlaylist.hasSameOrder(this.playlist))
                    {
                        oldServicePlaylist.shuffle();
                    }
                }
                else
                {
                    oldServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisted so that getShuffleMode, and through it the builders in onCreate and
        // expandPlaylist and the loaded-playlist handlers, apply the same mode after a restart.
        // commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: ALL_TRACKS uses the repeat icon in the primary color, ONE_TRACK uses
     * the repeat-one icon in the primary color, and OFF or any other value uses the repeat icon in
     * the dimmer tintColor. The filter set after the switch is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int tint;

            switch (repeatMode)
            {
                case ALL_TRACKS:
                    Drawable repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setImageDrawable(repeatDrawable);
                    imageView.setColorFilter(tint);
                    tint = this.primaryColor;
                    break;
                case ONE_TRACK:
                    Drawable repeatOneDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    tint = this.primaryColor;
                    imageView.setImageDrawable(repeatOneDrawable);
                    break;
                case OFF:
                default:
                    Drawable repeatOffDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = this.tintColor;
                    imageView.setImageDrawable(repeatOffDrawable);
                    break;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first and then to the activity playlist, refreshes
     * the indicator, stores the mode under REPEAT_MODE for getRepeatMode and toasts a non-empty
     * message. Either target may be missing; the preference is written regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shows a yes/no dialog in which both buttons share one listener, which tells them apart by
     * the which argument. Back or an outside touch goes to cancelListener, so each of the three
     * exits has to clear any pending state itself.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(R.string.yes, listener)
               .setNegativeButton(R.string.no, listener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    /**
     * The local named ispaused is true only when playing is true and the service is on this
     * playlist. In that case pause is shown and play hidden; otherwise the reverse. If the service
     * plays a different playlist, this screen shows play even though audio is running.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean ispaused = ((playing) && (isPlayingThisPlaylist()));

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (ispaused)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (ispaused)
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
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so it is
     * never fetched.
     */
    private boolean isNewTrackHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Handles the case where the system write-settings permission is missing. On Yes it opens the
     * settings page for this package, and onActivityResult, under ANDROID_PERMISSION_REQUEST_CODE,
     * checks again and continues into requestRingtonePermission with the stored code and row. No
     * or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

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
                        // The package uri directs the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        startActivityForResult(intent, ANDROID_PERMISSION_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat changes replace the visible text instead of
     * queuing a series of toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the footer colors. The value 0xFFFFFFFF is treated as a request to take the icon
     * color from the toolbar theme; any other value becomes primaryColor directly. tintColor is
     * the theme's disabled variant of primaryColor, or primaryColor itself when no toolbar theme
     * attribute resolves.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        // onCreate passes 0xFFFFFFFF, and onToolbarSwatchReady passes the swatch text color. When
        // no toolbar theme is found, primaryColor keeps its previous value.
        if (toolbarColor == 0xFFFFFFFF)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.primaryColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else
        {
            this.primaryColor = toolbarColor;
        }

        this.tintColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.tintColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
        }

        // Each control is looked up and tinted only if it exists, so layouts without some of the
        // controls still work. Transport buttons and time texts get primaryColor.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start out dim here. updateShuffleIndicator and updateRepeatIndicator
        // later recolor them according to the stored modes.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Validates before handing off to SetRingtoneService. External storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone (but not a notification or alarm) needs telephony. Each failure shows a long toast.
     * On success the item, the playlist folder and the type go to the service.
     */
    private void setItemAsRingtone(int itemIndex, final int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item = (this.playlist.isValidIndex(itemIndex)) ? this.playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for unknown types; every caller here passes
                        // one of the three RingtoneManager types.
                        String typeName = this.getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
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
        }
        else
        {
            String typeName = this.getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Makes index the activity playlist's current track and starts it in the service. The item is
     * read from the adapter, so a missing adapter or an out-of-range row does nothing, and so does
     * an unbound service. The Intent carries TRACK_INDEX; if the player is not bound yet, the same
     * Intent is also used to bind it, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (this.audioService != null))
        {
            // The whole activity playlist goes to the service, so the index in the Intent is
            // resolved against this list rather than any list the service held before.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            // Each manual play resets the start position and turns auto-resume off, as the other
            // play paths here do.
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so that the next title update looks the view up again.
            this.trackTitleView = null;

            if (!this.serviceBound)
            {
                this.bindRequested = true;
                // BIND_AUTO_CREATE starts the service if it is not running. bindRequested makes
                // onStart skip its own bind.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed name, which always gives "audio_event".
     */
    private static String buildEventName()
    {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even if the view cannot be found, because later updates and
     * onSaveInstanceState depend on it rather than on the view's text.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A bare Playlist
     * carrying the path, the stored modes and the owner class is placed in the manager's static
     * slot, and the EXPAND Intent carries the resource ids and the JSON name with
     * save-after-expanding on. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        // The application context is used here, while the load and save Intents use the activity.
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio606563_PlaylistManager.class);

        // Unlike the direct build in onCreate, this builder gets no fromResources call; the
        // resource ids are passed to the manager in the Intent extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio606563/playlist_1045840_715513_606563";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist playlist = builder.build();

        Audio606563_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606563_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606563_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606563_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606563_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606563_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time and swapping
     * its playlist afterwards. It then restarts the cache scan, restores the saved scroll row and
     * consumes any pending auto-play. It returns early while playlistView does not exist yet.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.playlistView == null)
        {
            return;
        }

        if (this.playlistView.getAdapter() == null)
        {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio606563));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scan is restarted because the cache status of each row has to be checked again
        // against the new list.
        syncCache();

        // getPreferences is this activity's private file, holding listIndex, playerState and
        // currentTrack; it is separate from the getPrefs file that holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.playlistLayoutManager != null)
            {
                this.playlistLayoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the playlist and a bound service. If either is missing, the flags
        // stay set and onServiceConnected handles them later.
        if ((this.playlist != null) && (this.audioService != null))
        {
            // Example: launched with AutoPlayTrack=3. If the service is stopped, or paused on
            // another playlist, track 3 starts. If it is playing, nothing starts, but both flags
            // are still cleared, so the request fires at most once.
            if (this.autoPlayTrackIndex >= 0)
            {
                boolean playlistChanged = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && playlistChanged))
                {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
                this.autoPlayOnStart = false;
            }
            else if (this.autoPlayOnStart)
            {
                boolean playlistChanged = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && playlistChanged))
                {
                    this.playTrackAt(0);
                }

                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, read and written by the mode
     * getters and setters.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, with OFF when the key is absent. The stored string goes
     * through valueOf, so a name that is not a RepeatMode constant throws
     * IllegalArgumentException. The fallbacks to the playlist, the service or OFF apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as default, and valueOf throws
     * for unknown names. The playlist, service and SEQUENTIAL fallbacks apply only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row so that refreshPlaylistAdapter can scroll back to it,
     * together with the playlist's playback state and current index. It is called on every onPause
     * and before a manual refresh, and it does nothing before the layout manager exists.
     */
    private void savePlaylistPosition()
    {
        if (this.playlistLayoutManager != null)
        {
            int index = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example on an empty
            // list; row 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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
     * Answers whether the service holds this playlist (by isSamePlaylist), not whether audio is
     * playing. It is false when either the service or the playlist is missing. Broadcast handling,
     * button state and prev/next routing all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the method reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return true;
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is taken as
     * telephony present. A Wi-Fi-only device gets false, which hides the ringtone entry and
     * refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it sets
     * startProgressWhenReady, so the animation starts when onCreateOptionsMenu runs.
     */
    private void showRefreshAnimation()
    {
        boolean delay = true;

        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }

        this.startProgressWhenReady = delay;
    }

    /**
     * Resets progress to 0 and the current time to "0:00", looking the seek bar up first if
     * needed. It leaves the total time and the title as they are.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred flag as well, so a later menu rebuild does not restart an animation that
     * has already finished.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the footer from the service. The seek bar is always looked up again here, so a view
     * cleared in onStop is replaced. If the service holds this playlist, the bar follows the
     * service and is enabled; otherwise it is disabled and everything is reset to zero and "no
     * track".
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);

                // Before the track is prepared there is no duration, so the bar just sits at 0 and
                // the time texts stay as they are.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title has
                    // been shown yet or it reads "no track", so an error message set by a
                    // broadcast stays visible.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText = "0:00";
                    // The service reports -1 for an unknown position or duration; such values
                    // appear as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1)
                    {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);

                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        // Starts the one-second polling chain of progressUpdater, which keeps
                        // rescheduling itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek the service,
                // and only while it holds this playlist; the time text follows the thumb in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                // Redrawn so that rows no longer show the playing or paused marker of this
                // playlist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
    private void syncCache()
    {
        if (this.cacheSyncTask != null)
        {
            // cancel(true) marks the old scan cancelled and interrupts it. Its loop checks
            // isCancelled before every row, and its onPostExecute skips the redraw, so only the
            // newest scan updates the list.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads every field through this reference in the background, so it has to be set
        // before execute.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Publishes the playlist through the manager's static setter and asks the manager to write it
     * to Audio606563_playlist.json. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.action.SAVE", null, this, Audio606563_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606563_playlist.json");
        Audio606563_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink toggles the visibility of the current-time text while playback is paused.
     */
    private void startStatusBlink()
    {
        if (titleBlinkTimer != null)
        {
            titleBlinkTimer.start();
        }
    }

    /**
     * Forces the time text visible, because stopping mid-blink could otherwise leave it hidden.
     * Nothing happens while the view has not been looked up.
     */
    private void stopStatusBlink()
    {
        if ((titleBlinkTimer != null) && (timeCurrentView != null))
        {
            titleBlinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored preferences rather than from the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the new playlist to the service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list there is nothing to hand over. If the service has no
        // list yet, it simply takes the new one.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist oldServicePlaylist = this.audioService.getPlaylist();
            if (oldServicePlaylist != null)
            {
                Playlist.validate();

                // Callers have already assigned newPlaylist to this.playlist, so the index search
                // runs only when the service's list does not equal the new one.
                if (!oldServicePlaylist.isEqualTo(this.playlist))
                {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service list that belongs to a different playlist is left alone; the
                        // service keeps playing its own list.
                        return;
                    }

                    // The service's index is trusted only if the new list's item there is the item
                    // the service is playing. Otherwise that item is looked up in the new list,
                    // first as an item, then by uri. If neither finds it, trackIndex stays -1 and
                    // the new list keeps its own current index.
                    int trackIndex = oldServicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4, but a track was inserted earlier, so new
                    // item 4 differs from the playing item. indexOf finds it at 5, and 5 becomes
                    // the new list's current index.
                    if ((trackIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
                    {
                        AudioItem oldCurrentItem = this.audioService.getCurrentItem();
                        trackIndex = -1;
                        if (oldCurrentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(oldCurrentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service had a list, so rows drawn from
                // the new list show the same playing or paused state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // A zero start position makes the service start the next track from its beginning.
            this.audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of 0xFFFFFFFF leaves the footer background unchanged, but the text color still goes
     * through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != 0xFFFFFFFF)
        {
            this.toolbarColor = swatchColor;

            LinearLayout footerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (footerLayout != null)
            {
                footerLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate the footer stub, wire the buttons, build the
     * list view, restore saved state, read the launch Intent, then get the playlist either from
     * the manager or straight from resources. Colors are applied last, when all footer views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio606563_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id written in its layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, because they live inside the
        // inflated controls layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; nearly every list operation in this class uses
        // playlistView without a null check.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.playlistLayoutManager);

        if (this.listenerId == -1)
        {
            this.listenerId = AppUtils.getAppNameResId(this);
        }

        boolean showTrackInfoOnRotation = false;
        // Restores what onSaveInstanceState wrote, key for key. A saved pendingTrackItem means a
        // fetch was in progress at rotation, and that flag changes the load age below.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfoOnRotation = (this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean played = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // The extras count only on first creation. Example: AutoPlayTrack=2 from a shortcut
            // sets autoPlayTrackIndex to 2, and a launch with fromNotification=true leaves
            // autoPlayOnStart false so that playback is not restarted.
            this.autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            played = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart = ((savedInstanceState == null) && (!played));

        // If the manager is already working, its broadcast will bring the playlist, so no second
        // load is started.
        if (!Audio606563_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606563_track_types, R.array.Audio606563_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A max age of 0 is passed while track info is showing or pending, and one day
                // (24*60*60*1000 = 86,400,000 ms) otherwise.
                long maxAge = (this.showingTrackInfo || showTrackInfoOnRotation) ? 0L : 24 * 60 * 60 * 1000L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Non-expandable tracks are built synchronously from the four resource arrays and
                // shown at once, with no manager and no broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio606563/playlist_1045840_715513_606563";
                builder = builder.fromResources(this, R.array.Audio606563_track_files, R.array.Audio606563_track_titles, R.array.Audio606563_track_descriptions, R.array.Audio606563_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a first creation recomputes these flags; after recreation the values restored
            // from the Bundle are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606563_track_types, R.array.Audio606563_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            if (Audio606563_PlaylistManager.isExpanding(this))
            {
                showRefreshAnimation();
            }
        }

        // Lets the hardware volume keys control the music stream while the screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarTheme(0xFFFFFFFF);
    }

    /**
     * Footer button handler. Play, pause and stop go to the bound service, and nothing happens
     * without one. Previous and next go to the service only when it holds this playlist; otherwise
     * they just move the activity playlist's cursor and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // The service receives the activity playlist, and play starts that list's
                    // current index, or 0 without a playlist. PLAYER_TYPE 0 goes along in the
                    // Intent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = buildEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean samePlaylist = isPlayingThisPlaylist();
                if (!samePlaylist)
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // audioService is non-null here because isPlayingThisPlaylist returned true,
                    // which requires a service.
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next)
            {
                boolean samePlaylist = isPlayingThisPlaylist();
                if (!samePlaylist)
                {
                    if (this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        String eventName = buildEventName();

        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id selects the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid rows get no menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                AudioItem item = this.playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Without telephony, as decided by hasTelephony, the ringtone entry is not
                // offered.
                if ((this.ringtoneEnabled) && (hasTelephony()))
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Runs the action chosen by group id on the row given by item id. Any group listed in the
     * switch returns true, whether or not its action ran; unknown groups and an item id of -1 go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackNumber = item.getItemId();
        if (trackNumber != -1)
        {
            boolean handled = false;
            Intent shareIntent = null;
            String listenerString;
            String shareString;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 check the write-settings permission first. If it is missing, the
                // settings screen comes first, and onActivityResult then continues into the
                // storage permission step with the same code and row.
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                            requestRingtonePermission(1, trackNumber);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackNumber);
                        }
                        handled = true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled)
                    {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                            requestRingtonePermission(2, trackNumber);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackNumber);
                        }
                        handled = true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled)
                    {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                            requestRingtonePermission(3, trackNumber);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackNumber);
                        }
                        handled = true;
                    }
                    break;
                // Share builds the text with buildListeningText and falls back to the app name
                // when the text is empty. A missing playlist or item gives an error toast instead
                // of the share chooser.
                case 4:
                    if (this.shareEnabled)
                    {
                        int errorId = 0;
                        if (this.playlist != null)
                        {
                            AudioItem trackItem = this.playlist.getItem(trackNumber);
                            if (trackItem != null)
                            {
                                shareString = buildListeningText(trackItem);
                                if (shareString.length() == 0)
                                {
                                    listenerString = AppUtils.getAppName(this, this.listenerId);
                                    shareString = getString(R.string.listening_to, listenerString);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else
                            {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorId = R.string.error_no_playlist;
                        }
                        if (errorId != 0)
                        {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);

                            handled = true;
                        }
                    }
                    break;
                // Only records the item and opens the wait dialog; onPrepareDialog starts the
                // actual fetch for pendingTrackItem.
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(trackNumber);
                        if (item2 != null)
                        {
                            boolean isLive = item2.type.isLiveStream();

                            pendingTrackItem = item2;

                            showDialog(DIALOG_TRACK_INFO_WAIT_ID);
                        }
                        handled = true;
                    }
                    break;
                // Download-then-play for cacheable, non-live items. The play Intent carries the
                // row, the playlist id, the manager prefix, the title and a PendingIntent that
                // loads the saved playlist. It is wrapped in a PendingIntent that the cache
                // service fires once the download finishes.
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem playItem = this.playlist.getItem(trackNumber);
                        if ((playItem != null) && (playItem.isCacheable()) && (!playItem.type.isLiveStream()))
                        {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), because PendingIntents that differ only in
                            // extras would otherwise match an existing one and reuse it.
                            int target = RequestCodes.next();
                            Playlist trackPlaylist = (this.playlist != null) ? this.playlist : null;
                            String title = (playItem != null) ? playItem.title : null;
                            Intent playIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackNumber);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                            if (trackPlaylist != null)
                            {
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606563_PlaylistManager.getPackagePrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio606563_PlaylistManager.createLoadIntent(this, "Audio606563_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            PendingIntent playPending = PendingIntent.getService(this, target, playIntent, 0);
                            if (playPending != null)
                            {
                                // The bound cache service is called directly. Without the binding,
                                // the same request goes out as a DOWNLOAD Intent with the AUTOPLAY
                                // extras.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(playItem.uri, false, true, playPending);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String eventName = buildEventName();
                            String activityTitle = this.getActivityTitleForAnalytics();
                            handled = true;
                        }
                    }
                    break;
                // Download only, with the same cacheable and non-live check and the same fallback
                // from the bound call to an Intent.
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem downloadItem = this.playlist.getItem(trackNumber);
                        if ((downloadItem != null) && (downloadItem.isCacheable()) && (!downloadItem.type.isLiveStream()))
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(downloadItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            handled = true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no Intent fallback.
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem cancelItem = this.playlist.getItem(trackNumber);
                        if (cancelItem != null)
                        {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            handled = true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(trackNumber);
                    String eventName = buildEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Groups 16 to 18 act only when the row is the service's current track in this
                // playlist. 16 pauses, 17 stops, and 18 seeks to 0. Each also resets startPosition
                // and auto-resume.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber);
                        if (isCurrentTrack)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pauseIntent);

                            handled = true;
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        boolean isCurrentTrack2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber);
                        if (isCurrentTrack2)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopIntent);

                            handled = true;
                        }
                    }
                    break;
                case 18:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        boolean isCurrentTrack2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber);
                        if (isCurrentTrack2)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setPlaybackPosition(playlist.getUri(trackNumber), 0);
                            }
                            handled = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setPlaybackPosition(playlist.getUri(trackNumber), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row through the bound service, or through a
                // DELETE Intent when unbound.
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem deleteItem = this.playlist.getItem(trackNumber);
                        if (deleteItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.delete(deleteItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                            handled = true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the options menu. Share is kept when shareItemVisible is true and removed
     * otherwise. The refresh item is captured only when needRefreshAction is true, and an
     * animation deferred by showRefreshAnimation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareItemVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Reset on every rebuild, so a refresh item from an earlier menu is never expanded or
        // collapsed.
        this.refreshMenuItem = null;
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.showRefreshAnimation();
            }
        }
        else
        {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made from the footer buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuTop = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuTop != null)
        {
            SubMenu shuffleMenu = shuffleMenuTop.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(checkedId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuTop = menu.findItem(R.id.repeat_mode);
        if (repeatMenuTop != null)
        {
            SubMenu repeatMenu = repeatMenuTop.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options handler. Refresh saves the list position and re-expands the playlist. Shuffle items
     * change the mode but leave result false, so super also gets the item. Repeat items act only
     * when a playlist exists. goto_current_track always shows the no-current-track toast. Stop
     * sends the stop action when bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        String eventName = "";
        String activityName = "";

        switch (item.getItemId())
        {
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                eventName = buildEventName();
                activityName = this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String listeningText = "";

                // The text is chosen in order: the service's now-playing text plus the shareable
                // uri when the service is prepared; otherwise the playlist's current item through
                // buildListeningText; otherwise the app name.
                if ((this.audioService != null) && (this.audioService.isPrepared()))
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The service's now-playing text is skipped when it equals the "no track"
                    // label, so that placeholder is never shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasShareableUri())
                        {
                            if (listeningText.length() > 0)
                            {
                                listeningText = listeningText + " ";
                            }

                            listeningText = listeningText + audioItem.uri;
                        }
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    AudioItem trackItem = this.playlist.getCurrentItem();
                    listeningText = this.buildListeningText(trackItem);
                }

                if (listeningText.length() == 0)
                {
                    String listenerString = AppUtils.getAppName(this, this.listenerId);
                    listeningText = getString(R.string.listening_to, listenerString);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                this.startActivity(shareIntent);

                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }

        if (!result)
        {
            boolean result2 = super.onOptionsItemSelected(item);
            if (result2)
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds both services once per start cycle, registers the three local receivers if they are
     * absent, and refreshes the footer. The receivers use LocalBroadcastManager, so only
     * broadcasts sent within this app reach them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            // Both bindings share the serviceBound/bindRequested guard. The cache connection's
            // callback calls syncCache once that service is available.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter2 = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the track-info state, the status text and the refresh and expandable flags under the
     * keys that onCreate reads. The scroll offset is written only while the info dialog is showing
     * and its scrollview exists; otherwise onCreate falls back to 0.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It then cancels
     * the cache scan, unbinds both services, unregisters all three receivers, drops cached views
     * and stops the refresh animation, undoing what onStart set up.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onStop()
    {
        super.onStop();

        if ((playlistExpandable) && (!Audio606563_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound)
        {
            // Unbinding leaves audioService as it was; onDestroy is where it is set to null.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound)
        {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so that the next updatePlaybackUi or setTrackTitle looks these views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll row on every pause, so the list position survives even when the activity is
     * killed without onStop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        this.configChanging = false;
    }

    /**
     * For expandable playlists, the status the manager last wrote decides what to do: EXPANDED
     * expands again, SAVED reloads with a one-day (86,400,000 ms) max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio606563_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before super, so
     * nothing left over refers to the destroyed activity's dialogs.
     */
    @Override
    protected void onDestroy()
    {
        if (this.currentTrackTask != null)
        {
            this.currentTrackTask.cancel(true);
            this.currentTrackTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the managed dialogs. The info dialog inflates a fresh trackInfoView, and its OK and
     * cancel both clear showingTrackInfo so the dialog is not rebuilt after rotation. Cancelling
     * the wait dialog aborts a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                               showingTrackInfo = false;
                           }
                       });

                dialog = builder.create();
                break;

            case DIALOG_TRACK_INFO_WAIT_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling only dismisses the wait dialog and
                        // leaves pendingTrackItem in place.
                        if (currentTrackTask != null)
                        {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }

        return dialog;
    }

    /** Ends the retrieval of track info: no fetch is pending any more. */
    void endTrackInfoRetrieval()
    {
        pendingTrackItem = null;
        currentTrackTask = null;
    }

    /** The next Track Info dialog opens at the top of its text. */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /** Fills the Track Info dialog's views from the trackInfo fields. */
    void updateTrackInfoViews()
    {
        if (this.trackInfoView != null)
        {
            TextView tv;

            // An empty or missing title shows the track_has_no_title placeholder instead of a
            // blank line.
            tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                String title;
                if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                {
                    title = this.trackInfoTitle;
                }
                else
                {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }

            View heading;
            View separator;
            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            separator = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream statistics, description) shows or
            // hides its heading, separator line and text together, depending on whether its field
            // has text.
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            separator = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            separator = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }


            heading = this.trackInfoView.findViewById(R.id.description_heading);
            separator = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the new text has been laid out;
                    // scrolling earlier would be clamped to the old content height. The saved
                    // offset is reapplied only in this description branch.
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        scroll.post(new Runnable()
                        {
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null)
                {
                    separator.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Runs when a dialog is about to be shown. The info dialog is filled only while
     * showingTrackInfo is true. The wait dialog starts the fetch for pendingTrackItem: a metadata
     * task for live streams, an asset task for bundled files and a remote task for other uris.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID)
        {
            if (this.showingTrackInfo)
            {
                updateTrackInfoViews();
            }
        }
        else if (id == DIALOG_TRACK_INFO_WAIT_ID)
        {
            final AudioItem item = this.pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream()) // Item is a live stream.
                {
                    // A live-stream uri equal to lastBadHtml is not fetched again; the dialog
                    // opens at once with empty stream data.
                    if (isNewTrackHtml(item.uri))
                    {
                        this.pendingTrackItem = item;
                        MetadataTask newTask = new MetadataTask(new Audio606563DownloadListener(this, item));
                        this.currentTrackTask = newTask;
                        newTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else // Item is not a live stream (could be a local or remote file).
                {
                    this.pendingTrackItem = item;
                    TrackInfoListener handler = new Audio606563TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask newTask = new AssetInfoTask(handler);
                        this.currentTrackTask = newTask;
                        try
                        {
                            String uriString = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are joined to the playlist folder when one is set.
                            // Example: folder "Audio606563" and uri "t1.mp3" give
                            // "Audio606563/t1.mp3".
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                uriString = folder + "/" + uriString;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uriString);
                            newTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // posted task shows the info dialog without waiting for a background
                            // task.
                            e.printStackTrace();
                            this.currentTrackTask = null;
                            this.pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio606563ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask newTask = new RemoteInfoTask(handler);
                        this.currentTrackTask = newTask;
                        newTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // A wait dialog with no pending item, as after recreation with nothing saved,
                // posts the error task.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio606563ErrorTask(this));
                }
            }
        }
    }


    /**
     * Results of the storage permission request, with codes 1, 2 and 3 standing for ringtone,
     * notification and alarm. An empty grantResults, which an interrupted request returns, or a
     * denial does nothing. The pending request is cleared in every case, including codes handled
     * by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Result of the write-settings screen. resultCode is ignored and the permission is checked
     * again. If it was granted and a request is pending, the flow continues into the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ANDROID_PERMISSION_REQUEST_CODE)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1))
                {
                    requestRingtonePermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio606563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Player binding. On connect it takes the service from the binder, refreshes the footer,
     * starts the blink if the service is paused on this playlist, reconciles the two playlist
     * objects and consumes any pending auto-play. onServiceDisconnected clears only the bound
     * flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceRef.get() can yield null, and the checks that follow allow for that.
            AudioService binder = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioService = binder;
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        startStatusBlink();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    // When the service already holds a non-empty copy of this playlist, the
                    // activity takes over the service's object, so both share one instance and its
                    // index and state. A non-empty service list of another playlist is left
                    // untouched.
                    if ((oldServicePlaylist != null) && (oldServicePlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(oldServicePlaylist))
                        {
                            playlist = oldServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.setPlaylist(oldServicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // As in refreshPlaylistAdapter, a pending index or start flag plays only when
                    // the service is stopped, or paused on a different playlist. It is then cleared
                    // so it fires only once.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrackIndex >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart)
                    {
                        if (canAutoPlay)
                        {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Runs on every connect, whether or not a playlist exists, so the indicators match the
            // stored modes.
            updateModeIndicators();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it merges audio_cache.dat into the service, switches it to this
     * screen's cache file and starts a scan. Disconnect clears cacheBound and playlistSaveTask but
     * keeps the audioCacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioCacheService binder = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheService = binder;
            cacheBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio606563_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistSaveTask = null;
        }
    };

    /**
     * Background scan that reconciles each row's cache entry with the files on disk and with the
     * service's playback state. It returns a Boolean saying whether any entry changed, and
     * onPostExecute, on the UI thread, redraws the list only when something changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio606563 activity;

        protected final void onCancelled()
        {
        }

        protected final Object doInBackground(Object[] params)
        {
            boolean changedList = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // A pinned entry stays pinned only when caching is allowed and its file exists at
                // getPath(fileName); otherwise it is unpinned. A DOWNLOADED entry is pinned under
                // the same condition and reset to NONE otherwise. Example: caching not allowed, so
                // every pinned entry is unpinned and every DOWNLOADED entry drops to NONE.
                boolean wifiConnected = NetworkState.isCachingAllowed();
                boolean allowDownloads = NetworkState.isDownloadingAllowed();

                if (activity.audioService != null)
                {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the row match is computed against
                    // an empty item. Its result matters only together with currentPlaylist, which
                    // is false in that case.
                    AudioItem curTrack = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean currentTrack = item.matches(curTrack);

                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) // Cache is pinned.
                            {
                                boolean removePinned = true;
                                if (wifiConnected)
                                {
                                    if (activity.audioCacheService != null)
                                    {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getPath(filename);
                                            File file = new File(path);
                                            if (file.exists())
                                            {
                                                removePinned = false;
                                            }
                                        }
                                    }
                                }

                                if (removePinned)
                                {
                                    activity.audioCacheService.setCached(fromUri, false);
                                    changedList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean pinned = false;
                                if (wifiConnected)
                                {
                                    if (activity.audioCacheService != null)
                                    {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getPath(filename);
                                            File file = new File(path);
                                            if (file.exists())
                                            {
                                                pinned = true;
                                            }
                                        }
                                    }
                                }

                                if (pinned)
                                {
                                    activity.audioCacheService.setCached(fromUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changedList = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only when downloading is allowed and
                            // the item is cacheable and not live. A row marked PLAYING or
                            // STREAMING that is not the service's current track in this playlist
                            // is set back to STOPPED.
                            if ((allowDownloads) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                if ((!currentPlaylist) || (!currentTrack))
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Each such update counts as a change,
                        // so every scan during playback redraws the list.
                        if ((currentPlaylist) && (currentTrack))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }

                                changedList = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changedList = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the pin and download reconciliation runs;
                    // playback states are not touched.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (!activity.audioCacheService.hasItem(fromUri))
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        if (cacheItem.cached) // Cache is pinned.
                        {
                            boolean removePinned = true;
                            if (wifiConnected)
                            {
                                if (activity.audioCacheService != null)
                                {
                                    String filename = cacheItem.fileName;
                                    if ((filename != null) && (filename.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getPath(filename);
                                        File file = new File(path);
                                        if (file.exists())
                                        {
                                            removePinned = false;
                                        }
                                    }
                                }
                            }

                            if (removePinned)
                            {
                                activity.audioCacheService.setCached(fromUri, false);
                                changedList = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean pinned = false;
                            if (wifiConnected)
                            {
                                if (activity.audioCacheService != null)
                                {
                                    String filename = cacheItem.fileName;
                                    if ((filename != null) && (filename.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getPath(filename);
                                        File file = new File(path);
                                        if (file.exists())
                                        {
                                            pinned = true;
                                        }
                                    }
                                }
                            }

                            if (pinned)
                            {
                                activity.audioCacheService.setCached(fromUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changedList = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changedList);
        }

        protected final void onPostExecute(Object result)
        {
            Boolean changedList = ((Boolean) result).booleanValue();
            if (!isCancelled())
            {
                if (changedList)
                {
                    if (activity.playlistView != null)
                    {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so the chain stops by itself on pause or stop; a position of -1 shows
     * "0:00".
     */
    private final Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String timeString = "";
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, using titleBlinkVisible
     * to hold the next state.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable()
    {

        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
     * playlist, apply the stored modes, sync it to the service and refresh the list. LOADED also
     * saves it and refreshes the footer, while EXPANDED stops the refresh animation. NOT_LOADED
     * starts an expansion, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so the comparison is against the
                // previous playlist. A bound service with no list also counts as matching, and no
                // service counts as not matching.
                boolean servicePlaylistMatches = true;
                if (audioService == null)
                {
                    servicePlaylistMatches = false;
                }
                else
                {
                    Playlist curPlaylist = audioService.getPlaylist();
                    if ((curPlaylist != null) && (!curPlaylist.isSamePlaylist(playlist)))
                    {
                        servicePlaylistMatches = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field, and the field is reached through Audio606563.this.
                Playlist playlist = Audio606563_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio606563.this.playlist = playlist;

                    Audio606563.this.playlist.repeatMode = repeatMode;
                    Audio606563.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio606563.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    // When the service was on the old version of this playlist, it is given the
                    // new object outright and restarts the next track from the beginning.
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(Audio606563.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                startStatusBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean servicePlaylistMatches = true;
                if (audioService == null)
                {
                    servicePlaylistMatches = false;
                }
                else
                {
                    Playlist curPlaylist = audioService.getPlaylist();
                    if ((curPlaylist != null) && (!curPlaylist.isSamePlaylist(playlist)))
                    {
                        servicePlaylistMatches = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio606563_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio606563.this.playlist = playlist;

                    Audio606563.this.playlist.repeatMode = repeatMode;
                    Audio606563.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio606563.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(Audio606563.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606563.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value)
                    {
                        case ERROR_EXPANDING:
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

    /**
     * Applies player broadcasts to the footer. Every broadcast is ignored unless the service holds
     * this playlist, so activity from another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            String stateText;
            AudioService.PlaybackState state;

            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                stateText = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                // anything else, including null.
                state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // On stop, the title is blanked unless it already reads "no track", and
                        // the seek bar and time go back to zero.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // A full refresh here also restarts the one-second progress chain, which ended
                    // when playback paused or stopped.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    case Preparing:
                        // While preparing, the title takes the service's now-playing text and the
                        // pause button is shown before audio starts, with the time reset to
                        // "0:00".
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing or paused marker moves with
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes "no track". A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already reads
                // "no track".
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title; an error without a message
                // leaves the title unchanged.
                String status = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                if (status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }
}
