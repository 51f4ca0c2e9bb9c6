/*
 * Runs playback as a service that is both started and bound. PLAY resumes the paused track, plays
 * a track of the current playlist, or, for another playlist id, stores the wanted id and index and
 * sends a PendingIntent to load it. onPlaylistLoaded, reached through the static instance, then
 * takes over that playlist. playCurrent builds a fresh MediaPlayer each time and prepares it
 * asynchronously, and onPrepared seeks and starts it. Every state change goes through setState,
 * which updates the playlist, broadcasts and refreshes the notification.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer: an asset from the playlist's folder,
 * a local file or a remote URI. Screens bind to it, send it the actions below with startService
 * and follow it through local broadcasts. When a track ends, the playlist's repeat and shuffle
 * modes choose the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.oblemex.abdulrahmanalossifullquranmp3offline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' static calls. */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds; reset once used. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set when focus is lost only for a while during playback, so that regaining focus resumes; a
     * full loss or a stop clears it.
     */
    private boolean autoResume;
    /**
     * pendingPlaylistId and pendingTrackIndex hold the playlist and track a PLAY is waiting for,
     * with the index 0 when PLAY named none.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles: it pauses while playing and resumes while paused, and does nothing in
            // Stopped or Preparing.
            if (state == PlaybackState.Playing) {
                pause();
            }
            else if (state == PlaybackState.Paused) {
                resume();
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // advance and previous report whether there is a track to move to; when they return
            // false, the current playback goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX, or resumes it when it is the paused track. A PLAYLIST_ID that is not
     * this service's playlist is first loaded through PLAYLIST_LOAD_INTENT; the PlaylistManager
     * hands it over in onPlaylistLoaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while playing playlist A, a PLAY for B with index 4 stores B and 4, shows the
        // TITLE extra as now-playing text and sends the load intent. Playback starts only when B
        // reaches onPlaylistLoaded. Without a load intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = (index == -1) ? 0 : index;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // The pending id is cleared, so a late load of that playlist does not start
                    // playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // When paused, a PLAY with no index or the same index resumes where playback stopped
        // instead of restarting the track.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex((index == -1) ? 0 : index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        // The old player is released first, which also gives up audio focus; a missing playlist or
        // item then ends in Stopped.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder sounds and uri a.mp3 open the asset sounds/a.mp3, while an empty
                // folder opens a.mp3 as it is.
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (AudioCacheService.getCachedPath(item.uri) != null) {
                // For a non-asset track, a cached copy is used before the URI.
                player.setDataSource(AudioCacheService.getCachedPath(item.uri));
            }
            else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
        }
        catch (IOException | RuntimeException e) {
            // Any failure to open the source stops playback and broadcasts the error, and no
            // track-changed broadcast is sent.
            fail();
            return;
        }
        setNowPlayingText(item.title);
        // Screens learn the new index before the state turns to Preparing.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once, and onPrepared or onError follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once and reset after the seek, so the next track begins at zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist's repeat and shuffle modes pick the next track; when there
        // is none, the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlaybackState.Paused) {
                resume();
            }
            autoResume = false;
        }
        else if (state == PlaybackState.Playing) {
            // Example: AUDIOFOCUS_LOSS_TRANSIENT while playing pauses with autoResume true, and a
            // later AUDIOFOCUS_GAIN resumes. AUDIOFOCUS_LOSS pauses with autoResume false, so
            // playback stays paused.
            pause();
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    /**
     * Used by onPrepared and resume; focus is requested each time, with this service as the
     * listener for later focus changes.
     */
    private void start() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void resume() {
        start();
    }

    private void pause() {
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        autoResume = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service is destroyed once no screen is bound to it.
        stopSelf();
    }

    private void fail() {
        // Unlike stop, an error leaves the service running and keeps autoResume as it was.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error)));
    }

    private void releasePlayer() {
        // Focus is abandoned only when a player existed, so a second call does nothing.
        if (player != null) {
            player.release();
            player = null;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is also copied into the playlist so it can be read from there.
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    /** Shown while a track plays or is paused, with play or pause, and stop; its tap opens the screen. */
    private void updateNotification() {
        // Stopped removes the notification, and no builder is made.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required before notifying; creating an existing channel
        // again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing here, so the notification offers pause while a track loads.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText((playlist != null) ? playlist.name : null)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_service_pause : R.string.audio_service_play),
                        serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_service_stop), serviceIntent(ACTION_STOP));
        if (playlist != null && playlist.ownerClassName != null) {
            // The tap opens the screen named by ownerClassName with fromNotification set; without
            // that name the notification has no tap action.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, immutable()));
        }
        // While playing, the service runs in the foreground with an ongoing notification. When
        // paused it leaves the foreground but keeps a dismissible notification under the same id.
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        }
        else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                immutable());
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists from API 23; before that no flag is passed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /** A loaded playlist that a PLAY intent waits for is taken and its track played. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // The pending index must be valid in the loaded playlist; otherwise the request stays
        // pending and nothing plays.
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId) && loaded.isValidIndex(service.pendingTrackIndex)) {
            service.pendingPlaylistId = null;
            // The loaded playlist replaces the current one before its track is played.
            service.playlist = loaded;
            loaded.setCurrentIndex(service.pendingTrackIndex);
            service.playCurrent();
        }
    }

    /** The expanded playlist: a PLAY waiting for it is played from it. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes; playback is neither stopped nor restarted.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: its position and duration are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // A non-asset track with no cached file counts as streaming, since it plays from its URI.
        return currentItem != null && !currentItem.isAsset() && AudioCacheService.getCachedPath(currentItem.uri) == null;
    }

    /** Whether a pause for a transient loss of audio focus ends when the focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // Returns -1 while stopped or preparing, when the player has no known position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int positionMillisecs) {
        if (isPrepared()) {
            // Seeks are ignored while no track is prepared, and the broadcast carries the
            // requested position.
            player.seekTo(positionMillisecs);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, positionMillisecs));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
