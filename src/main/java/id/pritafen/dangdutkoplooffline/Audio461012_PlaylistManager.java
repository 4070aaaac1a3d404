/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a status through
 * updateStatus, which keeps it in a field and in private SharedPreferences, so the static helpers
 * can read the last status with no running instance. The static currentPlaylist carries a playlist
 * between requests: a successful load or expand stores it, and expand and save read it, so a load
 * (or setCurrentPlaylist) must come before either. CANCEL arrives through onStartCommand on the
 * main thread and reaches the worker through the volatile fields and the loader and builder they
 * hold.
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

public class Audio461012_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by updateStatus; broadcastError and the not-loaded broadcast
     * send its name, so it must be set before they are called. The volatile fields are written on
     * the worker thread and read by onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader used by the latest load or save; savePlaylist replaces it, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the builder from the last expand and is not cleared afterwards, so a later LOAD's
     * cancellation check in this instance also consults it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread; UNKNOWN is set in memory only, and the
     * stored preference is left as it was.
     */
    public Audio461012_PlaylistManager() {
        super("Audio461012_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the stored status, returning UNKNOWN when the key is absent. The stored string is
     * always written by updateStatus from an enum name, so valueOf maps it back to the same
     * constant.
     */
    static PlaylistStatus readStatus( ContextWrapper cw ) {
        PlaylistStatus     retVal      = PlaylistStatus.UNKNOWN;
        SharedPreferences  settings    =
            cw.getSharedPreferences("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager", Context.MODE_PRIVATE);

        if ( settings != null && settings.contains("STATUS")) {
            retVal = PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    /**
     * The field is set before the preference so broadcasts sent right after see the new value;
     * commit writes synchronously, so a readStatus from another thread after this returns gets the
     * new status.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings =
            getSharedPreferences("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Each helper rereads the stored status rather than the field, so it reflects the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio461012_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio461012_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio461012_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix of every action and broadcast name. onHandleIntent compares full action literals that
     * repeat it, so changing it means changing those literals too.
     */
    public static String getActionPrefix() {
        return "id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist skip the
     * staleness check, whereas an intent lacking that extra gets the one-day default read in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(
                getActionPrefix() + "action.LOAD", null, context,
                Audio461012_PlaylistManager.class);
        intent.putExtra(
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio461012_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
        // call, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistFile is the saving loader, so it is left alone; a pending or
        // running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.isPending() || playlistFile.isRunning())) {

            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A builder still pending or running is cancelled so an expand in progress can be reported
        // as cancelled.
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist          playlist    = null;
        Resources         res         = null;
        String            action      = null;
        String            filename    = null;
        long              maxAgeMillisecs = 0;
        int               filesResId  = 0;
        int               titlesResId = 0;
        int               descsResId  = 0;
        int               typesResId  = 0;
        boolean           save        = false;
        Intent            messageIntent = null;

        if (intent != null) {
            action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.LOAD".equals(action)) {
                // --- Load ---
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours and applies only when the extra is
                // missing; createLoadIntent always sends 0.
                maxAgeMillisecs = intent.getLongExtra(
                    "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError drops
                // a null filename but keeps an empty one.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets the status for every outcome except cancellation; the
                    // check that follows overwrites it with CANCELLED_LOADING, and any loaded
                    // playlist is then not stored.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers can read the new
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;

                            messageIntent.putExtra(
                                "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME",
                                filename);
                            messageIntent.putExtra(
                                "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        else {
                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            messageIntent = new Intent();
                            messageIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra(
                                "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS",
                                status.name());
                            messageIntent.putExtra(
                                "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME",
                                filename);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    }
                }
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.EXPAND".equals(action)) {
                // --- Expand ---
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on whatever playlist is current; with none, the branch at the
                // end reports ERROR_EXPANDING with neither filename nor id.
                playlist = Audio461012_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // Kept so the error and cancel broadcasts below can still name the playlist
                    // after the playlist variable has been set to null.
                    String id = playlist.id;

                    filesResId = intent.getIntExtra(
                        "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                        "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra(
                        "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra(
                        "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                        "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty filename; a null filename gets
                    // past this test, and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) &&
                           intent.getBooleanExtra(
                              "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                    // The flag is checked once, before building; a cancel after this point is seen
                    // only through expander.isCancelled below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        res = getResources();

                        if (res != null) {
                            // The builder starts from the current playlist's id and title, so the
                            // result replaces it under the same id.
                            expander =
                                new Playlist.PlaylistBuilder(
                                        playlist.id,
                                        playlist.title);
                            if (expander != null) {
                                // The four resource ids come from the intent extras, defaulting to
                                // 0, and the arrays are passed to addTracks in this order.
                                String [] files = res.getStringArray(filesResId);
                                String [] titles = res.getStringArray(titlesResId);
                                String [] descs = res.getStringArray(descsResId);
                                String [] types = res.getStringArray(typesResId);

                                // The built playlist keeps the id, title, description, source,
                                // audio folder and owner class of the one being expanded.
                                expander.description = playlist.description;
                                expander.source =
                                    playlist.source;
                                expander.key = playlist.audioFolder;
                                expander.ownerClassName = playlist.ownerClassName;

                                // playlist now refers to the newly built playlist, not the one
                                // read from currentPlaylist.
                                playlist = expander.addTracks(
                                    files, titles, descs, types).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Unless the expansion was cancelled, report its result.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Update the playlist status and send an update broadcast
                            updateStatus(PlaylistStatus.EXPANDED);

                            // currentPlaylist is not reassigned until below; this call receives
                            // the expanded playlist.
                            AudioService.onPlaylistExpanded(
                                playlist);

                            messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast, as in the load branch, so receivers
                            // of PLAYLIST_EXPANDED see the expanded playlist.
                            currentPlaylist = playlist;

                            messageIntent.putExtra(
                                "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);

                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                // Save the playlist to the specified filename
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            // Update the playlist status and send an error broadcast
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else {
                        // Update the playlist status and send a cancelled broadcast
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // There is no current playlist, so we can't expand it.  Send
                    // an error broadcast.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.SAVE".equals(action)) {
                // --- Save ---
                updateStatus(PlaylistStatus.SAVING);
                // With no current playlist or a missing filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                    Audio461012_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(
                        "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME"));
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.CANCEL".equals(action)) {
                // --- Cancel ---
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
        // a load or expand already running on the worker. The intent is still passed to super and
        // reaches onHandleIntent, where CANCEL does nothing.
        if (intent != null &&
            "id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id asks the service to stop even when other intents are still
            // queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null with the
     * status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING when the loader reports
     * cancellation.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist   = null;
        long     lastMod    = 0;
        long     now        = 0;
        long     age        = 0;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Load the playlist file
                now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled()) {
                    playlist = null;
                }
                else if (this.playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                }
                else {
                    lastMod = this.playlistFile.timestamp;
                    // Example: a max age of 86400000 with a timestamp 25 hours old gives an age
                    // of 90000000, so the file is STALE. A negative age, meaning a timestamp in
                    // the future, is treated as stale too.
                    age = now - lastMod;
                    // A max age of zero or below, as createLoadIntent sends, skips the age test
                    // and treats any timestamp as fresh.
                    if (maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs)) {
                        // Playlist file is too old; mark it stale.
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // AudioService is told of the load here, before onHandleIntent's
                        // cancellation check, so it is notified even when that check later marks
                        // the load cancelled.
                        playlist = this.playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to give NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast. A null playlist, or a null or empty filename, counts
     * as failure, and so does an IOException from save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The saving loader replaces playlistFile, and the SAVING status set just before keeps
            // onDestroy from cancelling it.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    success = true;
                } catch (IOException ex) {
                    success = false;
                    ex.printStackTrace();
                }
            }
        }

        if (success) {
            updateStatus(PlaylistStatus.SAVED);
            Intent messageIntent = new Intent();
            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(messageIntent);
        }
        else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends a broadcast.ERROR carrying the current status field, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            messageIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }
}
