/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in private shared
 * preferences, where other components read it through the static getStatus helpers. Each step
 * reports its outcome as a local broadcast whose action starts with getActionPrefix(). A
 * successful load or expand replaces the static currentPlaylist, which a later expand or save then
 * reads. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader and builder while the worker is still busy.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} manages loading, saving, and expanding of
 * {@link Playlist}s.
 */
public class Radio249441_PlaylistManager extends IntentService {

	// actions
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	// intent extras
	public static final String EXTRA_PLAYLIST_ID = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// preferences
	private static final String PREF_NAME_PLAYLIST_MANAGER = 
			"id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager";
	/**
	 * Holds the PlaylistStatus constant name, written by setStatus and parsed back by getStatus.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
		
	// state
	private static Playlist currentPlaylist;
	/**
	 * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name, and onDestroy checks it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and by each save; onStartCommand and onDestroy mark it CANCELLED from
	 * the main thread while the worker thread uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expand and cancelled from the main thread in the same way as loader.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent in onStartCommand; the load branch checks it after loading, the
	 * expand branch before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Passes a max age of 0, which turns off the staleness check, instead of the 24-hour default
	 * that onHandleIntent uses when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Radio249441_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Radio249441_PlaylistManager() {
		super("Radio249441_PlaylistManager");
	}
	
	/**
	 * Loads the given {@link Playlist}.
	 * 
	 * @param filename the file to load from
	 * @param maxAgeMillisecs max age in milliseconds, after which the 
	 *                        playlist is stale; 0 or less means no limit
	 * @return the loaded {@link Playlist}, or null if it was stale, cancelled
	 *         or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the age below counts from the start of this request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and returns null; the caller
				// decides from the cancel flags.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// && binds tighter than ||, so this reads "no limit, or age within
					// 0..maxAgeMillisecs": with the 24-hour default of 86,400,000 ms, a timestamp
					// 2 hours back gives age 7,200,000 and FRESH, while a timestamp in the future
					// gives a negative age and STALE.
					if (maxAgeMillisecs <= 0
							|| age >= 0
							&& age <= maxAgeMillisecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only of fresh playlists; a stale one returns before
						// this call.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given {@link Playlist} to the given filename.
	 * 
	 * @param playlist the {@link Playlist} to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist, or a null or empty filename, nothing is written and the request is
		// reported as ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the loading one, so a cancel or onDestroy during the save
			// finds this one; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Radio249441_PlaylistManager.
							getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							Radio249441_PlaylistManager.EXTRA_FILENAME, 
							filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	

	/**
	 * Sets the playlist status and saves it in the shared prefs.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs =
				getSharedPreferences(PREF_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit returns only after the write completes, so the stored status is in place
				// before the broadcast that usually follows.
				editor.commit();
			}
		}
	}

	/**
	 * Creates and sends an error broadcast.
	 * 
	 * @param filename the file involved, or null
	 * @param playlistId the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio249441_PlaylistManager.
				getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the status first to report the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//
	// public/package
	//

	public static String getActionPrefix() {
		return "id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.";
	}
	
	/**
	 * Sets a new, current playlist.
	 * 
	 * @param newPlaylist the new loaded or expanded playlist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences(
						PREF_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
		// With no stored key the result is UNKNOWN; a stored name must match a PlaylistStatus
		// constant, since valueOf throws IllegalArgumentException otherwise.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusName = prefs.getString(PREF_KEY_STATUS,
								PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		} 
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) 
				== PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	//
	// lifecycle overrides
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every outcome is reported through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, a running builder is cancelled whatever the status is.
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time; cancel intents also reach here
		// after onStartCommand but do nothing.
		Playlist playlist = null;
		if (intent != null) {
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load /////////////////////////////////////////////////////////////
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24L * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					 playlist = loadPlaylist(filename, maxAgeMillisecs);					
					// Cancellation wins over any result: a cancel that arrived during the load
					// discards even a loaded playlist and reports CANCELLED_LOADING.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(Radio249441_PlaylistManager.
								getActionPrefix() + 
								"broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(Radio249441_PlaylistManager.
								getActionPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries what loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename fails here without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand ///////////////////////////////////////////////////////////
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from the last load or expand; with none, it
				// fails with ERROR_EXPANDING and an error broadcast that holds neither filename
				// nor id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Missing ids default to 0; each id must name a string-array resource, since
					// getStringArray throws Resources.NotFoundException otherwise.
					filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// EXPAND //////////////////////////////////////////////////////////
					if (cancelled) {
						// A cancel that came before building skips the resource reads entirely.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(
									playlistToExpand.id, playlistToExpand.title);
							if (builder != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								// The expanded playlist keeps the loaded one's id, title, audio folder,
								// source, owner class and description. Only the tracks come from the
								// resource arrays.
								builder.key = playlistToExpand.audioFolder;
								builder.source = playlistToExpand.source;
								builder.ownerClassName = playlistToExpand.ownerClassName;
								builder.description = playlistToExpand.description;
								playlist = builder.
										addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// CHECK CANCELLED/ERROR ///////////////////////////////////////////
					if (builder != null && builder.isCancelled()) {
						// A cancel from onStartCommand during the build is caught here and the
						// built playlist is dropped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the expanded playlist, and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction(Radio249441_PlaylistManager.
								getActionPrefix() + 
								"broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As in the load branch, replaced before sending so receivers read the
						// expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						
					} else {
						// Reached when resources were unavailable or building gave no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// SAVE ////////////////////////////////////////////////////////////
					if (saveAfterExpanding) {
						// Only a successful expand gets here, since every other branch returns
						// first.
						savePlaylist(playlist, filename);	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				//
				// Save
				//
				setStatus(PlaylistStatus.SAVING);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the running loader or builder while the worker is still busy.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation except
				// for a loader that is saving.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
