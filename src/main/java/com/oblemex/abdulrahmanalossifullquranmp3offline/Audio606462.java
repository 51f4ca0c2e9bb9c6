/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, sends play, pause, stop,
 * seek and track commands to a bound AudioService, and keeps the seek bar, time labels, title and
 * play/pause buttons in step with it. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio606462_PlaylistManager service. That service hands it back
 * through a static current-playlist slot and local broadcasts. A bound AudioCacheService tracks
 * downloaded copies, which CacheSyncTask reconciles in the background, and list rows offer
 * ringtone, share, download and track info actions. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so every service call checks for a null
 * reference.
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
 * Acts as the click listener for the player controls and as the row click and context menu
 * listener that PlaylistAdapter calls back with a row index.
 */
public class Audio606462 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker is held statically, so every instance of this activity shares it in
     * isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and it is used
     * to name the app in the fallback share text.
     */
    int themeId = -1;

    /**
     * Hold a ringtone request while permission dialogs or the system write-settings screen are
     * open. -1 means nothing is pending, and every exit path of that flow resets both.
     * pendingRequestCode stores the menu group (1, 2 or 3), not the ringtone type.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The list shown here. It can be replaced by a PlaylistManager broadcast, or by the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    private Audio606462.PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcast;

    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing, saved in
     * instance state, and compared with the no_track string to decide whether a title should be
     * refreshed.
     */
    private String statusText;
    /**
     * Looked up lazily. playTrack and onStop clear it, so the next setTrackTitle finds the view
     * again.
     */
    private TextView titleView;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * Both colors are replaced when applyToolbarColors runs at the end of onCreate and again when
     * the toolbar swatch is ready. activeColor paints controls that are on, and inactiveColor
     * paints shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set as soon as a bind is requested and serviceBound once it connects.
     * onStart checks both, so it sends no second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Auto-play requests taken from the launch intent in onCreate. They are consumed once by
     * whichever of refreshPlaylistAdapter or onServiceConnected first has both a playlist and a
     * service, and an explicit track index wins over the plain flag.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    private boolean blinkVisible = false;
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio606462.this.currentTimeView != null) {
                if (Audio606462.this.blinkVisible) {
                    Audio606462.this.currentTimeView.setVisibility(0);
                } else {
                    Audio606462.this.currentTimeView.setVisibility(4);
                }

                // The flag flips on each tick, so the label alternates between VISIBLE (0) and
                // INVISIBLE (4). INVISIBLE keeps the label's space, so the controls row does not
                // shift while it blinks.
                Audio606462.this.blinkVisible = !Audio606462.this.blinkVisible;
            }

        }
    });
    /**
     * Created on the thread that builds the activity, so posted runnables run there.
     * onTrackInfoReady relies on this to touch dialogs from a callback.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    /**
     * State of the track info dialog. onSaveInstanceState saves it and onCreate restores it, so
     * the dialog can be refilled after recreation. A non-null pendingItem means an info fetch was
     * in progress.
     */
    View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group id of the track info entry. The other group ids are plain numbers in
     * onCreateContextMenu and onContextItemSelected.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * These request codes equal the ringtone, notification and alarm menu groups.
     * requestRingtoneSet passes the group straight to requestPermissions, and
     * onRequestPermissionsResult maps it back.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Milliseconds between seek bar updates while a track is playing.
     */
    private static final int REFRESH_INTERVAL = 1000;
    /**
     * Maximum age, in milliseconds, passed to the playlist manager when loading the saved playlist
     * file. 86400000 ms is 24 hours.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    /**
     * The refresh action from the options menu. It is null until the menu is built, or when the
     * menu carries no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts and the
     * parentheses when all three are empty, then appends the uri when hasShareableUri says so.
     * With no title, the uri alone is used. Example: title "T", empty album, artist "A" and year
     * "Y" give "T (A, Y)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // Despite its name, this holds item.year. It is the third part of the parenthesis.
                String composer = item.year;
                boolean gotAlbum = false;
                boolean gotArtist = false;
                boolean gotComposer = false;
                if (album != null && album.length() > 0) {
                    gotAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    gotArtist = true;
                }

                if (composer != null && composer.length() > 0) {
                    gotComposer = true;
                }

                text = item.title;
                if (gotAlbum || gotArtist || gotComposer) {
                    text = text + " (";
                    if (gotAlbum) {
                        text = text + album;
                        if (gotArtist) {
                            text = text + ", " + artist;
                        }

                        if (gotComposer) {
                            text = text + ", " + composer;
                        }
                    } else if (gotArtist) {
                        text = text + artist;
                        if (gotComposer) {
                            text = text + ", " + composer;
                        }
                    } else if (gotComposer) {
                        text = text + composer;
                    }

                    text = text + ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // A null item, or one with neither a title nor a uri, still reaches this call with an
        // empty text, so the result is always the listening_to format.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks each precondition in turn: external storage mounted, a playlist, a valid index, not a
     * live stream, and telephony when setAs is 1. If all pass, it hands the item, the playlist
     * folder and the type to SetRingtoneService. setAs must be 1, 2 or 4, because
     * getRingtoneTypeName throws for any other value on the error paths.
     */
    private void setRingtone(int itemIndex, int setAs) {
        String mediaState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(mediaState)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(setAs)}), Toast.LENGTH_LONG).show();
                    } else {
                        // getRingtoneTypeName maps type 1 to a ringtone. A device without a phone
                        // radio cannot use one, so only that type is refused here.
                        if (!this.hasTelephony() && setAs == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", setAs);
                        // The service reports back through local broadcasts, which
                        // SetRingtoneReceiver is registered for while the activity is started.
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(setAs)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * setAs is the menu group here: 1 ringtone, 2 notification, 3 alarm. Storage write permission
     * is checked first. Without it, the request goes through an optional rationale dialog and
     * finishes in onRequestPermissionsResult. With it, the ringtone is set now and the pending
     * state is cleared.
     */
    private void requestRingtoneSet(final int setAs, final int itemIndex) {
        this.pendingRequestCode = setAs;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this one listener to both buttons, so the button
                        // is told apart by which: -1 is the positive button and -2 the negative
                        // one.
                        switch(which) {
                            case -2:
                                Audio606462.this.pendingRequestCode = -1;
                                Audio606462.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // The request code is the stored menu group, which
                                // onRequestPermissionsResult turns back into a ringtone type.
                                ActivityCompat.requestPermissions(Audio606462.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio606462.this.pendingRequestCode);
                                break;
                            default:
                                Audio606462.this.pendingRequestCode = -1;
                                Audio606462.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio606462.this.pendingRequestCode = -1;
                        Audio606462.this.pendingItemIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setAs);
        } else {
            // Maps the menu group to the ringtone type that setRingtone and getRingtoneTypeName
            // expect. Example: group 3, alarm, becomes type 4.
            switch(setAs) {
                case 1:
                    this.setRingtone(itemIndex, 1);
                    break;
                case 2:
                    this.setRingtone(itemIndex, 2);
                    break;
                case 3:
                    this.setRingtone(itemIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Selects the row in the playlist, hands the playlist to the service, and starts playback with
     * a play intent that carries TRACK_INDEX. Because startService is used, playback keeps running
     * after the activity unbinds. If the adapter has no item at that index or no service is bound,
     * only the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // recyclerView is set in onCreate before any row can be clicked, so it is not null-checked
        // here.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clears the cached title view so the next setTrackTitle looks it up again.
            this.titleView = null;
            // While unbound, binding makes onServiceConnected refresh the controls. While bound,
            // they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * expander is stored in the manager's static slot before the intent is sent, because the
     * service reads it from there. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio606462_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606462/playlist_1045840_715513_606462";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio606462_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606462_track_files);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606462_track_titles);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606462_track_descriptions);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606462_track_types);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606462_playlist.json");
        // Tells the manager to write the expanded playlist to the JSON file, which later LOAD
        // requests read.
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Starts the CacheSyncTask again, now that the playlist or the cache service has changed.
     */
    private void syncCache() {
        // Only one sync task runs at a time. The old one is cancelled with interruption, so its
        // loop stops at the next isCancelled check, and the new task sees the current playlist and
        // cache service.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, or swaps in the
     * new playlist. It then restarts cache sync, scrolls back to the row saved by savePreferences,
     * and consumes any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio606462));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            this.syncCache();

            // getPreferences(0) is the activity's private preferences file, separate from the
            // named file that getPrefs returns for shuffle and repeat.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean isActive;
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. The flags are cleared either way. Example: with the service paused on
                // this same playlist, nothing plays, and the request is dropped.
                if (this.autoPlayTrackIndex >= 0) {
                    isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isActive) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isActive) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Because getString returns that default for
     * a missing key, the fallbacks below apply only when getPrefs returns null. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the same valueOf rule for
     * unknown stored names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Runs in onPause and before a refresh. It stores the first fully visible row, using 0 when
     * none is fully visible (-1), plus the playlist's playback state and current index. commit
     * writes synchronously.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Same static handoff as expanding: the playlist goes into the manager's slot, then the SAVE
     * intent names the file. The resulting PLAYLIST_SAVED broadcast is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.SAVE", null, this, Audio606462_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606462_playlist.json");
        Audio606462_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only when a service is bound and its playlist is the same as this one by
     * isSamePlaylist. Most UI updates and every AudioServiceReceiver action are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (this.audioService != null && this.playlist != null) {
            isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return isCurrent;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE, and phone type 0 is TelephonyManager.PHONE_TYPE_NONE.
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telManager = (TelephonyManager)this.getSystemService("phone");
        if (telManager != null && telManager.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Opens the system screen that grants write-settings access to this package. When the user
     * returns, onActivityResult checks the grant again and either continues with
     * requestRingtoneSet using the stored values or clears them.
     */
    private void requestWriteSettings(final int setAs, final int itemIndex) {
        this.pendingRequestCode = setAs;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio606462.this.pendingRequestCode = -1;
                        Audio606462.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
                        Audio606462.this.startActivityForResult(intent, Audio606462.REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio606462.this.pendingRequestCode = -1;
                        Audio606462.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio606462.this.pendingRequestCode = -1;
                Audio606462.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. If the menu is not
     * built yet, the request is remembered in startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            this.startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears startProgressWhenReady too, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears it. When the service plays
     * this playlist, it enables seeking and fills in the max, progress, times and title, and
     * starts the progress loop while playing. Otherwise it resets every control to the idle "no
     * track" state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, no text was set,
                    // or the text is still no_track. A title that is already set, such as an error
                    // message, stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPos = this.audioService.getCurrentPosition();
                    String time;
                    // A position of -1 from the service means it is unknown, so both the bar and
                    // the label fall back to zero. The duration below follows the same rule.
                    if (currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        time = TimeFormatter.format(currentPos);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    currentPos = this.audioService.getDuration();
                    time = currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00";
                    this.setTotalTime(time);
                    if (this.audioService.isPlaying()) {
                        // progressRunnable reposts itself every REFRESH_INTERVAL until the service
                        // stops playing.
                        this.seekBar.postDelayed(this.progressRunnable, REFRESH_INTERVAL);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBarct, int progress, boolean fromUser) {
                        // fromUser is false for setProgress calls from the progress loop and
                        // broadcasts, so only user drags seek. The seek goes to the service only
                        // while it plays this playlist, but the time label follows the drag either
                        // way.
                        if (fromUser && Audio606462.this.audioService != null) {
                            if (Audio606462.this.isPlayingCurrentPlaylist()) {
                                Audio606462.this.audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);
                            Audio606462.this.setCurrentTime(time);
                        }

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // The list is refreshed so that no row keeps showing a playing or paused mark.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Shows exactly one of play and pause, where present. Pause appears only when playing is true
     * and the service is on this playlist. Visibility 8 is GONE, so the hidden button takes no
     * space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Polls the service position once per interval while playing. When isPlaying turns false, it
     * stops rescheduling, and the next refreshPlaybackUi or Playing broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio606462.this.audioService != null) {
                if (Audio606462.this.seekBar != null) {
                    int currentPosition = Audio606462.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio606462.this.seekBar.setProgress(currentPosition);
                        Audio606462.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        Audio606462.this.seekBar.setProgress(currentPosition);
                        Audio606462.this.setCurrentTime("0:00");
                    }

                    if (Audio606462.this.audioService.isPlaying()) {
                        Audio606462.this.seekBar.postDelayed(Audio606462.this.progressRunnable, REFRESH_INTERVAL);
                    }
                }
            }

        }
    };

    /**
     * statusText is updated even when the view is missing, so the text is saved in instance state
     * and restored by onCreate.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }

    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stops the blink and forces the label visible, so it is not left hidden halfway through a
     * blink. This only happens once the label has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reuses a single Toast, so repeated shuffle or repeat taps replace the text shown instead of
     * queueing toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Both buttons call okListener, which must tell them apart by which. Back or an outside tap
     * calls cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(prompt).setPositiveButton(R.string.yes, okListener).setNegativeButton(R.string.no, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Resolves the cache file name through the cache service and checks that the file exists on
     * disk. It is false when no cache service is bound or the name is empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over as it is. Otherwise, if the
        // service's playlist is a different playlist by isSamePlaylist, it returns and leaves the
        // service on that list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist equals the current one by isEqualTo, the index
                // matching below is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is used only while the new playlist's item
                    // at that index is the service's current item. Example: index 5 holds track
                    // A but the service is on track B, which the new playlist holds at 7, so 7 is
                    // used.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            // The current item is looked up by item first, then by uri. If neither
                            // is found, the index stays -1 and the new playlist's own current
                            // index is kept.
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's playback state so the list rows show the right playing or
                // paused mark.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * On connect, it takes the service from the binder, refreshes the controls and starts the
     * blink if the service is paused on this playlist. It then either adopts the service's
     * playlist or gives the service this one. Pending auto-play follows, and the shuffle and
     * repeat indicators are updated last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio606462.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio606462.this.serviceBound = true;
            Audio606462.this.refreshPlaybackUi();
            if (Audio606462.this.audioService != null && Audio606462.this.isPlayingCurrentPlaylist() && Audio606462.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio606462.this.blinkTimer != null) {
                Audio606462.this.blinkTimer.start();
            }

            if (Audio606462.this.playlist != null && Audio606462.this.audioService != null) {
                Playlist servicePlaylist = Audio606462.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio606462.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // When both describe the same playlist, the service's instance is adopted,
                        // so the activity, the adapter and the player share one object and its
                        // current index.
                        Audio606462.this.playlist = servicePlaylist;
                        Audio606462.this.audioService.startPosition = 0;
                        Audio606462.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio606462.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio606462.this.audioService.setPlaylist(Audio606462.this.playlist);
                    Audio606462.this.audioService.startPosition = 0;
                    Audio606462.this.audioService.setAutoResume(false);
                }

                // As in refreshPlaylistAdapter, the pending autoplay starts only when the service is
                // stopped, or paused on another playlist, and both flags are then cleared.
                boolean canAutoPlay = Audio606462.this.audioService.isStopped() || Audio606462.this.audioService.isPaused() && !Audio606462.this.playlist.isSamePlaylist(Audio606462.this.audioService.getPlaylist());
                if (Audio606462.this.autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Audio606462.this.playTrack(Audio606462.this.autoPlayTrackIndex);
                    }
                    Audio606462.this.autoPlayTrackIndex = -1;
                    Audio606462.this.autoPlayPending = false;
                } else if (Audio606462.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio606462.this.playTrack(0);
                    }
                    Audio606462.this.autoPlayPending = false;
                }
            }

            Audio606462.this.updateShuffleIndicator(Audio606462.this.getShuffleMode());
            Audio606462.this.updateRepeatIndicator(Audio606462.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared, so the next onStart binds again.
            Audio606462.this.serviceBound = false;
        }
    };
    /**
     * On connect, mergeCache with the shared name runs before setCacheFilename switches to this
     * activity's own file. The cache sync then runs against the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio606462.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio606462.this.cacheBound = true;
            Audio606462.this.cacheService.mergeCache("audio_cache.dat");
            Audio606462.this.cacheService.setCacheFilename("Audio606462_cache.dat");
            Audio606462.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio606462.this.cacheBound = false;
            Audio606462.this.cacheBinding = null;
        }
    };

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch(ringtoneType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(typeNameId);
    }

    /**
     * SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the icon and paints it with the active
     * color. Any other mode resets and dims the icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to this playlist, shuffling it for SHUFFLE, and to the service's playlist.
     * It then saves the mode under PLAYLIST_MODE and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service shares this playlist object, it already has the shuffled order, so
            // hasSameOrder skips a second shuffle. A separate copy in a different order is
            // shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF uses the plain repeat icon, dimmed. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the active color. Any other mode resets and dims the icon and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int filterColor;
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = this.activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, saves it under
     * REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. onPrepareDialog uses it to
     * choose between fetching stream metadata and showing info without it.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * First clears the task state, then posts the UI work to uiHandler. The posted work removes
     * the progress dialog, builds the title and the listener statistics section, blanks artist,
     * album and year, and opens the info dialog at the top.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        this.clearTrackInfoState();
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio606462.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast2 = "";
                    // StreamInfo.empty() is compared by reference. When it is passed, or null, the
                    // dialog shows only the item's title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song. Example: item "R" and song "S" give "R", an
                            // empty line, then "S".
                            Audio606462.this.trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            Audio606462.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 shows offline and any other value online. Each statistic
                        // is on its own line.
                        shoutcast2 = Audio606462.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls + Audio606462.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + ls + Audio606462.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + ls + Audio606462.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + ls + Audio606462.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio606462.this.trackInfoTitle = item.title;
                    }

                    Audio606462.this.trackInfoShoutcast = shoutcast2;
                    Audio606462.this.trackInfoArtist = "";
                    Audio606462.this.trackInfoAlbum = "";
                    Audio606462.this.trackInfoYear = "";
                    Audio606462.this.trackInfoDescription = item.description;
                    Audio606462.this.prepareTrackInfoDisplay();
                    Audio606462.this.showingTrackInfo = true;
                    Audio606462.this.showDialog(DIALOG_TRACK_INFO);
                    Audio606462.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * A swatchColor of -1 means no toolbar swatch. The icon color of the toolbar theme is then
     * used if the theme attribute resolves, and otherwise activeColor keeps its previous value.
     * inactiveColor is derived from activeColor as the theme's disabled icon color.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeColor = swatchColor;
            }
        } else {
            this.activeColor = swatchColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }

        ImageView icon1 = (ImageView)this.findViewById(R.id.play);
        if (icon1 != null) {
            icon1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon1 = (ImageView)this.findViewById(R.id.pause);
        if (icon1 != null) {
            icon1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        icon1 = (ImageView)this.findViewById(R.id.prev);
        if (icon1 != null) {
            icon1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon1 = (ImageView)this.findViewById(R.id.next);
        if (icon1 != null) {
            icon1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon1 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start dimmed here. updateShuffleIndicator and updateRepeatIndicator
        // set the real state when the service connects.
        if (icon1 != null) {
            icon1.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon1 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (icon1 != null) {
            icon1.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected decodes. Nothing is added for an invalid index, and the ringtone entry
     * only appears on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is CONTEXT_MENU_TRACK_INFO.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneItem && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareItem) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and resumes at the playlist's current index,
            // or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When no service is bound, isPlayingCurrentPlaylist is false, so audioService is
                // never dereferenced here while null. Without the service, prev and next only move
                // this playlist's selection.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                if (viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE. The message is chosen from the old
                    // mode, so leaving SEQUENTIAL reports shuffle on.
                    Playlist.ShuffleMode newMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
                    this.setShuffleMode(newMode, message);
                } else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }

        }
    }

    /**
     * The menu item id is the row index and the group id selects the action. Every listed group
     * returns true, even when its preconditions fail. Unlisted groups, and an item id of -1, go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int index = menuItem.getItemId();
        if (index != -1) {
            int contextId = menuItem.getGroupId();
            Intent intent1;
            AudioItem item;
            switch(contextId) {
                case 1:
                    if (this.showRingtoneItem) {
                        // Write-settings access is requested before storage permission.
                        // requestWriteSettings resumes through onActivityResult, which then calls
                        // requestRingtoneSet.
                        if (this.canWriteSettings()) {
                            this.requestRingtoneSet(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.showNotificationItem) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneSet(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.showAlarmItem) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneSet(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if (this.showShareItem) {
                        int errorMessage = 0;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareMessage = this.describeTrack(selectedItem);
                                // An empty description falls back to naming the app in the
                                // listening_to text.
                                if (shareMessage.length() == 0) {
                                    shareMessage = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareMessage);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (errorMessage != 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        else if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog, which runs whenever that dialog is shown.
                case CONTEXT_MENU_TRACK_INFO:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the item and plays it once the download is done. The play intent
                // carries the row index, playlist id, manager prefix and title, plus a nested
                // PendingIntent that reloads the playlist file. Each PendingIntent gets its own
                // code from RequestCodes.next(), so Android does not merge them with earlier ones.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = null;
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent dlIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            dlIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", index);
                            dlIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                dlIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            dlIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606462_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                dlIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio606462_PlaylistManager.createLoadIntent(this, "Audio606462_playlist.json");
                            dlIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            playIntent = PendingIntent.getService(this, requestCode, dlIntent, 0);
                            if (playIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, playIntent);
                                } else {
                                    intent1 = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item.uri);
                                    intent1.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(intent1);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                // Same download as group 11, but without playing it afterwards.
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri);
                            } else {
                                intent1 = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item.uri);
                                intent1.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                                this.startService(intent1);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service. It has no intent
                    // fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause applies only when the row is the current track of the playlist the
                    // service is playing. Group 17 stops under the same rule.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent1 = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent1);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent1 = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent1);
                        return true;
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needRefresh = false;
                        // Restarts the row from 0. For the service's current track, it also seeks
                        // the player, and in both cases it resets the position stored in the
                        // cache. The list is refreshed only when something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
                            }

                            needRefresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, through the bound service or through a DELETE
                    // intent.
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.delete(item.uri);
                            } else {
                                intent1 = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", item.uri);
                                this.startService(intent1);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Besides wiring the views, onCreate restores the dialog and spinner state and takes
        // auto-play from the intent. It then builds the playlist directly or asks the playlist
        // manager for it, unless the manager is already busy.
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio606462_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. The result is used without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getAppNameResId(this);
        }

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            // The key strings must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // After recreation the index is not read again, so a rotation does not restart the
            // track chosen at launch.
            this.autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play applies only to a fresh start that did not come from the notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is loading or expanding, no new request is sent. The pending broadcast
        // delivers the playlist, and only the spinner is restored.
        if (!Audio606462_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606462_track_types, R.array.Audio606462_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs = ONE_DAY_IN_MILLISECS;
                // While track info is shown or being fetched, the load is requested with a maximum
                // age of 0 instead of one day.
                if (this.showingTrackInfo || gettingInfo) {
                    maxAgeMillisecs = 0L;
                }

                this.startPlaylistLoad(maxAgeMillisecs);
            } else {
                // A playlist that needs no expansion is built right away from the four resource
                // arrays and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio606462/playlist_1045840_715513_606462";
                expander = expander.fromResources(this, R.array.Audio606462_track_files, R.array.Audio606462_track_titles, R.array.Audio606462_track_descriptions, R.array.Audio606462_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606462_track_types, R.array.Audio606462_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio606462_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColors(-1);
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is newer than maxAge. PLAYLIST_LOADED
     * delivers it, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist from
     * resources instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.action.LOAD", null, this, Audio606462_PlaylistManager.class);
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606462_playlist.json");
        intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch, so the controls background is left as it is. textColor still goes to
        // applyToolbarColors, which handles -1 itself.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio606462_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Tears down what onStart set up: the sync task, both service bindings and the three local
        // receivers. The cached views are cleared so onStart finds them again.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Once the activity comes back, an expandable playlist is refreshed: re-expanded if the
        // manager last expanded it, or reloaded from the file if it last saved it.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio606462_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(ONE_DAY_IN_MILLISECS);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    // The ringtone flow resumes only if the grant was given and a request is still
                    // stored. Otherwise the stored request is dropped.
                    if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                        this.requestRingtoneSet(this.pendingRequestCode, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group, so 1, 2 and 3 become ringtone types 1, 2 and 4.
        // grantResults[0] of 0 means granted. Pending state is cleared whatever the result.
        switch(requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 1);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 2);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding also creates the services if needed, since flag 1 is BIND_AUTO_CREATE. Both
        // binds share one guard, and connecting may happen after this method returns.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, 1);
            this.bindService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // reach them.
            filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Resets the controls before the service connects. onServiceConnected then fills them in.
        this.refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the open dialog, so reopening after recreation returns to
        // the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Any spinner requested before the
        // menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's now-playing text plus a shareable uri
                // when the service is prepared. Otherwise it is describeTrack of this playlist's
                // current item, and the app name is the last fallback.
                String shareMessage = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem2 = this.playlist.getCurrentItem();
                    shareMessage = this.describeTrack(currentItem2);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeId)});
                }

                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(i);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item also goes to the superclass.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so it can be restored once the expanded
                // playlist is shown.
                this.savePreferences();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem className = menu.findItem(R.id.shuffle_mode);
        if (className != null) {
            SubMenu itemState = className.getSubMenu();
            if (itemState != null) {
                // Checks the submenu entries that match the stored shuffle and repeat modes each
                // time the menu opens.
                int menuItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = itemState.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        className = menu.findItem(R.id.repeat_mode);
        if (className != null) {
            SubMenu itemState = className.getSubMenu();
            if (itemState != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                }

                MenuItem menuItem = itemState.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen loses focus.
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the activity goes
        // away.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch(id) {
            // Managed dialogs are created once per id and then reused. onPrepareDialog fills the
            // content each time one is shown. OK and cancel both clear showingTrackInfo, so the
            // dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio606462.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio606462.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog,
                        // so the next showDialog creates a new one.
                        if (Audio606462.this.infoTask != null) {
                            Audio606462.this.infoTask.cancel(true);
                            Audio606462.this.infoTask = null;
                            Audio606462.this.pendingItem = null;
                            Audio606462.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Each section is shown only
     * when its text is non-empty. Otherwise it is hidden with GONE, so empty headings take no space.
     */
    void refreshTrackInfoViews() {
        if (this.trackInfoView != null) {
            String tempString = "";
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title placeholder instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    tempString = this.trackInfoTitle;
                } else {
                    tempString = this.getString(R.string.track_has_no_title);
                }

                titleText.setText(tempString);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    tempString = this.trackInfoArtist;
                    artistText.setText(tempString);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    tempString = this.trackInfoAlbum;
                    albumText.setText(tempString);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    tempString = this.trackInfoYear;
                    yearText.setText(tempString);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    tempString = this.trackInfoShoutcast;
                    shoutcastText.setText(tempString);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    tempString = this.trackInfoDescription;
                    descriptionText.setText(tempString);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is restored in a posted runnable, so it runs after
                    // the dialog's layout has been done.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio606462.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the fetch: the task and the pending item are cleared, so a later save doesn't restart it.
     */
    void clearTrackInfoState() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * The next track info dialog opens at the top.
     */
    void prepareTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int index, Dialog dialog) {
        super.onPrepareDialog(index, dialog);
        // The info views are filled only while showingTrackInfo is set, so a dialog that was
        // dismissed is not refilled.
        if (index == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                this.refreshTrackInfoViews();
            }
        } else if (index == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // For a live stream, metadata is fetched only when its uri differs from
                // lastBadHtml. Otherwise the dialog is shown at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio606462DownloadListener(this, audioItem));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.onTrackInfoReady(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    // Asset and remote fetches both report to a listener built with this activity
                    // and the item.
                    TrackInfoListener callback = new Audio606462TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.infoTask = assetInfoTask;

                        try {
                            String filename = audioItem.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Asset paths are relative to the playlist folder when it is set.
                                // Example: folder "f" and uri "t.mp3" give "f/t.mp3".
                                filename = audioFolder + "/" + filename;
                            }

                            // openFd throws IOException for an absent asset or one stored
                            // compressed. The info dialog with only the title and description is
                            // then posted, so the progress dialog is still replaced.
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio606462ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is fetched from its
                        // uri in the background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                // With no item to fetch, the progress dialog is removed with a failure toast. The
                // removal is posted so it runs after this prepare call returns.
                this.uiHandler.post(new Audio606462ErrorTask(this));
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio606462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED both adopt the
     * manager's playlist, NOT_LOADED triggers an expansion, SAVED is ignored, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isActive = true;
                // Computed before the playlist is replaced. The service counts as active when it
                // is bound and its playlist is either missing or the same as the old one.
                if (Audio606462.this.audioService == null || Audio606462.this.audioService.getPlaylist() != null && !Audio606462.this.audioService.getPlaylist().isSamePlaylist(Audio606462.this.playlist)) {
                    isActive = false;
                }

                Playlist.RepeatMode repeatMode = Audio606462.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio606462.this.getShuffleMode();
                Playlist newPlaylist = Audio606462_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist keeps the stored shuffle and repeat modes rather than those
                    // saved with it.
                    Audio606462.this.playlist = newPlaylist;
                    Audio606462.this.playlist.repeatMode = repeatMode;
                    Audio606462.this.playlist.shuffleMode = shuffleMode;
                    Audio606462.this.syncServicePlaylist(Audio606462.this.playlist);
                    Audio606462.this.refreshPlaylistAdapter();
                    Audio606462.this.updateShuffleIndicator(Audio606462.this.getShuffleMode());
                    Audio606462.this.updateRepeatIndicator(Audio606462.this.getRepeatMode());
                    // Saving right after loading refreshes the playlist file.
                    Audio606462.this.savePlaylist();
                    if (isActive) {
                        Audio606462.this.audioService.setPlaylist(Audio606462.this.playlist);
                        Audio606462.this.audioService.startPosition = 0;
                    }

                    Audio606462.this.refreshPlaybackUi();
                    if (Audio606462.this.audioService != null && Audio606462.this.isPlayingCurrentPlaylist() && Audio606462.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio606462.this.blinkTimer != null) {
                        Audio606462.this.blinkTimer.start();
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources, which ends in
                // PLAYLIST_EXPANDED.
                Audio606462.this.startPlaylistExpand();
            } else {
                if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isActive = true;
                    if (Audio606462.this.audioService == null || Audio606462.this.audioService.getPlaylist() != null && !Audio606462.this.audioService.getPlaylist().isSamePlaylist(Audio606462.this.playlist)) {
                        isActive = false;
                    }

                    Playlist.RepeatMode repeatMode = Audio606462.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio606462.this.getShuffleMode();
                    Playlist newPlaylist = Audio606462_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        Audio606462.this.playlist = newPlaylist;
                        Audio606462.this.playlist.repeatMode = repeatMode;
                        Audio606462.this.playlist.shuffleMode = shuffleMode;
                        Audio606462.this.syncServicePlaylist(Audio606462.this.playlist);
                        Audio606462.this.refreshPlaylistAdapter();
                        Audio606462.this.updateShuffleIndicator(Audio606462.this.getShuffleMode());
                        Audio606462.this.updateRepeatIndicator(Audio606462.this.getRepeatMode());
                        if (isActive) {
                            Audio606462.this.audioService.setPlaylist(Audio606462.this.playlist);
                            Audio606462.this.audioService.startPosition = 0;
                        }
                    }

                    Audio606462.this.stopRefreshSpinner();
                } else if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606462.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusCode = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
                        if (statusCode != null) {
                            // valueOf throws for a status name that PlaylistStatus does not
                            // define.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                            switch(status) {
                                case ERROR_EXPANDING:
                                    Audio606462.this.stopRefreshSpinner();
                                    break;
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this
     * activity's playlist. Broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio606462.this.isPlayingCurrentPlaylist()) {
                String state;
                int position;
                if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
                    intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw, so the service must
                    // always send a PlaybackState name.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title with the pause button and resets the
                        // position, so the old track's time is not shown while loading.
                        case Preparing:
                            if (Audio606462.this.audioService != null) {
                                Audio606462.this.setTrackTitle(Audio606462.this.audioService.getNowPlayingText());
                            }

                            Audio606462.this.updatePlayPauseButtons(true);
                            Audio606462.this.stopBlink();
                            if (Audio606462.this.seekBar != null) {
                                Audio606462.this.seekBar.setProgress(0);
                            }

                            Audio606462.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing rebuilds the whole control state, which also restarts the
                            // progress loop.
                            Audio606462.this.refreshPlaybackUi();
                            Audio606462.this.updatePlayPauseButtons(true);
                            Audio606462.this.stopBlink();
                            break;
                        case Paused:
                            Audio606462.this.updatePlayPauseButtons(false);
                            if (Audio606462.this.blinkTimer != null) {
                                Audio606462.this.blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Stopped may arrive after onStop has cleared seekBar, so the bar is
                            // looked up again.
                            if (Audio606462.this.seekBar == null) {
                                Audio606462.this.seekBar = (SeekBar)Audio606462.this.findViewById(R.id.seekbar);
                            }

                            if (Audio606462.this.seekBar != null) {
                                Audio606462.this.seekBar.setProgress(0);
                            }

                            Audio606462.this.setCurrentTime("0:00");
                            Audio606462.this.updatePlayPauseButtons(false);
                            Audio606462.this.stopBlink();
                            // The title is cleared unless it is the no_track text.
                            if (Audio606462.this.statusText != null && !Audio606462.this.statusText.equals(Audio606462.this.getString(R.string.no_track))) {
                                Audio606462.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change refreshes the list, so each row shows the current mark.
                    RecyclerView.Adapter adapter = Audio606462.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio606462.this.seekBar != null) {
                        position = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
                        Audio606462.this.seekBar.setProgress(position);
                        Audio606462.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped and a title is
                    // shown, an incoming text is replaced by an empty title.
                    if (state != null && state.length() != 0) {
                        if (Audio606462.this.audioService != null && Audio606462.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio606462.this.statusText != null && !Audio606462.this.statusText.equals(Audio606462.this.getString(R.string.no_track))) {
                            state = "";
                        }
                    } else {
                        state = Audio606462.this.getString(R.string.no_track);
                    }

                    Audio606462.this.setTrackTitle(state);
                } else if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action) && "com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio606462.this.setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the success nor the error broadcast is acted on.
            if (!"com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state,
     * away from the UI thread. It returns true when any record changed, and onPostExecute then
     * refreshes the list. It reads the activity's fields directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606462 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean syncNeeded = false;
            if (playlist != null && this.activity.cacheService != null) {
                // isOnWifi holds NetworkState.isCachingAllowed and isOnCellular holds
                // NetworkState.isDownloadingAllowed.
                boolean isOnWifi = NetworkState.isCachingAllowed();
                boolean isOnCellular = NetworkState.isDownloadingAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, and isCurrentTrack only matters together with isCurrent.
                    if (isCurrent) {
                        serviceItem = this.activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(serviceItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark when caching is not
                                    // allowed or its file is missing. Example: if the file was
                                    // deleted, setCached(false) runs and the list is refreshed.
                                    if (!(isOnWifi && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(url, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnWifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    syncNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start once downloading is allowed, but never
                                // for live streams or items that are not cacheable.
                                if (isOnCellular && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    syncNeeded = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isCurrent && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    syncNeeded = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached marks are reconciled. Playback marks
                    // are left as they are.
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (isOnWifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isOnWifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                syncNeeded = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(syncNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean syncNeeded = (Boolean)result;
            // A cancelled task never touches the list, and no refresh happens when nothing
            // changed.
            if (!this.isCancelled() && syncNeeded && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
