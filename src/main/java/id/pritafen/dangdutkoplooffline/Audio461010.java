/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through AudioService, which is bound in onStart and unbound
 * in onStop. The playlist is built at once from resource arrays, or, when Playlist.isExpandable
 * says so, loaded or expanded by Audio461010_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver and replace the playlist field. AudioServiceReceiver turns the service's
 * state, position, now-playing and error broadcasts into control updates, but only while the
 * service is on this activity's playlist. Shuffle and repeat choices are stored in a private
 * preferences file and copied onto both the local and the service playlist. A per-row context menu
 * leads to ringtone, notification or alarm setup after permission steps, to sharing, and to a
 * track-info dialog filled by background metadata tasks.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the PlaylistAdapter row-click and context-menu callbacks so taps and long presses on
 * rows come back here, and View.OnClickListener for the control buttons registered in onCreate.
 */
public class Audio461010 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Returned by getActivityTypeForAnalytics and lowercased into the event name by
	 * analyticsEventName, so "Audio" becomes "audio_event".
	 */
	private static final String ANALYTICS_CATEGORY = "Audio";

	/**
	 * When the cache service connects it switches to this file first, and the per-activity file
	 * below is then merged into it and deleted.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_FILENAME = "Audio461010_cache.dat";

	/**
	 * File name the playlist manager uses to load, save and expand this playlist, and the one
	 * named in the load PendingIntent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio461010_playlist.json";

	/**
	 * Keys inside the PLAYER_PREFS_NAME file; values are enum constant names read back with
	 * valueOf, which throws IllegalArgumentException for a name that no longer exists.
	 */
	private static final String PLAYLIST_ORDER_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Stored in getPreferences, the activity's own default file, not in PLAYER_PREFS_NAME; holds
	 * the first fully visible row so refreshList can scroll back to it.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_PREFS_NAME = "id.pritafen.dangdutkoplooffline.AudioActivity";
	/**
	 * Key given to every PlaylistBuilder here, and the asset folder onPrepareDialog falls back to
	 * while no playlist has been loaded.
	 */
	private static final String CACHE_KEY = "Audio461010/playlist_888270_677140_461010";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate so the status text,
	 * refresh state, track-info dialog and pending permission request survive recreation.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PENDING_REQUEST_TYPE_KEY = "PendingRequestType";
	private static final String PENDING_REQUEST_TRACK_KEY = "PendingRequestTrack";

	/**
	 * Initial value of the four flags that decide which entries onCreateItemContextMenu adds.
	 */
	private static final boolean ENABLED_BY_DEFAULT = true;
	private static final String DEFAULT_INTENT_MIME_TYPE = "text/plain";
	private static final int REQUEST_MODIFY_SETTINGS = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the max age of a saved playlist when loading
	 * it in onCreate and onRestart.
	 */
	private static final long REFRESH_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day

	/**
	 * Intent extras read in onCreate: a track index to start playing, and whether the launch came
	 * from a notification, which suppresses the plain auto-start.
	 */
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";

	/**
	 * Returned by getHandleCustomWindowColor.
	 */
	private static final boolean APPLICATION_HANDLES_COLOR_CHANGES = false;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; the
	 * second is the progress dialog shown while track metadata is fetched.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;

	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	private static boolean retainedFlag = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Filled in onCreate from DisplayUtils and used only to name the station in share text when no
	 * track can be described.
	 */
	int stationId = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle. Other code compares it with the no_track
	 * string to decide whether a title may be overwritten or blanked, and it is saved in the
	 * instance state.
	 */
	private String statusText;

	/**
	 * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
	 * actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Request type 1, 2 or 3 (ringtone, notification, alarm) and track index held across the
	 * asynchronous settings and storage permission steps; -1 means nothing is pending. The type
	 * also serves as the permission request code so onRequestPermissionsResult can map it back.
	 */
	private int pendingRequestType = -1;

	private int pendingRequestTrack = -1;

	/**
	 * Records the request, then either asks for storage permission, with a rationale dialog first
	 * when the platform says one is due, or, when permission is already granted, applies the sound
	 * at once and clears the pending pair. For example type 2 and track 5 with permission granted
	 * call setAsRingtoneOrSound(5, TYPE_NOTIFICATION).
	 */
	private void requestStorageAndSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the parameter because this
										// runs later from the dialog; the field still holds
										// requestType unless a cancel cleared it.
										ActivityCompat.requestPermissions(Audio461010.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending pair so
										// onRequestPermissionsResult or onActivityResult cannot
										// apply a stale request later.
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				// The request code equals requestType, so the result arrives in
				// onRequestPermissionsResult under case 1, 2 or 3.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// A type outside 1..3 applies nothing but still clears the pending pair below.
			switch (requestType) {
				case 1:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Null until built in onCreate or delivered by the playlist manager; may be swapped for the
	 * service's instance in onServiceConnected so both share one current index and player state.
	 */
	private Playlist playlist;
	private CacheStatusListener playlistLoader;

	/**
	 * Reassigned from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Kept until applyThemeColors replaces them; the control icons and time labels use
	 * primaryColor, the inactive shuffle and repeat indicators secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private AudioService audioService;

	/**
	 * serviceBound is set in onServiceConnected and cleared on disconnect or onStop;
	 * serviceBindRequested stops onStart and playTrackAt from binding twice while a bind callback
	 * is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Created with the activity on the main thread, so metadata callbacks post dialog changes
	 * through it onto the main thread's queue.
	 */
	private final Handler handler = new Handler();
	private boolean ringtoneEnabled = ENABLED_BY_DEFAULT;
	private boolean notificationEnabled = ENABLED_BY_DEFAULT;
	private boolean alarmEnabled = ENABLED_BY_DEFAULT;
	private boolean shareEnabled = ENABLED_BY_DEFAULT;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareInOptionsMenu = true;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent, -1 when none; consumed once by refreshList or
	 * onServiceConnected, whichever finds both a playlist and a service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * playlistExpandable selects the manager-driven path in onCreate, onRestart and onStop.
	 * autoPlayOnStart is true only on a fresh launch not from a notification and is cleared after
	 * the first auto-play decision.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;

	/**
	 * Set when the platform asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only while needRefresh keeps the refresh entry in the menu.
	 * refreshAnimating remembers that a spinner is due before the menu exists, so
	 * onCreateOptionsMenu can show it late.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefresh;

	/**
	 * Track-info dialog content, kept in fields and in the saved bundle so the dialog can be
	 * rebuilt with the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null in a restored bundle means a fetch was cut
	 * off by recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so a cancelled progress dialog or onDestroy can cancel it.
	 */
	BackgroundLoadTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup failed; written from the task's error
	 * callback, hence volatile. isNewHtml refuses a repeat lookup for it.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Registered in onStart and unregistered in onStop, so manager results that arrive while
	 * stopped are missed; onRestart makes up for this by reading the manager's saved status and
	 * loading or expanding again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean moveService = false;
			// moveService is computed before playlist is replaced below, so it is measured against
			// the previous object. It is true when the connected service has no playlist or is on
			// the old one. Only then is the service moved to the loaded playlist. Without a
			// connected service it stays false. Repeat and order are read from preferences and
			// override whatever the loaded file held.
			if ("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					moveService = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();

				// A null current playlist leaves everything as it was for this broadcast.
				Playlist updatedPlaylist = Audio461010_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					// The service hand-over runs before the adapter refresh so the current index
					// carried over from the service is what the rows show.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded branch saves here; expansion asks the manager to save by
					// itself through SAVE_AFTER_EXPANDING in expandPlaylist.
					savePlaylist();

					if (moveService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Controls are rebuilt before the paused check so the blinker starts on the
					// fresh time view.
					refreshControls();

					if (audioService != null && isServiceOnPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (textBlinker != null) {
							textBlinker.start();
						}
					}
				}
			} else if ("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded branch, minus the save and the control refresh.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					moveService = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();

				Playlist updatedPlaylist = Audio461010_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (moveService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs whether or not the manager returned a playlist, so the spinner never
				// outlives the expansion.
				hideRefreshProgress();
			} else if ("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						// Only a failed expansion ends the spinner; load and save errors change
						// nothing on screen.
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored while the service plays some other playlist, so that playback
	 * cannot move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServiceOnPlaylist()) {
				return;
			}
			if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
				intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the pause button before audio starts and rewinds the bar and
					// time text to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A no_track message stays on screen; any other title is blanked once
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing rebuilds the controls so duration, max and the progress updater
					// match the new track.
					case Playing: {
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused makes the current time blink until stopBlinking runs.
					case Paused: {
						updatePlayPauseButtons(false);
						if (textBlinker != null) {
							textBlinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws all rows so per-row playback state follows the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service's position extra is fed to both the bar and TimeFormat, so it
					// uses the same units as getPosition.
					int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// while the service is stopped and the title shows something other than no_track,
				// matching the Stopped case above.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title.
				String errorMessage = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Receives the service object through the binder's serviceRef and settles which playlist
	 * instance both sides use before any auto-play decision.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			refreshControls();

			if (audioService != null && isServiceOnPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (textBlinker != null) {
					textBlinker.start();
				}
			}

			// A service with no playlist, or an empty one, receives this one with auto-resume off.
			// A service whose playlist matches keeps its instance, and the activity and adapter
			// adopt that instance. A service on some other playlist is left alone here.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A track named by the launching intent takes precedence over the plain
				// auto-start. autoPlayOnStart is cleared in both cases, so playback starts at most
				// once per launch. As in refreshList, neither interrupts a track that is playing.
				if (!audioService.isStopped() && !(audioService.isPaused() && !playlist.matches(servicePlaylist))) {
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}

			// Indicators are read from preferences after any playlist swap, so they show the
			// stored modes either way.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioService keeps its last value; only the flag drops, which lets playTrackAt bind
			// again.
			serviceBound = false;
		}
	};

	/**
	 * The cache service is told to use the shared cache file before the per-activity file is
	 * merged into it and deleted.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchTo(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Dropping the loader reference along with the flag.
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each Blinker tick flips currentTimeView between visible and invisible; blinkVisible holds
	 * the state for the next tick. stopBlinking stops the ticks and forces the view visible.
	 */
	private boolean blinkVisible = false;
	private Blinker textBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds share text of the form "title (artist, album, year)", skipping missing parts. For
	 * example, title "T", no artist, album "B" and year "Y" give "T (B, Y)". Remote items get a
	 * space and their URI appended. An item without a title contributes only its URI. A null item
	 * contributes nothing. The result is wrapped in the listening_to string, or empty with nothing to name.
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder builder = new StringBuilder("");
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one of artist, album or year is present; a
				// bare title stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				builder.append(title);

				if (item.isRemote()) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(item.uri);
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					builder.append(item.uri);
				}
			}
		}

		// Callers test the empty result to fall back to the station name.
		String listeningTo = builder.length() > 0 ? getString(R.string.listening_to, builder.toString()) : "";
		return listeningTo;
	}

	/**
	 * Reads the service position once and reposts itself one second later while the service
	 * reports playing, so updates end by themselves on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormat.format(position);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Fills the info-dialog fields for a live stream item. Stream info that is present and not the
	 * ShoutcastInfo.empty() instance (compared by reference) adds the current song under the item
	 * title after a blank line and a five-line listener and bitrate block. For example title
	 * "Radio" and song "Hit" give "Radio", two line breaks, "Hit". Artist, album and year are
	 * blanked since a stream supplies none.
	 */
	private void prepareTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			String title = item.title;

			this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? title + newLine + newLine + shoutcastInfo.getSongTitle() : title;
			this.trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called from the live metadata task's callback. Clears the task references at once, then
	 * posts the dialog swap to the handler so removeDialog and showDialog run on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					prepareTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads the stored order name, with SEQUENTIAL as the default for a missing key. The playlist,
	 * then the service, then SEQUENTIAL serve as fallbacks only when no preferences object is
	 * returned.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PLAYLIST_ORDER_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistOrder.valueOf(name);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.order;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getPlaylistOrder();
				} else {
					shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Puts the order on the local playlist, shuffling it when SHUFFLE is chosen, then on the
	 * service playlist. The service playlist is reshuffled only when hasSameOrder reports it
	 * differs from the local one, so a shared order is not shuffled twice. The choice is committed
	 * synchronously to preferences and an optional toast confirms it.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						needShuffle = false;
					}
				}

				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(order);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PLAYLIST_ORDER_KEY, order.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode for the repeat key, with OFF as the default and the final
	 * fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, commits the
	 * name to preferences and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(REPEAT_MODE_KEY, repeatMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Holds the shuffle and repeat choices; the list position and player state go to
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1 from the layout
	 * manager), plus the playlist's player state name and current index. Called from onPause and
	 * before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topVisibleItem == -1) {
				topVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt(LIST_INDEX_KEY, topVisibleItem);
					if (playlist != null) {
						prefsEdit.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						prefsEdit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is connected, a playlist exists and the service's playlist matches
	 * it; this gate decides whether controls and broadcasts act on the service.
	 */
	private boolean isServiceOnPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.matches(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * One listener serves both buttons; the which argument tells BUTTON_POSITIVE from
	 * BUTTON_NEGATIVE, and the cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present a ProgressBar replaces its icon at once. Without it
	 * refreshAnimating stays true so onCreateOptionsMenu shows the spinner once the item exists.
	 */
	private void showRefreshProgress() {
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgress = false;
		}
		refreshAnimating = startProgress;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/**
	 * Looks the bar up again when onStop has dropped the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing before the time view has been looked up, because the blinker only ever toggles
	 * that view.
	 */
	private void stopBlinking() {
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again each time since onStop nulls it. With the service on this
	 * playlist it enables the bar, sets max to the duration, shows position and total (0:00 for
	 * -1), starts the progress updater while playing and installs the seek listener. Otherwise it
	 * disables the bar, zeroes the times, shows no_track and redraws the rows.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServiceOnPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached yet
					// or the title is missing or no_track, so an error message set by a broadcast
					// stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();
					String currentTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);

					String totalTime = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}
					setTotalTimeText(totalTime);

					// Starts the once-per-second updater; it keeps going only while the service
					// reports playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service is on this playlist;
						// the time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isServiceOnPlaylist()) {
									audioService.seekTo(progress);
								}
								String time = TimeFormat.format(progress);
								setCurrentTimeText(time);
							}
						}
					}
				});

				// Play and pause buttons follow the service's current state.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * These setters find their view lazily, so they can run before views are cached or after
	 * onStop cleared them; a missing view is skipped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Resolves the name through the cache service; false when that service is not bound or the
	 * name is null or empty.
	 */
	private boolean isCachedFilePresent(String cachedFilePath) {
		boolean result = false;
		if (audioCacheService != null && cachedFilePath != null && cachedFilePath.length() > 0) {
			File cachedFile = new File(audioCacheService.getCachedPath(cachedFilePath));
			result = cachedFile.exists();
		}
		return result;
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so later comparisons and
	 * the saved state still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Moves the local current index, looks the item up through the adapter, then hands the
	 * playlist to the service and sends a play intent carrying the index. Nothing is sent when the
	 * adapter has no item at that index or no service reference exists.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", index);

				startService(intent);

				// Forces the next setTrackTitle to look the title view up again.
				titleView = null;

				// The bind branch runs when a service reference outlived a disconnect;
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}

	/**
	 * Reuses one Toast so a new message replaces the one showing instead of queuing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio461010.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. A
	 * service playlist that is a different instance and does not match the update makes the method
	 * return, so a service on another playlist is left alone.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.isSameAs(playlist)) {
					if (!currentPlaylist.matches(updatedPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item being played.
					// Otherwise the item is searched in the update, first by identity, then by
					// URI; for example a current item now at row 5 of the expanded list sets the
					// index to 5. An index still -1 or out of range leaves the update's own index.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem
							.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = updatedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(index)) {
						updatedPlaylist.setCurrentIndex(index);
					}
				}
				// The update takes over the service's player state so play and pause views stay
				// right after the swap.
				updatedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * With -1 the primary color comes from the toolbar theme; any other value is used as given.
	 * The secondary color starts equal to primary and becomes the theme's accent when a toolbar
	 * theme exists. Icons and time labels get primary; the shuffle and repeat indicators start
	 * with secondary.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = newColor;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Builds the event name from the category, e.g. "Audio" gives "audio_event".
	 */
	private static String analyticsEventName() {
		String event = ANALYTICS_CATEGORY.toLowerCase() + "_event";
		return event;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461010_activity_title);

		// The control bar comes from a ViewStub; NO_ID keeps the id inside music_controls, which
		// onToolbarSwatchReady looks up later.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to View.NO_ID, the inflated root keeps the id set in
			// its own layout.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The two buttons are cached because updatePlayPauseButtons toggles their visibility on
		// every state change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The adapter is attached later by refreshList, once a playlist exists.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = DisplayUtils.getStationId(this);
		}

		boolean infoNeedsRefresh = false;

		// Restores the dialog, status and refresh state. A restored pendingTrackItem marks an
		// interrupted metadata fetch, which forces a zero max age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				infoNeedsRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
			pendingRequestType = savedInstanceState.getInt(PENDING_REQUEST_TYPE_KEY, -1);
			pendingRequestTrack = savedInstanceState.getInt(PENDING_REQUEST_TRACK_KEY, -1);
		}

		// Read from getIntent, so a relaunch with the same intent after recreation reads the same
		// track index again.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}

		// False after any recreation, since savedInstanceState is then non-null, and for
		// notification launches, so neither starts playback by itself.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is already busy no second request is sent; its broadcast will deliver
		// the playlist. The refresh spinner appears only for an expansion.
		if (Audio461010_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio461010_track_types, R.array.Audio461010_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio461010_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Not busy: a non-expandable playlist is built right here from the resource arrays and
			// shown. An expandable one is loaded from the saved file with a one-day max age, or 0
			// when the info dialog is showing or a fetch was interrupted.
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio461010_track_types, R.array.Audio461010_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = CACHE_KEY;
				builder = builder.addTracks(this, R.array.Audio461010_track_files, R.array.Audio461010_track_titles,
						R.array.Audio461010_track_descriptions, R.array.Audio461010_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshList();
			} else {
				needRefresh = true;
				long maxAge = !showingTrackInfo && !infoNeedsRefresh ? REFRESH_INTERVAL_MILLISECS : 0L;
				loadPlaylist(maxAge);
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a content ad into the layout slot; onDelayedAdLoad repeats this later.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's primary color until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Pins or removes the share item, and keeps the refresh item only while needRefresh; a spinner
	 * recorded as due before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInOptionsMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes; any order other than SEQUENTIAL checks
	 * the shuffle-on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkItemId =
						getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem checkItem = subMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK: {
						checkItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem checkItem = subMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The list position is saved first so the rebuilt list can scroll back to the same
			// row.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Share text prefers the service's current track, then the local current item, then a
			// fallback built from the app's label.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}

				if (shareText.length() == 0) {
					String stationName = DisplayUtils.getStationName(this, stationId);
					shareText = getString(R.string.listening_to, stationName);
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType(DEFAULT_INTENT_MIME_TYPE);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so after the mode change the item also goes
			// to super and its result is returned.
			case R.id.shuffle_mode_on: {
				Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
				String message = null;
				setPlaylistMode(order, message);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
				String message = null;
				setPlaylistMode(order, message);
				break;
			}
			// Repeat entries act only when a playlist exists; otherwise they fall through to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}
			// Sends the stop action when a service reference exists and counts as handled either
			// way.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Codes 1 to 3 are the request types from requestStorageAndSet; the track comes from
	 * pendingRequestTrack, which survives recreation through the bundle. The pending pair is
	 * cleared whatever the outcome, so a denial ends the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audio461010_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_CATEGORY;
	}

	/**
	 * Negative indexes are ignored; anything else is played through playTrackAt.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id the track index; onContextItemSelected reads both back. The info entry needs a
	 * real item, and the ringtone entry needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action, as set up in
	 * onCreateItemContextMenu; an id of -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			Intent audioServiceIntent = null;

			boolean handled = true;
			boolean trackAnalytics = false;
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 go to the storage step when system settings are writable;
				// otherwise the write-settings screen comes first. For example group 2 on row 4
				// without that grant runs requestWriteSettingsAndSet(2, 4), and onActivityResult
				// later continues with requestStorageAndSet(2, 4).
				case 1: {
					if (ringtoneEnabled) {
						boolean haveSettingsPermission = canWriteSettings();
						if (haveSettingsPermission) {
							requestStorageAndSet(1, index);
						} else {
							requestWriteSettingsAndSet(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						boolean haveSettingsPermission = canWriteSettings();
						if (haveSettingsPermission) {
							requestStorageAndSet(2, index);
						} else {
							requestWriteSettingsAndSet(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						boolean haveSettingsPermission = canWriteSettings();
						if (haveSettingsPermission) {
							requestStorageAndSet(3, index);
						} else {
							requestWriteSettingsAndSet(3, index);
						}
					}
					break;
				}
				// Shares the selected row's description, or the station name when describeTrack
				// returns empty.
				case 4: {
					if (shareEnabled) {
						Intent sharingIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String shareText = describeTrack(selectedItem);
								if (shareText.length() == 0) {
									String stationName =
											DisplayUtils.getStationName(
													Audio461010.this, stationId);
									shareText = getString(R.string.listening_to, stationName);
								}

								sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
								sharingIntent.setType(DEFAULT_INTENT_MIME_TYPE);
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								int id = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, id, Toast.LENGTH_LONG).show();
							}
						} else {
							int id = R.string.error_no_playlist;
							Toast.makeText(this, id, Toast.LENGTH_LONG).show();
						}

						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;
				}
				// Stores the item and opens the progress dialog; onPrepareDialog starts the actual
				// metadata fetch.
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingTrackItem = selectedItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				}
				// Download then play, for cacheable non-live items only. The play intent is
				// wrapped in a PendingIntent with a fresh request id, because PendingIntents that
				// differ only in extras would otherwise be treated as the same one. A second
				// PendingIntent carries the playlist load request, and the cache service fires the
				// play intent once the download completes.
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null
								&& selectedItem.isCacheable()
								&& !selectedItem.type.isLiveStream()) {
							int requestId = IdGenerator.next();

							String title = selectedItem.title;

							audioServiceIntent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.PLAY", null, Audio461010.this, AudioService.class);
							audioServiceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", index);
							audioServiceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								audioServiceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID", playlist.id);
							}
							audioServiceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio461010_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								audioServiceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE", title);
							}

							Intent loadIntent =
									Audio461010_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							PendingIntent loadPendingIntent =
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							audioServiceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, audioServiceIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service starts the download directly; otherwise a
								// DOWNLOAD intent with autoplay set starts the service.
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(selectedItem.uri, false, true, playPendingIntent);
								} else {
									Intent intent =
											new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(),
													AudioCacheService.class);
									intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", true);
									intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
								trackAnalytics = true;
							} else {
								Toast.makeText(Audio461010.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download without playing, same cacheable and non-live checks.
				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type
								.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(selectedItem.uri);
							} else {
								Intent intent =
										new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				// Both groups simply play the row.
				case 14:
				case 15: {
					playTrackAt(index);
					trackAnalytics = true;
					break;
				}
				// Pause and stop act only when the service is on this playlist and the row is its
				// current track.
				case 16: {
					boolean onPlaylist = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						onPlaylist = playlist.matches(servicePlaylist);
						if (onPlaylist) {
							onPlaylist = playlist.isCurrentIndex(index);
						}
					}

					if (onPlaylist) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						audioServiceIntent =
								new Intent(audioService.getPauseAction(), null, Audio461010.this,
										audioService.getClass());
						startService(audioServiceIntent);
					}
					break;
				}
				case 17: {
					boolean onPlaylist = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						onPlaylist = playlist.matches(servicePlaylist);
						if (onPlaylist) {
							onPlaylist = playlist.isCurrentIndex(index);
						}
					}

					if (onPlaylist) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						audioServiceIntent =
								new Intent(audioService.getStopAction(), null, Audio461010.this,
										audioService.getClass());
						startService(audioServiceIntent);
					}
					break;
				}
				// Restarts the row from zero: seeks the service when the row is current, and
				// resets the stored progress through the cache service. Rows are redrawn only when
				// something was reset.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						boolean onPlaylist = playlist.matches(audioService.getPlaylist());
						if (onPlaylist) {
							onPlaylist = playlist.isCurrentIndex(index);
						}

						if (onPlaylist) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(index), 0);
							}
							progressReset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(index), 0);
								progressReset = true;
							}
						}

						if (progressReset) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy directly when bound, else through a DELETE intent to the
				// cache service.
				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent intent =
										new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups are passed on to super.
				default: {
					handled = false;
					break;
				}
			}

			if (trackAnalytics) {
				analyticsEventName();
				getActivityTitleForAnalytics();
			}

			if (handled) {
				return true;
			} else {
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		// Hands this playlist to the service and plays its current index as is, 0 when there is no
		// playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", index);
				intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isServiceOnPlaylist()) {
				Intent intent =
						new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int id = R.string.error_no_playlist;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isServiceOnPlaylist()) {
				Intent intent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int id = R.string.error_no_playlist;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, message);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * phone service for ringtones, toasting the first failure. Only then does it start
	 * SetRingtoneService with the item, the playlist's audio folder and the ringtone type.
	 */
	private void setAsRingtoneOrSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							int id = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, id, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				} else {
					int id = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			} else {
				int id = R.string.error_no_playlist;
				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		String typeName = getString(id);
		return typeName;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preferred player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; the flag stays set until onStop unbinds, even while the connection
		// is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent =
					new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls
		// them, so every onStart registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");
			filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
			filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
			filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet, in which case the no_track state shows until
		// onServiceConnected refreshes again.
		refreshControls();
	}

	/**
	 * For expandable playlists the manager's saved status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day max age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio461010_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(REFRESH_INTERVAL_MILLISECS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and player state on every pause.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when the manager is not already saving or expanding, to avoid overlapping
		// writes of the same file.
		if (playlistExpandable && !Audio461010_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A cache sync that is still running is cancelled and dropped when the screen stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding and clearing both flags lets the next onStart bind again, also when the bind
		// callback has not come yet or the service disconnected.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the lazy lookups find them again after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the current playback
	 * state. The activity field must be set before execute, because doInBackground reads the
	 * playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio461010 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean didUpdate = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean checkFileSystem = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				// With a service, every row gets the file checks below plus playback-state fixes;
				// without one, only the file checks run.
				if (activity.audioService != null) {
					boolean isServicePlaylist =
							activity.playlist.matches(activity.audioService.getPlaylist());
					// Off the service playlist, the empty item stands in for the current item so
					// no row counts as current.
					AudioItem currentItem =
							isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A record flagged downloaded whose file is missing is marked not
								// completed. A record in DOWNLOADED state without the flag is
								// completed when its file is present and reset to NONE otherwise.
								// When file checks are disabled every file counts as missing.
								if (cacheItem.downloaded) {
									boolean cachedFileExists =
											checkFileSystem && activity.isCachedFilePresent(cacheItem.fileName);
									if (!cachedFileExists) {
										activity.audioCacheService.setItemCompleted(uri, false);
										didUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCache =
											checkFileSystem && activity.isCachedFilePresent(cacheItem.fileName);
									if (hasCache) {
										activity.audioCacheService.setItemCompleted(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									didUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued cacheable non-live rows start
								// downloading. Rows left PLAYING or STREAMING that are not the
								// service's current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									didUpdate = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// record untouched.
							if (isServicePlaylist && isCurrentItem) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemState(uri, state);
								didUpdate = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Same file checks as above; rows whose files are intact are skipped
							// without counting as an update.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (checkFileSystem && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCompleted(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (checkFileSystem && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemCompleted(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								didUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(didUpdate);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean didUpdate = (Boolean) result;
			// Rows are redrawn only when some record changed and the task was not cancelled.
			if (!isCancelled() && didUpdate && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * True for a non-null URI other than the last one whose live metadata fetch failed; a null URI
	 * gives false.
	 */
	private boolean isNewHtml(String uri) {
		boolean result = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the same key, id, order and repeat mode,
	 * then asks it to expand the resource arrays and save the result to PLAYLIST_FILENAME. The
	 * spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461010_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = CACHE_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist initialPlaylist = builder.build();
		Audio461010_PlaylistManager.setCurrentPlaylist(initialPlaylist);

		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461010_track_files);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461010_track_titles);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461010_track_descriptions);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461010_track_types);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the service is on
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isServicePlaying = isPlaying && isServiceOnPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sequential order shows the shuffle icon in secondaryColor; shuffle keeps the current icon
	 * and tints it primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (playlistOrder) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// ONE_TRACK switches to the repeat-one icon in primaryColor; OFF uses the plain
				// icon in secondaryColor.
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					// The filter set last, primaryColor in SRC_IN mode, is the one that shows.
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// These let onCreate restore the spinner, the refresh menu entry, the expandable path, the
		// title text and any pending permission request.
		outState.putBoolean(START_PROGRESS_KEY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
		outState.putInt(PENDING_REQUEST_TYPE_KEY, pendingRequestType);
		outState.putInt(PENDING_REQUEST_TRACK_KEY, pendingRequestTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the manager to load the saved file; maxAge travels as an extra and the result comes
	 * back as a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent =
				new Intent("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.action.LOAD", null, this, Audio461010_PlaylistManager.class);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent =
				new Intent("id.pritafen.dangdutkoplooffline.Audio461010.PlaylistManager.action.SAVE", null, this, Audio461010_PlaylistManager.class);
		intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Publishes the current playlist to the manager before the save request so the service
		// writes this instance.
		Audio461010_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Attaches an adapter on first call and afterwards only swaps its playlist, then scrolls to
	 * the saved row. With a playlist and a service present, it decides auto-play once.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			PlaylistAdapter.ItemClickListener clickListener = this;
			PlaylistAdapter.ItemContextMenuListener contextMenuListener = this;
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, clickListener, contextMenuListener, playlist,
							R.layout.audio_list_row_audio461010);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit track plays only if the service is stopped, or paused on another
			// playlist, so a track already playing or paused here is not restarted. The index is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameAsService = playlist.matches(servicePlaylist);

				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track the first row plays under the same condition, but only
				// on a fresh launch.
				if (!autoPlayOnStart) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameAsService = playlist.matches(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrackAt(0);
				}
			}

			// Cleared whenever a playlist and a service were present, whether or not anything
			// played.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Loads the content ad again once the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.matchesTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return APPLICATION_HANDLES_COLOR_CHANGES;
	}

	/**
	 * A tint other than -1 paints the control bar background; the swatch RGB then recolors the
	 * controls, and -1 makes applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTint, int swatchRgb) {
		if (swatchTint != -1) {
			toolbarColor = swatchTint;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchRgb);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen resumes the pending request only when the grant now
	 * holds and both pending values are set; otherwise the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MODIFY_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					requestStorageAndSet(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request and, after confirmation, opens the system screen for granting
	 * write-settings access to this app's package, with REQUEST_MODIFY_SETTINGS so
	 * onActivityResult can resume the request.
	 */
	private void requestWriteSettingsAndSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent permissionIntent =
										new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

								permissionIntent.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
								startActivityForResult(permissionIntent, REQUEST_MODIFY_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				}
		);
	}

	/**
	 * Builds the info dialog from a freshly inflated view, whose OK and cancel both clear
	 * showingTrackInfo so a later save does not bring it back. The progress dialog's cancel stops
	 * a running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling with no task set leaves the dialog in place and the pending item
				// untouched.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Info dialog: fills each section and hides its heading, line and text when the value is null
	 * or empty. Progress dialog: starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle;
						// A missing or empty title shows the track_has_no_title string.
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeader = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumHeader = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearHeader = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeader = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView =
							(TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The restore is posted so it runs after the text has been laid
								// out; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				// Live streams are looked up over the network unless the same URI failed last
				// time, in which case the dialog opens with no stream info. Other items are read
				// from the asset folder or the file system.
				final AudioItem taskItem = pendingTrackItem;
				if (taskItem != null) {
					if (taskItem.type.isLiveStream()) {
						if (isNewHtml(taskItem.uri)) {
							pendingTrackItem = taskItem;

							LiveMetadataTask.Callback taskListener =
									new LiveMetadataTask.Callback() {
										public void onTrackInfoTaskComplete(AudioItem audioItem) {
										}

										@Override
										public void onShoutcastInfo(
												ShoutcastInfo shoutcastInfo) {
											showTrackInfo(taskItem, shoutcastInfo);
										}

										// A failure records the URI in lastBadHtml so the next
										// request for it skips the network lookup, then closes the
										// progress dialog through the handler.
										@Override
										public void onError(String url, int code) {
											trackInfoTask = null;
											pendingTrackItem = null;
											lastBadHtml = taskItem.uri;
											if (handler != null) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
													}
												});
											}
										}
									};

							LiveMetadataTask liveTask = new LiveMetadataTask(taskListener);
							trackInfoTask = liveTask;
							liveTask.execute(taskItem.uri);
						} else {
							showTrackInfo(taskItem, ShoutcastInfo.empty());
						}
						break;
					}

					pendingTrackItem = taskItem;

					InfoCallback taskListener =
							new InfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									if (info != null) {
										trackInfoTitle = info.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = taskItem.description;
									}
									trackInfoTask = null;
									pendingTrackItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(TRACK_INFO_DIALOG_ID);
											}
										});
									}
								}

								public void onTrackInfoTaskComplete(
										AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
								}

								@Override
								public void onError(String url, int code) {
									trackInfoTask = null;
									pendingTrackItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
											}
										});
									}
								}
							};

					if (taskItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoListener(this, taskItem));
						trackInfoTask = assetTask;
						try {
							String uri = taskItem.uri;
							// While the playlist still loads (a rotation), its folder is the key it is built with.
							String basePath = playlist != null ? playlist.audioFolder : CACHE_KEY;

							// For example folder "music" and URI "track.mp3" open
							// "music/track.mp3"; a null or empty folder leaves the URI as is.
							String path = uri;
							if (basePath != null && !"".equals(basePath)) {
								path = basePath + "/" + path;
							}

							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

							assetTask.execute(assetFileDescriptor);
						} catch (IOException error) {
							// An asset that cannot be opened drops the task and posts the error
							// runnable instead of leaving the progress dialog up.
							error.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										new TrackInfoErrorRunnable(Audio461010.this).run();
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoListener(this, taskItem));
						trackInfoTask = fileTask;
						fileTask.execute(taskItem.uri);
					}
				} else {
					// No pending item, as after a recreation once the fetch was already done, just
					// closes the progress dialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled and all track-info state dropped so no callback
		// acts on this instance later.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Dropping the reference keeps later code in this instance from sending commands to the
		// service.
		audioService = null;
		// A time display still blinking for a paused track stops with the screen.
		textBlinker.stop();

		super.onDestroy();
	}
}
