/*
 * Shows a list of audio tracks and streams and controls their playback through AudioService, with
 * Radio249440_PlaylistManager loading, expanding and saving the list and AudioCacheService
 * handling downloads. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so playback and playlist
 * updates reach the screen through those receivers while it is started. Commands go out as intents
 * started on the services, and the screen copies the service state into its buttons, title,
 * elapsed time and list rows. The playlist field is shared by every path and is replaced whenever
 * the manager reports a loaded or expanded list; syncServicePlaylist then keeps the service on its
 * current track. Context menu actions, the track info dialogs and the ringtone permission steps
 * all key off a track position held in menu item ids or in pending fields.
 */
package id.pritafen.dangdutkoplooffline;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item click and
 * context menu listener, so list rows and buttons lead into the same playTrackAt and
 * onContextItemSelected paths.
 */
public class Radio249440 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean configurationChanged = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme is the
	 * "material" one.
	 */
	private static final AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	@Override
	public void onItemClick(int position) {
		// A negative position marks no row, so nothing is played.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		Radio249440.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Stays -1 until onCreate resolves it through DisplayUtils; it names the station in the
	 * fallback share text.
	 */
	int stationId = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio249440_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the list position, which
		// onContextItemSelected reads back: group 1 ringtone, 2 notification, 3 alarm, 4 share, 6
		// track info. An invalid position or a missing playlist leaves the menu empty.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem currentItem = this.playlist.getItem(position);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony. With the flags at their initial values only
			// share is added next to track info, because ringtoneAllowed, notificationAllowed and
			// alarmAllowed start false and shareAllowed starts true.
			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		// Play, pause and stop need a bound audioService for their action strings, so pressed
		// before binding they do nothing; prev and next also work on the local playlist alone.
		if (view != null) {
			int buttonId = view.getId();
			if (buttonId == R.id.play) {
				if (this.audioService != null) {
					// The service gets this screen's playlist before the play intent, so
					// TRACK_INDEX indexes into it; with no playlist the index sent is 0.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					int pos = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", pos);
					intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					Radio249440.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// When the service is playing this playlist, prev is delegated to it; otherwise
				// only the local selection moves and the rows are redrawn to show the new current
				// track, with no playback started.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getPrevAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (buttonId == R.id.next) {
				// Same split as prev: the service advances when it plays this playlist, otherwise
				// the local index takes a MANUAL step only.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist
							.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				// Toggles between the two orders; any stored order other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				if (this.currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// The stored repeat mode, OFF when none is stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				SharedPreferences preferences = this.getAudioPreferences();
				if (preferences != null) {
					// Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored
					// text is not one of the constant names.
					repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", repeatMode.name()));
				}
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the new mode and
				// showing a toast, so three taps starting from OFF end at OFF again.
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Codes 1 to 3 serve both as the pending permission type and as the storage permission request
	 * code, so onRequestPermissionsResult can tell which sound to set; 50 marks the return from
	 * the system write settings screen.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids for showDialog: DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is read, and
	 * DIALOG_TRACK_INFO then shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Both hold -1 while no ringtone request is in progress; they carry the chosen sound type and
	 * track across the settings screen and the permission dialog, and each end of that flow sets
	 * them back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private int toolbarColor;
	/**
	 * Mirrors the title view text so it survives recreation under StatusText and can be compared
	 * with the no_track text when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcast;
	private Radio249440.PlaylistCacheTask playlistCacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog so onPrepareDialog can
	 * rebuild it after recreation; pendingTrackItem is the item whose metadata is being read.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	BackgroundLoadTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata query came back empty; isNewHtml compares against
	 * it so that stream is not queried again. It is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them; the list then comes
	 * from the manager's JSON file instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch not opened from a notification; the first track then starts once both
	 * the service and the playlist are present, and the flag is cleared after that attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning asks onCreateOptionsMenu to show the spinner, and needRefresh keeps the
	 * refresh item in the menu; both are saved across recreation.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusListener serviceHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private Radio249440.AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true in onServiceConnected, while bindRequested is set when bindService
	 * is called so onStart does not bind a second time before the connection arrives. onStop
	 * unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toggles the elapsed time view on and off while playback is paused.
	 */
	private Blinker blinker;
	private Runnable progressUpdater;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean titleVisible = false;
	/**
	 * Built when the activity is constructed, so posted runnables run on that thread; it defers
	 * dialog changes until the current callback has returned.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 when absent; it takes priority over
	 * autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Takes a RingtoneManager type, not a menu group: TYPE_ALARM is 4 even though the alarm's
	 * menu group and request code are 3. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeNameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeNameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeNameId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return this.getString(typeNameId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results are currently ignored.
			if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Returns "radio_event": "Radio" lowercased to "radio", then "_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the list position set when the menu was built; an id of -1 carries no
		// track and goes to the base class.
		int track = menuItem.getItemId();

		if (track == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent = null;
		int groupId = menuItem.getGroupId();
		// Each group runs one action on the track at that position; groups not listed go to the
		// base class and return its result.
		switch (groupId) {
			case 1: {
				// Ringtone, notification and alarm first need write settings access; when it is
				// missing the user is sent to the system settings screen and the storage step
				// resumes in onActivityResult.
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, track);
					} else {
						this.requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, track);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, track);
					} else {
						this.requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, track);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, track);
					} else {
						this.requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, track);
					}
				}
				break;
			}
			case 11: {
				// Downloads the track and plays it afterwards: a PLAY PendingIntent naming the
				// track index, playlist id, manager prefix, title and a nested playlist reload
				// PendingIntent is handed to the cache service as its autoplay intent. Live
				// streams and items that are not cacheable are skipped.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// The system shares PendingIntents whose intents and request codes match,
						// extras aside, so each one here takes its request code from
						// IdGenerator.next().
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = item.title;
						Intent playIntent = new Intent(
								"id.pritafen.dangdutkoplooffline.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX",
								track);
						playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX",
								Radio249440_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE",
									trackTitle);
						}
						Intent loadIntent = Radio249440_PlaylistManager
								.createLoadIntent(this,
										"Radio249440_playlist.json");
						playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true, which also starts
							// the service.
							if (this.cacheService != null) {
								this.cacheService.startDownload(
										item.uri, false, true,
										pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"id.pritafen.dangdutkoplooffline.extra.FROM_URI",
										item.uri);
								downloadIntent.putExtra(
										"id.pritafen.dangdutkoplooffline.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT",
										pendingIntent);
								this.startService(downloadIntent);
							}
							Radio249440.getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download without playback: AUTOPLAY is false and no autoplay intent is attached.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(item.uri);
						} else {
							Intent downloadIntent = new Intent(
									"id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"id.pritafen.dangdutkoplooffline.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"id.pritafen.dangdutkoplooffline.extra.AUTOPLAY",
									false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback in this
				// branch.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 18: {
				// Restarts a track from the beginning. If it is the service's current track the
				// player seeks to 0 and its stored progress resets; otherwise only the stored
				// progress resets, which needs the cache service. The rows redraw only when
				// something changed.
				if (this.audioService != null && this.playlist != null) {
					boolean success = false;
					boolean isCurrent = this.playlist
							.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(track);
					if (isCurrent) {
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.updateProgress(
									this.playlist.getUri(track), 0);
						}
						success = true;
					} else {
						if (this.cacheService != null) {
							this.cacheService.updateProgress(
									this.playlist.getUri(track), 0);
							success = true;
						}
					}
					if (success) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Groups 14 and 15 both play the track at the position.
				this.playTrackAt(track);
				Radio249440.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 19: {
				// Deletes the cached file through the bound cache service, or with a DELETE intent
				// when it is not bound.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent(
									"id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"id.pritafen.dangdutkoplooffline.extra.FROM_URI",
									item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			}
			case 16: {
				// Pause here and stop in group 17 act only when the service plays this playlist
				// and the position is its current track; on any other row nothing happens.
				if (this.audioService != null && this.playlist != null) {
					boolean sameQueue = this.playlist
							.matches(this.audioService.getPlaylist());
					boolean sameTrack = sameQueue && this.playlist.isCurrentIndex(track);
					if (sameTrack) {
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						intent = new Intent(this.audioService.getPauseAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					boolean sameQueue = this.playlist.matches(this.audioService.getPlaylist());
					boolean sameTrack = sameQueue && this.playlist.isCurrentIndex(track);
					if (sameTrack) {
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						intent = new Intent(this.audioService.getStopAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case 4: {
				// Shares describeTrack's text, or the station line when that is empty, which
				// happens when the item has neither a title nor a uri.
				if (this.shareAllowed) {
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(track);
						if (item != null) {
							String s = this.describeTrack(item);
							if (s.length() == 0) {
								s = this.getString(R.string.listening_to,
										DisplayUtils.getStationName(this,
												this.stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				// Stores the item and opens the progress dialog; onPrepareDialog then starts the
				// metadata read for pendingTrackItem.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null) {
						item.type.isLiveStream();
						this.pendingTrackItem = item;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every listed group returns true, including those whose checks failed and did nothing.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		switch (itemId) {
			// There is no jump to the current track on this screen; the entry only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Refresh saves the scroll position and current track first, then rebuilds the
				// playlist from the resource arrays through the manager.
				this.savePlaybackState();
				this.expandPlaylist();
				Radio249440.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Without a playlist the repeat entries report unhandled, so the base class
				// receives them.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				// Prefers the service's now playing text, adding the current item's uri for remote
				// items; without a current track it uses describeTrack on the playlist's current
				// item, and the station line when both give nothing. Example: text "Song" with
				// remote uri U gives the listening_to text for "Song", then " U".
				String s = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String text = this.audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, text);
					}
					AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + current.uri;
					}
				} else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem current = this.playlist.getCurrentItem();
						s = this.describeTrack(current);
					}
				}
				if (s.length() == 0) {
					s = this.getString(R.string.listening_to,
							DisplayUtils.getStationName(this, this.stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, s);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle entries change the mode without a toast and return false, so the
				// base class receives them too.
				this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				// Stop needs the bound service for its action string but is reported handled
				// either way.
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then a web uri after a space,
	 * all wrapped in the listening_to text. Title T, album Al, artist Ar, year Y give "T (Al, Ar,
	 * Y)"; year alone gives "T (Y)". Without a title the uri alone is used, and with neither the
	 * text is empty.
	 */
	private String describeTrack(AudioItem current) {
		String currentTrackDescription;
		StringBuilder builder;
		String trackTitle = "";
		if (current != null) {
			if ((currentTrackDescription = current.title) != null && currentTrackDescription.length() > 0) {
				trackTitle = current.title;
				String currentTrackAlbum = current.album;
				String currentTrackArtist = current.artist;
				String currentTrackYear = current.year;
				boolean hasAlbum = currentTrackAlbum != null
						&& currentTrackAlbum.length() > 0;
				boolean hasArtist = currentTrackArtist != null
						&& currentTrackArtist.length() > 0;
				boolean hasYear = currentTrackYear != null
						&& currentTrackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					builder = new StringBuilder();
					trackTitle = builder.append(trackTitle).append(" (").toString();
					if (hasAlbum) {
						trackTitle = trackTitle + currentTrackAlbum;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + currentTrackArtist;
						}
						if (hasYear) {
							builder = new StringBuilder();
							trackTitle = builder.append(trackTitle)
									.append(", ").append(currentTrackYear).toString();
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + currentTrackArtist;
						if (hasYear) {
							builder = new StringBuilder();
							trackTitle = builder.append(trackTitle)
									.append(", ").append(currentTrackYear).toString();
						}
					} else if (hasYear) {
						builder = new StringBuilder();
						trackTitle = builder.append(trackTitle)
								.append(currentTrackYear).toString();
					}
					trackTitle = trackTitle + ")";
				}
				if (current.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + current.uri;
				}
			} else if ((currentTrackDescription = current.uri) != null && currentTrackDescription.length() > 0) {
				trackTitle = current.uri;
			}
		}
		if (trackTitle.length() > 0) {
			trackTitle = this.getString(R.string.listening_to, trackTitle);
		}
		return trackTitle;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is offered only when the theme helper matches the "material" theme.
		return Radio249440.themeHelper.matchesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		switch (requestCode) {
			// Back from the write settings screen: with access granted and a request pending, the
			// storage permission step continues for the saved type and track; without access the
			// request is dropped. The base class still gets the result.
			case REQUEST_WRITE_SETTINGS_PERMISSION: {
				if (this.canWriteSettings()) {
					if (this.pendingPermissionType != -1
							&& this.pendingPermissionTrack != -1) {
						this.requestStoragePermission(
								this.pendingPermissionType,
								this.pendingPermissionTrack);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingPermissionTrack = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers every receiver with it.
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio249440_activity_title);
		// Each run flips the elapsed time view between visible and invisible, so repeated runs
		// make it blink; titleVisible holds the state for the next run.
		this.blinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (Radio249440.this.currentTimeView != null) {
					Radio249440.this.currentTimeView.setVisibility(
							Radio249440.this.titleVisible ? View.VISIBLE
									: View.INVISIBLE);
					Radio249440.this.titleVisible = !Radio249440.this.titleVisible;
				}
			}
		});

		// Reads the position from the service and shows it as text, and on the seek bar when there
		// is one, then reschedules itself after 1000 ms while the service plays; a position of -1
		// shows "0:00". Once playback stops it is no longer rescheduled.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Radio249440.this.audioService != null) {
					int pos;
					if (Radio249440.this.seekBar != null) {
						pos = Radio249440.this.audioService.getPosition();
						if (pos != -1) {
							Radio249440.this.seekBar.setProgress(pos);
							Radio249440.this.setTimeText(TimeFormat.format(pos));
						} else {
							Radio249440.this.seekBar.setProgress(pos);
							Radio249440.this.setTimeText("0:00");
						}
						if (Radio249440.this.audioService.isPlaying()) {
							Radio249440.this.seekBar.postDelayed(
									Radio249440.this.progressUpdater,
									1000);
						}
					} else {
						pos = Radio249440.this.audioService.getPosition();
						if (pos != -1) {
							Radio249440.this.setTimeText(TimeFormat.format(pos));
						} else {
							Radio249440.this.setTimeText("0:00");
						}
						if (Radio249440.this.audioService.isPlaying()) {
							Radio249440.this.currentTimeView.postDelayed(
									Radio249440.this.progressUpdater,
									1000);
						}
					}
				}
			}
		};

		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder service) {
				// The binder carries the service instance in serviceRef; the flag and the UI are
				// updated before the playlists are compared.
				Radio249440.this.audioService = (AudioService) ((ServiceBinder) service)
						.serviceRef.get();
				Radio249440.this.serviceBound = true;
				Radio249440.this.refreshPlaybackUI();
				// A paused service on this playlist shows a blinking time, as after a Paused
				// broadcast.
				if (Radio249440.this.audioService != null
						&& Radio249440.this.isPlayingPlaylist()
						&& Radio249440.this.audioService.getState() == AudioService.PlayerState.Paused
						&& Radio249440.this.blinker != null) {
					Radio249440.this.blinker.start();
				}
				if (Radio249440.this.playlist != null
						&& Radio249440.this.audioService != null) {
					Playlist currentPlaylist = Radio249440.this.audioService.getPlaylist();
					// A service with no tracks takes this screen's playlist; a matching one is
					// kept and adopted here, so the list shows the service's own instance with its
					// current index. A service on a different playlist is left alone.
					if (currentPlaylist == null
							|| currentPlaylist.size() == 0) {
						Radio249440.this.audioService.setPlaylist(Radio249440.this.playlist);
						Radio249440.this.audioService.playerType = 3;
						Radio249440.this.audioService.setAutoResume(false);
					} else if (Radio249440.this.playlist.matches(currentPlaylist)) {
						Radio249440.this.playlist = currentPlaylist;
						Radio249440.this.audioService.playerType = 3;
						Radio249440.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio249440.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
					// An explicit track from the launching intent wins over the default first
					// track. As in refreshList, it starts only when the service is stopped, or
					// paused on a different playlist. Both markers are reset so the autoplay fires
					// only once.
					boolean stopped = Radio249440.this.audioService.isStopped();
					boolean pausedOther = Radio249440.this.audioService.isPaused()
							&& !Radio249440.this.playlist.matches(currentPlaylist);
					if (Radio249440.this.autoPlayTrack >= 0) {
						if (stopped || pausedOther) {
							Radio249440.this
									.playTrackAt(Radio249440.this.autoPlayTrack);
						}
						Radio249440.this.autoPlayTrack = -1;
						Radio249440.this.autoPlayPending = false;
					} else if (Radio249440.this.autoPlayPending) {
						if (stopped || pausedOther) {
							Radio249440.this.playTrackAt(0);
						}
						Radio249440.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Radio249440.this.serviceBound = false;
			}

		};

		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder service) {
				// Points the cache service at the audio_cache.dat store, then calls mergeAndDelete
				// with this screen's own Radio249440_cache.dat.
				ServiceBinder binder = (ServiceBinder) service;
				AudioCacheService serviceInstance = (AudioCacheService) binder.serviceRef
						.get();
				Radio249440.this.cacheService = serviceInstance;
				Radio249440.this.cacheServiceBound = true;
				AudioCacheService cacheService = Radio249440.this.cacheService;
				String cacheDbFilename = "audio_cache.dat";
				cacheService.switchTo(cacheDbFilename);
				Radio249440.this.cacheService.mergeAndDelete("Radio249440_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Radio249440.this.cacheServiceBound = false;
				Radio249440.this.serviceHolder = null;
			}
		};

		ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub inflates the radio control layout; with an inflated id of -1 the inflated
			// root keeps the id from its own layout.
			musicControlsStub
					.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and routed to onClick; a layout without one of them just
		// leaves that button unwired.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// The recycler view must exist in audio_main, since the calls below use it without a
		// check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Ends true when a track info dialog was showing or a metadata read was pending at save
		// time; either case makes the playlist load below take no cached copy.
		boolean srcId = false;

		if (this.stationId == -1) {
			this.stationId = DisplayUtils.getStationId(this);
		}

		// Restores what onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			srcId = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				srcId = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay applies only to a first creation not opened from a notification, so rotation
		// and notification taps do not restart playback; the AutoPlayTrack extra is read on every
		// creation.
		boolean doAutoPlay = false;
		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		if (savedInstanceState == null) {
			if (!fromNotification) {
				doAutoPlay = true;
			}
		}
		this.autoPlayPending = doAutoPlay;

		// While the manager is idle the source is chosen here: an expandable list is requested
		// from the manager's JSON file, and a plain one is built at once from the resource arrays.
		// While the manager is busy its coming broadcast supplies the list, so only the refresh
		// state is set.
		if (!Radio249440_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio249440_track_types, R.array.Radio249440_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A fresh start accepts a cached playlist of up to one day; a restored track info view forces a reload.
				long maxAgeMillis = 0;
				if (!this.showingTrackInfo && !srcId) {
					maxAgeMillis = 86400000;
				}
				this.loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// A fixed key and the class name as id; expandPlaylist builds its list with the
				// same values.
				builder.key = "Radio249440/radio_playlist_888270_677140_249440";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio249440_track_files,
						R.array.Radio249440_track_titles,
						R.array.Radio249440_track_descriptions,
						R.array.Radio249440_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.order = this.currentPlaylistMode();
				// Repeat starts OFF in the built list whatever mode is stored; the order follows
				// the stored preference.
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio249440_track_types,
						R.array.Radio249440_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Radio249440_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so volume keys on this screen change media
		// volume.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(
				WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Keeps the display rotation seen at creation.
			this.lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to read the primary color from the toolbar theme.
		this.applyToolbarTheme(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing by OK or by cancel clears showingTrackInfo, so the
								// dialog is not rebuilt after recreation.
								Radio249440.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio249440.this.showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels a running metadata task and removes the
						// dialog, so the next request builds it fresh.
						if (Radio249440.this.trackInfoTask != null) {
							Radio249440.this.trackInfoTask.cancel(true);
							Radio249440.this.trackInfoTask = null;
							Radio249440.this.pendingTrackItem = null;
							Radio249440.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	private void refreshList() {

		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist.
		if (this.recyclerView.getAdapter() == null) {

			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio249440);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Scrolls to the row stored by savePlaybackState, 0 when nothing is stored.
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay waits for both the playlist and the bound service; if either is missing the
		// markers stay set and onServiceConnected tries again. A track plays only when the service
		// is stopped or paused on another playlist. Example: AutoPlayTrack 2 with a stopped
		// service plays index 2, and the marker is cleared either way.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				Playlist current = this.audioService.getPlaylist();
				boolean playlistsMatch = this.playlist.matches(current);
				boolean stopped = this.audioService.isStopped();
				boolean pausedOther = this.audioService.isPaused()
						&& !playlistsMatch;
				if (stopped || pausedOther) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				Playlist current = this.audioService.getPlaylist();
				boolean playlistsMatch = this.playlist.matches(current);
				boolean stopped = this.audioService.isStopped();
				boolean pausedOther = this.audioService.isPaused()
						&& !playlistsMatch;
				if (stopped || pausedOther) {
					this.playTrackAt(0);
				}
			} else {
				return;
			}
			this.autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Order and repeat mode live in this named preferences file, apart from the
		// getPreferences(0) file that holds listIndex, playerState and currentTrack.
		return this.getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistOrder currentPlaylistMode() {
		// The stored order applies, SEQUENTIAL when none is stored; the fallbacks only apply
		// without preferences.
		Playlist.PlaylistOrder mode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException when the stored name is not one of the
			// constants.
			mode = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.order;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaylistOrder();
			}
			mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text shown rather than queueing
		// behind the previous toast; null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setPlaylistMode(Playlist.PlaylistOrder mode, String message) {
		// The order goes to this screen's playlist, to the service's playlist, which can be the
		// same object after adoption, and to preferences with a synchronous commit, so the next
		// currentPlaylistMode call sees it.
		if (this.playlist != null) {
			this.playlist.order = mode;
		}

		Playlist servicePlaylist = this.audioService != null ? this.audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service takes the mode through setRepeatMode, this playlist through its field, and
		// preferences through a synchronous commit that the repeat button reads the next time it
		// is pressed.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound and its playlist matches this one by
		// Playlist.matches; most UI updates and every service broadcast are skipped otherwise.
		return this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this playlist and play shows otherwise, so the two
		// buttons swap visibility.
		boolean playingPlaylist = playing
				&& this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startRefreshAnimation() {
		boolean success;
		// The refresh item's action view becomes an indeterminate ProgressBar;
		// stopRefreshAnimation clears it again.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
			success = false;
		} else {
			// The menu item does not exist yet; start once it is created.
			success = true;
		}
		this.refreshSpinning = success;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.refreshSpinning = false;
	}

	private void setTrackTitle(String title) {
		// Keeps statusText in step with the view so the title can be saved and compared later.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void playTrackAt(int index) {
		if (this.playlist != null) {
			// The index is selected locally first; playback starts only if the adapter has an item
			// there and the service is bound, otherwise just the selection moves.
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((AudioItem) adapter
				.getItem(index)) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes refreshPlaybackUI look it up again and set the
			// service's now playing text, which it does only while trackTitleView is null.
			this.trackTitleView = null;
			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI when it arrives.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUI();
			}
		}
	}

	private void refreshPlaybackUI() {
		// Does nothing unless the service plays this playlist. A position of -1 shows "0:00", and
		// while playing progressUpdater is scheduled after 1000 ms to keep the time moving.
		if (this.audioService != null && this.isPlayingPlaylist()) {
			int position;

			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormat.format(position));
				} else {
					this.setTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					if (this.currentTimeView != null) {
						this.currentTimeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			} else {
				this.setTimeText("0:00");
			}
			boolean playing = this.audioService.isPlaying();
			this.updatePlayPauseButtons(playing);
		}
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// Stores the first fully visible row, 0 when no row is fully visible, along with the
			// playlist's player state and current index, in the activity's own preferences;
			// refreshList reads listIndex back.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshList can restore the scroll position.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	private void applyToolbarTheme(int color) {
		// A color of -1 reads the primary color from the toolbar theme, and without a theme
		// primaryColor keeps its previous value; any other color becomes the primary color. The
		// accent equals the primary unless the theme supplies one.
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						resId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		this.accentColor = this.primaryColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
							resId),
					this.primaryColor);
		}
		// Play, pause and stop icons are tinted SRC_IN with the primary color, and the title and
		// time text use it as well.
		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
			textView.setTextColor(this.primaryColor);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.stop)) != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView;
		View lineView;
		String text;
		// Runs each time a dialog is shown, so both dialogs are refilled from fields rather than
		// from their previous contents.
		if (id == DIALOG_TRACK_INFO) {
			// Skips filling unless showingTrackInfo is set and the view was inflated.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				text = this.trackInfoTitle;
				if (text != null && text.length() > 0) {
					text = this.trackInfoTitle;
				} else {
					text = this.getString(R.string.track_has_no_title);
				}
				textView.setText(text);
			}
			// Artist, album, year, stream info and description each show their heading, divider
			// and text together, or hide all three when the field is null or empty.
			headingView = this.trackInfoView.findViewById(R.id.artist_heading);
			lineView = this.trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			text = this.trackInfoArtist;
			if (text != null && text.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = this.trackInfoView.findViewById(R.id.album_heading);
			lineView = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			text = this.trackInfoAlbum;
			if (text != null && text.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = this.trackInfoView.findViewById(R.id.year_heading);
			lineView = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			text = this.trackInfoYear;
			if (text != null && text.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			text = this.trackInfoShoutcast;
			if (text != null && text.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = this.trackInfoView.findViewById(R.id.description_heading);
			lineView = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			text = this.trackInfoDescription;
			if (text != null && text.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll position is restored in a posted runnable so it applies after the
					// text is laid out; without a scroll view the method returns here.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView == null) return;
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, Radio249440.this.trackInfoScrollY);
						}
					});
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the metadata read for the pending item; the spinner stays up until a callback
			// swaps it for the track info dialog or an error runnable runs.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose last query returned nothing is not queried again and
					// goes straight to an empty result.
					boolean startTask = this.isNewHtml(item.uri);
					if (startTask) {
						this.pendingTrackItem = item;
						LiveMetadataTask.Callback listener = new LiveMetadataTask.Callback() {
							@Override
							public final void onShoutcastInfo(ShoutcastInfo metadata) {
								Radio249440.this.trackInfoTask = null;
								Radio249440.this.pendingTrackItem = null;
								// An empty result is null or the very ShoutcastInfo.empty()
								// instance, compared by identity.
								if (metadata == null || metadata == ShoutcastInfo.empty()) {
									// Remember the stream so it is not queried again.
									Radio249440.this.lastBadHtml = item.uri;
								} else {
									Radio249440.this.lastBadHtml = null;
								}

								Radio249440.this.showTrackInfo(item, metadata);
							}

							// The task calls onError before onShoutcastInfo(ShoutcastInfo.empty()), which
							// records the stream above.
							@Override
							public final void onError(String url, int code) {
							}
						};
						LiveMetadataTask task = new LiveMetadataTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					InfoCallback listener = new InfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							Radio249440.this.trackInfoTask = null;
							Radio249440.this.pendingTrackItem = null;
							Radio249440.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							Radio249440.this.trackInfoTitle = item.title;
							Radio249440.this.trackInfoAlbum = item.album;
							Radio249440.this.trackInfoArtist = item.artist;
							Radio249440.this.trackInfoYear = item.year;
							Radio249440.this.trackInfoShoutcast = "";
							Radio249440.this.trackInfoDescription = item.description;
							Radio249440.this.trackInfoScrollY = 0;
							Radio249440.this.showingTrackInfo = true;
							Radio249440.this.showDialog(DIALOG_TRACK_INFO);
						}
					};
					// The tasks report to Radio249440TrackInfoCallback, which shows the tags they read; this listener
					// shows only the item's own fields.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(new Radio249440TrackInfoCallback(this, item));
						this.trackInfoTask = task;
						try {
							String uri = item.uri;
							// The asset path is the playlist's audioFolder, a slash and the uri:
							// folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
							// empty folder leaves "a.mp3".
							String relativeFolder = this.playlist.audioFolder;
							String filename = uri;
							if (relativeFolder != null) {
								filename = uri;
								if (!"".equals(relativeFolder)) {
									filename = relativeFolder + "/" + uri;
								}
							}
							AssetFileDescriptor afd = this.getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException ex) {
							// A missing asset clears the pending state and reports the error
							// through a posted runnable, so it runs after this prepare call
							// returns.
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										new Radio249440TrackInfoErrorRunnable(Radio249440.this).run();
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(new Radio249440TrackInfoCallback(this, item));
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to read, so the error runnable is posted
				// through the handler.
				final Handler messageHandler = this.handler;
				if (messageHandler != null) {
					messageHandler.post(new Runnable() {
						@Override
						public final void run() {
							new Radio249440TrackInfoErrorRunnable(Radio249440.this).run();
						}
					});
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio249440.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Radio249440.this.setTrackInfo(item, info);
					Radio249440.this.trackInfoScrollY = 0;
					Radio249440.this.showingTrackInfo = true;
					Radio249440.this.showDialog(DIALOG_TRACK_INFO);
					Radio249440.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators, then "Song"; an empty song title leaves "Station". The stream text lists
			// online or offline from status != 0, then listeners, peak, maximum and bitrate, one
			// per line.
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so their sections hide, leaving title, stream info
		// and description.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
		// a SAVED one reloads the file with a maximum age of 86400000 ms, that is 24 × 60 × 60 ×
		// 1000, one day.
		if (!this.playlistExpandable) {
			return;
		}
		AdManager.reset();
		PlaylistStatus status = Radio249440_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			this.expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			long maxAge = 86400000;
			this.loadPlaylist(maxAge);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when set, so a null on restore means no metadata read was pending.
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service without delivering the START action to
		// onStartCommand; bindRequested stops a second bind before the connection callback runs.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent(
					"id.pritafen.dangdutkoplooffline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field so
		// the next onStart registers a new one.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio249440.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Radio249440.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcast.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Radio249440.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcast.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Shows the current service state at once when already bound; before binding the call does
		// nothing.
		this.refreshPlaybackUI();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is handed to the manager for saving unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable
				&& !Radio249440_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.playlistCacheTask != null) {
			this.playlistCacheTask.cancel(true);
			this.playlistCacheTask = null;
		}
		// Unbinding also when only a bind was requested releases a binding made by bindService
		// before onServiceConnected ran.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so later lookups find the views that exist then.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A metadata read still running is cancelled so its callback does not reach a destroyed
		// screen.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		// A time display still blinking for a paused track stops with the screen.
		if (this.blinker != null) {
			this.blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share shows as an action with its icon while shareMenuVisible is set; the refresh item
		// stays only while needRefresh is set and is kept in refreshMenuItem for the spinner.
		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (this.refreshSpinning) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		// A vibrant color of -1 means none, so the control bar keeps its background; the accent is
		// always passed on to applyToolbarTheme, where -1 reads the theme instead.
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(accentColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier releases have no such runtime
		// check, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int notificationType, final int trackIndex) {
		// Stores the pending request, then asks; OK opens the system write settings screen for
		// this package with request code 50, and onActivityResult continues from there.
		this.pendingPermissionType = notificationType;
		this.pendingPermissionTrack = trackIndex;
		this.showOptionDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
								Radio249440.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							}
							// The empty negative case falls through into default, so every answer
							// except OK clears the pending request, as cancelling does.
							case DialogInterface.BUTTON_NEGATIVE: {
							}
							default: {
								Radio249440.this.pendingPermissionType = -1;
								Radio249440.this.pendingPermissionTrack = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio249440.this.pendingPermissionType = -1;
						Radio249440.this.pendingPermissionTrack = -1;
					}
				}
		);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.
				getSystemService(TELEPHONY_SERVICE);
		// True when the telephony service is unavailable or the phone type is not 0,
		// TelephonyManager.PHONE_TYPE_NONE; a device without a phone radio gives false.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != 0;
	}

	private void showOptionDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void requestStoragePermission(int notificationType, int trackIndex) {
		this.pendingPermissionType = notificationType;
		this.pendingPermissionTrack = trackIndex;
		// Without WRITE_EXTERNAL_STORAGE either a rationale dialog comes first or the system
		// prompt opens at once; the request code is the sound type, 1, 2 or 3, and the answer
		// arrives in onRequestPermissionsResult. With the permission already held the sound is set
		// now.
		if (ContextCompat.checkSelfPermission
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showOptionDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										Radio249440.this.pendingPermissionType = -1;
										Radio249440.
												this.pendingPermissionTrack = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat
												.requestPermissions(Radio249440.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE},
														Radio249440.this.pendingPermissionType);
										break;
									}
									default: {
										Radio249440.this.pendingPermissionType = -1;
										Radio249440.this.pendingPermissionTrack = -1;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio249440.this.pendingPermissionType = -1;
								Radio249440.this.pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, notificationType);
			}
		} else {
			// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// type sets nothing, and the pending fields are reset either way.
			switch (notificationType) {
				case REQUEST_STORAGE_PERMISSION_RINGTONE: {
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_STORAGE_PERMISSION_ALARM: {
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and telephony is present for the ringtone type only; each
		// failure shows a toast naming it. On success SetRingtoneService gets the item, the
		// playlist's audio folder and the RingtoneManager type.
		String sdState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (this.playlist != null) {
			AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist
					.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();

				} else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
					intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();

			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// A grant sets the sound for the remembered track, and an empty result counts as a denial;
		// the pending fields are reset after every result.
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_STORAGE_PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load Radio249440_playlist.json with the given maximum age;
		// PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and expands the arrays on
		// PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent(
				"id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.LOAD",
				null, this, Radio249440_PlaylistManager.class);
		loadIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249440_playlist.json");
		loadIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.SAVE",
				null, this, Radio249440_PlaylistManager.class);
		saveIntent.putExtra(
				"id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME",
				"Radio249440_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's static setLoadedPlaylist before the SAVE intent starts.
		Radio249440_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Radio249440_PlaylistManager.class);
		// A playlist built without tracks but with the same key, id, order and repeat OFF as the
		// plain path in onCreate becomes the loaded playlist; the intent then names the four
		// resource arrays and the file, with SAVE_AFTER_EXPANDING true. The spinner stops on
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Radio249440/radio_playlist_888270_677140_249440";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = this.currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio249440_PlaylistManager
				.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249440_track_files);
		expandIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249440_track_titles);
		expandIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249440_track_descriptions);
		expandIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249440_track_types);
		expandIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249440_playlist.json");
		expandIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

	private boolean isNewHtml(String data) {
		// False for null and for the stream held in lastBadHtml; any other uri counts as new.
		return data != null && !data.equals(this.lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName) {
		// True only when the cache service is bound, the name is non-empty and the cached path for
		// it exists as a file.
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getCachedPath(fileName)).exists();
	}

	private void syncServicePlaylist(Playlist playlist) {
		// Hands a newly loaded playlist to the service without losing its place. If the service
		// holds a playlist that matches the new one but is not the same, the track it is on is
		// selected in the new list; a service playlist that does not match is left untouched.
		// Otherwise the new list takes the service's state and is set on it.
		if (this.audioService != null && playlist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				if (!oldPlaylist.isSameAs(this.playlist)) {
					if (!oldPlaylist.matches(playlist)) {
						return;
					}
					// Keep the track that the service is currently on selected in the new playlist.
					int oldTrackIndex = oldPlaylist.getCurrentIndex();
					// If the old list's current index still holds the service's current item, that
					// same index is selected in the new list; otherwise the item is searched in
					// the new list with indexOf, then by uri, and an index of -1 selects nothing.
					if (oldTrackIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex),
							this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							oldTrackIndex = playlist.indexOf(item);
							if (oldTrackIndex == -1) {
								oldTrackIndex = playlist.indexOfUri(item.uri);
							}
						} else {
							oldTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(oldTrackIndex)) {
						playlist.setCurrentIndex(oldTrackIndex);
					}
				}
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles each track's cache record with the files on disk in the background and reports
	 * whether anything changed; activity must be set before execute. With a bound audio service it
	 * also records the current track's playback state and starts queued downloads.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio249440 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = this.activity.playlist;
			boolean changedAny = false;
			if (playlist != null && this.activity.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playingThis = this.activity.playlist
							.matches(this.activity.audioService.getPlaylist());
					AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					// The cancel check runs before every track, so onStop's cancel ends the loop
					// at the next track.
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track == null) continue;
						String uri = track.uri;
						boolean isCurrent = track.isSameAs(current);
						if (this.activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(uri);
							// A record flagged downloaded whose file is missing, or with caching
							// off, is marked incomplete; a DOWNLOADED state without the flag
							// becomes complete when the file exists and NONE otherwise.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
									this.activity.cacheService.setItemCompleted(uri, false);
									changedAny = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									this.activity.cacheService.setItemCompleted(uri, true);
								} else {
									this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changedAny = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED tracks start downloading when auto download is on; PLAYING or
							// STREAMING marks left on tracks other than the one the service is
							// playing from this list become STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.type.isLiveStream()) {
									this.activity.cacheService.downloadItem(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThis || !isCurrent)) {
								this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changedAny = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; in any other state it is skipped.
						if (playingThis && isCurrent) {
							CacheItem.CacheState newState;
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!this.activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							this.activity.cacheService.setItemState(uri, newState);
							changedAny = true;
						}
					}
				} else {
					// Without the audio service only the file checks run, with no playback states
					// or downloads.
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track == null) continue;
						String uri = track.uri;
						if (this.activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								this.activity.cacheService.setItemCompleted(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									this.activity.cacheService.setItemCompleted(uri, true);
								} else {
									this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							changedAny = true;
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.cacheService;
			}
			return new Boolean(changedAny);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedAny = (Boolean) result;
			// Rows are redrawn only for a task that was not cancelled and changed at least one
			// record.
			if (!this.isCancelled() && changedAny.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			boolean playingPlaylist = Radio249440.this.isPlayingPlaylist();
			// Broadcasts are skipped unless the service plays this screen's playlist, so playback
			// of another list does not touch these controls.
			if (!playingPlaylist) {
				return;
			}
			if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(s)) {
				String stateText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
				intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
				// A missing STATE makes valueOf throw NullPointerException, and an unknown name
				// IllegalArgumentException.
				switch (AudioService.PlayerState.valueOf(stateText)) {
					// Playing and Preparing stop the blink and keep the time visible, Paused
					// starts the blink, and Stopped resets the seek bar and time and clears the
					// title unless it already shows no_track; every state change then redraws the
					// rows.
					case Playing: {
						Radio249440.this.refreshPlaybackUI();
						Radio249440.this.updatePlayPauseButtons(true);
						if (Radio249440.this.blinker != null && Radio249440.this.currentTimeView != null) {
							Radio249440.this.blinker.stop();
							Radio249440.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Preparing: {
						if (Radio249440.this.audioService != null) {
							Radio249440.this.setTrackTitle(Radio249440.this.audioService.getNowPlayingText());
						}
						Radio249440.this.updatePlayPauseButtons(true);
						if (Radio249440.this.blinker != null && Radio249440.this.currentTimeView != null) {
							Radio249440.this.blinker.stop();
							Radio249440.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio249440.this.seekBar != null) {
							Radio249440.this.seekBar.setProgress(0);
						}
						Radio249440.this.setTimeText("0:00");
						break;
					}
					case Paused: {
						Radio249440.this.updatePlayPauseButtons(false);
						if (Radio249440.this.blinker != null) {
							Radio249440.this.blinker.start();
						}
						break;
					}
					case Stopped: {
						if (Radio249440.this.seekBar == null) {
							Radio249440.this.seekBar = (SeekBar) Radio249440.
									this.findViewById(R.id.seekbar);
						}

						if (Radio249440.this.seekBar != null) {
							Radio249440.this.seekBar.setProgress(0);
						}
						Radio249440.this.setTimeText("0:00");
						Radio249440.this.updatePlayPauseButtons(false);
						if (Radio249440.this.blinker != null && Radio249440.this.currentTimeView != null) {
							Radio249440.this.blinker.stop();
							Radio249440.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio249440.this.statusText != null
								&& !Radio249440.this.statusText.equals(
								Radio249440.this.getString(R.string.no_track))) {
							Radio249440.this.setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = Radio249440.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(s)) {
				String timeString = null;
				if (Radio249440.this.seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent, which shows as the start time.
					int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
					Radio249440.this.seekBar.setProgress(position);
					timeString = TimeFormat.format(position);
					Radio249440.this.setTimeText(timeString);
				} else {
					int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
					timeString = TimeFormat.format(position);
					Radio249440.this.setTimeText(timeString);
				}
			} else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String trackTitle = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty text that arrives while
				// the service is stopped is blanked unless the title already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = Radio249440.this.getString(R.string.no_track);
				} else if (Radio249440.this.audioService != null
						&& Radio249440.this.audioService.getState() == AudioService.PlayerState.Stopped
						&& Radio249440.this.statusText != null
						&& !Radio249440.this.statusText.equals(Radio249440.this.getString(R.string.no_track))) {
					trackTitle = "";
				}
				Radio249440.this.setTrackTitle(trackTitle);
			} else {
				if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(s)) {
				} else {
					if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(s)) {
						String errorMessage = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
						// Errors replace the track title rather than opening a toast.
						if (errorMessage != null) {
							Radio249440.this.setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean reinitialize = false;
			String action = intent.getAction();
			if ("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reinitialize is decided against the old playlist before it is replaced: the
				// service is pointed at the new list when it has none or holds a match of the old
				// one.
				if (Radio249440.this.audioService != null
						&& (Radio249440.this.audioService.getPlaylist() == null
						|| Radio249440.this.audioService.getPlaylist()
						.matches(Radio249440.this.playlist))) {
					reinitialize = true;
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = Radio249440.this
						.currentPlaylistMode();
				Playlist playlist = Radio249440_PlaylistManager
						.getLoadedPlaylist();
				if (playlist != null) {
					// The loaded list gets repeat OFF and the stored order, is synced with the
					// service and shown, and is handed back to the manager for saving.
					Radio249440.this.playlist = playlist;
					Radio249440.this.playlist.repeatMode = mode;
					Radio249440.this.playlist.order = order;
					Radio249440.this.syncServicePlaylist(Radio249440.this.playlist);
					Radio249440.this.refreshList();
					Radio249440.this.savePlaylist();

					if (reinitialize) {
						Radio249440.this.audioService.setPlaylist(Radio249440.this.playlist);
						Radio249440.this.audioService.playerType = 3;
					}
					Radio249440.this.refreshPlaybackUI();
					if (Radio249440.this.audioService != null
							&& Radio249440.this.isPlayingPlaylist()
							&& Radio249440.this.audioService.getState() == AudioService.PlayerState.Paused
							&& Radio249440.this.blinker != null) {
						Radio249440.this.blinker.start();
					}
				}
			} else {
				if ("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// When no stored list could be loaded, it is rebuilt from the resource arrays.
					Radio249440.this.expandPlaylist();
				} else {
					if ("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						if (Radio249440.this.audioService != null
								&& (Radio249440.this.audioService.getPlaylist() == null
								|| Radio249440.this.audioService
								.getPlaylist().matches(Radio249440.this.playlist))) {
							reinitialize = true;
						}
						Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
						Playlist.PlaylistOrder order = Radio249440.this
								.currentPlaylistMode();
						Playlist playlist = Radio249440_PlaylistManager
								.getLoadedPlaylist();
						if (playlist != null) {
							Radio249440.this.playlist = playlist;
							Radio249440.this.playlist.repeatMode = mode;
							Radio249440.this.playlist.order = order;
							Radio249440.this.syncServicePlaylist(Radio249440.this.playlist);
							Radio249440.this.refreshList();
							if (reinitialize) {
								Radio249440.this.audioService.setPlaylist(Radio249440.this.playlist);
								Radio249440.this.audioService.playerType = 3;
							}
						}
						// The spinner stops after an expansion even when no playlist came back.
						Radio249440.this.stopRefreshAnimation();
					} else {
						if ("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						} else {
							if ("id.pritafen.dangdutkoplooffline.Radio249440.PlaylistManager.broadcast.ERROR".equals(action)) {
								String playlistStatus = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");
								if (playlistStatus != null) {
									// valueOf throws IllegalArgumentException on an unknown status
									// name; only ERROR_EXPANDING changes the UI, by stopping the
									// spinner.
									PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
									switch (status) {
										case ERROR_EXPANDING: {
											Radio249440.this.stopRefreshAnimation();
											break;
										}
										case ERROR_LOADING:
										case ERROR_SAVING:
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
