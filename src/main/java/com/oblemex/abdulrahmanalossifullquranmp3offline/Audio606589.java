/*
 * Shows one fixed playlist of audio tracks in a list above a play, pause and seek control bar, and
 * drives playback through a bound AudioService and download caching through a bound
 * AudioCacheService. onCreate either builds the playlist directly from the track resource arrays
 * or, when the playlist is expandable, asks Audio606589_PlaylistManager to load it; the manager
 * answers through local broadcasts handled by PlaylistManagerReceiver, passing the playlist
 * through its static loaded-playlist slot. onStart binds both services and registers the three
 * receivers, and onStop undoes all of it, so every service call must tolerate a null audioService
 * or cacheService. Player changes reach the screen through AudioServiceReceiver broadcasts and a
 * one-second polling loop, while user actions go back to the service as start-service intents.
 * Track context menus can set ringtones after a write-settings step and a storage-permission step,
 * share, show a track info dialog or manage cached copies.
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
 * Serves as its own click listener for the control bar and as the item-click and context-menu
 * listener that PlaylistAdapter rows call back into, so onItemClick and onCreateContextMenu
 * receive adapter positions directly.
 */
public class Audio606589 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
   * compare it with the no_track string to decide whether a new now-playing text may replace it,
   * and it is saved and restored across recreation.
   */
  private String statusText;
  /**
   * Stays -1 until onCreate asks AppUtils for the id; the share paths use it to name the app when
   * no track text can be built.
   */
  int appNameRes = -1;
  /**
   * A ringtone change that is waiting on the write-settings screen or a permission prompt; -1 in
   * both fields means nothing is pending, and each way out of the permission flow resets them to
   * -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for enabled controls; applyToolbarColors replaces it with the swatch color or the toolbar
   * theme's icon color.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators while their mode is off, derived from activeColor
   * in applyToolbarColors.
   */
  private int inactiveColor = -536870913;
  /**
   * True when the track resource arrays need expansion by the playlist manager. It decides whether
   * the playlist is loaded, refreshed and saved through the manager, and it survives recreation in
   * the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh launch that did not come from a notification. Track 0 then
   * starts once both the service and the playlist are ready, and the flag is cleared afterwards so
   * this happens at most once.
   */
  private boolean autoStart;
  protected LinearLayoutManager layoutManager;
  private CacheBinding cacheLink = null;
  /**
   * Null until playerConnection connects; every use checks for null first.
   */
  private AudioService audioService = null;
  private boolean serviceBound = false;
  /**
   * Set when a bind has been asked for but not yet connected, so onStart does not bind a second
   * time while the first bind is in flight.
   */
  private boolean serviceBindRequested = false;
  /**
   * Feature switches that gate the context menu entries and their handlers; all start true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionVisible = true;
  /**
   * Background color of the control bar, taken from the muted swatch color.
   */
  private int toolbarColor;


  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be reached.
   */
  private static AndromoActivity.ReachabilityChecker parentResolver = new AndromoActivity.ReachabilityChecker();

  /**
   * Second step of setting a ringtone, reached once write-settings access is known. It records the
   * request, then either performs it at once when storage write permission is already granted or
   * asks for that permission. The type doubles as the permission request code, so
   * onRequestPermissionsResult can map the answer back to the ringtone, notification or alarm
   * type.
   */
  private void requestPermissionThenSet(int type, int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, a yes/no dialog comes first; only the
      // positive button leads to the system prompt, and no or cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored pendingRequestCode is used because this listener runs later, after
                // the dialog; it carries the same value as type unless another request replaced it
                // meanwhile.
                ActivityCompat.requestPermissions(Audio606589.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // Without a rationale the system prompt appears directly, and the pending fields stay set
        // for onRequestPermissionsResult to use.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Permission already held, so the change happens now. A type outside the three request codes
      // matches no case and does nothing, and the pending state is cleared either way.
      switch (type) {
        case RINGTONE_REQUEST:
          setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_REQUEST:
          setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_REQUEST:
          setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Validates a ringtone request and hands the work to SetRingtoneService in an intent carrying
   * the item, the playlist folder and the RingtoneManager type. The checks run in order: external
   * storage mounted, a playlist present, a valid index with a non-null item, not a live stream,
   * and for TYPE_RINGTONE a phone radio. Each failure shows its own toast and stops; the service
   * reports back through the SetRingtoneService broadcasts registered in onStart.
   */
  private void setRingtoneFromPlaylist(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An out-of-range position yields null instead of reaching getItem, which leads to the
        // could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Notification and alarm sounds are allowed on devices without telephony; only a
          // ringtone needs a phone type other than none.
          if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Mirrors AudioService broadcasts onto the control bar. Every broadcast is dropped unless the
   * service is playing this activity's playlist, so playback of another playlist does not change
   * this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATE");
        intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a name that is not a PlaybackState constant
        // and NullPointerException if the state extra is missing.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          case Stopped:
            // updatePlayerUi is what normally assigns the seek bar, so this case looks it up
            // itself in case it has not run since the last onStop.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetTitleBlink();
            // Clears the title unless it already reads no track, so a stopped player shows an
            // empty title rather than the track that just ended.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing shows the service's now-playing text and the pause button straight away and
          // zeroes the position, before any duration is known.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Playing re-reads duration and position and restarts the one-second progress loop
          // through updatePlayerUi.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          // Paused shows the play button and starts blinking the elapsed time; resetTitleBlink in
          // the other states stops the blinking and makes the time visible again.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
        }
        // Every state change redraws all rows so the adapter can show the current track's new
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track string. A non-empty text is blanked while
        // the service is stopped and the title shows something other than no track, matching what
        // the Stopped case does.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.broadcast.ERROR".equals(action)) {
        // Shows the service's error message in the title line; a missing message leaves the title
        // as it was.
        String errorDescription = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
        if (errorDescription != null) {
          setTrackTitle(errorDescription);
        }
      }
    }
  }

  /**
   * Builds share text for a playlist row without asking the service. With a title it gives the
   * title, then the non-empty ones of album, year and artist in that order inside parentheses,
   * comma separated, then the uri if it is shareable. Without a title it falls back to the bare
   * uri. The result is wrapped in the listening_to string resource.
   */
  private String formatTrackText(AudioItem item) {
    String trackText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        trackText = title;
        String album = item.album;
        String year = item.year;
        String artist = item.artist;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        // For example title T, album A, no year and artist B give "T (A, B)"; only a year Y gives
        // "T (Y)"; with none of the three there are no parentheses at all.
        if (haveAlbum || haveYear || haveArtist) {
          trackText += " (";
          if (haveAlbum) {
            trackText += album;
            if (haveYear) {
              trackText += ", " + year;
              if (haveArtist) {
                trackText += ", " + artist;
              }
            } else {
              if (haveArtist) {
                trackText += ", " + artist;
              }
            }
          } else {
            if (haveYear) {
              trackText += year;
              if (haveArtist) {
                trackText += ", " + artist;
              }
            } else {
              if (haveArtist) {
                trackText += artist;
              }
            }
          }
          trackText += ")";
        }
        // The uri is appended only when the item reports a shareable uri, separated by one space.
        if (item.hasShareableUri()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += item.uri;
        }
      } else {
        // With no title the uri stands alone, with no metadata and no parentheses; a null or empty
        // uri leaves the text empty.
        String filename = item.uri;
        if (filename != null && filename.length() > 0) {
          trackText = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackText);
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
      if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles results from Audio606589_PlaylistManager, which hands the playlist over through its
   * static getLoadedPlaylist rather than inside the intent. LOADED and EXPANDED install that
   * playlist, keep the stored repeat and shuffle modes, push it to the service and rebuild the
   * list; NOT_LOADED falls back to expanding from the resource arrays, and an expansion error
   * stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Captured before the playlist field is replaced: true when the service has no playlist or
        // holds the old one, in which case the new list is handed to the service below.
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio606589_PlaylistManager.getLoadedPlaylist();
        if (list != null) {
          playlist = list;
          // The loaded playlist's own modes are overridden with the stored preferences so the
          // indicators, the menu checks and the player agree.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved back through the manager here; the expanded branch does not
          // save, because expandPlaylist already asked the manager to save after expanding with
          // the SAVE_AFTER_EXPANDING extra.
          savePlaylist();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          // When the reloaded playlist is the one paused in the service, the elapsed-time blinking
          // is restarted, since updatePlayerUi does not start it.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays; the answer
        // comes back as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio606589_PlaylistManager.getLoadedPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Stops the spinner that expandPlaylist started, whether or not a playlist came back.
        stopRefreshAnimation();
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorStatusName = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS");
        if (errorStatusName != null) {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect here.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusName);
          switch (errorStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  // Hands the reloaded playlist to the service, keeping the position of the track it is playing.
  private void syncServicePlaylist(Playlist list) {
    // Does nothing while unbound. When the service holds no playlist yet, the list is handed over
    // directly, with no index recovery and no state copy.
    if (audioService != null && list != null) {
      Playlist asService = audioService.getPlaylist();
      if (asService != null) {
        Playlist.validate();
        // The comparison uses the playlist field, which both callers have already set to list.
        // When they are equal the index recovery is skipped and only the playback state is copied.
        if (!asService.isEqualTo((Object)playlist)) {
          // A service playing a different playlist is left untouched: the method returns before
          // setPlaylist.
          if (!asService.isSamePlaylist(list)) {
            return;
          }
          // This recovers the row of the playing track in the reloaded list. First it tries the
          // service's own index, if the reloaded list's item there is the current item. Then it
          // looks up the item itself, then its uri. If all three fail, the position stays -1 and
          // the list's index is left alone.
          int position = asService.getCurrentIndex();
          // For example, if the service is at index 4 but the reloaded list now holds a different
          // item at 4, the current item is searched for by identity and then by uri; found at 6,
          // the list's current index becomes 6.
          if (position == -1 || !AudioItem.areSame(list.getItem(position), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              position = list.indexOf(nowPlaying);
              if (position == -1) {
                position = list.indexOfUri(nowPlaying.uri);
              }
            } else {
              position = -1;
            }
          }
          if (list.isValidIndex(position)) {
            list.setCurrentIndex(position);
          }
        }
        // Copies the service's playback state so the reloaded list reports the same state as the
        // service.
        list.playbackState = audioService.getPlaybackState();
      }
      // Apart from the early return above, a bound service ends up holding the reloaded list with
      // its start position reset to 0.
      audioService.setPlaylist(list);
      audioService.startPosition = 0;
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant; a back
   * press or outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
    adb.setMessage(message);
    adb.setPositiveButton(R.string.yes, onClickListener);
    adb.setNegativeButton(R.string.no, onClickListener);
    adb.setOnCancelListener(onCancelListener);
    android.support.v7.app.AlertDialog dialog = adb.create();
    dialog.show();
  }

  /**
   * First step of setting a ringtone when the app may not write system settings. After a yes, the
   * system write-settings screen for this package opens, and onActivityResult with
   * WRITE_SETTINGS_REQUEST resumes with requestPermissionThenSet from the stored pending fields;
   * no or cancel clears them.
   */
  private void requestWriteSettingsThenSet(int type, int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.oblemex.abdulrahmanalossifullquranmp3offline"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Starts playback of one row: moves the playlist's current index, gives the playlist to the
   * service and sends the play action with TRACK_INDEX. Nothing is sent while the service is
   * unbound or the adapter has no item at the position, though the playlist index has already
   * moved by then.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (trackItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent request = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        request.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
        startService(request);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        titleView = null;
        // If the binding was lost, binding again lets onServiceConnected redraw the controls;
        // otherwise they are redrawn now.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(request, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Track requested by the AutoPlayTrack launch extra, -1 for none. It is consumed once by
   * onServiceConnected or refreshPlaylistView, whichever first finds both the service and the
   * playlist present.
   */
  private int autoPlayTrack = -1;
  private boolean retainingInstance;

  /**
   * Receives the AudioService instance through the binder's serviceRef. On connect it redraws the
   * controls, then reconciles playlists: an empty service gets this playlist, while a service
   * already holding the same playlist wins, replacing the local field and the adapter's data so
   * both share one object. After that any pending auto-play runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      // serviceRef.get() can give null, which leaves audioService null while serviceBound is true;
      // the later steps check audioService before use.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist asService = audioService.getPlaylist();
          if (asService == null || asService.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
          } else {
            // Adopting the service's instance keeps its current index and order; a different
            // playlist in the service is left alone.
            if (playlist.isSamePlaylist(asService)) {
              playlist = asService;
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(asService);
              }
            }
          }
          // Auto-play only interrupts a stopped service or one paused on another playlist. A
          // service that is playing, or paused on this same playlist, keeps its state.
          boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
          // An explicit track wins over autoStart, and both flags are cleared even when playback
          // was not allowed, so each launch tries auto-play at most once here.
          if (autoPlayTrack >= 0) {
            if (canAutoPlay) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoStart = false;
          } else {
            if (autoStart) {
              if (canAutoPlay) {
                playTrack(0);
              }
              autoStart = false;
            }
          }
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; the audioService reference itself is cleared in onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connects AudioCacheService, calls mergeCache with audio_cache.dat and then setCacheFilename
   * with this activity's own file, in that order, and reconciles the playlist's cache records with
   * a fresh CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      ServiceBinder cacheBinder = (ServiceBinder)iBinder;
      cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
      cacheBound = true;
      cacheService.mergeCache("audio_cache.dat");
      cacheService.setCacheFilename("Audio606589_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheLink = null;
    }
  };

  /**
   * A missing TelephonyManager counts as a phone being present; only a phone type of none returns
   * false.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
   * allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException, so callers must pass one of the three constants.
   */
  private String getRingtoneTypeName(int type) {
    int nameId = -1;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  /**
   * True only with the cache service bound, a non-empty name and a file at the service's path for
   * that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * Runs off the UI thread to bring the cache service's per-uri records in line with the files on
   * disk and with what the player is doing, and reports whether anything changed. The activity
   * field must be set before execute, which syncCache does after cancelling any earlier task. Each
   * loop checks isCancelled per item so a replaced task stops early.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio606589 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;

      // Needs both a playlist and a bound cache service; otherwise it reports no change.
      if (activity.playlist != null && activity.cacheService != null) {
        // Caching and downloading permission come from NetworkState; when caching is not allowed,
        // every cached flag is cleared even if its file exists.
        boolean cacheUsable = NetworkState.isCachingAllowed();
        boolean downloadAllowed = NetworkState.isDownloadingAllowed();
        if (activity.audioService != null) {
          // When the service holds another playlist, current is an empty item, so no row counts as
          // the current one.
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int ix = 0; ix < count; ++ix) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(ix);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(current);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A record marked cached whose file is missing, or whose caching is not allowed,
                // is unmarked. A record not marked cached but in DOWNLOADED state is promoted to
                // cached when its file is usable and reset to NONE otherwise.
                if (cacheItem.cached) {
                  if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                      activity.cacheService.setCached(uri, true);
                    } else {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED records start downloading when downloads are allowed and the item is
                // cacheable and not a live stream; PLAYING or STREAMING records that are not this
                // playlist's current item in the service are set to STOPPED.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!(playingThis && isCurrent)) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item's record then takes the service's state: STREAMING or PLAYING
              // while playing, PAUSED while paused. These writes count as a change on every pass,
              // so a playing or paused current track triggers a redraw each time.
              if (playingThis && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the player only the cached flag and the DOWNLOADED state are reconciled;
          // records needing no change skip the changed mark through continue.
          int count = activity.playlist.size();
          for (int ix = 0; ix < count; ++ix) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(ix);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setCached(uri, false);
                  } else {
                    continue;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                      activity.cacheService.setCached(uri, true);
                    } else {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                  } else {
                    continue;
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService audioCacheService = activity.cacheService;
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread and redraws the list only when the task was not cancelled and reported
     * a change.
     */
    @Override
    protected final void onPostExecute(Object o) {
      Boolean result = (Boolean)o;

      if (!isCancelled()) {
        if (result) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Views cached on first use by the setters below; onStop clears titleView and seekBar so they
   * are looked up again after the next start.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Visibility the next blink tick applies; it flips on every tick.
   */
  private boolean titleBlinkOn = false;
  // Blinks the elapsed time while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Polls the service position once a second while it plays. It reposts itself on the seek bar
   * only while isPlaying is true, so the loop ends on pause or stop and is restarted by
   * updatePlayerUi. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          String timeText = TimeFormatter.format(position);
          setCurrentTimeText(timeText);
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

  /**
   * statusText is updated even when the view cannot be found, so it can still be saved and
   * compared later.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Shows exactly one of play and pause. A playing request is honoured only when the service is
   * playing this playlist, so another playlist's playback leaves the play button showing.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Stops blinking and makes the time visible again; skipped while the time view has not been
   * looked up, since there is nothing to restore.
   */
  private void resetTitleBlink() {
    if (titleBlinker != null) {
      if (currentTimeView != null) {
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Redraws the whole control bar from the service. Without a service, or with another playlist in
   * it, the bar is disabled, zeroed and titled no track. Otherwise seeking is enabled and, once
   * the player is prepared, the bar's maximum becomes the duration, elapsed and total times are
   * filled and the progress loop starts while playing.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is filled from the service only when none has been shown or it still reads
          // no track, so an error or blank title set by a broadcast is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          duration = audioService.getDuration();
          // A duration of -1 shows 0:00 as the total.
          timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(timeText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is set again on every call. Only user drags seek, and only while this
        // playlist is playing; otherwise the elapsed-time text follows the thumb without moving
        // playback.
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar progressSeekBar, int progress, boolean fromUser) {
              if (fromUser) {
                if (audioService != null) {
                  if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  String timeText = TimeFormatter.format(progress);
                  setCurrentTimeText(timeText);
                }
              }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions from the adapter are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(SHOW_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneAvailable()) {
        contextMenu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Routes control-bar taps. Prev and next go through the service only when it plays this
   * playlist; otherwise they just move the local selection and redraw. Shuffle toggles between two
   * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play first hands over this playlist, so pressing play switches a bound service to this
          // screen's playlist at its current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent request = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          request.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          request.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
          startService(request);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        switch (getRepeatMode()) {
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

  /**
   * Items left unhandled go to the superclass. The two shuffle items leave handled false, so after
   * changing the mode they also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // Saves the scroll position and current track before the playlist is rebuilt, so
        // refreshPlaylistView can scroll back to the same row.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String text = "";
        // Share text prefers the service's now-playing text plus its current item's shareable uri
        // while the player is prepared, then the playlist's current row through formatTrackText,
        // and finally a generic line naming the app when the text is still empty.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.hasShareableUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item1 = playlist.getCurrentItem();
          text = formatTrackText(item1);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // This entry answers with a no-current-track toast.
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the playlist position set in onCreateContextMenu. -1, or an unknown group,
    // goes to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        // Track info stores the item in pendingItem and opens METADATA_DIALOG, whose
        // onPrepareDialog starts the fetch.
        case SHOW_INFO_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(METADATA_DIALOG);
            }
          }
          break;
        case SHARE_GROUP:
          if (shareEnabled) {
            String shareText = "";
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(position);
              if (item1 != null) {
                shareText = formatTrackText(item1);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        case RINGTONE_GROUP:
          // Write-settings access is checked first; without it the request goes through the system
          // settings screen before the storage permission step.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestPermissionThenSet(RINGTONE_REQUEST, position);
            } else {
              requestWriteSettingsThenSet(RINGTONE_REQUEST, position);
            }
            return true;
          }
          break;
        case NOTIFICATION_SOUND_GROUP:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestPermissionThenSet(NOTIFICATION_SOUND_REQUEST, position);
            } else {
              requestWriteSettingsThenSet(NOTIFICATION_SOUND_REQUEST, position);
            }
            return true;
          }
          break;
        case ALARM_SOUND_GROUP:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestPermissionThenSet(ALARM_SOUND_REQUEST, position);
            } else {
              requestWriteSettingsThenSet(ALARM_SOUND_REQUEST, position);
            }
            return true;
          }
          break;
        // Stream and play share one path through playTrack.
        case STREAM_AUDIO_GROUP:
        case PLAY_AUDIO_GROUP:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        // Queues the item for caching with a PendingIntent that starts AudioService playing this
        // track. That play intent carries the playlist id, the manager's action prefix, the title
        // if any, and a second PendingIntent that loads Audio606589_playlist.json through the
        // manager. Each PendingIntent gets its own code from RequestCodes.next().
        case QUEUE_FOR_CACHE_GROUP:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
              int requestCode = RequestCodes.next();
              Intent service = null;
              Playlist list = playlist;
              String title = ai.title;
              Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", position);
              intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
              if (list != null) {
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", list.id);
              }
              intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio606589_PlaylistManager.getActionPrefix());
              if (!(title == null || title.isEmpty())) {
                intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TITLE", title);
              }
              service = Audio606589_PlaylistManager.createLoadIntent(this, "Audio606589_playlist.json");
              intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), service, 0));
              PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
              if (pending != null) {
                // With the cache service unbound, the same request goes out as a DOWNLOAD intent
                // with AUTOPLAY set and the play PendingIntent attached, which starts the service.
                if (cacheService != null) {
                  cacheService.download(ai.uri, false, true, pending);
                } else {
                  service = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", ai.uri);
                  service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", true);
                  service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", pending);
                  startService(service);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
            // Returns true even when the item was not cacheable and nothing was queued.
            return true;
          }
          break;
        // Plain download without auto-play; a live stream or an item that is not cacheable breaks
        // out and still reaches the final return of true.
        case DOWNLOAD_GROUP:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(ai.uri);
              } else {
                Intent service = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", ai.uri);
                service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false);
                startService(service);
              }
              return true;
            }
          }
          break;
        // Needs the bound cache service; there is no intent fallback for this action.
        case DELETE_CACHED_COPY_GROUP:
          if (playlist != null && cacheService != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              cacheService.cancelDownload(ai.uri);
            }
          }
          break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds; otherwise control breaks out to the final return of true without doing anything.
        case PAUSE_AUDIO_GROUP:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent request = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(request);
                  return true;
                }
              }
            }
          }
          break;
        case STOP_AUDIO_GROUP:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent request = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(request);
                  return true;
                }
              }
            }
          }
          break;
        // Restart resets the row's saved playback position to 0. For the playing track it also
        // seeks the player to 0; for any other row it works only while the cache service is bound.
        case RESTART_TRACK_GROUP:
          if (audioService != null) {
            if (playlist != null) {
              boolean isPlayingThisTrack = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                  isPlayingThisTrack = true;
                }
              }
              if (isPlayingThisTrack) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              } else {
                if (cacheService != null) {
                  cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                  }
                }
              }
            }
          }
          break;
        // Deletes the row's cache data through the bound service, or through a DELETE intent to
        // AudioCacheService when it is not bound.
        case DELETE_QUEUE_DATA_GROUP:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              if (cacheService != null) {
                cacheService.delete(ai.uri);
              } else {
                Intent service = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                service.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", ai.uri);
                startService(service);
              }
              return true;
            }
          }
          break;
        // Unknown groups go to the superclass.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write-settings screen: when access is now granted and a request is
    // pending, the storage permission step follows; otherwise the pending request is dropped. Only
    // canWriteSettings decides, not the result code.
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Maps the three request codes back to RingtoneManager types and performs the change when the
    // first result is a grant, using pendingTrackIndex stored before the prompt. Pending state is
    // cleared after every answer, granted or not.
    switch (requestCode) {
      case RINGTONE_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * A value of -1 means take the icon color from the toolbar theme; any other value is used as is.
   * The inactive tint is then derived from the active one through the theme's disabled icon color,
   * or equals it without a toolbar theme. Transport buttons and time texts get the active tint,
   * shuffle and repeat the inactive one until their indicators are updated.
   */
  private void applyToolbarColors(int defaultColor) {
    if (defaultColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme));
      }
    } else {
      activeColor = defaultColor;
    }
    inactiveColor = activeColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getDisabledIconColor(ThemeUtils.obtainTheme(this, theme), activeColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    timeView = (TextView)findViewById(R.id.time_total);
    if (timeView != null) {
      timeView.setTextColor(activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
    // A muted color of -1 leaves the control bar background as it is; the vibrant color goes to
    // applyToolbarColors, where -1 again means use the theme.
    if (mutedColor != -1) {
      toolbarColor = mutedColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(vibrantColor);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio606589_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  private static String getEventName() { return ("Audio" + "_" + "event").toLowerCase(); }

  private int lastRotation = -1;
  /**
   * True while the track info dialog is open; saved so its content is refilled after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Fetch running for METADATA_DIALOG; cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * Item whose info is being fetched; saved in instance state so the fetch starts again after
   * recreation.
   */
  AudioItem pendingItem;
  /**
   * Texts shown in the track info dialog, filled by showTrackInfo and saved across recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Whether the options menu keeps the refresh entry; set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;

  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds the two managed dialogs: an indeterminate progress dialog while info is fetched,
    // whose cancel stops the fetch and removes the dialog so it is rebuilt next time, and an alert
    // showing the track info layout. Both ways of closing the info dialog clear showingTrackInfo.
    switch (id) {
      case METADATA_DIALOG:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(METADATA_DIALOG);
            }
          }
        });
        return pd;
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so updateTrackInfoViews and
        // onSaveInstanceState can reach its children.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
        adb.setTitle(R.string.track_info_dialog_title);
        adb.setView(trackInfoView);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        });
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        android.support.v7.app.AlertDialog dialog = adb.create();
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Scroll offset of the info text, read from the view in onSaveInstanceState and reapplied in
   * updateTrackInfoViews.
   */
  int trackInfoScrollY;

  /** Ends the retrieval of track info: nothing is pending any more. */
  void endInfoRetrieval() {
    infoTask = null;
    pendingItem = null;
  }

  /** The next track info dialog opens at the top of its text. */
  void scrollTrackInfoToTop() {
    trackInfoScrollY = 0;
  }

  /** Fills the track info dialog's views from the track fields. */
  void updateTrackInfoViews() {
    // Does nothing before the dialog has been created. Artist, album, year, stream status and
    // description each show their heading, rule and text only when non-empty and hide all three
    // otherwise; a missing title shows a placeholder string instead.
    if (trackInfoView != null) {
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackArtist != null && trackArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackArtist);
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
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackAlbum != null && trackAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackAlbum);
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
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackYear != null && trackYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackYear);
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
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackShoutcast != null && trackShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackShoutcast);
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
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackDescription != null && trackDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Scrolling is posted so it runs after layout, when the text height is known and the
            // saved offset can be reached.
            scrollView.post(new Runnable() {
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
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


  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    // Runs each time a managed dialog is shown. The info dialog is refilled only while
    // showingTrackInfo is set.
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo) {
        updateTrackInfoViews();
      }
    } else if (id == METADATA_DIALOG) {
      // Starts the fetch that matches the item type. A live stream uses MetadataTask, unless its
      // uri matches lastBadHtml, in which case it gets empty info. Assets use AssetInfoTask, and
      // anything else uses RemoteInfoTask. Every path ends in showTrackInfo or in removing the
      // dialog.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            MetadataTask remoteInfoTask = new MetadataTask(new Audio606589DownloadListener(this, item));
            infoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoListener listener = new Audio606589TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            infoTask = assetInfoTask;
            try {
              String fileName = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Joins the playlist folder and the item uri. For example folder "tracks" and uri
              // "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the uri alone.
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio606589ShowTrackInfoTask(this, item));
              }
            }
          } else {
            RemoteInfoTask mediaInfoTask = new RemoteInfoTask(listener);
            infoTask = mediaInfoTask;
            mediaInfoTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // Reached when no item is pending; Audio606589ErrorTask is posted to the handler.
        if (handler != null) {
          handler.post(new Audio606589ErrorTask(this));
        }
      }
    }
  }

  /**
   * Called when a fetch ends, possibly off the UI thread, so all dialog work is posted to the
   * handler. With stream info the title is the item title and the stream's song title separated by
   * a blank line, followed by status, listener, peak, maximum and bitrate lines; without it only
   * title and description are set. Album, artist and year are cleared in both cases.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    endInfoRetrieval();
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(METADATA_DIALOG);
          // Comparing by identity with StreamInfo.empty() marks the no-info case.
          if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackTitle = item.title;
            }
            trackAlbum = "";
            trackArtist = "";
            trackYear = "";
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
            trackShoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
            trackDescription = item.description;
          } else {
            trackTitle = item.title;
            trackAlbum = "";
            trackArtist = "";
            trackYear = "";
            trackShoutcast = "";
            trackDescription = item.description;
          }

          scrollTrackInfoToTop();
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Uri that hasNewHtml compares against: a live stream whose uri equals it gets empty info
   * without a fetch. volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * True for any non-null value other than lastBadHtml; a null uri counts as not new.
   */
  private boolean hasNewHtml(String html) {
    boolean isNewHtml = html != null && !html.equals(lastBadHtml);
    return isNewHtml;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private MenuItem refreshItem;
  private boolean startProgressWhenReady;

  /**
   * Expands the refresh action view as a spinner. When the menu has not been created yet,
   * startProgressWhenReady is set so onCreateOptionsMenu starts it later; that flag is also saved
   * across recreation.
   */
  private void startRefreshAnimation() {
    boolean wait = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      wait = false;
    }
    startProgressWhenReady = wait;
  }

  /**
   * Collapses the spinner and cancels any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Keeps share as an always-visible action or removes it, and keeps refresh only when
    // needRefreshAction is set, capturing its item and starting a deferred spinner. refreshItem is
    // null once the refresh entry is removed, which makes the spinner calls do nothing.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
    // is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout that onCreate used.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Created with the activity on the main thread, so posted dialog work runs there.
   */
  private final Handler handler = new Handler();

  /**
   * SHUFFLE switches only the tint to active; any other mode resets the icon and the inactive
   * tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, then stores it under
   * PLAYLIST_MODE, which getShuffleMode reads back. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist asService = audioService != null ? audioService.getPlaylist() : null;
    if (asService != null) {
      asService.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // Shuffles the service's copy only when its order differs from the freshly shuffled
          // local one, so a matching order is not shuffled a second time.
          if (!(asService.hasSameOrder(playlist))) {
            asService.shuffle();
          }
        } else {
          asService.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ in
   * tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode first, then the local playlist, the indicator and the REPEAT_MODE
   * preference.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Reuses one Toast so quick mode changes replace the message rather than queueing new toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onPause() {
    // Saves list position and current track each time the activity leaves the foreground.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state and
   * current index in the activity's private preferences; refreshPlaylistView reads listIndex back.
   * Nothing is saved before the layout manager exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Preferences shared by the mode setters and getters, separate from the activity-private
   * preferences used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored name, defaulting to SEQUENTIAL. valueOf either returns a constant or throws
   * on an unknown stored name, so the playlist and service fallbacks below run only when getPrefs
   * gives null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF, with the same throw on
   * an unknown stored name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Asks Audio606589_PlaylistManager to build the playlist from the track resource arrays. It
   * first puts a playlist built from only the path, modes and owner class into the manager's
   * static slot, then sends EXPAND with the array ids and the save file name; the result arrives
   * as PLAYLIST_EXPANDED or ERROR. The spinner starts after the request is sent.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606589_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context)this);
    expander.path = "Audio606589/playlist_1045840_715513_606589";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    expander.shuffleMode = shuffleMode;
    Playlist.RepeatMode repeatMode = getRepeatMode();
    expander.repeatMode = repeatMode;
    expander.ownerClassName = getClass().getName();
    Audio606589_PlaylistManager.setLoadedPlaylist(expander.build());
    expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606589_track_files);
    expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606589_track_titles);
    expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606589_track_descriptions);
    expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606589_track_types);
    expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606589_playlist.json");
    expandIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * True only with the service bound, a playlist present and the service holding the same
   * playlist.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playing = audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    return playing;
  }

  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * The ringtone request codes double as runtime-permission request codes; WRITE_SETTINGS_REQUEST
   * is the result code for the system settings screen.
   */
  private static final int RINGTONE_REQUEST = 1;
  private static final int NOTIFICATION_SOUND_REQUEST = 2;
  private static final int ALARM_SOUND_REQUEST = 3;
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Ids of the managed dialogs built in onCreateDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int METADATA_DIALOG = 3;

  /**
   * Context menu group ids; the group chooses the action in onContextItemSelected while the item
   * id carries the row.
   */
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_SOUND_GROUP = 2;
  private static final int ALARM_SOUND_GROUP = 3;
  private static final int SHARE_GROUP = 4;
  private static final int SHOW_INFO_GROUP = 6;
  private static final int QUEUE_FOR_CACHE_GROUP = 11;
  private static final int DOWNLOAD_GROUP = 12;
  private static final int DELETE_CACHED_COPY_GROUP = 13;
  private static final int STREAM_AUDIO_GROUP = 14;
  private static final int PLAY_AUDIO_GROUP = 15;
  private static final int PAUSE_AUDIO_GROUP = 16;
  private static final int STOP_AUDIO_GROUP = 17;
  private static final int RESTART_TRACK_GROUP = 18;
  private static final int DELETE_QUEUE_DATA_GROUP = 19;

  /**
   * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, passed as the maximum age of the
   * saved playlist.
   */
  private static final long PLAYLIST_REFRESH_INTERVAL = 86400000L;

  @Override
  protected void onRestart() {
    // For an expandable playlist, returning to the activity re-expands when the manager's last
    // status is EXPANDED, or reloads with the one-day age limit when it is SAVED; other statuses
    // do nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio606589_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /** Starts the CacheSyncTask again, now that the playlist or the cache service has changed. */
  private void syncCache() {
    // Cancelling first keeps at most one task walking the playlist; a cancelled task's
    // onPostExecute skips the redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /**
   * The playlist reaches the manager through its static slot, set just before the SAVE intent is
   * sent.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.SAVE", null, this, Audio606589_PlaylistManager.class);
    saveIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606589_playlist.json");
    Audio606589_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Loads the saved playlist file, passing refreshInterval as MAX_AGE_MILLISECS: 0 when a dialog
   * must be restored and one day otherwise. The answer comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long refreshInterval) {
    Intent loadIntent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.action.LOAD", null, this, Audio606589_PlaylistManager.class);
    loadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME", "Audio606589_playlist.json");
    loadIntent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
    startService(loadIntent);
  }

  private Playlist playlist;
  protected RecyclerView recyclerView;

  /**
   * Binds the current playlist to the list, creating the adapter on first use, restarts cache
   * syncing, scrolls to the saved row and then runs any pending auto-play. While no service is
   * bound, autoStart and autoPlayTrack are left set so onServiceConnected can still act on them.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The adapter gets this activity as both its click and its context-menu listener.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606589));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    syncCache();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoStart) {
          boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
            playTrack(0);
          }
        } else {
          return;
        }
        autoStart = false;
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * cacheService stays null until cacheConnection connects; cacheBound decides whether onStop
   * unbinds.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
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
    // Marks a retained-instance hand-over; onPause clears the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the track info state so onCreate can restore an open dialog or restart a pending
    // fetch, plus the spinner, refresh and expandable flags and the title text. The scroll offset
    // is read from the live view only while the info dialog is open.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds the player and cache services once per start, guarded so a bind already in flight is
    // not repeated, then registers the three local receivers if they are not registered and
    // redraws the controls. Receivers registered here are removed in onStop, so broadcasts are
    // handled only while the activity is started.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      // The cache service bind shares the player bind's guard.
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
      IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606589.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
    // unbinds both services and unregisters all receivers.
    super.onStop();
    if (playlistExpandable && !Audio606589_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    // Cached views are dropped so they are looked up again after the next start.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Cancels any info fetch and drops the service reference before the superclass tears down.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up controls and list, restores dialog and flag state from the bundle, reads launch
    // extras and then obtains the playlist. The broadcast manager is created first because
    // onStart, which follows, registers receivers with it.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio606589_activity_title);

    // Inflates the music controls layout into the stub; an inflated id of -1 leaves the inflated
    // root with its own id, which onToolbarSwatchReady looks up as music_controls.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(-1);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameRes == -1) {
      appNameRes = AppUtils.getAppNameResId(this);
    }

    // shownDialog becomes true when the info dialog was open or a fetch was pending; the playlist
    // load below then uses a maximum age of 0.
    boolean shownDialog = false;
    if (savedInstanceState != null) {
      shownDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = shownDialog;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        shownDialog = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean foundNotification = false;
    if (intent != null) {
      // Launch extras apply only to a fresh start; after recreation autoPlayTrack is -1 and
      // autoStart is false, so recreation does not trigger auto-play. A launch from a notification
      // also skips autoStart.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      foundNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoStart = (savedInstanceState == null) && !foundNotification;

    // If the manager is not already loading, an expandable playlist is loaded through it and
    // arrives later in PlaylistManagerReceiver, while a plain one is built from the resource
    // arrays and shown at once. During a running load only the flags are set, and the spinner
    // restarts if the manager is expanding.
    if (!Audio606589_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio606589_track_types, R.array.Audio606589_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(shownDialog || showingTrackInfo ? 0L : PLAYLIST_REFRESH_INTERVAL);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio606589/playlist_1045840_715513_606589";
        expander = expander.fromResources(this, R.array.Audio606589_track_files, R.array.Audio606589_track_titles, R.array.Audio606589_track_descriptions, R.array.Audio606589_track_types);
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio606589_track_types, R.array.Audio606589_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio606589_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys control the music stream while this activity is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 picks the toolbar theme's icon color until onToolbarSwatchReady supplies swatch colors.
    applyToolbarColors(-1);
  }
}
