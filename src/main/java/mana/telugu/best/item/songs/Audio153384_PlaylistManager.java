/*
 * Handles queued LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread,
 * reporting results through broadcasts and a PlaylistStatus stored in private shared preferences.
 * LOAD accepts a file only when its timestamp falls within a maximum age, then installs it as the
 * static current playlist. EXPAND takes that current playlist's metadata, adds tracks from four
 * string-array resources whose ids come from the intent, installs the result as the new current
 * playlist, and may save it. SAVE writes the current playlist. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the loader or builder held in
 * volatile fields so the worker thread can notice between steps.
 */
package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio153384_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances; it changes only after a successful LOAD or EXPAND and is the input to
   * EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Held in a field so that onStartCommand and onDestroy, on the main thread, can cancel an
   * expansion the worker thread is running.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Replaced on every load and save, so only the newest loader can be marked cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Once a CANCEL sets this, nothing here clears it, so later LOAD and EXPAND requests on this
   * instance all end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the persisted status for this instance; volatile because onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio153384_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio153384_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the loader finished uncancelled and unfailed and the age check passes. The
   * status is then NOT_FOUND, STALE, ERROR_LOADING or, if the loader stopped without throwing,
   * still LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null)
      try {
        // Taken before the read, so a slow load does not count toward the file's age.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if ((!playlistStore.isCancelled()) && (!playlistStore.isFailed())) {
          long age = now - playlistStore.timestamp;
          // STALE only when a positive limit is set and the age falls outside 0..maxAge. For
          // example, maxAge 3600000 with a timestamp 4000000 ms ago is STALE, while maxAge 0
          // always reads the file. A timestamp in the future gives a negative age, which counts as
          // stale.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * valueOf throws if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // Falls back to UNKNOWN when the key has never been written, as before the first request.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("mana.telugu.best.item.songs.Audio153384.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Attaches the current status name, so a receiver can tell NOT_FOUND, ERROR_SAVING,
   * CANCELLED_EXPANDING and the rest apart. Callers therefore set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio153384_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Every path that does not reach a completed write, whether a null playlist, a null or empty
   * filename, or an IOException, falls through to the single ERROR_SAVING branch. Only a completed
   * write sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean ok = false;

    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null)
        try {
          playlistStore.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          ok = true;

          Intent intent = new Intent();
          intent.setAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intent);
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
    }
    if (!ok) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Persists with commit, which writes synchronously, so the value is visible to getStatus before
   * any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("mana.telugu.best.item.songs.Audio153384.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * These polls read the persisted status, so any context can check progress without a reference
   * to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // On teardown, a loader still pending or reading is marked CANCELLED, unless a save is in
    // progress.
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isReading()) || (playlistStore.isPending())))
      playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    // An expansion that has started or is running is told to stop when the service goes away.
    if ((playlistExpander != null) && ((playlistExpander.isStarted()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.LOAD".equals(action)) {
        // Persisting LOADING first makes isLoadingOrExpanding true for the whole read.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 × 60 × 60 × 1000, a one-day default limit.
        long maxAge = intent.getLongExtra("mana.telugu.best.item.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // wasCancelled is true when any cancel path has fired, and it outranks a playlist that
          // did load.
          boolean wasCancelled = (cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()));

          // The builder part also matches a builder left from an earlier EXPAND that was
          // cancelled.
          if (wasCancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null)
          {
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Installed before the broadcast, so a receiver can fetch it through
              // getCurrentPlaylist. The status stays FRESH, as set by loadPlaylist.
              setCurrentPlaylist(playlist);
              i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            }
          }
          else {
            // Reached for STALE, NOT_FOUND, ERROR_LOADING and a loader that ended without an
            // exception, with the STATUS extra saying which.
            Intent i = new Intent();
            i.setAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          }
        }
      } else if ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        Playlist currPlaylist = getCurrentPlaylist();
        // A fresh process has no current playlist, so EXPAND has to follow a LOAD or an earlier
        // EXPAND.
        if (currPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String sourcePlaylistId = currPlaylist.id;
          // The four ids default to 0. Resources.getStringArray throws Resources.NotFoundException
          // for an id it cannot resolve, and nothing here catches it.
          int filesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("mana.telugu.best.item.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
          // An empty filename turns the save off. A null filename keeps the flag true, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("mana.telugu.best.item.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // Checked once before building. A cancel that arrives during the expansion shows up
          // through the builder's cancelled state checked after it.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylist.id);
            return;
          }
          else if (currPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before the expansion, so a CANCEL on the main thread can reach
              // this builder.
              playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
              if (playlistExpander != null)
              {
                String[] currSourceFiles = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                playlistExpander.author = currPlaylist.author;
                playlistExpander.category = currPlaylist.category;
                playlistExpander.description = currPlaylist.description;
                playlistExpander.language = currPlaylist.language;

                playlist = playlistExpander.expand(currSourceFiles, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked before the result, so a playlist built after a cancel is
          // dropped and never installed.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
          else if (playlist != null) {
            // EXPANDED and its broadcast come first. The optional save then moves the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction("mana.telugu.best.item.songs.Audio153384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              i.putExtra("mana.telugu.best.item.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(i);
            }
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else
          {
            // Reached when getResources returned null or build produced nothing.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        }
      } else if ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again itself, and drops straight to ERROR_SAVING when there is
        // no current playlist or no filename.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra("mana.telugu.best.item.songs.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here rather than in onHandleIntent because this runs on the main thread as soon as
    // the intent arrives, instead of waiting behind the request being cancelled. The intent is
    // still passed to super and queued, and onHandleIntent ignores it.
    if ((intent != null) && ("mana.telugu.best.item.songs.Audio153384.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (playlistStore != null)
        playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      // stopSelf asks the system to stop the service, which leads to onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
