/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds tracks from four string-array resources onto the current playlist and may
 * then save the result. SAVE writes the current playlist to a file. The static currentPlaylist
 * passes playlists between these steps and to callers; the loaded and expanded broadcasts or
 * setCurrentPlaylist set it. Each step records progress through setStatus, and CANCEL is handled
 * in onStartCommand on the main thread, so it can flag a loader or builder that is already in use.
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

/**
 * This service loads, expands and saves playlists in a background thread.
 */
public class Audio461010_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single intent and service instance within the process; EXPAND and
     * SAVE read it, and broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true, by CANCEL, so later LOAD and EXPAND intents handled by this instance
	 * report cancellation; SAVE does not check it.
	 */
	volatile private boolean cancelled;
	/**
	 * Last status set; it is sent as the STATUS extra of error and not-loaded broadcasts.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio461010_PlaylistManager() {
        super("Audio461010_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day default
     * that onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio461010_PlaylistManager.getActionPrefix()+"action.LOAD", 
				null, context, Audio461010_PlaylistManager.class);
		intent.putExtra(
				"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", 
				filename);
		intent.putExtra(
				"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L); // no limit
		
		return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale or the load
     * was cancelled; every case but cancellation sets its own status. On success it also tells
     * AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
	    	// Load the playlist file and convert it to a Playlist object.
			try {
				// now is taken before load, so the time spent reading doesn't count toward the
				// age.
				final long now = System.currentTimeMillis(); 

				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long difference = now - loader.timestamp; 
					
					// A timestamp in the future counts as stale too. Example: maxAge 86400000 and
					// a timestamp two days old give a difference of 172800000, so the result is
					// STALE and null.
					if (maxAge > 0 && (difference < 0 || difference > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
    
	static public String getActionPrefix() {
		return "id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio461010_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio461010_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Lets any component with a context read the status that setStatus stored; with no stored
	 * value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			"id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager", 
    			MODE_PRIVATE);
    	
    	if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    	
    	return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio461010_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio461010_PlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio461010_PlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	* @see android.app.IntentService#onCreate()
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here, before any intent reaches onHandleIntent, because every broadcast method
		// uses it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish.
        if (this.status != PlaylistStatus.SAVING
        		&& this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			// A pending or running load is flagged by setting its state directly, the same way
			// CANCEL does in onStartCommand.
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
			
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/*  
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// Load playlist file and convert to Playlist object
        if ((Audio461010_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action))  {
            // LOADING is stored before the filename is checked, so status readers see the work
            // start at once.
            setStatus(PlaylistStatus.LOADING);
        	
        	String filename = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
        	// Defaults to one day when the extra is absent; intents from createLoadIntent carry 0,
        	// meaning no limit.
        	long maxAge = intent.getLongExtra(
        		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
        	
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		this.broadcastError(filename, null);
        		return;
        	}
        	
    		final Playlist playlist = this.loadPlaylist(filename, maxAge);
    		
    		// Cancellation is checked after the load returns, so a playlist loaded in the meantime
    		// is dropped and not made current.
    		if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
    			(this.expander != null && this.expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			this.broadcastError(filename, null);
    			return;
    		}
    		
    		// Broadcast result of loading.
    		if (playlist != null) {
    			this.broadcastLoaded(filename, playlist);
    		}
    		else {
    			// The stored status, such as NOT_FOUND, STALE or ERROR_LOADING, goes out with this
    			// broadcast as the reason.
    			this.broadcastNotLoaded(filename);
    		}
        }
        
        // Expand array resources to playlist items, optionally saving them afterwards
        else if ((Audio461010_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action))  {
            setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expansion builds on whatever playlist a previous load, expand or setCurrentPlaylist
        	// left current.
        	final Playlist playlist = Audio461010_PlaylistManager.currentPlaylist;
        	
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
        		return;
        	}
        	
        	// Captured before building, so later error broadcasts can name the playlist.
        	final String playlistId = playlist.id;
        	
        	// Order matters: indexes 0 to 3 feed files, titles, descriptions and track types
        	// below, and a missing extra gives 0.
        	int resIds[] = new int[] {
            	intent.getIntExtra(
            		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", 0),
            	intent.getIntExtra(
            		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", 0),
            	intent.getIntExtra(
            		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
            	intent.getIntExtra(
            		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0)
        	};
        	
        	String filename = intent.getStringExtra(
        		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
        	// Saving happens only when the extra asks for it. An empty filename turns saving off,
        	// and a null one is left for savePlaylist to reject with ERROR_SAVING.
        	final boolean saveAfterExpanding =
        		!"".equals(filename)
        		&& intent.getBooleanExtra(
            		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        	Resources resources;
        	Playlist expanded = null;
        	
        	if (this.cancelled) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, playlist.id);
        		return;
        	}
        	else if ((resources = this.getResources()) != null) {
				// Stored in the field before addTracks and build run, so a CANCEL can reach it; it
				// starts from the current playlist's id and title and copies its folder, owner,
				// source and description.
				this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	        	
				if (this.expander != null) {
		        	String files[] = resources.getStringArray(resIds[0]);
		        	String titles[] = resources.getStringArray(resIds[1]);
		        	String descriptions[] = resources.getStringArray(resIds[2]);
		        	String trackTypes[] = resources.getStringArray(resIds[3]);
		        	
		    		this.expander.key = playlist.audioFolder;
		    		this.expander.ownerClassName = playlist.ownerClassName;
		    		this.expander.source = playlist.source;
		    		this.expander.description = playlist.description;
		
		    		expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
        	}

    		// Catches a CANCEL that arrived while the builder was in use.
    		if (this.expander != null && this.expander.isCancelled()) {
    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			this.broadcastError(null, playlistId);
    			return;
    		}

        	if (expanded != null) {
        		this.setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is told first; broadcastExpanded then makes the result current and
        		// notifies listeners before any save starts.
        		AudioService.onPlaylistExpanded(expanded);
        		
        		this.broadcastExpanded(expanded);
        		
        		if (saveAfterExpanding) {
                	this.savePlaylist(expanded, filename);
            	}
        	}        	
        	else {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, playlistId);
        	}
        }
        
        // Save Playlist object to storage
        else if ((Audio461010_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action))  {
            setStatus(PlaylistStatus.SAVING);
            
        	// SAVE writes whatever playlist is current when the intent is handled; the intent
        	// carries only the filename.
        	final Playlist playlist = Audio461010_PlaylistManager.currentPlaylist;
        	final String filename = intent.getStringExtra(
        		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
        	
        	this.savePlaylist(playlist, filename);
        }
        
        else if ((Audio461010_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action))  {
			// Don't do anything. This action is handled in onStartCommand, below
        }        
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for every start, before IntentService queues the
		// intent, so a CANCEL takes effect while earlier intents are still being handled on the
		// worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((Audio461010_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action))  {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (this.expander != null) this.expander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the given Playlist object to storage in the file specified.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one that holds the playlist; onDestroy does not
			// cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
		
					intent.setAction(
							Audio461010_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", 
							filename);
					
					this.broadcaster.sendBroadcast(intent);
					
					return; // success
				} catch (IOException e) {	
					e.printStackTrace();
				}
			}
		}
		
		// Reached on rejected input or on an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Sets a status code to be retrieved by other components.
	 * @param status Status code.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	// Persisted under the same preferences name and key that readStatus reads.
    	SharedPreferences prefs = this.getSharedPreferences(
    			"id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager", 
    			MODE_PRIVATE);
    	
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
	    	}
    	}
	}
	
	/**
	 * Makes the loaded playlist current and broadcasts that it was loaded.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
    
		intent.setAction(
    		Audio461010_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// Made current before sending, so receivers that call getCurrentPlaylist get this
    	// playlist.
    	Audio461010_PlaylistManager.currentPlaylist = playlist;
    	
    	intent.putExtra(
    		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra(
    		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", 
    		playlist.id);
    
    	this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the playlist file could not be loaded.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
    
		intent.setAction(
    		Audio461010_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(
    		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", this.status.name());
    	intent.putExtra(
    		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
    
    	this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Makes the expanded playlist current and broadcasts that it was expanded.
	 */
	private void broadcastExpanded(Playlist expanded) {
		Intent intent = new Intent();
    
		intent.setAction(
    		Audio461010_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	Audio461010_PlaylistManager.currentPlaylist = expanded;
    	
    	intent.putExtra(
    		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", 
    		expanded.id);
    
    	this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error along with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    
		intent.setAction(
    		Audio461010_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// One ERROR action covers load, expand and save failures, and receivers tell them apart by
    	// this status.
    	intent.putExtra(
    		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", this.status.name());

    	// Each id extra is added only when known: load and save errors pass a filename, and expand
    	// errors pass a playlist id.
    	if (filename != null) {
        	intent.putExtra(
        		"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
    	}
    	
    	if (playlistId != null) {
    		intent.putExtra(
    			"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", 
    			playlistId);
    	}
    
    	this.broadcaster.sendBroadcast(intent);
	}
}
