/*
 * Runs playlist load, expand and save requests one at a time on a background worker, records each
 * step's PlaylistStatus in private preferences and reports outcomes through local broadcasts. LOAD
 * reads a playlist file through a PlaylistLoader, checks its age and keeps the result in a static
 * slot. EXPAND rebuilds that kept playlist with tracks taken from string-array resources and can
 * go on to save it. SAVE writes the kept playlist to a file. Cancel requests skip the queue:
 * onStartCommand flags the active loader and builder from the main thread, and the worker checks
 * those flags after each step.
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

public class Radio249437_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist from one LOAD or EXPAND is still there for a later EXPAND or SAVE
     * handled by a new service instance; the service is torn down whenever its queue empties.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and flip their cancel state on the main thread.
     */
    private volatile Playlist.PlaylistLoader  store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later check in this instance treats
     * the request as cancelled.
     */
    private volatile boolean           cancelRequested;
    /**
     * In-memory copy of the last status written to preferences; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send it.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager broadcastManager;


    public Radio249437_PlaylistManager()
    {
        super("Radio249437_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is 0, which turns the staleness check in loadPlaylist
     * off; an intent without the extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String pFilename)
    {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio249437_PlaylistManager.class);
        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", pFilename);
        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
     * only reports a cancel, no status is set here and the caller's status is kept.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxFileAge)
    {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();

        if (store != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                store.load(this, pFilename);

                if (store.isCancelled() == false && store.hasFailed() == false)
                {
                    // A negative age means the file's timestamp is in the future, which is also
                    // rejected. Example: with the default maximum of 86,400,000 ms, a file saved
                    // 90,000,000 ms ago gives an age above the limit and becomes STALE.
                    long age = now - store.timestamp;

                    // Fail if file is stale
                    if (pMaxFileAge > 0 && (age < 0 || age > pMaxFileAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation and before lastPlaylist is replaced.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Other components call this, and the is… helpers below, to see how this service is doing; the
     * value comes from the same preferences setStatus writes, so it can also be read after the
     * service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper pContext)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix with its trailing dot removed.
        SharedPreferences prefs = pContext.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }


    public static String getActionPrefix()
    {
        return "id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE works on.
     */
    static void setLastPlaylist(Playlist pPlaylist)
    {
        lastPlaylist = pPlaylist;
    }

    /**
     * On success, sends PLAYLIST_SAVED with the filename; a null playlist, a null or empty name,
     * or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename)
    {
        if (pPlaylist == null || pFilename == null || "".equals(pFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader based on the current playlist
            store = new Playlist.PlaylistLoader(pPlaylist);

            if (store == null)
            {
                return;
            }
            else
            {
                try
                {
                    store.save(this, pFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", pFilename);
                    broadcastManager.sendBroadcast(i);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(pFilename, null);
                }
            }
        }
    }

    /**
     * Writes with commit, so the new status is on disk when this returns and a readStatus call in
     * another component sees it right away. Callers set the status before broadcastError because
     * that method sends the current status.
     */
    private void setStatus(PlaylistStatus pStatus)
    {
        status = pStatus;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("STATUS", pStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status and adds the filename and playlist id only when they are
     * non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String pFilename, String pPlaylistId)
    {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", status.name());

        if (pFilename != null)
        {
            i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", pFilename);
        }

        if (pPlaylistId != null)
        {
            i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper pContext)
    {
        return readStatus(pContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper pContext)
    {
        PlaylistStatus status = readStatus(pContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper pContext)
    {
        PlaylistStatus status = readStatus(pContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Abort any on-going loading or expanding
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null && (store.isPending() || store.isRunning()))
            {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pIntent)
    {
        if (pIntent != null)
        {
            String action = pIntent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = pIntent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
                long maxFileAge = pIntent.getLongExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist p = loadPlaylist(filename, maxFileAge);

                    // A cancel wins even when p is non-null, so a playlist loaded just before a
                    // CANCEL is dropped and lastPlaylist keeps its old value. An expander left
                    // cancelled from an earlier EXPAND in this instance also ends up here.
                    if (cancelRequested ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null)
                    {
                        // Broadcast success
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast goes out, so receivers that
                        // call getLastPlaylist get the new playlist.
                        lastPlaylist = p;
                        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    else
                    {
                        // Broadcast failure
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of this branch works on a single playlist
                // even if setLastPlaylist is called meanwhile.
                Playlist oldPlaylist = lastPlaylist;

                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist playlist = null;
                    String oldPlaylistId = oldPlaylist.id;
                    boolean saveAfterExpanding = false;

                    // Each id names a string array resource; the four arrays are handed together
                    // to addTracks.
                    int    filesId               = pIntent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int    titlesId              = pIntent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int    descriptionsId        = pIntent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int    trackTypesId          = pIntent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename              = pIntent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving here. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) == false && pIntent.getBooleanExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The new builder keeps the old playlist's id and title, and the
                            // fields copied below, so the expanded playlist replaces the old one
                            // under the same id.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                            if (expander != null)
                            {
                                String[] files        = res.getStringArray(filesId);
                                String[] titles       = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes   = res.getStringArray(trackTypesId);
                                expander.key         = oldPlaylist.audioFolder;
                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                expander.description = oldPlaylist.description;
                                expander.source      = oldPlaylist.source;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder may have been cancelled by a CANCEL that arrived while addTracks
                    // or build was running.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, and it runs before lastPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast success
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        i.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);

                        // The save runs only after PLAYLIST_EXPANDED has been sent, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets the status again itself; with no stored playlist it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, pIntent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancel load/expand is performed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
    {
        if (pIntent != null && (getActionPrefix() + "action.CANCEL").equals(pIntent.getAction()))
        {
            cancelRequested = true;

            if (store != null)
            {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Asks the service to stop once cancellation is flagged; onDestroy then makes sure any
            // pending loader or builder is cancelled.
            stopSelf();
        }

        return super.onStartCommand(pIntent, pFlags, pStartId);
    }


}
