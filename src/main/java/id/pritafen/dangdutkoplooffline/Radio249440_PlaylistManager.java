/*
 * Runs playlist loading, expansion and saving as queued background work on an IntentService worker
 * thread, one intent at a time, and reports each outcome as a local broadcast. A LOAD reads a
 * playlist file into the static loadedPlaylist. EXPAND rebuilds that playlist with tracks from
 * four string-array resources and can then SAVE it to a file. Every step records a PlaylistStatus
 * in shared preferences, so other components can poll it through the static getters. CANCEL is
 * acted on in onStartCommand on the main thread; the volatile fields carry the cancellation to the
 * worker thread.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249440_PlaylistManager extends IntentService
{
  /**
   * The ACTION_ and BROADCAST_ strings share the prefix returned by getActionPrefix, while the
   * extra keys below use a shorter prefix without the Radio249440 segment.
   */
  private static final String ACTION_LOAD=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.LOAD";

  private static final String ACTION_EXPAND=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.EXPAND";

  private static final String ACTION_SAVE=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.SAVE";

  private static final String ACTION_CANCEL=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_ERROR=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.ERROR";

  private static final String PREFS_NAME=
    "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager";

  private static final String PREFS_STATUS_KEY="STATUS";

  private static final String PLAYLIST_ID_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID";

  private static final String FILENAME_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME";

  private static final String FILES_RESOURCE_ID_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID";

  private static final String TITLES_RESOURCE_ID_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID";

  private static final String DESCRIPTIONS_RESOURCE_ID_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String TRACK_TYPES_RESOURCE_ID_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String STATUS_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS";

  private static final String SAVE_AFTER_EXPANDING_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String MAX_AGE_MILLISECS_EXTRA=
    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Static, so the playlist outlives each service instance and an EXPAND or SAVE can act on what
   * an earlier LOAD stored; setLoadedPlaylist can also fill it from outside.
   */
  private static Playlist loadedPlaylist=null;

  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;

  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

  /**
   * Shared by loading and saving; savePlaylist replaces it with a save loader, which is why
   * onDestroy skips cancelling it while the status is SAVING.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcastManager;

  public Radio249440_PlaylistManager()
  {
    super("Radio249440_PlaylistManager");
  }

  /**
   * The zero maximum age turns off the staleness check in loadPlaylist, so a file loaded through
   * this intent is never rejected as STALE.
   */
  static Intent createLoadIntent(Context context,String filename)
  {
    Intent intent=new Intent(ACTION_LOAD,null,context,Radio249440_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA,filename);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA,0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale or the file is not found. If the
   * loader itself reports cancelled, the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename,long maxAge)
  {
    loader=new Playlist.PlaylistLoader();
    Playlist playlist=null;
    if(loader!=null)
    {
      try
      {
        // The time is taken before the load, so the age is measured from when loading started.
        long now=System.currentTimeMillis();
        loader.load(this,filename);
        if(!(loader.isCancelled()||loader.hasFailed()))
        {
          // A non-positive maximum age disables the staleness check
          long age=(now-loader.timestamp);
          // Example: with the default maxAge of 86400000 ms (one day), a file stamped 90000000 ms
          // before now has an age above maxAge and becomes STALE. A timestamp later than now gives
          // a negative age and is also treated as STALE.
          if((maxAge>0)&&((age<0)||(age>maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist=loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so the answer reflects the last setStatus from any service
   * instance. The stored string must be the name of a PlaylistStatus constant, as setStatus writes
   * it, for valueOf to accept it.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if((prefs!=null)&&prefs.contains(PREFS_STATUS_KEY))
    {
      status=PlaylistStatus.valueOf
        (prefs.getString(PREFS_STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return "id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist=playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING.
   * On success the method returns early with SAVED and a PLAYLIST_SAVED broadcast. An IOException
   * also reaches the error path.
   */
  private void savePlaylist(Playlist playlist,String filename)
  {
    if(!((playlist==null)||(filename==null)||"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      if((loader=new Playlist.PlaylistLoader(playlist))!=null)
      {
        try
        {
          loader.save(this,filename);
          setStatus(PlaylistStatus.SAVED);

          Intent intent=new Intent()
            .setAction(BROADCAST_PLAYLIST_SAVED)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(FILENAME_EXTRA,filename);
          broadcastManager.sendBroadcast(intent);

          return;
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status=status;

    // The status is persisted so that other components can query it
    SharedPreferences prefs=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if(prefs!=null)
    {
      SharedPreferences.Editor editor=prefs.edit();
      if(editor!=null)
      {
        editor.putString(PREFS_STATUS_KEY,status.name());
        // commit writes synchronously, so the status is stored before the next step on this thread
        // runs or broadcasts.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status, so every caller sets the failure status before
   * calling this.
   */
  private void broadcastError(String filename,String playlistId)
  {
    Intent intent=new Intent()
      .setAction(BROADCAST_ERROR)
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra(STATUS_EXTRA,status.name());

    if(filename!=null)
    {
      intent.putExtra(FILENAME_EXTRA,filename);
    }

    if(playlistId!=null)
    {
      intent.putExtra(PLAYLIST_ID_EXTRA,playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=getStatus(contextWrapper);
    return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=getStatus(contextWrapper);
    return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is pending or running is marked cancelled only when no save is in progress, so
    // destroying the service does not cut off a write.
    if(((status!=PlaylistStatus.SAVING)&&
        (loader!=null)&&
        (loader.isPending()||
         loader.isRunning())))
    {
      loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if((expander!=null)&&
       (expander.isPending()||
        expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent!=null)
    {
      final String action=intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        // LOADING is recorded before the filename is checked, so pollers see work under way even
        // if the request then fails.
        setStatus(PlaylistStatus.LOADING);

        final String filename=intent.getStringExtra(FILENAME_EXTRA);
        // A missing extra falls back to a one-day maximum age (86400000 ms = 24 × 60 × 60 × 1000).
        long maxAge=intent.getLongExtra
          (MAX_AGE_MILLISECS_EXTRA,86400000L);

        if((filename==null)||"".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
          return;
        }

        Playlist playlist=loadPlaylist(filename,maxAge);

        // Any of the three cancellation markers turns the result into CANCELLED_LOADING, even if a
        // playlist was read.
        if(cancelled||
           ((loader!=null)&&loader.isCancelled())||
           ((expander!=null)&&expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename,null);
        }
        else if(playlist!=null)
        {
          Intent broadcast=new Intent()
            .setAction(BROADCAST_PLAYLIST_LOADED)
            .addCategory(Intent.CATEGORY_DEFAULT);

          loadedPlaylist=playlist;

          broadcast.putExtra(FILENAME_EXTRA,filename);
          broadcast.putExtra(PLAYLIST_ID_EXTRA,playlist.id);

          broadcastManager.sendBroadcast(broadcast);
        }
        else
        {
          // The status extra tells receivers why no playlist arrived, for example STALE, NOT_FOUND
          // or ERROR_LOADING as set in loadPlaylist.
          Intent broadcast=new Intent()
            .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(STATUS_EXTRA,status.name())
            .putExtra(FILENAME_EXTRA,filename);

          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist preExpansionPlaylist=null;
        Playlist expandedPlaylist=null;

        // Expansion needs a playlist already stored by an earlier LOAD or by setLoadedPlaylist;
        // without one it reports ERROR_EXPANDING with neither a filename nor a playlist id.
        if(((preExpansionPlaylist=loadedPlaylist)!=null))
        {
          String playlistId=preExpansionPlaylist.id;

          // Each resource id defaults to 0, which is never a valid Android resource id, so callers
          // must supply all four.
          int filesResId=intent.getIntExtra(FILES_RESOURCE_ID_EXTRA,0);
          int titlesResId=intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA,0);
          int descriptionsResId=intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA,0);
          int trackTypesResId=intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA,0);
          String filename=intent.getStringExtra(FILENAME_EXTRA);
          // A null filename still passes the empty-string test, so save can be true; savePlaylist
          // then reports ERROR_SAVING.
          boolean save=!"".equals(filename)&&
            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,false);

          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,preExpansionPlaylist.id);
            return;
          }
          else if(preExpansionPlaylist!=null)
          {
            Resources resources=getResources();
            if(resources!=null)
            {
              // The builder keeps the original id and title, so receivers of the EXPANDED
              // broadcast see the same playlist id as before.
              expander=new Playlist.PlaylistBuilder
                (preExpansionPlaylist.id,preExpansionPlaylist.title);

              if(expander!=null)
              {
                String[] contentPaths=resources.getStringArray(filesResId);
                String[] itemTitles=resources.getStringArray(titlesResId);
                String[] itemDescriptions=resources.getStringArray(descriptionsResId);
                String[] itemTrackTypes=resources.getStringArray(trackTypesResId);

                // These values are copied from the loaded playlist onto the builder.
                expander.key=preExpansionPlaylist.audioFolder;
                expander.ownerClassName=preExpansionPlaylist.ownerClassName;
                expander.source=preExpansionPlaylist.source;
                expander.description=preExpansionPlaylist.description;

                expandedPlaylist=expander.addTracks
                  (contentPaths,itemTitles,itemDescriptions,itemTrackTypes)
                  .build();
              }
            }
          }

          // A CANCEL that arrives while addTracks or build is running is detected here, and the
          // expanded result is then discarded.
          if((expander!=null)&&expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
            return;
          }

          if(expandedPlaylist!=null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, not the pre-expansion one.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcast=new Intent()
              .setAction(BROADCAST_PLAYLIST_EXPANDED)
              .addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the static playlist means later SAVE intents write the expanded version.
            // The EXPANDED broadcast goes out before any save, so receivers hear of the expansion
            // before the SAVED or error broadcast.
            loadedPlaylist=expandedPlaylist;

            broadcast.putExtra(PLAYLIST_ID_EXTRA,expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcast);

            if(save)
            {
              savePlaylist(expandedPlaylist,filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // SAVE always uses the static playlist; if none is loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist,intent.getStringExtra(FILENAME_EXTRA));
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
        ;
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
   * instead of waiting behind the intent now being handled. stopSelf ends the service, and
   * onDestroy then runs its own cancellation checks.
   */
  @Override
  public int onStartCommand(Intent intent,int flags,int startId)
  {
    if(intent!=null)
    {
      String action=intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        cancelled=true;
        if(loader!=null)
        {
          loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander!=null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent,flags,startId);
  }
}
