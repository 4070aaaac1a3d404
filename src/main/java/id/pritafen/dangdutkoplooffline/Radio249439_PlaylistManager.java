/*
 * Runs playlist work on the IntentService worker thread, where LOAD, EXPAND and SAVE intents are
 * handled one at a time by onHandleIntent, while CANCEL is acted on at once in onStartCommand on
 * the main thread. Each step records a PlaylistStatus both in the status field and in private
 * shared preferences, so the static readStatus helpers can report progress without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist lives in a static field shared with the rest of the
 * app, and EXPAND works from whatever that field holds, so it needs an earlier successful LOAD or
 * a setCurrentPlaylist call.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.dangdutkoplooffline.Playlist.PlaylistBuilder;
import id.pritafen.dangdutkoplooffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249439_PlaylistManager extends IntentService
{
	public Radio249439_PlaylistManager()
	{
		super("Radio249439_PlaylistManager");
		
	}

	/**
	 * Set by a CANCEL intent and never cleared in this class; the fields below are volatile
	 * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
	 * it stays null until a LOAD succeeds or setCurrentPlaylist supplies one.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix()
	{
		return "id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted value instead of the field, so it works from any context; it gives
	 * UNKNOWN when nothing is stored, and a stored name matching no constant would make valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		SharedPreferences preferences= cw.getSharedPreferences("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences!=null)
		{
			if(preferences.contains("STATUS"))
			{
				status= PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * SAVING and EXPANDING count as busy here, while LOADING does not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status= readStatus(cw);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status= readStatus(cw);
		return (status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status= readStatus(cw);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	
	/**
	 * The max-age extra of 0 turns off the freshness check in loadPlaylist, so a load started
	 * through this intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent= new Intent("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.LOAD", null, context, Radio249439_PlaylistManager.class);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist= playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		mLocalBroadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving (status SAVING) is left alone; only a pending or running load is
		// marked CANCELLED.
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
			loader.state= PlaylistLoader.LoadState.CANCELLED;
		
		if(expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null)
		{
			String action= intent.getAction();
			
			// CANCEL is handled here because onHandleIntent takes intents one at a time, so a
			// queued CANCEL would only be seen after the current load or expand had finished.
			if("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled= true;
				if(loader!=null)
					loader.state= PlaylistLoader.LoadState.CANCELLED;
				
				if(expander!=null)
					expander.cancel();

				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent==null)
			return;
		
		String action= intent.getAction();

		//load and parse a playlist file.
		//Status changes to LOADING. Broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		if("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename= intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
			// The one-day default (86400000 ms) applies only when the extra is absent;
			// createLoadIntent sends 0.
			long maxAgeMillisecs= intent.getLongExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist= null;
			// A null or empty filename skips loading and is reported as ERROR_LOADING.
			if(filename!=null && !"".equals(filename))
			{
				playlist= loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist produced just before a
				// cancel is dropped and CANCELLED_LOADING replaces whatever status loadPlaylist
				// set.
				if(cancelled 	|| 
					(loader!=null && loader.isCancelled()) || 
					(expander!=null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if(playlist!=null)
				{
					Intent bIntent= new Intent();
					bIntent.setAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist sees the new one.
					setCurrentPlaylist(playlist);
					bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
					bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					mLocalBroadcastManager.sendBroadcast(bIntent);
				}
				else
				{
					// This is reached for STALE, NOT_FOUND and ERROR_LOADING.
					// The STATUS extra tells receivers which case applied.
					Intent bIntent= new Intent();
					bIntent.setAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", status.name());
					bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
					
					mLocalBroadcastManager.sendBroadcast(bIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		//expands the current playlist with the tracks from the string array resources given in the intent.
		//Status changes to EXPANDING. Broadcasts PLAYLIST_EXPANDED or ERROR.
		else if("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist toBeExpanded= getCurrentPlaylist();
			String playlistId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			boolean saveAfterExpanding= false;
			
			if(toBeExpanded!=null)
			{
				playlistId= toBeExpanded.id;
				// A missing resource extra gives id 0, which getStringArray cannot resolve, so all
				// four array ids must be supplied.
				filesResId=	 intent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId= intent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId= intent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId= intent.getIntExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename= intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test; savePlaylist then turns it away
				// and reports ERROR_SAVING.
				saveAfterExpanding= (!"".equals(filename) && intent.getBooleanExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			
			// Checked before building, so a CANCEL that arrived while earlier intents ran stops
			// the expand before any resources are read.
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toBeExpanded.id);
				return;
			}
			
			else if(toBeExpanded!=null)
			{
				 Resources resources=  getResources();
				
				if(resources!=null)
				{
					// Stored in the field so a CANCEL or onDestroy on the main thread can cancel
					// addTracks or build while they run; the builder is seeded with the current
					// playlist's id and metadata.
					expander= new PlaylistBuilder(toBeExpanded.id, toBeExpanded.title);
					if(expander!=null)
					{
						String[] files= resources.getStringArray(filesResId);
						String[] titles= resources.getStringArray(titlesResId);
						String[] descriptions= resources.getStringArray(descriptionsResId);
						String[] trackTypes= resources.getStringArray(trackTypesResId);

						expander.title = toBeExpanded.title;
						expander.description = toBeExpanded.description;
						expander.key = toBeExpanded.audioFolder;
						expander.ownerClassName = toBeExpanded.ownerClassName;
						expander.source = toBeExpanded.source;

						playlist= expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during addTracks or build outweighs a playlist that was built anyway.
			if((expander!=null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if(playlist!=null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, though
				// currentPlaylist is replaced only below.
				AudioService.onPlaylistExpanded(playlist);
				Intent bIntent= new Intent();
				bIntent.setAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				
				mLocalBroadcastManager.sendBroadcast(bIntent);
				//save the expanded playlist if requested
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		//saves the current playlist to the given filename
		else if("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist= getCurrentPlaylist();
			String filename= intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		
		//cancelling is handled in onStartCommand
		else if("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.CANCEL".equals(action))
		{

		}
	}
	
	
	/**
	 * Returns a playlist only when the file loaded and is young enough; every other outcome
	 * returns null and leaves the reason in status. Example: with maxAgeMillisecs 86400000 and a
	 * timestamp 90000000 ms before now, age is 90000000, which exceeds the limit, so status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist= null;
		// Kept in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		loader= new PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// Taken before load so the age is measured from when loading began.
				long now= System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null.
				if(loader.isCancelled() || loader.hasFailed())
				{
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age= now - loader.timestamp;
					
					// A negative age, a timestamp later than now, counts as stale unless the check
					// is turned off with a limit of zero or less.
					if(maxAgeMillisecs<=0 || (age>=0 && age<=maxAgeMillisecs))
					{
						// AudioService receives the playlist here, before onHandleIntent checks
						// for a cancel that may then discard it.
						playlist= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);					
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	/**
	 * Any path that does not reach the return after the SAVED broadcast falls through to
	 * ERROR_SAVING, including a null playlist, a null or empty filename and an IOException from
	 * save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist!=null && filename!=null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Because status is already SAVING, onDestroy leaves this loader alone, but a CANCEL
			// intent still sets its state to CANCELLED.
			loader= new PlaylistLoader(playlist);
			if(loader!=null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bIntent= new Intent();
					bIntent.setAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
					
					mLocalBroadcastManager.sendBroadcast(bIntent);

					return;
				}
				catch(IOException ie)
				{
					ie.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is written first so broadcasts built on this thread carry the new name; commit
	 * writes the preference synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status= value;
		SharedPreferences preferences= getSharedPreferences("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences!=null)
		{
			SharedPreferences.Editor editor= preferences.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is read when the broadcast is built, so callers set the failing status
	 * first; a null filename or playlist id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bIntent= new Intent();
		bIntent.setAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS", status.name());
		
		if(filename!=null)
			bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", filename);
		
		if(playlistId!=null)
			bIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		mLocalBroadcastManager.sendBroadcast(bIntent);
	}
}
