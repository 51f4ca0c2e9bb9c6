/*
 * Background IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, handling one queued intent at a time on its worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static getStatus and is* queries can read progress from any component. The working playlist
 * lives in the static currentPlaylist: a load or setPlaylist must fill it before an expand or save
 * can act on it. Results go out as local broadcasts carrying filename, playlist id or status
 * extras, while cancel intents are acted on early, in onStartCommand on the main thread.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio606547_PlaylistManager
  extends IntentService
{
  /**
   * The extra keys use a prefix without Audio606547, unlike the action, broadcast and preference
   * names that getActionPrefix matches.
   */
  static final String EXTRA_PLAYLIST_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILENAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_TITLES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_LOAD = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.action.CANCEL";
  private static final String PREFS_NAME = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.broadcast.ERROR";
  private static final String KEY_STATUS = "STATUS";
  private static final String EXTRA_STATUS = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.STATUS";
  /**
   * Set in onCreate; every result and error broadcast goes through it, so they stay inside this
   * app's process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance; written by setPlaylist and by successful loads
   * and expands, and read as the source for expand and save.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread; cancelled is only ever set to true, so it
   * holds for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio606547_PlaylistManager()
  {
    super("Audio606547_PlaylistManager");
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent lacking
   * this extra gets the 86400000 ms default in onHandleIntent.
   */
  static Intent newLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio606547_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist or null, leaving the reason in status: STALE, NOT_FOUND or
   * ERROR_LOADING, or unchanged when the loader reports cancellation or failure without throwing.
   * A fresh playlist is passed to AudioService here, but only the caller stores it in
   * currentPlaylist.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try
      {
        // Captured before the read, so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled()) {
          return null;
        }
        if (this.loader.hasFailed()) {
          return null;
        }
        // A file older than maxAgeMillis, or dated in the future, is not used
        long age = now - this.loader.timestamp;
        // With maxAgeMillis 86400000, a file stamped 90000000 ms before now has age 90000000 and
        // is STALE; a stamp 5000 ms ahead gives age -5000 and is STALE too; maxAgeMillis 0 skips
        // both tests.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status last committed by setStatus in any instance, or UNKNOWN when none was stored;
   * the stored text must be a PlaylistStatus name, or valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((preferences != null) && (preferences.contains(KEY_STATUS)))
    {
      PlaylistStatus storedStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      return storedStatus;
    }
    return defaultStatus;
  }
  
  /**
   * Equals the shared start of the ACTION_*, BROADCAST_* and PREFS_NAME values; the EXTRA_* keys
   * do not begin with it.
   */
  public static String getActionPrefix()
  {
    return "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606547.PlaylistManager.";
  }
  
  /**
   * Lets other code supply the playlist that a later expand or save intent will work on.
   */
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Announces the outcome: PLAYLIST_SAVED with the filename on success, or an error broadcast with
   * status ERROR_SAVING when the arguments are null or empty or the write throws IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing loader means a cancel from onStartCommand now marks this save; onDestroy leaves it
    // alone while status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }
  
  /**
   * Persists with commit, which writes synchronously, so a getStatus call made right after sees
   * the new value. sendError and the not-loaded broadcast read this.status, so each path sets
   * status before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(KEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The filename and playlist id extras are added only when non-null; the status extra is always
   * the current status name.
   */
  private void sendError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These three read the persisted status, so they report the last stored value even when no
   * service instance is running.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A pending or running loader is marked CANCELLED unless a save is under way, and a pending or
   * running expander is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
    {
      boolean reading = this.loader.isPending();
      if ((reading) || (this.loader.isRunning())) {
        this.loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time; cancel requests take effect earlier, in
   * onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A load intent without the max-age extra gets 86400000 ms, which is 24 hours; newLoadIntent
      // passes 0 to disable the check.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Checked after loadPlaylist returns, so a cancel that arrived mid-load reports
      // CANCELLED_LOADING instead of a loaded or not-loaded result.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(filename, null);
        return;
      }
      // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
      // tell a missing file from an old one.
      if (playlist == null)
      {
        Intent notLoaded = new Intent();
        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoaded.addCategory("android.intent.category.DEFAULT");
        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(notLoaded);
        return;
      }
      if (playlist != null)
      {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
        loaded.addCategory("android.intent.category.DEFAULT");
        // Set before sending, so a receiver that calls getPlaylist gets this playlist.
        currentPlaylist = playlist;
        loaded.putExtra(EXTRA_FILENAME, filename);
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(loaded);
        return;
      }
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      // Expanding builds a new playlist from four string arrays named by resource ids in the
      // intent, keeping the current playlist's id, name, author, category, description and
      // artwork.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = currentPlaylist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = current.id;
      // A missing resource-id extra reads as 0, which names no resource, so all four must be
      // supplied.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean emptyFilename = "".equals(filename);
      Playlist expanded = null;
      boolean saveAfterExpanding;
      // An empty filename turns off saving after expansion; a null filename does not, and
      // savePlaylist then reports ERROR_SAVING.
      if (emptyFilename) {
        saveAfterExpanding = false;
      } else {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, current.id);
        return;
      }
      else if (current != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(current.id, current.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.author = current.author;
            playlistExpander.category = current.category;
            playlistExpander.description = current.description;
            playlistExpander.artwork = current.artwork;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that reached the expander during expand wins over its result, even a non-null
      // one.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      // Null when getResources returned null or build produced nothing.
      if (expanded == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // Receives the expanded playlist; currentPlaylist is replaced just below.
      AudioService.onPlaylistExpanded(expanded);
      if (expanded != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // Replaced before sending, so a receiver calling getPlaylist sees the expanded playlist.
        currentPlaylist = expanded;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
      }
      // Runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED or
      // ERROR_SAVING.
      if (saveAfterExpanding)
      {
        savePlaylist(expanded, filename);
        return;
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // Saves whatever currentPlaylist holds; if nothing was loaded, expanded or set, savePlaylist
      // reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else
    {
      // Cancel requests were already acted on in onStartCommand, so nothing more happens here.
      ACTION_CANCEL.equals(action);
    }
  }
  
  /**
   * Runs on the main thread for each intent as it arrives, before it is queued, so a cancel can
   * reach a load or expand the worker thread is busy with. It sets cancelled, marks the loader
   * CANCELLED, cancels the expander and stops the service; the cancel intent is still passed to
   * super and queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
