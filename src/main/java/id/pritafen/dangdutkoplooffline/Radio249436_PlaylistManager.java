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
 *	The PlaylistManager (Radio249436) handles loading, expanding, and saving playlists.
 */
public class Radio249436_PlaylistManager extends IntentService {

	/**
	 * This namespace names the shared preferences file that holds STATUS and starts every action
	 * and broadcast name, so changing it loses the stored status and breaks existing senders and
	 * receivers.
	 */
	public static final String PACKAGE_NAMESPACE = "id.pritafen.dangdutkoplooffline.Radio249436";
	public static final String ACTION_PREFIX = PACKAGE_NAMESPACE + ".PlaylistManager.action.";
	static final String BROADCAST_PREFIX = PACKAGE_NAMESPACE + ".PlaylistManager.broadcast.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread. It is only ever set to true, so every later intent this instance handles also sees
	 * it as cancelled.
	 */
	volatile private boolean cancelled;
	protected volatile Playlist.PlaylistLoader loader;	//	The loader of the playlist currently being loaded or saved
	protected volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist = null;	//	The main current playlist - available for other objects to freely access
	
	public Radio249436_PlaylistManager() {
		super("Radio249436_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio249436_PlaylistManager.ACTION_LOAD, null, context, Radio249436_PlaylistManager.class);
		loadIntent.putExtra(Radio249436_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Radio249436_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// A max age of 0 disables the staleness check
		return loadIntent;
	}

		
	/**
	 * Returns null when the load is cancelled or fails, when the data is stale, or when the file
	 * is missing or unreadable. On cancel the status stays LOADING, as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load. For example, now 1,000,000 and timestamp 900,000 give an age of 100,000
				// ms, which passes a max age of 86,400,000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {		//	If the load was cancelled or there was some other error (but not if the file was not found))...
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;				//	...(return null)
				}
				//	At this point we know the playlist data was loaded ok, pending staleness test
				long age = now - loader.timestamp;		//	Age of the loaded data
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {	//	A negative age (timestamp in the future) also counts as stale
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				//	At this point we know the playlist data was not older than the specified max age
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent replaces currentPlaylist and sends
				// the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				//	A missing file is reported as NOT_FOUND rather than as a loading error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}

	/** Returns the status of the most recent playlist manager task */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus. The status outlives the service, so a
		// restarted activity can still read it.
		SharedPreferences prefs = context.getSharedPreferences(Radio249436_PlaylistManager.PACKAGE_NAMESPACE + ".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			// valueOf throws IllegalArgumentException for a name not in PlaylistStatus, so
			// renaming a constant breaks a status already stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PACKAGE_NAMESPACE + ".PlaylistManager.";
	}
	
	/** Replaces the current playlist with a new one. */
	static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success sends a
	 * saved broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);	        					
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);	        			
			// The save loader goes into the shared field, so ACTION_CANCEL can mark it cancelled.
			// onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);	        					
				Intent serviceComplete = new Intent();
				serviceComplete.setAction(BROADCAST_PLAYLIST_SAVED);
				serviceComplete.addCategory(Intent.CATEGORY_DEFAULT);
				serviceComplete.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(serviceComplete);	        							
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);	        					
				broadcastError(filename, null);
			}		
		}		        						
	}
	
	/** Sets the current playlist manager status and stores it in the shared preferences */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAMESPACE + ".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent serviceComplete = new Intent();
		serviceComplete.setAction(BROADCAST_ERROR);
		serviceComplete.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller has just set, so receivers get the reason for the error.
		serviceComplete.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) serviceComplete.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) serviceComplete.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(serviceComplete);	        							
	}
	
	/** Returns the current playlist.
	 *	@return	the Playlist object, if already loaded, or null, if not yet loaded.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/** When an activity (re)starts, it can check if still loading/expanding/saving to reset progress indicators etc 
	*	@return true if the PlaylistManager is currently expanding
	*/
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
		
	}

	/** When an activity (re)starts, it can check if still loading/expanding/saving to reset progress indicators etc 
	*	@return true if the PlaylistManager is currently loading or expanding
	*/
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}
	

	/** When an activity (re)starts, it can check if still loading/expanding/saving to reset progress indicators etc 
	*	@return true if the PlaylistManager is currently saving or expanding
	*/
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cut short when the service is destroyed. The expander is
		// cancelled either way.
		if ( status !=  PlaylistStatus.SAVING) {	//	If not now saving...
			//	Cancel loader if running
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				// The loader is cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		//	Cancel expander if running
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
            // IntentService handles one intent at a time on a worker thread, so load, expand and
            // save requests run one after another.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

				//	Load value, default value if extra omitted
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent passes 0 to turn the check off.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);	        					
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The expander field survives from earlier intents, so an expansion cancelled
					// earlier also makes this load count as cancelled.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);        						
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							Intent loadCompleteIntent = new Intent();
							loadCompleteIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load. A failed or
							// stale load keeps the previous playlist.
							currentPlaylist = playlist;
							loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
							loadCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadCompleteIntent);
						} else {
	        				//	If failed to load playlist, send not loaded broadcast...
	        				Intent loadFailedIntent = new Intent();
	        				loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        				loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Holds whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
	        				loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
	        				loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
	        				broadcaster.sendBroadcast(loadFailedIntent);	        							
						}
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always works on the static current playlist, never on a playlist taken
            	// from the intent.
            	Playlist playlist = currentPlaylist;
				String playlistId = null;
            	if(playlist != null) {
            		playlistId = playlist.id;
	            	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	            	// All four resource ids must be supplied. Each defaults to 0, which
	            	// getStringArray does not accept as a resource id.
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test. savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist expandedPlaylist = null;
	            	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	} else if(playlist != null) {
            			Resources res = this.getResources();
            			if(res != null) {
            		        // The new builder keeps the source playlist's id and title.
            		        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            		        if(expander != null) {
                				String[] fileArray = res.getStringArray(filesResId);
                				String[] titleArray = res.getStringArray(titlesResId);
                				String[] descriptionArray = res.getStringArray(descriptionsResId);
                				String[] trackTypeArray = res.getStringArray(trackTypesResId);
                				//	Carry the source playlist's metadata over to the builder
                				expander.key = playlist.audioFolder;
                				expander.ownerClassName = playlist.ownerClassName;
                				expander.source = playlist.source;
                				expander.description = playlist.description;
                				expandedPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
            		        }
            			}
	            	}
            		// A cancel takes precedence even when a built playlist exists.
            		if(expander != null && expander.isCancelled()) {
						//	If expansion cancelled, send error broadcast...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
            			if(expandedPlaylist != null) {
            				setStatus(PlaylistStatus.EXPANDED);
            				// The service is passed the expanded playlist, and
            				// is told before currentPlaylist is replaced.
            				AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent expandCompleteIntent = new Intent();
							expandCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandCompleteIntent);
	            			if(saveAfterExpanding) {
	            				// Saving comes after the expanded broadcast and overwrites
	            				// EXPANDED with SAVING, then SAVED or ERROR_SAVING.
	            				savePlaylist(expandedPlaylist, filename);
	            			}
            			} else {
            				//	If expansion fails...
            				setStatus(PlaylistStatus.ERROR_EXPANDING);
            				broadcastError(null, playlistId);
            			}
            		}
            	} else {
    				//	If expansion fails because currentPlaylist is null/uninitialised
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {	
            	setStatus(PlaylistStatus.SAVING);
        		// savePlaylist replaces SAVING with ERROR_SAVING when no playlist is loaded or the
        		// filename is missing.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	//	Cancelling is handled in onStartCommand
            	
            }
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running task has finished.
			if ( ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The super call still queues every intent, including CANCEL, which then reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent,  flags, startId);
	}

}
