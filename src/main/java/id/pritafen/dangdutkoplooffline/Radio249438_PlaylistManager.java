/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the job from the
 * incoming intent's action and reporting each outcome as a local broadcast. A load reads a file
 * through a PlaylistLoader and checks the file's age. The result goes into a static slot that
 * expand and save later read. Expand rebuilds that stored playlist with tracks from four parallel
 * resource string arrays and can go straight on to save. Every step records a PlaylistStatus both
 * in a field and in shared preferences, so static helpers can read progress without a service
 * instance. A cancel intent is acted on in onStartCommand on the main thread, so it reaches a
 * loader or expander that is already running.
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

public class Radio249438_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ERROR =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final int MILLISECS_PER_SECOND = 1000;
    /**
     * One day, 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic. It is the max
     * age a load intent gets when it carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY =
            24 * 60 * 60 * MILLISECS_PER_SECOND;

    /**
     * Static, so the playlist outlives each short-lived service instance. A load or a successful
     * expand replaces it, and expand and save read it.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    public Radio249438_PlaylistManager() {super("Radio249438_PlaylistManager");}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted, unlike the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249438_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the file is missing, unreadable, stale, or if the loader reports cancel or
     * error. On a cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        // The loader is stored in the field before loading so that a cancel arriving on the main
        // thread can mark it CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the load starts. For example, a timestamp 1,000 ms
                // older than currentTime against a max of 86,400,000 gives an age of 1,000, which
                // counts as fresh.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure sets no status here, so LOADING stays stored until
                // onHandleIntent records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTime - loader.timestamp;

                    // A negative age means the file's timestamp is later than now, and that is
                    // treated as stale just like an age over the limit.
                    if (maxAgeInMillisecs > 0 && (age < 0 ||
                            age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored. If
     * the stored name matches no PlaylistStatus constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
                "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * This prefix matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_
     * strings, which use a shorter package prefix.
     */
    public static String getActionPrefix() {
        return "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, and onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the EXTRA_STATUS value, which is the status set just before
     * this call. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The static checks read the persisted status rather than the instance field, so they can be
     * called from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled when the service is destroyed, but a running or
        // pending load is.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (Radio249438_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Radio249438_PlaylistManager.EXTRA_FILENAME);
                // When this extra is absent the load uses the one-day default. createLoadIntent
                // always sets it to 0.
                long maxAgeInMillisecs = intent.getLongExtra(
                        Radio249438_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation is checked before the result. A load cancelled from
                    // onStartCommand reports CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled ||
                            (this.loader != null &&
                                    this.loader.isCancelled()) ||
                            (this.expander != null &&
                                    this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                                Radio249438_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static slot is filled before the broadcast goes out, so a receiver
                        // calling getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        playlistIntent.putExtra(
                                Radio249438_PlaylistManager.EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(
                                Radio249438_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    else {
                        // Here the status carries the reason the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(
                                Radio249438_PlaylistManager.EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(
                                Radio249438_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                else {
                    // A missing or empty filename is reported as ERROR_LOADING without any file
                    // access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Radio249438_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // A local snapshot of the static slot, used for the whole expand.
                Playlist basePlaylist = loadedPlaylist;

                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // A missing resource-id extra defaults to 0. The four arrays are passed in
                    // parallel to addTracks.
                    int filesResId = intent.getIntExtra(
                            Radio249438_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            Radio249438_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Radio249438_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Radio249438_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            Radio249438_PlaylistManager.EXTRA_FILENAME);
                    // Only an empty filename forces this flag to false. With a null filename the
                    // extra is still read, and savePlaylist(…, null) then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(
                                    Radio249438_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This cancel check runs before the builder exists, so it only sees the
                    // cancelled flag set by onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                    basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The base playlist's metadata is copied onto the builder, and
                                // audioFolder becomes the builder's key.
                                this.expander.key = basePlaylist.audioFolder;
                                this.expander.ownerClassName = basePlaylist.ownerClassName;
                                this.expander.description = basePlaylist.description;
                                this.expander.source = basePlaylist.source;
                                expandedPlaylist = this.expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked after build, so a cancel that arrives during addTracks wins
                    // over any playlist that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is notified first, and the static slot is replaced before
                        // the broadcast. Any save runs after the broadcast, moving the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                                Radio249438_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        playlistIntent.putExtra(
                                Radio249438_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist, the error broadcast has neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Radio249438_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Radio249438_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist the static slot holds now, which may come from a load,
                // an expand or setLoadedPlaylist.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (Radio249438_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may still be inside onHandleIntent, so the
        // flags take effect mid-job. The intent is still passed to super and queued, and
        // onHandleIntent then ignores it.
        if (intent != null &&
                Radio249438_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
